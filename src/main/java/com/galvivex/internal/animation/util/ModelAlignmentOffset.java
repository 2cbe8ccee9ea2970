/*
 * Stores a three-axis offset snapped to whole thousandths of a block, so offsets built from
 * doubles, from sums and from received integers compare equal by value. Every factory, wither and
 * add goes through the canonical constructor, which does the snapping, and the encoded accessors
 * return the same integers the payloads carry.
 */
package com.galvivex.internal.animation.util;

/**
 * A model alignment offset in blocks, held in whole thousandths, the precision the editor rounds
 * to. On the network each axis travels as those thousandths, so a value survives the trip exactly
 * and a sum equals the value echoed back for it.
 */
public record ModelAlignmentOffset(double x, double y, double z) {
    private static final double NETWORK_SCALE = 1000.0D;
    public static final ModelAlignmentOffset ZERO = new ModelAlignmentOffset(0.0D, 0.0D, 0.0D);

    /**
     * Snapping here keeps equals and isZero exact: 0.1234 scales to 123.4, rounds to 123 and is
     * stored as 0.123.
     */
    public ModelAlignmentOffset {
        x = encode(x) / NETWORK_SCALE;
        y = encode(y) / NETWORK_SCALE;
        z = encode(z) / NETWORK_SCALE;
    }

    public static ModelAlignmentOffset fromNetwork(int x, int y, int z) {
        return new ModelAlignmentOffset(x / NETWORK_SCALE, y / NETWORK_SCALE, z / NETWORK_SCALE);
    }

    public boolean isZero() {
        return x == 0.0D && y == 0.0D && z == 0.0D;
    }

    public ModelAlignmentOffset add(ModelAlignmentOffset other) {
        return new ModelAlignmentOffset(x + other.x, y + other.y, z + other.z);
    }

    public ModelAlignmentOffset withX(double value) {
        return new ModelAlignmentOffset(value, y, z);
    }

    public ModelAlignmentOffset withY(double value) {
        return new ModelAlignmentOffset(x, value, z);
    }

    public ModelAlignmentOffset withZ(double value) {
        return new ModelAlignmentOffset(x, y, value);
    }

    public int encodedX() {
        return encode(x);
    }

    public int encodedY() {
        return encode(y);
    }

    public int encodedZ() {
        return encode(z);
    }

    /**
     * Math.round gives the nearest whole thousandth as a long, which is then narrowed to int.
     */
    private static int encode(double value) {
        return (int) Math.round(value * NETWORK_SCALE);
    }
}
