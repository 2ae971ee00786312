/*
 * Predicts, without touching the menu, how many times a merchant offer could be repeated and what
 * stops it. preview copies the 39 slots into a Simulation and replays each round on the copies:
 * room check, clearing the payment slots, loading payment, paying and storing the result. delivery
 * pools copies of the payment and inventory slots and checks only payment. Both cap rounds at the
 * smaller of ORDER_LIMIT and the remaining stock.
 */
package dev.lorvibex.trade;

import dev.lorvibex.delivery.DeliveryPayments;

import java.util.ArrayList;

import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;

/**
 * Estimates how many times a merchant offer can be traded without changing the menu.
 */
public record TradeQuote(int maximum, int stock, Limit limit) {
  public static final int ORDER_LIMIT = 64;

  public enum Limit { STOCK, PAYMENT, SPACE, CURSOR, ORDER_LIMIT, UNAVAILABLE }

  /**
   * Every quote built below must keep the count within 0 to ORDER_LIMIT, the stock non-negative
   * and the limit non-null.
   */
  public TradeQuote {
    if (maximum < 0 || maximum > ORDER_LIMIT || stock < 0 || limit == null) {
      throw new IllegalArgumentException("Invalid quote");
    }
  }

  public static TradeQuote preview(MerchantMenu menu, int index) {
    if (menu == null || index < 0 || index >= menu.getOffers().size()) {
      return new TradeQuote(0, 0, Limit.UNAVAILABLE);
    }
    MerchantOffer offer = menu.getOffers().get(index);
    // Remaining uses, clamped at zero: maxUses 12 with 9 uses gives 3.
    int stock = Math.max(0, offer.getMaxUses() - offer.getUses());
    if (!menu.getCarried().isEmpty()) {
      return new TradeQuote(0, stock, Limit.CURSOR);
    }
    Simulation state = new Simulation(menu);
    int completed = 0;
    int cap = Math.min(ORDER_LIMIT, stock);
    while (completed < cap) {
      // Checked before anything moves, so a full inventory ends the quote at the rounds already
      // counted.
      if (!state.fits(offer.getResult())) return new TradeQuote(completed, stock, Limit.SPACE);
      // Move whatever sits in the payment slots back to the inventory first.
      if (!state.insert(state.items[0], true) || !state.insert(state.items[1], true)) {
        return new TradeQuote(completed, stock, Limit.SPACE);
      }
      state.load(0, offer.getItemCostA());
      offer.getItemCostB().ifPresent(cost -> state.load(1, cost));
      if (!offer.satisfiedBy(state.items[0], state.items[1])) {
        return new TradeQuote(completed, stock, Limit.PAYMENT);
      }
      // Room was confirmed by fits, so the return value is ignored; the result goes in from slot
      // 38 downward, while the leftovers below go in from slot 3 upward.
      state.insert(offer.getResult().copy(), true);
      state.items[0].shrink(offer.getCostA().getCount());
      state.items[1].shrink(offer.getCostB().getCount());
      state.insert(state.items[0], false);
      state.insert(state.items[1], false);
      completed++;
    }
    // With stock 5 the loop ends at 5 and reports STOCK; with stock 80 it ends at 64 and reports
    // ORDER_LIMIT.
    return new TradeQuote(completed, stock,
        stock <= ORDER_LIMIT ? Limit.STOCK : Limit.ORDER_LIMIT);
  }

