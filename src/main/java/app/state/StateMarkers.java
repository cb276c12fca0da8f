/*
 * Provides three shared Symbol constants, named NULL, UNINITIALIZED and DONE, for use as distinct
 * marker values.
 */
package app.state;

import kotlinx.coroutines.internal.Symbol;

public final class StateMarkers {
  public static final Symbol NULL_MARKER = new Symbol("NULL");
  public static final Symbol UNINITIALIZED_MARKER = new Symbol("UNINITIALIZED");
  public static final Symbol DONE_MARKER = new Symbol("DONE");
}
