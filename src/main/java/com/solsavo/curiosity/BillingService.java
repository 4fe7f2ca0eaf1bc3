/*
 * Each public request method builds a BillingRequest subclass, and runRequest either sends it now
 * through sendBillingRequest or queues it in mPendingRequests and binds; onServiceConnected then
 * runs the queue in order. Requests the market accepts are kept in mSentRequests by request id
 * until the RESPONSE_CODE broadcast for that id arrives. PURCHASE_STATE_CHANGED stores each
 * signature in the static sSignatures map and gives the data to AndroidCubeData.
 * VerifyUnverifiedPurchase, fed the game's verdict, forwards orders and confirms notifications
 * through the instance that setContext stored, so setContext must run before any request or
 * verdict.
 */
package com.solsavo.curiosity;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the market's billing service (in-app billing version 2). Requests made before the
 * service is bound wait until it is. The market's broadcasts arrive through a receiver that
 * setContext registers; signed purchase data goes to the game, which verifies it with its own
 * server and reports back through VerifyUnverifiedPurchase.
 */
public class BillingService implements ServiceConnection {
  private static final String TAG = "BillingService";
  /**
   * One shared generator supplies the nonce that RESTORE_TRANSACTIONS and both notification
   * requests send.
   */
  private static final SecureRandom RANDOM = new SecureRandom();

  /** The signature of each signed data the market sent, kept until the game verified it. */
  private static final HashMap<String, String> sSignatures = new HashMap<String, String>();
  /**
   * Set by setContext; the static VerifyUnverifiedPurchase reaches the live service through it to
   * send CONFIRM_NOTIFICATIONS.
   */
  private static BillingService sInstance;

  private Context mContext;
  /**
   * Null until onServiceConnected, and null again after a disconnect or a RemoteException;
   * runRequest tests it to choose between sending now and binding first.
   */
  private IMarketBillingService mService;
  /**
   * True from a successful bindService until unbind, so unbind calls unbindService only for a
   * binding that was made.
   */
  private boolean mBound;
  /**
   * Requests made while no binder is held, run first in first out once the connection comes up.
   */
  private final LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();
  /**
   * Holds requests by the id the market returned until their RESPONSE_CODE broadcast arrives; an
   * unknown id, or a missing one read as -1, finds nothing, and that broadcast is dropped.
   */
  private final HashMap<Long, BillingRequest> mSentRequests = new HashMap<Long, BillingRequest>();

