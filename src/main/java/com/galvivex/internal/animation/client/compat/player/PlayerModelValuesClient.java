/*
 * Answers Figura questions about any player by UUID, reading the avatar afresh through
 * FiguraProfileBridge on each call; nothing is cached.
 */
package com.galvivex.internal.animation.client.compat.player;

import com.galvivex.internal.animation.client.compat.figura.FiguraProfileBridge;
import com.galvivex.internal.animation.util.ModelAlignmentOffset;

import java.util.UUID;

/** Model values of any player, read from the Figura avatar loaded for them. */
public final class PlayerModelValuesClient {
    private PlayerModelValuesClient() {
    }

    public record FiguraPoseState(boolean available, long fingerprint) {
    }

    public static FiguraPoseState resolveFiguraPoseState(UUID playerUuid) {
        FiguraProfileBridge.AlignmentProfile avatar = FiguraProfileBridge.alignmentProfile(playerUuid);
        // available is false and fingerprint 0 when the player has no avatar loaded or Figura is
        // absent.
        return new FiguraPoseState(avatar.available(), avatar.fingerprint());
    }

    /** The model offset embedded in the player's avatar; zero when none. */
    public static ModelAlignmentOffset resolveAlignmentOffset(UUID playerUuid) {
        return FiguraProfileBridge.alignmentProfile(playerUuid).modelOffset();
    }
}
