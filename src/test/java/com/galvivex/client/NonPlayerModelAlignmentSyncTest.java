/*
 * Checks when the client sends alignment reports and how it reconciles them with server echoes.
 * Every test starts with the editor open on the player's dance instance with the cow, and the
 * opening reports are drained first, so each sent() shows only what the test caused. The cases
 * cover pending values, stale echoes, control by another player, profile reports, and pruning of
 * ended instances.
 */
package com.galvivex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.galvivex.internal.animation.client.runtime.ClientAnimationRuntime;
import com.galvivex.internal.animation.util.ModelAlignmentOffset;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_1657;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class NonPlayerModelAlignmentSyncTest extends ClientTestBase {
    @BeforeEach
    void openOnPlayerAndCow() {
        start(instance, DANCE, player, cow);
        openEditor();
        sent();
    }

    private ModelAlignmentOffset correction(UUID actor) {
        return NonPlayerModelAlignmentClient.actorCorrectionOffset(actor);
    }

    @Test
    void ownRoleNudgeSendsOneSelfUpdateUntilEchoedAndForceRepeatsIt() {
        client.clickButton("Right");
        assertEquals(List.of("SELF_UPDATE 50,0,0"), sent());
        client.clickButton("Scope: role");
        // A model edit leaves the role correction at 50,0,0, which is already in flight, so
        // nothing new is sent.
        client.clickButton("Up");
        assertEquals(List.of(), sent(), "same correction still pending");
        assertEquals(new ModelAlignmentOffset(0, 0.05, 0), NonPlayerModelAlignmentClient.localModelOffset());

        // The echo confirms 50,0,0 with the player as controller, and a quiet tick does not resend
        // it; a later edit does resend, even with the same value.
        serverSays(player, player.method_5667(), 50, 0, 0);
        client.tick();
        assertEquals(List.of(), sent(), "a tick does not repeat the last published value");
        client.clickButton("Up");
        assertEquals(List.of("SELF_UPDATE 50,0,0"), sent(), "an edit does");
    }

    @Test
    void mobEditSendsModelPlusRole() {
        client.clickButton("Actor 1/2: Alex (role0)");
        client.clickButton("Scope: role");
        client.clickButton("Right");
        client.clickButton("Scope: model");
        client.clickButton("Up");
        // A mob edit sends model plus role: a role X of 50, then a model Y of 50, gives 50,50,0.
        assertEquals(List.of("cow MOB_EDIT 50,0,0", "cow MOB_EDIT 50,50,0"), sent());
    }

    @Test
    void staleEchoKeepsTheNewerPendingValue() {
        client.clickButton("Right");
        client.clickButton("Right");
        // Two Rights queue 50 and then 100. Echoes of 50 and 70 do not replace the pending 100, so
        // the correction stays at 0.1 and no extra report is sent.
        serverSays(player, player.method_5667(), 50, 0, 0);
        assertEquals(new ModelAlignmentOffset(0.1, 0, 0), correction(player.method_5667()));
        serverSays(player, player.method_5667(), 70, 0, 0);
        serverSays(player, player.method_5667(), 100, 0, 0);
        client.tick();
        assertEquals(List.of("SELF_UPDATE 50,0,0", "SELF_UPDATE 100,0,0"), sent());
        assertEquals(new ModelAlignmentOffset(0.1, 0, 0), correction(player.method_5667()));
    }

    @Test
    void anotherControllerMakesTheMobReadOnlyWithTheServersValue() {
        class_1657 bob = add(new class_1657(UUID.randomUUID(), "Bob"));
        client.clickButton("Actor 1/2: Alex (role0)");
        client.clickButton("Right");
        // Bob controls the cow, so the server's 200 overrides the local 50 and the editor shows
        // the cow read-only, with Right's field_22763 false; a scroll afterwards sends nothing.
        serverSays(cow, bob.method_5667(), 200, 0, 0);
        assertEquals(new ModelAlignmentOffset(0.2, 0, 0), correction(cow.method_5667()));

        client.tick();
        assertShows("Read-only: controlled by Bob");
        assertShows("X +0.200");
        assertFalse(button("Right").field_22763);
        sent();
        client.scroll(524, 120, 1);
        client.tick();
        assertEquals(List.of(), sent());
        assertEquals(new ModelAlignmentOffset(0.2, 0, 0), correction(cow.method_5667()));
    }

    @Test
    void tickReportsMobProfileUntilAControllerThenRepublishesChanges() {
        client.clickButton("Actor 1/2: Alex (role0)");
        client.clickButton("Right");
        client.clickButton("Save");
        // Saving sends a profile report for the cow after the edit. Once the server names the
        // player as controller, the edit and Cancel's revert go out as MOB_EDIT, and the tick adds
        // no profile report.
        assertEquals(List.of("cow MOB_EDIT 50,0,0", "cow MOB_PROFILE_PRESENT 50,0,0"), sent());

        serverSays(cow, player.method_5667(), 50, 0, 0);
        openEditor();
        client.clickButton("Actor 1/2: Alex (role0)");
        client.clickButton("Right");
        client.clickButton("Cancel");
        assertEquals(List.of("cow MOB_EDIT 100,0,0", "cow MOB_EDIT 50,0,0"), sent());
        client.tick();
        assertEquals(List.of(), sent());
    }

    @Test
    void syncStateOfAnEndedInstanceIsPrunedAfterFortyTicks() {
        serverSays(cow, null, 300, 0, 0);
        client.method_1507(null);
        // The cow's state survives forty ticks after the stop; after the second stop a single tick
        // clears it, so the restart reads ZERO.
        stopAndTick(40);
        start(instance, DANCE, player, cow);
        assertEquals(new ModelAlignmentOffset(0.3, 0, 0), correction(cow.method_5667()));
        stopAndTick(1);
        start(instance, DANCE, player, cow);
        assertEquals(ModelAlignmentOffset.ZERO, correction(cow.method_5667()));
    }

    private void stopAndTick(int ticks) {
        ClientAnimationRuntime.stopInstance(instance);
        for (int i = 0; i < ticks; i++) {
            client.tick();
        }
    }
}
