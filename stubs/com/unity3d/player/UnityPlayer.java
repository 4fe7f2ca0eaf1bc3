// Stand-in for the Unity engine's UnityPlayer, which is not served: only what the app calls.
// UnitySendMessage logs each message under the tag "UnitySendMessage" so a run can read what the game received.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("UnitySendMessage", gameObject + "." + method + "(" + message + ")");
	}
}
