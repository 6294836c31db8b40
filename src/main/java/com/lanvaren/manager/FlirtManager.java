/*
 * Holds the user's flirt allowance and drives both the in-app purchase of more flirts and the
 * sending of a flirt message. A shared instance keeps the billing helper, the allowance and the
 * feature flags. setup opens billing and loads the flirt product, and alertPurchase picks a dialog
 * from the allowance. The buy path runs purchase, payload check, consume, then a POST_FLIRT_BUY
 * sync request. Server JSON comes back through convertAppFeature and convertFlirtBuy, which update
 * the allowance that the next alertPurchase reads.
 */
package com.lanvaren.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.lanvaren.R;
import com.lanvaren.auxiliary_components.LanvarenDialog;
import com.lanvaren.controllers.MainActivity;
import com.lanvaren.object_repository.CardModel;
import com.lanvaren.object_repository.Match;
import com.lanvaren.sync_adapter.LanvarenSyncAdapter;
import com.lanvaren.util.IabHelper;
import com.lanvaren.util.IabResult;
import com.lanvaren.util.Inventory;
import com.lanvaren.util.Purchase;
import com.lanvaren.util.SkuDetails;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manager to manage flirt also with Google Iab activity.
 */

public class FlirtManager {

    /**
     * Flirts left. 0 means none are left and the buy dialog is shown, -1 means no limit, and any
     * other value is shown as a count. It is set from server JSON by convertAppFeature and
     * convertFlirtBuy.
     */
    private int available;
    /**
     * Becomes true once the app-features JSON has a "flirt" key; nothing in this class sets it
     * back to false.
     */
    private boolean flirt;
    /**
     * Becomes true once the app-features JSON has an "undo" key; like flirt, this class never
     * resets it.
     */
    private boolean undo;
    // The helper object
    private IabHelper mHelper;
    /**
     * Used for dialogs, resources and toasts. It is cast to Activity for the purchase flow and to
     * MainActivity in alertPurchase, so it must be that activity or those casts throw.
     */
    private Context context;
    /**
     * Loading ring shown after a purchase is consumed; alertPurchase dismisses it the next time it
     * runs.
     */
    private LanvarenDialog progressDialog;
    /**
     * Details of SKU_FLIRT, filled in when the inventory query succeeds; null until then.
     */
    private SkuDetails skuDetails;
    /**
     * Shared instance: getFlirtManager returns it, init replaces it and dispose clears it.
     */
    private static FlirtManager flirtManager;
    public static String BASE_64_ENCODE_PUBLIC_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    /**
     * Product id of the flirt pack. It is used to load its details, to launch the purchase and to
     * decide whether a finished purchase is consumed.
     */
    public static String SKU_FLIRT = "com.lanvaren.flirt.quattro";

    /**
     * Developer payload sent with each purchase launch; verifyDeveloperPayload accepts a returned
     * purchase only when its payload equals this value.
     */
    private static final String PURCHASE_PAYLOAD = "cc867d4f-3c29-413a-91f8-76e9fbb2c275";

    /**
     * Private, so instances come only from getFlirtManager or init. The helper is created here but
     * not connected until setup runs.
     */
    private FlirtManager(Context context) {
        this.context = context;
        mHelper = new IabHelper(context, BASE_64_ENCODE_PUBLIC_KEY);
    }

    // returns the shared instance, creating it when absent
    public static FlirtManager getFlirtManager(Context context) {
        // A later call with another context still gets the first instance, which keeps its first
        // context.
        if(flirtManager == null)
            flirtManager = new FlirtManager(context);
        return flirtManager;
    }

    /**
     * Always builds a new instance with a fresh helper and makes it the shared one; the previous
     * instance's helper is not disposed here.
     */
    public static FlirtManager init(Context context){
        flirtManager = new FlirtManager(context);
        return flirtManager;
    }

    /**
     * Only drops the shared reference, so the next getFlirtManager builds a new instance; this
     * object's helper stays open unless disposeHelper is called.
     */
    public void dispose(){
        flirtManager = null;
    }

