// Stand-in for Fabric API's client play networking (host stub, not Fabric's code). A sent
// payload is encoded with the codec registered for its type and decoded again, as the server
// would read it; the host takes what was sent and delivers server payloads the same way.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2540;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

public final class ClientPlayNetworking {
    private static final Map<class_8710.class_9154<?>, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();
    private static final List<class_8710> SENT = new ArrayList<>();
    private static boolean connected;

    private ClientPlayNetworking() {
    }

    public static boolean canSend(class_8710.class_9154<?> id) {
        // Only the connection and a registered C2S codec count here; Fabric's canSend also needs
        // the server to have declared that it can receive the payload's channel.
        return connected && PayloadTypeRegistry.playC2S().codec(id) != null;
    }

    public static void send(class_8710 payload) {
        if (!canSend(payload.method_56479())) {
            throw new IllegalStateException("Cannot send " + payload.method_56479().id());
        }
        SENT.add(roundTrip(PayloadTypeRegistry.playC2S().codec(payload.method_56479()), payload));
    }

    public static <T extends class_8710> boolean registerGlobalReceiver(
            class_8710.class_9154<T> id, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(id, handler) == null;
    }

    /** Host side: the connection is up. */
    public static void connect() {
        connected = true;
    }

    /** Host side: the connection ends and DISCONNECT runs. */
    public static void disconnect() {
        connected = false;
        SENT.clear();
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(new class_634(), class_310.method_1551());
    }

    /** Host side: every payload sent since the last call, as the server decoded it. */
    public static List<class_8710> takeSent() {
        List<class_8710> sent = List.copyOf(SENT);
        SENT.clear();
        return sent;
    }

    /** Host side: a payload from the server, encoded, decoded and handed to its receiver. */
    @SuppressWarnings("unchecked")
    public static <T extends class_8710> void deliver(T payload) {
        class_9139<? super class_2540, T> codec = PayloadTypeRegistry.playS2C().codec(payload.method_56479());
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.method_56479());
        if (codec == null || handler == null) {
            throw new IllegalStateException("No receiver for " + payload.method_56479().id());
        }
        handler.receive(roundTrip(codec, payload), new Context(class_310.method_1551()));
    }

    private static <T extends class_8710> T roundTrip(class_9139<? super class_2540, T> codec, T payload) {
        class_2540 buf = new class_2540();
        codec.encode(buf, payload);
        return codec.decode(buf);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    /**
     * Carries only the client, while Fabric's context also gives the player and a response sender.
     */
    public record Context(class_310 client) {
    }
}
