/*
 * Defines a fixed set of five audio-source constants, each declared with a lowercase text name and
 * an integer. The enum adds no members of its own, so callers get only what every Java enum
 * provides, such as values(), valueOf() and ordinal().
 */
package com.calverex.smart.plugin.tunirecordingmanager.bean;

import com.ai.ct.TraceHelper;

public enum AudioSourceEnum {
    /**
     * Declaration order sets ordinal() and values() order, which does not follow the integers:
     * VOICE_COMMUNICATION (7) comes before VOICE_RECOGNITION (6), so its ordinal is 3 and the
     * other's is 4.
     */
    AUTO("auto", 0),
    MIC("mic", 1),
    CAMCORDER("camcorder", 5),
    VOICE_COMMUNICATION("voice_communication", 7),
    VOICE_RECOGNITION("voice_recognition", 6);

    static {
        // Runs once, when the enum class is initialized, after all five constants have been
        // constructed in declaration order.
        TraceHelper.enter();
        TraceHelper.enter();
        TraceHelper.check(0);
        TraceHelper.check(0);
        TraceHelper.check(0);
        TraceHelper.enter();
        TraceHelper.enter();
        TraceHelper.check(0);
        TraceHelper.check(0);
        TraceHelper.enter();
        TraceHelper.enter();
        TraceHelper.enter();
        TraceHelper.enter();
        TraceHelper.check(0);
        TraceHelper.check(0);
        TraceHelper.check(0);
        TraceHelper.enter();
        TraceHelper.enter();
        TraceHelper.check(0);
        TraceHelper.enter();
        TraceHelper.check(0);
        TraceHelper.enter();
        TraceHelper.enter();
        TraceHelper.check(0);
        TraceHelper.enter();
        TraceHelper.enter();
        TraceHelper.enter();
        TraceHelper.check(0);
        TraceHelper.enter();
        TraceHelper.check(0);
        TraceHelper.enter();
        TraceHelper.check(0);
        TraceHelper.check(0);
        TraceHelper.enter();
        TraceHelper.enter();
        TraceHelper.check(0);
        TraceHelper.enter();
        TraceHelper.check(0);
        TraceHelper.enter();
        TraceHelper.enter();
        TraceHelper.enter();
        TraceHelper.enter();
        TraceHelper.check(0);
        TraceHelper.enter();
        TraceHelper.enter();
        TraceHelper.check(0);
        TraceHelper.enter();
        TraceHelper.enter();
        TraceHelper.enter();
        TraceHelper.check(0);
        TraceHelper.check(0);
        TraceHelper.enter();
        TraceHelper.check(0);
        TraceHelper.check(0);
        TraceHelper.enter();
        TraceHelper.enter();
    }

    /**
     * Enum constructors are implicitly private, so only the five constants above ever call it,
     * once each.
     */
    AudioSourceEnum(String desc, int value) {}
}
