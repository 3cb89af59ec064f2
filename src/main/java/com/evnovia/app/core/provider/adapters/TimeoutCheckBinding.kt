/*
 * Gives scripts a deadline check: once System.nanoTime passes deadlineNano it throws
 * ProviderTimeoutException naming the clamped timeout in milliseconds, and otherwise returns
 * false.
 */
package com.evnovia.app.core.provider.adapters

import com.dokar.quickjs.QuickJs
import com.dokar.quickjs.binding.FunctionBinding
import com.evnovia.app.core.provider.model.ProviderTimeoutException

internal class TimeoutCheckBinding(
    private val jsInstance: QuickJs,
    private val deadlineNano: Long,
    private val clampedTimeoutMs: Long,
) : FunctionBinding<Any?> {
    override fun invoke(args: Array<Any?>): Any? {
        if (System.nanoTime() > deadlineNano) {
            throw ProviderTimeoutException("__SEEMA_TIMEOUT__ (${clampedTimeoutMs}ms)")
        }
        return false
    }
}
