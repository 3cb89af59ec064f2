package com.evnovia.app.feature.details

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import com.evnovia.app.core.provider.net.ProviderUrlPolicy

// Opens a validated HTTPS trailer URL in a Custom Tab, falling back to a plain VIEW intent.
internal fun launchHttpsTrailerSafely(context: Context, httpsUrl: String) {
    // A URL that fails validation throws, becomes null, and nothing is opened.
    runCatching {
        ProviderUrlPolicy.PRODUCTION.validateUrl(httpsUrl, false).toString()
    }.getOrNull()?.let { safe ->
        val uri = Uri.parse(safe)
        if (runCatching { CustomTabsIntent.Builder().build().launchUrl(context, uri) }.isSuccess) {
            return
        }
        // NEW_TASK lets a non-Activity context start it; a failure here is ignored.
        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }
}
