/*
 * Tests the backpack pose screen reached from the phone's Delivery tab: buttons pick a part and
 * mode and step values, the preview villager turns and zooms with the mouse, and values are copied
 * as JSON, saved and read back; a malformed file is ignored.
 */
package dev.lorvibex.client;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;
import dev.lorvibex.GameTest;
import dev.lorvibex.calibration.CalibrationControls;
import dev.lorvibex.fabric.LorviBex;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.entity.state.VillagerRenderState;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BackpackTuningTest extends GameTest {
    /**
     * Turns calibration buttons on through the config file, then clears caches so the file is read
     * during the test.
     */
    @BeforeEach void calibrationOn() throws Exception {
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/lorvibex-client.json"), "{\"show_calibration_buttons\":true}");
        freshStart();
    }

    /**
     * Runs after each test and from calibrationOn: clears the cached config and the pose fields,
     * and selects the bag so each test starts from it.
     */
    @AfterEach void freshStart() {
        fresh(CalibrationControls.class, "VALUES");
        fresh(BackpackTransforms.class, "current", "straps", "flips");
        BackpackTransforms.select(BackpackTransforms.Part.BAG);
    }

    Path file() { return dir.resolve("config/lorvibex-backpack-pose.json"); }

    static MouseButtonEvent preview(int button) { return new MouseButtonEvent(160, 180, new MouseButtonInfo(button, 0)); }

    /**
     * The preview villager is collected in the frame's entity storage, not the world storage.
     */
    SubmitNodeStorage previewFrame() { game.client.extractFrame(); return game.client.frame.entities; }

    static int bag(SubmitNodeStorage storage, String colour) {
        return storage.vertices(LorviBex.id("textures/entity/backpack/variant_" + colour + ".png"));
    }

    @Test void backpackTunerEditsBagAndStrapsPreviewsCopiesAndSaves() throws Exception {
        phone("red");
        var phoneScreen = assertInstanceOf(PhoneScreen.class, openPhone());
        assertTrue(click("Delivery"));
        assertTrue(click("Backpack pose"));
        assertInstanceOf(BackpackTuningScreen.class, game.client.screen);
        assertEquals(24, bag(previewFrame(), "blue"), "the preview villager wears the backpack");

        // The screen starts on the bag in rotation mode, where + adds 1 to x.
        assertTrue(click("+"));
        assertEquals(1, BackpackTransforms.get().rotation().x());
        // Clicking the part button moves from the bag to the left strap.
        assertTrue(click("Part: Bag"));
        assertTrue(click("Offset"));
        assertTrue(click("+"));
        // In offset mode, + adds 0.1 to x.
        assertEquals(0.1F, BackpackTransforms.get(BackpackTransforms.Part.LEFT_STRAP).offset().x(), 1e-5);
        assertTrue(click("Part: Left strap"));
        // The preset mirrors the right strap, which the Flip: On label shows; clicking it turns
        // mirroring off.
        assertTrue(click("Flip: On"));
        assertFalse(BackpackTransforms.mirrored(BackpackTransforms.Part.RIGHT_STRAP));
        assertTrue(click("Reset"));
        assertTrue(BackpackTransforms.mirrored(BackpackTransforms.Part.RIGHT_STRAP), "reset restores the preset strap");
        assertTrue(click("Flip: On"));
        assertTrue(click("Blue"));
        SubmitNodeStorage before = previewFrame();
        assertEquals(24, bag(before, "green"), "the next colour");

        // A 60-pixel left drag turns the preview villager's body to 30 degrees, half a degree per
        // pixel, and one scroll step scales it by 1.15.
        game.client.mouseClicked(preview(0), false);
        game.client.mouseDragged(preview(0), 60, 0);
        game.client.mouseReleased(preview(0));
        game.client.mouseScrolled(160, 180, 0, 1);
        SubmitNodeStorage after = previewFrame();
        assertEquals(30, ((VillagerRenderState) after.models.get(0).state()).bodyRot, 1e-3);
        assertEquals(1.15F, after.models.get(0).pose().getScale(new org.joml.Vector3f()).x / before.models.get(0).pose().getScale(new org.joml.Vector3f()).x, 1e-3);

        assertTrue(click("Copy values"));
        var copied = JsonParser.parseString(game.client.keyboardHandler.getClipboard()).getAsJsonObject();
        // The copied JSON holds each strap under its part name, with flip now false.
        assertFalse(copied.getAsJsonObject("straps").getAsJsonObject("RIGHT_STRAP").get("flip").getAsBoolean());
        assertTrue(click("Save and close"));
        assertSame(phoneScreen, game.client.screen);

        // Clearing the fields forces the next get to read the saved pose file.
        fresh(BackpackTransforms.class, "current", "straps", "flips");
        assertEquals(1, BackpackTransforms.get().rotation().x(), "read back on the next start");
        assertEquals(0.1F, BackpackTransforms.get(BackpackTransforms.Part.LEFT_STRAP).offset().x(), 1e-5);
        assertFalse(BackpackTransforms.mirrored(BackpackTransforms.Part.RIGHT_STRAP));
    }

    @Test void aMalformedPoseFileIsIgnoredWhole() throws Exception {
        // One pose file whose flip value is filled into %s, so two writes differ only there.
        String file = "{\"schema\":1,\"rotation\":[5,0,0],\"translation\":[0,6,6],\"scale\":[1,1,1],\"straps\":{\"LEFT_STRAP\":"
                + "{\"rotation\":[0,0,0],\"translation\":[0,6,0],\"scale\":[1,1,1],\"flip\":%s}}}";
        Files.writeString(file(), file.formatted("\"yes\""));
        // With caches cleared by calibrationOn, this first get reads the file; a string flip makes
        // it drop the whole file, rotation 5 included.
        assertEquals(0, BackpackTransforms.get().rotation().x(), "the preset bag pose");
        assertFalse(BackpackTransforms.mirrored(BackpackTransforms.Part.LEFT_STRAP));
        Files.writeString(file(), file.formatted("true"));
        freshStart();
        assertEquals(5, BackpackTransforms.get().rotation().x());
        assertTrue(BackpackTransforms.mirrored(BackpackTransforms.Part.LEFT_STRAP));
        // Only straps can flip; toggling the bag is rejected.
        assertThrows(IllegalArgumentException.class, () -> BackpackTransforms.toggleFlip(BackpackTransforms.Part.BAG));
    }
}
