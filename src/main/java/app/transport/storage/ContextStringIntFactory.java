package app.transport.storage;

import android.content.Context;

import Q3.a_2;

import b1.b_2;

public final class ContextStringIntFactory implements b_2<DatabaseHelper> {
    private final a_2<Context> contextProvider;
    private final a_2<String> tString;
    private final a_2<Integer> tInt;

    public ContextStringIntFactory(a_2<Context> contextProvider, a_2<String> tString, a_2<Integer> tInt) {
        this.contextProvider = contextProvider;
        this.tString = tString;
        this.tInt = tInt;
    }

    public static ContextStringIntFactory create(a_2<Context> contextProvider, a_2<String> tString, a_2<Integer> tInt) {
        return new ContextStringIntFactory(contextProvider, tString, tInt);
    }

    public static DatabaseHelper newInstance(Context context, String str, int i) {
        return new DatabaseHelper(context, str, i);
    }

    @Override
    public DatabaseHelper get() {
        // Builds a new DatabaseHelper on every call from the providers' current values, so nothing
        // is cached here. A null Integer from tInt throws on unboxing.
        return newInstance((Context) this.contextProvider.get(), (String) this.tString.get(), ((Integer) this.tInt.get()).intValue());
    }
}
