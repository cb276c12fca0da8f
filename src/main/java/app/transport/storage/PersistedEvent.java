package app.transport.storage;

import Z0.o_2;

import com.google.auto.value.AutoValue;

/**
 * AutoValue generates the concrete subclass, with equals, hashCode and toString over the declared
 * getters.
 */
@AutoValue
public abstract class PersistedEvent {
    public abstract Z0.i_2 getPayload();

    public abstract long getEventMillis();

    public abstract o_2 getTransportContext();

    public static PersistedEvent create(long id, o_2 transportContext, Z0.i_2 payload) {
        return new AutoValue_PersistedEvent(payload, id, transportContext);
    }
}
