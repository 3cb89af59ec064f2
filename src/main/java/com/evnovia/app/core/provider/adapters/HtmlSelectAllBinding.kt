package com.evnovia.app.core.provider.adapters

import com.dokar.quickjs.QuickJs
import com.dokar.quickjs.binding.FunctionBinding

/**
 * Sync binding: `(html, selector)` → JSON of up to 200 nodes matching the selector.
 */
internal class HtmlSelectAllBinding(
    private val jsInstance: QuickJs,
) : FunctionBinding<Any?> {
    override fun invoke(args: Array<Any?>): Any? {
        val html = args.getOrNull(0)?.toString().orEmpty()
        // Missing arguments become empty strings rather than null; the selector is trimmed but the
        // html is not.
        val selector = args.getOrNull(1)?.toString()?.trim().orEmpty()
        // 200 caps how many matching nodes come back.
        return QuickJsRuntimeEngine.selectHtmlNodesJson(html, selector, QuickJsRuntimeEngine.MAX_HTML_NODES)
    }
}
