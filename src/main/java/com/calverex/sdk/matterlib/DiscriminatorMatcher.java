package com.calverex.sdk.matterlib;

public final class DiscriminatorMatcher {

    private DiscriminatorMatcher() {
    }

    /**
     * A long discriminator matches on all 12 bits; a short one is the upper 4 bits of the found
     * value.
     */
    public static boolean matches(int found, int wanted, boolean shortDiscriminator) {
        if (shortDiscriminator) {
            return ((found & 0xFFF) >> 8) == wanted;
        }
        return (found & 0xFFF) == (wanted & 0xFFF);
    }
}
