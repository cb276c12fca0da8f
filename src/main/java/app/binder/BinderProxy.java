/*
 * A client-side binder base that holds a remote IBinder and its interface descriptor. Subclasses
 * build each request with obtainRequest and send it through transact.
 */
package app.binder;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class BinderProxy implements IInterface {

    private final IBinder binder;
    private final String descriptor;

    protected BinderProxy(IBinder binder, String descriptor) {
        this.binder = binder;
        this.descriptor = descriptor;
    }

    @Override
    public final IBinder asBinder() {
        return binder;
    }

    /**
     * Sends data synchronously, and readException rethrows any exception the remote side wrote.
     * The request parcel is recycled in every case. On a runtime exception the reply is recycled
     * before rethrowing; otherwise the caller owns the returned reply and must recycle it.
     */
    protected final Parcel transact(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            binder.transact(code, data, reply, 0);
            reply.readException();
        } catch (RuntimeException exception) {
            reply.recycle();
            throw exception;
        } finally {
            data.recycle();
        }
        return reply;
    }

    protected final Parcel obtainRequest() {
        Parcel request = Parcel.obtain();
        // The descriptor token written here is what the receiving stub's enforceInterface checks
        // first.
        request.writeInterfaceToken(descriptor);
        return request;
    }
}
