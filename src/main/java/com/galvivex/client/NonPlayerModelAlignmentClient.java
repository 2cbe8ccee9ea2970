/*
 * Keeps the client-side alignment corrections for every actor taking part in a shared animation
 * instance: a per-model offset plus a per-animation, per-role offset. For each actor a
 * ModelIdentity is resolved first (an external "Figura" or "CPM" identity for the field_1724
 * entity, a "Figura" pose fingerprint for other class_1657 actors, otherwise a Gecko model
 * lookup). Offsets are then looked up in NonModelOffsetProfilesClient, falling back to the
 * embedded alignment from FiguraProfileBridge. The edit screen works through EditSession records:
 * setPreview stores unsaved values and publishes them, save hands them to the profile store, and
 * cancel drops them. Server echoes arrive through accept, and clientTick runs refreshCachedOffsets
 * and then pruneInactiveSyncState, all sharing the static maps below.
 */
package com.galvivex.client;

import com.galvivex.GenderHolder;
import com.galvivex.internal.animation.client.compat.figura.FiguraProfileBridge;
import com.galvivex.internal.animation.client.compat.player.PlayerModelValuesClient;
import com.galvivex.internal.animation.client.render.gecko.GeckoResourceResolver;
import com.galvivex.internal.animation.client.render.gecko.GenderedModelResolver;
import com.galvivex.internal.animation.client.runtime.ClientAnimationRuntime;
import com.galvivex.internal.animation.util.EntityVariants;
import com.galvivex.internal.animation.util.ModelAlignmentOffset;
import com.galvivex.network.ActorModelAlignmentC2SPayload;
import com.galvivex.network.ActorModelAlignmentS2CPayload;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side state for model and animation-role alignment corrections of animated actors.
 */
public final class NonPlayerModelAlignmentClient {
    /**
     * Every class_1657 actor gets the fixed key "gecko:" plus this id in resolveGeckoIdentity, so
     * all such actors share one Gecko identity whatever their look.
     */
    private static final class_2960 PLAYER_TYPE_ID = class_2960.method_60656("player");
    /**
     * Throttles resolveLocalExternalIdentity: an unforced call within 1000 ms of the last lookup
     * returns the cached result instead of querying the bridges again.
     */
    private static final long IDENTITY_REFRESH_MILLIS = 1_000L;
    /**
     * How long an instance may stay absent from the active contexts before its sync entries are
     * dropped. If it is first seen missing when the counter reads 100, the entries survive until
     * the counter reaches 140.
     */
    private static final long INACTIVE_SYNC_GRACE_TICKS = 40L;

    /**
     * One unsaved editor preview per actor UUID. A preview is only applied while Preview.matches
     * confirms the same identity keys, instance, animation and role, so a stale preview is ignored
     * rather than applied to a different animation.
     */
    private static final Map<UUID, Preview> PREVIEWS = new HashMap<>();
    /**
     * Rebuilt from scratch on each refreshCachedOffsets. Zero offsets are removed rather than
     * stored, so lookups fall back to ZERO through getOrDefault.
     */
    private static final Map<UUID, ModelAlignmentOffset> CACHED_LOCAL_ACTOR_OFFSETS = new HashMap<>();
    /**
     * Latest server-confirmed offset and controller for each instance and actor pair, filled by
     * accept. A null controller means no player controls that actor.
     */
    private static final Map<ActorInstanceKey, SyncedActorAlignment> SYNCED_ACTOR_ALIGNMENTS = new HashMap<>();
    /**
     * Offsets this client has sent but the server has not yet echoed back. They take priority over
     * synced values in actorCorrectionOffset, and an identical value is never resent while it is
     * pending.
     */
    private static final Map<ActorInstanceKey, ModelAlignmentOffset> PENDING_ACTOR_OFFSETS = new HashMap<>();
    /**
     * Last offset sent per key, so unforced publishes skip a value that has already gone out.
     */
    private static final Map<ActorInstanceKey, ModelAlignmentOffset> LAST_PUBLISHED_ACTOR_OFFSETS = new HashMap<>();
    /**
     * Last profile status reported per mob key, so reportMobProfile only sends when the presence
     * flag or the offset changes.
     */
    private static final Map<ActorInstanceKey, ProfileCandidate> LAST_REPORTED_PROFILE_STATUS = new HashMap<>();
    /**
     * Counter value at which each known instance was first seen inactive. It is reset whenever the
     * instance becomes active again.
     */
    private static final Map<UUID, Long> INACTIVE_INSTANCE_SINCE = new HashMap<>();
    @Nullable
    private static ModelIdentity cachedExternalIdentity;
    /**
     * Identity key last passed to autoBindFirstMatching. Resetting it to empty makes the next
     * resolved identity bind again, because resolved keys always carry a prefix such as "gecko:",
     * "figura:" or "cpm:".
     */
    private static String lastAutoBoundModelKey = "";
    /**
     * Wall-clock time after which the external identity is looked up again. Setting it to 0 forces
     * the next call to refresh.
     */
    private static long nextIdentityRefreshMillis;
    /**
     * Model offset of the field_1724 entity, exposed by localModelOffset. setPreview also
     * overwrites it while the local actor is being edited.
     */
    private static ModelAlignmentOffset cachedLocalOffset = ModelAlignmentOffset.ZERO;

    private NonPlayerModelAlignmentClient() {
    }

    /**
     * Opens the alignment screen for every class_1309 actor in the same instance as the field_1724
     * entity's latest animation context. The screen is not opened when there is no such context or
     * when no actor resolves.
     */
    public static void openScreen(class_310 client) {
        if (client == null || client.field_1724 == null || client.field_1687 == null) {
            return;
        }
        ClientAnimationRuntime.ActorAnimationContext localContext =
                ClientAnimationRuntime.findLatestActorAnimationContext(client.field_1724.method_5667());
        if (localContext == null) {
            return;
        }

        // The role owner is resolved with a forced external lookup, so the screen always starts
        // from the current avatar rather than a cached one up to 1000 ms old.
        ModelIdentity roleOwnerIdentity = resolveActorIdentity(client, client.field_1724, true);
        List<EditSession> sessions = new ArrayList<>();
        int initialIndex = 0;
        for (ClientAnimationRuntime.ActorAnimationContext context
                : ClientAnimationRuntime.findActorAnimationContexts(localContext.instanceId())) {
            // Contexts whose UUID does not resolve to a loaded class_1309 are skipped, so the
            // session list may be shorter than the context list.
            if (!(client.field_1687.method_66347(context.actorUuid()) instanceof class_1309 actor)) {
                continue;
            }
            boolean localPlayer = context.actorUuid().equals(client.field_1724.method_5667());
            boolean playerActor = actor instanceof class_1657;
            ModelIdentity identity = resolveActorIdentity(client, actor, localPlayer);
            // Each session records its starting model and role offsets. save later compares the
            // edited values against these to tell which of the two was actually changed.
            EditSession session = new EditSession(
                    identity,
                    roleOwnerIdentity,
                    context,
                    actorDisplayName(actor),
                    playerActor,
                    localPlayer,
                    modelOffset(identity, localPlayer),
                    roleOffset(roleOwnerIdentity, identity, context.animationId(), context.actorKey()));
            // The screen opens on the local actor's own session. If that actor resolves to
            // nothing, the index stays at 0.
            if (localPlayer) {
                initialIndex = sessions.size();
            }
            sessions.add(session);
        }
        if (sessions.isEmpty()) {
            return;
        }
        client.method_1507(new NonPlayerModelAlignmentScreen(sessions, initialIndex));
    }

