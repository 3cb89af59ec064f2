package com.evnovia.app.core.downloads

import android.content.Context
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import com.evnovia.app.core.player.engine.SeemaPlayerHttpFactory

/**
 * The download manager's upstream: each request goes through the player's safe HTTP stack with the
 * headers that [headerResolver] gives for its URI when it opens, so headers registered after the
 * manager was built still apply.
 */
@UnstableApi
class DynamicHeaderMedia3DataSource(
    private val context: Context,
    private val playerHttpFactory: SeemaPlayerHttpFactory,
    private val headerResolver: (Uri) -> Map<String, String>,
) : DataSource {
    private val transferListeners = mutableListOf<TransferListener>()
    private var upstream: DataSource? = null

    override fun addTransferListener(transferListener: TransferListener) {
        transferListeners += transferListener
    }

    override fun open(dataSpec: DataSpec): Long {
        val source = playerHttpFactory.createDataSourceFactory(context, headerResolver(dataSpec.uri)).createDataSource()
        transferListeners.forEach(source::addTransferListener)
        upstream = source
        return source.open(dataSpec)
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
        upstream?.read(buffer, offset, length) ?: C.RESULT_END_OF_INPUT

    override fun getUri(): Uri? = upstream?.uri

    override fun getResponseHeaders(): Map<String, List<String>> = upstream?.responseHeaders.orEmpty()

    override fun close() {
        try {
            upstream?.close()
        } finally {
            upstream = null
        }
    }
}
