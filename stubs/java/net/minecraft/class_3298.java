// Stand-in for Minecraft's Resource (host stub, not the game's code).
package net.minecraft;

import java.net.URL;

public record class_3298(URL location) {
}
