/*
 * Result of a horizontal D-pad press at the rail and content boundary.
 */
package com.evnovia.app.core.ui.focus

enum class RailBridgeAction { EnterContent, ReturnToRail, None }
