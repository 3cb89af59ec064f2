/*
 * Stores the first JS argument as text in the shared error box, replacing any earlier value; an
 * absent or null argument stores "Unknown JS error".
 */
package com.evnovia.app.core.provider.adapters

import com.dokar.quickjs.QuickJs
import com.dokar.quickjs.binding.FunctionBinding
import java.util.concurrent.atomic.AtomicReference

internal class ErrorCaptureBinding(
    private val jsInstance: QuickJs,
    private val errorBox: AtomicReference<String?>,
) : FunctionBinding<Any?> {
    override fun invoke(args: Array<Any?>): Any? {
        errorBox.set(args.getOrNull(0)?.toString() ?: "Unknown JS error")
        return Unit
    }
}