    /**
     * Refreshing comes first, so offsets for active instances are recomputed and published before
     * pruning removes state for instances that have gone inactive.
     */
    public static void clientTick(class_310 client) {
        refreshCachedOffsets(client);
        pruneInactiveSyncState(client);
    }

    public static ModelAlignmentOffset localModelOffset() {
        return cachedLocalOffset;
    }

    /**
     * Builds a new embedded alignment: the active profile's model offset replaces the embedded
     * one, and its role offsets are merged over the embedded ones. When no embedded profile is
     * available, the unavailable profile is passed straight to writeAlignmentProfile and that
     * result is returned.
     */
    public static FiguraProfileBridge.Result embedCurrentFiguraAlignment() {
        FiguraProfileBridge.AlignmentProfile embedded = FiguraProfileBridge.alignmentProfile();
        if (!embedded.available()) {
            return FiguraProfileBridge.writeAlignmentProfile(embedded);
        }

        String modelKey = figuraModelKey(embedded.fingerprint());
        NonModelOffsetProfilesClient.ProfileData profile =
                NonModelOffsetProfilesClient.activeProfileData(modelKey);
        ModelAlignmentOffset modelOffset =
                profile == null ? embedded.modelOffset() : profile.modelOffset();
        // The embedded map is copied before merging, so the profile entries are layered onto a new
        // map and not onto the one the bridge returned.
        Map<String, Map<String, ModelAlignmentOffset>> animationOffsets =
                copyAnimationOffsets(embedded.animationOffsets());
        if (profile != null) {
            mergeAnimationOffsets(animationOffsets, profile.animationOffsets());
        }

        FiguraProfileBridge.Result result = FiguraProfileBridge.writeAlignmentProfile(
                new FiguraProfileBridge.AlignmentProfile(
                        embedded.fingerprint(),
                        modelOffset,
                        animationOffsets));
        if (!result.successful()) {
            return result;
        }

        // Once the write succeeds, previews for this model are dropped and the identity cache is
        // reset, so the refresh below resolves the new embedded values right away instead of after
        // the 1000 ms window.
        PREVIEWS.entrySet().removeIf(entry -> modelKey.equals(entry.getValue().identity().key()));
        cachedExternalIdentity = null;
        nextIdentityRefreshMillis = 0L;
        refreshCachedOffsets(class_310.method_1551());
        return result;
    }

    /**
     * Lists the stored profiles for the settings view, plus the currently embedded avatar
     * alignment if one exists. When no current model can be resolved, all profiles are listed and
     * none of them is marked relevant.
     */
    public static OffsetSnapshot offsetSnapshot() {
        NonModelOffsetProfilesClient.ModelDescriptor currentModel = currentModelDescriptor();
        List<NonModelOffsetProfilesClient.ProfileSummary> profiles = currentModel == null
                ? NonModelOffsetProfilesClient.allProfiles()
                : NonModelOffsetProfilesClient.currentModelProfiles(currentModel).profiles();
        List<OffsetModelSnapshot> localModels = new ArrayList<>();
        for (NonModelOffsetProfilesClient.ProfileSummary profile : profiles) {
            // A profile counts as relevant when it is active or matches the current model, but
            // only while a current model exists.
            boolean relevant = currentModel != null && (profile.active() || profile.matches(currentModel));
            localModels.add(new OffsetModelSnapshot(
                    profile.id(),
                    profile.name(),
                    profile.provider().isBlank() ? "Profile" : profile.provider(),
                    profile.modelOffset(),
                    profile.animationOffsets().stream()
                            .map(entry -> new AnimationOffsetSnapshot(
                                    entry.animationId(),
                                    entry.actorKey(),
                                    entry.offset()))
                            .toList(),
                    relevant,
                    profile.active()));
        }
        // Sort order is relevant first, then active, then display name ignoring case, then key.
        // For example, an active relevant "beta" comes before an inactive relevant "Alpha", which
        // comes before any irrelevant profile.
        localModels.sort(Comparator
                .comparingInt((OffsetModelSnapshot model) -> model.relevant() ? 0 : 1)
                .thenComparingInt(model -> model.active() ? 0 : 1)
                .thenComparing(OffsetModelSnapshot::displayName, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(OffsetModelSnapshot::key));

        FiguraProfileBridge.AlignmentProfile embedded = FiguraProfileBridge.alignmentProfile();
        OffsetModelSnapshot avatarModel = null;
        if (embedded.available()) {
            FiguraProfileBridge.PoseStatus status = FiguraProfileBridge.inspectPoseCompatibility();
            String displayName = status.avatarName().isBlank()
                    ? "Figura avatar"
                    : status.avatarName();
            // The embedded avatar is always reported as relevant and never as active, since it is
            // not one of the stored profiles.
            avatarModel = new OffsetModelSnapshot(
                    figuraModelKey(embedded.fingerprint()),
                    displayName,
                    "Figura",
                    embedded.modelOffset(),
                    offsetEntries(embedded.animationOffsets()),
                    true,
                    false);
        }
        return new OffsetSnapshot(List.copyOf(localModels), avatarModel);
    }

    /**
     * Resolving the identity here also runs autoBindProfile for the field_1724 entity, so calling
     * this can bind a profile as a side effect.
     */
    @Nullable
    public static NonModelOffsetProfilesClient.ModelDescriptor currentModelDescriptor() {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null || client.field_1687 == null) {
            return null;
        }
        return descriptor(resolveActorIdentity(client, client.field_1724, true));
    }

