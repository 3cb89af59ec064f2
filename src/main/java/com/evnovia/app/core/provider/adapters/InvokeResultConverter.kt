/*
 * Converts the value returned by the generated method-invocation evaluation through the engine's
 * registered type converters, targeting Any?.
 */
package com.evnovia.app.core.provider.adapters

import com.dokar.quickjs.QuickJs
import com.dokar.quickjs.converter.typeOfInstance
import kotlin.reflect.typeOf

internal class InvokeResultConverter(
    private val quickJs: QuickJs,
) : (Any) -> Any? {
  override fun invoke(it: Any): Any?
  {
      return quickJs.typeConverters.convert(it, typeOfInstance(quickJs.typeConverters, it), typeOf<Any?>())
  }
}
