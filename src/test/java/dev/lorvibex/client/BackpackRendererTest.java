/*
 * Tests backpack drawing by extracting a frame and counting vertices per texture in the
 * SubmitNodeStorage that collects it: villagers draw the bag of their chest-slot item with its
 * straps, and a held backpack item draws the bag alone.
 */
package dev.lorvibex.client;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.vertex.PoseStack;
import dev.lorvibex.GameTest;
import dev.lorvibex.fabric.LorviBex;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.entity.VillagerRenderer;
import net.minecraft.client.renderer.entity.state.VillagerRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class BackpackRendererTest extends GameTest {
    /**
     * One texture serves both straps, so its vertex count covers the pair.
     */
    static final Identifier STRAP = LorviBex.id("textures/entity/backpack/straps/strap.png");

    static Identifier bag(String colour) { return LorviBex.id("textures/entity/backpack/variant_" + colour + ".png"); }

    Villager wearing(String colour, double x) {
        Villager villager = villager("farmer", 1, x, 4.5);
        villager.setItemSlot(EquipmentSlot.CHEST, new ItemStack(LorviBex.BACKPACKS.get(colour)));
        return villager;
    }

    /**
     * Extracts one client frame and returns the world storage it filled.
     */
    SubmitNodeStorage frame() { game.client.extractFrame(); return game.client.world; }

    @Test void villagersWearTheBackpackOfTheirChestSlotOnlyWhenAdultAndVisible() {
        Villager red = wearing("red", 2.5);
        // A negative age makes this villager a baby.
        wearing("blue", -2.5).setAge(-24000);
        wearing("green", 6.5).setInvisible(true);
        Villager plain = villager("farmer", 1, -6.5, 4.5);
        game.tick();
        SubmitNodeStorage world = frame();
        // Only the red bag draws: 24 vertices for the bag, 48 for the strap texture.
        assertEquals(24, world.vertices(bag("red")));
        assertEquals(48, world.vertices(STRAP), "both straps");
        assertEquals(0, world.vertices(bag("blue")) + world.vertices(bag("green")), "no backpack on a baby or an invisible villager");
        // The bag hangs on its wearer.
        world.geometry.stream().filter(g -> g.type().texture().equals(bag("red"))).flatMap(g -> g.vertices().stream())
                .forEach(v -> assertEquals(red.getX(), v.position.x, 1.0));

        // A render state reused for a villager without a backpack keeps no old colour.
        VillagerRenderer renderer = (VillagerRenderer) game.client.getEntityRenderDispatcher().getRenderer(red);
        // createRenderState fills the state from red, then extractRenderState refills the same
        // object from plain, so a backpack colour left over would show in the submit below.
        VillagerRenderState state = renderer.createRenderState(red, 1);
        assertEquals("red", ((BackpackState) state).lorvibex$backpack());
        renderer.extractRenderState(plain, state, 1);
        SubmitNodeStorage reused = new SubmitNodeStorage();
        game.client.getEntityRenderDispatcher().submit(state, new PoseStack(), reused);
        // No geometry at all means neither bag nor straps were submitted.
        assertTrue(reused.geometry.isEmpty());
        assertEquals(1, reused.models.size(), "the villager itself is still drawn");

        red.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        // Emptying the chest slot removes the bag from the very next frame.
        assertEquals(0, frame().vertices(bag("red")));
    }

    @Test void backpackItemDrawsItsColour() {
        // A purple backpack item in the selected hotbar slot, so the player holds it.
        player.getInventory().setItem(player.getInventory().getSelectedSlot(), new ItemStack(LorviBex.BACKPACKS.get("purple")));
        game.tick();
        SubmitNodeStorage world = frame();
        assertEquals(24, world.vertices(bag("purple")));
        assertEquals(24, world.geometry.stream().mapToInt(g -> g.vertices().size()).sum(), "the bag alone, no straps");
    }
}
