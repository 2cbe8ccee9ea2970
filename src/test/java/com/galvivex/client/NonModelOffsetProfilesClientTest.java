/*
 * Checks how alignment profiles are saved to, read from and bound in the offset profile file, and
 * how unsaved editor previews are discarded. PROFILES holds three profiles, one for the player
 * model and two for the cow, and writeProfiles fills its %s as the body of the activeProfiles map.
 * Tests drive the editor, then read the file, the local model offset, the outgoing reports or the
 * profile snapshot.
 */
package com.galvivex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvivex.internal.animation.client.runtime.ClientAnimationRuntime;
import com.galvivex.internal.animation.util.ModelAlignmentOffset;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NonModelOffsetProfilesClientTest extends ClientTestBase {
    /**
     * Mid's empty provider shows as "Mid ()" in the selector, and its role0 Y of 0.03 is what the
     * editor shows once Mid is chosen.
     */
    private static final String PROFILES = """
            {"profiles": [
              {"id": "p1", "name": "Zed", "provider": "Vanilla", "modelKey": "gecko:minecraft:player",
               "modelOffset": {"x": 0.01, "y": 0, "z": 0}, "animationOffsets": {}},
              {"id": "p2", "name": "Mid", "provider": "", "modelKey": "gecko:minecraft:cow|minecraft:cow",
               "modelOffset": {"x": 0, "y": 0, "z": 0},
               "animationOffsets": {"test:dance": {"role0": {"x": 0, "y": 0.03, "z": 0}}}},
              {"id": "p3", "name": "Alpha", "provider": "GeckoLib", "modelKey": "gecko:minecraft:cow|minecraft:cow",
               "modelOffset": {"x": 0, "y": 0, "z": 0}, "animationOffsets": {}}],
             "activeProfiles": {%s}}
            """;

    private Path profileFile(Path game) {
        return game.resolve("config/needsofnature/offset_profiles.json");
    }

    private void writeProfiles(String activeProfiles) throws IOException {
        Files.createDirectories(profileFile(gameDir).getParent());
        Files.writeString(profileFile(gameDir), PROFILES.formatted(activeProfiles));
    }

    @Test
    void saveWritesAProfileThatARestartReadsBack(@TempDir Path restarted) throws IOException {
        start(instance, DANCE, player, cow);
        openEditor();
        // Right nudges role0's X by 0.05 in the starting role scope; then the scope switches to
        // model and Up sets the model Y to 0.05.
        client.clickButton("Right");
        client.clickButton("Scope: role");
        client.clickButton("Up");
        client.clickButton("Save");
        assertNull(client.field_1755);
        assertEquals(new ModelAlignmentOffset(0, 0.05, 0), NonPlayerModelAlignmentClient.localModelOffset());

        Files.createDirectories(profileFile(restarted).getParent());
        // Only the profile file is copied, then the game directory moves and the session
        // reconnects, so the values below come from reading the file back.
        Files.copy(profileFile(gameDir), profileFile(restarted));
        FabricLoader.getInstance().setGameDir(restarted);
        ClientPlayNetworking.disconnect();
        ClientPlayNetworking.connect();
        client.tick();
        assertEquals(new ModelAlignmentOffset(0, 0.05, 0), NonPlayerModelAlignmentClient.localModelOffset());
        // The self update carries role0's X of 0.05 as 50 thousandths, and the cow, which has no
        // profile, reports absent.
        assertEquals(List.of("SELF_UPDATE 50,0,0", "cow MOB_PROFILE_ABSENT 0,0,0"), sent());
    }

    @Test
    void anEmptyProfileFileReadsAsNoProfiles() throws IOException {
        Files.createDirectories(profileFile(gameDir).getParent());
        // An empty file reads as no profiles, and saving then creates one named Player.
        Files.writeString(profileFile(gameDir), "");
        start(instance, DANCE, player, cow);
        openEditor();
        client.clickButton("Right");
        client.clickButton("Save");
        assertTrue(Files.readString(profileFile(gameDir)).contains("\"name\": \"Player\""));
    }

    @Test
    void cancelAndLeavingTheInstanceDropPreviewsAndKeepTheFile() throws IOException {
        start(instance, DANCE, player, cow);
        openEditor();
        client.clickButton("Right");
        client.clickButton("Save");
        String saved = Files.readString(profileFile(gameDir));
        openEditor();
        client.clickButton("Right");
        // Cancel drops the second, unsaved step: the file is unchanged and the player's correction
        // is back to the saved 0.05.
        client.clickButton("Cancel");
        assertEquals(saved, Files.readString(profileFile(gameDir)));
        assertEquals(new ModelAlignmentOffset(0.05, 0, 0),
                NonPlayerModelAlignmentClient.actorCorrectionOffset(player.method_5667()));

        openEditor();
        client.clickButton("Scope: role");
        client.clickButton("Up");
        // Stopping the instance while the editor is open closes the editor on the next tick, and
        // the unsaved model Up is lost, so a restart reads ZERO.
        ClientAnimationRuntime.stopInstance(instance);
        client.tick();
        assertNull(client.field_1755);
        start(instance, DANCE, player, cow);
        client.tick();
        assertEquals(ModelAlignmentOffset.ZERO, NonPlayerModelAlignmentClient.localModelOffset());
    }

    @Test
    void theCurrentModelBindsItsFirstProfile() throws IOException {
        writeProfiles("");
        // With no binding in the file, the player's model key binds Zed, the profile made for that
        // key, and the binding is written back to the file.
        NonModelOffsetProfilesClient.CurrentModelProfiles current = NonPlayerModelAlignmentClient.currentModelProfiles();
        assertEquals("Zed", current.activeProfile().name());
        assertFalse(current.activeProfileMismatch());
        assertEquals(new NonModelOffsetProfilesClient.ModelDescriptor("gecko:minecraft:player", "Player", "Vanilla"),
                NonPlayerModelAlignmentClient.currentModelDescriptor());
        // The vanilla player carries no embedded alignment, so the initial alignment is EMPTY.
        assertEquals(NonModelOffsetProfilesClient.InitialAlignment.EMPTY,
                NonPlayerModelAlignmentClient.currentInitialAlignment());
        assertTrue(Files.readString(profileFile(gameDir)).contains("\"gecko:minecraft:player\": \"p1\""));
    }

    @Test
    void theSelectorBindsTheChosenProfileAndTheEditorReloads() throws IOException {
        writeProfiles("");
        start(instance, DANCE, player, cow);
        openEditor();
        client.clickButton("Profile: Zed");
        client.clickButton("Mid ()");
        assertShows("Y +0.030");
        // Mid was made for the cow model, so the selector button warns of the mismatch in its
        // tooltip.
        assertEquals("The active profile was made for another model",
                button("Profile: Mid").tooltip().text().getString());

        client.clickButton("Scope: role");
        client.clickButton("Up");
        client.clickButton("Profile: Mid");
        // Leaving the selector with Back keeps the unsaved model Y preview; calling
        // method_1507(null) from the selector discards it.
        client.clickButton("Back");
        assertEquals(new ModelAlignmentOffset(0, 0.05, 0), NonPlayerModelAlignmentClient.localModelOffset());
        client.clickButton("Profile: Mid");
        client.method_1507(null);
        assertEquals(ModelAlignmentOffset.ZERO, NonPlayerModelAlignmentClient.localModelOffset());
    }

    @Test
    void offsetSnapshotListsRelevantThenActiveThenByName() throws IOException {
        writeProfiles("\"gecko:minecraft:player\": \"p2\"");
        // With p2 bound to the player's key, Mid leads, and Zed, made for the player model, comes
        // before Alpha. With no player, Mid still leads and the rest sort by name.
        assertEquals(List.of("Mid", "Zed", "Alpha"), snapshotNames());
        client.field_1724 = null;
        assertEquals(List.of("Mid", "Alpha", "Zed"), snapshotNames());
    }

    private List<String> snapshotNames() {
        return NonPlayerModelAlignmentClient.offsetSnapshot().localModels().stream()
                .map(NonPlayerModelAlignmentClient.OffsetModelSnapshot::displayName).toList();
    }
}
