/*
 * Checks how the alignment client names the local player's model: a loaded Figura avatar comes
 * first, then a selected CPM model, then the vanilla player. It also checks how an avatar's
 * embedded alignment seeds a new profile and can be rewritten from saved edits. loadAvatar marks
 * Figura as loaded and registers an avatar whose files may include the alignment file; the avatar
 * is flagged local only when its owner is the local player.
 */
package com.galvivex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvivex.internal.animation.client.compat.figura.FiguraProfileBridge;
import com.galvivex.internal.animation.util.ModelAlignmentOffset;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1657;

import org.figuramc.figura.avatar.Avatar;
import org.figuramc.figura.avatar.AvatarManager;
import org.junit.jupiter.api.Test;

class FiguraAndCpmModelTest extends ClientTestBase {
    /**
     * Embedded alignment with a model X of 0.1 and a role1 Z of 0.2 for test:dance; MODEL and
     * ROLE1 hold the same numbers as offsets.
     */
    private static final String EMBEDDED = """
            {"modelOffset": {"x": 0.1, "y": 0, "z": 0},
             "animationOffsets": {"test:dance": {"role1": {"x": 0, "y": 0, "z": 0.2}}}}""";
    private static final ModelAlignmentOffset MODEL = new ModelAlignmentOffset(0.1, 0, 0);
    private static final ModelAlignmentOffset ROLE1 = new ModelAlignmentOffset(0, 0, 0.2);

    private void loadAvatar(UUID owner, String name, String embedded) {
        FabricLoader.getInstance().setModLoaded("figura", true);
        // Copied into a HashMap because Map.of is immutable and the alignment file may be added
        // next.
        Map<String, String> files = new HashMap<>(Map.of("avatar.json", "{}", "model.bbmodel", name));
        if (embedded != null) {
            files.put(FiguraProfileBridge.ALIGNMENT_FILE, embedded);
        }
        AvatarManager.load(owner, new Avatar(name, files, owner.equals(player.method_5667())));
    }

    private String model() {
        NonModelOffsetProfilesClient.ModelDescriptor model = NonPlayerModelAlignmentClient.currentModelDescriptor();
        return model.provider() + " " + model.displayName();
    }

    @Test
    void theLocalAvatarNamesTheModelAndSeedsItsNewProfile() {
        start(instance, DANCE, player, cow);
        client.tick();
        loadAvatar(player.method_5667(), "Knight", EMBEDDED);
        // The avatar loads after the instance has started, so the client is told the selection
        // changed before its values are read.
        NonPlayerModelAlignmentClient.profileSelectionChanged();
        assertEquals(MODEL, NonPlayerModelAlignmentClient.localModelOffset());
        NonPlayerModelAlignmentClient.OffsetModelSnapshot avatar = NonPlayerModelAlignmentClient.offsetSnapshot().avatarModel();
        assertEquals(List.of("Figura Knight", MODEL, List.of(new NonPlayerModelAlignmentClient.AnimationOffsetSnapshot(
                        "test:dance", "role1", ROLE1))),
                List.of(avatar.provider() + " " + avatar.displayName(), avatar.modelOffset(), avatar.animationOffsets()));

        NonModelOffsetProfilesClient.ModelDescriptor model = NonPlayerModelAlignmentClient.currentModelDescriptor();
        // A Figura key is the prefix figura: followed by the alignment profile's fingerprint in
        // hex.
        assertEquals("figura:" + Long.toHexString(FiguraProfileBridge.alignmentProfile().fingerprint()), model.key());
        assertTrue(NonPlayerModelAlignmentClient.hasEmbeddedFiguraAlignment(model));
        assertEquals(new NonModelOffsetProfilesClient.InitialAlignment(MODEL, Map.of("test:dance", Map.of("role1", ROLE1))),
                NonPlayerModelAlignmentClient.currentInitialAlignment());
        openEditor();
        assertShows("Model: Figura Knight");
        // With no saved profile yet, the editor starts from the avatar's embedded values.
        assertShows("Profile: Avatar's embedded alignment");
        // Right, in the starting role scope, adds one 0.05 step to role0's X; Save keeps the
        // embedded model offset and the role1 entry beside it.
        client.clickButton("Right");
        client.clickButton("Save");
        NonModelOffsetProfilesClient.ProfileData saved = NonModelOffsetProfilesClient.activeProfileData(model.key());
        assertEquals(MODEL, saved.modelOffset());
        assertEquals(Map.of("test:dance", Map.of("role1", ROLE1, "role0", new ModelAlignmentOffset(0.05, 0, 0))),
                saved.animationOffsets());
    }

