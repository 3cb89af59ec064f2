package com.evnovia.app.feature.details

private class DownloadQualitySheetPlaceholderLambda(
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws rather than returning null.
     */
    override fun invoke(index: Int): Any? {
        // The item is read for its index check only; no content type is given.
        items[index]
        return null
    }
}
