/*
 * Holds running animation instances in an insertion-ordered map keyed by instance id and tells
 * which instance and role an actor is in. All access goes through static synchronized methods, so
 * the map is guarded by the class lock. Lookups by actor scan every instance, and the latest one
 * holding the actor wins because map order is start order.
 */
package com.galvivex.internal.animation.client.runtime;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_2960;

/**
 * The animation instances running on this client. The animation playback starts and stops them;
 * the newest started instance comes last.
 */
public final class ClientAnimationRuntime {
    private static final Map<UUID, RunningInstance> INSTANCES = new LinkedHashMap<>();

    private ClientAnimationRuntime() {
    }

    public record ActorAnimationContext(UUID instanceId, UUID actorUuid, class_2960 animationId, String actorKey) {
    }

    /** One actor of an instance: its role key and the roots its models are looked up under. */
    public record InstanceActor(UUID actorUuid, String actorKey, List<class_2960> modelRoots) {
        public InstanceActor {
            modelRoots = List.copyOf(modelRoots);
        }
    }

    private record RunningInstance(UUID instanceId, class_2960 animationId, List<InstanceActor> actors) {
    }

    /** Starting an instance again replaces it and makes it the newest. */
    public static synchronized void startInstance(UUID instanceId, class_2960 animationId, List<InstanceActor> actors) {
        // Removing first matters: a put on an existing key keeps its old position in a
        // LinkedHashMap, so a restarted instance would not count as newest.
        INSTANCES.remove(instanceId);
        INSTANCES.put(instanceId, new RunningInstance(instanceId, animationId, List.copyOf(actors)));
    }

    public static synchronized void stopInstance(UUID instanceId) {
        INSTANCES.remove(instanceId);
    }

    public static synchronized ActorAnimationContext findLatestActorAnimationContext(UUID actorUuid) {
        RunningInstance instance = latestInstanceOf(actorUuid);
        // actorOf cannot be null here, because latestInstanceOf only returns an instance that
        // holds the actor; the result is null when no running instance has the actor.
        return instance == null ? null : context(instance, actorOf(instance, actorUuid));
    }

    /** The instance's actors in their order; empty when the instance is not running. */
    public static synchronized List<ActorAnimationContext> findActorAnimationContexts(UUID instanceId) {
        RunningInstance instance = INSTANCES.get(instanceId);
        return instance == null ? List.of() : contexts(instance);
    }

    public static synchronized List<ActorAnimationContext> findActiveActorAnimationContexts() {
        List<ActorAnimationContext> contexts = new ArrayList<>();
        for (RunningInstance instance : INSTANCES.values()) {
            // Flattened in start order, then in actor order within each instance; an actor in two
            // instances appears twice.
            contexts.addAll(contexts(instance));
        }
        return contexts;
    }

    public static synchronized List<class_2960> findLatestModelRootsForActor(UUID actorUuid) {
        RunningInstance instance = latestInstanceOf(actorUuid);
        return instance == null ? List.of() : actorOf(instance, actorUuid).modelRoots();
    }

    private static RunningInstance latestInstanceOf(UUID actorUuid) {
        RunningInstance latest = null;
        // Keeps overwriting, so the last match in start order is returned: if instances A and then
        // B both hold the actor, B is returned.
        for (RunningInstance instance : INSTANCES.values()) {
            if (actorOf(instance, actorUuid) != null) {
                latest = instance;
            }
        }
        return latest;
    }

    /**
     * Returns the first actor with the UUID; a second entry for the same UUID in one instance is
     * never reached.
     */
    private static InstanceActor actorOf(RunningInstance instance, UUID actorUuid) {
        for (InstanceActor actor : instance.actors()) {
            if (actor.actorUuid().equals(actorUuid)) {
                return actor;
            }
        }
        return null;
    }

    private static List<ActorAnimationContext> contexts(RunningInstance instance) {
        List<ActorAnimationContext> contexts = new ArrayList<>();
        for (InstanceActor actor : instance.actors()) {
            contexts.add(context(instance, actor));
        }
        return contexts;
    }

    private static ActorAnimationContext context(RunningInstance instance, InstanceActor actor) {
        return new ActorAnimationContext(instance.instanceId(), actor.actorUuid(), instance.animationId(), actor.actorKey());
    }
}
