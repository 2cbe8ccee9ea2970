/*
 * Carries one client alignment report to the server: the instance and actor UUIDs, an intent, and
 * three axes in thousandths. The codec pairs write with the private buffer constructor, so both
 * must keep the same order: instance, actor, intent ordinal, x, y, z.
 */
package com.galvivex.network;

import java.util.UUID;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/**
 * A client's alignment correction for one actor of an animation instance, in thousandths of a
 * block.
 */
public record ActorModelAlignmentC2SPayload(
        UUID instanceId,
        UUID actorUuid,
        Intent intent,
        int x,
        int y,
        int z) implements class_8710 {
    public static final class_8710.class_9154<ActorModelAlignmentC2SPayload> ID =
            new class_8710.class_9154<>(class_2960.method_60655("needsofnature", "actor_model_alignment_c2s"));
    public static final class_9139<class_2540, ActorModelAlignmentC2SPayload> CODEC =
            class_8710.method_56484(ActorModelAlignmentC2SPayload::write, ActorModelAlignmentC2SPayload::new);

    /**
     * Intents are sent by ordinal, so reordering or inserting constants changes what the receiving
     * side reads for the same number.
     */
    public enum Intent {
        /** The sender's own role offset. */
        SELF_UPDATE,
        /** A mob's model and role offset, edited by the sender. */
        MOB_EDIT,
        /** The sender has a saved profile for the mob, with this correction. */
        MOB_PROFILE_PRESENT,
        /** The sender has no saved profile for the mob. */
        MOB_PROFILE_ABSENT
    }

    private ActorModelAlignmentC2SPayload(class_2540 buf) {
        // An ordinal outside the range of constants makes the values() lookup throw
        // ArrayIndexOutOfBoundsException while decoding.
        this(buf.method_10790(), buf.method_10790(), Intent.values()[buf.readInt()],
                buf.readInt(), buf.readInt(), buf.readInt());
    }

    private void write(class_2540 buf) {
        buf.method_10797(instanceId);
        buf.method_10797(actorUuid);
        buf.method_53002(intent.ordinal());
        buf.method_53002(x);
        buf.method_53002(y);
        buf.method_53002(z);
    }

    @Override
    public class_8710.class_9154<ActorModelAlignmentC2SPayload> method_56479() {
        return ID;
    }
}
