/*
 * Listens for headset plug broadcasts and forwards whether a headset is present to
 * AndroidUIBinding.SetHeadphones.
 */
package com.solsavo.curiosity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class HeadsetReceiver extends BroadcastReceiver {

	@Override
    public void onReceive(Context context, Intent intent) {
		// Intents without a state extra are ignored; state 1 means plugged in, and any other value
		// means unplugged.
		if (intent.hasExtra("state")){
            int state = intent.getIntExtra("state", 0);
            boolean bHaveHeadset = state == 1;
            AndroidUIBinding.SetHeadphones(bHaveHeadset);
        }
	}

}
