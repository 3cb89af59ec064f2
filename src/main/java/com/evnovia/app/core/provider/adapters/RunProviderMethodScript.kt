/*
 * Runs one provider method inside a prepared QuickJS instance and returns its result as JSON text.
 * Three evaluations run in a fixed order: the host namespace shim, the guarded script, and then a
 * generated call to globalThis.__seemaInvokeMethod. The outcome is read afterwards from the two
 * AtomicReferences. A message in errorBox becomes a timeout, security or generic provider
 * exception; otherwise resultBox supplies the text.
 */
package com.evnovia.app.core.provider.adapters

import com.dokar.quickjs.QuickJs
import com.dokar.quickjs.converter.castValueOr
import com.evnovia.app.core.bootstrap.seemaJson
import com.evnovia.app.core.provider.model.ProviderException
import com.evnovia.app.core.provider.model.ProviderSecurityException
import com.evnovia.app.core.provider.model.ProviderTimeoutException
import java.util.concurrent.atomic.AtomicReference
import kotlin.reflect.typeOf
import kotlinx.serialization.builtins.serializer

internal suspend fun runProviderMethodScript(
    quickJs: QuickJs,
    guardedScript: String,
    scriptFilename: String,
    methodName: String,
    argsJsonArray: String,
    errorBox: AtomicReference<String?>,
    resultBox: AtomicReference<String?>,
    clampedTimeoutMs: Long,
): String {
    val shimResult: Any? = quickJs.evaluateInternal(
        code = QuickJsRuntimeEngine.HOST_NAMESPACE_SHIM,
        filename = "seema-host-shim.js",
        asModule = false,
        )
        shimResult.castValueOr(typeOf<Any?>(), ShimResultConverter(quickJs))

    val scriptResult: Any? = quickJs.evaluateInternal(
        code = guardedScript,
        filename = scriptFilename,
        asModule = false,
        )
    scriptResult.castValueOr(typeOf<Any?>(), ScriptEvalResultConverter(quickJs))

    // Both values are embedded as JSON string literals, so quotes in them cannot break the
    // generated call; for example, args [1,"a"] reach JavaScript as the string "[1,\"a\"]", not as
    // an array.
    val argsExpression =
        seemaJson.encodeToString(String.serializer(), argsJsonArray)
    val methodLiteral = seemaJson.encodeToString(String.serializer(), methodName)

    val invokeResult: Any? = quickJs.evaluateInternal(
        code = "globalThis.__seemaInvokeMethod($methodLiteral, $argsExpression);",
        filename = "seema-invoke-$methodName.js",
        asModule = false,
        )
    invokeResult.castValueOr(typeOf<Any?>(), InvokeResultConverter(quickJs))

    errorBox.get()?.let { message ->
        when {
            // Timeout patterns are tested first, so a message that mentions both "timeout" and
            // "Blocked" becomes a ProviderTimeoutException. Every test here ignores case except
            // the one for the marker.
            message.contains("__SEEMA_TIMEOUT__") ||
                message.contains("interrupted", ignoreCase = true) ||
                message.contains("timeout", ignoreCase = true) -> {
                throw ProviderTimeoutException(
                    "QuickJS provider '$scriptFilename' exceeded timeout (${clampedTimeoutMs}ms).",
                )
            }
            message.contains("Blocked", ignoreCase = true) ||
                message.contains("sub-request", ignoreCase = true) ||
                message.contains("Insecure http://", ignoreCase = true) -> {
                throw ProviderSecurityException(message)
            }
            else -> {
                throw ProviderException("QuickJS execution error in '$scriptFilename': $message")
            }
        }
    }

    // With no recorded error and no stored result, the function returns the JSON text "null".
    return resultBox.get() ?: "null"
}
