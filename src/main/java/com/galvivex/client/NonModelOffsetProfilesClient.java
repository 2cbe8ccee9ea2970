/*
 * Keeps alignment profiles and per-model bindings in one lazily loaded store and answers lookups
 * from it. Readers such as modelOffset and animationOffset go through activeProfile, which follows
 * a model key's binding to a profile id and scans the list. Summaries copy the data into immutable
 * records for screens. Writers (bind, saveEdits) change the shared store in place and then rewrite
 * the whole file. write uses the path store() last resolved, so store() must run first; every
 * caller of write has already called it. Nothing here is synchronized.
 */
package com.galvivex.client;

import com.galvivex.internal.animation.util.ModelAlignmentOffset;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;

import org.jetbrains.annotations.Nullable;

/**
 * The stored offset profiles. A profile is made for one model key and holds a model offset and
 * animation offsets (animation id, then role key). Each model key can have one active profile,
 * which may have been made for another model. Profiles and bindings are kept in a JSON file in the
 * mod's config folder, read once when first needed and written on every change.
 */
public final class NonModelOffsetProfilesClient {
    private static final String FILE_NAME = "offset_profiles.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * The cached store and the file it was read from; store() reloads whenever the resolved path
     * no longer equals storedFile.
     */
    @Nullable
    private static StoredProfiles stored;
    @Nullable
    private static Path storedFile;

    private NonModelOffsetProfilesClient() {
    }

    public record ModelDescriptor(String key, String displayName, String provider) {
    }

    /**
     * The alignment a model had before any profile existed, used to seed a new profile in
     * profileFor; EMPTY gives a zero offset and no animation offsets.
     */
    public record InitialAlignment(
            ModelAlignmentOffset modelOffset,
            Map<String, Map<String, ModelAlignmentOffset>> animationOffsets) {
        public static final InitialAlignment EMPTY = new InitialAlignment(ModelAlignmentOffset.ZERO, Map.of());
    }

    /**
     * One editor change: the model offset belongs to model, the role offset to roleOwner, which
     * can be a different model, and each flag says whether its offset is saved.
     */
    public record AlignmentEdit(
            ModelDescriptor model,
            ModelDescriptor roleOwner,
            String animationId,
            String actorKey,
            ModelAlignmentOffset modelOffset,
            ModelAlignmentOffset roleOffset,
            boolean modelChanged,
            boolean roleChanged) {
    }

    public record ProfileData(
            ModelAlignmentOffset modelOffset,
            Map<String, Map<String, ModelAlignmentOffset>> animationOffsets) {
    }

    public record AnimationOffsetEntry(String animationId, String actorKey, ModelAlignmentOffset offset) {
    }

    public record ProfileSummary(
            String id,
            String name,
            String provider,
            String modelKey,
            ModelAlignmentOffset modelOffset,
            List<AnimationOffsetEntry> animationOffsets,
            boolean active) {
        /** True when the profile was made for that model. */
        public boolean matches(ModelDescriptor model) {
            return modelKey.equals(model.key());
        }
    }

    /**
     * activeProfileMismatch is true when the model is bound to a profile made for a different
     * model key.
     */
    public record CurrentModelProfiles(
            @Nullable ModelDescriptor model,
            List<ProfileSummary> profiles,
            @Nullable ProfileSummary activeProfile,
            boolean activeProfileMismatch) {
        public static final CurrentModelProfiles EMPTY = new CurrentModelProfiles(null, List.of(), null, false);
    }

    /**
     * The whole JSON file: the profile list in stored order and the model-key bindings.
     */
    private static final class StoredProfiles {
        private List<Profile> profiles = new ArrayList<>();
        /** Model key to the id of its active profile. */
        private Map<String, String> activeProfiles = new LinkedHashMap<>();
    }

    /**
     * Gson serializes these fields by name, so renaming a field changes the file format.
     */
    private static final class Profile {
        private String id;
        private String name;
        private String provider;
        private String modelKey;
        private ModelAlignmentOffset modelOffset = ModelAlignmentOffset.ZERO;
        private Map<String, Map<String, ModelAlignmentOffset>> animationOffsets = new LinkedHashMap<>();
    }

    @Nullable
    public static ModelAlignmentOffset modelOffset(String modelKey) {
        Profile profile = activeProfile(modelKey);
        return profile == null ? null : profile.modelOffset;
    }

    @Nullable
    public static ModelAlignmentOffset animationOffset(String modelKey, String animationId, String actorKey) {
        Profile profile = activeProfile(modelKey);
        // A missing profile, animation or role all give null, without telling which was missing.
        Map<String, ModelAlignmentOffset> roles = profile == null ? null : profile.animationOffsets.get(animationId);
        return roles == null ? null : roles.get(actorKey);
    }

    @Nullable
    public static ProfileData activeProfileData(String modelKey) {
        Profile profile = activeProfile(modelKey);
        // Copies the nested maps so the caller cannot change the stored profile through them; the
        // offset objects themselves are shared.
        return profile == null ? null : new ProfileData(profile.modelOffset, copy(profile.animationOffsets));
    }

    /** Every profile, active meaning bound to this model. */
    public static CurrentModelProfiles currentModelProfiles(ModelDescriptor model) {
        // A binding whose id names no stored profile leaves active null and the mismatch flag
        // false.
        String activeId = store().activeProfiles.get(model.key());
        List<ProfileSummary> summaries = new ArrayList<>();
        ProfileSummary active = null;
        for (Profile profile : store().profiles) {
            ProfileSummary summary = summary(profile, profile.id.equals(activeId));
            if (summary.active()) {
                active = summary;
            }
            summaries.add(summary);
        }
        return new CurrentModelProfiles(model, List.copyOf(summaries), active, active != null && !active.matches(model));
    }

