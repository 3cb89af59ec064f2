package com.evnovia.app.core.cs3

import com.elvarex.cloudstream3.HomePageResponse
import com.elvarex.cloudstream3.MainPageData
import com.elvarex.cloudstream3.MainPageRequest

/**
 * Fetches one page of the given main-page section from the wrapped API. Throws on error.
 */
internal suspend fun Cs3MainApiAdapter.fetchHomePage(page: Int, mp: MainPageData): HomePageResponse? = mainApi.getMainPage(page, MainPageRequest(mp.name, mp.data, mp.horizontalImages))
