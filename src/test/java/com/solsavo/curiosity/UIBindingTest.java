/*
 * An activity from Device is launched before each test. Helpers walk the decor view to find the
 * newest WebView and all TextView labels. They drive a page through the shadow WebView's clients
 * as a real page would: shouldOverrideUrlLoading for navigation, onJsAlert for JavaScript results.
 * Tests check the last loaded URL, Device.messages and the binding's public fields.
 */
package com.solsavo.curiosity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UIBindingTest {
  private ActivityController<AndroidCubeData> controller;
  private AndroidUIBinding binding;

  @Before
  public void launch() throws Exception {
    controller = Device.launch();
    binding = new AndroidUIBinding();
  }

  /** The views of a type in the activity, in the order they were added. */
  private <T extends View> List<T> views(Class<T> type) {
    // Depth first, a parent before its children and children in index order, so later-added views
    // come later.
    List<T> found = new ArrayList<T>();
    collect(controller.get().getWindow().getDecorView(), type, found);
    return found;
  }

  private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
    // A matching ViewGroup is both collected and searched.
    if (type.isInstance(view)) {
      found.add(type.cast(view));
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        collect(((ViewGroup) view).getChildAt(i), type, found);
      }
    }
  }

  private WebView webView() {
    List<WebView> webViews = views(WebView.class);
    // The last match in that order counts as the newest overlay; with no WebView, get(-1) throws.
    return webViews.get(webViews.size() - 1);
  }

  private List<String> labels() {
    List<String> labels = new ArrayList<String>();
    for (TextView view : views(TextView.class)) {
      labels.add(view.getText().toString());
    }
    return labels;
  }

  private String lastUrl() {
    return shadowOf(webView()).getLastLoadedUrl();
  }

  /** Navigates the overlay to a URL as its page would. */
  private void open(String url) {
    // Calls the client as the WebView would on navigation; its return value is ignored.
    shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), url);
  }

  /** Waits until the page is asked to alert the value of js, then alerts value as the page would. */
  private void alert(String js, String value) throws Exception {
    // RunJavaScript asks for a value by loading "javascript:alert(js)", so this waits, idling the
    // main looper, until that URL was loaded. It then answers through onJsAlert with a JsResult
    // whose callback does nothing.
    Device.idleUntil(() -> ("javascript:alert(" + js + ")").equals(lastUrl()));
    shadowOf(webView()).getWebChromeClient().onJsAlert(webView(), lastUrl(), value, new JsResult(result -> { }));
  }

  @Test
  public void htmlOverlayLoadsTheStringOnTheGamesBase() {
    binding.OpenWebViewWithHTMLString("<p>news</p>", 0);
    assertEquals("urlcs://games.example", shadowOf(webView()).getLastLoadDataWithBaseURL().baseUrl);
    assertEquals("<p>news</p>", shadowOf(webView()).getLastLoadDataWithBaseURL().data);
    // Message 0 announces the opened overlay.
    assertTrue(Device.messages().get(0).startsWith("GameManager.WebViewOpened("));
  }

  @Test
  public void registrationOverlayHandlesItsWords() {
    int index = binding.ActivateRegistration("https://games.example/register");
    assertEquals("https://games.example/register", lastUrl());
    // success_landing is reported to the game, terms loads in place, and close hides the overlay.
    open("https://games.example/success_landing");
    assertTrue(Device.messages().contains("GameManager.RegistrationSuccessful()"));
    open("https://games.example/terms");
    assertEquals("https://games.example/terms", lastUrl());
    open("https://games.example/close");
    assertTrue(Device.messages().contains("GameManager.WebViewClosed()"));
    assertEquals(View.GONE, webView().getVisibility());
    // WebViewPluginToDie keeps the closed overlay's index until the next open finishes it.
    assertEquals(index, binding.WebViewPluginToDie);
  }

  @Test
  public void shopOverlayShowsCoinsAndSendsItsWords() {
    int index = binding.ActivateShop("https://games.example/shop", 1234567, 0, 0, 0);
    assertEquals("https://games.example/shop", lastUrl());
    assertTrue(labels().contains("1\u202f234\u202f567"));
    binding.ShopSetCoins(index, 42);
    assertTrue(labels().contains("42"));

    // The buy URL gives two messages, one with si and one with un, mute_music passes its on value,
    // and go_to passes co. mute_sound without a parameter sends nothing, which the total of 5
    // confirms, message 0 being the opening.
    open("https://games.example/landing_buy_shards_request?si=shards_101&un=3");
    open("https://games.example/mute_music?on=1");
    open("https://games.example/mute_sound");
    open("https://games.example/go_to?co=castle");
    assertEquals(List.of("GameManager.BoughtShards(shards_101)", "GameManager.IAPSetTransactionUnlockBitmap(3)",
        "GameManager.MuteMusic(1)", "GameManager.GoTo(castle)"), Device.messages().subList(1, 5));
    assertEquals(5, Device.messages().size());
    // After these URLs the shop's index is marked to be finished, as after close in the
    // registration test.
    assertEquals(index, binding.WebViewPluginToDie);
  }

  @Test
  public void shopPageRunsQueuedJavaScriptWhenFinishedAndReportsErrors() {
    int index = binding.ActivateShop("https://games.example/shop", 0, 0, 0, 1);
    WebViewClient client = shadowOf(webView()).getWebViewClient();
    binding.ShopRunJavaScript(index, "coins()");
    // Script asked for before the page finished is held back: the last URL is still the page.
    assertEquals("https://games.example/shop", lastUrl());
    client.onPageFinished(webView(), "https://games.example/shop");
    // Finishing the page runs the held script as an alert and tells the game the page has loaded.
    assertEquals("javascript:alert(coins())", lastUrl());
    assertTrue(Device.messages().contains("GameManager.CloseableWebViewFinishedLoading()"));
    client.onPageStarted(webView(), "https://games.example/offers", null);
    binding.ShopRunJavaScript(index, "offers()");
    // Once another page starts loading, new script waits again, so the last URL stays the earlier
    // alert.
    assertEquals("javascript:alert(coins())", lastUrl());

    // A load error reports the failing URL to the game and asks it to close the top overlay.
    client.onReceivedError(webView(), -2, "unreachable", "https://games.example/offers");
    assertTrue(Device.messages().contains("GameManager.OnErrorFromRegistration(https://games.example/offers)"));
    assertTrue(Device.messages().contains("GameManager.CloseTopWebview()"));
  }

  @Test
  public void runJavaScriptReturnsTheAlertValue() throws Exception {
    final int index = binding.OpenWebViewWithHTMLString("<p>page</p>", 0);
    ExecutorService game = Executors.newSingleThreadExecutor();
    // RunJavaScript blocks until the alert answers, so it runs on another thread while the test
    // thread idles the main looper in alert.
    Future<String> value = game.submit(() -> binding.RunJavaScript(index, "1+1"));
    alert("1+1", "2");
    assertEquals("2", value.get());
    Future<String> nothing = game.submit(() -> binding.RunJavaScript(index, "missing()"));
    alert("missing()", "undefined");
    // An "undefined" alert comes back as an empty string.
    assertEquals("", nothing.get());
    game.shutdown();

    // Called directly on the test thread, which is Robolectric's main thread, so no alert is
    // answered; the expected result is "0".
    assertEquals("0", binding.RunJavaScript(index, "a = 1; b = 2"));
  }

  @Test
  public void closedOverlayIsFinishedOnTheNextOpen() {
    int html = binding.OpenWebViewWithHTMLString("<p>news</p>", 0);
    // Sliding an overlay down and then opening another finishes it: with "t" after the HTML
    // overlay, with nothing after the shop.
    binding.WebSlideDown(html);
    int shop = binding.ActivateShop("https://games.example/shop", 0, 0, 0, 0);
    assertTrue(Device.messages().contains("GameManager.WebViewFinished(t)"));
    binding.ShopSlideDown(shop);
    binding.ActivateRegistration("https://games.example/register");
    assertTrue(Device.messages().contains("GameManager.WebViewFinished()"));
    // Once the slid-down overlay is finished, no index waits.
    assertEquals(-1, binding.WebViewPluginToDie);
  }

  @Test
  public void overlayShowsAgainAfterSlidingDown() {
    // webViewPlugins is indexed by the index that ActivateShop returns.
    WebViewPlugin plugin = binding.webViewPlugins[binding.ActivateShop("https://games.example/shop", 0, 0, 0, 0)];
    plugin.SlideDown();
    assertFalse(webView().isShown());
    plugin.SlideUp();
    assertTrue(webView().isShown());
    plugin.SlideDown();
    // SlideUp, SetVisibility(true) and a new Init each make a slid-down overlay shown again.
    plugin.SetVisibility(true);
    assertTrue(webView().isShown());
    plugin.SlideDown();
    // ShopDelegate is an inner class, so it is built on the plugin.
    plugin.Init(plugin.new ShopDelegate(), true, 0, false);
    assertTrue(webView().isShown());
  }

  @Test
  public void dialogsReplyThroughTheGame() {
    binding.ActivateDialog("Title", "Saved");
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Saved", shadowOf(dialog).getMessage().toString());
    // The plain dialog's button sends nothing; only the two callbacks below are expected.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

    binding.ActivateOkDialog("Title", "Done", "Menu", "OnOk");
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    binding.ActivateYesNoDialog("Title", "Quit?", "Menu", "OnYes");
    // The negative button of a yes/no dialog sends nothing; only the positive one calls the named
    // method.
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    binding.ActivateYesNoDialog("Title", "Quit?", "Menu", "OnYes");
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Runs posted work first, so messages sent through the looper are counted.
    Device.idle();
    assertEquals(List.of("Menu.OnOk()", "Menu.OnYes()"), Device.messages());
  }

  @Test
  public void reachabilityIsPolledEveryFiveSeconds() throws Exception {
    binding.InitReachability("localhost");
    // Each Update may start a poll in the background, and idleUntil waits for its message.
    binding.Update();
    Device.idleUntil(() -> Device.messages().size() == 1);
    assertEquals(List.of("GameManager.NetworkStatusUpdate(11)"), Device.messages());
    binding.InitReachability("no-such-host.invalid");
    binding.Update();
    Device.idleUntil(() -> Device.messages().size() == 2);
    // A third Update within five seconds of the last poll must add no message, which the 200 ms
    // wait and the idle show.
    binding.Update();
    Thread.sleep(200);
    Device.idle();
    assertEquals(List.of("GameManager.NetworkStatusUpdate(11)", "GameManager.NetworkStatusUpdate(00)"), Device.messages());
  }

  @Test
  public void headsetPlugBroadcastsSetTheHeadphones() {
    Context context = controller.get();
    // State 1 turns headphones on, a broadcast without a state leaves them as they were, and state
    // 0 turns them off.
    context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
    Device.idle();
    assertTrue(binding.UIIsUsingHeadphones());
    context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG));
    Device.idle();
    assertTrue(binding.UIIsUsingHeadphones());
    context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
    Device.idle();
    assertFalse(binding.UIIsUsingHeadphones());
  }

  @Test
  public void accelerometerMovesOnlyWhileResumed() {
    SensorManager sensors = (SensorManager) controller.get().getSystemService(Context.SENSOR_SERVICE);
    Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    // While resumed, an event's three values reach AndroidCubeData's statics.
    shadowOf(sensors).sendSensorEventToListeners(
        SensorEventBuilder.newBuilder(accelerometer, new float[] { 1f, 2f, 9.8f }).build());
    assertEquals(List.of(1f, 2f, 9.8f), List.of(AndroidCubeData.getX(), AndroidCubeData.getY(), AndroidCubeData.getZ()));
    controller.pause().stop();
    shadowOf(sensors).sendSensorEventToListeners(
        SensorEventBuilder.newBuilder(accelerometer, new float[] { 3f, 3f, 3f }).build());
    // After pause and stop a later event leaves X at its earlier value.
    assertEquals(1f, AndroidCubeData.getX(), 0f);
  }

  @Test
  public void musicCookiesAndInviteFriends() {
    AudioManager audio = (AudioManager) controller.get().getSystemService(Context.AUDIO_SERVICE);
    // The result is expected to follow what AudioManager reports.
    shadowOf(audio).setIsMusicActive(true);
    assertTrue(binding.UIIsMusicPlaying());

    CookieManager.getInstance().setCookie("https://games.example", "session=1");
    // Clearing is expected to leave the shared CookieManager with no cookies at all.
    binding.ClearWebViewCookies();
    assertFalse(CookieManager.getInstance().hasCookies());

    // The invite overlay loads the given URL.
    binding.ActivateInviteFriends("https://games.example/invite");
    assertEquals("https://games.example/invite", lastUrl());
  }
}
