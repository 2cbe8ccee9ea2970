// Stand-in for Minecraft's PacketByteBuf (host stub, not the game's code): bytes written, then
// read back in the same order.
package net.minecraft;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

public final class class_2540 {
    private byte[] bytes = new byte[64];
    private int writeIndex;
    private int readIndex;

    public class_2540 method_53002(int value) {
        ensure(4);
        ByteBuffer.wrap(bytes, writeIndex, 4).putInt(value);
        writeIndex += 4;
        return this;
    }

    public int readInt() {
        // Reads are not checked against writeIndex, so reading past the written bytes gives zeros
        // from spare capacity, where the game's Netty-backed buffer throws.
        int value = ByteBuffer.wrap(bytes, readIndex, 4).getInt();
        readIndex += 4;
        return value;
    }

    public class_2540 method_52964(boolean value) {
        ensure(1);
        bytes[writeIndex++] = (byte) (value ? 1 : 0);
        return this;
    }

    public boolean readBoolean() {
        return bytes[readIndex++] != 0;
    }

    public class_2540 method_10797(UUID uuid) {
        ensure(16);
        ByteBuffer.wrap(bytes, writeIndex, 16)
                .putLong(uuid.getMostSignificantBits())
                .putLong(uuid.getLeastSignificantBits());
        writeIndex += 16;
        return this;
    }

    public UUID method_10790() {
        ByteBuffer buffer = ByteBuffer.wrap(bytes, readIndex, 16);
        readIndex += 16;
        return new UUID(buffer.getLong(), buffer.getLong());
    }

    private void ensure(int more) {
        if (writeIndex + more > bytes.length) {
            bytes = Arrays.copyOf(bytes, Math.max(bytes.length * 2, writeIndex + more));
        }
    }
}
