package net.minecraft.world.item;

/**
 * Stand-in of the server internals reached by reflection (not the game's code): the server-side
 * copy of an item, as the equipment packet carries it.
 */
public record ItemStack(String item, int count) {
    @Override
    public String toString() {
        return item + " x" + count;
    }
}
