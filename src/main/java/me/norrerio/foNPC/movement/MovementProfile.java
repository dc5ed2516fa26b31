/*
 * Holds a named movement profile made of one settings object and an ordered waypoint list, both
 * created with the profile and never replaced, so callers change them in place through the
 * getters. deepCopy builds a separate profile whose settings and list can be edited without
 * touching this one.
 */
package me.norrerio.foNPC.movement;

import java.util.ArrayList;
import java.util.List;

public final class MovementProfile {

    private String name;
    private final MovementSettings settings = new MovementSettings();
    private final List<MovementWaypoint> waypoints = new ArrayList<>();

    public MovementProfile(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public MovementSettings getSettings() {
        return settings;
    }

    /**
     * Returns the live list, so additions here, such as those made while loading from storage,
     * change the profile directly.
     */
    public List<MovementWaypoint> getWaypoints() {
        return waypoints;
    }

    public MovementProfile deepCopy() {
        MovementProfile copy = new MovementProfile(name);
        // The copy's settings field is final, so values are moved onto it through its setters;
        // they are already in range, so clamping leaves them unchanged.
        MovementSettings settingsCopy = settings.deepCopy();
        copy.settings.setSpeedMultiplier(settingsCopy.getSpeedMultiplier());
        copy.settings.setLoopMode(settingsCopy.getLoopMode());
        copy.settings.setYawMode(settingsCopy.getYawMode());
        copy.settings.setPathfinding(settingsCopy.isPathfinding());
        copy.settings.setRoundPath(settingsCopy.isRoundPath());
        copy.settings.setRoundRadius(settingsCopy.getRoundRadius());
        copy.settings.setSampleDistance(settingsCopy.getSampleDistance());
        copy.settings.setArrivalTolerance(settingsCopy.getArrivalTolerance());
        copy.settings.setFallSpeedMultiplier(settingsCopy.getFallSpeedMultiplier());
        copy.settings.setPauseOnWaypointTicks(settingsCopy.getPauseOnWaypointTicks());

        for (MovementWaypoint waypoint : waypoints) {
            copy.waypoints.add(waypoint.deepCopy());
        }
        return copy;
    }
}
