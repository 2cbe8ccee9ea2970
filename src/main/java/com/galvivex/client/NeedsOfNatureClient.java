/*
 * Sets up the client side of model alignment when the client starts. It registers both alignment
 * payload types with their codecs and hands every server-to-client alignment payload to
 * NonPlayerModelAlignmentClient. At the end of each client tick it runs that class's tick and
 * opens its screen from a registered key. On disconnect it clears that class's session.
 */
package com.galvivex.client;

import com.galvivex.network.ActorModelAlignmentC2SPayload;
import com.galvivex.network.ActorModelAlignmentS2CPayload;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_3675;

/** The client entrypoint: joins the model alignment client to the network, the tick and a key. */
public final class NeedsOfNatureClient implements ClientModInitializer {
    /**
     * Also the namespace of the key category id and the name of the profile folder inside the
     * config folder.
     */
    public static final String MOD_ID = "needsofnature";
    private static final int KEY_K = 75;

    @Override
    public void onInitializeClient() {
        PayloadTypeRegistry.playC2S().register(ActorModelAlignmentC2SPayload.ID, ActorModelAlignmentC2SPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(ActorModelAlignmentS2CPayload.ID, ActorModelAlignmentS2CPayload.CODEC);
        ClientPlayNetworking.registerGlobalReceiver(ActorModelAlignmentS2CPayload.ID,
                (payload, context) -> NonPlayerModelAlignmentClient.accept(payload));

        class_304 openEditor = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.needsofnature.model_alignment",
                class_3675.class_307.field_1668,
                KEY_K,
                class_304.class_11900.method_74698(class_2960.method_60655(MOD_ID, "main"))));
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            NonPlayerModelAlignmentClient.clientTick(client);
            // Loops until the binding reports false, calling openScreen once for each true result;
            // this runs after clientTick within the same tick.
            while (openEditor.method_1436()) {
                NonPlayerModelAlignmentClient.openScreen(client);
            }
        });
        ClientPlayConnectionEvents.DISCONNECT.register(
                (handler, client) -> NonPlayerModelAlignmentClient.clearSession());
    }
}
