package t1;

import android.os.RemoteException;

import com.google.android.gms.tasks.TaskCompletionSource;

import com.google.android.gms.common.api.internal.RemoteCall;

import com.google.android.gms.common.internal.TelemetryData;

/**
 * Remote call that passes the stored data to the telemetry service
 * and completes the task without a result.
 */
public final class b_2 implements RemoteCall {
    public final TelemetryData request;

    public b_2(TelemetryData request) {
        this.request = request;
    }

    @Override
    public final void accept(Object o, Object o1) throws RemoteException {
        // The casts fail if the caller passes anything other than e_2 and TaskCompletionSource.
        e_2 client = (e_2) o;
        TaskCompletionSource taskSource = (TaskCompletionSource) o1;
        ((a_2) client.getService())
                .R(request);

        // The task completes with no result as soon as R returns; an exception from R leaves it
        // uncompleted.
        taskSource.setResult(null);
    }
}
