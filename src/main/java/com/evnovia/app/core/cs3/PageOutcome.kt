package com.evnovia.app.core.cs3

import com.elvarex.cloudstream3.HomePageResponse
import com.elvarex.cloudstream3.MainPageData

/** Result of loading one main page; [error] is set when the load failed. */
data class PageOutcome(
    val index: Int,
    val mp: MainPageData,
    val response: HomePageResponse?,
    val error: Throwable? = null,
)
