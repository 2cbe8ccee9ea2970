// Stand-in for Minecraft's Registries (host stub, not the game's code): only the entity types.
package net.minecraft;

public final class class_7923 {
    public static final EntityTypes field_41177 = new EntityTypes();

    private class_7923() {
    }

    public static final class EntityTypes {
        /**
         * Reads the id off the type, with no registry lookup and no default id.
         */
        public class_2960 method_10221(class_1299 type) {
            return type.id;
        }
    }
}
