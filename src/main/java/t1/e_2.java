package t1;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;

import com.google.android.gms.internal.base.zaf;

/**
 * Connection to the client telemetry service; the options are passed
 * in the connection {@link Bundle}.
 */
public final class e_2 extends GmsClient {

    private final TelemetryLoggingOptions options;

    @Override
    protected final String getServiceDescriptor() {
        // Must match the descriptor passed to queryLocalInterface in createServiceInterface().
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override
    protected final boolean getUseDynamicLookup() {
        return true;
    }

    @Override
    protected final String getStartServiceAction() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    protected final Bundle getGetServiceRequestExtraArgs() {
        // The options given to the constructor supply the connection Bundle.
        return this.options.zaa();
    }

    // Version number reported by this client.
    @Override
    public final int getMinApkVersion() {
        return 203400000;
    }

    @Override
    public final Feature[] getApiFeatures() {
        return zaf.zab;
    }

    @Override
    protected final IInterface createServiceInterface(IBinder binder) {
        IInterface service;
        // A null binder yields a null service.
        if (binder == null) {
            service = null;
        } else {
            // queryLocalInterface returns non-null only for a binder in the same process that
            // carries this descriptor.
            IInterface facade = binder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
            // Use the local implementation when present, otherwise wrap the binder in a proxy.
            if (facade instanceof a_2) {
                service = facade;
            } else {
                service = new a_2(binder);
            }
        }
        return service;
    }

    public e_2(Context context, Looper looper, ClientSettings clientSettings, TelemetryLoggingOptions options, ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener connectionFailedListener) {
        super(context, looper, 270, clientSettings, connectionCallbacks, connectionFailedListener);
        // getGetServiceRequestExtraArgs() calls zaa() on this field, so options must not be null by
        // then.
        this.options = options;
    }
}
