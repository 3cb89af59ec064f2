/*
 * Declares the contract for turning a plugin file plus its managed source description into a
 * Cs3LoadedPlugin and for releasing it again; loading can fail with I/O or reflection exceptions.
 */
package com.evnovia.app.core.cs3

import com.evnovia.app.core.bootstrap.PublicManagedSourceDto
import java.io.File
import java.io.IOException
import java.lang.reflect.InvocationTargetException

interface Cs3DexLoader {
    @Throws(
        IOException::class,
        ClassNotFoundException::class,
        IllegalAccessException::class,
        InstantiationException::class,
        NoSuchMethodException::class,
        InvocationTargetException::class,
    )
    fun loadPlugin(
        cs3File: File,
        source: PublicManagedSourceDto,
    ): Cs3LoadedPlugin

    fun unloadPlugin(loaded: Cs3LoadedPlugin)
}
