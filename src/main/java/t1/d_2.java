package t1;

import com.google.android.gms.tasks.Task;

import android.content.Context;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.internal.base.zaf;

import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.common.internal.TelemetryLoggingClient;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;

/**
 * Client for the client telemetry API.
 */
public final class d_2 extends GoogleApi<TelemetryLoggingOptions> implements TelemetryLoggingClient {

    /**
     * Always 0.
     */
    public static final int n;
    private static final Api.ClientKey CLIENT_KEY;
    private static final Api.AbstractClientBuilder CLIENT_BUILDER;
    private static final Api API;

    static {
        n = 0;
        CLIENT_KEY = new Api.ClientKey<>();
        CLIENT_BUILDER = new c_2();
        // Built once in the static block and shared by every instance made through the
        // constructor.
        API = new Api<>("ClientTelemetry.API", CLIENT_BUILDER, CLIENT_KEY);
    }

    public d_2(Context context, TelemetryLoggingOptions options) {
        super(context, API, options, GoogleApi.Settings.DEFAULT_SETTINGS);
    }

    /**
     * Sends the given data to the telemetry service.
     *
     * @param request the data to send
     * @return a task that tracks this request.
     */
    @Override
    public final Task<Void> log(TelemetryData request) {
        // Each call builds a new call object that runs b_2 with this request; the task returned by
        // doBestEffortWrite tracks that call.
        TaskApiCall.Builder builder = TaskApiCall.builder();
        builder.setFeatures(zaf.zaa);
        builder.setAutoResolveMissingFeatures(false);

        builder.run(new b_2(request));
        return super.doBestEffortWrite(builder.build());
    }
}
