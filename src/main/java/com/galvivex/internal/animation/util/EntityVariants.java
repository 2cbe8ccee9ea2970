/*
 * Builds the ordered model path list for an actor from its entity type path, its baby flag and its
 * variant; the variant currently always resolves empty.
 */
package com.galvivex.internal.animation.util;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1309;
import net.minecraft.class_2960;

/** Names an actor's model variant and the model paths to try for it. */
public final class EntityVariants {
    private EntityVariants() {
    }

    /**
     * The actor's variant, or empty when the game exposes none for it. No entity member this
     * client reads exposes a variant yet, so every actor resolves to its plain model path.
     */
    public static String resolveVariant(class_1309 actor) {
        return "";
    }

    /**
     * The variant's path first, then the plain one for the type, for example "cow_cold", "cow".
     * A baby uses the "_baby" form of the type's path.
     */
    public static List<String> preferredModelPaths(class_2960 entityTypeId, String variant, boolean baby) {
        // Baby and variant combine: type "cow", variant "cold" and baby give "cow_baby_cold" then
        // "cow_baby". The type id's namespace is dropped.
        String base = entityTypeId.method_12832() + (baby ? "_baby" : "");
        List<String> paths = new ArrayList<>(2);
        if (variant != null && !variant.isEmpty()) {
            paths.add(base + "_" + variant);
        }
        paths.add(base);
        return paths;
    }
}