    /**
     * Returns the embedded values only when the forced identity is a "Figura" model whose key
     * matches the bridge fingerprint; otherwise the InitialAlignment is built from
     * AlignmentProfile.EMPTY.
     */
    public static NonModelOffsetProfilesClient.InitialAlignment currentInitialAlignment() {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null || client.field_1687 == null) {
            return NonModelOffsetProfilesClient.InitialAlignment.EMPTY;
        }
        ModelIdentity identity = resolveActorIdentity(client, client.field_1724, true);
        return embeddedInitialAlignment(identity);
    }

    public static NonModelOffsetProfilesClient.CurrentModelProfiles currentModelProfiles() {
        NonModelOffsetProfilesClient.ModelDescriptor descriptor = currentModelDescriptor();
        return descriptor == null
                ? NonModelOffsetProfilesClient.CurrentModelProfiles.EMPTY
                : NonModelOffsetProfilesClient.currentModelProfiles(descriptor);
    }

    /**
     * True only for a "Figura" descriptor whose key equals the current embedded fingerprint key
     * and whose embedded data holds a nonzero model offset or at least one animation entry.
     */
    public static boolean hasEmbeddedFiguraAlignment(
            NonModelOffsetProfilesClient.ModelDescriptor model) {
        if (model == null || !"Figura".equals(model.provider())) {
            return false;
        }
        FiguraProfileBridge.AlignmentProfile embedded =
                FiguraProfileBridge.alignmentProfile();
        return embedded.available()
                && figuraModelKey(embedded.fingerprint()).equals(model.key())
                && (!embedded.modelOffset().isZero()
                        || !embedded.animationOffsets().isEmpty());
    }

    /**
     * Clearing the published and reported maps makes the next refresh resend the current offsets
     * and profile status under the newly selected profile, even when the values match what was
     * sent before.
     */
    public static void profileSelectionChanged() {
        PREVIEWS.clear();
        cachedExternalIdentity = null;
        lastAutoBoundModelKey = "";
        nextIdentityRefreshMillis = 0L;
        LAST_PUBLISHED_ACTOR_OFFSETS.clear();
        LAST_REPORTED_PROFILE_STATUS.clear();
        refreshCachedOffsets(class_310.method_1551());
    }

    /**
     * Lookup order is the pending sent value, then the server-synced value, then the locally
     * cached offset, then ZERO. The first two are found only through the actor's latest animation
     * context.
     */
    public static ModelAlignmentOffset actorCorrectionOffset(UUID actorUuid) {
        if (actorUuid == null) {
            return ModelAlignmentOffset.ZERO;
        }
        ClientAnimationRuntime.ActorAnimationContext context =
                ClientAnimationRuntime.findLatestActorAnimationContext(actorUuid);
        if (context != null) {
            ActorInstanceKey key = ActorInstanceKey.from(context);
            ModelAlignmentOffset pending = PENDING_ACTOR_OFFSETS.get(key);
            if (pending != null) {
                return pending;
            }
            SyncedActorAlignment synced = SYNCED_ACTOR_ALIGNMENTS.get(key);
            if (synced != null) {
                return synced.offset();
            }
        }
        return CACHED_LOCAL_ACTOR_OFFSETS.getOrDefault(actorUuid, ModelAlignmentOffset.ZERO);
    }

    /**
     * Applies a server alignment update for one instance and actor pair. Payloads with a null
     * instance or actor are ignored.
     */
    public static void accept(ActorModelAlignmentS2CPayload payload) {
        if (payload == null || payload.instanceId() == null || payload.actorUuid() == null) {
            return;
        }
        ActorInstanceKey key = new ActorInstanceKey(payload.instanceId(), payload.actorUuid());
        ModelAlignmentOffset offset = ModelAlignmentOffset.fromNetwork(
                payload.alignmentX(),
                payload.alignmentY(),
                payload.alignmentZ());
        // The synced value is stored even when the controller is null, so editPermission can see
        // that the actor is uncontrolled.
        SYNCED_ACTOR_ALIGNMENTS.put(key, new SyncedActorAlignment(payload.controllerUuid(), offset));

        class_310 client = class_310.method_1551();
        UUID localPlayerUuid = client.field_1724 == null ? null : client.field_1724.method_5667();
        // When the echo is our own, the pending entry is cleared only if it equals the echoed
        // value; a newer value sent since then stays pending. Otherwise the server value wins, and
        // local pending, published and preview state for that actor is discarded.
        if (payload.controllerUuid() != null && payload.controllerUuid().equals(localPlayerUuid)) {
            if (offset.equals(PENDING_ACTOR_OFFSETS.get(key))) {
                PENDING_ACTOR_OFFSETS.remove(key);
            }
        } else {
            PENDING_ACTOR_OFFSETS.remove(key);
            LAST_PUBLISHED_ACTOR_OFFSETS.remove(key);
            PREVIEWS.remove(payload.actorUuid());
        }
    }

    /**
     * Recomputes the local offset caches and publishes or reports any changed values. It runs
     * every tick and again after previews, saves, cancels and profile changes.
     */
    private static void refreshCachedOffsets(class_310 client) {
        // This is set before the null check, so without field_1724 or field_1687 the local offset
        // becomes ZERO and the actor cache stays empty.
        cachedLocalOffset = resolveCurrentModelOffset(client);
        CACHED_LOCAL_ACTOR_OFFSETS.clear();
        if (client == null || client.field_1724 == null || client.field_1687 == null) {
            return;
        }
        UUID localPlayerUuid = client.field_1724.method_5667();
        for (ClientAnimationRuntime.ActorAnimationContext context
                : ClientAnimationRuntime.findActiveActorAnimationContexts()) {
            if (!(client.field_1687.method_66347(context.actorUuid()) instanceof class_1309 actor)) {
                continue;
            }
            boolean playerActor = actor instanceof class_1657;
            boolean localActor = localPlayerUuid.equals(context.actorUuid());
            // Other class_1657 actors are skipped, and non-player actors are handled only when the
            // local actor takes part in the same instance.
            if ((playerActor && !localActor)
                    || (!playerActor && !isActorInInstance(context.instanceId(), localPlayerUuid))) {
                continue;
            }
            ModelIdentity identity = resolveActorIdentity(client, actor, false);
            ModelIdentity roleOwnerIdentity = resolveRoleOwnerIdentity(client, context, identity);
            // The stored correction ignores previews and feeds only the mob profile report, so
            // unsaved edits are not reported as a saved profile.
            ResolvedCorrection stored = storedCorrection(identity, roleOwnerIdentity, context, playerActor);
            // Only the local class_1657 actor reaches this branch. Only its role offset is cached
            // and sent, since its model offset is applied separately through cachedLocalOffset.
            if (playerActor) {
                ModelAlignmentOffset offset = previewOrStoredCorrection(
                        identity,
                        roleOwnerIdentity,
                        context,
                        true);
                cacheActorOffset(context.actorUuid(), offset);
                publishActorOffset(context, offset, ActorModelAlignmentC2SPayload.Intent.SELF_UPDATE, false);
                continue;
            }

            SyncedActorAlignment synced = SYNCED_ACTOR_ALIGNMENTS.get(ActorInstanceKey.from(context));
            // An uncontrolled mob, or one not yet synced, has its saved profile status reported so
            // the server can decide on control.
            if (synced == null || synced.controllerUuid() == null) {
                reportMobProfile(context, stored);
            }
            // A mob controlled by this client gets its preview or stored correction published as a
            // MOB_EDIT. An uncontrolled mob only gets a matching preview cached locally. A mob
            // controlled by someone else gets nothing cached, so actorCorrectionOffset falls back
            // to the synced value.
            if (synced != null && localPlayerUuid.equals(synced.controllerUuid())) {
                ModelAlignmentOffset offset = previewOrStoredCorrection(
                        identity,
                        roleOwnerIdentity,
                        context,
                        false);
                cacheActorOffset(context.actorUuid(), offset);
                publishActorOffset(context, offset, ActorModelAlignmentC2SPayload.Intent.MOB_EDIT, false);
            } else if (synced == null || synced.controllerUuid() == null) {
                Preview preview = PREVIEWS.get(context.actorUuid());
                if (preview != null && preview.matches(identity, roleOwnerIdentity, context)) {
                    cacheActorOffset(context.actorUuid(), preview.correctionOffset(false));
                }
            }
        }
    }

    /**
     * A linear scan of the instance's contexts for a UUID match; an instance without contexts
     * yields false.
     */
    private static boolean isActorInInstance(UUID instanceId, UUID actorUuid) {
        for (ClientAnimationRuntime.ActorAnimationContext context
                : ClientAnimationRuntime.findActorAnimationContexts(instanceId)) {
            if (actorUuid.equals(context.actorUuid())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null and zero both remove the entry, keeping the map limited to nonzero corrections.
     */
    private static void cacheActorOffset(UUID actorUuid, ModelAlignmentOffset offset) {
        if (offset == null || offset.isZero()) {
            CACHED_LOCAL_ACTOR_OFFSETS.remove(actorUuid);
        } else {
            CACHED_LOCAL_ACTOR_OFFSETS.put(actorUuid, offset);
        }
    }

    /**
     * Returns the field_1724 entity's model offset: a matching preview first, otherwise the stored
     * or embedded one. The identity is passed as its own role owner for the preview match.
     */
    private static ModelAlignmentOffset resolveCurrentModelOffset(class_310 client) {
        if (client == null || client.field_1724 == null || client.field_1687 == null) {
            return ModelAlignmentOffset.ZERO;
        }
        ClientAnimationRuntime.ActorAnimationContext context =
                ClientAnimationRuntime.findLatestActorAnimationContext(client.field_1724.method_5667());
        if (context == null) {
            return ModelAlignmentOffset.ZERO;
        }
        ModelIdentity identity = resolveActorIdentity(client, client.field_1724, false);
        Preview currentPreview = PREVIEWS.get(context.actorUuid());
        if (currentPreview != null && currentPreview.matches(identity, identity, context)) {
            return currentPreview.modelOffset();
        }
        return modelOffset(identity, true);
    }

    /**
     * Player actors use only the role offset. Non-player actors use model plus role, through
     * effectiveOffset, with embedded values included only for the local actor.
     */
    private static ModelAlignmentOffset previewOrStoredCorrection(
            ModelIdentity identity,
            ModelIdentity roleOwnerIdentity,
            ClientAnimationRuntime.ActorAnimationContext context,
            boolean playerActor) {
        Preview currentPreview = PREVIEWS.get(context.actorUuid());
        if (currentPreview != null && currentPreview.matches(identity, roleOwnerIdentity, context)) {
            return currentPreview.correctionOffset(playerActor);
        }
        ModelAlignmentOffset role =
                roleOffset(roleOwnerIdentity, identity, context.animationId(), context.actorKey());
        return playerActor
                ? role
                : effectiveOffset(modelOffset(identity, isLocalActor(context.actorUuid())), role);
    }

    /**
     * The same resolution as previewOrStoredCorrection without previews. savedProfile is true only
     * when some source was present and the resulting correction is nonzero, so a stored all-zero
     * entry counts as absent.
     */
    private static ResolvedCorrection storedCorrection(
            ModelIdentity identity,
            ModelIdentity roleOwnerIdentity,
            ClientAnimationRuntime.ActorAnimationContext context,
            boolean playerActor) {
        ResolvedOffset role = resolveRoleOffset(
                roleOwnerIdentity, identity, context.animationId(), context.actorKey());
        if (playerActor) {
            return new ResolvedCorrection(role.offset(), role.present() && !role.offset().isZero());
        }

        ResolvedOffset model = resolveModelOffset(identity, isLocalActor(context.actorUuid()));
        ModelAlignmentOffset effective = effectiveOffset(model.offset(), role.offset());
        return new ResolvedCorrection(
                effective,
                (model.present() || role.present()) && !effective.isZero());
    }

    /**
     * Stores a live preview for one session and applies and publishes it at once. Sessions without
     * edit permission are ignored.
     */
    static void setPreview(
            EditSession session,
            ModelAlignmentOffset modelOffset,
            ModelAlignmentOffset roleOffset) {
        if (session == null || !editPermission(session).editable()) {
            return;
        }
        ModelAlignmentOffset effective = effectiveOffset(modelOffset, roleOffset);
        PREVIEWS.put(session.context().actorUuid(), new Preview(
                session.identity(), session.roleOwnerIdentity(), session.context(), modelOffset, roleOffset));
        class_310 client = class_310.method_1551();
        // Whether the actor is local or a class_1657 is read from the live world here, not from
        // the session flags.
        boolean localPlayer = client.field_1724 != null
                && client.field_1724.method_5667().equals(session.context().actorUuid());
        boolean playerActor = client.field_1687 != null
                && client.field_1687.method_66347(session.context().actorUuid()) instanceof class_1657;
        ModelAlignmentOffset correction = playerActor ? roleOffset : effective;
        if (localPlayer) {
            // Only the local actor's preview changes the global model offset that localModelOffset
            // returns.
            cachedLocalOffset = modelOffset;
        }
        cacheActorOffset(session.context().actorUuid(), correction);
        ActorModelAlignmentC2SPayload.Intent intent = playerActor
                ? ActorModelAlignmentC2SPayload.Intent.SELF_UPDATE
                : ActorModelAlignmentC2SPayload.Intent.MOB_EDIT;
        // Forced, so repeating the last published value is still sent, unless it equals the value
        // already pending.
        publishActorOffset(session.context(), correction, intent, true);
    }

    /**
     * Turns screen edits into profile edits, writes them in one batch, and then recomputes the
     * caches. Null entries and sessions without edit permission are skipped.
     */
    static void save(List<EditValues> edits) {
        if (edits == null || edits.isEmpty()) {
            return;
        }
        List<NonModelOffsetProfilesClient.AlignmentEdit> profileEdits = new ArrayList<>();
        Map<String, NonModelOffsetProfilesClient.InitialAlignment> initialAlignments =
                new LinkedHashMap<>();
        for (EditValues edit : edits) {
            if (edit == null || edit.session() == null) {
                continue;
            }
            EditSession session = edit.session();
            if (!editPermission(session).editable()) {
                continue;
            }
            // putIfAbsent keeps the first embedded alignment seen for each model key, so
            // identities shared across sessions are looked up once.
            initialAlignments.putIfAbsent(
                    session.identity().key(), embeddedInitialAlignment(session.identity()));
            initialAlignments.putIfAbsent(
                    session.roleOwnerIdentity().key(),
                    embeddedInitialAlignment(session.roleOwnerIdentity()));
            // The two flags compare the edited values with the session's starting offsets, so an
            // edit that was touched but ended up unchanged is marked as unchanged.
            profileEdits.add(new NonModelOffsetProfilesClient.AlignmentEdit(
                    descriptor(session.identity()),
                    descriptor(session.roleOwnerIdentity()),
                    session.context().animationId().toString(),
                    session.context().actorKey(),
                    edit.modelOffset(),
                    edit.roleOffset(),
                    !edit.modelOffset().equals(session.modelOffset()),
                    !edit.roleOffset().equals(session.roleOffset())));
            // The preview is dropped before the refresh, so the caches afterwards reflect the
            // saved profile values.
            PREVIEWS.remove(session.context().actorUuid());
        }
        NonModelOffsetProfilesClient.saveEdits(profileEdits, initialAlignments);
        refreshCachedOffsets(class_310.method_1551());
    }

    /**
     * Drops only those previews that still match their session, so a preview from a different
     * context for the same actor is kept. The caches are then recomputed.
     */
    static void cancel(List<EditSession> sessions) {
        if (sessions == null) {
            return;
        }
        for (EditSession session : sessions) {
            Preview current = PREVIEWS.get(session.context().actorUuid());
            if (current != null && current.matches(
                    session.identity(), session.roleOwnerIdentity(), session.context())) {
                PREVIEWS.remove(session.context().actorUuid());
            }
        }
        refreshCachedOffsets(class_310.method_1551());
    }

    /**
     * Compares only the instance and animation of the field_1724 entity's latest context with the
     * session's context; the actor and role key are not checked.
     */
    static boolean isContextActive(EditSession session) {
        class_310 client = class_310.method_1551();
        if (session == null || client == null || client.field_1724 == null) {
            return false;
        }
        ClientAnimationRuntime.ActorAnimationContext active =
                ClientAnimationRuntime.findLatestActorAnimationContext(client.field_1724.method_5667());
        return active != null
                && active.instanceId().equals(session.context().instanceId())
                && active.animationId().equals(session.context().animationId());
    }

    /**
     * Resets every cache and sync map to its startup state.
     */
    public static void clearSession() {
        PREVIEWS.clear();
        CACHED_LOCAL_ACTOR_OFFSETS.clear();
        SYNCED_ACTOR_ALIGNMENTS.clear();
        PENDING_ACTOR_OFFSETS.clear();
        LAST_PUBLISHED_ACTOR_OFFSETS.clear();
        LAST_REPORTED_PROFILE_STATUS.clear();
        INACTIVE_INSTANCE_SINCE.clear();
        cachedExternalIdentity = null;
        lastAutoBoundModelKey = "";
        nextIdentityRefreshMillis = 0L;
        cachedLocalOffset = ModelAlignmentOffset.ZERO;
    }

    /**
     * Sends one C2S alignment payload and records it as both published and pending. Missing
     * context IDs abort the send, and a null offset is sent as ZERO.
     */
    private static void publishActorOffset(
            ClientAnimationRuntime.ActorAnimationContext context,
            ModelAlignmentOffset offset,
            ActorModelAlignmentC2SPayload.Intent intent,
            boolean force) {
        if (context == null || context.instanceId() == null || context.actorUuid() == null) {
            return;
        }
        ModelAlignmentOffset safe = offset == null ? ModelAlignmentOffset.ZERO : offset;
        ActorInstanceKey key = ActorInstanceKey.from(context);
        // This check comes before the force check, so even forced publishes skip a value that is
        // already pending.
        if (safe.equals(PENDING_ACTOR_OFFSETS.get(key))) {
            return;
        }
        if (!force && safe.equals(LAST_PUBLISHED_ACTOR_OFFSETS.get(key))) {
            return;
        }
        // When the channel cannot send, nothing is recorded, so a later refresh tries again.
        if (!ClientPlayNetworking.canSend(ActorModelAlignmentC2SPayload.ID)) {
            return;
        }
        ClientPlayNetworking.send(new ActorModelAlignmentC2SPayload(
                context.instanceId(),
                context.actorUuid(),
                intent,
                safe.encodedX(),
                safe.encodedY(),
                safe.encodedZ()));
        LAST_PUBLISHED_ACTOR_OFFSETS.put(key, safe);
        PENDING_ACTOR_OFFSETS.put(key, safe);
    }

    /**
     * Tells the server whether a saved profile exists for an uncontrolled mob, and with what
     * offset. A report is sent only when the candidate differs from the last one reported for that
     * key.
     */
    private static void reportMobProfile(
            ClientAnimationRuntime.ActorAnimationContext context,
            ResolvedCorrection correction) {
        if (context == null || correction == null) {
            return;
        }
        ActorInstanceKey key = ActorInstanceKey.from(context);
        ProfileCandidate candidate = new ProfileCandidate(correction.savedProfile(), correction.offset());
        if (candidate.equals(LAST_REPORTED_PROFILE_STATUS.get(key))) {
            return;
        }
        if (!ClientPlayNetworking.canSend(ActorModelAlignmentC2SPayload.ID)) {
            return;
        }
        ActorModelAlignmentC2SPayload.Intent intent = candidate.present()
                ? ActorModelAlignmentC2SPayload.Intent.MOB_PROFILE_PRESENT
                : ActorModelAlignmentC2SPayload.Intent.MOB_PROFILE_ABSENT;
        ClientPlayNetworking.send(new ActorModelAlignmentC2SPayload(
                context.instanceId(),
                context.actorUuid(),
                intent,
                candidate.offset().encodedX(),
                candidate.offset().encodedY(),
                candidate.offset().encodedZ()));
        LAST_REPORTED_PROFILE_STATUS.put(key, candidate);
        // A present profile becomes pending, so actorCorrectionOffset shows it before the server
        // echo. An absent profile clears any pending value.
        if (candidate.present()) {
            PENDING_ACTOR_OFFSETS.put(key, candidate.offset());
        } else {
            PENDING_ACTOR_OFFSETS.remove(key);
        }
    }

    /**
     * Drops sync state for instances that have been inactive for at least
     * INACTIVE_SYNC_GRACE_TICKS. Only instances referenced by one of the four keyed maps are
     * considered.
     */
    private static void pruneInactiveSyncState(class_310 client) {
        if (client == null || client.field_1687 == null) {
            return;
        }
        Set<UUID> activeInstances = new HashSet<>();
        for (ClientAnimationRuntime.ActorAnimationContext context
                : ClientAnimationRuntime.findActiveActorAnimationContexts()) {
            activeInstances.add(context.instanceId());
        }
        Set<UUID> knownInstances = new HashSet<>();
        collectInstanceIds(knownInstances, SYNCED_ACTOR_ALIGNMENTS);
        collectInstanceIds(knownInstances, PENDING_ACTOR_OFFSETS);
        collectInstanceIds(knownInstances, LAST_PUBLISHED_ACTOR_OFFSETS);
        collectInstanceIds(knownInstances, LAST_REPORTED_PROFILE_STATUS);
        // Every timestamp here is a reading of field_1687.method_75260, the same counter the grace
        // constant is measured against.
        long now = client.field_1687.method_75260();
        for (UUID instanceId : knownInstances) {
            if (activeInstances.contains(instanceId)) {
                INACTIVE_INSTANCE_SINCE.remove(instanceId);
                continue;
            }
            // The first inactive sighting records the current counter value, and later checks
            // measure elapsed time from that mark.
            long inactiveSince = INACTIVE_INSTANCE_SINCE.computeIfAbsent(instanceId, ignored -> now);
            if (now - inactiveSince < INACTIVE_SYNC_GRACE_TICKS) {
                continue;
            }
            SYNCED_ACTOR_ALIGNMENTS.keySet().removeIf(key -> key.instanceId().equals(instanceId));
            PENDING_ACTOR_OFFSETS.keySet().removeIf(key -> key.instanceId().equals(instanceId));
            LAST_PUBLISHED_ACTOR_OFFSETS.keySet().removeIf(key -> key.instanceId().equals(instanceId));
            LAST_REPORTED_PROFILE_STATUS.keySet().removeIf(key -> key.instanceId().equals(instanceId));
            INACTIVE_INSTANCE_SINCE.remove(instanceId);
        }
    }

    /**
     * Gathers the instance part of every key. Duplicates collapse because the destination is a
     * set.
     */
    private static void collectInstanceIds(Set<UUID> destination, Map<ActorInstanceKey, ?> offsets) {
        for (ActorInstanceKey key : offsets.keySet()) {
            destination.add(key.instanceId());
        }
    }

    /**
     * Null on either side counts as ZERO, and the result is the model offset added to the role
     * offset.
     */
    static ModelAlignmentOffset effectiveOffset(
            ModelAlignmentOffset modelOffset,
            ModelAlignmentOffset roleOffset) {
        ModelAlignmentOffset base = modelOffset == null ? ModelAlignmentOffset.ZERO : modelOffset;
        return base.add(roleOffset == null ? ModelAlignmentOffset.ZERO : roleOffset);
    }

    private static ModelAlignmentOffset modelOffset(ModelIdentity identity, boolean includeEmbedded) {
        return resolveModelOffset(identity, includeEmbedded).offset();
    }

    /**
     * A stored profile offset wins. Otherwise the matching embedded alignment is used, with
     * present set by its availability; with includeEmbedded false this gives ZERO and not present.
     */
    private static ResolvedOffset resolveModelOffset(
            ModelIdentity identity,
            boolean includeEmbedded) {
        ModelAlignmentOffset profile = NonModelOffsetProfilesClient.modelOffset(identity.key());
        if (profile != null) {
            return new ResolvedOffset(profile, true);
        }
        FiguraProfileBridge.AlignmentProfile embedded = embeddedAlignment(identity, includeEmbedded);
        return new ResolvedOffset(embedded.modelOffset(), embedded.available());
    }

    private static ModelAlignmentOffset roleOffset(
            ModelIdentity roleOwnerIdentity,
            ModelIdentity legacyActorIdentity,
            class_2960 animationId,
            String actorKey) {
        return resolveRoleOffset(
                roleOwnerIdentity,
                legacyActorIdentity,
                animationId,
                actorKey).offset();
    }

    /**
     * Lookup order is the role owner's stored profile, then the role owner's embedded alignment,
     * then the actor's own stored profile when its key differs. The last step still finds values
     * saved under the actor's model key.
     */
    private static ResolvedOffset resolveRoleOffset(
            ModelIdentity roleOwnerIdentity,
            ModelIdentity legacyActorIdentity,
            class_2960 animationId,
            String actorKey) {
        String animationKey = animationId.toString();
        ModelAlignmentOffset profile = NonModelOffsetProfilesClient.animationOffset(
                roleOwnerIdentity.key(), animationKey, actorKey);
        if (profile != null) {
            return new ResolvedOffset(profile, true);
        }

        ModelAlignmentOffset embedded = embeddedRoleOffsetOrNull(
                embeddedAlignment(roleOwnerIdentity, true), animationKey, actorKey);
        if (embedded != null) {
            return new ResolvedOffset(embedded, true);
        }

        // Skipped when both keys are equal, since the first lookup already covered that key.
        if (!roleOwnerIdentity.key().equals(legacyActorIdentity.key())) {
            ModelAlignmentOffset legacy = NonModelOffsetProfilesClient.animationOffset(
                    legacyActorIdentity.key(), animationKey, actorKey);
            if (legacy != null) {
                return new ResolvedOffset(legacy, true);
            }
        }
        return new ResolvedOffset(ModelAlignmentOffset.ZERO, false);
    }

    /**
     * Returns the bridge profile only for a "Figura" identity whose key matches the bridge's
     * current fingerprint key; every other case returns EMPTY.
     */
    private static FiguraProfileBridge.AlignmentProfile embeddedAlignment(
            ModelIdentity identity,
            boolean includeEmbedded) {
        if (!includeEmbedded || identity == null || !"Figura".equals(identity.provider())) {
            return FiguraProfileBridge.AlignmentProfile.EMPTY;
        }
        FiguraProfileBridge.AlignmentProfile alignment = FiguraProfileBridge.alignmentProfile();
        return alignment.available()
                && figuraModelKey(alignment.fingerprint()).equals(identity.key())
                ? alignment
                : FiguraProfileBridge.AlignmentProfile.EMPTY;
    }

    @Nullable
    private static ModelAlignmentOffset embeddedRoleOffsetOrNull(
            FiguraProfileBridge.AlignmentProfile alignment,
            String animationId,
            String actorKey) {
        // Returns null when either the animation or the role is missing, so callers can tell "not
        // set" apart from a stored zero.
        Map<String, ModelAlignmentOffset> roles = alignment.animationOffsets().get(animationId);
        return roles != null && roles.containsKey(actorKey) ? roles.get(actorKey) : null;
    }

    /**
     * Inner maps are copied as well, so later merges do not change the source maps.
     */
    private static Map<String, Map<String, ModelAlignmentOffset>> copyAnimationOffsets(
            Map<String, Map<String, ModelAlignmentOffset>> source) {
        Map<String, Map<String, ModelAlignmentOffset>> copied = new LinkedHashMap<>();
        if (source == null) {
            return copied;
        }
        for (Map.Entry<String, Map<String, ModelAlignmentOffset>> entry : source.entrySet()) {
            copied.put(entry.getKey(), new LinkedHashMap<>(entry.getValue()));
        }
        return copied;
    }

    /**
     * Role entries from the source replace entries with the same role key. Animations that exist
     * only in the destination are kept.
     */
    private static void mergeAnimationOffsets(
            Map<String, Map<String, ModelAlignmentOffset>> destination,
            Map<String, Map<String, ModelAlignmentOffset>> source) {
        if (source == null) {
            return;
        }
        for (Map.Entry<String, Map<String, ModelAlignmentOffset>> animation : source.entrySet()) {
            if (animation.getValue() == null) {
                continue;
            }
            destination.computeIfAbsent(animation.getKey(), ignored -> new LinkedHashMap<>())
                    .putAll(animation.getValue());
        }
    }

    /**
     * Flattens animation and role pairs into snapshot entries, turning null offsets into ZERO. The
     * result is sorted by animation id, then role key, and returned as an immutable list.
     */
    private static List<AnimationOffsetSnapshot> offsetEntries(
            Map<String, Map<String, ModelAlignmentOffset>> animations) {
        List<AnimationOffsetSnapshot> entries = new ArrayList<>();
        if (animations == null) {
            return entries;
        }
        for (Map.Entry<String, Map<String, ModelAlignmentOffset>> animation : animations.entrySet()) {
            if (animation.getValue() == null) {
                continue;
            }
            for (Map.Entry<String, ModelAlignmentOffset> role : animation.getValue().entrySet()) {
                ModelAlignmentOffset offset = role.getValue() == null
                        ? ModelAlignmentOffset.ZERO
                        : role.getValue();
                entries.add(new AnimationOffsetSnapshot(
                        animation.getKey(), role.getKey(), offset));
            }
        }
        entries.sort(Comparator
                .comparing(AnimationOffsetSnapshot::animationId)
                .thenComparing(AnimationOffsetSnapshot::actorKey));
        return List.copyOf(entries);
    }

    private static NonModelOffsetProfilesClient.ModelDescriptor descriptor(
            ModelIdentity identity) {
        return new NonModelOffsetProfilesClient.ModelDescriptor(
                identity.key(), identity.displayName(), identity.provider());
    }

    /**
     * Non-"Figura" or non-matching identities get the empty profile's model offset and animation
     * map.
     */
    private static NonModelOffsetProfilesClient.InitialAlignment embeddedInitialAlignment(
            ModelIdentity identity) {
        FiguraProfileBridge.AlignmentProfile embedded = embeddedAlignment(identity, true);
        return new NonModelOffsetProfilesClient.InitialAlignment(
                embedded.modelOffset(), embedded.animationOffsets());
    }

    private static boolean isLocalActor(UUID actorUuid) {
        class_310 client = class_310.method_1551();
        return client.field_1724 != null && client.field_1724.method_5667().equals(actorUuid);
    }

    /**
     * Picks whose identity owns the role offsets in an instance: the field_1724 entity if it takes
     * part, else the first class_1657 found in context order, else the actor's own identity.
     */
    private static ModelIdentity resolveRoleOwnerIdentity(
            class_310 client,
            ClientAnimationRuntime.ActorAnimationContext actorContext,
            ModelIdentity fallbackIdentity) {
        if (client.field_1724 != null) {
            for (ClientAnimationRuntime.ActorAnimationContext context
                    : ClientAnimationRuntime.findActorAnimationContexts(actorContext.instanceId())) {
                if (client.field_1724.method_5667().equals(context.actorUuid())) {
                    return resolveActorIdentity(client, client.field_1724, false);
                }
            }
        }
        for (ClientAnimationRuntime.ActorAnimationContext context
                : ClientAnimationRuntime.findActorAnimationContexts(actorContext.instanceId())) {
            class_1297 actor = client.field_1687.method_66347(context.actorUuid());
            if (actor instanceof class_1657 player) {
                return resolveActorIdentity(client, player, false);
            }
        }
        return fallbackIdentity;
    }

    /**
     * The fingerprint is written as unsigned hex, so 255 gives "figura:ff" and -1 gives
     * "figura:ffffffffffffffff".
     */
    private static String figuraModelKey(long fingerprint) {
        return "figura:" + Long.toUnsignedString(fingerprint, 16);
    }

    /**
     * For the field_1724 entity, an external identity is preferred over the Gecko one, and every
     * resolution may trigger autoBindProfile. Other class_1657 actors use their "Figura" pose
     * fingerprint when one is available.
     */
    private static ModelIdentity resolveActorIdentity(
            class_310 client,
            class_1309 actor,
            boolean forceExternalIdentity) {
        boolean localPlayer = client.field_1724 != null
                && client.field_1724.method_5667().equals(actor.method_5667());
        if (localPlayer) {
            ModelIdentity external = resolveLocalExternalIdentity(forceExternalIdentity);
            ModelIdentity resolved = external == null ? resolveGeckoIdentity(actor) : external;
            autoBindProfile(resolved);
            return resolved;
        }

        if (actor instanceof class_1657) {
            PlayerModelValuesClient.FiguraPoseState figura =
                    PlayerModelValuesClient.resolveFiguraPoseState(actor.method_5667());
            // A zero fingerprint is treated as no avatar.
            if (figura.available() && figura.fingerprint() != 0L) {
                return new ModelIdentity(
                        figuraModelKey(figura.fingerprint()), "Figura avatar", "Figura");
            }
        }

        return resolveGeckoIdentity(actor);
    }

    /**
     * Binds a profile only when the resolved key differs from the last bound one, so a stable
     * identity does not rebind on every tick.
     */
    private static void autoBindProfile(ModelIdentity identity) {
        if (identity == null || identity.key().equals(lastAutoBoundModelKey)) {
            return;
        }
        lastAutoBoundModelKey = identity.key();
        NonModelOffsetProfilesClient.autoBindFirstMatching(descriptor(identity));
    }

    /**
     * Builds a "gecko:" key of the form "gecko:" plus the type id, "|", then the model id, from
     * the entity type, the latest model roots, the variant's preferred paths and the gender.
     * class_1657 actors return the fixed identity before any lookup.
     */
    private static ModelIdentity resolveGeckoIdentity(class_1309 actor) {
        class_2960 entityTypeId = actor instanceof class_1657
                ? PLAYER_TYPE_ID
                : class_7923.field_41177.method_10221(actor.method_5864());
        if (actor instanceof class_1657) {
            return new ModelIdentity("gecko:" + PLAYER_TYPE_ID, "Player", "Vanilla");
        }
        List<class_2960> modelRoots =
                ClientAnimationRuntime.findLatestModelRootsForActor(actor.method_5667());
        String variant = EntityVariants.resolveVariant(actor);
        List<String> preferredPaths = EntityVariants.preferredModelPaths(entityTypeId, variant, false);
        // Actors that do not implement GenderHolder are resolved as MALE.
        GenderedModelResolver.ModelGender gender = actor instanceof GenderHolder holder
                ? GenderedModelResolver.fromMask(holder.getGenderMask())
                : GenderedModelResolver.ModelGender.MALE;
        GeckoResourceResolver.ModelAndTexture resolved =
                GeckoResourceResolver.resolveModelAndTexture(
                        entityTypeId,
                        modelRoots,
                        preferredPaths,
                        gender);
        class_2960 modelId = resolved.model();
        // When no model resolves, the type id doubles as the model name, so the key still differs
        // per entity type.
        String modelName = modelId == null ? entityTypeId.toString() : modelId.toString();
        return new ModelIdentity(
                "gecko:" + entityTypeId + "|" + modelName,
                modelName,
                "GeckoLib");
    }

    /**
     * class_1657 actors use method_5477. Other actors use method_5476 when method_16914 is true,
     * and otherwise the name of their entity type.
     */
    private static String actorDisplayName(class_1309 actor) {
        if (actor instanceof class_1657) {
            return actor.method_5477().getString();
        }
        return actor.method_16914()
                ? actor.method_5476().getString()
                : actor.method_5864().method_5897().getString();
    }

    /**
     * Within the refresh window the cached result is returned, including a cached null. Otherwise
     * the "Figura" pose state is checked first, then the "cpm" mod's selected model.
     */
    @Nullable
    private static ModelIdentity resolveLocalExternalIdentity(boolean force) {
        long now = System.currentTimeMillis();
        if (!force && now < nextIdentityRefreshMillis) {
            return cachedExternalIdentity;
        }
        nextIdentityRefreshMillis = now + IDENTITY_REFRESH_MILLIS;

        FiguraProfileBridge.PoseSyncState figura = FiguraProfileBridge.poseSyncState();
        if (figura.available() && figura.fingerprint() != 0L) {
            FiguraProfileBridge.PoseStatus status = FiguraProfileBridge.inspectPoseCompatibility();
            String name = status.avatarName().isBlank() ? "Figura avatar" : status.avatarName();
            cachedExternalIdentity = new ModelIdentity(
                    figuraModelKey(figura.fingerprint()), name, "Figura");
            return cachedExternalIdentity;
        }

        if (FabricLoader.getInstance().isModLoaded("cpm")) {
            NonCpmSkinProfilePaths.ModelSelection selection = NonCpmSkinProfilePaths.resolveSelectedModel();
            if (selection != null && selection.hasSelectedModel()) {
                // The key is built from a hash of the selection signature, so equal signatures map
                // to the same stored profile.
                cachedExternalIdentity = new ModelIdentity(
                        "cpm:" + stableHash(selection.signature()), selection.modelName(), "CPM");
                return cachedExternalIdentity;
            }
        }

        cachedExternalIdentity = null;
        return null;
    }

    /**
     * Returns the first 12 of the 32 SHA-256 bytes as lowercase hex, which is always 24
     * characters.
     */
    private static String stableHash(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder(24);
            for (int i = 0; i < 12; i++) {
                out.append(String.format("%02x", digest[i] & 0xff));
            }
            return out.toString();
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }

    /**
     * Players can edit only their own actor. A mob is editable when it has no synced controller or
     * is controlled by this client; otherwise it is locked with the controller's name.
     */
    static EditPermission editPermission(EditSession session) {
        if (session == null) {
            return EditPermission.READ_ONLY_PLAYER;
        }
        if (session.playerActor()) {
            return session.localActor()
                    ? EditPermission.EDITABLE
                    : new EditPermission(false, LockReason.OTHER_PLAYER, session.actorDisplayName());
        }

        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null || client.field_1687 == null) {
            return new EditPermission(false, LockReason.MOB_CONTROLLED, "");
        }
        SyncedActorAlignment synced = SYNCED_ACTOR_ALIGNMENTS.get(ActorInstanceKey.from(session.context()));
        if (synced == null || synced.controllerUuid() == null
                || synced.controllerUuid().equals(client.field_1724.method_5667())) {
            return EditPermission.EDITABLE;
        }
        class_1297 controller = client.field_1687.method_66347(synced.controllerUuid());
        // When the controller entity is not loaded, its UUID string stands in as the name.
        String controllerName = controller == null
                ? synced.controllerUuid().toString()
                : controller.method_5477().getString();
        return new EditPermission(false, LockReason.MOB_CONTROLLED, controllerName);
    }

    /**
     * For player actors, the model side comes from PlayerModelValuesClient; non-player actors show
     * ZERO there. In both cases the role side is the server-synced correction, or ZERO before any
     * sync.
     */
    static DisplayOffsets synchronizedDisplayOffsets(EditSession session) {
        if (session == null) {
            return DisplayOffsets.ZERO;
        }
        SyncedActorAlignment synced = SYNCED_ACTOR_ALIGNMENTS.get(ActorInstanceKey.from(session.context()));
        ModelAlignmentOffset correction = synced == null
                ? ModelAlignmentOffset.ZERO
                : synced.offset();
        if (session.playerActor()) {
            return new DisplayOffsets(
                    PlayerModelValuesClient.resolveAlignmentOffset(session.context().actorUuid()),
                    correction);
        }
        return new DisplayOffsets(ModelAlignmentOffset.ZERO, correction);
    }

    /**
     * Only key takes part in matching and profile lookup; displayName and provider are carried for
     * descriptors and display.
     */
    record ModelIdentity(String key, String displayName, String provider) {
    }

    /**
     * modelOffset and roleOffset are the stored values when the session was built, used as the
     * baseline for change detection in save.
     */
    record EditSession(
            ModelIdentity identity,
            ModelIdentity roleOwnerIdentity,
            ClientAnimationRuntime.ActorAnimationContext context,
            String actorDisplayName,
            boolean playerActor,
            boolean localActor,
            ModelAlignmentOffset modelOffset,
            ModelAlignmentOffset roleOffset) {
    }

    record EditValues(
            EditSession session,
            ModelAlignmentOffset modelOffset,
            ModelAlignmentOffset roleOffset) {
    }

    /**
     * Rebuilds the baseline offsets from current stored values while keeping identity, context and
     * flags. Previews are not consulted.
     */
    static EditSession refreshSession(EditSession session) {
        if (session == null) {
            return null;
        }
        return new EditSession(
                session.identity(),
                session.roleOwnerIdentity(),
                session.context(),
                session.actorDisplayName(),
                session.playerActor(),
                session.localActor(),
                modelOffset(session.identity(), isLocalActor(session.context().actorUuid())),
                roleOffset(
                        session.roleOwnerIdentity(),
                        session.identity(),
                        session.context().animationId(),
                        session.context().actorKey()));
    }

    public record OffsetSnapshot(
            List<OffsetModelSnapshot> localModels,
            @Nullable OffsetModelSnapshot avatarModel) {
        /**
         * Null becomes an empty list, and the list is copied so the snapshot cannot change
         * afterwards.
         */
        public OffsetSnapshot {
            localModels = localModels == null ? List.of() : List.copyOf(localModels);
        }

        @Nullable
        public OffsetModelSnapshot avatarModel() {
            return avatarModel;
        }
    }

    public record OffsetModelSnapshot(
            String key,
            String displayName,
            String provider,
            ModelAlignmentOffset modelOffset,
            List<AnimationOffsetSnapshot> animationOffsets,
            boolean relevant,
            boolean active) {
        /**
         * Nulls are normalised to empty strings, ZERO and an empty copied list, so readers need no
         * null checks.
         */
        public OffsetModelSnapshot {
            key = key == null ? "" : key;
            displayName = displayName == null ? "" : displayName;
            provider = provider == null ? "" : provider;
            modelOffset = modelOffset == null ? ModelAlignmentOffset.ZERO : modelOffset;
            animationOffsets = animationOffsets == null ? List.of() : List.copyOf(animationOffsets);
        }

        /**
         * True when either the model offset is nonzero or at least one animation entry exists,
         * even an entry whose offset is zero.
         */
        public boolean hasOffsets() {
            return !modelOffset.isZero() || !animationOffsets.isEmpty();
        }
    }

    public record AnimationOffsetSnapshot(
            String animationId,
            String actorKey,
            ModelAlignmentOffset offset) {
        public AnimationOffsetSnapshot {
            animationId = animationId == null ? "" : animationId;
            actorKey = actorKey == null ? "" : actorKey;
            offset = offset == null ? ModelAlignmentOffset.ZERO : offset;
        }
    }

    /**
     * Sync state is keyed per instance and actor, so one actor in two instances keeps separate
     * entries.
     */
    private record ActorInstanceKey(UUID instanceId, UUID actorUuid) {
        static ActorInstanceKey from(ClientAnimationRuntime.ActorAnimationContext context) {
            return new ActorInstanceKey(context.instanceId(), context.actorUuid());
        }
    }

    enum LockReason {
        NONE,
        OTHER_PLAYER,
        MOB_CONTROLLED
    }

    /**
     * The compact constructor maps a null reason to NONE and a null name to empty.
     */
    record EditPermission(boolean editable, LockReason reason, String controllerName) {
        private static final EditPermission EDITABLE =
                new EditPermission(true, LockReason.NONE, "");
        private static final EditPermission READ_ONLY_PLAYER =
                new EditPermission(false, LockReason.OTHER_PLAYER, "");

        EditPermission {
            reason = reason == null ? LockReason.NONE : reason;
            controllerName = controllerName == null ? "" : controllerName;
        }
    }

    record DisplayOffsets(
            ModelAlignmentOffset modelOffset,
            ModelAlignmentOffset roleOffset) {
        private static final DisplayOffsets ZERO =
                new DisplayOffsets(ModelAlignmentOffset.ZERO, ModelAlignmentOffset.ZERO);

        DisplayOffsets {
            modelOffset = modelOffset == null ? ModelAlignmentOffset.ZERO : modelOffset;
            roleOffset = roleOffset == null ? ModelAlignmentOffset.ZERO : roleOffset;
        }
    }

    /**
     * present records whether any source supplied the value, as distinct from a missing value
     * defaulting to ZERO.
     */
    private record ResolvedOffset(ModelAlignmentOffset offset, boolean present) {
        ResolvedOffset {
            offset = offset == null ? ModelAlignmentOffset.ZERO : offset;
        }
    }

    /**
     * savedProfile decides between the PRESENT and ABSENT intents in reportMobProfile.
     */
    private record ResolvedCorrection(ModelAlignmentOffset offset, boolean savedProfile) {
        ResolvedCorrection {
            offset = offset == null ? ModelAlignmentOffset.ZERO : offset;
        }
    }

    /**
     * Record equality over both fields is what reportMobProfile uses to skip duplicate reports.
     */
    private record ProfileCandidate(boolean present, ModelAlignmentOffset offset) {
        ProfileCandidate {
            offset = offset == null ? ModelAlignmentOffset.ZERO : offset;
        }
    }

    private record SyncedActorAlignment(
            @Nullable UUID controllerUuid,
            ModelAlignmentOffset offset) {
        SyncedActorAlignment {
            offset = offset == null ? ModelAlignmentOffset.ZERO : offset;
        }

        @Nullable
        public UUID controllerUuid() {
            return controllerUuid;
        }
    }

    /**
     * Keeps both offsets separately, so one preview can produce either the role-only correction
     * for players or the combined one for mobs.
     */
    private record Preview(
            ModelIdentity identity,
            ModelIdentity roleOwnerIdentity,
            ClientAnimationRuntime.ActorAnimationContext context,
            ModelAlignmentOffset modelOffset,
            ModelAlignmentOffset roleOffset) {
        Preview {
            modelOffset = modelOffset == null ? ModelAlignmentOffset.ZERO : modelOffset;
            roleOffset = roleOffset == null ? ModelAlignmentOffset.ZERO : roleOffset;
        }

        ModelAlignmentOffset correctionOffset(boolean playerActor) {
            return playerActor ? roleOffset : effectiveOffset(modelOffset, roleOffset);
        }

        /**
         * Compares identity keys plus the context's instance, animation, actor UUID and role key;
         * display names and providers are ignored.
         */
        boolean matches(
                ModelIdentity candidateIdentity,
                ModelIdentity candidateRoleOwnerIdentity,
                ClientAnimationRuntime.ActorAnimationContext candidateContext) {
            return identity.key().equals(candidateIdentity.key())
                    && roleOwnerIdentity.key().equals(candidateRoleOwnerIdentity.key())
                    && context.instanceId().equals(candidateContext.instanceId())
                    && context.animationId().equals(candidateContext.animationId())
                    && context.actorUuid().equals(candidateContext.actorUuid())
                    && context.actorKey().equals(candidateContext.actorKey());
        }
    }
}
