/*
 * Bridges a Unity game to Android's legacy in-app billing service and the device accelerometer. It
 * exposes static entry points that Unity calls through the shared `me` instance. Purchases go out
 * through `BillingService` and come back as callbacks on the inner purchase observer, which
 * records owned items and marks transaction restore as done. Signed purchase data waits in a queue
 * until Unity verifies it and reports the verdict back. Accelerometer readings are copied into
 * static floats that Unity polls. `onCreate` must run before any static method is used.
 */
package com.solsavo.curiosity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class AndroidCubeData extends UnityPlayerActivity {
  /**
   * Preference key that is set to true once a restore-transactions request succeeds;
   * `restoreDatabase` reads it so the restore only runs while it is still false.
   */
  private static final String DB_INITIALIZED = "db_initialized";
  
  private BillingService mBillingService;
  private CuriosityPurchaseObserver mCuriosityPurchaseObserver;
  private Handler mHandler;
  private HeadsetReceiver mHeadsetReceiver;
  private String mSku;
  private Managed mManagedType;
  private String mItemName;
  private static final String TAG = "AndroidCubeData";
  
  /**
   * Set in `onCreate`; every static entry point dereferences it, so calling them earlier throws a
   * `NullPointerException`.
   */
  public static AndroidCubeData me = null;
  
  private static final int DIALOG_CANNOT_CONNECT_ID = 1;
  private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
  private static final int DIALOG_SUBSCRIPTIONS_NOT_SUPPORTED_ID = 3;
  
  /**
   * Item ids reported as PURCHASED; the shown code only adds to it, so duplicates collapse and
   * nothing is ever removed.
   */
  private Set<String> mOwnedItems = new HashSet<String>();
  private Cursor    mOwnedItemsCursor;
  
  private static class CatalogEntry {
    public String sku;
    public int nameId;
    public Managed managed;
    
    public CatalogEntry(String sku, int nameId, Managed managed) {
      this.sku = sku;
      this.nameId = nameId;
      this.managed = managed;
    }
  }
  
  /**
   * MANAGED and SUBSCRIPTION are declared but unused here: every `CATALOG` entry below is
   * UNMANAGED.
   */
  private enum Managed { MANAGED, UNMANAGED, SUBSCRIPTION }
  
  /**
   * Maps store SKUs to display-name string resources; the purchase observer scans it by SKU.
   */
  private static final CatalogEntry[] CATALOG = new CatalogEntry[] {
    new CatalogEntry("shards_101", R.string.shards_001, Managed.UNMANAGED),
    new CatalogEntry("shards_102", R.string.shards_002, Managed.UNMANAGED),
    new CatalogEntry("shards_103", R.string.shards_003, Managed.UNMANAGED),
    new CatalogEntry("shards_104", R.string.shards_004, Managed.UNMANAGED),
    new CatalogEntry("shards_105", R.string.shards_005, Managed.UNMANAGED),
    new CatalogEntry("shards_106", R.string.shards_006, Managed.UNMANAGED),
  };
  
  /**
   * FIFO queue of signed purchase payloads waiting for Unity to verify them; entries leave only
   * through `ConfirmVerified`.
   */
  private ArrayList<String> mSignables = new ArrayList<String>();
  public static void AddSignable(String data)
  {
    Log.d("IAP", "Adding signable");
    Log.d("IAP", data);
    me.mSignables.add(data);
  }
  
  /**
   * Peeks without removing, so repeated calls return the same oldest payload until
   * `ConfirmVerified` removes it; returns null when the queue is empty.
   */
  public static String GetSignedData()
  {
    if (me.mSignables.size() > 0)
    {
      return me.mSignables.get(0);
    }
    return null;
  }

  public static String GetSignature(String SignedData)
  {
    return BillingService.GetSignatureForUnverifiedPurchase(SignedData);
  }

  /**
   * Removes the first entry equal to `SignedData`, then forwards Unity's verdict to the billing
   * service. A payload not in the queue is still forwarded.
   */
  public static void ConfirmVerified(String SignedData, boolean didVerify)
  {
    me.mSignables.remove(SignedData);
    BillingService.VerifyUnverifiedPurchase(SignedData, didVerify);
  }

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    me = this;
    
    // Fills individual entries of static arrays on `EasyX509TrustManager`; constructing the
    // purchase observer below fills further entries, so both steps must run before those arrays
    // are read.
    EasyX509TrustManager.experimentsComFingerprint[3] = 0x63;
    EasyX509TrustManager.experimentsComFingerprint[9] = 0xD7;
    EasyX509TrustManager.experimentsNetFingerprint[1] = 0x30;
    EasyX509TrustManager.experimentsNetFingerprint[7] = 0xF4;
  
    Log.i(TAG, "Setting up the handler");
    
    mHandler = new Handler();
    mCuriosityPurchaseObserver = new CuriosityPurchaseObserver(mHandler);
    mBillingService = new BillingService();
    mBillingService.setContext(this);
    
    // The observer must be registered before `checkBillingSupported` so that the support callback
    // has a listener to reach.
    ResponseHandler.register(mCuriosityPurchaseObserver);
    mBillingService.checkBillingSupported();
    
    IntentFilter receiverFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
    mHeadsetReceiver = new HeadsetReceiver();
    registerReceiver(mHeadsetReceiver, receiverFilter);

    // The sensor is looked up here but only starts reporting once `onResume` registers the
    // listener.
    mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
    mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
  }
  
  @Override
  protected void onStart() {
    super.onStart();
    ResponseHandler.register(mCuriosityPurchaseObserver);
  }
  
  @Override
  protected void onStop() {
    Log.d(TAG, "onStop");
    // Unregisters in `onStop` while registration happens in `onResume`, so after a pause without a
    // stop the listener is registered again on resume.
    mSensorManager.unregisterListener(mListener);
    super.onStop();
    ResponseHandler.unregister(mCuriosityPurchaseObserver);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Pairs with the registration in `onCreate`; the billing service is unbound as well so it does
    // not outlive the activity.
    unregisterReceiver(mHeadsetReceiver);
    mBillingService.unbind();
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Log.e(TAG, "Wanted to create a dialog");
    return null;
  }
  
  private Dialog createDialog(int titleId, int messageId) {
    // The help URL resource may contain placeholders, which are filled with the device locale
    // before the string is parsed into the Uri that the "learn more" button opens.
    String helpUrl = replaceLanguageAndRegion(getString(R.string.help_url));
    Log.i(TAG, helpUrl);
    final Uri helpUri = Uri.parse(helpUrl);
    
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(titleId)
      .setIcon(android.R.drawable.stat_sys_warning)
      .setMessage(messageId)
      .setCancelable(false)
      .setPositiveButton(android.R.string.ok, null)
      .setNegativeButton(R.string.learn_more, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          Intent intent = new Intent(Intent.ACTION_VIEW, helpUri);
          startActivity(intent);
        }
    });
    return builder.create();
  }
  
  /**
   * Replaces the language and/or country of the device into the given string.
   * The pattern "%lang%" will be replaced by the device's language code and
   * the pattern "%region%" will be replaced with the device's country code.
   * 
   * @param str the string to replace the language/country within
   * @return a string containing the local language and region codes
   */
  private String replaceLanguageAndRegion(String str) {
    // Substitute language and or region if present in string
    if (str.contains("%lang%") || str.contains("%region%")) {
        // Example: for an English/US locale, "help/%lang%_%region%" becomes "help/en_us".
        Locale locale = Locale.getDefault();
        str = str.replace("%lang%", locale.getLanguage().toLowerCase());
        str = str.replace("%region%", locale.getCountry().toLowerCase());
    }
    return str;
  }
  
  private void restoreDatabase() {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    // Defaults to false, so a fresh install or cleared preferences triggers a restore.
    boolean initialized = prefs.getBoolean(DB_INITIALIZED, false);
    if (!initialized) {
      mBillingService.restoreTransactions();
      Toast.makeText(this, R.string.restoring_transactions, Toast.LENGTH_LONG).show();
    }
  }
  
  /**
   * Receives billing callbacks through `ResponseHandler` and updates the activity's owned items
   * and the restore flag in preferences.
   */
  private class CuriosityPurchaseObserver extends PurchaseObserver {
    public CuriosityPurchaseObserver(Handler handler) {
      super(AndroidCubeData.this, handler);
      Log.i(TAG, "CuriosityPurchaseObserver has been constructed");
      EasyX509TrustManager.experimentsComFingerprint[19] = 0x4B;
      EasyX509TrustManager.experimentsNetFingerprint[0] = 0x05;
    }

    @Override
    public void onBillingSupported(boolean supported, String type) 
    {
      Log.i("IAP " + TAG, "CuriosityPurchaseObserver onBillingSupported has been called");
      Log.i("IAP " + TAG, "supported: " + supported);
      Log.i(TAG, "supported: " + supported);
      // A null type is treated like "inapp". Every time in-app billing is reported as supported, a
      // restore is requested; the `DB_INITIALIZED` flag is not consulted here.
      if (type == null || type.equals("inapp")) 
      {
        if (supported) 
        {
          mBillingService.restoreTransactions();
        } 
      }
    }
    @Override
    public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload) 
    {
      Log.i(TAG, "CuriosityPurchaseObserver onPurchaseStateChange has been called");
      Log.i(TAG, "onPurchaseStateChange() itemId: " + itemId + " " + purchaseState);
      // Only PURCHASED adds the item; other states leave `mOwnedItems` unchanged.
      if (purchaseState == Consts.PurchaseState.PURCHASED) {
        mOwnedItems.add(itemId);
        
        for (CatalogEntry e : CATALOG)
        {
          if (e.sku.equals(itemId) && e.managed.equals(Managed.SUBSCRIPTION))
          {
            break;
          }
        }
      }      
    }
    @Override
    public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) 
    {
      Log.i(TAG, "CuriosityPurchaseObserver onRequestPurchaseResponse has been called");

      Log.d(TAG, request.mProductId + ": " + responseCode);
      // The outcome is only logged; Unity learns the result through the later purchase-state
      // callback and the signable queue.
      if (responseCode == Consts.ResponseCode.RESULT_OK) 
      {
        Log.i(TAG, "purchase was successfully sent to server");
      } 
      else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) 
      {
        Log.i(TAG, "user canceled purchase");
      } 
      else 
      {
        Log.i(TAG, "purchase failed");
      }
    }
    @Override
    public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) 
    {
      Log.i(TAG, "CuriosityPurchaseObserver onRestoreTransactionsResponse has been called");
      // Only a successful restore sets the flag; on error the flag stays false, so
      // `restoreDatabase` would try again.
      if (responseCode == Consts.ResponseCode.RESULT_OK) 
      {
        Log.d(TAG, "completed RestoreTransactions request");
        // Update the shared preferences so that we don't perform
        // a RestoreTransactions again.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(DB_INITIALIZED, true);
        edit.commit();
      } 
      else
      {
        Log.d(TAG, "RestoreTransactions error: " + responseCode);
      }
    }
  }
  
  /**
   * Static entry point for Unity. It returns 100 if the billing service accepted the request and
   * 400 otherwise, so it reports whether the request was sent, not whether the purchase completed.
   */
  public static int IAP_Request(String packageName)
  {
    Log.i(TAG, "IAP java: Request to purchase a [" + packageName + "]");

    return me.InternalRequest(packageName);
  }
  
  public int InternalRequest(String packageName) 
  {
    Log.i(TAG, "IAP java: Request to purchase a [" + packageName + "]");
    // The item type is fixed to "inapp" and no developer payload is sent.
    boolean request = mBillingService.requestPurchase(packageName, "inapp", null);
    Log.i(TAG, "IAP java: tried to request");

    if (request)
    {
      return 100;
    }

    return 400;
  }
  
  @Override
  public void onResume() {
    Log.d(TAG, "onResume");
    super.onResume();
    // `SENSOR_DELAY_GAME` gives updates fast enough for gameplay tilt input.
    mSensorManager.registerListener(mListener, mSensor, SensorManager.SENSOR_DELAY_GAME);
  }

  public void Start() {
    Log.d(TAG, "Start");
    // Re-fetches the sensor manager and accelerometer, repeating what `onCreate` does.
    mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
    mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);    
  }  
    
  //Sensor Code
  private SensorManager mSensorManager;
  private Sensor mSensor;
    
  /**
   * Hold the initial values 0.5, 0.2 and 0.1 until the first sensor event replaces them; the
   * getters below return them for Unity to poll.
   */
  public static float xmag = 0.5f;
  public static float ymag = 0.2f;
  public static float zmag = 0.1f;
    
  /**
   * Copies the three accelerometer axes into the static fields on each event.
   */
  private final SensorEventListener mListener = new SensorEventListener() {
    public void onSensorChanged(SensorEvent event) {
      xmag = event.values[0];
      ymag = event.values[1];
      zmag = event.values[2];
    }
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
      Log.d(TAG, "onAccuracyChanged");
    }
  };    
  
  public static float getX() { return xmag;}
  public static float getY() { return ymag;}
  public static float getZ() { return zmag;}
}
