/*
 * Declares a binder interface with one call that sends a Bundle and gets back a String, plus the
 * client side of that call. Stub.asInterface hands back the in-process implementation when the
 * binder has one under the descriptor string, and otherwise wraps the binder in Proxy. Proxy
 * writes the descriptor token and the bundle into a parcel, sends transaction code 1, rethrows any
 * exception the remote side wrote into the reply, then reads the string.
 */
package app.ipc;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

public interface IRouterService extends IInterface {
    String request(Bundle bundle);


    abstract class Stub extends Binder implements IRouterService {

        public static IRouterService asInterface(IBinder binder) {
            if (binder == null) { return null; }
            // queryLocalInterface returns non-null only when the implementation lives in this
            // process and was attached under this same descriptor.
            IInterface local = binder.queryLocalInterface("btools.routingapp.IBRouterService");

            if (local != null && (local instanceof IRouterService)) {
                return (IRouterService) local;
            }
            return new IRouterService.Stub.Proxy(binder);
        }

        private static class Proxy implements IRouterService {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public String request(Bundle bundle) {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {

                        data.writeInterfaceToken("btools.routingapp.IBRouterService");
                        // The bundle goes through ParcelUtil, so a null flag or a present flag is
                        // written ahead of its contents.
                        ParcelUtil.writeParcelable(data, bundle, 0);

                        // Flags 0 make this a blocking two-way call, and the receiving side must
                        // dispatch on the same code 1.
                        remote.transact(1, data, reply, 0);

                        reply.readException();
                        return reply.readString();

                    } finally {
                        // Both parcels are recycled here on success and on failure, so neither
                        // outlives the call.
                        reply.recycle();
                        data.recycle();
                    }
                } catch (Throwable thrown) {
                    // Any Throwable, including a checked one from transact, leaves unchanged;
                    // sneakyThrow never returns, so this throw only makes the method type-check.
                    throw sneakyThrow(thrown);
                }
            }

            // rethrows checked exceptions (e.g. from transact) without declaring them
            @SuppressWarnings("unchecked")
            private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        }
    }
    abstract class ParcelUtil {

        static void writeParcelable(Parcel parcel, Parcelable object, int flags) {
            writeNullableParcelable(parcel, object, flags);
        }


        private static void writeNullableParcelable(Parcel parcel, Parcelable object, int flags) {
            // The leading 1 or 0 tells the reader whether a parcelable follows, so a null bundle
            // can still be sent.
            if (object != null) {
                parcel.writeInt(1);
                object.writeToParcel(parcel, flags);
            } else {
                parcel.writeInt(0);
            }
        }

    }
}
