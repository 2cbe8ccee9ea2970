// Stand-in for Fabric API's payload type registry (host stub, not Fabric's code).
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_2540;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

public final class PayloadTypeRegistry {
    private static final PayloadTypeRegistry C2S = new PayloadTypeRegistry();
    private static final PayloadTypeRegistry S2C = new PayloadTypeRegistry();

    private final Map<class_8710.class_9154<?>, class_9139<? super class_2540, ?>> codecs = new HashMap<>();

    public static PayloadTypeRegistry playC2S() {
        return C2S;
    }

    public static PayloadTypeRegistry playS2C() {
        return S2C;
    }

    /**
     * This returns nothing, whereas Fabric's register returns the type paired with its codec.
     */
    public <T extends class_8710> void register(class_8710.class_9154<T> id, class_9139<? super class_2540, T> codec) {
        if (codecs.putIfAbsent(id, codec) != null) {
            throw new IllegalStateException("Payload type registered twice: " + id.id());
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends class_8710> class_9139<? super class_2540, T> codec(class_8710.class_9154<?> id) {
        return (class_9139<? super class_2540, T>) codecs.get(id);
    }
}
