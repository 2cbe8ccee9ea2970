// Stand-in for Minecraft's ClientPlayerEntity (host stub, not the game's code): the local player.
package net.minecraft;

import java.util.UUID;

public final class class_746 extends class_1657 {
    /**
     * Takes no client, world or connection, unlike the game's constructor.
     */
    public class_746(UUID uuid, String name) {
        super(uuid, name);
    }
}
