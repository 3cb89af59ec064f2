package com.evnovia.app.core.provider.adapters

import com.dokar.quickjs.QuickJs
import com.dokar.quickjs.binding.FunctionBinding

/**
 * Sync binding: `(html, selector)` → JSON of the first node matching the selector.
 */
internal class HtmlSelectFirstBinding(
    private val jsInstance: QuickJs,
) : FunctionBinding<Any?> {
    override fun invoke(args: Array<Any?>): Any? {
        val html = args.getOrNull(0)?.toString().orEmpty()
        // Missing arguments become empty strings rather than null; only the selector is trimmed.
        val selector = args.getOrNull(1)?.toString()?.trim().orEmpty()
        return QuickJsRuntimeEngine.selectFirstHtmlNodeJson(html, selector)
    }
}
