/*
 * Keeps only the blocks set through setBlock, keyed by x, y and z; getType falls back to stone for
 * y -64 to 63 and to air elsewhere, so both y 64 and y -65 give air.
 */
package standin;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/**
 * Stand-in server (not Minecraft): a flat world from y -64 to 320, solid stone below y 64 and air
 * from 64 up, where tests may set single blocks.
 */
public final class StandInWorld implements World {
    private static final int GROUND = 64;
    private final StandInServer server;
    private final String name;
    private final Map<List<Integer>, Material> changed = new ConcurrentHashMap<>();
    private Object handle;

    public StandInWorld(StandInServer server, String name) {
        this.server = server;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getMinHeight() {
        return -64;
    }

    @Override
    public int getMaxHeight() {
        return 320;
    }

    @Override
    public List<Player> getPlayers() {
        return server.getOnlinePlayers().stream().filter(player -> player.getWorld() == this).map(Player.class::cast).toList();
    }

    public void setBlock(int x, int y, int z, Material type) {
        changed.put(List.of(x, y, z), type);
    }

    public Material getType(int x, int y, int z) {
        Material set = changed.get(List.of(x, y, z));
        if (set != null) {
            return set;
        }
        return y >= getMinHeight() && y < GROUND ? Material.STONE : Material.AIR;
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new StandInBlock(this, x, y, z);
    }

    /** The level object of the Minecraft internals, created on first use. */
    public synchronized Object getHandle() {
        if (handle == null) {
            handle = NmsHandles.newLevel(name);
        }
        return handle;
    }

    @Override
    public String toString() {
        return "World[" + name + "]";
    }

    /** One block, read from the world each time. */
    private record StandInBlock(StandInWorld world, int x, int y, int z) implements Block {
        @Override
        public Material getType() {
            return world.getType(x, y, z);
        }

        @Override
        public boolean isSolid() {
            return getType().isSolid();
        }

        @Override
        public boolean isLiquid() {
            String type = getType().name();
            return type.equals("WATER") || type.equals("LAVA");
        }

        @Override
        public boolean isPassable() {
            return !getType().isSolid();
        }

        @Override
        public World getWorld() {
            return world;
        }

        @Override
        public int getX() {
            return x;
        }

        @Override
        public int getY() {
            return y;
        }

        @Override
        public int getZ() {
            return z;
        }
    }
}
