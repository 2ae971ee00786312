/*
 * Decides whether calibration buttons appear for a namespace. A JVM system property named after
 * the namespace turns them on outright. Otherwise a per-namespace client JSON file in the loader's
 * config directory is read on the first call, and the answer is kept in VALUES for later calls.
 */
package dev.lorvibex.calibration;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.LoggerFactory;

public final class CalibrationControls {
    /**
     * Holds one file result per namespace and is never cleared, so edits to the file only count
     * once this map is empty again, which happens only when the class is loaded anew.
     */
    private static final Map<String, Boolean> VALUES = new HashMap<>();

    private CalibrationControls() {}

    public static boolean enabled(String namespace) {
        // The system property is checked on every call, but the file is read at most once per
        // namespace because false results are cached too.
        return Boolean.getBoolean(namespace + ".calibration_controls")
                || VALUES.computeIfAbsent(namespace,
                CalibrationControls::read);
    }

    private static boolean read(String namespace) {
        Path path = FMLPaths.CONFIGDIR.get()
                .resolve(namespace + "-client.json");
        try {
            // A missing file is created with the flag off, and that first call returns false
            // without reading it back.
            if (!Files.exists(path)) {
                Files.createDirectories(path.getParent());
                Files.writeString(path,
                        "{\"show_calibration_buttons\":false}\n");
                return false;
            }
            try (var reader = Files.newBufferedReader(path)) {
                var value = JsonParser.parseReader(reader).getAsJsonObject()
                        .get("show_calibration_buttons");
                // Only a JSON boolean true enables the controls; a string "true", a number or a
                // missing key all give false.
                return value != null && value.isJsonPrimitive()
                        && value.getAsJsonPrimitive().isBoolean()
                        && value.getAsBoolean();
            }
        } catch (IOException | RuntimeException error) {
            LoggerFactory.getLogger(namespace).warn(
                    "Calibration controls disabled: {}",
                    error.getMessage());
            return false;
        }
    }
}
