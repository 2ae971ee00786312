// Stand-in for NeoForge's BuildCreativeModeTabContentsEvent: accepted items are kept per tab.
package net.neoforged.neoforge.event;

import java.util.ArrayList;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.ModLoader;

public class BuildCreativeModeTabContentsEvent extends Event {
    private final ResourceKey<CreativeModeTab> tabKey;

    public BuildCreativeModeTabContentsEvent(ResourceKey<CreativeModeTab> tabKey) {
        this.tabKey = tabKey;
    }

    public ResourceKey<CreativeModeTab> getTabKey() {
        return tabKey;
    }

    /**
     * A repeated item is simply listed twice here, while Minecraft throws when a tab is given the
     * same stack twice.
     */
    public void accept(ItemLike item) {
        ModLoader.CREATIVE_TABS.computeIfAbsent(tabKey, k -> new ArrayList<>()).add(new ItemStack(item));
    }
}
