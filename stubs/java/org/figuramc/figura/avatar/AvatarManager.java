// Stand-in for the Figura mod's avatar manager (host stub, not Figura's code): the avatar
// loaded for each player; the host loads and unloads them.
package org.figuramc.figura.avatar;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class AvatarManager {
    private static final Map<UUID, Avatar> LOADED = new HashMap<>();

    private AvatarManager() {
    }

    public static Avatar getAvatarForPlayer(UUID player) {
        return LOADED.get(player);
    }

    public static void load(UUID player, Avatar avatar) {
        LOADED.put(player, avatar);
    }

    public static void unload(UUID player) {
        LOADED.remove(player);
    }
}
