// Stand-in for Fabric Loader (host stub, not Fabric's code). It reads each fabric.mod.json on
// the classpath and runs its client entrypoints; the host sets the game folder (the config
// folder is its config/) and which other mods count as loaded.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.ClientModInitializer;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private final Set<String> otherMods = new HashSet<>();
    private final Set<String> classpathMods = new HashSet<>();
    private final List<String> clientEntrypoints = new ArrayList<>();
    private Path gameDir = Path.of(".");

    private FabricLoader() {
        try {
            Enumeration<URL> descriptors = FabricLoader.class.getClassLoader().getResources("fabric.mod.json");
            while (descriptors.hasMoreElements()) {
                try (InputStream in = descriptors.nextElement().openStream()) {
                    JsonObject mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                            .getAsJsonObject();
                    classpathMods.add(mod.get("id").getAsString());
                    JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
                    if (entrypoints != null && entrypoints.has("client")) {
                        for (JsonElement entrypoint : entrypoints.getAsJsonArray("client")) {
                            // Each entry must be a plain class name string; Fabric also accepts
                            // objects with an adapter and value, and field or method references.
                            clientEntrypoints.add(entrypoint.getAsString());
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read fabric.mod.json", e);
        }
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public boolean isModLoaded(String id) {
        // Only ids from classpath fabric.mod.json files or setModLoaded count; Fabric Loader also
        // reports built-in mods such as minecraft and java as loaded.
        return classpathMods.contains(id) || otherMods.contains(id);
    }

    public Path getGameDir() {
        return gameDir;
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    public void setGameDir(Path gameDir) {
        this.gameDir = gameDir;
    }

    public void setModLoaded(String id, boolean loaded) {
        if (loaded) {
            otherMods.add(id);
        } else {
            otherMods.remove(id);
        }
    }

    /** Creates and runs every client entrypoint named by the fabric.mod.json files. */
    public void runClientEntrypoints() throws ReflectiveOperationException {
        for (String className : clientEntrypoints) {
            ((ClientModInitializer) Class.forName(className).getDeclaredConstructor().newInstance())
                    .onInitializeClient();
        }
    }
}
