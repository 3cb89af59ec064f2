/*
 * Chooses between a single grid and one row per source.
 */
package com.evnovia.app.feature.search

enum class SearchViewMode { GRID, ROWS_BY_SOURCE }
