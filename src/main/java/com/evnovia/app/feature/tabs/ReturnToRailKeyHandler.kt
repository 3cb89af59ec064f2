package com.evnovia.app.feature.tabs

import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.evnovia.app.core.designsystem.SeemaStrings
import com.evnovia.app.core.ui.focus.RailBridgeAction
import com.evnovia.app.core.ui.focus.RailNavigationDirection

/**
 * On key down, returns focus to the rail when the D-pad key leaves the content's start edge
 * for the current layout direction.
 */
internal class ReturnToRailKeyHandler(
  private val strings: SeemaStrings,
  private val onReturnToRail: () -> Unit
) : (KeyEvent) -> Boolean {
  /**
   * Returns true only when the event is consumed by moving focus to the rail.
   */
  override fun invoke(ke: KeyEvent): Boolean {
	// Key up and other event types are never consumed.
	if (ke.type != KeyEventType.KeyDown) return false
	// Keys with no rail direction pass through unhandled.
	val direction = RailNavigationDirection.mapComposeKey(ke.key)
		?: return false
	// RTL layouts flip which direction leaves the start edge.
	return if (
		RailNavigationDirection.fromContentStartEdge(
			key = direction,
			isRtl = strings.language.isRtl,
		) == RailBridgeAction.ReturnToRail
	) {
		onReturnToRail()
		true
	} else {
		false
	}
  }
}
