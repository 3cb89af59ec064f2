/*
 * Being an IOException, it is caught by IOException handlers.
 */
package com.evnovia.app.core.player.engine

import java.io.IOException

class StreamSecurityException(
    message: String,
    cause: Throwable? = null
) : IOException(message, cause)