    /**
     * Releases the billing connection and nulls the helper. setup rebuilds it, and the purchase
     * and consume callbacks check for null so they stop once this has run.
     */
    public void disposeHelper(){
        if (mHelper != null) mHelper.dispose();
        mHelper = null;
    }

    public IabHelper getmHelper() {
        return mHelper;
    }

    public int getAvailable() {
        return available;
    }

    public void setAvailable(int available) {
        this.available = available;
    }

    public boolean isUndo() {
        return undo;
    }

    public void setUndo(boolean undo) {
        this.undo = undo;
    }

    public boolean isFlirt() {
        return flirt;
    }

    public void setFlirt(boolean flirt) {
        this.flirt = flirt;
    }

    /**
     * Logging is switched on only when a helper exists, so call this after construction or setup
     * and before disposeHelper.
     */
    public void enableDebug(){
        if(mHelper != null)
            mHelper.enableDebugLogging(true);

    }

    // method for setup connection with iab server google
    public void setup(){
        // verify if iab is available in the device
        IabHelper.OnIabSetupFinishedListener setupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
            // Once the connection reports back, details are requested for SKU_FLIRT as the only
            // additional product.
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                }
                List additionalSkuList = new ArrayList();
                additionalSkuList.add(SKU_FLIRT);
                queryInventory(additionalSkuList);
            }
        };
        // verify if iab object is open
        if(mHelper != null)
            mHelper.startSetup(setupFinishedListener); // open connection
        else{
            // A helper removed by disposeHelper is rebuilt with the same key before connecting, so
            // setup can reopen billing after a dispose.
            mHelper = new IabHelper(context, BASE_64_ENCODE_PUBLIC_KEY);
            mHelper.startSetup(setupFinishedListener); // open connection
        }

    }

    /**
     * Needs an open helper from setup, because mHelper is used without a null check. The first
     * argument true asks for product details as well as owned items, which is what fills
     * skuDetails.
     */
    public void queryInventory(final List list){
        // The query inventory result listener
        IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(IabResult result,
                                                 Inventory inventory) {
                // On failure skuDetails keeps its earlier value.
                if (result.isFailure()) {
                    // handle error
                    return;
                }
                skuDetails = inventory.getSkuDetails(SKU_FLIRT);
            }
        };
        // send list to async query inventory
        mHelper.queryInventoryAsync(true, list, mGotInventoryListener);
    }

    // Callback for when a purchase is finished
    public void purchaseFinished(){

        // Steps in the callback: leave if the helper was disposed meanwhile, leave on failure,
        // leave if the payload does not match, and consume only a SKU_FLIRT purchase.
        IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                Log.d(getClass().getSimpleName(), "Purchase finished: " + result + ", purchase: " + purchase);
                // if we were disposed of in the meantime, quit.
                if (mHelper == null) return;
                if (result.isFailure()) {

                    return;
                }
                if (!verifyDeveloperPayload(purchase)) {
                    Log.d(getClass().getSimpleName(), "Error purchasing. Authenticity verification failed.");
                    return;
                }
                if(purchase.getSku().equals(SKU_FLIRT))
                    consumeFinisched(purchase);

            }
        };
        String extratoken = PURCHASE_PAYLOAD;
        // if helper is open
        if(mHelper != null) {
            // Opens the store purchase screen for SKU_FLIRT on the context cast to Activity, with
            // request code 10001 and PURCHASE_PAYLOAD as payload.
            try {
                // activity is context
                mHelper.launchPurchaseFlow((Activity) context, SKU_FLIRT, 10001, mPurchaseFinishedListener, extratoken);
            }catch(IllegalStateException ex){
                // On IllegalStateException the user gets a toast, and flagEndAsync is called to
                // clear the helper's running-operation state before the next attempt.
                Log.e(getClass().getSimpleName(), ex.toString());
                Toast.makeText(context, R.string.error_purchase, Toast.LENGTH_SHORT).show();
                mHelper.flagEndAsync();
            }
        }
    }

    /**
     * Consumes the bought flirt pack and needs a non-null helper. Only a successful consume, with
     * the helper still open, reports the purchase through postFlirtBuy and shows the loading ring
     * that alertPurchase later dismisses.
     */
    public void consumeFinisched(Purchase purchase){
        IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
            public void onConsumeFinished(Purchase purchase, IabResult result) {
                // if helper is open
                if(mHelper != null)
                    // result must be success
                    if (result.isSuccess()) {
                        // request to backend flirt buy
                        postFlirtBuy(purchase);
                        // dialog to show loading of post
                        progressDialog = new LanvarenDialog(context, "Flirt", context.getResources().getString(R.string.alert_loading));
                        progressDialog.createProgressDialogRing();
                    }
            }
        };
        // open async consume purchase
        mHelper.consumeAsync(purchase, mConsumeFinishedListener);
    }

    // verify if flirt are available, limited or not, and show alert dialog
    public void alertPurchase(final CardModel cardModel){
        // if progress dialog is open dismiss
        if(progressDialog != null)
            progressDialog.dismissProgressDialog();
        // object from cardModel
        final CardModel card = cardModel;
        // if available == 0 no flirts are left, offer to buy
        if(available == 0){
            // verifying if activity is open
            if(!((MainActivity) context).isFinishing()){
                // building the alert with buy option
                final LanvarenDialog buyAlert = new LanvarenDialog(context, "Flirt", context.getResources().getString(R.string.no_more_flirts), R.mipmap.lets_flirt_icon,
                        context.getResources().getString(R.string.buy), context.getResources().getString(android.R.string.cancel), null, null);
                // Two-button dialog where the positive button buys and the negative one cancels.
                buyAlert.createAlertPosNeg();
                // listener for buy button is clicked
                DialogInterface.OnShowListener buttonBuyListener = new DialogInterface.OnShowListener() {
                    // Dialog buttons exist only after the dialog is shown, so colors and click
                    // handlers are attached in this show listener rather than before showing.
                    @Override
                    public void onShow(final DialogInterface dialog) {

                        Button b = buyAlert.getDialogYesNo().getButton(AlertDialog.BUTTON_POSITIVE);
                        b.setTextColor(context.getResources().getColor(R.color.flirt_color));
                        b.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // start on purchase
                                purchaseFinished();
                                // The dialog closes right after the launch; the purchase result is
                                // handled by the listener built in purchaseFinished.
                                dialog.dismiss();
                            }
                        });
                        Button c = buyAlert.getDialogYesNo().getButton(AlertDialog.BUTTON_NEGATIVE);
                        c.setTextColor(context.getResources().getColor(R.color.keepPlayingItsAMatch));
                        c.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });
                    }
                };
                // The show listener has to be set before showAlertPosNeg so that it runs for this
                // show.
                buyAlert.setShowListener(buttonBuyListener);
                buyAlert.showAlertPosNeg();
            }
            // if available == -1 opition limitless
        }else if(available == -1){
            // verifying if activity is open
            if(!((MainActivity) context).isFinishing()){
                // building the view
                LayoutInflater inflater = ((MainActivity) context).getLayoutInflater();
                // set text description for ok button, cancel button and title
                final LanvarenDialog buyLimitlessAlert = new LanvarenDialog(context, "Flirt", context.getResources().getString(R.string.limitless_flirts),
                        R.mipmap.lets_flirt_icon, inflater, context.getResources().getString(android.R.string.ok),
                        context.getResources().getString(android.R.string.cancel), null, null);
                // Variant with an edit text for the flirt message; with no limit, the text shows
                // no count.
                buyLimitlessAlert.createAlertPosNegEdit();

                // listener for ok button is clicked live flirt to other client
                DialogInterface.OnShowListener buttonLimitlessListener = new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(final DialogInterface dialog) {
                        Button b = buyLimitlessAlert.getDialogYesNo().getButton(AlertDialog.BUTTON_POSITIVE);
                        b.setTextColor(context.getResources().getColor(R.color.flirt_color));
                        b.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // catch text from editext of alert
                                String message = buyLimitlessAlert.getEditText().getText().toString().trim();

                                // if editext is empty show toast
                                if(!message.equals("")) {
                                    // start post flirt
                                    postFlirt(card.getBleenkUUID(), message);
                                    // Only a trimmed, non-empty message is posted and closes the
                                    // dialog; an empty one keeps the dialog open and shows a
                                    // toast. Posting here does not change available.
                                    buyLimitlessAlert.getDialogYesNo().dismiss();
                                }
                                else
                                    Toast.makeText(context, R.string.error_message_missing, Toast.LENGTH_SHORT).show();


                            }
                        });
                        Button c = buyLimitlessAlert.getDialogYesNo().getButton(AlertDialog.BUTTON_NEGATIVE);
                        c.setTextColor(context.getResources().getColor(R.color.keepPlayingItsAMatch));
                        c.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });
                    }
                };
                buyLimitlessAlert.setShowListener(buttonLimitlessListener);
                buyLimitlessAlert.showAlertPosNeg();
            }
            // any other number of available flirts
        }else{

            // verifying if activity is open
            if(!((MainActivity) context).isFinishing()){
                // Count branch, reached for any value other than 0 and -1; the text names the
                // count and the card's user name.
                LayoutInflater inflater = ((MainActivity) context).getLayoutInflater();
                // building view for message alert text
                final LanvarenDialog buyLimitlessAlert;
                // With available 3, some_flirts is formatted with 3 and the user name, then
                // parsingText colors the parts between # marks; with 1, last_flirts is used
                // instead.
                String alert = null;
                // verifying if available == 1, than "last attempt" or "some attempt"
                if(available == 1)
                    alert = parsingText(String.format(context.getResources().getString(R.string.last_flirts), available, card.getUserName()));
                else
                    alert = parsingText(String.format(context.getResources().getString(R.string.some_flirts), available, card.getUserName()));

                // set text description for ok button, cancel button and title
                buyLimitlessAlert = new LanvarenDialog(context, "Flirt", alert,
                        R.mipmap.lets_flirt_icon, inflater, context.getResources().getString(android.R.string.ok),
                        context.getResources().getString(android.R.string.cancel), null,null);
                buyLimitlessAlert.createAlertPosNegEdit();

                // listener for ok button is clicked live flirt to other client
                DialogInterface.OnShowListener buttonLimitlessListener = new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(final DialogInterface dialog) {
                        final Button b = buyLimitlessAlert.getDialogYesNo().getButton(AlertDialog.BUTTON_POSITIVE);
                        b.setTextColor(context.getResources().getColor(R.color.flirt_color));

                        b.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // catch text from editext of alert
                                String message = buyLimitlessAlert.getEditText().getText().toString().trim();

                                // if editext is empty show toast
                                if(!message.equals("")) {
                                    // start post flirt
                                    postFlirt(card.getBleenkUUID(), message);
                                    // Same rule as the limitless branch: an empty message is
                                    // refused with a toast and the dialog stays open.
                                    buyLimitlessAlert.getDialogYesNo().dismiss();
                                }
                                else
                                    Toast.makeText(context, R.string.error_message_missing, Toast.LENGTH_SHORT).show();


                            }
                        });

                        Button c = buyLimitlessAlert.getDialogYesNo().getButton(AlertDialog.BUTTON_NEGATIVE);
                        c.setTextColor(context.getResources().getColor(R.color.keepPlayingItsAMatch));
                        c.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });
                    }
                };
                buyLimitlessAlert.setShowListener(buttonLimitlessListener);
                buyLimitlessAlert.showAlertPosNeg();
            }
        }
    }

    // parsing alert text
    public String parsingText(String toEncode){
        // Splits on # and wraps every second piece in bold deep pink HTML, starting with the
        // second. Example: "You have #3# flirts" splits into "You have ", "3" and " flirts",
        // giving "You have  <b><font color='#d81b58'> 3 </font></b> flirts". split drops trailing
        // empty pieces, so a closing # adds nothing. A null input is caught, and an empty result
        // is returned.
        String decode = "";
        try{
            //get encoded string and trim
            String encodedString = toEncode.trim();
            //split string into string array
            String[] wd = encodedString.split("#");
            boolean tell = true;
            for(String word : wd){
                // verifying if word must be colored the deep pink
                if(!tell)
                    word = " <b><font color='#d81b58'> "+word+" </font></b>";
                decode += word;
                // alternate between plain and colored words
                tell = (!tell)?true:false;
            }
        }catch (NullPointerException e){
            e.printStackTrace();
        }

        return decode;
    }

    // verify payload from google Iab
    boolean verifyDeveloperPayload(Purchase p) {
        // Accepts only a purchase whose developer payload equals PURCHASE_PAYLOAD; a null purchase
        // or a null payload fails.
        if (p == null) return false;
        String payload = p.getDeveloperPayload();
        return PURCHASE_PAYLOAD.equals(payload);
    }

    /**
     * Asks the sync adapter for GET_APP_FEATURES with no other keys, using the passed context
     * rather than the stored one.
     */
    public void getAppFeatureSync(Context context){
        Bundle settingsBundle = new Bundle();
        settingsBundle.putString(ConstantsBroadcats.SYNC_ADAPTER, ConstantsBroadcats.GET_APP_FEATURES);
        LanvarenSyncAdapter.syncImmediately(context,settingsBundle);
    }

    /**
     * The UUID is concatenated to an empty string, so a null UUID is sent as the text "null".
     */
    public void postFlirt(String bleenkUuid, String message){
        Bundle settingsBundle = new Bundle();
        settingsBundle.putString(ConstantsBroadcats.SYNC_ADAPTER, ConstantsBroadcats.POST_FLIRT);
        settingsBundle.putString(ConstantsBroadcats.BLEENKER_UUID, ""+bleenkUuid);
        settingsBundle.putString(ConstantsBroadcats.TEXT_MESSAGE, message);
        LanvarenSyncAdapter.syncImmediately(context,settingsBundle);
    }

    /**
     * Sends the store's original purchase JSON and its signature. Within this class it is called
     * only from the consume callback, after a successful consume.
     */
    public void postFlirtBuy(Purchase purchase){
        Bundle settingsBundle = new Bundle();
        settingsBundle.putString(ConstantsBroadcats.SYNC_ADAPTER, ConstantsBroadcats.POST_FLIRT_BUY);
        settingsBundle.putString(ConstantsBroadcats.ORIGINAL_JSON, purchase.getOriginalJson());
        settingsBundle.putString(ConstantsBroadcats.SIGNATURE, purchase.getSignature());
        LanvarenSyncAdapter.syncImmediately(context,settingsBundle);
    }

    /**
     * The match id is sent as a string under MATCH_ID.
     */
    public void getFlirtConfirmedSync(Match match){
        Bundle settingsBundle = new Bundle();
        settingsBundle.putString(ConstantsBroadcats.SYNC_ADAPTER, ConstantsBroadcats.GET_FLIRT_CONFIRMED);
        settingsBundle.putString(ConstantsBroadcats.MATCH_ID, String.valueOf(match.getId()));
        LanvarenSyncAdapter.syncImmediately(context,settingsBundle);
    }

    // parsig feature convert JSON in object
    public void convertAppFeature(String jsonString){
        // Example: {"flirt":{"available":-1},"undo":{}} sets flirt and undo to true and available
        // to -1, so alertPurchase opens the unlimited dialog. A flirt entry without available is
        // logged and leaves available unchanged, and absent keys leave both flags as they were. If
        // "flirt" is not an object, the outer catch ends parsing before undo is checked; invalid
        // JSON is only printed.
        try {
            JSONObject objectFlirt = new JSONObject(jsonString);
            // verifying if feature is flirt
            if(objectFlirt.has("flirt")){
                // set true feature
                setFlirt(true);
                JSONObject object = objectFlirt.getJSONObject("flirt");
                try{
                    //get number available flirts
                    setAvailable(object.getInt("available"));
                }catch(Exception e){
                    Log.e("GET AVAILABLE ERROR",e.toString());
                }
            }
            // verifying if feature is undo
            if(new JSONObject(jsonString).has("undo")){
                // set true feature
                setUndo(true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads a top-level "available", not one nested under "flirt" as convertAppFeature does;
     * without that key, or with invalid JSON, available is kept.
     */
    public void convertFlirtBuy(String jsonString){
        try {
            JSONObject object = new JSONObject(jsonString);
            if(object.has("available"))
                setAvailable(object.getInt("available"));
        } catch (JSONException e) {
            Log.e("GET AVAILABLE ERROR", e.toString());
        }
    }
}
