// Stand-in for Minecraft's ClientWorld (host stub, not the game's code): its entities and time.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class class_638 {
    private final Map<UUID, class_1297> entities = new HashMap<>();
    /**
     * Time changes only through setTime; Minecraft's client world also advances it each tick.
     */
    private long time;

    public void addEntity(class_1297 entity) {
        entities.put(entity.method_5667(), entity);
    }

    public class_1297 method_66347(UUID uuid) {
        return entities.get(uuid);
    }

    public long method_75260() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
