/*
 * Reads and writes the alignment embedded in a Figura avatar. Reads go from a player UUID through
 * loadedAvatar to the avatar's files, parse the alignment file with Gson and pair the result with
 * the avatar's fingerprint. The fingerprint guards writes: writeAlignmentProfile writes only when
 * the local avatar still hashes to the fingerprint read earlier, so a profile read from one avatar
 * is not written into another. Because the hash skips the alignment file, writing that file leaves
 * the fingerprint unchanged.
 */
package com.galvivex.internal.animation.client.compat.figura;

import com.galvivex.internal.animation.util.ModelAlignmentOffset;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

import org.figuramc.figura.avatar.Avatar;
import org.figuramc.figura.avatar.AvatarManager;
import org.jetbrains.annotations.Nullable;

/**
 * The model alignment carried by Figura avatars. An avatar is named by a fingerprint of its files;
 * the alignment embedded in it lives in one more file that the fingerprint leaves out, so
 * embedding an alignment keeps the avatar's model key. Figura is only touched while it is loaded.
 */
public final class FiguraProfileBridge {
    public static final String ALIGNMENT_FILE = "model_alignment.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * The 64-bit FNV constants; the multiply in fingerprint wraps on overflow, as long arithmetic
     * does in Java.
     */
    private static final long FNV_OFFSET_BASIS = 0xcbf29ce484222325L;
    private static final long FNV_PRIME = 0x100000001b3L;

    private FiguraProfileBridge() {
    }

    /** An avatar's fingerprint and embedded alignment; a zero fingerprint means no avatar. */
    public record AlignmentProfile(
            long fingerprint,
            ModelAlignmentOffset modelOffset,
            Map<String, Map<String, ModelAlignmentOffset>> animationOffsets) {
        public static final AlignmentProfile EMPTY = new AlignmentProfile(0L, ModelAlignmentOffset.ZERO, Map.of());

        /**
         * Gson leaves absent fields null, and a missing alignment file passes nulls too, so both
         * become a zero offset and an empty map here.
         */
        public AlignmentProfile {
            modelOffset = modelOffset == null ? ModelAlignmentOffset.ZERO : modelOffset;
            animationOffsets = animationOffsets == null ? Map.of() : animationOffsets;
        }

        public boolean available() {
            return fingerprint != 0L;
        }
    }

    public record Result(boolean successful, String message) {
    }

    public record PoseSyncState(boolean available, long fingerprint) {
    }

    public record PoseStatus(String avatarName) {
    }

    private record EmbeddedAlignment(
            ModelAlignmentOffset modelOffset,
            Map<String, Map<String, ModelAlignmentOffset>> animationOffsets) {
    }

    /** The local player's avatar. */
    public static AlignmentProfile alignmentProfile() {
        UUID localPlayer = localPlayerUuid();
        return localPlayer == null ? AlignmentProfile.EMPTY : alignmentProfile(localPlayer);
    }

    /** The avatar Figura has loaded for that player; {@code EMPTY} when none. */
    public static AlignmentProfile alignmentProfile(UUID playerUuid) {
        Avatar avatar = loadedAvatar(playerUuid);
        if (avatar == null) {
            return AlignmentProfile.EMPTY;
        }
        String json = avatar.files().get(ALIGNMENT_FILE);
        // A missing alignment file still gives an available profile with a zero offset and no
        // animation offsets, since the avatar itself exists.
        EmbeddedAlignment embedded = json == null ? null : GSON.fromJson(json, EmbeddedAlignment.class);
        return embedded == null
                ? new AlignmentProfile(fingerprint(avatar), null, null)
                : new AlignmentProfile(fingerprint(avatar), embedded.modelOffset(), embedded.animationOffsets());
    }

    /** Embeds the profile in the local avatar, which must still be the one it was read from. */
    public static Result writeAlignmentProfile(AlignmentProfile profile) {
        // A null profile or EMPTY (fingerprint 0) is refused before any avatar is looked up.
        if (profile == null || !profile.available()) {
            return new Result(false, "No Figura avatar is loaded.");
        }
        Avatar avatar = loadedAvatar(localPlayerUuid());
        if (avatar == null || fingerprint(avatar) != profile.fingerprint()) {
            return new Result(false, "The loaded Figura avatar has changed.");
        }
        // Only the two offset fields are written; the fingerprint is not stored in the file.
        avatar.writeFile(ALIGNMENT_FILE, GSON.toJson(
                new EmbeddedAlignment(profile.modelOffset(), profile.animationOffsets())));
        return new Result(true, "Alignment embedded in " + avatar.name() + ".");
    }

    public static PoseSyncState poseSyncState() {
        AlignmentProfile profile = alignmentProfile();
        return new PoseSyncState(profile.available(), profile.fingerprint());
    }

    public static PoseStatus inspectPoseCompatibility() {
        Avatar avatar = loadedAvatar(localPlayerUuid());
        return new PoseStatus(avatar == null ? "" : avatar.name());
    }

    @Nullable
    private static Avatar loadedAvatar(@Nullable UUID playerUuid) {
        // Every Figura call in this class either goes through here or works on a non-null avatar
        // returned from here, so this check guards them all.
        if (playerUuid == null || !FabricLoader.getInstance().isModLoaded("figura")) {
            return null;
        }
        return AvatarManager.getAvatarForPlayer(playerUuid);
    }

    @Nullable
    private static UUID localPlayerUuid() {
        class_310 client = class_310.method_1551();
        return client == null || client.field_1724 == null ? null : client.field_1724.method_5667();
    }

    /** FNV-1a over every file's path and content but the alignment file's; never zero. */
    private static long fingerprint(Avatar avatar) {
        long hash = FNV_OFFSET_BASIS;
        for (Map.Entry<String, String> file : avatar.files().entrySet()) {
            if (file.getKey().equals(ALIGNMENT_FILE)) {
                continue;
            }
            // A NUL byte ends each path and each content, so shifting text between them changes
            // the hash: "ab" with "c" differs from "a" with "bc".
            for (String part : new String[] {file.getKey(), "\0", file.getValue(), "\0"}) {
                for (byte b : part.getBytes(StandardCharsets.UTF_8)) {
                    // The hash depends on the order files() yields its entries.
                    hash = (hash ^ (b & 0xff)) * FNV_PRIME;
                }
            }
        }
        // Zero is reserved for no avatar, so a real hash of zero is moved to 1.
        return hash == 0L ? 1L : hash;
    }
}
