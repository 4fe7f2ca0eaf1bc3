/*
 * Shows a web page as an Android overlay on top of a Unity game and passes the page's requests
 * back to the game through UnitySendMessage. Init builds the views on the UI thread, and the other
 * public methods post their work to that same thread, so Init must be called first. When the page
 * navigates, MyWebViewClient breaks the URL into words and lets a delegate (ShopDelegate or
 * RegistrationDelegate) turn known words into game messages. The delegate also decides whether the
 * URL still loads or the overlay is hidden. EvaluateJS reads a script's value back by wrapping it
 * in alert(), which MyWebChromeClient stores in mAlertReturnValue.
 */
package com.solsavo.curiosity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WebViewPlugin {
	/*
	//////////////////////NOTES ABOUT THIS JAVA PLUGIN
	WebViewPlugin's Init(MyWebViewClient, boolean, long, boolean) takes in a member of the MyWebViewClient class.
	A MyWebViewClient has a dealWithWord method, which tells the WebView how to act when 
	the page tries to load a URL.  ShopDelegate and RegistrationDelegate already implement it.
	A new delegate implements dealWithWord based on how the website calls the URLs and takes action based on that.  
	
	The rest of the plugin takes care of managing the web page.  SlideDown and SlideUp
	just show or hide the webView, which is an overlay on top of the game.
	*/
	private MyWebView mWebView;
	/**
	 * These three title-bar views are only created when Init runs with bHasBar true, so they stay
	 * null otherwise.
	 */
	private FrameLayout m_titleBarLayout;
	private FrameLayout m_coinInnerLayout;
	private TextView m_coinTextView; 
	/**
	 * Created once by the first Init and then kept, so later Init calls add their views to the
	 * same container instead of adding another content view.
	 */
	private LinearLayout layout = null;
	/**
	 * A script waiting to run once after the next page finishes loading; onPageFinished runs it
	 * and then sets this to "".
	 */
	public String m_javascriptToRun;
	/**
	 * Set false by onPageStarted and true by onPageFinished.
	 */
	public boolean m_isDoneLoading;
	public boolean m_bShouldClose;
	public boolean m_bIsExitButtonBack;
	/**
	 * Set by a delegate during URL handling; shouldOverrideUrlLoading checks it after every word
	 * has been handled and hides the overlay instead of loading.
	 */
	public boolean shouldSlideDown;
	/**
	 * Written on the UI thread by EvaluateJS and onJsAlert; volatile so a caller on another thread
	 * sees the latest value.
	 */
	public volatile String mAlertReturnValue = "";
	
	
	/**
	 * Set by LoadData on the calling thread; Init sends "t" to WebViewOpened only if this is
	 * already true when its posted task runs.
	 */
	public boolean isShowingHTMLString = false;
	
	public void Init(final MyWebViewClient webViewClient, final boolean bHasBar, final long nCoins, boolean bShouldClose){
		final Activity activity = UnityPlayer.currentActivity;
		m_bShouldClose = bShouldClose;
		
		activity.runOnUiThread(new Runnable(){
			public void run(){
				
				// The display width in pixels is used to size the coin frame to half the screen,
				// and SetCoinLabel resizes it later.
				Display display = activity.getWindowManager().getDefaultDisplay();    
				int nWidth = display.getWidth();
				
				mWebView = new MyWebView(activity);				
				
				mWebView.setFocusable(true);
			    mWebView.setFocusableInTouchMode(true);
			    // A 1% initial scale, together with overview mode and the wide viewport below,
			    // makes the page open zoomed out to fit the screen width.
			    mWebView.setInitialScale(1);
			    
			    if(layout == null)
				{
					layout = new LinearLayout(activity);
					activity.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
					layout.setOrientation(LinearLayout.VERTICAL);
					layout.setFocusable(true);
					layout.setFocusableInTouchMode(true);
				}
				layout.setVisibility(View.VISIBLE);
			    
				if(bHasBar)
				{
					//Title bar: a background image, the coin label and a frame holding the coin icon
					m_titleBarLayout = new FrameLayout(activity);
					// The title bar is 100 pixels tall and as wide as the layout; the same params
					// are used for the background image and for adding the bar to the layout.
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 100 );					
					
					ImageView titlebar = new ImageView(activity);
				    titlebar.setImageResource(R.raw.shop);
					titlebar.setScaleType(ImageView.ScaleType.FIT_XY);
				    m_titleBarLayout.addView(titlebar, params);
				    
				    
					m_coinTextView = new TextView(activity);
					m_coinTextView.setTextColor(0xFFFFFFC0); //Pale yellow
			        m_coinTextView.setText("");
			        m_coinTextView.setGravity(Gravity.CENTER);
			        m_coinTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
			        m_coinTextView.setTypeface(null, Typeface.ITALIC);
				    m_titleBarLayout.addView(m_coinTextView);
				    
				    
			        m_coinInnerLayout = new FrameLayout(activity);
			        
			        Log.i("WIDTHOFTHESCREEN", ""+nWidth);
			        
				    // Temporary size for the coin frame; SetCoinLabel on the next line replaces it
				    // with a width that depends on the label.
				    FrameLayout.LayoutParams inner = new FrameLayout.LayoutParams(nWidth/2, 70, Gravity.TOP | Gravity.LEFT);
				    
				    m_titleBarLayout.addView(m_coinInnerLayout, inner);
				    // Must come after m_coinTextView and m_coinInnerLayout exist and are inside
				    // the bar, because SetCoinLabel removes and re-adds both.
				    SetCoinLabel(nCoins);				    
				    
				    // Pinned to the bottom-right of the coin frame, so the icon sits just left of
				    // where the centred label starts.
				    FrameLayout.LayoutParams paramsForCoinIcon = new FrameLayout.LayoutParams(40, 40, Gravity.BOTTOM | Gravity.RIGHT);
					
					ImageView coinIcon = new ImageView(activity);
					coinIcon.setImageResource(R.raw.icon_cost);
					m_coinInnerLayout.addView(coinIcon, paramsForCoinIcon);		
				    
				    
				    layout.addView(m_titleBarLayout, params);
				}
				else
				{
					// Without a bar, a 1x1 image still fills the first slot of the vertical
					// layout.
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(1,1, Gravity.NO_GRAVITY );	
					ImageView titlebar = new ImageView(activity);
				    titlebar.setImageResource(R.raw.icon_cost);
				    
				    layout.addView(titlebar, params);
				}
				
				// A height of MATCH_PARENT with no weight lets the web view take the space left
				// below the title bar; SetMargins builds the same params.
				LinearLayout.LayoutParams paramsWeb = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.0f);
			    layout.addView(mWebView, paramsWeb);
				
				mWebView.setWebChromeClient(new MyWebChromeClient());
				
				mWebView.setWebViewClient(webViewClient);
				
				
				WebSettings webSettings = mWebView.getSettings();
				webSettings.setSupportZoom(false);
				webSettings.setJavaScriptEnabled(true);
				webSettings.setDomStorageEnabled(true);
				webSettings.setLoadWithOverviewMode(true); 
				webSettings.setUseWideViewPort(true); 
				webSettings.setPluginsEnabled(true);
				
				Log.i("PAVLEBS", "Succesfully finished init");
				
				// Tells the game the overlay is ready, passing "t" if LoadData has already been
				// called on this plugin.
				UnityPlayer.UnitySendMessage("GameManager", "WebViewOpened", isShowingHTMLString?"t":"" );
			}
		});
	}
	
	/**
	 * Posted to the UI thread, so mWebView and IsLive change only after the task runs. The layout
	 * itself stays attached and empty, ready for the next Init.
	 */
	public void Destroy(){
		Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable(){
			public void run(){
				if(mWebView != null){
					layout.removeView(mWebView);
					mWebView.destroy();
					mWebView= null;
				}
				// Also removes the title bar or placeholder image, so a later Init starts with an
				// empty layout.
				layout.removeAllViewsInLayout();
			}
		});
	}
	
	public void LoadURL(final String url){
		Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable(){
			public void run(){
				mWebView.loadUrl(url);
			}
		});
	}
	
	/**
	 * Both the base URL and the history URL use the same fixed scheme and host, so the page's
	 * relative links and navigations resolve against it.
	 */
	public void LoadData(final String data){
		Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable(){
			public void run(){
				mWebView.loadDataWithBaseURL("urlcs://games.example", data, "text/html", null, "urlcs://games.example");
			}
		});
		
		// Set at once on the calling thread, before the posted load has run.
		isShowingHTMLString = true;
	}
	
	/**
	 * Two modes, chosen by splitting on ";". "a();b()" gives two parts, so the whole text runs as
	 * a javascript: URL and mAlertReturnValue becomes "0". "getScore()" gives one part, so it runs
	 * as alert(getScore()) and onJsAlert stores the shown value. Because trailing empty parts are
	 * dropped, "getScore();" also takes the alert path.
	 */
	public void EvaluateJS(final String js){
		Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable(){
			public void run(){
				String [] args = js.split(";");
				if(args.length > 1){
					mWebView.loadUrl("javascript:"+js);
					
					mAlertReturnValue = "0";
				}else if(args.length == 1 ){
					
					mWebView.loadUrl("javascript:alert("+args[0]+")");
					
				}
			}
		});
	}
	
	/**
	 * Formats with French grouping, so 1234567 is written as 1 234 567 with the locale's space
	 * character as separator, not a comma.
	 */
	public String CoinsText(long nCoins)
	{
		return NumberFormat.getInstance(Locale.FRENCH).format(nCoins);
	}
	
	/**
	 * Needs Init to have run with bHasBar true, and must run on the UI thread; SetCoins takes care
	 * of the thread. It recentres the coin frame so the icon sits just left of the centred label.
	 */
	public void SetCoinLabel(long nCoins)
	{
		m_coinTextView.setText(CoinsText(nCoins));
		
		m_titleBarLayout.removeView(m_coinTextView);
		m_titleBarLayout.addView(m_coinTextView);
	    // measure(0, 0) uses UNSPECIFIED specs, so the measured width is the text's natural width
	    // before any layout pass.
	    m_coinTextView.measure(0, 0);  //must call measure!
	    int nW = m_coinTextView.getMeasuredWidth(); //get width
	    Display display = UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay();
	    int nDW = display.getWidth();
	    // Half of the space left beside the label. For a 1080-pixel display and a 200-pixel label
	    // the frame is 440 wide, so its right edge, where the icon is pinned, meets the label's
	    // left edge.
	    int nLW = (nDW-nW)/2;
	    int nLH = 70;
	    FrameLayout.LayoutParams innerLayoutParams = new FrameLayout.LayoutParams(nLW, nLH, Gravity.TOP | Gravity.LEFT);
	    
	    m_titleBarLayout.removeView(m_coinInnerLayout);
	    m_titleBarLayout.addView(m_coinInnerLayout, innerLayoutParams);
	}
	
	public void SetCoins(final long nCoins)
	{
		Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable(){
			public void run(){
				SetCoinLabel(nCoins);	
			}
		});
	}
	
	public boolean IsLive()
	{
		return (mWebView != null);
	}
	
	/**
	 * The params are built on the calling thread and applied on the UI thread; no weight is set,
	 * to match the params from Init.
	 */
	public void SetMargins(final int left, final int top, final int right, final int bottom)
	{
	    final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.0f);
		params.setMargins(left, top, right, bottom); 
		
		Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable(){
			public void run(){
				mWebView.setLayoutParams(params);
			}
		});
	}
	
	/**
	 * Showing a view requires Init to have run; hiding only hides the web view and leaves the
	 * layout, and any title bar, visible. SlideDown hides both.
	 */
	public void SetVisibility(final boolean visibility){
		Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable(){
			public void run(){
				if(visibility){
					layout.setVisibility(View.VISIBLE);
					mWebView.setVisibility(View.VISIBLE);
					layout.requestFocus();
					mWebView.requestFocus();
				}else{
					mWebView.setVisibility(View.GONE);
				}
			}
		});
	}
	
	/**
	 * Makes both the layout and the web view visible and gives them focus, so key input goes to
	 * the page.
	 */
	public void SlideUp(){	
			Activity activity = UnityPlayer.currentActivity;
			activity.runOnUiThread(new Runnable(){
				public void run(){
					layout.setVisibility(View.VISIBLE);
					mWebView.setVisibility(View.VISIBLE);
					layout.requestFocus();
					mWebView.requestFocus();
				}
			});
	}
	
	/**
	 * Does nothing if there is no web view. The visibility change is posted to the UI thread, but
	 * the plugin is passed to AndroidUIBinding.me.DisableWebViewPlugin right away.
	 */
	public void SlideDown(){
		
		if (mWebView != null)
		{
			Activity activity = UnityPlayer.currentActivity;
			activity.runOnUiThread(new Runnable(){
				public void run(){
					mWebView.setVisibility(View.GONE);
					layout.setVisibility(View.GONE);
				}
			});
			
			AndroidUIBinding.me.DisableWebViewPlugin(this);
			
		}
	}
	
	public class ShopDelegate extends MyWebViewClient
	{
		public Map<String, String> getParameters(String url)
		{
			String[] halvesOfUrl = url.split("\\?");
			if(halvesOfUrl.length != 2) {
				return null;
			}
			String[] keyValuePairs = halvesOfUrl[1].split("&");
			Map<String, String> parameters = new HashMap<String, String>();

			for(int i=0; i<keyValuePairs.length; i++) {
				String[] keyValue = keyValuePairs[i].split("=");
				if(keyValue.length != 2) {
					continue;
				}

				parameters.put(keyValue[0], keyValue[1]);
			}
			
			return parameters;
		}
		
		@Override
		public void onScaleChanged(WebView view, float oldScale, float newScale)
		{
			// Any zoom change is answered by zooming back out, which keeps the page at its fitted
			// scale.
			if (mWebView != null)
			{
				mWebView.zoomOut();
			}
		}
		
		public boolean dealWithWord(String word, String url)
		{
        	Log.i("URLSPEW", "DEALING WITH WORDS IN SHOPDELEGATE");
        	Log.i("URLSPEW", word);
			
        	boolean shouldLoad = true;
        	
        	// This check is separate from the chain below, so a URL can both clear the flag and
        	// match another word.
        	if (word.equals("shop"))
			{
        		m_bIsExitButtonBack = false;
			}
        	
        	// Sends "shop" as the argument, which the registration delegate's close does not send.
        	if (word.equals("close"))
			{
	        	Log.i("ALARMA", "CLOSE found");
				UnityPlayer.UnitySendMessage("GameManager", "WebViewClosed", "shop");
				shouldLoad = false;
				shouldSlideDown = true;			
			}
        	else if (word.equals("go_to"))
			{
        		Map<String, String> parameters = getParameters(url);
        		
        		if (parameters != null && parameters.containsKey("co"))
        			UnityPlayer.UnitySendMessage("GameManager", "GoTo", parameters.get("co"));
        		
        		shouldLoad = false;
        		shouldSlideDown = true;
			}
        	else if (word.equals("go_to_url_in_browser"))
			{
        		Map<String, String> parameters = getParameters(url);
        		
        		if (parameters != null && parameters.containsKey("url"))
        			UnityPlayer.UnitySendMessage("GameManager", "GoToUrlInBrowser", parameters.get("url"));
        		
        		shouldLoad = false;				
			}
			else if (word.equals("go_to_url"))
			{
				Map<String, String> parameters = getParameters(url);
    		
				if (parameters != null && parameters.containsKey("url"))
					UnityPlayer.UnitySendMessage("GameManager", "GoToUrl", parameters.get("url"));
    		
				shouldLoad = false;				
			}
        	else if (word.equals("landing_item_purchased"))
			{
        		Map<String, String> parameters = getParameters(url);
        		
        		if (parameters != null && parameters.containsKey("id"))
        			UnityPlayer.UnitySendMessage("GameManager", "BoughtSomething", parameters.get("id"));
        		
        		shouldLoad = false;
			}
        	else if (word.equals("landing_buy_shards_request"))
			{
        		Map<String, String> parameters = getParameters(url);
        		
        		if (parameters != null && parameters.containsKey("si"))
        			UnityPlayer.UnitySendMessage("GameManager", "BoughtShards", parameters.get("si"));
    		
        		if (parameters != null && parameters.containsKey("un"))
        			UnityPlayer.UnitySendMessage("GameManager", "IAPSetTransactionUnlockBitmap", parameters.get("un"));
    			
        		shouldLoad = false;
			}
        	else if (word.equals("godus_dismissed"))
			{
        		UnityPlayer.UnitySendMessage("GameManager", "SetGodusDismissed", "");
        		
        		shouldLoad = false;
			}
        	else if (word.equals("mute_music"))
			{
        		Map<String, String> parameters = getParameters(url);
        		
        		if (parameters != null && parameters.containsKey("on"))
        			UnityPlayer.UnitySendMessage("GameManager", "MuteMusic", parameters.get("on"));
        		
        		shouldLoad = false;
			}
        	else if (word.equals("mute_sound"))
			{
        		Map<String, String> parameters = getParameters(url);
        		
        		if (parameters != null && parameters.containsKey("on"))
        			UnityPlayer.UnitySendMessage("GameManager", "MuteSound", parameters.get("on"));
    			
        		shouldLoad = false;
			}
        	else if (word.equals("logout_facebook"))
			{
        		UnityPlayer.UnitySendMessage("GameManager", "LogoutButtonPressed", "" );
    			
        		shouldLoad = false;
			}
        	else if (word.equals("invite_friends"))
			{
        		UnityPlayer.UnitySendMessage("GameManager", "GoToInviteFriends", "" );
    			
        		shouldLoad = false;
			}
			else if (word.equals("dologin"))
			{
				UnityPlayer.UnitySendMessage("GameManager", "CloseShopAndBeginFacebookRegistrationCb", "shop" );
				
	    		shouldLoad = false;
			}
        	
        	return shouldLoad;
		}
	}
	
	/**
	 * Handles the registration page; "click" is blocked without sending any message, and "debug"
	 * closes the overlay like "close" but tags the message with "debug".
	 */
	public class RegistrationDelegate extends MyWebViewClient
	{
		public boolean dealWithWord(String word, String url)
		{
        	Log.i("URLSPEW", "DEALING WITH WORDS IN REGISTRATION DELEGATE");
        	Log.i("URLSPEW", word);
			
        	boolean shouldLoad = true;
        	
			if (word.equals("success_landing"))
			{
				UnityPlayer.UnitySendMessage("GameManager", "RegistrationSuccessful", "");
				shouldLoad = false;
			}			
        	else if (word.equals("click"))
			{
				shouldLoad = false;
			}
			else if (word.equals("close"))
			{
	        	Log.i("ALARMA", "CLOSE found");
				UnityPlayer.UnitySendMessage("GameManager", "WebViewClosed", "");
				shouldLoad = false;
				shouldSlideDown = true;
			}
        	else if (word.equals("debug"))
			{
				UnityPlayer.UnitySendMessage("GameManager", "WebViewClosed", "debug");
				shouldLoad = false;
				shouldSlideDown = true;
			}
			
			return shouldLoad;
		}
	}
	
	public abstract class MyWebViewClient extends WebViewClient
	{
	    public boolean shouldOverrideUrlLoading(WebView view, String url)
	    {
	        //NOTE: shouldOverride gets called every time the page navigates to a new URL
	    	String [] words = url.split("[./?=]");
        	boolean shouldLoad = true;
        	
        	Log.i("URLSPEW", "LOADING A NEW URL");
        	for(int i = 0; i < words.length; i++)
	        {
	        	if (!words[i].isEmpty())
	        	{
		        	Log.i("URLSPEW", words[i]);
		        	
		        	shouldLoad = dealWithWord(words[i], url) && shouldLoad;
	        	}
	    	}
        	
	    	// Hiding takes priority: once a delegate has set shouldSlideDown, the URL is never
	    	// loaded, even if every word allowed it.
	    	if(shouldSlideDown )
			{
	    		SlideDown();   	    		
			}
			else if(shouldLoad)
			{
				view.loadUrl(url);
			}
	    	
	        return true;
	    }
	    
	    @Override
	    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	        Log.i("WEB_ERROR", "error code:" + errorCode + " for url:" + failingUrl);
	        super.onReceivedError(view, errorCode, description, failingUrl);
	        // The game is given the failing URL and then asked to close the top web view,
	        // whichever delegate is in use.
	        UnityPlayer.UnitySendMessage("GameManager", "OnErrorFromRegistration", failingUrl);
	        UnityPlayer.UnitySendMessage("GameManager", "CloseTopWebview", "");
	    }

	    public void onPageStarted(WebView view, String url, Bitmap favicon){
	    	m_isDoneLoading = false;
	    }
	    
	    public void onPageFinished(WebView view, String url){
	    	m_isDoneLoading = true;
	    	
	    	// A queued script runs only once, on the first page finish after it is set, because it
	    	// is cleared right after EvaluateJS posts it.
	    	if (m_javascriptToRun != null && !m_javascriptToRun.isEmpty())
	    	{
	    		EvaluateJS(m_javascriptToRun);
	    		m_javascriptToRun = "";	    		
	    	}	   
	    	
			// This message is sent after every page finish, not just the first, when Init was
			// called with bShouldClose true.
			if(m_bShouldClose)
			{			
				UnityPlayer.UnitySendMessage("GameManager", "CloseableWebViewFinishedLoading", "");
			}
	    }
	    
	    abstract public boolean dealWithWord(String word, String url);
	}
	
	final class MyWebChromeClient extends WebChromeClient {
	    /**
	     * Receives the alert() that EvaluateJS wraps around a single expression. The text
	     * "undefined" becomes "__JavascriptReturnedNothing" so the caller can tell it apart from a
	     * real value. Confirming the result and returning true closes the alert without showing a
	     * dialog.
	     */
	    public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
	    {
	    	Log.d("JAVASCRIPTRETURN", "JAVASCRIPT RETURNED SOMETHING");
	    	Log.d("JAVASCRIPTRETURN", message);
	    	
	    	if("undefined".equals(message))
	    		mAlertReturnValue = "__JavascriptReturnedNothing";
	    	else
	    		mAlertReturnValue = message;
	    	result.confirm();
	    	
	    	return true;
	    }
	}
	
	private class MyWebView extends WebView
	{
		private GestureDetector gestureDetector;
	    public MyWebView(Activity activity) {
	        super(activity);
	        gestureDetector = new GestureDetector(activity, new GestureListener());
	    }
	    @Override
	    public boolean onTouchEvent(MotionEvent event) {
	        if (gestureDetector != null) {
	            if (gestureDetector.onTouchEvent(event)) {
	              // A double tap was detected: move the event off-screen so the page
	              // doesn't react to it.
	              event.setLocation(10000,10000);
	            }
	        }
	        return super.onTouchEvent(event);
	    }

	    private class GestureListener extends GestureDetector.SimpleOnGestureListener 
	    {
	      /**
	       * Returning true for each event of the second tap (down, move and up) makes the detector
	       * report them, so MyWebView moves each one off the page.
	       */
	      public boolean onDoubleTapEvent(MotionEvent evt)
	      {
	        return true;
	      }
	    }
	    
	}
	
	class WebViewPluginInterface {
	    private String mGameObject;
	     
	    public WebViewPluginInterface(String gameObjectName) {
	        mGameObject = gameObjectName;
	    }
	     
	    /**
	     * Forwards the text to CallFromJS on the game object named in the constructor.
	     */
	    public void call(String message) {
	        UnityPlayer.UnitySendMessage(mGameObject, "CallFromJS", message);
	    }       
	}
	
	private long mDownTime;
}
