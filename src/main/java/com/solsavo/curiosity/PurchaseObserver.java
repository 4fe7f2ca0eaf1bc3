/*
 * ResponseHandler posts each result to mHandler, so the abstract callbacks run on that handler's
 * thread and not on the caller's. startBuyPageActivity launches the market's buy page from the
 * activity given at construction.
 */
package com.solsavo.curiosity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.util.Log;

/**
 * What an activity hears of billing. ResponseHandler calls it on the given Handler; the market's
 * buy page is started from the given activity.
 */
public abstract class PurchaseObserver {
  private static final String TAG = "PurchaseObserver";
  private final Activity mActivity;
  /**
   * Package-private so that ResponseHandler can post to it.
   */
  final Handler mHandler;

  public PurchaseObserver(Activity activity, Handler handler) {
    mActivity = activity;
    mHandler = handler;
  }

  public abstract void onBillingSupported(boolean supported, String type);

  /**
   * ResponseHandler always passes 1 as the quantity.
   */
  public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload);

  public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode);

  public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode);

  void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
    try {
      // The fill-in intent completes the sender's intent, and zero flags change nothing; a failed
      // start is only logged and reaches no callback.
      mActivity.startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
    } catch (IntentSender.SendIntentException e) {
      Log.e(TAG, "error starting the buy page", e);
    }
  }
}
