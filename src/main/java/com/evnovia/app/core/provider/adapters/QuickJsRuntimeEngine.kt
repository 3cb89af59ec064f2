package com.evnovia.app.core.provider.adapters

import com.dokar.quickjs.QuickJs
import com.dokar.quickjs.QuickJsException
import com.evnovia.app.core.bootstrap.seemaJson
import com.evnovia.app.core.provider.model.ProviderException
import com.evnovia.app.core.provider.model.ProviderSecurityException
import com.evnovia.app.core.provider.model.ProviderTimeoutException
import com.evnovia.app.core.provider.net.DomainOverrideRewriter
import com.evnovia.app.core.provider.net.ProviderHttpClient
import java.util.ArrayList
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import org.jsoup.Jsoup
import org.jsoup.nodes.Element

/**
 * Executes a `SeemaProvider` object inside an isolated QuickJS runtime.
 *
 * Sandbox guarantees:
 *  - Only whitelisted host bindings are exposed: `seemaHttpGet`, `seemaHttpPost`,
 *    `seemaHtmlSelect`, and `seemaHtmlSelectFirst` (also as `seemaHttp` / `seemaHtml`).
 *  - Memory and stack size of the runtime are capped.
 *  - A loop guard is injected into the script source so that `while` / `for` /
 *    `do` loops periodically check the wall-clock deadline.
 *  - A watchdog timeout aborts the evaluation shortly after the clamped timeout.
 *  - Per-invocation HTTP sub-request budget caps abuse.
 *  - The provider method is called through the `__seemaInvokeMethod` invoker that
 *    [HOST_NAMESPACE_SHIM] installs on `globalThis`.
 */
