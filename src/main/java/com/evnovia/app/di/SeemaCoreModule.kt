/*
 * Four @Binds methods attach DataStore- and Supabase-backed implementations for bootstrap caching,
 * bootstrap fetching, guest state and guest sync; @Singleton keeps one instance of each per
 * component.
 */
package com.evnovia.app.di

import com.evnovia.app.core.auth.GuestStateStorage
import com.evnovia.app.core.auth.GuestStateStore
import com.evnovia.app.core.auth.GuestSyncRemoteGateway
import com.evnovia.app.core.auth.SupabaseGuestSyncRemoteGateway
import com.evnovia.app.core.bootstrap.BootstrapCacheStore
import com.evnovia.app.core.bootstrap.BootstrapRemoteDataSource
import com.evnovia.app.core.bootstrap.DataStoreBootstrapCacheStore
import com.evnovia.app.core.bootstrap.SupabaseBootstrapRemoteDataSource

import dagger.Binds
import dagger.Module

import javax.inject.Singleton

/**
 * Binds the concrete persistence and remote implementations in `core` to
 * their interfaces.
 */
@Module
abstract class SeemaCoreModule {

    /**
     * Callers of BootstrapCacheStore get the DataStore implementation, and the singleton scope
     * keeps every reader on one instance.
     */
    @Binds
    @Singleton
    abstract fun bindBootstrapCacheStore(
        impl: DataStoreBootstrapCacheStore,
    ): BootstrapCacheStore

    @Binds
    @Singleton
    abstract fun bindBootstrapRemoteDataSource(
        impl: SupabaseBootstrapRemoteDataSource,
    ): BootstrapRemoteDataSource

    /**
     * GuestStateStore is bound under the interface GuestStateStorage; the near-identical names are
     * easy to swap in the wrong direction.
     */
    @Binds
    @Singleton
    abstract fun bindGuestStateStorage(
        impl: GuestStateStore,
    ): GuestStateStorage

    @Binds
    @Singleton
    abstract fun bindGuestSyncRemoteGateway(
        impl: SupabaseGuestSyncRemoteGateway,
    ): GuestSyncRemoteGateway
}
