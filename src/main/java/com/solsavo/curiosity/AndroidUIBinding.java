/*
 * Gives Unity a set of native UI services: web views, dialogs, audio and headphone state, and
 * network reachability. Results go back to Unity through `UnitySendMessage` to named game objects.
 * Web views live in a 64-slot ring indexed by `webViewIndex`. Closing is deferred:
 * `DisableWebViewPlugin` marks a slot, and the next open, or a JavaScript call that finishes,
 * destroys it and notifies "GameManager". Reachability is polled from `Update`: it runs a DNS
 * lookup of the configured host on a background task and reports the result as "11" or "00".
 */
package com.solsavo.curiosity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.CookieManager;

import com.unity3d.player.UnityPlayer;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.Security;

public class AndroidUIBinding 
{
	/**
	 * Set by the constructor, so the most recently built instance is the one reachable statically.
	 */
	public static AndroidUIBinding me;
	public WebViewPlugin webViewPlugin;
	/**
	 * Index of a slot marked for destruction, or -1 when none is pending; `KillWebViews` consumes
	 * it.
	 */
	public int WebViewPluginToDie = -1;

	public WebViewPlugin[] webViewPlugins;
	public int webViewIndex;
	 
	public static final int reachabilityPollTime = 1000;
	public static final int reachabilityPollInterval = 4000;
	  
	public long lastReachabilityPollTime;
	public String m_serverToCheck;		
	public boolean isReachable;

	private static final String TAG = "Unity";
	 
	public AndroidUIBinding()
	{
		me = this;
		webViewPlugins = new WebViewPlugin[64];
		webViewIndex = 0;
		lastReachabilityPollTime = 0;
		m_serverToCheck = "";
		isReachable = true;
	}
	
	/**
	 * Sends "t" to `WebViewFinished` when the dying view showed an HTML string and an empty string
	 * otherwise, then destroys the view and clears the slot.
	 */
	public void KillWebViews()
	{
		if (WebViewPluginToDie != -1)
		{
			if (webViewPlugins[WebViewPluginToDie].isShowingHTMLString)
			{
				UnityPlayer.UnitySendMessage("GameManager", "WebViewFinished", "t");
			}
			else
			{
				UnityPlayer.UnitySendMessage("GameManager", "WebViewFinished", "");
			}
			webViewPlugins[WebViewPluginToDie].Destroy();
			webViewPlugins[WebViewPluginToDie] = null;
			WebViewPluginToDie = -1;
		}
	}
	
