/*
 * A new MarketBillingService is bound to the billing intent, an accelerometer is added, and
 * AndroidCubeData is taken through setup with the main looper idled. The static market field lets
 * tests drive that service after launch. messages and logged read Robolectric's captured log,
 * which is where tests see what the game was sent.
 */
package com.solsavo.curiosity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.android.vending.billing.MarketBillingService;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

/** Launches the app under Robolectric as a device would: the market's stand-in bound to the billing intent, an accelerometer present. */
final class Device {
  static MarketBillingService market;

  static ActivityController<AndroidCubeData> launch() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // A new service for each launch, so confirmed notifications and other state don't carry over
    // between tests.
    market = new MarketBillingService(app);
    // Must match the action and package that bindToMarketBillingService uses, or the bind would
    // not find this service.
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
        new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage(Consts.MARKET_PACKAGE),
        new ComponentName(Consts.MARKET_PACKAGE, MarketBillingService.class.getName()), market);
    SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    ActivityController<AndroidCubeData> controller = Robolectric.buildActivity(AndroidCubeData.class).setup();
    idle();
    return controller;
  }

  static void idle() {
    // Runs every task queued on the main looper now, including broadcasts and handler posts.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Idles the main looper until done holds, for 10 s at most, while background work goes on. */
  static void idleUntil(BooleanSupplier done) throws InterruptedException {
    // Polls about every 2 ms and returns after 10 s without throwing, so callers must assert the
    // outcome themselves.
    for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
      idle();
      Thread.sleep(2);
    }
  }

  /** What the game received through UnitySendMessage, as "GameObject.Method(message)". */
  static List<String> messages() {
    List<String> messages = new ArrayList<String>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnitySendMessage")) {
      messages.add(item.msg);
    }
    return messages;
  }

  static boolean logged(String tag, String message) {
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
      // Only an exact match of the whole message counts.
      if (item.msg.equals(message)) {
        return true;
      }
    }
    return false;
  }
}
