package com.evnovia.app

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.evnovia.app.core.updater.AppUpdateViewModel
import com.evnovia.app.feature.auth.AuthViewModel
import com.evnovia.app.feature.details.DetailsViewModel
import com.evnovia.app.feature.home.HomeViewModel
import com.evnovia.app.feature.player.PlayerViewModel
import com.evnovia.app.feature.search.SearchViewModel
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory
import dagger.hilt.android.internal.managers.SavedStateHandleHolder
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The Hilt graph as the app joins it: the application from the manifest, and the view models the shell asks for. */
@RunWith(RobolectricTestRunner::class)
class SeemaApplicationTest {
    @Test
    fun theApplicationIsInjectedAndEveryHiltViewModelComesFromItsGraph() {
        val app = ApplicationProvider.getApplicationContext<SeemaApplication>()
        val singleton = app.generatedComponent() as SeemaApplication_HiltComponents.SingletonC
        // onCreate ran on injected fields; the graph hands out its singletons again.
        val again = SeemaApplication().also { singleton.injectSeemaApplication(it) }
        assertSame(app.releaseUpdater, again.releaseUpdater)
        assertSame(app.providerDnsResolver, again.providerDnsResolver)

        // An activity's view models, as Hilt's default factory makes them: the keys and the view-model
        // component of the activity component, under the activity-retained one.
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val activity = controller.get()
        val retained = singleton.retainedComponentBuilder()
            .savedStateHandleHolder(SavedStateHandleHolder(activity.defaultViewModelCreationExtras)).build()
        val component = (retained as SeemaApplication_HiltComponents.ActivityRetainedC)
            .activityComponentBuilder().activity(activity).build() as SeemaApplication_HiltComponents.ActivityC
        val factory = HiltViewModelFactory(component.viewModelKeys, activity.defaultViewModelProviderFactory, component.viewModelComponentBuilder)
        val provider = ViewModelProvider.create(activity.viewModelStore, factory, activity.defaultViewModelCreationExtras)
        listOf(
            SeemaAppViewModel::class, AuthViewModel::class, AppUpdateViewModel::class, HomeViewModel::class,
            SearchViewModel::class, DetailsViewModel::class, PlayerViewModel::class,
        ).forEach { provider[it] }
        controller.destroy()
    }
}
