// Stand-in for Minecraft's EntityType (host stub, not the game's code); it carries its registry id.
package net.minecraft;

public final class class_1299 {
    public static final class_1299 PLAYER = new class_1299(class_2960.method_60656("player"));

    final class_2960 id;

    public class_1299(class_2960 id) {
        this.id = id;
    }

    public class_2561 method_5897() {
        // Unlike the game, a slash in the path is kept.
        return class_2561.method_43471("entity." + id.method_12836() + "." + id.method_12832());
    }
}