  private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (Consts.ACTION_RESPONSE_CODE.equals(action)) {
        // Removing rather than reading means each tracked request gets at most one
        // responseCodeReceived.
        BillingRequest request = mSentRequests.remove(intent.getLongExtra(Consts.INAPP_REQUEST_ID, -1));
        if (request != null) {
          // A missing code is read as -1, which ResponseCode.valueOf turns into RESULT_ERROR.
          request.responseCodeReceived(Consts.ResponseCode.valueOf(intent.getIntExtra(Consts.INAPP_RESPONSE_CODE, -1)));
        }
      } else if (Consts.ACTION_NOTIFY.equals(action)) {
        // The notification carries only an id, so the purchase details are asked for with
        // GET_PURCHASE_INFORMATION for that single id.
        new NotificationsRequest("GET_PURCHASE_INFORMATION", new String[] { intent.getStringExtra(Consts.NOTIFICATION_ID) }).runRequest();
      } else if (Consts.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
        String signedData = intent.getStringExtra(Consts.INAPP_SIGNED_DATA);
        // The signature is stored before AddSignable hands the data on, so
        // GetSignatureForUnverifiedPurchase can already answer for it; every access to the static
        // map locks the map itself.
        synchronized (sSignatures) {
          sSignatures.put(signedData, intent.getStringExtra(Consts.INAPP_SIGNATURE));
        }
        AndroidCubeData.AddSignable(signedData);
      }
    }
  };

  /** One request to the market: runs at once when bound, else after binding. */
  abstract class BillingRequest {
    private final String mMethod;

    BillingRequest(String method) {
      mMethod = method;
    }

    /** Returns false when the market's service can't be bound. */
    boolean runRequest() {
      // With a live binder the request is sent at once and synchronously. Otherwise it is queued
      // only after bindService succeeded, so a failed bind leaves nothing queued and returns
      // false. For example, a first requestPurchase with no connection binds, queues, returns
      // true, and is sent later from onServiceConnected.
      if (mService != null) {
        run();
        return true;
      }
      if (!bindToMarketBillingService()) {
        return false;
      }
      mPendingRequests.add(this);
      return true;
    }

    void run() {
      // Every request carries the method, API version 2 and the package name; addParams lets each
      // subclass add its own keys before sending.
      Bundle request = new Bundle();
      request.putString(Consts.BILLING_REQUEST_METHOD, mMethod);
      request.putInt(Consts.BILLING_REQUEST_API_VERSION, 2);
      request.putString(Consts.BILLING_REQUEST_PACKAGE_NAME, mContext.getPackageName());
      addParams(request);
      try {
        Bundle response = mService.sendBillingRequest(request);
        long requestId = response.getLong(Consts.BILLING_RESPONSE_REQUEST_ID, -1);
        // Only a response with a request id is tracked, so a request that comes back without one
        // never reaches responseCodeReceived.
        if (requestId != -1) {
          mSentRequests.put(requestId, this);
        }
        // The immediate code and the whole response bundle go to the subclass; for
        // REQUEST_PURCHASE that bundle holds the buy page intent.
        responseReceived(Consts.ResponseCode.valueOf(response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE, -1)), response);
      } catch (RemoteException e) {
        Log.w(TAG, mMethod + ": the market's billing service failed", e);
        // Clearing the binder makes the next runRequest bind again rather than reuse the failed
        // one; the failing request is not retried.
        mService = null;
      }
    }

    /**
     * Empty by default: CHECK_BILLING_SUPPORTED sends no extra keys.
     */
    void addParams(Bundle request) {
    }

    void responseReceived(Consts.ResponseCode responseCode, Bundle response) {
      Log.i(TAG, mMethod + " sent: " + responseCode);
    }

    void responseCodeReceived(Consts.ResponseCode responseCode) {
      Log.i(TAG, mMethod + " answered: " + responseCode);
    }
  }

  class CheckBillingSupported extends BillingRequest {
    CheckBillingSupported() {
      super("CHECK_BILLING_SUPPORTED");
    }

    @Override
    void responseReceived(Consts.ResponseCode responseCode, Bundle response) {
      // Only RESULT_OK counts as supported; the type passed on is always null.
      ResponseHandler.checkBillingSupportedResponse(responseCode == Consts.ResponseCode.RESULT_OK, null);
    }
  }

  public class RequestPurchase extends BillingRequest {
    public final String mProductId;
    public final String mItemType;
    /**
     * Optional; when null, the payload key is left out of the request bundle.
     */
    public final String mDeveloperPayload;

    RequestPurchase(String productId, String itemType, String developerPayload) {
      super("REQUEST_PURCHASE");
      mProductId = productId;
      mItemType = itemType;
      mDeveloperPayload = developerPayload;
    }

    @Override
    void addParams(Bundle request) {
      request.putString(Consts.BILLING_REQUEST_ITEM_ID, mProductId);
      request.putString(Consts.BILLING_REQUEST_ITEM_TYPE, mItemType);
      if (mDeveloperPayload != null) {
        request.putString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD, mDeveloperPayload);
      }
    }

    @Override
    void responseReceived(Consts.ResponseCode responseCode, Bundle response) {
      PendingIntent pendingIntent = response.getParcelable(Consts.BILLING_RESPONSE_PURCHASE_INTENT);
      // Without a PURCHASE_INTENT no buy page is shown and the code is only logged; the final
      // answer may still arrive through responseCodeReceived.
      if (pendingIntent == null) {
        Log.e(TAG, "REQUEST_PURCHASE: no buy page: " + responseCode);
        return;
      }
      // The observer's activity starts the buy page on the observer's handler, with an empty
      // fill-in intent.
      ResponseHandler.buyPageIntentResponse(pendingIntent, new Intent());
    }

    @Override
    void responseCodeReceived(Consts.ResponseCode responseCode) {
      // The observer gets this request object along with the code, so it can read the product id,
      // item type and payload.
      ResponseHandler.responseCodeReceived(this, responseCode);
    }
  }

  public class RestoreTransactions extends BillingRequest {
    RestoreTransactions() {
      super("RESTORE_TRANSACTIONS");
    }

    @Override
    void addParams(Bundle request) {
      // A fresh random nonce for each restore.
      request.putLong(Consts.BILLING_REQUEST_NONCE, RANDOM.nextLong());
    }

    @Override
    void responseCodeReceived(Consts.ResponseCode responseCode) {
      ResponseHandler.responseCodeReceived(this, responseCode);
    }
  }

  /** GET_PURCHASE_INFORMATION or CONFIRM_NOTIFICATIONS for the given notifications. */
  class NotificationsRequest extends BillingRequest {
    private final String[] mNotifyIds;

    NotificationsRequest(String method, String[] notifyIds) {
      super(method);
      mNotifyIds = notifyIds;
    }

    @Override
    void addParams(Bundle request) {
      request.putLong(Consts.BILLING_REQUEST_NONCE, RANDOM.nextLong());
      // ACTION_NOTIFY passes a single id; VerifyUnverifiedPurchase passes every notification id
      // found in one signed data.
      request.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, mNotifyIds);
    }
  }

  public void setContext(Context context) {
    // bindService and run's package name both need mContext, so this must precede any request.
    mContext = context;
    sInstance = this;
    IntentFilter filter = new IntentFilter(Consts.ACTION_RESPONSE_CODE);
    filter.addAction(Consts.ACTION_NOTIFY);
    filter.addAction(Consts.ACTION_PURCHASE_STATE_CHANGED);
    // The market's broadcasts come from another package, so the receiver must be exported to get
    // them; unbind unregisters it.
    context.registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
  }

  private boolean bindToMarketBillingService() {
    // The explicit package limits the bind to the market's own service.
    Intent intent = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage(Consts.MARKET_PACKAGE);
    // A true result only means the bind was accepted; the binder itself arrives later in
    // onServiceConnected.
    mBound = mContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
    if (!mBound) {
      Log.e(TAG, "could not bind to the market's billing service");
    }
    return mBound;
  }

  @Override
  public void onServiceConnected(ComponentName name, IBinder service) {
    mService = IMarketBillingService.Stub.asInterface(service);
    BillingRequest request;
    // The binder is set before the queue is drained, so each queued request finds mService set
    // when run sends it.
    while ((request = mPendingRequests.poll()) != null) {
      request.run();
    }
  }

  @Override
  public void onServiceDisconnected(ComponentName name) {
    // Requests still queued stay queued, and the next runRequest binds again.
    mService = null;
  }

  public void unbind() {
    // The receiver is unregistered every time, so unbind must follow setContext and run once per
    // registration.
    mContext.unregisterReceiver(mReceiver);
    if (mBound) {
      mContext.unbindService(this);
      mBound = false;
      mService = null;
    }
  }

  public boolean checkBillingSupported() {
    // All three return runRequest's result: false only when no binder is held and the bind fails.
    return new CheckBillingSupported().runRequest();
  }

  public boolean requestPurchase(String productId, String itemType, String developerPayload) {
    return new RequestPurchase(productId, itemType, developerPayload).runRequest();
  }

  public boolean restoreTransactions() {
    return new RestoreTransactions().runRequest();
  }

  public static String GetSignatureForUnverifiedPurchase(String signedData) {
    synchronized (sSignatures) {
      // Null for data never received, and for data already passed to VerifyUnverifiedPurchase.
      return sSignatures.get(signedData);
    }
  }

  /**
   * The game's verdict on signed data: when verified, each order in it goes to the observer and
   * the market is told the notifications were handled; when not, nothing is granted.
   */
  public static void VerifyUnverifiedPurchase(String signedData, boolean didVerify) {
    synchronized (sSignatures) {
      // The signature is dropped whatever the verdict, so each signed data is judged only once.
      sSignatures.remove(signedData);
    }
    if (!didVerify) {
      Log.w(TAG, "purchase not verified: nothing granted");
      return;
    }
    ArrayList<String> notifyIds = new ArrayList<String>();
    try {
      // The signed data is a JSON object with an "orders" array; when the array is missing, the
      // loop runs zero times and nothing is confirmed.
      JSONArray orders = new JSONObject(signedData).optJSONArray("orders");
      for (int i = 0; orders != null && i < orders.length(); i++) {
        JSONObject order = orders.getJSONObject(i);
        // An order without a notificationId is still reported to the observer but has nothing to
        // confirm.
        if (order.has("notificationId")) {
          notifyIds.add(order.getString("notificationId"));
        }
        // An unknown purchaseState becomes CANCELED, and a missing developerPayload is passed as
        // null.
        ResponseHandler.purchaseResponse(Consts.PurchaseState.valueOf(order.getInt("purchaseState")),
            order.getString("productId"), order.getLong("purchaseTime"), order.optString("developerPayload", null));
      }
    } catch (JSONException e) {
      // A parse error returns before any confirmation, while orders read before it have already
      // been posted to the observer.
      Log.e(TAG, "signed data unreadable", e);
      return;
    }
    if (!notifyIds.isEmpty()) {
      // One CONFIRM_NOTIFICATIONS covers all ids in this data; it is built on sInstance because
      // the inner class needs an enclosing BillingService.
      sInstance.new NotificationsRequest("CONFIRM_NOTIFICATIONS", notifyIds.toArray(new String[0])).runRequest();
    }
  }
}
