/*
 * Binder IPC contract through which a tracking service pushes location, orientation, navigation,
 * progress and time updates to a client. Stub receives transactions: onTransact checks the
 * interface token, unmarshals arguments from the Parcel in a fixed order, dispatches to the
 * abstract callback methods, and writes an empty no-exception reply. ParcelHelper reads optional
 * parcelables, each preceded by a presence marker. The sender must write arguments in exactly the
 * order each case reads them, and both sides must use the same transaction codes.
 */
package com.miberen.mapapp;

import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.Orientation;
import com.miberen.navigation.NavigationUpdateInfo;

/**
 * Extends IInterface so an implementation can be handed across processes through asBinder.
 */
public interface TrackingServiceCallback extends IInterface {

    /**
     * Local-side IPC implementation stub class.
     */
    abstract class Stub extends Binder implements TrackingServiceCallback {

        /**
         * Interface token that callers must write for enforceInterface to accept the call; it is
         * also the reply to INTERFACE_TRANSACTION queries.
         */
        private static final java.lang.String DESCRIPTOR = "com.miberen.mapapp.ITrackingServiceCallback";

        /**
         * Construct the stub and attach it to the interface.
         */
        public Stub() {
            // Registers this object as the local implementation, so an in-process lookup with the
            // same descriptor can get it directly instead of a proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The token is checked only for codes in the user call range; system codes such as
            // INTERFACE_TRANSACTION skip the check.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                // Reads location, then orientation, then the tracking flag, where any non-zero int
                // counts as true.
                case TRANSACTION_onTrackingUpdate: {
                    android.location.Location current;
                    current = (Location) com.miberen.mapapp.TrackingServiceCallback.ParcelHelper.
                            readParcelable(data, Location.CREATOR);
                    com.miberen.mapapp.model.Orientation orient;
                    orient = (Orientation) com.miberen.mapapp.TrackingServiceCallback.ParcelHelper.
                            readParcelable(data, com.miberen.mapapp.model.Orientation.CREATOR);
                    boolean isTracking;
                    isTracking = (0 != data.readInt());
                    // Every handled case writes an empty no-exception reply and returns true to
                    // mark the code as consumed.
                    this.onTrackingUpdate(current, orient, isTracking);
                    reply.writeNoException();
                    return true;
                }
                // Uses the same layout as the tracking update, minus the trailing flag.
                case TRANSACTION_onLocationUpdate: {
                    android.location.Location current;
                    current = (Location) com.miberen.mapapp.TrackingServiceCallback.ParcelHelper.
                            readParcelable(data, Location.CREATOR);
                    com.miberen.mapapp.model.Orientation orient;
                    orient = (Orientation) com.miberen.mapapp.TrackingServiceCallback.ParcelHelper.
                            readParcelable(data, com.miberen.mapapp.model.Orientation.CREATOR);
                    this.onLocationUpdate(current, orient);
                    reply.writeNoException();
                    return true;
                }
                // Takes a single optional parcelable, which is null when its marker is zero.
                case TRANSACTION_onLastLocation: {
                    android.location.Location location;
                    location = (Location) com.miberen.mapapp.TrackingServiceCallback.ParcelHelper.
                            readParcelable(data, Location.CREATOR);
                    this.onLastLocation(location);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onPointReached: {
                    com.miberen.mapapp.model.AGeoPoint lastNavPoint;
                    lastNavPoint = (AGeoPoint) com.miberen.mapapp.TrackingServiceCallback.ParcelHelper.
                            readParcelable(data, com.miberen.mapapp.model.AGeoPoint.CREATOR);
                    this.onPointReached(lastNavPoint);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onNavigationUpdate: {
                    com.miberen.navigation.NavigationUpdateInfo update;
                    update = (NavigationUpdateInfo) com.miberen.mapapp.TrackingServiceCallback.ParcelHelper.
                            readParcelable(data, com.miberen.navigation.NavigationUpdateInfo.CREATOR);
                    this.onNavigationUpdate(update);
                    reply.writeNoException();
                    return true;
                }
                // Reads two plain ints with no presence marker, total count first and then
                // processed count.
                case TRANSACTION_onProgress: {
                    int totalCount;
                    totalCount = data.readInt();
                    int processed;
                    processed = data.readInt();
                    this.onProgress(totalCount, processed);
                    reply.writeNoException();
                    return true;
                }
                // Reads a single long with no marker.
                case TRANSACTION_onTimeUpdate: {
                    long time;
                    time = data.readLong();
                    this.onTimeUpdate(time);
                    reply.writeNoException();
                    return true;
                }
            }
            // Unmatched codes go to Binder, which handles system transactions and returns false
            // for the rest.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION, so renumbering them breaks any caller
         * that still uses the old values.
         */
        static final int TRANSACTION_onTrackingUpdate = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onLocationUpdate = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onLastLocation = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_onPointReached = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_onNavigationUpdate = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_onProgress = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_onTimeUpdate = (IBinder.FIRST_CALL_TRANSACTION + 6);
    }

    abstract class ParcelHelper {


        /**
         * Every parcelable argument read by the stub goes through here, so all of them share the
         * same marker format.
         */
        static Object readParcelable(Parcel parcel, Parcelable.Creator<?> creator) {
            return readNullableParcelable(parcel, creator);
        }


        // A non-zero marker int precedes a present parcelable, zero stands for null.
        private static Object readNullableParcelable(Parcel parcel, Parcelable.Creator<?> creator) {
            return (0 != parcel.readInt()) ? creator.createFromParcel(parcel) : null;
        }
    }

    /**
     * The stub passes null for any object argument whose marker was zero, so implementations must
     * accept null values.
     */
    void onTrackingUpdate(Location current, Orientation orient, boolean isTracking);

    void onLocationUpdate(Location current, Orientation orient);

    void onPointReached(AGeoPoint lastNavPoint);

    void onNavigationUpdate(NavigationUpdateInfo update);

    void onTimeUpdate(long time);

    void onProgress(int totalCount, int processed);

    void onLastLocation(Location location);
}
