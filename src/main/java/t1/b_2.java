package t1;

import J1.k_2;

import q1.i_2;

import r1.t_2;

/**
 * Remote call that passes the stored data to the telemetry service
 * and completes the task without a result.
 */
public final class b_2 implements i_2 {
    public final t_2 a;

    public b_2(t_2 request) {
        this.a = request;
    }

    @Override
    public final void a(Object o, Object o1) {
        // The casts fail if the caller passes anything other than e_2 and k_2.
        e_2 client = (e_2) o;
        k_2 taskSource = (k_2) o1;
        int n = d_2.n;
        ((a_2) client.C())
                .R(a);

        // The task completes with no result as soon as R returns; an exception from R leaves it
        // uncompleted.
        taskSource.c((Void) null);
    }
}
