/*
 * Converts the value produced by evaluating the host namespace shim through the engine's
 * registered type converters, targeting Any?.
 */
package com.evnovia.app.core.provider.adapters

import com.dokar.quickjs.QuickJs
import com.dokar.quickjs.converter.typeOfInstance
import kotlin.reflect.typeOf

internal class ShimResultConverter(
    private val quickJs: QuickJs,
) : (Any) -> Any? {
  override fun invoke(it: Any): Any?
  {
      return quickJs.typeConverters.convert(it, typeOfInstance(quickJs.typeConverters, it), typeOf<Any?>())
  }
}
