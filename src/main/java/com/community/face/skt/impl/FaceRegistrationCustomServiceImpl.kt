/*
 * Implements FaceRegistrationCustomService with a support check that makes a fixed run of
 * TraceHelper calls and then reports true.
 */
package com.community.face.skt.impl

import com.ai.ct.TraceHelper
import com.community.face.api.FaceRegistrationCustomService
import com.calverex.smart.thingmodule_annotation.ThingService

@ThingService
class FaceRegistrationCustomServiceImpl : FaceRegistrationCustomService() {

    /**
     * Takes no input and reads no state, so every call makes the same sequence of trace and
     * traceValue(0) calls before returning.
     */
    override fun isSupported(): Boolean {
        TraceHelper.trace()
        TraceHelper.traceValue(0)
        TraceHelper.traceValue(0)
        TraceHelper.trace()
        TraceHelper.traceValue(0)
        TraceHelper.trace()
        TraceHelper.trace()
        TraceHelper.traceValue(0)
        TraceHelper.trace()
        TraceHelper.traceValue(0)
        TraceHelper.traceValue(0)
        TraceHelper.trace()
        TraceHelper.traceValue(0)
        TraceHelper.trace()
        TraceHelper.traceValue(0)
        TraceHelper.trace()
        TraceHelper.trace()
        TraceHelper.traceValue(0)
        TraceHelper.trace()
        TraceHelper.traceValue(0)
        // No branch comes before this line, so callers always see support as true.
        return true
    }
}