  /** Variant that treats the payment slots and player inventory slots as one pool of items. */
  public static TradeQuote delivery(MerchantMenu menu, int index) {
    if (menu == null || index < 0 || index >= menu.getOffers().size()) {
      return new TradeQuote(0, 0, Limit.UNAVAILABLE);
    }
    MerchantOffer offer = menu.getOffers().get(index);
    int stock = Math.max(0, offer.getMaxUses() - offer.getUses());
    if (!menu.getCarried().isEmpty()) {
      return new TradeQuote(0, stock, Limit.CURSOR);
    }
    ArrayList<ItemStack> items = new ArrayList<>();
    for (int i = 0; i < 2; i++) items.add(menu.getSlot(i).getItem().copy());
    for (int i = 3; i < 39; i++) items.add(menu.getSlot(i).getItem().copy());
    int completed = 0;
    int cap = Math.min(ORDER_LIMIT, stock);
    while (completed < cap) {
      // Pays cost A, then cost B if the offer has one; a false result from either ends the quote
      // with PAYMENT. Room for the result is not checked here.
      if (!DeliveryPayments.consume(items, offer.getItemCostA(), offer.getCostA().getCount())
          || offer.getItemCostB().isPresent()
              && !DeliveryPayments.consume(items, offer.getItemCostB().orElseThrow(),
                  offer.getCostB().getCount())) {
        return new TradeQuote(completed, stock, Limit.PAYMENT);
      }
      completed++;
    }
    return new TradeQuote(completed, stock,
        stock <= ORDER_LIMIT ? Limit.STOCK : Limit.ORDER_LIMIT);
  }

  private static final class Simulation {
    private final MerchantMenu menu;
    /**
     * Copies of menu slots 0 to 38: indices 0 and 1 are payment, 3 to 38 the inventory, as fits,
     * load and insert index them.
     */
    private final ItemStack[] items = new ItemStack[39];

    Simulation(MerchantMenu menu) {
      this.menu = menu;
      for (int i = 0; i < items.length; i++) items[i] = menu.getSlot(i).getItem().copy();
    }

    boolean fits(ItemStack result) {
      int capacity = 0;
      for (int i = 3; i < items.length; i++) {
        if (!menu.getSlot(i).mayPlace(result)) continue;
        ItemStack existing = items[i];
        int max = menu.getSlot(i).getMaxStackSize(result);
        if (existing.isEmpty()) capacity += max;
        else if (ItemStack.isSameItemSameComponents(existing, result)) {
          capacity += Math.max(0, max - existing.getCount());
        }
        if (capacity >= result.getCount()) return true;
      }
      return false;
    }

    /**
     * Scans inventory copies from slot 3 upward and stops once the payment slot reaches its stack
     * size.
     */
    void load(int payment, ItemCost cost) {
      for (int i = 3; i < items.length; i++) {
        ItemStack source = items[i];
        ItemStack target = items[payment];
        if (source.isEmpty() || !cost.test(source)
            || !target.isEmpty() && !ItemStack.isSameItemSameComponents(source, target)) {
          continue;
        }
        // Example: target 30, source 40 and stack size 64 give min(34, 40) = 34, leaving the
        // target at 64 and the source at 6, so the method returns.
        int count = Math.min(source.getMaxStackSize() - target.getCount(), source.getCount());
        items[payment] = source.copyWithCount(target.getCount() + count);
        source.shrink(count);
        if (items[payment].getCount() >= items[payment].getMaxStackSize()) return;
      }
    }

    /**
     * The first pass tops up equal stacks, the second fills empty slots; both respect mayPlace and
     * the slot stack size. reverse scans from 38 down to 3. The passed stack shrinks in place, and
     * true means all of it was placed.
     */
    boolean insert(ItemStack stack, boolean reverse) {
      for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
        for (int step = 0; step < 36 && !stack.isEmpty(); step++) {
          int i = reverse ? 38 - step : 3 + step;
          Slot slot = menu.getSlot(i);
          ItemStack existing = items[i];
          if (!slot.mayPlace(stack)) continue;
          if (pass == 0 && !existing.isEmpty()
              && ItemStack.isSameItemSameComponents(existing, stack)) {
            int count = Math.min(stack.getCount(),
                Math.max(0, slot.getMaxStackSize(stack) - existing.getCount()));
            existing.grow(count);
            stack.shrink(count);
          } else if (pass == 1 && existing.isEmpty()) {
            int count = Math.min(stack.getCount(), slot.getMaxStackSize(stack));
            items[i] = stack.copyWithCount(count);
            stack.shrink(count);
          }
        }
      }
      return stack.isEmpty();
    }
  }
}
