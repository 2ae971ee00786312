/*
 * Removes a number of items matching an ItemCost from a list of stacks, shrinking the stacks in
 * place.
 */
package dev.lorvibex.delivery;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.ItemCost;

public final class DeliveryPayments {
    private DeliveryPayments() {
    }

    public static boolean consume(List<ItemStack> inventory, ItemCost predicate, int count) {
        int available = inventory.stream().filter(predicate::test).mapToInt(ItemStack::getCount).sum();
        if (count < 0 || available < count) {
            return false;
        }
        // This is only reached when the total suffices, so a false return leaves every stack
        // unchanged; stacks shrink in list order, so matches of 3 and 5 with count 6 become 0 and
        // 2.
        for (ItemStack stack : inventory) {
            if (!predicate.test(stack)) {
                continue;
            }
            int taken = Math.min(count, stack.getCount());
            stack.shrink(taken);
            count -= taken;
            if (count == 0) {
                break;
            }
        }
        return true;
    }
}
