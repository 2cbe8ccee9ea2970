/*
 * Carries one server alignment correction to a client, together with an optional controlling
 * player. The codec pairs write with the private buffer constructor, and both use this order:
 * instance, actor, presence flag, the controller if present, then the three axes in thousandths.
 */
package com.galvivex.network;

import java.util.UUID;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

import org.jetbrains.annotations.Nullable;

/**
 * The server's alignment correction for one actor of an animation instance, in thousandths of a
 * block, with the player whose edits control it, if any.
 */
public record ActorModelAlignmentS2CPayload(
        UUID instanceId,
        UUID actorUuid,
        @Nullable UUID controllerUuid,
        int alignmentX,
        int alignmentY,
        int alignmentZ) implements class_8710 {
    public static final class_8710.class_9154<ActorModelAlignmentS2CPayload> ID =
            new class_8710.class_9154<>(class_2960.method_60655("needsofnature", "actor_model_alignment_s2c"));
    public static final class_9139<class_2540, ActorModelAlignmentS2CPayload> CODEC =
            class_8710.method_56484(ActorModelAlignmentS2CPayload::write, ActorModelAlignmentS2CPayload::new);

    private ActorModelAlignmentS2CPayload(class_2540 buf) {
        // The flag is read before the controller UUID, mirroring write; a false flag yields a null
        // controller and reading moves straight on to the axes.
        this(buf.method_10790(), buf.method_10790(), buf.readBoolean() ? buf.method_10790() : null,
                buf.readInt(), buf.readInt(), buf.readInt());
    }

    private void write(class_2540 buf) {
        buf.method_10797(instanceId);
        buf.method_10797(actorUuid);
        // The flag goes before the optional UUID so the reader knows whether one follows; a null
        // controller writes only the flag.
        buf.method_52964(controllerUuid != null);
        if (controllerUuid != null) {
            buf.method_10797(controllerUuid);
        }
        buf.method_53002(alignmentX);
        buf.method_53002(alignmentY);
        buf.method_53002(alignmentZ);
    }

    @Override
    public class_8710.class_9154<ActorModelAlignmentS2CPayload> method_56479() {
        return ID;
    }
}