class QuickJsRuntimeEngine(
    internal val httpClient: ProviderHttpClient,
) {
    suspend fun invokeProviderMethod(
        scriptSource: String,
        scriptFilename: String,
        methodName: String,
        argsJsonArray: String,
        timeoutMs: Long = DEFAULT_TIMEOUT_MS,
        configuredHeaders: Map<String, String> = emptyMap(),
        rewriter: DomainOverrideRewriter = DomainOverrideRewriter.NO_OP,
        maxSubRequests: Int = MAX_SUB_REQUESTS_PER_CALL,
    ): String {
        // This fails with IllegalArgumentException before any runtime is created. The shim looks
        // up SeemaProvider[methodName] directly, so only these four names can ever be called.
        require(methodName in ALLOWED_METHODS) { "Unsupported SeemaProvider method: $methodName" }
        // Out-of-range requests are clamped rather than rejected: 30_000 becomes 10_000, and 0 or
        // a negative value becomes 1_000.
        val clampedTimeoutMs = timeoutMs.coerceIn(MIN_TIMEOUT_MS, MAX_TIMEOUT_MS)
        val subRequestCounter = AtomicInteger(0)
        val resultBox = AtomicReference<String?>(null)
        val errorBox = AtomicReference<String?>(null)
        // The deadline is fixed here, before the dispatcher switch, so queueing delay counts
        // against the in-script budget. For example, 5_000 ms gives deadlineNano = now +
        // 5_000_000_000.
        val deadlineNano = System.nanoTime() + clampedTimeoutMs * 1_000_000L
        val guardedScript = injectLoopTimeoutGuard(scriptSource)

        return withContext(Dispatchers.IO) {
            // A new runtime per invocation means globals, bindings and counters never carry over
            // between calls.
            val quickJs = QuickJs.create(Dispatchers.IO)
            try {
                // Limits are set before any binding is defined or any script is evaluated.
                quickJs.memoryLimit = MAX_MEMORY_BYTES
                quickJs.maxStackSize = MAX_STACK_BYTES

                registerWhitelistedHostBindings(
                    quickJs = quickJs,
                    deadlineNano = deadlineNano,
                    clampedTimeoutMs = clampedTimeoutMs,
                    subRequestCounter = subRequestCounter,
                    maxSubRequests = maxSubRequests,
                    configuredHeaders = configuredHeaders,
                    rewriter = rewriter,
                    resultBox = resultBox,
                    errorBox = errorBox,
                )

                // Watchdog for when the in-script deadline checks don't fire. The
                // runtime is closed in the finally block either way.
                withTimeout(clampedTimeoutMs + WATCHDOG_GRACE_MS) {
                    // The shim must run before the provider script. It captures and deletes the
                    // raw hooks and locks the wrappers as non-configurable before provider code
                    // can touch them. It also defines __seemaLoopTick, which the guarded loops
                    // call from their first iteration.
                    quickJs.evaluate<Any?>(HOST_NAMESPACE_SHIM)
                    quickJs.evaluate<Any?>(guardedScript, scriptFilename)
                    // Arguments are passed as JSON string literals so they can't break out of the call.
                    quickJs.evaluate<Any?>(
                        "globalThis.__seemaInvokeMethod(${JsonPrimitive(methodName)}, ${JsonPrimitive(argsJsonArray)});",
                        scriptFilename,
                    )
                    // A recorded rejection wins over any result. If neither hook has fired by the
                    // time the invocation returns, the call fails as unresolved rather than
                    // waiting. Errors thrown inside host bindings arrive here as the rejection's
                    // text, and are classified as a thrown QuickJsException is below.
                    errorBox.get()?.let { message ->
                        throw classifyScriptError(message, scriptFilename, clampedTimeoutMs, cause = null)
                    }
                    resultBox.get()
                        ?: throw ProviderException(
                            "QuickJS provider '$scriptFilename' did not resolve within ${clampedTimeoutMs}ms.",
                        )
                }
            } catch (error: TimeoutCancellationException) {
                // This catch must stay ahead of the CancellationException catch below, because
                // TimeoutCancellationException is a subclass of it. Otherwise a watchdog expiry
                // would escape as plain cancellation instead of a ProviderTimeoutException.
                throw ProviderTimeoutException(
                    "QuickJS provider '$scriptFilename' timed out after ${clampedTimeoutMs}ms.",
                    error,
                )
            } catch (error: ProviderSecurityException) {
                // Rethrown unchanged so callers see the original security type, not a wrapped one.
                throw error
            } catch (error: ProviderTimeoutException) {
                throw error
            } catch (error: CancellationException) {
                // Caller cancellation must propagate as-is and not be turned into a provider
                // error.
                throw error
            } catch (error: QuickJsException) {
                throw classifyScriptError(error.message.orEmpty(), scriptFilename, clampedTimeoutMs, error)
            } finally {
                // A failure while closing is swallowed so it cannot replace the result or the
                // exception already in flight.
                runCatching { quickJs.close() }
            }
        }
    }

    private fun classifyScriptError(
        message: String,
        scriptFilename: String,
        clampedTimeoutMs: Long,
        cause: Throwable?,
    ): ProviderException = when {
        // Timeout patterns are tested before the security patterns, so a message that
        // matches both is reported as a timeout. Only the sentinel is matched
        // case-sensitively.
        message.contains(TIMEOUT_SENTINEL) ||
            message.contains("interrupted", ignoreCase = true) ||
            message.contains("timeout", ignoreCase = true) -> {
            ProviderTimeoutException(
                "QuickJS provider '$scriptFilename' exceeded timeout (${clampedTimeoutMs}ms).",
                cause,
            )
        }
        // A security error thrown inside a host binding can arrive wrapped in a
        // QuickJsException. Matching on the text restores its type; the budget message
        // ("HTTP sub-requests") matches "sub-request".
        message.contains("Blocked", ignoreCase = true) ||
            message.contains("sub-request", ignoreCase = true) ||
            message.contains("Insecure http://", ignoreCase = true) -> {
            ProviderSecurityException(message, cause)
        }
        else -> ProviderException(
            "QuickJS execution error in '$scriptFilename': $message",
            cause,
        )
    }

    private fun registerWhitelistedHostBindings(
        quickJs: QuickJs,
        deadlineNano: Long,
        clampedTimeoutMs: Long,
        subRequestCounter: AtomicInteger,
        maxSubRequests: Int,
        configuredHeaders: Map<String, String>,
        rewriter: DomainOverrideRewriter,
        resultBox: AtomicReference<String?>,
        errorBox: AtomicReference<String?>,
    ) {
        // Result/error hooks. HOST_NAMESPACE_SHIM captures them and removes them
        // from globalThis, so the provider script cannot call them directly.
        quickJs.defineBinding("__seemaResolve", ResultCaptureBinding(quickJs, resultBox))
        quickJs.defineBinding("__seemaReject", ErrorCaptureBinding(quickJs, errorBox))

        // Deadline probe, only reachable through `__seemaLoopTick` once the shim
        // has run.
        quickJs.defineBinding(
            "__seemaCheckDeadline",
            TimeoutCheckBinding(quickJs, deadlineNano, clampedTimeoutMs),
        )

        // Raw host bindings. The shim replaces these globalThis entries with
        // non-writable wrappers.
        quickJs.defineBinding(
            "seemaHttpGet",
            WhitelistedHostGetBinding<Any?>(quickJs, deadlineNano, clampedTimeoutMs, this, subRequestCounter, maxSubRequests, configuredHeaders, rewriter),
        )
        quickJs.defineBinding(
            "seemaHttpPost",
            WhitelistedHostPostBinding(quickJs, deadlineNano, clampedTimeoutMs, this, subRequestCounter, maxSubRequests, configuredHeaders, rewriter),
        )
        quickJs.defineBinding(
            "seemaHtmlSelect",
            HtmlSelectAllBinding(quickJs),
        )
        quickJs.defineBinding(
            "seemaHtmlSelectFirst",
            HtmlSelectFirstBinding(quickJs),
        )
    }

    internal fun enforceSubRequestBudget(counter: AtomicInteger, maxSubRequests: Int) {
        // The counter is incremented before the check. With maxSubRequests = 10, calls 1 through
        // 10 pass and the 11th throws; with 0, every call throws. The count keeps rising after the
        // first failure.
        val current = counter.incrementAndGet()
        if (current > maxSubRequests) {
            throw ProviderSecurityException(
                "QuickJS provider exceeded maximum allowed HTTP sub-requests ($maxSubRequests per invocation).",
            )
        }
    }

    companion object {
        private val ALLOWED_METHODS = setOf("getHome", "search", "getDetails", "getStreams")

        const val MIN_TIMEOUT_MS: Long = 1_000L
        const val MAX_TIMEOUT_MS: Long = 10_000L
        const val DEFAULT_TIMEOUT_MS: Long = 5_000L

        /**
         * 16 MiB is 16_777_216 bytes; the stack cap of 512 KiB is 524_288 bytes.
         */
        const val MAX_MEMORY_BYTES: Long = 16L * 1024L * 1024L
        const val MAX_STACK_BYTES: Long = 512L * 1024L
        const val MAX_SUB_REQUESTS_PER_CALL: Int = 10

        /**
         * The watchdog fires at the clamped timeout plus 750 ms, e.g. 5_750 ms for the 5_000 ms
         * default. This gives the in-script deadline check the chance to fail first with a clearer
         * error.
         */
        private const val WATCHDOG_GRACE_MS: Long = 750L
        private const val TIMEOUT_SENTINEL: String = "__SEEMA_TIMEOUT__"

        /**
         * Default maximum number of nodes returned by `seemaHtmlSelect` for a
         * single call.
         */
        const val MAX_HTML_NODES: Int = 200

        /**
         * Returns [source] with loop guards injected. The injector walks the
         * source one character at a time, copies comments and string, template and
         * regular-expression literals verbatim, and for each `while`, `for` or `do` keyword inserts a
         * `globalThis.__seemaLoopTick()` call into the loop test (`while` and
         * three-clause `for`) or at the start of the loop body (other `for`
         * headers and block-form `do`).
         */
        internal fun injectLoopTimeoutGuard(source: String): String {
            // 160 extra characters leave room for a few inserted tick calls before the builder has
            // to grow.
            val out = StringBuilder(source.length + 160)
            val len = source.length
            var i = 0
            while (i < len) {
                val c = source[i]
                // A loop keyword counts only when it is not part of a longer
                // identifier or a property access.
                val prevIsIdentOrDot = i > 0 && (isIdentChar(source[i - 1]) || source[i - 1] == '.')
                val keyword = when {
                    prevIsIdentOrDot -> null
                    // The trailing check rejects longer identifiers such as `whileX`, `format` or
                    // `double`. Comments and literals are consumed whole below, so a keyword is
                    // never detected inside one.
                    source.startsWith("while", i) && (i + 5 >= len || !isIdentChar(source[i + 5])) -> "while"
                    source.startsWith("for", i) && (i + 3 >= len || !isIdentChar(source[i + 3])) -> "for"
                    source.startsWith("do", i) && (i + 2 >= len || !isIdentChar(source[i + 2])) -> "do"
                    else -> null
                }
                when {
                    // Line comment — emit verbatim until newline
                    c == '/' && i + 1 < len && source[i + 1] == '/' -> {
                        val start = i
                        i += 2
                        while (i < len && source[i] != '\n') i++
                        out.append(source, start, i)
                        continue
                    }
                    // Block comment — emit verbatim until matching */
                    c == '/' && i + 1 < len && source[i + 1] == '*' -> {
                        val start = i
                        i += 2
                        while (i + 1 < len && !(source[i] == '*' && source[i + 1] == '/')) i++
                        i = (i + 2).coerceAtMost(len)
                        out.append(source, start, i)
                        continue
                    }
                    // Regular-expression literal — emit verbatim, so quotes or slashes in it are not code
                    startsRegexLiteral(source, i) -> {
                        val end = scanRegexLiteral(source, i)
                        out.append(source, i, end)
                        i = end
                        continue
                    }
                    // String / template literal — skip past with escape support
                    c == '"' || c == '\'' || c == '`' -> {
                        // Quoted literals are copied whole so that quotes, slashes or keywords
                        // inside them are never treated as code.
                        val end = scanQuotedLiteral(source, i)
                        out.append(source, i, end)
                        i = end
                        continue
                    }
                    keyword == "while" -> {
                        // Try to read the parenthesized test and rewrite it.
                        var p = i + 5
                        while (p < len && source[p].isWhitespace()) p++
                        if (p < len && source[p] == '(') {
                            val close = findMatchingParen(source, p)
                            // findMatchingParen returns -1 for an unbalanced header, so this also
                            // rejects unclosed parens.
                            if (close > p) {
                                val rawTest = source.substring(p + 1, close).trim()
                                val guarded = if (rawTest.isEmpty()) {
                                    "globalThis.__seemaLoopTick()"
                                } else {
                                    // Comma operator: the tick runs on every
                                    // evaluation of the test.
                                    "(globalThis.__seemaLoopTick(), (${injectLoopTimeoutGuard(rawTest)}))"
                                }
                                out.append("while (").append(guarded).append(')')
                                i = close + 1
                                continue
                            }
                        }
                        // while without parens or without closing paren — fall
                        // through to the default branch (emit the keyword as-is).
                    }
                    keyword == "for" -> {
                        // Try to consume `for` [await] `(...)`.
                        var p = i + 3
                        while (p < len && source[p].isWhitespace()) p++
                        var isForAwait = false
                        if (source.startsWith("await", p) && (p + 5 >= len || !isIdentChar(source[p + 5]))) {
                            isForAwait = true
                            p += 5
                            while (p < len && source[p].isWhitespace()) p++
                        }
                        if (p < len && source[p] == '(') {
                            val close = findMatchingParen(source, p)
                            if (close > p) {
                                val header = source.substring(p + 1, close)
                                val semis = findTopLevelSemicolons(header)
                                // Exactly two top-level semicolons mean a classic header. For `let
                                // i = 0; i < 3; i++` they sit at offsets 9 and 16; for-in and
                                // for-of headers have none.
                                if (semis.size == 2) {
                                    // Classic three-clause `for`. Guard the middle test.
                                    val init = injectLoopTimeoutGuard(header.substring(0, semis[0]))
                                    val rawTest = header.substring(semis[0] + 1, semis[1]).trim()
                                    val update = injectLoopTimeoutGuard(header.substring(semis[1] + 1))
                                    // An empty test as in `for (;;)` becomes `(tick, true)`,
                                    // keeping the infinite loop while still ticking.
                                    val guardedTest = if (rawTest.isEmpty()) {
                                        "(globalThis.__seemaLoopTick(), true)"
                                    } else {
                                        "(globalThis.__seemaLoopTick(), (${injectLoopTimeoutGuard(rawTest)}))"
                                    }
                                    out.append(if (isForAwait) "for await (" else "for (")
                                    // Whitespace around each clause is normalized to "; ". The
                                    // init and update clauses are guarded recursively for nested
                                    // function bodies.
                                    out.append(init).append("; ")
                                    out.append(guardedTest).append("; ")
                                    out.append(update).append(')')
                                    i = close + 1
                                    continue
                                }
                                // Not a three-clause header (e.g. `for (k in foo)`
                                // or `for (x of foo)`), so there is no test to
                                // rewrite. Keep the header and inject the tick at
                                // the start of the loop body instead.
                                out.append(if (isForAwait) "for await (" else "for (")
                                out.append(injectLoopTimeoutGuard(header)).append(')')
                                var b = close + 1
                                // Leave b pointing at the first character of the
                                // loop body, past whitespace and comments.
                                while (b < len) {
                                    if (source[b].isWhitespace()) {
                                        b++
                                    } else if (source.startsWith("//", b)) {
                                        while (b < len && source[b] != '\n') b++
                                    } else if (source.startsWith("/*", b)) {
                                        val end = source.indexOf("*/", b + 2)
                                        b = if (end < 0) len else end + 2
                                    } else {
                                        break
                                    }
                                }
                                // Comments between the header and the body are kept.
                                out.append(source, close + 1, b)
                                if (b < len && source[b] == '{') {
                                    // Only the opening brace is consumed. The rest of the body
                                    // goes through the main loop, so nested loops inside it are
                                    // guarded too.
                                    out.append(" {globalThis.__seemaLoopTick();")
                                    i = b + 1
                                    continue
                                }
                                if (b < len && source[b] == ';') {
                                    // An empty-statement body `;` is replaced by a block that only
                                    // ticks.
                                    out.append(" {globalThis.__seemaLoopTick();}")
                                    i = b + 1
                                    continue
                                }
                                if (b < len) {
                                    // Bare statement body: wrap it in a block
                                    // that ticks before the statement.
                                    val stmtEnd = findSimpleStatementEnd(source, b)
                                    // For `for (x of xs) total += x;` the body is `total += x;`,
                                    // including its semicolon.
                                    val bodyText = injectLoopTimeoutGuard(source.substring(b, stmtEnd))
                                    out.append(" {globalThis.__seemaLoopTick(); ")
                                    out.append(bodyText)
                                    out.append("}")
                                    i = stmtEnd
                                    continue
                                }
                            }
                        }
                        // for without parens — fall through and emit verbatim.
                    }
                    keyword == "do" -> {
                        // `do { ... }` — the body can also be a single statement
                        // followed by `while (cond);`. Only block-form bodies get
                        // a tick here.
                        var b = i + 2
                        while (b < len && source[b].isWhitespace()) b++
                        if (b < len && source[b] == '{') {
                            // Copies `do`, any whitespace and the opening brace unchanged, then
                            // places the tick first inside the block.
                            out.append(source, i, b + 1)
                            out.append("globalThis.__seemaLoopTick();")
                            i = b + 1
                            continue
                        }
                    }
                }
                // Anything not consumed by a branch above is copied one character at a time,
                // including keywords whose rewrite did not apply.
                out.append(c)
                i++
            }
            return out.toString()
        }

        private fun isIdentChar(ch: Char): Boolean =
            ch.isLetterOrDigit() || ch == '_' || ch == '$'

        /** Returns the index just past an `else` keyword found after whitespace from [from], or -1. */
        private fun indexAfterElse(source: String, from: Int): Int {
            var q = from
            while (q < source.length && source[q].isWhitespace()) q++
            val isElse = source.startsWith("else", q) && (q + 4 >= source.length || !isIdentChar(source[q + 4]))
            return if (isElse) q + 4 else -1
        }

        /** Returns the index of the closing `)` for the paren opened at [open], or -1. */
        private fun findMatchingParen(source: String, open: Int): Int {
            // Only parentheses change the depth. Comments and literals are skipped so that a `)`
            // inside a string does not close the header.
            var depth = 0
            var p = open
            val len = source.length
            while (p < len) {
                when {
                    source[p] == '/' && p + 1 < len && source[p + 1] == '/' -> {
                        p += 2
                        while (p < len && source[p] != '\n') p++
                        continue
                    }
                    source[p] == '/' && p + 1 < len && source[p + 1] == '*' -> {
                        p += 2
                        while (p + 1 < len && !(source[p] == '*' && source[p + 1] == '/')) p++
                        p = (p + 2).coerceAtMost(len)
                        continue
                    }
                    startsRegexLiteral(source, p) -> {
                        p = scanRegexLiteral(source, p)
                        continue
                    }
                    source[p] == '"' || source[p] == '\'' || source[p] == '`' -> {
                        p = scanQuotedLiteral(source, p)
                        continue
                    }
                    source[p] == '(' -> { depth++; p++ }
                    source[p] == ')' -> {
                        depth--
                        if (depth == 0) return p
                        p++
                    }
                    else -> p++
                }
            }
            // -1 means no matching `)` was found before the end of the source.
            return -1
        }

        /** `;` positions inside a `for (...)` header outside of any parens, brackets or braces. */
        private fun findTopLevelSemicolons(header: String): List<Int> {
            val found = ArrayList<Int>(2)
            var parenDepth = 0
            var bracketDepth = 0
            var braceDepth = 0
            var i = 0
            val len = header.length
            while (i < len) {
                when {
                    header[i] == '/' && i + 1 < len && header[i + 1] == '/' -> {
                        i += 2
                        while (i < len && header[i] != '\n') i++
                        continue
                    }
                    header[i] == '/' && i + 1 < len && header[i + 1] == '*' -> {
                        i += 2
                        while (i + 1 < len && !(header[i] == '*' && header[i + 1] == '/')) i++
                        i = (i + 2).coerceAtMost(len)
                        continue
                    }
                    startsRegexLiteral(header, i) -> {
                        i = scanRegexLiteral(header, i)
                        continue
                    }
                    header[i] == '"' || header[i] == '\'' || header[i] == '`' -> {
                        i = scanQuotedLiteral(header, i)
                        continue
                    }
                    header[i] == '(' -> parenDepth++
                    header[i] == ')' -> parenDepth = (parenDepth - 1).coerceAtLeast(0)
                    // A semicolon only splits clauses at depth zero for parens, brackets and
                    // braces, so one inside a nested callback or array does not count.
                    header[i] == ';' && parenDepth == 0 && bracketDepth == 0 && braceDepth == 0 -> found.add(i)
                    header[i] == '[' -> bracketDepth++
                    header[i] == ']' -> bracketDepth = (bracketDepth - 1).coerceAtLeast(0)
                    header[i] == '{' -> braceDepth++ // Don't split on `;` inside an object literal
                    header[i] == '}' -> braceDepth = (braceDepth - 1).coerceAtLeast(0)
                }
                i++
            }
            return found
        }

        /** Scans a string / template literal starting at [start], returns index past its end. */
        private fun scanQuotedLiteral(source: String, start: Int): Int {
            val quote = source[start]
            var p = start + 1
            val len = source.length
            while (p < len) {
                val ch = source[p]
                // A backslash skips the next character, so `"a\"b"` scanned from 0 returns 6. An
                // unterminated literal returns the source length.
                if (ch == '\\' && p + 1 < len) {
                    p += 2; continue
                }
                p++
                if (ch == quote) return p
            }
            return p
        }

        /**
         * True when the `/` at [i] opens a regular-expression literal: it starts no comment and follows no
         * value (the start, an operator or punctuator, or a keyword such as `return`), so it is no division.
         */
        private fun startsRegexLiteral(source: String, i: Int): Boolean {
            if (source[i] != '/' || (i + 1 < source.length && (source[i + 1] == '/' || source[i + 1] == '*'))) return false
            var q = i - 1
            while (q >= 0 && source[q].isWhitespace()) q--
            if (q < 0 || source[q] in REGEX_PRECEDING_PUNCTUATORS) return true
            var wordStart = q
            while (wordStart >= 0 && isIdentChar(source[wordStart])) wordStart--
            return source.substring(wordStart + 1, q + 1) in REGEX_PRECEDING_KEYWORDS
        }

        /** Scans a regular-expression literal starting at [start], returns index past its flags. */
        private fun scanRegexLiteral(source: String, start: Int): Int {
            var p = start + 1
            var inClass = false
            val len = source.length
            while (p < len && source[p] != '\n') {
                val ch = source[p]
                when {
                    // A backslash skips the next character, and a `/` inside `[...]` does not end it.
                    ch == '\\' -> p++
                    ch == '[' -> inClass = true
                    ch == ']' -> inClass = false
                    ch == '/' && !inClass -> {
                        p++
                        while (p < len && isIdentChar(source[p])) p++
                        return p
                    }
                }
                p++
            }
            return p.coerceAtMost(len)
        }

        private const val REGEX_PRECEDING_PUNCTUATORS = "(,=:[!&|?{};+-*%<>~^"
        private val REGEX_PRECEDING_KEYWORDS =
            setOf("return", "typeof", "instanceof", "in", "of", "new", "delete", "void", "throw", "case", "do", "else", "yield", "await")

        /**
         * Finds the end (exclusive) of a simple single-statement loop body that
         * starts at [start]. Stops at the next top-level `;`, unbalanced `}`, or
         * newline. Respects strings, regular expressions, comments, parens, brackets and braces.
         */
        private fun findSimpleStatementEnd(source: String, start: Int): Int {
            var p = start
            var parenDepth = 0
            var bracketDepth = 0
            var braceDepth = 0
            // Each top-level `if` may take one `else`; an `else` beyond them is not this statement's.
            var pendingIfs = 0
            val len = source.length
            while (p < len) {
                val c = source[p]
                // This is evaluated before the current character is handled, so a `}` that closes
                // a nested brace does not end the statement.
                val topLevel = parenDepth == 0 && bracketDepth == 0 && braceDepth == 0
                when {
                    c == '/' && p + 1 < len && source[p + 1] == '/' -> {
                        p += 2
                        // The line comment's newline is not consumed, so the next iteration can
                        // end the statement on it.
                        while (p < len && source[p] != '\n') p++
                    }
                    c == '/' && p + 1 < len && source[p + 1] == '*' -> {
                        p += 2
                        while (p + 1 < len && !(source[p] == '*' && source[p + 1] == '/')) p++
                        p = (p + 2).coerceAtMost(len)
                    }
                    startsRegexLiteral(source, p) -> p = scanRegexLiteral(source, p)
                    c == '"' || c == '\'' || c == '`' -> p = scanQuotedLiteral(source, p)
                    c == '(' -> { parenDepth++; p++ }
                    c == ')' -> { parenDepth = (parenDepth - 1).coerceAtLeast(0); p++ }
                    c == '[' -> { bracketDepth++; p++ }
                    c == ']' -> { bracketDepth = (bracketDepth - 1).coerceAtLeast(0); p++ }
                    c == '{' -> { braceDepth++; p++ }
                    topLevel && source.startsWith("if", p) && (p == 0 || !isIdentChar(source[p - 1]) && source[p - 1] != '.') &&
                        (p + 2 >= len || !isIdentChar(source[p + 2])) -> { pendingIfs++; p += 2 }
                    // At top level, a `}` closes the enclosing block, a `;` ends
                    // this statement unless an `else` of its `if` follows, and a newline
                    // ends a single-line statement unless such an `else` follows.
                    topLevel && c == ';' -> {
                        val afterElse = if (pendingIfs > 0) indexAfterElse(source, p + 1) else -1
                        if (afterElse < 0) return p + 1
                        pendingIfs--
                        p = afterElse
                    }
                    topLevel && c == '}' -> return p
                    c == '}' -> { braceDepth--; p++ }
                    // Newlines inside parens, brackets or braces do not end the statement, so a
                    // multi-line call argument stays in the body.
                    topLevel && c == '\n' -> {
                        val afterElse = if (pendingIfs > 0) indexAfterElse(source, p) else -1
                        if (afterElse < 0) return p
                        pendingIfs--
                        p = afterElse
                    }
                    else -> p++
                }
            }
            return len
        }

        /**
         * Script that captures the raw host bindings, removes the internal hooks
         * from `globalThis`, exposes non-writable wrappers (`seemaHttpGet`,
         * `seemaHttpPost`, `seemaHtmlSelect`, `seemaHtmlSelectFirst`, `seemaHttp`,
         * `seemaHtml`, `__seemaLoopTick`) and installs the `__seemaInvokeMethod`
         * invoker that calls `SeemaProvider[methodName]` and reports the outcome
         * through the captured resolve/reject hooks.
         */
        internal val HOST_NAMESPACE_SHIM: String = """
            (function() {
                const rawResolve = globalThis.__seemaResolve;
                const rawReject = globalThis.__seemaReject;
                const rawCheck = globalThis.__seemaCheckDeadline;
                const rawHttpGet = globalThis.seemaHttpGet;
                const rawHttpPost = globalThis.seemaHttpPost;
                const rawHtmlSelect = globalThis.seemaHtmlSelect;
                const rawHtmlSelectFirst = globalThis.seemaHtmlSelectFirst;
                const jsonParse = JSON.parse;
                const jsonStringify = JSON.stringify;

                delete globalThis.__seemaResolve;
                delete globalThis.__seemaReject;
                delete globalThis.__seemaCheckDeadline;

                let ticks = 0;
                const lockedLoopTick = function() {
                    if ((++ticks & 1023) === 0) {
                        rawCheck();
                    }
                };
                Object.defineProperty(globalThis, '__seemaLoopTick', {
                    value: lockedLoopTick,
                    writable: false,
                    configurable: false,
                    enumerable: false
                });

                const lockedHttpGet = function(url, headers) {
                    const serializedHeaders = typeof headers === 'string'
                        ? headers
                        : (headers ? jsonStringify(headers) : '');
                    return rawHttpGet(url, serializedHeaders);
                };
                const lockedHttpPost = function(url, body, headers) {
                    const serializedBody = typeof body === 'string' ? body : jsonStringify(body ?? '');
                    const serializedHeaders = typeof headers === 'string'
                        ? headers
                        : (headers ? jsonStringify(headers) : '');
                    return rawHttpPost(url, serializedBody, serializedHeaders);
                };
                const lockedHtmlSelect = function(html, selector) {
                    return rawHtmlSelect(html, selector);
                };
                const lockedHtmlSelectFirst = function(html, selector) {
                    return rawHtmlSelectFirst(html, selector);
                };

                Object.defineProperty(globalThis, 'seemaHttpGet', {
                    value: lockedHttpGet,
                    writable: false,
                    configurable: false
                });
                Object.defineProperty(globalThis, 'seemaHttpPost', {
                    value: lockedHttpPost,
                    writable: false,
                    configurable: false
                });
                Object.defineProperty(globalThis, 'seemaHtmlSelect', {
                    value: lockedHtmlSelect,
                    writable: false,
                    configurable: false
                });
                Object.defineProperty(globalThis, 'seemaHtmlSelectFirst', {
                    value: lockedHtmlSelectFirst,
                    writable: false,
                    configurable: false
                });

                Object.defineProperty(globalThis, 'seemaHttp', {
                    value: Object.freeze({
                        get: lockedHttpGet,
                        post: lockedHttpPost,
                    }),
                    writable: false,
                    configurable: false
                });
                Object.defineProperty(globalThis, 'seemaHtml', {
                    value: Object.freeze({
                        select: (html, selector) => jsonParse(lockedHtmlSelect(html, selector)),
                        selectFirst: (html, selector) => jsonParse(lockedHtmlSelectFirst(html, selector)),
                    }),
                    writable: false,
                    configurable: false
                });

                Object.defineProperty(globalThis, '__seemaInvokeMethod', {
                    value: function(methodName, argsJson) {
                        (async () => {
                            if (typeof globalThis.SeemaProvider !== 'object' || globalThis.SeemaProvider === null) {
                                throw new Error('globalThis.SeemaProvider is not defined');
                            }
                            const fn = globalThis.SeemaProvider[methodName];
                            if (typeof fn !== 'function') {
                                throw new Error('SeemaProvider.' + methodName + ' is not a function');
                            }
                            const args = jsonParse(argsJson);
                            const out = await fn.apply(globalThis.SeemaProvider, args);
                            rawResolve(jsonStringify(out === undefined ? null : out));
                        })().catch((err) => {
                            rawReject(String(err && err.message ? err.message : err));
                        });
                    },
                    writable: false,
                    configurable: false,
                    enumerable: false
                });
            })();
        """.trimIndent()

        /**
         * Parses a JSON object of headers into a map, keeping only primitive
         * values. Anything that is not a JSON object yields an empty map.
         */
        fun parseHeadersJson(headersJson: String?): Map<String, String> {
            // "null" and "undefined" are accepted as the textual forms of a missing headers value.
            val trimmed = headersJson?.trim()
            if (trimmed.isNullOrEmpty() || trimmed == "null" || trimmed == "undefined") {
                return emptyMap()
            }
            return try {
                val element = seemaJson.parseToJsonElement(trimmed)
                val obj = element as? JsonObject ?: return emptyMap()
                obj.entries.mapNotNull { (key, value) ->
                    val stringValue = (value as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null
                    key to stringValue
                }.toMap()
            } catch (e: Throwable) {
                emptyMap()
            }
        }

        /** Serializes up to [maxNodes] elements matching [cssSelector] as a JSON array. */
        fun selectHtmlNodesJson(html: String, cssSelector: String, maxNodes: Int = MAX_HTML_NODES): String {
            // Blank input returns an empty array without parsing.
            if (html.isBlank() || cssSelector.isBlank()) return "[]"
            val doc = Jsoup.parse(html)
            val matches = doc.select(cssSelector)
            // maxNodes is raised to at least 1, so 0 or a negative value still returns up to one
            // node. 350 matches with the default limit return 200.
            val limit = minOf(matches.size, maxNodes.coerceAtLeast(1))
            val nodes = buildJsonArray {
                for (i in 0 until limit) {
                    add(elementToJsonObject(matches[i]))
                }
            }
            return seemaJson.encodeToString(JsonArray.serializer(), nodes)
        }

        /** Returns the first match as a JSON object, or `null`. */
        fun selectFirstHtmlNodeJson(html: String, cssSelector: String): String {
            // The literal "null" is valid JSON, so the shim's JSON.parse turns it into a
            // JavaScript null.
            if (html.isBlank() || cssSelector.isBlank()) return "null"
            val doc = Jsoup.parse(html)
            val match = doc.selectFirst(cssSelector) ?: return "null"
            return seemaJson.encodeToString(JsonObject.serializer(), elementToJsonObject(match))
        }

        private fun elementToJsonObject(element: Element): JsonObject =
            buildJsonObject {
                // Each node is serialized as its text(), its inner HTML and all of its attributes
                // as string pairs.
                put("text", element.text())
                put("html", element.html())
                put("attrs", buildJsonObject {
                    for (attr in element.attributes()) {
                        put(attr.key, attr.value)
                    }
                })
            }
    }
}
