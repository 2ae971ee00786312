// Stand-in for Minecraft's Items: plain, only what the mod calls.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** The items the mod and the villagers' trades use, each registered in BuiltInRegistries.ITEM under minecraft:<name>. */
public final class Items {
    /**
     * Only these sixteen items exist in this stub, unlike Minecraft, whose Items class holds every
     * vanilla item.
     */
    public static final Item AIR = register("air");
    public static final Item EMERALD = register("emerald");
    public static final Item BELL = register("bell");
    public static final Item NAME_TAG = register("name_tag");
    public static final Item BOOK = register("book");
    public static final Item CHICKEN = register("chicken");
    public static final Item CLAY_BALL = register("clay_ball");
    public static final Item COAL = register("coal");
    public static final Item IRON_INGOT = register("iron_ingot");
    public static final Item LEATHER = register("leather");
    public static final Item PAPER = register("paper");
    public static final Item ROTTEN_FLESH = register("rotten_flesh");
    public static final Item STICK = register("stick");
    public static final Item STRING = register("string");
    public static final Item WHEAT = register("wheat");
    public static final Item WHITE_WOOL = register("white_wool");

    private Items() { }

    private static Item register(String name) {
        Identifier id = Identifier.withDefaultNamespace(name);
        return Registry.register(BuiltInRegistries.ITEM, id, new Item(new Item.Properties().setId(ResourceKey.create(Registries.ITEM, id))));
    }
}
