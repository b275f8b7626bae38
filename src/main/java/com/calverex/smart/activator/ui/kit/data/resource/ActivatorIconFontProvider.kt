/*
 * Declares a singleton with no members beyond an initializer that runs a fixed sequence of
 * TraceHelper.mark(0) and check() calls when the object is first used.
 */
package com.calverex.smart.activator.ui.kit.data.resource

import com.ai.ct.TraceHelper

object ActivatorIconFontProvider {

    /**
     * Kotlin runs an object's init block once, on the object's first access, so this sequence is
     * not repeated on later uses.
     */
    init {
        // Guard calls made when the class is loaded
        TraceHelper.mark(0)
        TraceHelper.check()
        TraceHelper.mark(0)
        TraceHelper.check()
        TraceHelper.mark(0)
        TraceHelper.mark(0)
        TraceHelper.check()
        TraceHelper.mark(0)
        TraceHelper.check()
        TraceHelper.check()
        TraceHelper.mark(0)
        TraceHelper.check()
        TraceHelper.mark(0)
        TraceHelper.check()
        TraceHelper.check()
        TraceHelper.mark(0)
        TraceHelper.mark(0)
    }

}
