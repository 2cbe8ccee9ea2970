/*
 * Checks that the client entrypoint wires four things: the editor key, the reports sent when the
 * editor opens, the receiver for server corrections, and the reset on disconnect that returns a
 * mob's correction to ZERO.
 */
package com.galvivex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.galvivex.internal.animation.util.ModelAlignmentOffset;

import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

import org.junit.jupiter.api.Test;

class NeedsOfNatureClientTest extends ClientTestBase {
    @Test
    void entrypointWiresKeyTickReceiverAndDisconnect() {
        start(instance, DANCE, player, cow);
        openEditor();
        assertInstanceOf(NonPlayerModelAlignmentScreen.class, client.field_1755);
        assertEquals(List.of("SELF_UPDATE 0,0,0", "cow MOB_PROFILE_ABSENT 0,0,0"), sent());

        // The server's 120,0,-5 thousandths read back as 0.12, 0 and -0.005 blocks.
        serverSays(cow, null, 120, 0, -5);
        assertEquals(new ModelAlignmentOffset(0.12, 0, -0.005),
                NonPlayerModelAlignmentClient.actorCorrectionOffset(cow.method_5667()));

        ClientPlayNetworking.disconnect();
        assertEquals(ModelAlignmentOffset.ZERO, NonPlayerModelAlignmentClient.actorCorrectionOffset(cow.method_5667()));
    }
}
