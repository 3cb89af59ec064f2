/*
 * Lists the three states a circuit breaker can be in.
 */
package com.evnovia.app.core.provider.net

enum class CircuitState {
    CLOSED,
    OPEN,
    HALF_OPEN,
}
