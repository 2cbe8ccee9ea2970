// Stand-in for Minecraft's Entity (host stub, not the game's code).
package net.minecraft;

import java.util.UUID;

public class class_1297 {
    private final class_1299 type;
    private final UUID uuid;

    public class_1297(class_1299 type, UUID uuid) {
        this.type = type;
        this.uuid = uuid;
    }

    public UUID method_5667() {
        return uuid;
    }

    public class_1299 method_5864() {
        return type;
    }

    /** Stand-in entities carry no custom name. */
    public boolean method_16914() {
        return false;
    }

    public class_2561 method_5477() {
        return type.method_5897();
    }

    public class_2561 method_5476() {
        // The game adds team formatting and a hover event here.
        return method_5477();
    }
}
