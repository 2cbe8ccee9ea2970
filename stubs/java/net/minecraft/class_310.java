// Stand-in for Minecraft's MinecraftClient (host stub, not the game's code). It holds the local
// player, the world and the current screen; the host side ticks it, clicks, scrolls, drags and
// reads what the screen draws.
package net.minecraft;

import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

public final class class_310 {
    public static final int WIDTH = 640;
    public static final int HEIGHT = 360;
    private static final class_310 INSTANCE = new class_310();

    public class_746 field_1724;
    public class_638 field_1687;
    public class_437 field_1755;
    private final class_3300 resourceManager = new class_3300();

    public static class_310 method_1551() {
        return INSTANCE;
    }

    public void method_1507(class_437 screen) {
        if (field_1755 != null) {
            field_1755.method_25432();
        }
        // A null screen always leaves no screen here; the game opens the title screen instead when
        // no world is loaded.
        field_1755 = screen;
        if (screen != null) {
            // The screen is always sized 640 by 360, where the game uses the window's scaled size.
            screen.method_25423(WIDTH, HEIGHT);
        }
    }

    public class_3300 method_1478() {
        return resourceManager;
    }

    /** One client tick: the world's time moves on, the screen ticks, then END_CLIENT_TICK runs. */
    public void tick() {
        if (field_1687 != null) {
            field_1687.setTime(field_1687.method_75260() + 1);
        }
        if (field_1755 != null) {
            field_1755.method_25393();
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    public boolean click(double x, double y) {
        class_11909 click = new class_11909(x, y, 0);
        boolean handled = field_1755.method_25402(click, false);
        if (field_1755 != null) {
            field_1755.method_25406(click);
        }
        return handled;
    }

    /** Clicks inside the screen's button whose label reads {@code label}. */
    public boolean clickButton(String label) {
        for (class_4185 button : field_1755.children()) {
            if (button.method_25369().getString().equals(label)) {
                return click(button.method_46426() + 1, button.method_46427() + 1);
            }
        }
        throw new IllegalArgumentException("No button labelled " + label);
    }

    public void drag(double fromX, double fromY, double toX, double toY) {
        field_1755.method_25402(new class_11909(fromX, fromY, 0), false);
        field_1755.method_25403(new class_11909(toX, toY, 0), toX - fromX, toY - fromY);
        field_1755.method_25406(new class_11909(toX, toY, 0));
    }

    public boolean scroll(double x, double y, double amount) {
        return field_1755.method_25401(x, y, 0, amount);
    }

    public List<String> render(int mouseX, int mouseY) {
        class_332 graphics = new class_332();
        field_1755.method_25394(graphics, mouseX, mouseY, 0);
        return graphics.drawn();
    }
}
