/*
 * Checks how a held phone is drawn and posed by extracting frames from the test client and
 * inspecting the submitted geometry by texture, vertex count, draw order, light and position. The
 * first test holds the phone unlit, uses it to boot, then waits for the phone screen and compares
 * the case's position to measure the lift. The second test edits PhoneTransforms overrides per
 * display context and checks that both the resolved item model and the drawn first-person frame
 * follow them.
 */
package dev.lorvibex.client;

import static org.junit.jupiter.api.Assertions.*;

import dev.lorvibex.GameTest;
import dev.lorvibex.fabric.LorviBex;
import dev.lorvibex.phone.PhonePose;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import java.util.List;
import org.joml.Vector3f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PhoneRendererTest extends GameTest {
    static Identifier tex(String name) { return LorviBex.id("textures/entity/phone/" + name + ".png"); }

    /**
     * Runs both before and after each test, so overrides one test adds are gone for the next test
     * and for other test classes.
     */
    @BeforeEach @AfterEach void defaultPoses() { fresh(PhoneTransforms.class, "loaded", "OVERRIDES"); }

    SubmitNodeStorage frame() { game.client.extractFrame(); return game.client.world; }

    /**
     * Sums the vertices of every geometry whose texture path holds /boot/; one frame is one quad
     * of 4 vertices, so 0 means no boot frame is drawn.
     */
    static int bootFrames(SubmitNodeStorage world) {
        return world.geometry.stream().filter(g -> g.type().texture().getPath().contains("/boot/")).mapToInt(g -> g.vertices().size()).sum();
    }

    /**
     * Returns the position of the first vertex of the first geometry with that texture;
     * orElseThrow fails the test when nothing with that texture is drawn.
     */
    static Vector3f first(SubmitNodeStorage world, Identifier texture) {
        return world.geometry.stream().filter(g -> g.type().texture().equals(texture)).findFirst().orElseThrow().vertices().get(0).position;
    }

    @Test void heldPhoneShowsItsCaseAndGlassAndBootsItsScreenLiftedWithTheArmDrawn() {
        phone("red");
        game.tick();
        SubmitNodeStorage off = frame();
        // 24 vertices make the six quads of the case box, while the screen and the glass are one
        // quad each.
        assertEquals(24, off.vertices(tex("case_red")));
        assertEquals(4, off.vertices(tex("screen")));
        assertEquals(4, off.vertices(tex("glass")), "glass even while off");
        assertEquals(0, bootFrames(off), "an unlit phone shows no frame");
        assertEquals(1, off.models.size(), "the arm is drawn beside the phone");

        // Using the phone starts the boot, so the next frame adds the first boot frame quad
        // between the screen and the glass.
        player.getMainHandItem().use(level, player, InteractionHand.MAIN_HAND);
        game.tick();
        SubmitNodeStorage booting = frame();
        var lit = booting.geometry.stream().filter(g -> g.type().texture().equals(tex("boot/frame_01"))).findFirst().orElseThrow();
        // There are four geometries in submit order: case and screen at order 0, the boot frame at
        // 1 and the glass at 2 on top.
        assertEquals(List.of(0, 0, 1, 2), booting.geometry.stream().map(SubmitNodeStorage.Geometry::order).toList(), "body, screen, then frame and glass");
        assertEquals(4, bootFrames(booting));
        assertEquals(0xF000F0, lit.vertices().get(0).light);

        // The phone screen opens once the boot ends, and by then the last boot frame is the one
        // shown.
        assertTrue(tickUntil(30, () -> game.client.screen instanceof PhoneScreen));
        SubmitNodeStorage on = frame();
        assertEquals(4, on.vertices(tex("boot/frame_23")), "the last frame once booted");
        // Fully lifted: the right hand's phone moves 0.28 left, 0.15 up and 0.12 towards the camera.
        Vector3f moved = first(on, tex("case_red")).sub(first(off, tex("case_red")));
        assertEquals(-0.28F, moved.x, 1e-4);
        assertEquals(0.15F, moved.y, 1e-4);
        assertEquals(0.12F, moved.z, 1e-4);
    }

    @Test void poseOverridesApplyPerDisplayContext() {
        ItemStack phone = phone("blue");
        ItemStackRenderState state = new ItemStackRenderState();
        for (ItemDisplayContext context : PhoneTransforms.CONTEXTS) {
            game.client.getItemModelResolver().updateForTopItem(state, phone, context, null, null, 0);
            Vector3f model = new Vector3f(state.layers.get(0).transform.translation());
            var identity = state.getModelIdentity();
            // Moving axis 0 by 16 units shifts the translation by exactly 1 on x and leaves y
            // alone, so 16 units make one model unit.
            PhoneTransforms.adjust(context, PhonePose.Group.OFFSET, 0, 16);
            game.client.getItemModelResolver().updateForTopItem(state, phone, context, null, null, 0);
            assertEquals(model.x + 1, state.layers.get(0).transform.translation().x(), 1e-5, context.getSerializedName());
            assertEquals(model.y, state.layers.get(0).transform.translation().y(), 1e-5);
            // The identity must change after an edit, or a render state cached under the old
            // identity would keep the old pose.
            assertNotEquals(identity, state.getModelIdentity(), "an edit changes the model identity");
            assertTrue(state.isAnimated());
        }
        // In the first-person frame the phone moves with the override of its context.
        game.tick();
        Vector3f before = first(frame(), tex("case_blue"));
        // Moving axis 1 by 16 units raises the drawn case by 1 in the very next frame.
        PhoneTransforms.adjust(ItemDisplayContext.FIRST_PERSON_RIGHT_HAND, PhonePose.Group.OFFSET, 1, 16);
        assertEquals(1, first(frame(), tex("case_blue")).y - before.y, 1e-4);
    }
}
