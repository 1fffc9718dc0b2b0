/*
 * Declares a Binder interface with one remote call that takes three strings and returns a string,
 * plus a Proxy that marshals that call over an IBinder. The Proxy sends transaction code 1 and
 * returns the string in the reply.
 */
package app.bridge;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface MerchantBridge extends IInterface {
    String process(String first, String second, String third) throws RemoteException;

    public static abstract class Stub extends Binder implements MerchantBridge {
        public static int transactionCode;

        public static final class Proxy implements MerchantBridge {
            public final IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public String process(String first, String second, String third) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.valdano.app.external.sdksupport.MerchantBridge");
                    // The three strings go in this order, and the receiving side reads them back
                    // from the Parcel in the same sequence.
                    data.writeString(first);
                    data.writeString(second);
                    data.writeString(third);
                    if (!this.remote.transact(1, data, reply, 0)) {
                        // the value read here is not used
                        int ignored = Stub.transactionCode;
                    }
                    // Must run before readString because the reply starts with the exception
                    // header; it rethrows an exception the remote side reported.
                    reply.readException();
                    return reply.readString();
                } finally {
                    // Runs even when transact or readException throws, so both parcels are always
                    // recycled.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
