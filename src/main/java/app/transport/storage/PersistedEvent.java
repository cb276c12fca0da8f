/*
 * Immutable record pairing a stored id and its TransportContext with the event payload; AutoValue
 * generates the implementation.
 */
package app.transport.storage;

import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;

import com.google.auto.value.AutoValue;

@AutoValue
public abstract class PersistedEvent {
    public abstract EventInternal getPayload();

    public abstract long getId();

    public abstract TransportContext getTransportContext();

    public static PersistedEvent create(long id, TransportContext transportContext, EventInternal payload) {
        // AutoValue's constructor follows the getter order, payload then id then context, not the
        // parameter order of create.
        return new AutoValue_PersistedEvent(payload, id, transportContext);
    }
}
