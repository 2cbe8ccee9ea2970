// Stand-in for Minecraft's KeyBinding (host stub, not the game's code): the host presses it and
// the mod counts the presses off with method_1436.
package net.minecraft;

public final class class_304 {
    private final String translationKey;
    private int timesPressed;

    public class_304(String translationKey, class_3675.class_307 type, int code, class_11900 category) {
        // Type, code and category are ignored, while the game keeps them as the default key.
        this.translationKey = translationKey;
    }

    public String translationKey() {
        return translationKey;
    }

    public void press() {
        timesPressed++;
    }

    public boolean method_1436() {
        if (timesPressed == 0) {
            return false;
        }
        timesPressed--;
        return true;
    }

    public record class_11900(class_2960 id) {
        public static class_11900 method_74698(class_2960 id) {
            return new class_11900(id);
        }
    }
}
