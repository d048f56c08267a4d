/*
 * Robolectric tests of the app as seen from outside: the WebView client, reload, pull-to-refresh,
 * back, asset interception, push notifications and tracking reports. Each test starts a
 * TrackingServer on a free port and points TrackingApi.serverUrl at it, so every report lands in
 * server.requests as "METHOD /path params". launch builds the activity and idles the main looper.
 * The tests then call the WebViewClient's callbacks by hand and read the outcome from which views
 * are visible. Reports sent from background threads are waited for with await.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.messaging.RemoteMessage;
import com.pelnetra.dailybrief.R;
import com.pelnetra.dailybrief.activities.MainActivity;
import com.pelnetra.dailybrief.fcm.FirebaseMessageService;
import com.pelnetra.dailybrief.util.TrackingApi;
import com.pelnetra.dailybrief.util.UtmPreferences;

import java.lang.reflect.Proxy;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

  private static final String HOME  = "https://news.example/";
  private static final String OTHER = "https://other.example/page";

  private TrackingServer server;
  private MainActivity   activity;
  private WebView        web;
  private WebViewClient  client;

  @Before
  public void startServer() throws Exception {
    // Port 0 lets the system pick a free port; port() reads back the one bound.
    server = new TrackingServer(0);
    TrackingApi.serverUrl = "http://127.0.0.1:" + server.port() + "/";
  }

  @After
  public void stopServer() {
    server.stop();
  }

  private void launch(Intent intent) {
    // setup runs create, start and resume; idling the main looper then runs work those steps
    // posted.
    activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    web = activity.findViewById(R.id.web_view);
    // This is the client the activity installed; the tests call its callbacks by hand instead of
    // loading real pages.
    client = shadowOf(web).getWebViewClient();
  }

  private void offline() {
    shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
        .setActiveNetworkInfo(null);
  }

  /** The names of the visible screens among the page, the error screen and the progress. */
  private String screen() {
    // Visible names come in the order page, error, progress, e.g. "progress" while loading or
    // "web_view" after a clean finish.
    String screen = "";
    for (int id : new int[] {R.id.web_view, R.id.error_loading_page, R.id.progress}) {
      boolean shown = activity.findViewById(id).getVisibility() == View.VISIBLE;
      screen += shown ? activity.getResources().getResourceEntryName(id) + " " : "";
    }
    return screen.trim();
  }

  /** A page load with the given errors on the way: the screen at its end. */
  private String load(Runnable errors) {
    client.onPageStarted(web, HOME, null);
    errors.run();
    client.onPageFinished(web, HOME);
    return screen();
  }

  private static WebResourceRequest request(String url) {
    // getUrl answers the URL and every other method returns false, so only getUrl and boolean
    // getters such as isForMainFrame can be called on it.
    return (WebResourceRequest) Proxy.newProxyInstance(AppTest.class.getClassLoader(),
        new Class<?>[] {WebResourceRequest.class},
        (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : false);
  }

  private void awaitRequest(String request) throws InterruptedException {
    // Requests are matched by prefix, so "POST /user " accepts whatever parameters follow.
    await(() -> server.requests.stream().anyMatch(r -> r.startsWith(request)));
  }

  private static void await(BooleanSupplier condition) throws InterruptedException {
    // Up to 100 rounds of 50 ms, about five seconds, idling the main looper each round so
    // onPostExecute and other posted work can run.
    for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(condition.getAsBoolean());
  }

  @Test
  public void launchLoadsHomeAndShowsProgressUntilThePageFinishes() {
    launch(new Intent());
    assertEquals(HOME, web.getUrl());
    assertTrue(web.getSettings().getJavaScriptEnabled());
    assertTrue(ShadowLog.getLogsForTag("MainActivity").stream()
        .anyMatch(log -> log.msg.startsWith("FCM token: ")));
    client.onPageStarted(web, HOME, null);
    assertEquals("progress", screen());
    client.onPageFinished(web, HOME);
    assertEquals("web_view", screen());
  }

  @Test
  public void onlyHomeErrorsTurnTheLoadIntoTheErrorScreen() {
    launch(new Intent());
    // Errors for other hosts leave the page up; any error on HOME or a URL under it, through
    // either callback, ends in the error screen.
    assertEquals("web_view", load(() -> {
      client.onReceivedHttpError(web, request("https://cdn.other.example/app.js"), null);
      client.onReceivedError(web, -2, "unreachable", "https://cdn.other.example/ad.js");
    }));
    assertEquals("error_loading_page",
        load(() -> client.onReceivedError(web, -2, "unreachable", HOME)));
    // A clean load after a failed one shows the page again.
    assertEquals("web_view", load(() -> { }));
    assertEquals("error_loading_page",
        load(() -> client.onReceivedHttpError(web, request(HOME), null)));
    assertEquals("error_loading_page",
        load(() -> client.onReceivedError(web, request(HOME + "news"), new WebResourceError() {
          public int getErrorCode() {
            return WebViewClient.ERROR_HOST_LOOKUP;
          }

          public CharSequence getDescription() {
            return "unreachable";
          }
        })));
    assertEquals(activity.getString(R.string.error_occurred), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void reloadButtonReloadsOnlineAndToastsOffline() {
    launch(new Intent());
    activity.findViewById(R.id.reload).performClick();
    assertEquals(1, shadowOf(web).getReloadInvocations());
    offline();
    activity.findViewById(R.id.reload).performClick();
    // Offline the click doesn't reload, and a toast count of 1 shows that the online click raised
    // no toast.
    assertEquals(1, shadowOf(web).getReloadInvocations());
    assertEquals(activity.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
    assertEquals(1, ShadowToast.shownToastCount());
  }

  @Test
  public void pullToRefreshKeepsThePageOnScreenAndStopsAtOnceOffline() {
    launch(new Intent());
    SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_to_refresh);
    // Puts the layout in the state a swipe leaves it in when onRefresh is called.
    swipe.setRefreshing(true);
    activity.onRefresh();
    assertEquals(1, shadowOf(web).getReloadInvocations());
    client.onPageStarted(web, HOME, null);
    // A refresh reload keeps the page up instead of the progress until it finishes; the next plain
    // start shows progress again.
    assertEquals("web_view", screen());
    client.onPageFinished(web, HOME);
    assertFalse(swipe.isRefreshing());
    client.onPageStarted(web, HOME, null);
    assertEquals("progress", screen());

    offline();
    swipe.setRefreshing(true);
    activity.onRefresh();
    assertFalse(swipe.isRefreshing());
    assertEquals(1, shadowOf(web).getReloadInvocations());
    assertEquals(activity.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void backGoesBackInHistoryButLeavesOnTheHomeUrl() {
    launch(new Intent());
    // History stays available for both presses; only the current URL decides whether back goes
    // back or finishes.
    shadowOf(web).setCanGoBack(true);
    web.loadUrl(HOME + "story");
    activity.onBackPressed();
    assertEquals(1, shadowOf(web).getGoBackInvocations());
    assertFalse(activity.isFinishing());
    web.loadUrl(HOME);
    activity.onBackPressed();
    assertEquals(1, shadowOf(web).getGoBackInvocations());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void linksOffTheSiteOpenInACustomTabOnlyOnline() {
    launch(new Intent());
    assertFalse(client.shouldOverrideUrlLoading(web, HOME + "story"));
    assertTrue(client.shouldOverrideUrlLoading(web, OTHER));
    Intent tab = shadowOf(activity).getNextStartedActivity();
    assertEquals(OTHER, tab.getDataString());
    assertEquals(activity.getResources().getColor(R.color.colorPrimary),
        tab.getIntExtra("android.support.customtabs.extra.TOOLBAR_COLOR", 0));
    assertTrue(tab.hasExtra("android.support.customtabs.extra.CLOSE_BUTTON_ICON"));
    offline();
    // Offline the link is still consumed, returning true, but no activity starts.
    assertTrue(client.shouldOverrideUrlLoading(web, OTHER));
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void storedCopiesAnswerTheirRequestsAndTheRestGoesToTheNetwork() throws Exception {
    shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("css", "text/css");
    shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("js", "text/javascript");
    shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
    launch(new Intent());
    WebResourceResponse response =
        client.shouldInterceptRequest(web, request(HOME + "static/style.css?v=2#top"));
    assertEquals("text/css", response.getMimeType());
    assertEquals("body { margin: 0; font-family: sans-serif; }\n",
        new String(response.getData().readAllBytes(), "UTF-8"));
    // app.js has no stored copy and txt is outside AssetCache's allowed extensions; null leaves
    // both to the network.
    assertNull(client.shouldInterceptRequest(web, request(HOME + "static/app.js")));
    assertNull(client.shouldInterceptRequest(web, request(HOME + "static/style.txt")));
  }

  @Test
  public void pushMessagesGiveOneNotificationWhoseTapOpensTheUrlAndPingsTheTrackers()
      throws Exception {
    FirebaseMessageService service = Robolectric.setupService(FirebaseMessageService.class);
    service.onMessageReceived(new RemoteMessage.Builder("app").addData("title", "Storm warning")
        .addData("url", OTHER).addData("viewtracker", TrackingApi.serverUrl + "view?id=7")
        .addData("clicktracker", TrackingApi.serverUrl + "click?id=7").build());
    NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.NOTIFICATION_SERVICE);
    Notification notification = shadowOf(manager).getNotification(1);
    assertEquals("Storm warning", notification.extras.getString(Notification.EXTRA_TITLE));
    awaitRequest("GET /view id=7");
    // Replays the tap by launching with the intent saved in the notification's PendingIntent.
    launch(shadowOf(notification.contentIntent).getSavedIntent());
    assertEquals(OTHER, shadowOf(activity).getNextStartedActivity().getDataString());
    awaitRequest("GET /click id=7");

    // A message with no data still notifies, titled with the app name, and its tap opens no other
    // activity.
    service.onMessageReceived(new RemoteMessage.Builder("app").build());
    // Both messages use id 1, so the second replaces the first and the count stays 1.
    assertEquals(1, shadowOf(manager).size());
    notification = shadowOf(manager).getNotification(1);
    assertEquals("Daily Brief", notification.extras.getString(Notification.EXTRA_TITLE));
    launch(shadowOf(notification.contentIntent).getSavedIntent());
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void newTokenReportsTheDevice() throws Exception {
    Robolectric.setupService(FirebaseMessageService.class).onNewToken("token-1");
    awaitRequest("POST /user ");
    // time must be ten digits of epoch seconds, and advertising_id must be empty, which is what
    // AdvertisingIdHelper gives when the client fails; the actual request is the failure message.
    assertTrue(server.requests.get(0), server.requests.get(0).matches("POST /user package="
        + "com.pelnetra.dailybrief&version=1.0.2&time=\\d{10}&sdk=35&release=[^&]+"
        + "&manufacturer=[^&]+&model=[^&]+&token=token-1&advertising_id="));
  }

  @Test
  public void firstLaunchSendsTheReferrerAndLaterLaunchesTheReset() throws Exception {
    // Registers a Play Store package whose referrer service answers utm_source=mail, so this
    // launch counts as an install from the store.
    InstallReferrerService.install(RuntimeEnvironment.getApplication(), "utm_source=mail",
        1700000000, 1700000100);
    launch(new Intent());
    awaitRequest("POST /referrer status=ok&referrer=utm_source=mail&click_time=1700000000"
        + "&install_time=1700000100");
    // The flag is cleared in onPostExecute on the main thread after the answer arrives, so the
    // test has to wait for it.
    await(() -> !UtmPreferences.isFirstLaunch());
    launch(new Intent());
    // The second launch reads the flag as false and reports only the reset.
    awaitRequest("POST /referrer status=reset");
  }

  @Test
  public void firstLaunchWithoutThePlayStoreClearsTheFlagAndSendsNothing() {
    // No Play Store is installed, so no referrer can be read; the flag is cleared anyway and
    // nothing is sent.
    launch(new Intent());
    assertFalse(UtmPreferences.isFirstLaunch());
    assertTrue(server.requests.isEmpty());
  }
}
