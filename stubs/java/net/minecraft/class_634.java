// Stand-in for Minecraft's ClientPlayNetworkHandler (host stub, not the game's code).
package net.minecraft;

/**
 * Empty in this stub, unlike Minecraft's handler, which holds the connection and handles packets.
 */
public final class class_634 {
}
