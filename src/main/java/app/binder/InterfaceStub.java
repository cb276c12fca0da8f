/*
 * A service-side Binder that registers itself under a descriptor and funnels incoming transactions
 * into onCustomTransact for subclasses to decode.
 */
package app.binder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class InterfaceStub extends Binder implements IInterface {

    protected InterfaceStub(String descriptor) {
        // Registering the descriptor makes getInterfaceDescriptor return it for the token check in
        // onTransact.
        attachInterface(this, descriptor);
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    /**
     * Subclasses override this to handle their codes, and returning false reports the code as
     * unhandled.
     */
    protected boolean onCustomTransact(int code, Parcel data, Parcel reply, int flags) {
        return false;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        // Codes above the user range are system transactions handled by Binder itself
        if (code > IBinder.LAST_CALL_TRANSACTION) {
            if (super.onTransact(code, data, reply, flags)) {
                return true;
            }
        } else {
            // A user-range call whose leading token does not match this descriptor is rejected
            // before any subclass code runs.
            data.enforceInterface(getInterfaceDescriptor());
        }
        return onCustomTransact(code, data, reply, flags);
    }
}
