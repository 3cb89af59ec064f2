/*
 * An empty class with no fields, methods or behaviour of its own.
 */
package com.evnovia.app;

public final class SeemaApplication_ComponentTreeDeps {
}
