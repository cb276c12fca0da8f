package app.state;

import app.internal.Sentinel;

/**
 * Each marker is a single shared instance, so markers are compared by reference.
 */
public final class StateMarkers {
  public static final Sentinel NULL_MARKER = new Sentinel("NULL");
  public static final Sentinel UNINITIALIZED_MARKER = new Sentinel("UNINITIALIZED");
  public static final Sentinel DONE_MARKER = new Sentinel("DONE");
}
