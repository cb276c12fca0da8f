package app.transport.storage;

import android.content.Context;

import b1.b_2;
import b1.d_2;

import Q3.a_2;

/**
 * Supplies the package name on each get(). It reads the Context from the wrapped provider at call
 * time and caches nothing.
 */
public final class PackageNameProvider implements b_2<String> {
    private final a_2<Context> contextProvider;

    public PackageNameProvider(a_2<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    public static PackageNameProvider create(a_2<Context> contextProvider) {
        return new PackageNameProvider(contextProvider);
    }

    public static String providePackageName(Context context) {
        return (String) d_2.c(StorageModule.packageName(context), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public String get() {
        return providePackageName((Context) this.contextProvider.get());
    }
}
