// Stand-in for Minecraft's DrawContext (host stub, not the game's code): it draws nothing and
// keeps the strings drawn, so a run can print what a screen shows.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public final class class_332 {
    private final List<String> drawn = new ArrayList<>();

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
    }

    public void method_27534(class_327 renderer, class_2561 text, int centerX, int y, int color) {
        drawn.add(text.getString());
    }

    public void method_51438(class_327 renderer, class_2561 text, int x, int y) {
        drawn.add("[tooltip] " + text.getString());
    }

    public List<String> drawn() {
        return drawn;
    }
}
