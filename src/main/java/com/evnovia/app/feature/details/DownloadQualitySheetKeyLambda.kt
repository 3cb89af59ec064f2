/*
 * Binds a list to an index-and-item key function, so keys can be looked up by index alone.
 */
package com.evnovia.app.feature.details

private class DownloadQualitySheetKeyLambda(
    private val key: (index: Int, item: Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
