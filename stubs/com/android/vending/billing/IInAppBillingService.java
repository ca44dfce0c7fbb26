/*
 * Stand-in for the Play billing AIDL interface com.android.vending.billing.IInAppBillingService
 * (not served by any registry): whatever service is bound, it answers as for a user who never paid.
 */
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;

/**
 * The in-app billing calls the app makes. Stub.asInterface hands back an unpaid service: billing
 * is supported, nothing is owned, and no purchase can be started.
 */
public interface IInAppBillingService {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                        String developerPayload) throws RemoteException;

    /**
     * Gives the unpaid service for any binder, null included.
     */
    class Stub {

        public static IInAppBillingService asInterface(IBinder binder) {
            return new IInAppBillingService() {
                @Override
                public int isBillingSupported(int apiVersion, String packageName, String type) {
                    return 0;
                }

                @Override
                public Bundle getPurchases(int apiVersion, String packageName, String type,
                                           String continuationToken) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("RESPONSE_CODE", 0);
                    bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
                    return bundle;
                }

                // Never a bundle without BUY_INTENT: Utils.startUpgradeToPro takes that as bought.
                @Override
                public Bundle getBuyIntent(int apiVersion, String packageName, String sku,
                                           String type, String developerPayload)
                        throws RemoteException {
                    throw new RemoteException("Billing is not available");
                }
            };
        }
    }
}
