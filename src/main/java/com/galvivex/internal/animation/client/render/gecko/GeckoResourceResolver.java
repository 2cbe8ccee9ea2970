/*
 * Turns model roots and preferred names into the first existing GeckoLib model and its texture,
 * asking the client resource manager about each candidate in turn. GenderedModelResolver widens
 * each preferred path into gendered candidates.
 */
package com.galvivex.internal.animation.client.render.gecko;

import java.util.List;

import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3300;

import org.jetbrains.annotations.Nullable;

/** Finds an actor's GeckoLib model among the model roots its animation names. */
public final class GeckoResourceResolver {
    private static final String MODEL_SUFFIX = ".geo.json";

    private GeckoResourceResolver() {
    }

    /** Model and texture are both null when no model resolves. */
    public record ModelAndTexture(@Nullable class_2960 model, @Nullable class_2960 texture) {
    }

    /**
     * The first model the resource manager has, taking the roots in order and, under each root,
     * the preferred paths in order, each in its gendered form first. A model
     * {@code ns:geo/actor/cow.geo.json} has the texture {@code ns:textures/actor/cow.png}.
     */
    public static ModelAndTexture resolveModelAndTexture(
            class_2960 entityTypeId,
            List<class_2960> modelRoots,
            List<String> preferredPaths,
            GenderedModelResolver.ModelGender gender) {
        class_3300 resources = class_310.method_1551().method_1478();
        for (class_2960 root : modelRoots) {
            for (String preferred : preferredPaths) {
                // With root ns:geo/actor, paths "cow_cold" and "cow", and FEMALE, the order is
                // cow_cold_female, cow_cold, cow_female, cow; only then is the next root tried.
                for (String path : GenderedModelResolver.candidatePaths(preferred, gender)) {
                    String location = root.method_12832() + "/" + path;
                    class_2960 model = class_2960.method_60655(root.method_12836(), location + MODEL_SUFFIX);
                    if (resources.method_14486(model).isPresent()) {
                        return new ModelAndTexture(model, class_2960.method_60655(
                                root.method_12836(), location.replaceFirst("^geo/", "textures/") + ".png"));
                    }
                }
            }
        }
        return new ModelAndTexture(null, null);
    }
}
