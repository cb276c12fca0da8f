/*
 * Supplies the package name string for a Context through StorageModule.packageName; get pulls the
 * Context from its provider on every call and hands it to providePackageName.
 */
package app.transport.storage;

import android.content.Context;

import com.google.android.datatransport.runtime.dagger.internal.Factory;
import com.google.android.datatransport.runtime.dagger.internal.Preconditions;

import javax.inject.Provider;

public final class PackageNameProvider implements Factory<String> {
    private final Provider<Context> contextProvider;

    public PackageNameProvider(Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    public static PackageNameProvider create(Provider<Context> contextProvider) {
        return new PackageNameProvider(contextProvider);
    }

    public static String providePackageName(Context context) {
        // A null result throws NullPointerException with this message instead of reaching the
        // caller.
        return Preconditions.checkNotNull(StorageModule.packageName(context), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public String get() {
        return providePackageName(this.contextProvider.get());
    }
}
