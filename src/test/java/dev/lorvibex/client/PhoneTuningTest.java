/*
 * Drives the phone pose tuner with key presses, button clicks, drags and wheel turns, and checks
 * what it writes to PhoneTransforms, the clipboard and the pose file under the game directory.
 * Edits apply to the selected display context at once. Save writes only the contexts holding
 * overrides, and the file is read back when PhoneTransforms is reset, so freshStart also acts as a
 * restart. The GUI preview uses a mirrored, enlarged override that exists only while the tuner is
 * open, and a pose file failing any check is dropped whole.
 */
package dev.lorvibex.client;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;
import dev.lorvibex.GameTest;
import dev.lorvibex.phone.PhonePose;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.item.ItemDisplayContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PhoneTuningTest extends GameTest {
    static final ItemDisplayContext RIGHT = ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;

    /**
     * Resetting before and after each test keeps overrides from leaking between tests; called
     * inside a test, it reloads the pose file as a new start would.
     */
    @BeforeEach @AfterEach void freshStart() { fresh(PhoneTransforms.class, "loaded", "OVERRIDES"); }

    Path file() { return dir.resolve("config/lorvibex-phone-poses.json"); }

    /** A mouse event in the middle of the preview. */
    static MouseButtonEvent preview(int button, boolean shift) { return new MouseButtonEvent(160, 180, new MouseButtonInfo(button, shift ? 1 : 0)); }

    /**
     * Press, drag and release all happen at the preview centre; button 0 with Shift turns the pose
     * itself, while without Shift it only turns the preview.
     */
    void drag(int button, boolean shift, double dx, double dy) {
        game.client.mouseClicked(preview(button, shift), false);
        game.client.mouseDragged(preview(button, shift), dx, dy);
        game.client.mouseReleased(preview(button, shift));
    }

    void tune() { game.client.keyPressed(new KeyEvent(75, 0, 0)); game.tick(); }

    @Test void tuneKeyOpensTheTunerWhichEditsPreviewsCopiesResetsAndSaves() throws Exception {
        tune();
        assertNull(game.client.screen, "no phone held");
        phone("green");
        game.client.keyPressed(new KeyEvent(65, 0, 0));
        game.tick();
        assertNull(game.client.screen, "A strafes left, it does not tune");
        tune();
        PhoneTuningScreen tuner = assertInstanceOf(PhoneTuningScreen.class, game.client.screen);
        assertEquals(RIGHT, tuner.context());
        PhonePose start = PhoneTransforms.get(RIGHT);

        // With no group picked, the first + adds 1 degree to rotation x; Offset + then adds 0.1
        // and Scale − takes away 0.01, each on x.
        assertTrue(click("+"));
        assertTrue(click("Offset"));
        assertTrue(click("+"));
        assertEquals(start.rotation().x() + 1, PhoneTransforms.get(RIGHT).rotation().x(), 1e-4);
        assertEquals(start.offset().x() + 0.1F, PhoneTransforms.get(RIGHT).offset().x(), 1e-4);
        assertTrue(click("Scale"));
        assertTrue(click("−"));
        assertEquals(start.scale().x() - 0.01F, PhoneTransforms.get(RIGHT).scale().x(), 1e-4);
        // A 2000-pixel Shift drag goes far past the range, so rotation y stops at its bound of
        // 360.
        drag(0, true, 2000, 0);
        assertEquals(360, PhoneTransforms.get(RIGHT).rotation().y(), "a Shift drag turns the pose, within its bounds");

        // A left drag turns the preview, scrolling zooms it: the held phone's case grows 1.15 times.
        game.client.extractFrame();
        var before = game.client.frame.entities;
        drag(0, false, 60, 0);
        game.client.mouseScrolled(160, 180, 0, 1);
        game.client.extractFrame();
        var after = game.client.frame.entities;
        // A 60-pixel plain drag leaves the previewed avatar's body at 210 degrees, and one wheel
        // notch scales the case by 1.15.
        assertEquals(210, ((AvatarRenderState) after.models.get(0).state()).bodyRot, 1e-3);
        assertEquals(1.15, span(after) / span(before), 1e-3);

        assertTrue(click("Copy values"));
        // The clipboard holds the display entry without outer braces, so braces are added before
        // parsing; rotation index 1 is the y set by the Shift drag.
        var copied = JsonParser.parseString("{" + game.client.keyboardHandler.getClipboard() + "}").getAsJsonObject().getAsJsonObject("display");
        assertEquals(360, copied.getAsJsonObject("thirdperson_righthand").getAsJsonArray("rotation").get(1).getAsFloat());
        assertEquals(PhoneTransforms.CONTEXTS.length, copied.size(), "every context, defaults included");

        // > moves to the left-hand context and + edits it; < returns to the right hand and Reset
        // restores its start pose, so the saved display holds just the left hand.
        assertTrue(click(">"));
        assertTrue(click("+"));
        PhonePose edited = PhoneTransforms.get(ItemDisplayContext.THIRD_PERSON_LEFT_HAND);
        assertTrue(click("<"));
        assertTrue(click("Reset"));
        assertEquals(start, PhoneTransforms.get(RIGHT));
        assertTrue(click("Save and close"));
        assertNull(game.client.screen);
        var saved = JsonParser.parseString(Files.readString(file())).getAsJsonObject();
        assertEquals(1, saved.get("schema").getAsInt());
        assertEquals(java.util.Set.of("thirdperson_lefthand"), saved.getAsJsonObject("display").keySet(), "only the overrides");

        // Reloading from the saved file brings back the edited left-hand pose and the default
        // right-hand pose.
        freshStart();
        assertEquals(edited, PhoneTransforms.get(ItemDisplayContext.THIRD_PERSON_LEFT_HAND), "read back on the next start");
        assertEquals(start, PhoneTransforms.get(RIGHT));
    }

    static double span(net.minecraft.client.renderer.SubmitNodeStorage storage) {
        var v = storage.geometry.stream().filter(g -> g.type().texture().getPath().endsWith("case_green.png")).findFirst().orElseThrow().vertices();
        // Vertices 0 and 2 are opposite corners of the first case quad, so their distance grows in
        // step with the scale.
        return v.get(0).position.distance(v.get(2).position);
    }

    @Test void tunerOpensFromThePhoneScreenAndReturnsToIt() {
        phone("red");
        var phoneScreen = assertInstanceOf(PhoneScreen.class, openPhone());
        game.client.keyPressed(new KeyEvent(75, 0, 0));
        assertInstanceOf(PhoneTuningScreen.class, game.client.screen);
        // After a few ticks, the tune key saves the file and brings back the same PhoneScreen
        // instance.
        game.tick(3);
        game.client.keyPressed(new KeyEvent(75, 0, 0));
        assertSame(phoneScreen, game.client.screen, "the tune key saves and goes back");
        assertTrue(Files.exists(file()));
    }

    @Test void theGuiPreviewShowsTheChosenContextMirroredAndZoomed() {
        phone("green");
        tune();
        // Three > clicks step from the third-person right hand to the first-person left hand.
        for (int i = 0; i < 3; i++) assertTrue(click(">"));
        assertEquals(ItemDisplayContext.FIRST_PERSON_LEFT_HAND, ((PhoneTuningScreen) game.client.screen).context());
        PhonePose pose = PhoneTransforms.get(ItemDisplayContext.FIRST_PERSON_LEFT_HAND);
        var shown = PhoneTransforms.override(ItemDisplayContext.GUI);
        // The GUI override negates the x offset, turns sixteenths into model units and enlarges
        // four times, so an offset x of 2 gives a translation x of -0.5.
        assertEquals(-pose.offset().x() / 16 * 4, shown.translation().x(), 1e-5, "mirrored, four times larger");
        assertEquals(pose.scale().y() * 4, shown.scale().y(), 1e-5);
        game.client.mouseScrolled(160, 180, 0, 1);
        assertEquals(pose.scale().y() * 4 * 1.15, PhoneTransforms.override(ItemDisplayContext.GUI).scale().y(), 1e-4);
        assertTrue(click("Save and close"));
        assertNull(PhoneTransforms.override(ItemDisplayContext.GUI), "no GUI override outside the tuner");
    }

    @Test void aBrokenPoseFileIsIgnoredWhole() throws Exception {
        PhonePose gui = PhoneTransforms.get(ItemDisplayContext.GUI);
        String good = "\"gui\":{\"rotation\":[1,2,3],\"translation\":[0,0,0],\"scale\":[1,1,1]}";
        Files.createDirectories(file().getParent());
        // A schema of 2, a head rotation with only two numbers, and a scale containing a zero each
        // reject the file, so the GUI pose keeps its default even though the first file holds a
        // valid gui entry.
        for (String broken : new String[] {"{\"schema\":2,\"display\":{" + good + "}}",
                "{\"schema\":1,\"display\":{" + good + ",\"head\":{\"rotation\":[1,2],\"translation\":[0,0,0],\"scale\":[1,1,1]}}}",
                "{\"schema\":1,\"display\":{\"gui\":{\"rotation\":[1,2,3],\"translation\":[0,0,0],\"scale\":[0,1,1]}}}"}) {
            Files.writeString(file(), broken);
            freshStart();
            assertEquals(gui, PhoneTransforms.get(ItemDisplayContext.GUI), broken);
        }
        // The same gui entry under schema 1 loads, which sets rotation z to 3.
        Files.writeString(file(), "{\"schema\":1,\"display\":{" + good + "}}");
        freshStart();
        assertEquals(3, PhoneTransforms.get(ItemDisplayContext.GUI).rotation().z());
    }
}
