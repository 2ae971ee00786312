/*
 * Tests that the phone screen's Model and Backpack pose buttons show only when
 * config/lorvibex-client.json holds the JSON boolean true or the lorvibex.calibration_controls
 * property is true, and that the answer is kept in CalibrationControls.VALUES for the rest of a
 * start.
 */
package dev.lorvibex.calibration;

import static org.junit.jupiter.api.Assertions.*;

import dev.lorvibex.GameTest;
import dev.lorvibex.client.PhoneTuningScreen;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CalibrationControlsTest extends GameTest {
    /**
     * Clearing VALUES before and after each test makes the next enabled call read the file again,
     * as a new start would.
     */
    @BeforeEach @AfterEach void freshStart() { fresh(CalibrationControls.class, "VALUES"); }

    Path file() { return dir.resolve("config/lorvibex-client.json"); }

    boolean enabledWith(String json) throws Exception {
        Files.writeString(file(), json);
        freshStart();
        return CalibrationControls.enabled("lorvibex");
    }

    @Test void configShowsTheModelAndPoseButtonsOfThePhoneScreen() throws Exception {
        phone("red");
        assertNotNull(openPhone());
        assertFalse(click("Model"), "hidden by default");
        // By the time the phone screen shows, a missing file has been written with the setting
        // off.
        assertEquals("{\"show_calibration_buttons\":false}", Files.readString(file()).trim(), "the file is created off");
        assertTrue(click("Delivery"));
        assertFalse(click("Backpack pose"));

        Files.writeString(file(), "{\"show_calibration_buttons\":true}");
        freshStart();
        assertTrue(click("Contacts"));
        assertTrue(click("Model"));
        assertInstanceOf(PhoneTuningScreen.class, game.client.screen);
    }

    @Test void onlyABooleanTrueOrTheSystemPropertyEnables() throws Exception {
        // enabledWith writes the file directly, so its folder must already exist.
        Files.createDirectories(file().getParent());
        assertFalse(enabledWith("{\"show_calibration_buttons\":\"true\"}"));
        assertFalse(enabledWith("{\"show_calibration_buttons\":1}"));
        // Truncated JSON counts as off, like a string or a number.
        assertFalse(enabledWith("{\"show_calibration_buttons\":"));
        assertTrue(enabledWith("{\"show_calibration_buttons\":true}"));
        Files.writeString(file(), "{\"show_calibration_buttons\":false}");
        // The file now says false, but the true read before still stands.
        assertTrue(CalibrationControls.enabled("lorvibex"), "read once per start");
        System.setProperty("lorvibex.calibration_controls", "true");
        try {
            assertTrue(enabledWith("{\"show_calibration_buttons\":false}"));
        } finally {
            // Cleared in finally so the property cannot carry into later tests in the same JVM.
            System.clearProperty("lorvibex.calibration_controls");
        }
    }
}
