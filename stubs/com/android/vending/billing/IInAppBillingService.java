/* Stand-in for Google Play's in-app billing AIDL interface IInAppBillingService (generated from the
 * .aidl in the Play billing library, which Maven Central does not serve). Only in-process binders
 * are supported: Stub.asInterface gives back the local implementation, there is no IPC proxy. */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.util.Log;

public interface IInAppBillingService extends IInterface {

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
            throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                        String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {

        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The local service behind the binder, or null (no IPC proxy in this stand-in). */
        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj == null)
                return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IInAppBillingService)
                return (IInAppBillingService) local;
            if (obj instanceof IInAppBillingService)
                return (IInAppBillingService) obj;
            Log.w("IInAppBillingService", "stand-in: remote billing binder not supported");
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
