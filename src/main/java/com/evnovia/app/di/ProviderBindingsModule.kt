/*
 * Maps eight storage, gateway and loader interfaces to one concrete class each, so that code
 * asking Dagger for an interface receives the matching implementation. Each @Binds method has no
 * body and Dagger generates the wiring; @Singleton makes every binding share one instance per
 * component, and each implementation type must itself be obtainable from the graph.
 */
package com.evnovia.app.di

import com.evnovia.app.core.catalog.CanonicalMediaRemoteGateway
import com.evnovia.app.core.catalog.SupabaseCanonicalMediaRemoteGateway
import com.evnovia.app.core.cs3.AndroidCs3DexLoader
import com.evnovia.app.core.cs3.Cs3DexLoader
import com.evnovia.app.core.player.subtitles.SubtitleStylePreferences
import com.evnovia.app.core.player.subtitles.SubtitleStyleStorage
import com.evnovia.app.core.preferences.PlaybackQualityPreferences
import com.evnovia.app.core.preferences.PlaybackQualityStorage
import com.evnovia.app.core.provider.net.DataStoreSafeModeStorage
import com.evnovia.app.core.provider.net.DohPresetStorage
import com.evnovia.app.core.provider.net.DohPresetStore
import com.evnovia.app.core.provider.net.SafeModeStorage
import com.evnovia.app.core.provider.registry.BindingRemoteGateway
import com.evnovia.app.core.provider.registry.SupabaseBindingRemoteGateway
import com.evnovia.app.feature.search.SearchHistoryStorage
import com.evnovia.app.feature.search.SearchHistoryStore

import dagger.Binds
import dagger.Module

import javax.inject.Singleton

@Module
abstract class ProviderBindingsModule {

    /**
     * ProviderModule builds BindingCacheRepository on the instance bound here, so changing the
     * implementation changes what that cache fetches from.
     */
    @Binds
    @Singleton
    abstract fun bindBindingRemoteGateway(
        impl: SupabaseBindingRemoteGateway,
    ): BindingRemoteGateway

    @Binds
    @Singleton
    abstract fun bindSubtitleStyleStorage(
        impl: SubtitleStylePreferences,
    ): SubtitleStyleStorage

    @Binds
    @Singleton
    abstract fun bindDohPresetStorage(
        impl: DohPresetStore,
    ): DohPresetStorage

    /**
     * SafeModeManager in ProviderModule is built on this storage, so replacing the implementation
     * changes where its state is kept.
     */
    @Binds
    @Singleton
    abstract fun bindSafeModeStorage(
        impl: DataStoreSafeModeStorage,
    ): SafeModeStorage

    @Binds
    @Singleton
    abstract fun bindCs3DexLoader(
        impl: AndroidCs3DexLoader,
    ): Cs3DexLoader

    @Binds
    @Singleton
    abstract fun bindPlaybackQualityStorage(
        impl: PlaybackQualityPreferences,
    ): PlaybackQualityStorage

    @Binds
    @Singleton
    abstract fun bindSearchHistoryStorage(
        impl: SearchHistoryStore,
    ): SearchHistoryStorage

    @Binds
    @Singleton
    abstract fun bindCanonicalMediaRemoteGateway(
        impl: SupabaseCanonicalMediaRemoteGateway,
    ): CanonicalMediaRemoteGateway
}