    @Test
    void embeddingWritesTheMergedAlignmentIntoTheAvatarAndKeepsItsKey() {
        loadAvatar(player.method_5667(), "Knight", EMBEDDED);
        start(instance, DANCE, player, cow);
        openEditor();
        client.clickButton("Right");
        // The scope button switches from role to model, so Up lifts the model Y to 0.05 on top of
        // the embedded X of 0.1.
        client.clickButton("Scope: role");
        client.clickButton("Up");
        client.clickButton("Save");
        String key = NonPlayerModelAlignmentClient.currentModelDescriptor().key();

        // Embedding writes the merged alignment into the avatar, and the model key read afterwards
        // must equal the one read before.
        assertTrue(NonPlayerModelAlignmentClient.embedCurrentFiguraAlignment().successful());
        FiguraProfileBridge.AlignmentProfile embedded = FiguraProfileBridge.alignmentProfile();
        assertEquals(key, NonPlayerModelAlignmentClient.currentModelDescriptor().key());
        assertEquals(new ModelAlignmentOffset(0.1, 0.05, 0), embedded.modelOffset());
        assertEquals(Map.of("test:dance", Map.of("role1", ROLE1, "role0", new ModelAlignmentOffset(0.05, 0, 0))),
                embedded.animationOffsets());

        loadAvatar(player.method_5667(), "Knight, edited", null);
        // Once a different avatar has loaded, writing the profile read from the earlier avatar is
        // refused; with Figura marked unloaded, embedding fails too.
        assertFalse(FiguraProfileBridge.writeAlignmentProfile(embedded).successful());
        FabricLoader.getInstance().setModLoaded("figura", false);
        assertFalse(NonPlayerModelAlignmentClient.embedCurrentFiguraAlignment().successful());
    }

    @Test
    void figuraComesBeforeCpmBeforeVanilla() throws IOException {
        FabricLoader.getInstance().setModLoaded("cpm", true);
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/cpm.json"), "");
        // CPM is loaded but its config is empty, so the vanilla player is named.
        assertEquals("Vanilla Player", model());
        Files.writeString(gameDir.resolve("config/cpm.json"), "{\"selectedModel\": \"Robot.cpmmodel\"}");
        Path robot = Files.createDirectories(gameDir.resolve("player_models")).resolve("Robot.cpmmodel");
        Files.writeString(robot, "v1");
        String key = NonPlayerModelAlignmentClient.currentModelDescriptor().key();
        // A CPM key is cpm: plus 24 hex digits, and it changes when the model file's contents
        // change, here from v1 to v2.
        assertTrue(key.matches("cpm:[0-9a-f]{24}"), key);
        Files.writeString(robot, "v2");
        assertNotEquals(key, NonPlayerModelAlignmentClient.currentModelDescriptor().key());
        assertEquals("CPM Robot", model());

        loadAvatar(player.method_5667(), "Knight", null);
        // A Figura avatar outranks the selected CPM model, and unloading the avatar falls back to
        // CPM.
        assertEquals("Figura Knight", model());
        AvatarManager.unload(player.method_5667());
        assertEquals("CPM Robot", model());
        FabricLoader.getInstance().setModLoaded("cpm", false);
        assertEquals("Vanilla Player", model());
    }

    @Test
    void anotherPlayersAvatarNamesTheirModelInTheReadOnlyEditor() {
        class_1657 bob = add(new class_1657(UUID.randomUUID(), "Bob"));
        loadAvatar(bob.method_5667(), "Wizard", EMBEDDED);
        start(instance, DANCE, player, bob);
        openEditor();
        // Clicking the actor button moves from Alex to Bob, whose avatar is not local. Only a
        // generic name shows, the embedded model X of 0.1 appears as the effective offset, and
        // only Bob may edit it.
        client.clickButton("Actor 1/2: Alex (role0)");
        assertShows("Model: Figura Figura avatar");
        assertShows("Only Bob can align this player");
        assertShows("Effective: +0.100 +0.000 +0.000");
    }
}
