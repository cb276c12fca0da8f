/*
 * Declares flushing, delayed scheduling with a callback, and a response getter.
 */
package app.transport.storage;

public interface TransportScheduler {
    void flush();

    void schedule(long delay, c1.c_2.b_2 callback, String workSpecId);

    c1.a_2 getTransportResponse();
}
