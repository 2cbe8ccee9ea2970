// Stand-in for Minecraft's ButtonWidget (host stub, not the game's code).
package net.minecraft;

import java.util.function.Consumer;

public final class class_4185 {
    public boolean field_22763 = true;
    private final Consumer<class_4185> onPress;
    private class_2561 message;
    private class_7919 tooltip;
    private int x;
    private int y;
    private int width;
    private int height;

    private class_4185(class_2561 message, Consumer<class_4185> onPress) {
        this.message = message;
        this.onPress = onPress;
    }

    public static Builder method_46430(class_2561 message, Consumer<class_4185> onPress) {
        return new Builder(new class_4185(message, onPress));
    }

    /**
     * The alpha is ignored; the game's widget draws with it.
     */
    public void method_25350(float alpha) {
    }

    public void method_25355(class_2561 message) {
        this.message = message;
    }

    public class_2561 method_25369() {
        return message;
    }

    public void method_47400(class_7919 tooltip) {
        this.tooltip = tooltip;
    }

    public class_7919 tooltip() {
        return tooltip;
    }

    public void method_46421(int x) {
        this.x = x;
    }

    public int method_46426() {
        return x;
    }

    public void method_46419(int y) {
        this.y = y;
    }

    public int method_46427() {
        return y;
    }

    public boolean contains(double mouseX, double mouseY) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    public void press() {
        onPress.accept(this);
    }

    public static final class Builder {
        private final class_4185 button;

        private Builder(class_4185 button) {
            this.button = button;
        }

        /**
         * Without this call the button keeps zero width and height and takes no click, where the
         * game's builder defaults to 150 by 20.
         */
        public Builder method_46434(int x, int y, int width, int height) {
            button.x = x;
            button.y = y;
            button.width = width;
            button.height = height;
            return this;
        }

        public Builder method_46436(class_7919 tooltip) {
            button.tooltip = tooltip;
            return this;
        }

        public class_4185 method_46431() {
            return button;
        }
    }
}
