/*
 * Defines storage for search query history that callers observe through a flow and change by
 * adding, removing or clearing queries; snapshot returns an empty list and cloud merging does
 * nothing unless an implementation overrides them.
 */
package com.evnovia.app.feature.search

import kotlinx.coroutines.flow.Flow

interface SearchHistoryStorage {
    val historyFlow: Flow<List<String>>
    suspend fun snapshot(): List<String> = emptyList()

    suspend fun mergeFromCloud(cloudQueries: List<String>) {}

    suspend fun addQuery(query: String)
    suspend fun removeQuery(query: String)
    suspend fun clearAll()
}
