// Stand-in for Fabric API's key binding helper (host stub, not Fabric's code).
package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_304;

public final class KeyBindingHelper {
    private static final List<class_304> KEYS = new ArrayList<>();

    private KeyBindingHelper() {
    }

    public static class_304 registerKeyBinding(class_304 key) {
        // Any key binding is accepted here, duplicates included; Fabric throws when a second
        // binding has the same translation key.
        KEYS.add(key);
        return key;
    }

    /** Host side: the registered key with that translation key. */
    public static class_304 key(String translationKey) {
        return KEYS.stream().filter(key -> key.translationKey().equals(translationKey)).findFirst().orElseThrow();
    }
}
