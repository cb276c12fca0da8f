/*
 * Creates a DatabaseHelper from three injected providers: a Context, a database name and an
 * Integer schema version. create only stores the providers, newInstance builds a helper from plain
 * values, and get reads each provider at call time and passes the results to newInstance. How
 * often those values change is therefore up to whoever supplies the providers.
 */
package app.transport.storage;

import android.content.Context;

import com.google.android.datatransport.runtime.dagger.internal.Factory;

import javax.inject.Provider;

public final class ContextStringIntFactory implements Factory<DatabaseHelper> {
    private final Provider<Context> contextProvider;
    private final Provider<String> databaseNameProvider;
    private final Provider<Integer> schemaVersionProvider;

    public ContextStringIntFactory(Provider<Context> contextProvider, Provider<String> databaseNameProvider, Provider<Integer> schemaVersionProvider) {
        this.contextProvider = contextProvider;
        this.databaseNameProvider = databaseNameProvider;
        this.schemaVersionProvider = schemaVersionProvider;
    }

    /**
     * Holds the providers without calling them; nothing is read from them until get runs.
     */
    public static ContextStringIntFactory create(Provider<Context> contextProvider, Provider<String> databaseNameProvider, Provider<Integer> schemaVersionProvider) {
        return new ContextStringIntFactory(contextProvider, databaseNameProvider, schemaVersionProvider);
    }

    /**
     * Usable without providers; it takes the schema version already unboxed as an int.
     */
    public static DatabaseHelper newInstance(Context context, String databaseName, int schemaVersion) {
        return new DatabaseHelper(context, databaseName, schemaVersion);
    }

    @Override
    public DatabaseHelper get() {
        // Builds a new DatabaseHelper on every call from the providers' current values, so nothing
        // is cached here. A null Integer from schemaVersionProvider throws on unboxing.
        return newInstance(this.contextProvider.get(), this.databaseNameProvider.get(), this.schemaVersionProvider.get());
    }
}
