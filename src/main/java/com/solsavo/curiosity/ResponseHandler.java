/*
 * Each entry point wraps its call in a Call, and post sends it to the observer's Handler. Only the
 * last registered observer gets results. Results that come while none is registered are logged and
 * dropped, not kept for later.
 */
package com.solsavo.curiosity;

import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

/**
 * Hands each billing result to the registered PurchaseObserver, on that observer's Handler.
 */
public class ResponseHandler {
  private static final String TAG = "ResponseHandler";
  private static PurchaseObserver sPurchaseObserver;

  private interface Call {
    void on(PurchaseObserver observer);
  }

  public static synchronized void register(PurchaseObserver observer) {
    sPurchaseObserver = observer;
  }

  public static synchronized void unregister(PurchaseObserver observer) {
    // Only the current observer is cleared, so an older observer unregistering late cannot remove
    // a newer one.
    if (sPurchaseObserver == observer) {
      sPurchaseObserver = null;
    }
  }

  private static synchronized void post(final Call call) {
    // The observer is read under the class lock and captured, so a posted call still reaches it if
    // it unregisters before the call runs.
    final PurchaseObserver observer = sPurchaseObserver;
    if (observer == null) {
      Log.w(TAG, "no purchase observer registered");
      return;
    }
    observer.mHandler.post(() -> call.on(observer));
  }

  static void checkBillingSupportedResponse(boolean supported, String type) {
    post(observer -> observer.onBillingSupported(supported, type));
  }

  static void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent) {
    post(observer -> observer.startBuyPageActivity(pendingIntent, intent));
  }

  static void purchaseResponse(Consts.PurchaseState state, String productId, long purchaseTime, String developerPayload) {
    // Each order is reported with quantity 1.
    post(observer -> observer.onPurchaseStateChange(state, productId, 1, purchaseTime, developerPayload));
  }

  static void responseCodeReceived(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
    post(observer -> observer.onRequestPurchaseResponse(request, responseCode));
  }

  static void responseCodeReceived(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
    post(observer -> observer.onRestoreTransactionsResponse(request, responseCode));
  }
}
