/*
 * Prints what a normal start does instead of asserting it: every log line goes to standard output,
 * then the db_initialized flag and the messages the game received are printed.
 */
package com.solsavo.curiosity;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The app's start (README): launches AndroidCubeData as a device would and prints what it logs and what the game receives. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
  @Test
  public void start() throws Exception {
    // Set before launch so that the start's own log lines are printed too.
    ShadowLog.stream = System.out;
    AndroidCubeData activity = Device.launch().get();
    System.out.println("db_initialized: " + activity.getPreferences(Context.MODE_PRIVATE).getBoolean("db_initialized", false));
    System.out.println("the game received: " + Device.messages());
  }
}
