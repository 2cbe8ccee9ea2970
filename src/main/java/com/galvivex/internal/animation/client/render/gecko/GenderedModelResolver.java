/*
 * Maps gender bits to a ModelGender and lists the model paths to try for that gender.
 */
package com.galvivex.internal.animation.client.render.gecko;

import java.util.List;
import java.util.Locale;

/** Picks the gendered form of a GeckoLib model path. */
public final class GenderedModelResolver {
    /**
     * Only this bit is read: mask 0b11 is FEMALE, while 0b01 and 0 are MALE.
     */
    public static final int FEMALE_MASK = 0b10;

    private GenderedModelResolver() {
    }

    public enum ModelGender {
        MALE,
        FEMALE
    }

    public static ModelGender fromMask(int mask) {
        return (mask & FEMALE_MASK) != 0 ? ModelGender.FEMALE : ModelGender.MALE;
    }

    /**
     * The plain path serves MALE. Any other gender tries its own file first, for example
     * "cow_female" before "cow".
     */
    static List<String> candidatePaths(String path, ModelGender gender) {
        return gender == ModelGender.MALE
                ? List.of(path)
                : List.of(path + "_" + gender.name().toLowerCase(Locale.ROOT), path);
    }
}
