package com.galvivex;

/** An entity whose model can differ by gender. */
public interface GenderHolder {
    /** The gender bits; see {@link com.galvivex.internal.animation.client.render.gecko.GenderedModelResolver}. */
    int getGenderMask();
}
