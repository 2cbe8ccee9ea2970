// Stand-in for Minecraft's LivingEntity (host stub, not the game's code).
package net.minecraft;

import java.util.UUID;

public class class_1309 extends class_1297 {
    public class_1309(class_1299 type, UUID uuid) {
        super(type, uuid);
    }
}
