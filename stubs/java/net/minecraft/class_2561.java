// Stand-in for Minecraft's Text (host stub, not the game's code). Translatable text resolves
// through the en_us lang files on the classpath: the game's (assets/minecraft) and each loaded
// mod's (assets/<mod id>), formatting %s arguments; a missing key shows as the key itself.
package net.minecraft;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class class_2561 {
    private static Map<String, String> language;

    private final String key;
    private final Object[] args;
    private final String literal;

    private class_2561(String key, Object[] args, String literal) {
        this.key = key;
        this.args = args;
        this.literal = literal;
    }

    public static class_2561 method_43471(String key) {
        return new class_2561(key, new Object[0], null);
    }

    public static class_2561 method_43469(String key, Object... args) {
        return new class_2561(key, args, null);
    }

    public static class_2561 method_43470(String literal) {
        return new class_2561(null, null, literal);
    }

    public static class_2561 method_43473() {
        return method_43470("");
    }

    public String getString() {
        if (literal != null) {
            return literal;
        }
        // Keys always resolve through en_us, loaded once on first use, while the game uses the
        // selected language and rebuilds its table on resource reload.
        String pattern = language().get(key);
        if (pattern == null) {
            return key;
        }
        Object[] resolved = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            resolved[i] = args[i] instanceof class_2561 text ? text.getString() : String.valueOf(args[i]);
        }
        // String.format throws MissingFormatArgumentException when a pattern has more placeholders
        // than arguments, and the game's translatable text accepts only %s and %n$s placeholders.
        return String.format(Locale.ROOT, pattern, resolved);
    }

    @Override
    public String toString() {
        return getString();
    }

    private static synchronized Map<String, String> language() {
        if (language == null) {
            language = new HashMap<>();
            load("minecraft");
            try {
                Enumeration<URL> mods = class_2561.class.getClassLoader().getResources("fabric.mod.json");
                while (mods.hasMoreElements()) {
                    try (InputStream in = mods.nextElement().openStream()) {
                        load(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                                .getAsJsonObject().get("id").getAsString());
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return language;
    }

    private static void load(String namespace) {
        try (InputStream in = class_2561.class.getClassLoader()
                .getResourceAsStream("assets/" + namespace + "/lang/en_us.json")) {
            if (in != null) {
                JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject()
                        .entrySet().forEach(entry -> language.put(entry.getKey(), entry.getValue().getAsString()));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
