// Example run (host side, not the mod's code): the client stand-in with a local player and a cow
// in an animation instance loads the mod through fabric.mod.json, opens the editor with its key,
// nudges the cow and saves, while this class answers the mod's payloads as the server would.
package example;

import com.galvivex.client.NonPlayerModelAlignmentClient;
import com.galvivex.internal.animation.client.runtime.ClientAnimationRuntime;
import com.galvivex.network.ActorModelAlignmentC2SPayload;
import com.galvivex.network.ActorModelAlignmentS2CPayload;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_8710;

public final class ModelAlignmentExample {
    private ModelAlignmentExample() {
    }

    public static void main(String[] args) throws Exception {
        Path gameDir = Files.createTempDirectory("model-alignment-example");
        FabricLoader.getInstance().setGameDir(gameDir);
        FabricLoader.getInstance().runClientEntrypoints();

        class_310 client = class_310.method_1551();
        class_746 player = new class_746(uuid("Alex"), "Alex");
        class_1309 cow = new class_1309(new class_1299(class_2960.method_60656("cow")), uuid("cow"));
        client.field_1687 = new class_638();
        client.field_1687.addEntity(player);
        client.field_1687.addEntity(cow);
        client.field_1724 = player;
        ClientPlayNetworking.connect();

        ClientAnimationRuntime.startInstance(uuid("instance"), class_2960.method_60655("example", "greeting"), List.of(
                new ClientAnimationRuntime.InstanceActor(player.method_5667(), "lead", List.of()),
                new ClientAnimationRuntime.InstanceActor(cow.method_5667(), "partner",
                        List.of(class_2960.method_60655("example", "geo/actor")))));

        KeyBindingHelper.key("key.needsofnature.model_alignment").press();
        client.tick();
        answerAsServer(player.method_5667());
        print("The editor shows", client.render(0, 0));

        client.clickButton("Actor 1/2: Alex (lead)");
        client.clickButton("Right");
        print("After choosing the cow and nudging it right", client.render(0, 0));
        answerAsServer(player.method_5667());
        client.clickButton("Save");
        answerAsServer(player.method_5667());
        client.tick();
        answerAsServer(player.method_5667());

        Path profiles = gameDir.resolve("config/needsofnature/offset_profiles.json");
        System.out.println("Saved profiles (" + gameDir.relativize(profiles) + "):");
        System.out.println(Files.readString(profiles, StandardCharsets.UTF_8));
        System.out.println("Cow's correction: " + NonPlayerModelAlignmentClient.actorCorrectionOffset(cow.method_5667()));
    }

    /** The server's part: every correction sent is echoed back with its sender as controller. */
    private static void answerAsServer(UUID sender) {
        for (class_8710 sent : ClientPlayNetworking.takeSent()) {
            ActorModelAlignmentC2SPayload payload = (ActorModelAlignmentC2SPayload) sent;
            System.out.println("Sent: " + payload.intent() + " for " + (payload.actorUuid().equals(sender) ? "Alex" : "the cow")
                    + " (" + payload.x() + ", " + payload.y() + ", " + payload.z() + " thousandths)");
            ClientPlayNetworking.deliver(new ActorModelAlignmentS2CPayload(
                    payload.instanceId(), payload.actorUuid(), sender, payload.x(), payload.y(), payload.z()));
        }
    }

    private static void print(String heading, List<String> lines) {
        System.out.println(heading + ":");
        lines.forEach(line -> System.out.println("  " + line));
    }

    private static UUID uuid(String name) {
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }
}
