/*
 * Shared fixture for the client tests. Each test gets a fresh temporary game directory, a
 * reconnected network session, and a world holding the local player and a cow. After each test the
 * screen is cleared, every instance the test started is stopped, and the figura and cpm loaded
 * flags are reset, so nothing carries into the next test. Helpers start animation instances, press
 * the alignment key, drain and format outgoing alignment reports, deliver server corrections, and
 * read the rendered screen.
 */
package com.galvivex.client;

import com.galvivex.internal.animation.client.runtime.ClientAnimationRuntime;
import com.galvivex.network.ActorModelAlignmentC2SPayload;
import com.galvivex.network.ActorModelAlignmentS2CPayload;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4185;
import net.minecraft.class_638;
import net.minecraft.class_746;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Runs the mod as the game would: loaded through fabric.mod.json into the client stand-in. */
abstract class ClientTestBase {
    static final class_2960 DANCE = class_2960.method_60655("test", "dance");
    static final List<class_2960> ROOTS = List.of(
            class_2960.method_60655("test", "geo/a"), class_2960.method_60655("test", "geo/b"));

    static {
        // Client entrypoints run once, when the class loads, so key bindings and receivers exist
        // before any test runs; a reflection failure fails class initialisation.
        try {
            FabricLoader.getInstance().runClientEntrypoints();
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @TempDir
    Path gameDir;
    final class_310 client = class_310.method_1551();
    final UUID instance = UUID.randomUUID();
    class_746 player;
    class_1309 cow;
    private final List<UUID> started = new ArrayList<>();

    @BeforeEach
    void startClient() {
        FabricLoader.getInstance().setGameDir(gameDir);
        // Disconnecting before connecting drops any per-session alignment state a previous test
        // left behind.
        ClientPlayNetworking.disconnect();
        ClientPlayNetworking.connect();
        client.field_1687 = new class_638();
        player = add(new class_746(UUID.randomUUID(), "Alex"));
        client.field_1724 = player;
        cow = mob("cow");
    }

    @AfterEach
    void stopClient() {
        client.method_1507(null);
        started.forEach(ClientAnimationRuntime::stopInstance);
        FabricLoader.getInstance().setModLoaded("figura", false);
        FabricLoader.getInstance().setModLoaded("cpm", false);
    }

    <T extends class_1297> T add(T entity) {
        client.field_1687.addEntity(entity);
        return entity;
    }

    class_1309 mob(String type) {
        return add(new class_1309(new class_1299(class_2960.method_60656(type)), UUID.randomUUID()));
    }

    /** Starts the instance with the actors as roles role0, role1, ... under the test model roots. */
    void start(UUID instanceId, class_2960 animation, class_1297... actors) {
        List<ClientAnimationRuntime.InstanceActor> list = new ArrayList<>();
        for (class_1297 actor : actors) {
            // The role index is the list size before the add, so the actors become role0, role1
            // and so on, in argument order.
            list.add(new ClientAnimationRuntime.InstanceActor(actor.method_5667(), "role" + list.size(), ROOTS));
        }
        ClientAnimationRuntime.startInstance(instanceId, animation, list);
        started.add(instanceId);
    }

    void openEditor() {
        KeyBindingHelper.key("key.needsofnature.model_alignment").press();
        // A tick follows the press so the key is handled before the caller checks the screen.
        client.tick();
    }

    /** What was sent since the last call, as "INTENT x,y,z", with "cow " before the cow's. */
    List<String> sent() {
        // Every sent payload is cast to the C2S alignment payload, so any other payload type fails
        // the test with ClassCastException; for example, a cow report of MOB_EDIT at 50,0,0
        // becomes "cow MOB_EDIT 50,0,0".
        return ClientPlayNetworking.takeSent().stream().map(ActorModelAlignmentC2SPayload.class::cast)
                .map(sent -> (sent.actorUuid().equals(cow.method_5667()) ? "cow " : "") + sent.intent()
                        + " " + sent.x() + "," + sent.y() + "," + sent.z())
                .toList();
    }

    void serverSays(class_1297 actor, UUID controller, int x, int y, int z) {
        // This always reports for the fixture's own instance id; a null controller means no player
        // controls the actor.
        ClientPlayNetworking.deliver(new ActorModelAlignmentS2CPayload(instance, actor.method_5667(), controller, x, y, z));
    }

    String screen() {
        return String.join("\n", client.render(0, 0));
    }

    void assertShows(String text) {
        String screen = screen();
        Assertions.assertTrue(screen.contains(text), screen);
    }

    class_4185 button(String label) {
        // Matches the full label text exactly and throws NoSuchElementException if no child
        // carries it.
        return client.field_1755.children().stream()
                .filter(button -> button.method_25369().getString().equals(label)).findFirst().orElseThrow();
    }
}
