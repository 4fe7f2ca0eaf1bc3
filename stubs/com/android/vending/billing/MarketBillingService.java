// Stand-in for the market app's in-app billing service (version 2), which is not served. It works
// from what it is sent: billing is supported; a purchase request gets a buy page that the user
// leaves unpaid (RESULT_USER_CANCELED); a restore answers RESULT_OK and redelivers the purchases it
// holds. Only completePurchase, a test's own call, makes a purchase paid: it is then held, announced
// with IN_APP_NOTIFY and described, signed with a key made here, to GET_PURCHASE_INFORMATION.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.solsavo.curiosity.Consts;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketBillingService extends IMarketBillingService.Stub {
	private final Context mContext;
	private final KeyPair mKeys;
	private final List<JSONObject> mOrders = new ArrayList<JSONObject>();
	private long mNextId = 1;
	public final PublicKey publicKey;
	public final Set<String> confirmedNotifications = new HashSet<String>();

	public MarketBillingService(Context context) throws GeneralSecurityException {
		mContext = context;
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		mKeys = generator.generateKeyPair();
		// Unlike the market, whose signatures match the developer's one fixed key, each instance
		// makes a new key pair, so only this publicKey verifies what it signs.
		publicKey = mKeys.getPublic();
	}

	@Override
	public Bundle sendBillingRequest(Bundle request) {
		String method = request.getString(Consts.BILLING_REQUEST_METHOD);
		Bundle response = new Bundle();
		response.putInt(Consts.BILLING_RESPONSE_RESPONSE_CODE, Consts.ResponseCode.RESULT_OK.ordinal());
		if ("CHECK_BILLING_SUPPORTED".equals(method))
			return response;
		long requestId = mNextId++;
		response.putLong(Consts.BILLING_RESPONSE_REQUEST_ID, requestId);
		Consts.ResponseCode outcome = Consts.ResponseCode.RESULT_OK;
		String[] notifyIds = request.getStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS);
		long nonce = request.getLong(Consts.BILLING_REQUEST_NONCE);
		if ("REQUEST_PURCHASE".equals(method)) {
			Intent buyPage = new Intent(Intent.ACTION_VIEW).setPackage(Consts.MARKET_PACKAGE);
			response.putParcelable(Consts.BILLING_RESPONSE_PURCHASE_INTENT,
					PendingIntent.getActivity(mContext, 0, buyPage, PendingIntent.FLAG_IMMUTABLE));
			outcome = Consts.ResponseCode.RESULT_USER_CANCELED;
		} else if ("RESTORE_TRANSACTIONS".equals(method) && !mOrders.isEmpty()) {
			sendPurchaseStateChanged(mOrders, nonce);
		} else if ("GET_PURCHASE_INFORMATION".equals(method)) {
			List<JSONObject> orders = new ArrayList<JSONObject>();
			for (JSONObject order : mOrders)
				if (Arrays.asList(notifyIds).contains(order.optString("notificationId")))
					orders.add(order);
			sendPurchaseStateChanged(orders, nonce);
		} else if ("CONFIRM_NOTIFICATIONS".equals(method)) {
			confirmedNotifications.addAll(Arrays.asList(notifyIds));
		}
		Intent answer = new Intent(Consts.ACTION_RESPONSE_CODE);
		answer.putExtra(Consts.INAPP_REQUEST_ID, requestId);
		answer.putExtra(Consts.INAPP_RESPONSE_CODE, outcome.ordinal());
		mContext.sendBroadcast(answer);
		return response;
	}

	/** A test's own call: the user pays for productId. Returns the purchase's notification id. */
	public String completePurchase(String productId) throws JSONException {
		String notificationId = "notification-" + mNextId++;
		JSONObject order = new JSONObject();
		order.put("notificationId", notificationId);
		order.put("orderId", "order-" + mNextId++);
		order.put("packageName", mContext.getPackageName());
		order.put("productId", productId);
		order.put("purchaseTime", System.currentTimeMillis());
		order.put("purchaseState", Consts.PurchaseState.PURCHASED.ordinal());
		mOrders.add(order);
		mContext.sendBroadcast(new Intent(Consts.ACTION_NOTIFY).putExtra(Consts.NOTIFICATION_ID, notificationId));
		return notificationId;
	}

	private void sendPurchaseStateChanged(List<JSONObject> orders, long nonce) {
		try {
			String signedData = new JSONObject().put("nonce", nonce).put("orders", new JSONArray(orders)).toString();
			Signature signer = Signature.getInstance("SHA1withRSA");
			signer.initSign(mKeys.getPrivate());
			signer.update(signedData.getBytes("UTF-8"));
			Intent changed = new Intent(Consts.ACTION_PURCHASE_STATE_CHANGED);
			changed.putExtra(Consts.INAPP_SIGNED_DATA, signedData);
			changed.putExtra(Consts.INAPP_SIGNATURE, Base64.getEncoder().encodeToString(signer.sign()));
			mContext.sendBroadcast(changed);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