    /** Every profile, active meaning bound to some model. */
    public static List<ProfileSummary> allProfiles() {
        List<ProfileSummary> summaries = new ArrayList<>();
        for (Profile profile : store().profiles) {
            // Runs containsValue over all bindings for each profile; a profile bound to several
            // models is still listed once.
            summaries.add(summary(profile, store().activeProfiles.containsValue(profile.id)));
        }
        return List.copyOf(summaries);
    }

    /** Binds the first profile made for the model when the model has no active profile. */
    public static void autoBindFirstMatching(ModelDescriptor model) {
        // A key with any binding, even one to an id with no profile, is left alone.
        if (store().activeProfiles.containsKey(model.key())) {
            return;
        }
        for (Profile profile : store().profiles) {
            // Takes the first in list order; profileFor appends, so among profiles it created this
            // is the earliest.
            if (profile.modelKey.equals(model.key())) {
                bind(model, profile.id);
                return;
            }
        }
    }

    public static void bind(ModelDescriptor model, String profileId) {
        // Replaces any earlier binding. The id is not checked, so an id with no profile makes
        // activeProfile return null for this key.
        store().activeProfiles.put(model.key(), profileId);
        write();
    }

    /**
     * A changed model offset goes into the profile active for the edit's model, a changed role
     * offset into the one active for the role owner. A key without an active profile gets a new
     * one, seeded with its initial alignment and bound.
     */
    public static void saveEdits(List<AlignmentEdit> edits, Map<String, InitialAlignment> initialAlignments) {
        boolean changed = false;
        for (AlignmentEdit edit : edits) {
            if (edit.modelChanged()) {
                // profileFor binds any profile it creates right away, so a later edit in the same
                // list for the same key reuses it instead of making a second one.
                profileFor(edit.model(), initialAlignments).modelOffset = edit.modelOffset();
                changed = true;
            }
            if (edit.roleChanged()) {
                // The role offset lands under animation id, then actor key; the animation's map is
                // created on first use.
                profileFor(edit.roleOwner(), initialAlignments).animationOffsets
                        .computeIfAbsent(edit.animationId(), ignored -> new LinkedHashMap<>())
                        .put(edit.actorKey(), edit.roleOffset());
                changed = true;
            }
        }
        // One write for the whole batch; the bindings profileFor added stay in memory only until
        // this write.
        if (changed) {
            write();
        }
    }

    private static Profile profileFor(ModelDescriptor model, Map<String, InitialAlignment> initialAlignments) {
        Profile active = activeProfile(model.key());
        if (active != null) {
            return active;
        }
        // Seeding keeps the values not being edited: a role edit alone still carries the model's
        // initial model offset into the new profile.
        InitialAlignment seed = initialAlignments.getOrDefault(model.key(), InitialAlignment.EMPTY);
        Profile profile = new Profile();
        // A random id, so two profiles for the same model key get distinct ids while their names
        // may repeat.
        profile.id = UUID.randomUUID().toString();
        profile.name = model.displayName();
        profile.provider = model.provider();
        profile.modelKey = model.key();
        profile.modelOffset = seed.modelOffset();
        profile.animationOffsets = copy(seed.animationOffsets());
        store().profiles.add(profile);
        store().activeProfiles.put(model.key(), profile.id);
        return profile;
    }

    @Nullable
    private static Profile activeProfile(String modelKey) {
        // With no binding the id is null, no profile id equals it, and the result is null.
        String id = store().activeProfiles.get(modelKey);
        for (Profile profile : store().profiles) {
            if (profile.id.equals(id)) {
                return profile;
            }
        }
        return null;
    }

    private static ProfileSummary summary(Profile profile, boolean active) {
        List<AnimationOffsetEntry> entries = new ArrayList<>();
        profile.animationOffsets.forEach((animationId, roles) -> roles.forEach(
                (actorKey, offset) -> entries.add(new AnimationOffsetEntry(animationId, actorKey, offset))));
        return new ProfileSummary(profile.id, profile.name, profile.provider, profile.modelKey,
                profile.modelOffset, List.copyOf(entries), active);
    }

    /**
     * A two-level copy: new outer and inner maps holding the same offset objects.
     */
    private static Map<String, Map<String, ModelAlignmentOffset>> copy(
            Map<String, Map<String, ModelAlignmentOffset>> animationOffsets) {
        Map<String, Map<String, ModelAlignmentOffset>> copied = new LinkedHashMap<>();
        animationOffsets.forEach((animationId, roles) -> copied.put(animationId, new LinkedHashMap<>(roles)));
        return copied;
    }

    /** The profiles of the current config folder, read from its file the first time; an empty file holds none. */
    private static StoredProfiles store() {
        // Resolved on every call, so a changed config folder switches to that folder's file.
        Path file = FabricLoader.getInstance().getConfigDir().resolve(NeedsOfNatureClient.MOD_ID).resolve(FILE_NAME);
        if (stored == null || !file.equals(storedFile)) {
            try {
                // An absent file, or one Gson parses to null such as an empty file, yields a fresh
                // empty store.
                StoredProfiles read = Files.isRegularFile(file)
                        ? GSON.fromJson(Files.readString(file), StoredProfiles.class)
                        : null;
                stored = read == null ? new StoredProfiles() : read;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            // Set only after a successful read, so an IO failure leaves the old cache and path in
            // place and the next call tries again.
            storedFile = file;
        }
        return stored;
    }

    private static void write() {
        try {
            // Creates the mod folder on the first write; every write replaces the whole file.
            Files.createDirectories(storedFile.getParent());
            Files.writeString(storedFile, GSON.toJson(stored));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
