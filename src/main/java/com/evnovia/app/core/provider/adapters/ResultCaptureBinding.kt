/*
 * Stores the first JS argument as text in the shared result box, replacing any earlier value; an
 * absent or null argument stores null.
 */
package com.evnovia.app.core.provider.adapters

import com.dokar.quickjs.QuickJs
import com.dokar.quickjs.binding.FunctionBinding
import java.util.concurrent.atomic.AtomicReference

internal class ResultCaptureBinding(
    private val jsInstance: QuickJs,
    private val resultBox: AtomicReference<String?>,
) : FunctionBinding<Any?> {
    override fun invoke(args: Array<Any?>): Any? {
        resultBox.set(args.getOrNull(0)?.toString())
        return Unit
    }
}
