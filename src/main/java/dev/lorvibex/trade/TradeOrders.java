/*
 * Carries out a chosen merchant offer repeatedly on the server, moving real items. execute rejects
 * bad input, then loops: tryMoveItems fills the two payment slots from the inventory, slotsChanged
 * recomputes the result in slot 2, the result is quick-moved into the inventory, and leftover
 * payment goes back. fits gates each round by counting free room in inventory slots 3 to 38.
 */
package dev.lorvibex.trade;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;

final class TradeOrders {
  private TradeOrders() {}

  /**
   * Returns how many trades finished; 0 when the index is out of range, the quantity is outside 1
   * to ORDER_LIMIT, or the cursor holds an item.
   */
  static int execute(ServerPlayer player, MerchantMenu menu, int index, int quantity) {
    if (index < 0 || index >= menu.getOffers().size() || quantity < 1
        || quantity > TradeQuote.ORDER_LIMIT || !menu.getCarried().isEmpty()) {
      return 0;
    }
    MerchantOffer offer = menu.getOffers().get(index);
    int completed = 0;
    menu.setSelectionHint(index);
    while (completed < quantity && !offer.isOutOfStock() && fits(menu, offer.getResult())) {
      menu.tryMoveItems(index);
      menu.slotsChanged(menu.getSlot(0).container);
      ItemStack result = menu.getSlot(2).getItem();
      // Stops if the computed result is missing, differs from the offer, or has no room, or if
      // quick-moving it moved nothing.
      if (result.isEmpty() || !ItemStack.isSameItemSameComponents(result, offer.getResult())
          || !fits(menu, result) || menu.quickMoveStack(player, 2).isEmpty()) {
        break;
      }
      completed++;
      // Move leftover payment items back to the inventory before the next trade.
      menu.quickMoveStack(player, 0);
      menu.quickMoveStack(player, 1);
    }
    // Return any remaining payment once the loop has completed or stopped.
    menu.quickMoveStack(player, 0);
    menu.quickMoveStack(player, 1);
    menu.broadcastChanges();
    return completed;
  }

  private static boolean fits(MerchantMenu menu, ItemStack result) {
    int capacity = 0;
    for (int index = 3; index < 39; index++) {
      Slot slot = menu.getSlot(index);
      ItemStack existing = slot.getItem();
      if (!slot.mayPlace(result)) {
        continue;
      }
      if (existing.isEmpty()) {
        capacity += slot.getMaxStackSize(result);
      } else if (ItemStack.isSameItemSameComponents(existing, result)) {
        capacity += Math.max(0, slot.getMaxStackSize(result) - existing.getCount());
      }
      if (capacity >= result.getCount()) {
        return true;
      }
    }
    return false;
  }
}
