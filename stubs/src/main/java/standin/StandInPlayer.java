package standin;

import java.net.MalformedURLException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.UUID;

import io.papermc.paper.dialog.Dialog;

import net.kyori.adventure.dialog.DialogLike;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.profile.PlayerProfile;

/**
 * Stand-in server (not Minecraft): an online player. What the player would see (messages, sounds,
 * inventories, dialogs, teleports) is printed through Out; op and permissions live in the server,
 * so they outlast a quit.
 */
public final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID id;
    private final StandInPlayerInventory inventory = new StandInPlayerInventory();
    private final StandInProfile profile;
    private volatile Location location;
    private volatile InventoryView open;
    private volatile DialogLike dialog;
    private volatile boolean online = true;
    private Object handle;

    public StandInPlayer(StandInServer server, String name, Location location) {
        this.server = server;
        this.name = name;
        this.id = uuidOf(name);
        this.location = location.clone();
        this.profile = new StandInProfile(id, name);
        profile.getTextures().setSkin(skinOf(name));
    }

    /** The offline-mode UUID of a name. */
    public static UUID uuidOf(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** A texture URL of the stand-in's own, derived from the name, so that each player has a skin. */
    private static java.net.URL skinOf(String name) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(name.getBytes(StandardCharsets.UTF_8));
            return URI.create("http://textures.minecraft.net/texture/" + HexFormat.of().formatHex(hash)).toURL();
        } catch (NoSuchAlgorithmException | MalformedURLException failure) {
            throw new IllegalStateException(failure);
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    void setOnline(boolean value) {
        online = value;
    }

    @Override
    public boolean isOp() {
        return server.isOp(id);
    }

    @Override
    public void setOp(boolean value) {
        server.setOp(id, value);
    }

    /** A value set for this player wins; otherwise operators have every permission. */
    @Override
    public boolean hasPermission(String permission) {
        Boolean set = server.permission(id, permission);
        return set != null ? set : isOp();
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public Location getEyeLocation() {
        Location eye = getLocation();
        eye.setY(eye.getY() + 1.62);
        return eye;
    }

    /** Moves the player; a move into another world fires PlayerChangedWorldEvent. */
    @Override
    public boolean teleport(Location target) {
        World from = getWorld();
        Location next = target.clone();
        if (next.getWorld() == null) {
            next.setWorld(from);
        }
        location = next;
        Out.line(String.format(java.util.Locale.ROOT, "[teleport -> %s] %s %.2f %.2f %.2f yaw %.1f pitch %.1f", name,
                next.getWorld().getName(), next.getX(), next.getY(), next.getZ(), next.getYaw(), next.getPitch()));
        if (next.getWorld() != from) {
            server.getPluginManager().callEvent(new PlayerChangedWorldEvent(this, from));
        }
        return true;
    }

    @Override
    public void sendMessage(String message) {
        if (message == null) {
            return;
        }
        for (String line : message.split("\n", -1)) {
            Out.line("[to " + name + "] " + org.bukkit.ChatColor.stripColor(line));
        }
    }

    @Override
    public Spigot spigot() {
        return components -> sendMessage(BaseComponent.toLegacyText(components));
    }

    @Override
    public void playSound(Location at, String sound, float volume, float pitch) {
        Out.line("[sound -> " + name + "] " + sound + " " + volume + " " + pitch);
    }

    @Override
    public boolean performCommand(String command) {
        return server.dispatchCommand(this, command);
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    /** Prints the title and each filled slot; an inventory already open is closed first. */
    @Override
    public InventoryView openInventory(Inventory top) {
        closeInventory();
        String title = top instanceof StandInInventory standIn && standIn.getTitle() != null ? standIn.getTitle() : "";
        InventoryView view = new StandInInventoryView(top, title);
        open = view;
        Out.line("[inventory -> " + name + "] " + title);
        for (int slot = 0; slot < top.getSize(); slot++) {
            ItemStack item = top.getItem(slot);
            if (item != null && !item.getType().isAir()) {
                Out.line("  slot " + slot + ": " + describe(item));
            }
        }
        return view;
    }

    private static String describe(ItemStack item) {
        StringBuilder out = new StringBuilder(item.getType().name()).append(" x").append(item.getAmount());
        if (item.hasItemMeta()) {
            var meta = item.getItemMeta();
            if (meta.hasDisplayName()) {
                out.append(" \"").append(meta.getDisplayName()).append('"');
            }
            if (meta.hasLore()) {
                out.append(' ').append(meta.getLore());
            }
        }
        return out.toString();
    }

    /** Fires InventoryCloseEvent for the open inventory, if any. */
    @Override
    public void closeInventory() {
        InventoryView view = open;
        if (view == null) {
            return;
        }
        server.getPluginManager().callEvent(new InventoryCloseEvent(view, this));
        if (open == view) {
            open = null;
        }
        Out.line("[inventory -> " + name + "] closed");
    }

    /** The open inventory, or the player's own when none is open. */
    @Override
    public InventoryView getOpenInventory() {
        InventoryView view = open;
        return view != null ? view : new StandInInventoryView(inventory, "Crafting");
    }

    /** The inventory the player opened, or null. */
    public InventoryView openView() {
        return open;
    }

    @Override
    public PlayerProfile getPlayerProfile() {
        return profile;
    }

    /** Keeps the dialog so that the console's "dialog" line can answer it, and prints it. */
    @Override
    public void showDialog(DialogLike shown) {
        dialog = shown;
        String text = shown instanceof Dialog described ? described.describe() : "shown";
        for (String line : text.split("\n", -1)) {
            Out.line("[dialog -> " + name + "] " + line);
        }
    }

    @Override
    public void closeDialog() {
        dialog = null;
    }

    /** The last dialog shown and not yet answered or closed, or null. */
    public DialogLike shownDialog() {
        return dialog;
    }

    /** The player object of the Minecraft internals, created on first use. */
    public synchronized Object getHandle() {
        if (handle == null) {
            Object level = ((StandInWorld) getWorld()).getHandle();
            handle = NmsHandles.newPlayerHandle(server.getServer(), level, id, name);
        }
        return handle;
    }

    @Override
    public String toString() {
        return "Player[" + name + "]";
    }
}
