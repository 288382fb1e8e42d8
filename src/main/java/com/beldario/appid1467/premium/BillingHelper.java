/*
 * Wraps the platform in-app billing service (API version 3) to sell and restore a one-time premium
 * unlock, which is identified by a regular product id and a sale product id. The constructor binds
 * to the service, and the connection callback fills billingService later, so any service call
 * needs that connection to have completed. A purchase runs from startPurchase to launchBuyIntent,
 * which opens the store's buy screen for a result. The host activity must then pass that result to
 * handlePurchaseResult, which validates it, stores premium in Prefs and notifies the MapController
 * listener. restorePurchases reads owned items back into Prefs and also caches the price.
 */
package com.beldario.appid1467.premium;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.beldario.appid1467.R;
import com.beldario.appid1467.callbacks.MapController;
import com.beldario.appid1467.helper.FlurryUtil;
import com.beldario.appid1467.helper.LogUtils;
import com.beldario.appid1467.helper.Prefs;
import com.beldario.appid1467.helper.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingHelper {
    private Context context;
    /**
     * Either this id or saleProductId counts as the premium unlock in restorePurchases and
     * isPurchaseValid, but loadPrice looks up the price of this one only.
     */
    private String productId = "offline_map_access1467";
    private String saleProductId = "offline_map_access_sale";
    private IInAppBillingService billingService;
    private MapController listener;
    /**
     * When true, pressing OK on the already-premium or error dialog finishes the context. The
     * context must then be an Activity, or the cast throws ClassCastException.
     */
    private boolean finishOnClose = false;

    /**
     * The same instance goes to bindService and unbindService, which is how the platform matches
     * the unbind to the bind.
     */
    public ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Reset to null on disconnect, so later calls hit the null checks in restorePurchases
            // and loadPrice, or fail inside launchBuyIntent's background task.
            billingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            billingService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    public BillingHelper(Context c, boolean finishOnClose) {
        this.context = c;
        this.finishOnClose = finishOnClose;
        // Binding is asynchronous: billingService stays null until onServiceConnected runs, so a
        // call made right after construction sees no service.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        c.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
    }

    public void setListener(MapController listener) {
        this.listener = listener;
    }

    public void disconnect() {
        // Must pair with the bind in the constructor. Unbinding a connection that is not bound
        // makes unbindService throw IllegalArgumentException.
        context.unbindService(connection);
    }

    public void startPurchase(boolean sale, int delay) {
        // Checks only the locally stored flag, not the service, so once restorePurchases clears
        // the flag the buy flow runs again.
        if (Prefs.isPremium()) {
            showAlreadyPremiumDialog();
        } else {
            launchBuyIntent(sale, delay);
        }
    }

    private void showAlreadyPremiumDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getString(R.string.you_already_premium));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (finishOnClose)
                    ((Activity) context).finish();
            }
        });

        builder.show();
    }

    /**
     * Makes its service calls on the calling thread. progressDialog may be null and is dismissed
     * only when a premium product is found.
     */
    public void restorePurchases(AlertDialog progressDialog) {
        try {
            if (billingService != null) {
                loadPrice();

                // Asks for owned "inapp" items with a null continuation token, so only the first
                // page of results is read.
                Bundle ownedItems = billingService.getPurchases(3, context.getPackageName(), "inapp", null);

                int response = ownedItems.getInt("RESPONSE_CODE");
                // A non-zero response code leaves the stored premium flag as it was.
                if (response == 0) {
                    ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    if (purchaseDataList == null) {
                        Toast.makeText(context, "purchaseDataList is null", Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (ownedSkus == null) {
                        Toast.makeText(context, "ownedSkus is null", Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The first owned sku equal to either product id marks the user premium, tells
                    // the listener to hide ads and returns. For example, owned skus [other,
                    // offline_map_access_sale] match at i = 1.
                    for (int i = 0; i < purchaseDataList.size(); ++i) {
                        String sku = ownedSkus.get(i);
                        if (sku != null && (sku.equals(productId) || sku.equals(saleProductId))) {
                            Prefs.setPremium(1);
                            Log.d("BillingHelper", "User is premium");

                            if (listener != null) {
                                listener.hideAds();
                                listener.onPremiumActivated();
                            }

                            if (progressDialog != null && progressDialog.isShowing())
                                progressDialog.dismiss();
                            return;
                        }
                    }

                    // Reached only after a successful answer in which no owned sku matched, so
                    // premium is cleared when neither product is owned.
                    Prefs.setPremium(0);
                }
            }
        } catch (RemoteException e) {
            Toast.makeText(context, "Billing RemoteException", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Queries details for productId only and stores its price string from the DETAILS_LIST JSON
     * entries. A parse failure or a service error stores an empty price instead.
     */
    private void loadPrice() {
        if (billingService != null) {
            ArrayList<String> skuList = new ArrayList<String>();
            skuList.add(productId);
            Bundle query = new Bundle();
            query.putStringArrayList("ITEM_ID_LIST", skuList);

            try {
                Bundle skuDetails = billingService.getSkuDetails(3, context.getPackageName(), "inapp", query);
                LogUtils.debug("BillingHelper", "bundle: " + skuDetails);
                int response = skuDetails.getInt("RESPONSE_CODE");
                if (response == 0) {
                    ArrayList<String> responseList
                            = skuDetails.getStringArrayList("DETAILS_LIST");

                    if (responseList != null) {
                        for (String thisResponse : responseList) {
                            try {
                                JSONObject object = new JSONObject(thisResponse);
                                String sku = object.getString("productId");
                                String price = object.getString("price");
                                if (sku.equals(productId)) {
                                    Prefs.savePrice(price);
                                }
                            } catch (Exception e) {
                                LogUtils.debug("BillingHelper", "Exception: " + e.getMessage());
                                Prefs.savePrice("");
                            }
                        }
                    }
                }
            } catch (RemoteException e) {
                Prefs.savePrice("");
            }
        }
    }

    public void restorePurchasesDelayed() {
        // new Handler() attaches to the calling thread's Looper, so this must run on a thread that
        // has one. The one-second delay gives the bind a chance to set billingService, since
        // restorePurchases does nothing while it is null.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                restorePurchases(null);
            }
        }, 1000);
    }

    /**
     * A result is valid only when data is present, resultCode is RESULT_OK, and
     * INAPP_PURCHASE_DATA parses as JSON whose productId equals one of the two ids. For example,
     * {"productId":"offline_map_access1467"} with RESULT_OK passes, while a cancelled result or a
     * missing extra returns false.
     */
    private boolean isPurchaseValid(int resultCode, Intent data) {
        if (data == null) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK) {
            return false;
        }
        String productIdInner = "";
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        if (purchaseData != null) {
            LogUtils.debug("BillingHelper", "purchaseData: " + purchaseData);
            try {
                JSONObject o = new JSONObject(purchaseData);
                productIdInner = o.getString("productId");
            } catch (JSONException e) {
                LogUtils.debug("BillingHelper", "JSONException: " + e.getLocalizedMessage());
                return false;
            }

            if (productIdInner != null && (productIdInner.equals(productId)
                    || productIdInner.equals(saleProductId))) {
                return true;
            } else {
                return false;
            }

        }

        return false;
    }

    /**
     * Meant to receive the host activity's result for request code 1001, the code that
     * launchBuyIntent uses.
     */
    public void handlePurchaseResult(int resultCode, Intent data) {
        if (isPurchaseValid(resultCode, data)) {
            // The flag is stored before the listener calls, so they all run with premium already
            // set.
            Prefs.setPremium(1);

            if (listener != null) {
                listener.closePremiumOffer();

                listener.hideAds();
                listener.onPremiumActivated();
                listener.pauseTracking();
                listener.refreshMap();
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(context.getString(R.string.full_version_thanks));
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            // The dialog cannot be dismissed without pressing OK, and this OK handler does
            // nothing, so unlike the other dialogs it never finishes the activity.
            builder.setCancelable(false);
            builder.show();
        } else {
            // Any invalid result, including the user cancelling the purchase, ends up in the
            // billing error dialog.
            showBillingError("data is not valid");
        }
    }

    private void showBillingError(String errorMsg) {
        Map<String, String> params = new HashMap<String, String>();
        Settings sets = new Settings();
        // The error message becomes the parameter key of the analytics event, with the app id as
        // its value.
        params.put(errorMsg, sets.getAppId(context));

        FlurryUtil.logEvent("billing error", params);


        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("Billing error: " + errorMsg);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (finishOnClose)
                    ((Activity) context).finish();
            }
        });

        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Makes the service call on the thread pool and reports back in onPostExecute on the main
     * thread. A null billingService throws NullPointerException in doInBackground, which the
     * generic catch turns into resultError.
     */
    private void launchBuyIntent(final boolean sale, final int delay) {
        new AsyncTask<Void, Void, Integer>() {

            private int resultOk = 1;
            private int resultError = 0;
            private int resultAlreadyOwned = 2;

            @Override
            protected Integer doInBackground(Void... voids) {
                try {
                    String productIdToBuy = sale ? saleProductId : productId;

                    // The request sends the chosen sku, product type "inapp" and a fixed developer
                    // payload string.
                    Bundle buyIntentBundle = billingService.getBuyIntent(3, context.getPackageName(), productIdToBuy,
                            "inapp", "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");

                    int response = buyIntentBundle.getInt("RESPONSE_CODE");
                    // A response of 0 means a buy intent was issued. The store screen is then
                    // launched for a result with request code 1001 and no extra flags.
                    if (response == 0) {
                        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                        ((Activity) context).startIntentSenderForResult(
                                pendingIntent.getIntentSender(), 1001, new Intent(),
                                0,
                                0,
                                0);

                        return resultOk;
                    } else if (response == 7) {
                        return resultAlreadyOwned;
                    } else {
                        return resultError;
                    }
                } catch (RemoteException e) {
                    Log.d("BillingHelper", "RemoteException");
                    return resultError;
                } catch (IntentSender.SendIntentException e) {
                    Log.d("BillingHelper", "SendIntentException");
                    return resultError;
                } catch (Exception e) {
                    return resultError;
                }

            }

            @Override
            protected void onPostExecute(Integer result) {
                onResult(result);
            }

            // resultOk only logs. resultError shows the billing error dialog, and any other value
            // shows the already-premium dialog.
            protected void onResult(Integer result) {
                if (result == resultOk) {
                    Log.d("BillingHelper", "Billing is success");
                } else if (result == resultError) {
                    showBillingError("Invalid buy");
                } else {
                    showAlreadyPremiumDialog();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }
}
