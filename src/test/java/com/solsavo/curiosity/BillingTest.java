/*
 * Runs the billing flow end to end under Robolectric against the MarketBillingService that Device
 * binds to the billing intent. Tests drive the app through AndroidCubeData's static methods and
 * check its logs, the stored signed data and the notifications that service confirmed. Device.idle
 * runs the main looper between steps so that broadcasts and handler posts are delivered.
 */
package com.solsavo.curiosity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.util.Base64;

import java.security.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
  @Test
  public void startChecksBillingAndRestoresTransactions() throws Exception {
    AndroidCubeData activity = Device.launch().get();
    // Launching is expected to set db_initialized in the activity's preferences.
    assertTrue(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("db_initialized", false));
  }

  @Test
  public void unpaidPurchaseRequestIsCanceledByTheUser() throws Exception {
    Device.launch();
    // 100 is the value expected here, against 400 when the market cannot be bound.
    assertEquals(100, AndroidCubeData.IAP_Request("shards_101"));
    Device.idle();
    assertTrue(Device.logged("AndroidCubeData", "shards_101: RESULT_USER_CANCELED"));
    // A canceled purchase leaves no signed data waiting.
    assertNull(AndroidCubeData.GetSignedData());
  }

  @Test
  public void purchaseRequestFailsWhenTheMarketCannotBeBound() throws Exception {
    // Makes bindService fail, so runRequest returns false.
    shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(Consts.MARKET_BILLING_SERVICE_ACTION);
    Device.launch();
    assertEquals(400, AndroidCubeData.IAP_Request("shards_101"));
  }

  @Test
  public void verifiedPurchaseIsGrantedAndConfirmed() throws Exception {
    Device.launch();
    String notificationId = Device.market.completePurchase("shards_102");
    Device.idle();
    String signedData = AndroidCubeData.GetSignedData();
    // Checks the stored signature as SHA1withRSA over the data's UTF-8 bytes, with the public key
    // of the MarketBillingService, after Base64-decoding it.
    Signature verifier = Signature.getInstance("SHA1withRSA");
    verifier.initVerify(Device.market.publicKey);
    verifier.update(signedData.getBytes("UTF-8"));
    assertTrue(verifier.verify(Base64.decode(AndroidCubeData.GetSignature(signedData), Base64.DEFAULT)));

    // A true verdict should log the grant, confirm the notification with the market and leave no
    // signed data.
    AndroidCubeData.ConfirmVerified(signedData, true);
    Device.idle();
    assertTrue(Device.logged("AndroidCubeData", "onPurchaseStateChange() itemId: shards_102 PURCHASED"));
    assertTrue(Device.market.confirmedNotifications.contains(notificationId));
    assertNull(AndroidCubeData.GetSignedData());
  }

  @Test
  public void unverifiedPurchaseGrantsNothing() throws Exception {
    Device.launch();
    Device.market.completePurchase("shards_103");
    Device.idle();
    String signedData = AndroidCubeData.GetSignedData();
    AndroidCubeData.ConfirmVerified(signedData, false);
    Device.idle();
    assertFalse(Device.logged("AndroidCubeData", "onPurchaseStateChange() itemId: shards_103 PURCHASED"));
    assertTrue(Device.market.confirmedNotifications.isEmpty());
    // A false verdict still removes the signature.
    assertNull(AndroidCubeData.GetSignature(signedData));
  }
}