	/**
	 * Uses a fixed 5000 ms interval. Resetting `lastReachabilityPollTime` to 0 forces the next
	 * call to poll at once.
	 */
	void Update()
	{
		if (System.currentTimeMillis() - lastReachabilityPollTime > 5000L)
		{
			Log.i("REACHABILITY", "Doing test!");
			lastReachabilityPollTime = System.currentTimeMillis();
			// Creates the `AsyncTask` on the UI thread before executing it there.
			UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
				public void run() 
				{
					new TestReachability().execute("");
				}				
			});
		}
	}
	
	/**
	 * Compares by reference and marks only the first match; if the plugin is not in the array,
	 * nothing is marked.
	 */
	void DisableWebViewPlugin(WebViewPlugin toBeNulled)
	{
		for (int i = 0; i < webViewPlugins.length; i++)
		{
			if (webViewPlugins[i] == toBeNulled)
			{
				WebViewPluginToDie = i;
				break;
			}
		}
	}
	
	/**
	 * Returns the slot index that Unity passes back to later calls such as `RunJavaScript`.
	 */
	int OpenWebViewWithHTMLString(String html, int bHasExitButton)
	{
		KillWebViews();
		
		// Wraps the index into 0 to 63. Example: 63 becomes 64 & 63 = 0. Starting from 0, the
		// first view opened goes into slot 1.
		webViewIndex = ( webViewIndex + 1 ) & 63;
		
		Log.i(TAG, "" + webViewIndex);
		webViewPlugins[webViewIndex] = new WebViewPlugin();
		webViewPlugins[webViewIndex].Init(webViewPlugins[webViewIndex].new RegistrationDelegate(),false, 0, false);
		webViewPlugins[webViewIndex].LoadData(html);
		Log.i(TAG, "1");
		return webViewIndex;
	}	
	  
	/**
	 * Blocks the calling thread until the view posts a return value through `mAlertReturnValue`,
	 * then clears that value and runs `KillWebViews`. It returns an empty string for an empty
	 * slot, a view that is not live, a slide-down, the nothing-returned marker or an interrupt.
	 */
	String RunJavaScript(int index, String javascript)
	{
		if (webViewPlugins[index] != null)
		{
			if (webViewPlugins[index].IsLive())
			{
				Log.i(TAG, javascript);
				webViewPlugins[index].EvaluateJS(javascript);
				int i = 0;
				// Polls at most 1000 times with a 1 ms sleep each, so the wait is bounded to
				// roughly one second; after that the current value is returned as it stands.
				while ((webViewPlugins[index].mAlertReturnValue == "" || webViewPlugins[index].mAlertReturnValue == "__JavascriptReturnedNothing") && i < 1000)
				{
					if (webViewPlugins[index].shouldSlideDown)
					{
						return "";
					}				
					if (webViewPlugins[index].mAlertReturnValue == "__JavascriptReturnedNothing")
					{
						webViewPlugins[index].mAlertReturnValue = "";						
						return "";
					}
					++i;
					try
					{
						Thread.sleep(1);
					}
					catch (InterruptedException e)
					{
						return "";
					}
				}		
				String toReturn = webViewPlugins[index].mAlertReturnValue;
				webViewPlugins[index].mAlertReturnValue = "";
				KillWebViews();
				return toReturn;
			}
			else return "";
		}
		else return "";
	}
	
	/**
	 * Runs the script at once only if the page has finished loading and the view is live;
	 * otherwise the script is queued on the plugin.
	 */
	void ShopRunJavaScript(int index, String javascript)
	{
		if (webViewPlugins[index] != null)
		{
			if (webViewPlugins[index].m_isDoneLoading && webViewPlugins[index].IsLive())
				webViewPlugins[index].EvaluateJS(javascript);
			else 
			{
				// Queued scripts are concatenated in call order into one string.
				if (webViewPlugins[index].m_javascriptToRun == null)
					webViewPlugins[index].m_javascriptToRun = "";
				
				webViewPlugins[index].m_javascriptToRun += javascript;
			}
		}
	}

	void WebSlideDown(int nControllerIndex)
	{
		if (webViewPlugins[nControllerIndex] != null)
		{
			webViewPlugins[nControllerIndex].SlideDown();
		}
	}

	/**
	 * Same slot handling as the HTML variant, but loads a URL; the invite-friends flow reuses it.
	 */
	int ActivateRegistration(String linkToRegister)
	{
		KillWebViews();
		
		webViewIndex = ( webViewIndex + 1 ) & 63;
		
		webViewPlugins[webViewIndex] = new WebViewPlugin();
		webViewPlugins[webViewIndex].Init(webViewPlugins[webViewIndex].new RegistrationDelegate(), false, 0, false);
		webViewPlugins[webViewIndex].LoadURL(linkToRegister);
		return webViewIndex;
	}
	
	void RestrictRegistrationView(int nControllerIndex, boolean bRestrict)
	{
	
	}
	
	/**
	 * `closeOnPurchaseIAP` is an int flag where any nonzero value means true.
	 */
	int ActivateShop(String linkToShop, long coins, int isMuted, int isMusicMuted, int closeOnPurchaseIAP)
	{
		KillWebViews();
		webViewIndex = ( webViewIndex + 1 ) & 63;
		webViewPlugins[webViewIndex] = new WebViewPlugin();
		webViewPlugins[webViewIndex].Init(webViewPlugins[webViewIndex].new ShopDelegate(), true, coins, closeOnPurchaseIAP != 0);
		webViewPlugins[webViewIndex].LoadURL(linkToShop);
		return webViewIndex;
	}
	
	/**
	 * Unlike `ShopRunJavaScript`, this goes through the blocking `RunJavaScript` path and discards
	 * its result.
	 */
	void ShopRunJavascript(int nController, String pJS)
	{
		RunJavaScript(nController, pJS);
	}
	
	void ShopShowWaiting(int nControllerIndex, int bShow)
	{
	
	}
	
	void ShopLoadURL(int nControllerIndex, String url)
	{
		if (webViewPlugins[nControllerIndex] != null)
			webViewPlugins[nControllerIndex].LoadURL(url);
	}

	void ShopSetCoins(int nControllerIndex, long nCoins)
	{
		if (webViewPlugins[nControllerIndex] != null)
			webViewPlugins[nControllerIndex].SetCoins(nCoins);
	}

	void ShopSlideDown(int nControllerIndex)
	{
		WebSlideDown(nControllerIndex);
	}

	void ActivateInviteFriends(String linkToInviteFriendsForm)
	{
		ActivateRegistration(linkToInviteFriendsForm);
	}
   

	/**
	 * Shows a non-cancelable dialog on the UI thread; OK only dismisses it and sends nothing to
	 * Unity.
	 */
	void ActivateDialog(final String title_text, final String text)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
			public void run() 
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(UnityPlayer.currentActivity);
				builder.setTitle(title_text).setMessage(text)
					   .setCancelable(false)
					   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int id) 
					   {

					   }
					   });
				AlertDialog alert = builder.create();
				alert.show();
			}				
		});
	} 
   
	/**
	 * Tapping OK sends an empty message to `sReplyWhat` on the object named `sReplyWho`; the
	 * dialog cannot be cancelled any other way.
	 */
	void ActivateOkDialog(final String title_text, final String text, final String sReplyWho, final String sReplyWhat)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
			public void run() 
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(UnityPlayer.currentActivity);
				builder.setTitle(title_text).setMessage(text)
					   .setCancelable(false)
					   .setPositiveButton("OK", new DialogInterface.OnClickListener() 
					   {
					   public void onClick(DialogInterface dialog, int id) 
					   {
						   UnityPlayer.UnitySendMessage(sReplyWho, sReplyWhat, "");
					   }
					   });
				AlertDialog alert = builder.create();
				alert.show();
			}				
		});
	}    
   
	/**
	 * Only Yes notifies Unity. No, back or an outside tap dismiss it silently, because the dialog
	 * is cancelable.
	 */
	int ActivateYesNoDialog(String title_text, final String text, final String sReplyWho, final String sReplyWhat)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run() 
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(UnityPlayer.currentActivity);
				builder.setTitle(title_text).setMessage(text)
					   .setCancelable(true)
					   .setPositiveButton("Yes", new DialogInterface.OnClickListener() 
					   {
					   public void onClick(DialogInterface dialog, int id) 
					   {
						   UnityPlayer.UnitySendMessage(sReplyWho, sReplyWhat, "");	  
					   }
					   })
					   .setNegativeButton("No", new DialogInterface.OnClickListener() 
					   {
					   public void onClick(DialogInterface dialog, int id) 
					   {

					   }
				   });
				AlertDialog alert = builder.create();
				alert.show();
			}		
		});
		// Returns before the dialog is even shown, since it is posted to the UI thread; the -1
		// carries no information.
		return -1;
	}
   
	void ClearWebViewCookies()
	{
		CookieManager.getInstance().removeAllCookies(null);
	}

	void FlagAppUpdate()
	{
	}

	void UIOpenURLExternally()
	{

	}

	int UIStartBackgroundTask()
	{
		return 0;
	}
   
	void UIEndBackgroundTast(int nTask)
	{
	}
   
	/**
	 * Static so it can be written without an instance; `UIIsUsingHeadphones` reads it.
	 */
	private static boolean _headphonesin = false;
   
	public static void SetHeadphones(boolean headphonesin)
	{
		_headphonesin = headphonesin;
	}
   
	boolean UIIsUsingHeadphones()
	{
		return _headphonesin;
	}
   
	/**
	 * Reports whether any app is playing music through the music stream, not only this game.
	 */
	boolean UIIsMusicPlaying()
	{
		AudioManager am = (AudioManager) UnityPlayer.currentActivity.getSystemService(Context.AUDIO_SERVICE);
		return am.isMusicActive();
	}
   
	int GZipDec(String pIn, int nIn, String pOut, int nMaxOut)
	{
		return 0; 
	}
   
	/**
	 * The network check runs in `doInBackground` so the blocking DNS lookup stays off the UI
	 * thread; the other callbacks do nothing.
	 */
	private class TestReachability extends AsyncTask<String, Void, String> 
	{

		@Override
		protected void onPreExecute() {
		}
		@Override
		protected String doInBackground(final String... urls) 
		{			
			boolean newIsReachable = false;
			
			ConnectivityManager connMgr = (ConnectivityManager)
				UnityPlayer.currentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
			// Without an active connected network, the host is not looked up and the result is
			// unreachable.
			if (networkInfo != null && networkInfo.isConnected()) {				
			    try {
			        // Success means only that the host name resolved; no connection is opened.
			        InetAddress.getByName(m_serverToCheck);
			        newIsReachable = true;
			    } catch (UnknownHostException e) {
			        // Host not found
			    }
			} 

			UnityPlayer.UnitySendMessage("GameManager", "NetworkStatusUpdate", newIsReachable ? "11" : "00");
			
			return("");
		}		
		@Override
		protected void onPostExecute(final String unused) {
			
		}
		@Override
		protected void onProgressUpdate(Void... values) {
		}
	}
   
	/**
	 * A TTL of 0 disables the JVM's DNS caching, including negative entries, so each poll resolves
	 * the host afresh. Resetting the poll time makes the next `Update` test immediately.
	 */
	void InitReachability(String pServerToCheck)
	{
		Log.i("INITREACHABILITY", "Starting up reachability");
		
		Security.setProperty("networkaddress.cache.ttl" , "0");
		Security.setProperty("networkaddress.cache.negative.ttl" , "0");
		
		m_serverToCheck = pServerToCheck;
		lastReachabilityPollTime = 0;
	}
   
	void CleanupReachability()
	{
		m_serverToCheck = "";
	}
}
