/*
 * Holds a runtime snapshot; the defaults describe an uninitialized runtime with no error.
 */
package com.evnovia.app.core.cs3

data class Cs3RuntimeStatus(
    val initialized: Boolean = false,
    val builtinExtractorCount: Int = 0,
    val libraryApiVersion: Int = 1,
    val lastError: String? = null
)
