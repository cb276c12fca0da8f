package app.transport.storage;

import Z0.o_2;

import java.io.Closeable;

/**
 * Closeable, so whoever opens a store must close it when done with it.
 */
public interface EventStore extends Closeable {
    Iterable<PersistedEvent> loadBatch(o_2 context);

    void recordNextCallTime(o_2 context, long when);

    Iterable<o_2> loadActiveContexts();

    boolean hasPendingEvents(o_2 context);

    int cleanUp();

    void deleteEvents(Iterable<PersistedEvent> events);

    void recordFailure(Iterable<PersistedEvent> events);

    PersistedEvent persist(o_2 transportContext, Z0.i_2 eventInternal);

    long getNextCallTime(o_2 transportContext);
}
