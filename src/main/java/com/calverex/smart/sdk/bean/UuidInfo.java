package com.calverex.smart.sdk.bean;

/**
 * The device UUID carried in a rotating device identifier, as lowercase hex.
 */
public class UuidInfo {
    public String uuid;

    @Override
    public String toString() {
        return "UuidInfo{uuid='" + uuid + "'}";
    }
}
