/*
 * Holds the suspended state of QuickJsSandboxProvider.getDetails and, when resumed, records the
 * result and calls getDetails again with itself as the continuation. The file-level suppression
 * allows this class to extend the internal ContinuationImpl base class.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.evnovia.app.core.provider.adapters

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class GetDetailsContinuation(
    private val provider: QuickJsSandboxProvider,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var l0: Any? = null
    var l1: Any? = null
    var label: Int = 0
    private var result: Any? = null

    @Suppress("UNCHECKED_CAST")
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // ORing in Int.MIN_VALUE sets only the sign bit, so the step number held in the low bits
        // of label is kept.
        this.label = label or Int.MIN_VALUE
        // Re-enters getDetails with this continuation to resume its state machine.
        val getDetails = QuickJsSandboxProvider::getDetails
            as (QuickJsSandboxProvider, Any?, Continuation<Any?>) -> Any?
        return getDetails(provider, null, this)
    }
}
