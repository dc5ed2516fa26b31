package standin;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/**
 * Stand-in server (not Minecraft): the view a player gets on opening an inventory.
 */
public final class StandInInventoryView implements InventoryView {
    private final Inventory top;
    private final String title;

    public StandInInventoryView(Inventory top, String title) {
        this.top = top;
        this.title = title;
    }

    @Override
    public Inventory getTopInventory() {
        return top;
    }

    @Override
    public String getTitle() {
        return title;
    }
}
