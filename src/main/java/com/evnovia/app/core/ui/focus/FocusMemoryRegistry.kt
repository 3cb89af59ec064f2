/*
 * Remembers, per navigation scope, the last focused item key and index in two separate in-memory
 * maps. Writes with a blank scope, a blank key or a negative index are ignored.
 */
package com.evnovia.app.core.ui.focus

/**
 * Process-local focus memory for D-pad / remote navigation.
 */
class FocusMemoryRegistry {
    private val keyByScope = mutableMapOf<String, String>()
    /**
     * Key and index are stored independently, so a scope can hold one without the other.
     */
    private val indexByScope = mutableMapOf<String, Int>()

    fun recordFocus(scopeKey: String, itemKey: String) {
        if (scopeKey.isBlank() || itemKey.isBlank()) return
        keyByScope[scopeKey] = itemKey
    }

    fun lastFocusedKey(scopeKey: String): String? = keyByScope[scopeKey]

    fun recordIndex(scopeKey: String, index: Int) {
        if (scopeKey.isBlank() || index < 0) return
        indexByScope[scopeKey] = index
    }

    /**
     * A scope with no recorded index returns defaultIndex, which is 0 when omitted.
     */
    fun lastFocusedIndex(scopeKey: String, defaultIndex: Int = 0): Int =
        indexByScope[scopeKey] ?: defaultIndex

    fun clearScope(scopeKey: String) {
        keyByScope.remove(scopeKey)
        indexByScope.remove(scopeKey)
    }

    fun clearAll() {
        keyByScope.clear()
        indexByScope.clear()
    }
}
