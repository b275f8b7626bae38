package com.calverex.sdk.matter.util.uuid;

import com.calverex.smart.sdk.bean.UuidInfo;

import java.util.Locale;

/**
 * Reads the UUID out of a rotating device identifier: two bytes of rotation counter, then the
 * UUID, all as hex.
 */
public enum ThingMatterUUIDParser {
    INSTANCE;

    private static final int COUNTER_HEX_LENGTH = 4;

    /**
     * Returns null when nothing follows the counter; throws IllegalArgumentException for a string
     * that isn't whole hex bytes.
     */
    public UuidInfo parseUuidInfo(String identifier) {
        if (identifier == null || identifier.length() % 2 != 0) {
            throw new IllegalArgumentException("not a hex identifier: " + identifier);
        }
        for (int i = 0; i < identifier.length(); i++) {
            char c = Character.toLowerCase(identifier.charAt(i));
            if ((c < '0' || c > '9') && (c < 'a' || c > 'f')) {
                throw new IllegalArgumentException("not a hex identifier: " + identifier);
            }
        }
        if (identifier.length() <= COUNTER_HEX_LENGTH) {
            return null;
        }
        UuidInfo uuidInfo = new UuidInfo();
        uuidInfo.uuid = identifier.substring(COUNTER_HEX_LENGTH).toLowerCase(Locale.ROOT);
        return uuidInfo;
    }
}
