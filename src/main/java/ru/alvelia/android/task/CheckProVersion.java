/*
 * Asks the in-app billing service on a background thread whether the item "alvelia" is owned.
 * Missing service, unsupported billing, an error code or any exception all give false.
 * onPostExecute runs on the main thread and stores the answer in the static isPro flag. A true
 * answer also posts an "alvelia" event on the EventBus 500 ms later.
 */
package ru.alvelia.android.task;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import com.android.vending.billing.IInAppBillingService;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;

import org.droidparts.bus.EventBus;

/**
 * Checks if the PRO version of the application is bought.
 *
 */
public class CheckProVersion extends AsyncTask<Void, Void, Boolean> {

	private final IInAppBillingService iabService;
	/**
	 * Stays false until a task has completed, and each completed run overwrites it.
	 */
	public static boolean isPro = false;
        
	public CheckProVersion(IInAppBillingService iabService) {
		this.iabService = iabService;
	}

	@Override
	protected Boolean doInBackground(Void... params) {

		if (iabService == null)
			return false;
                
                try {
                    //check with Google Play if "In-app Billing" is supported
                    int isSupported = iabService.isBillingSupported(3, "ru.alvelia.android", "inapp");
                    if (isSupported != 0)
                            return false;

                    // A null continuation token fetches the first page of purchases, and only that
                    // page is scanned for the SKU.
                    Bundle ownedItems = iabService.getPurchases(3, "ru.alvelia.android",
                                    "inapp", null);
                    int response = ownedItems.getInt("RESPONSE_CODE");
                    if (response == 0) {
                            ArrayList<String> ownedSkus = ownedItems
                                            .getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                            if (ownedSkus != null) {
                                    for (int i = 0; i < ownedSkus.size(); ++i) {
                                            if (ownedSkus.get(i)
                                                            .contentEquals("alvelia")) {
                                                    return true;
                                            }
                                    }
                            }
                    }
                } catch (Exception e) {
                    // Failures of the remote calls are logged and reported as not owned.
                    Crashlytics.logException(e);
                    return false;
                }
		
                return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (result) {
			// send the event after a short delay
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					EventBus.postEvent("alvelia");
				}
			}, 500);
		}
		isPro = result;
	}

}
