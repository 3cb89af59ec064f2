/*
 * A key function that ignores its item and always returns null.
 */
package com.evnovia.app.feature.details

internal object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
