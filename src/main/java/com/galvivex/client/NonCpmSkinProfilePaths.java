/*
 * Finds which CPM model the local player has selected and fingerprints its file.
 * resolveSelectedModel parses the settings JSON and strips the extension from the selected file
 * name to get the model name. It then reads the model file's bytes to build a signature. Any IO
 * failure is rethrown unchecked rather than being treated as no selection.
 */
package com.galvivex.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import net.fabricmc.loader.api.FabricLoader;

import org.jetbrains.annotations.Nullable;

/**
 * The CPM model the local player has selected, read from CPM's own files: its settings file in
 * the config folder names the selected model file, which lies in CPM's model folder in the game
 * folder.
 */
public final class NonCpmSkinProfilePaths {
    static final String SETTINGS_FILE = "cpm.json";
    static final String SELECTED_MODEL = "selectedModel";
    static final String MODEL_FOLDER = "player_models";

    private NonCpmSkinProfilePaths() {
    }

    /**
     * hasSelectedModel is false when the named file is missing. The signature changes whenever the
     * model file changes.
     */
    public record ModelSelection(String modelName, String signature) {
        public boolean hasSelectedModel() {
            return !signature.isEmpty();
        }
    }

    /** Null when CPM has no settings file, an empty one or no model selected. */
    @Nullable
    public static ModelSelection resolveSelectedModel() {
        FabricLoader loader = FabricLoader.getInstance();
        Path settings = loader.getConfigDir().resolve(SETTINGS_FILE);
        try {
            if (!Files.isRegularFile(settings)) {
                return null;
            }
            JsonElement read = JsonParser.parseString(Files.readString(settings));
            JsonElement selected = read.isJsonObject() ? read.getAsJsonObject().get(SELECTED_MODEL) : null;
            // A blank value or a JSON null counts as no selection, as does a settings root that is
            // not a JSON object.
            if (selected == null || selected.isJsonNull() || selected.getAsString().isBlank()) {
                return null;
            }
            String fileName = selected.getAsString();
            // Only the last dot is cut, so "my.model.cpmmodel" gives "my.model"; a name with no
            // dot is kept whole.
            String modelName = fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName;
            Path model = loader.getGameDir().resolve(MODEL_FOLDER).resolve(fileName);
            if (!Files.isRegularFile(model)) {
                return new ModelSelection(modelName, "");
            }
            byte[] content = Files.readAllBytes(model);
            // Joins name, byte length and content hash with colons, for example
            // "a.cpmmodel:4096:-1234". Rewriting the file with different bytes changes the length
            // or, barring a hash collision, the hash.
            return new ModelSelection(modelName, fileName + ":" + content.length + ":" + Arrays.hashCode(content));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
