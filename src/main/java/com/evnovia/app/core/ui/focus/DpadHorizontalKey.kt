/*
 * Names the two horizontal D-pad directions used by rail navigation.
 */
package com.evnovia.app.core.ui.focus

enum class DpadHorizontalKey { Left, Right }
