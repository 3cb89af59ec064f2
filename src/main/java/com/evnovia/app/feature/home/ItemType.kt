package com.evnovia.app.feature.home

private class ItemType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    // Every item shares the same (null) content type; the item is still read.
    override fun invoke(index: Int): Any? {
        // An out-of-range index still throws here, as the key and span lookups do.
        items[index]
        return null
    }
}
