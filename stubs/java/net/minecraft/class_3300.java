// Stand-in for Minecraft's ResourceManager (host stub, not the game's code): it answers from
// assets/<namespace>/<path> on the classpath.
package net.minecraft;

import java.net.URL;
import java.util.Optional;

public final class class_3300 {
    public Optional<class_3298> method_14486(class_2960 id) {
        URL location = class_3300.class.getClassLoader()
                .getResource("assets/" + id.method_12836() + "/" + id.method_12832());
        return Optional.ofNullable(location).map(class_3298::new);
    }
}
