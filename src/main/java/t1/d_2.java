package t1;

import J1.j_2;

import android.content.Context;

import app.availability.f_2;

import r1.t_2;
import r1.v_2;
import r1.w_2;

/**
 * Client for the client telemetry API.
 */
public final class d_2 extends f_2 implements v_2 {

    /**
     * Always 0; b_2 reads it each time it runs.
     */
    public static final int n;
    private static final p1.a_2.g_2 k;
    private static final p1.a_2.a_3 l;
    private static final p1.a_2 m;

    static {
        n = 0;
        k = new p1.a_2.g_2<>();
        l = new c_2();
        // Built once in the static block and shared by every instance made through the
        // constructor.
        m = new p1.a_2<>("ClientTelemetry.API", l, k);
    }

    public d_2(Context context, w_2 options) {
        super(context, m, options, f_2.a_2.c);
    }

    /**
     * Sends the given data to the telemetry service.
     *
     * @param request the data to send
     * @return a task that tracks this request.
     */
    @Override
    public final j_2<Void> a(t_2 request) {
        // Each call builds a new call object that runs b_2 with this request; the task returned by
        // super.d tracks that call.
        com.google.android.gms.common.api.internal.e_2.a_2 builder = com.google.android.gms.common.api.internal.e_2.a();
        builder.d(z1.f_2.a);
        builder.c(false);

        builder.b(new b_2(request));
        return super.d(builder.a());
    }
}
