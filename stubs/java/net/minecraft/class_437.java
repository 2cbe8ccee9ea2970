// Stand-in for Minecraft's Screen (host stub, not the game's code): it holds buttons, presses
// the active one under a click, draws their labels and closes to no screen.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_437 {
    protected final class_2561 field_22785;
    protected final class_327 field_22793 = new class_327();
    protected int field_22789;
    protected int field_22790;
    private final List<class_4185> children = new ArrayList<>();

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    public final void method_25423(int width, int height) {
        field_22789 = width;
        field_22790 = height;
        children.clear();
        method_25426();
    }

    protected void method_25426() {
    }

    protected <T extends class_4185> T method_37063(T button) {
        children.add(button);
        return button;
    }

    public List<class_4185> children() {
        return List.copyOf(children);
    }

    public void method_25393() {
    }

    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        method_25420(graphics, mouseX, mouseY, partialTick);
        for (class_4185 button : children) {
            graphics.method_27534(field_22793, button.method_25369(), button.method_46426(), button.method_46427(), -1);
        }
    }

    public void method_25420(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        method_52752(graphics);
    }

    public void method_52752(class_332 graphics) {
    }

    public boolean method_25421() {
        return true;
    }

    public boolean method_25402(class_11909 click, boolean doubleClick) {
        for (class_4185 button : children) {
            if (button.field_22763 && button.contains(click.comp_4798(), click.comp_4799())) {
                // The first active button under the point is pressed directly, without the focus
                // change and click sound that the game's screen and button add.
                button.press();
                return true;
            }
        }
        return false;
    }

    public boolean method_25403(class_11909 click, double dragX, double dragY) {
        // Drags reach no button here; the game passes them to the focused element while dragging.
        return false;
    }

    public boolean method_25406(class_11909 click) {
        return false;
    }

    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        return false;
    }

    public void method_25419() {
        class_310.method_1551().method_1507(null);
    }

    public void method_25432() {
    }
}
