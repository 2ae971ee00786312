// Stand-in for Minecraft's MenuType: plain, only what the mod calls.
package net.minecraft.world.inventory;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.flag.FeatureFlags;

/** A kind of menu; create makes the client's copy of one from its container id. */
public final class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<MerchantMenu> MERCHANT = Registry.register(BuiltInRegistries.MENU, Identifier.withDefaultNamespace("merchant"),
            new MenuType<>(MerchantMenu::new, FeatureFlags.VANILLA_SET));
    private final MenuSupplier<T> constructor;

    public MenuType(MenuSupplier<T> constructor, FeatureFlagSet flags) {
        this.constructor = constructor;
    }

    public T create(int containerId, Inventory inventory) { return constructor.create(containerId, inventory); }

    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int containerId, Inventory inventory);
    }
}
