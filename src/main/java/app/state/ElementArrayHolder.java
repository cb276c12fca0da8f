/*
 * Keeps a private array of shared-flow slots that subclasses read through getElements.
 */
package app.state;

public abstract class ElementArrayHolder<S extends kotlinx.coroutines.flow.internal.AbstractSharedFlowSlot<?>> {
  private S[] elements;

  protected final S[] getElements() {
    return this.elements;
  }
}
