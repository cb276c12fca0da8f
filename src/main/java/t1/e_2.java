package t1;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import r1.h_2;
import r1.w_2;

import z1.f_2;

/**
 * Connection to the client telemetry service; the options are passed
 * in the connection {@link Bundle}.
 */
public final class e_2 extends h_2 {

    private final w_2 I;

    @Override
    protected final String D() {
        // Must match the descriptor passed to queryLocalInterface in r().
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override
    protected final boolean H() {
        return true;
    }

    @Override
    protected final String E() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    protected final Bundle z() {
        // The options given to the constructor supply the connection Bundle.
        return this.I.d();
    }

    // Version number reported by this client.
    @Override
    public final int h() {
        return 203400000;
    }

    @Override
    public final o1.c_2[] u() {
        return f_2.b;
    }

    @Override
    protected final IInterface r(IBinder binder) {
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
                service = (a_2) facade;
            } else {
                a_2 stub = new a_2(binder);
                service = stub;
            }
        }
        return service;
    }

    public e_2(Context context, Looper looper, r1.e_2 valid, w_2 options, q1.c_2 factory, q1.h_2 callbacks) {
        super(context, looper, 270, valid, factory, callbacks);
        // z() calls d() on this field, so options must not be null by then.
        this.I = options;
    }
}
