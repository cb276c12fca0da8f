/*
 * Declares a Closeable store of PersistedEvent records keyed by TransportContext: persisting an
 * event returns its record, batches are loaded and deleted as Iterables, failures are recorded per
 * event, and a next-call time is stored and read per context.
 */
package app.transport.storage;

import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;

import java.io.Closeable;

public interface EventStore extends Closeable {
    Iterable<PersistedEvent> loadBatch(TransportContext context);

    void recordNextCallTime(TransportContext context, long when);

    Iterable<TransportContext> loadActiveContexts();

    boolean hasPendingEvents(TransportContext context);

    int cleanUp();

    void deleteEvents(Iterable<PersistedEvent> events);

    void recordFailure(Iterable<PersistedEvent> events);

    PersistedEvent persist(TransportContext transportContext, EventInternal eventInternal);

    long getNextCallTime(TransportContext transportContext);
}
