package com.evnovia.app.core.provider.adapters

// Access-ordered map that drops the least recently used entry once it holds more than 512.
class M3uChannelHeaders internal constructor() : LinkedHashMap<String, Map<String, String>>(64, 0.75f, true) {
    /**
     * Runs after every insert, capping size at 512; reads also refresh recency.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Map<String, String>>?): Boolean =
        size > 512
}
