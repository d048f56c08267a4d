/*
 * Hosts one web view that shows the home page and switches between the page, a progress layout and
 * an error layout as loads start and finish. onCreate finds the views and schedules the web view
 * setup. Depending on the stored first-launch flag, it then either connects to the install
 * referrer service or starts an InstallReferrerTask with STATUS_RESET, and finally handles
 * notification extras. The WebViewClient callbacks share loadFailed, forceReload and pageStartTime
 * with updateViewVisibility: load errors for URLs containing homeUrl set loadFailed, and
 * onPageFinished then picks the error or the web state. Links that do not start with homeUrl open
 * in a Custom Tab instead of the web view.
 */
package com.pelnetra.dailybrief.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.constraint.ConstraintLayout;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.firebase.iid.FirebaseInstanceId;
import com.pelnetra.dailybrief.R;
import com.pelnetra.dailybrief.util.AssetCache;
import com.pelnetra.dailybrief.util.DurationFormatter;
import com.pelnetra.dailybrief.util.InstallReferrerTask;
import com.pelnetra.dailybrief.util.Logger;
import com.pelnetra.dailybrief.util.NetworkUtils;
import com.pelnetra.dailybrief.util.StringUtils;
import com.pelnetra.dailybrief.util.TrackingApi;
import com.pelnetra.dailybrief.util.UtmPreferences;

import java.io.IOException;

public class MainActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener,
    View.OnClickListener, InstallReferrerStateListener {

  private static final String TAG = MainActivity.class.getSimpleName();

  private WebView                webView;
  private SwipeRefreshLayout     swipeRefresh;
  private ConstraintLayout       errorLayout;
  private FrameLayout            progressLayout;
  private InstallReferrerClient  installReferrerClient;

  /**
   * 5 * 1024 * 1024 = 5,242,880 bytes, passed to configureWebView as the app cache size limit.
   */
  private final int   cacheMaxSize   = 5 * 1024 * 1024;
  /**
   * The three STATE_ values are the only arguments that updateViewVisibility receives in this
   * class.
   */
  private final int   STATE_WEB      = 0;
  private final int   STATE_ERROR    = 1;
  private final int   STATE_PROGRESS = 2;
  /**
   * Set by the error callbacks for the home URL and read in onPageFinished; updateViewVisibility
   * clears it once the error state has been applied.
   */
  private       boolean loadFailed   = false;
  /**
   * True while a pull-to-refresh reload runs; it keeps the current page visible until
   * onPageFinished ends the refresh.
   */
  private       boolean forceReload  = false;
  /**
   * Matched against URLs in three ways: error checks use contains, link handling uses startsWith,
   * and back handling uses equals.
   */
  private       String  homeUrl      = "https://news.example/";
  /**
   * Set in onPageStarted and subtracted from the current time in onPageFinished to log the load
   * duration.
   */
  long pageStartTime = 0;

  @SuppressLint("SetJavaScriptEnabled")
  private void loadHomePage(String url) {

    // Hardware layers on KitKat (API 19) and above, software layers below it.
    final int layerType = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        ? WebView.LAYER_TYPE_HARDWARE : WebView.LAYER_TYPE_SOFTWARE;
    webView.setLayerType(layerType, null);

    // Setup and loading are posted to the web view's queue, so they run on the UI thread after
    // onCreate has returned.
    webView.post(() -> configureWebView(url));
  }

  /**
   * Each call sets all three layouts and the swipe gesture from one state value. For example,
   * STATE_PROGRESS with forceReload false hides the web view and shows only the progress layout.
   * With forceReload true, every !forceReload check fails, so the web view stays visible and both
   * other layouts are hidden.
   */
  private void updateViewVisibility(int webViewState) {
    // While a pull-to-refresh is running the web view stays visible
    webView.setVisibility(webViewState != STATE_WEB && !forceReload ? View.GONE : View.VISIBLE);
    errorLayout.setVisibility(
        webViewState == STATE_ERROR && !forceReload ? View.VISIBLE : View.GONE);
    progressLayout.setVisibility(
        webViewState == STATE_PROGRESS && !forceReload ? View.VISIBLE : View.GONE);
    // Pull-to-refresh can start only while the page is shown, not during loading or on the error
    // screen.
    swipeRefresh.setEnabled(webViewState == STATE_WEB);
    // Clearing the flag here lets the next load begin without the old error; a new error callback
    // must set it again.
    if (webViewState == STATE_ERROR && loadFailed) {
      loadFailed = false;
    }
  }

  private void openInChromeTab(String url) {
    // When offline, hasInternet has already queued a toast, and no tab is opened.
    if (!hasInternet()) {
      return;
    }
    Logger.info(TAG, "loadUrlInChromeTab: [" + url + "]");
    CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
    builder.setToolbarColor(getResources().getColor(R.color.colorPrimary));
    builder.setShowTitle(true);
    builder.setCloseButtonIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_arrow_back_white_24dp));
    builder.build().launchUrl(this, Uri.parse(url));
  }

  private void configureWebView(String url) {
    webView.getSettings().setAppCacheMaxSize(cacheMaxSize);
    webView.getSettings().setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath());
    webView.getSettings().setAllowFileAccess(true);
    webView.getSettings().setAppCacheEnabled(true);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setDomStorageEnabled(true);
    webView.getSettings().setLoadWithOverviewMode(true);
    webView.getSettings().setUseWideViewPort(true);
    webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
    // Offline, cached copies are used whenever they exist, even expired ones, and the network is
    // tried only when there is none; online, LOAD_DEFAULT applies the normal cache rules.
    if (!hasInternet()) {
      webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
    }

    webView.loadUrl(url);
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // A finished page ends a pull-to-refresh, and forceReload is cleared only here, so the
        // call below applies the normal visibility rules again.
        if (swipeRefresh.isRefreshing()) {
          swipeRefresh.setRefreshing(false);
          forceReload = false;
        }
        Logger.debug(TAG, "onPageFinished: time = ["+ DurationFormatter.formatSeconds(System.currentTimeMillis() - pageStartTime) + "] url = ["+ url +"]");
        // A load that reported a home URL error shows the error layout instead of the page.
        updateViewVisibility(loadFailed ? STATE_ERROR : STATE_WEB);
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        pageStartTime = System.currentTimeMillis();
        Logger.error(TAG, "onPageStarted: [" + url + "]");
        // Each page start shows the progress layout, unless a pull-to-refresh is running.
        updateViewVisibility(STATE_PROGRESS);
      }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description,
          String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        // Only errors whose URL contains homeUrl mark the load as failed; failures of other
        // resources are ignored.
        if (failingUrl.contains(homeUrl)) {
          loadFailed = true;
        }
      }

      @TargetApi(Build.VERSION_CODES.M)
      @Override
      public void onReceivedError(WebView view, WebResourceRequest request,
          WebResourceError error) {
        super.onReceivedError(view, request, error);
        // This variant also shows a toast; both onReceivedError variants set the same flag.
        if (request.getUrl().toString().contains(homeUrl)) {
          Toast.makeText(MainActivity.this, getString(R.string.error_occurred), Toast.LENGTH_SHORT)
              .show();
          loadFailed = true;
        }
      }

      @Override
      public void onReceivedHttpError(WebView view, WebResourceRequest request,
          WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        // HTTP error responses for the home URL also count as a failed load.
        if (request.getUrl().toString().contains(homeUrl)) {
          loadFailed = true;
        }
      }

      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Logger.info(TAG, "shouldInterceptRequest() request =[" + request.getUrl().toString() + "]");

        // Both intercept variants lead into the string form below, which does the asset lookup.
        return shouldInterceptRequest(view, request.getUrl().toString());
      }

      // Serves matching resources locally when a stored copy and a mime type are known
      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, String item) {
        // Three checks run in order: the extension must be allowed, a stored path must exist, and
        // a mime type must be known. If any check fails, the request falls through to the default
        // handling, and the web view loads it itself.
        String extension = AssetCache.getInstance().getExtension(item);
        if (AssetCache.getInstance().getAllowedExtensions().contains(extension)) {

          String assetPath = AssetCache.getInstance().getAssetPath(item);
          if (StringUtils.isNotEmpty(assetPath)) {

            String mimeType = AssetCache.getInstance().getMimeType(extension);
            if (StringUtils.isNotEmpty(mimeType)) {
              try {
                return AssetCache.buildResponse(assetPath, mimeType, "UTF-8");
              } catch (IOException ex) {
                // If the stored copy cannot be read, the request falls back to the default
                // handling instead of failing.
                return super.shouldInterceptRequest(view, item);
              }
            }
          }
        }
        return super.shouldInterceptRequest(view, item);
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Both variants share the string form below.
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true stops the web view from loading the URL, so a link outside the home site
        // opens only in the Custom Tab. A URL starting with homeUrl stays in the web view.
        if (!url.startsWith(homeUrl)) {
          openInChromeTab(url);
          return true;
        }
        return super.shouldOverrideUrlLoading(view, url);
      }

    });
  }

  /**
   * Returns the network state and, when offline, queues a no-internet toast on the UI thread, so
   * callers only need to stop on false.
   */
  private boolean hasInternet() {
    if (NetworkUtils.isNetworkAvailable(this)) {
      return true;
    }
    runOnUiThread(this::showNoInternetToast);

    return false;
  }

  private void showNoInternetToast() {
    Toast.makeText(this, getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    swipeRefresh = findViewById(R.id.swipe_to_refresh);
    swipeRefresh.setOnRefreshListener(this);
    webView = findViewById(R.id.web_view);
    errorLayout = findViewById(R.id.error_loading_page);
    progressLayout = findViewById(R.id.progress);
    Button reloadButton = findViewById(R.id.reload);
    reloadButton.setOnClickListener(this);

    loadHomePage(homeUrl);

    Logger.info(TAG, "FCM token: " + FirebaseInstanceId.getInstance().getToken());

    // On first launch, installReferrerClient connects and the result arrives in onInstallReferrerSetupFinished. Later launches
    // send a STATUS_RESET task instead.
    if (UtmPreferences.isFirstLaunch()) {
      // The client field is assigned only on this path, and onInstallReferrerSetupFinished, which
      // is reached only through this connection, reads it.
      installReferrerClient = InstallReferrerClient.newBuilder(this).build();
      installReferrerClient.startConnection(this);
    } else {
      new InstallReferrerTask(TrackingApi.STATUS_RESET).execute();
    }
    handleIntentExtras();
  }

  /**
   * Reads the notification_click and click_tracker extras that NotificationHelper puts on its
   * intent. Each is acted on only when present and not empty, independently of the other.
   */
  public void handleIntentExtras() {
    final Bundle bundle = getIntent().getExtras();
    if (bundle != null) {
      String clickUrl = bundle.getString("notification_click");
      if(clickUrl != null && !clickUrl.equals("")){
        openInChromeTab(clickUrl);
      }

      String notificationTracker = bundle.getString("click_tracker");
      if(notificationTracker != null && !notificationTracker.equals("")){
        TrackingApi.sendPing(notificationTracker);
      }

    }
  }

  @Override
  public void onBackPressed() {
    // Back moves through the web view history, except when the current page is exactly homeUrl;
    // then the activity handles it as usual.
    if (webView.canGoBack() && !webView.getUrl().equals(homeUrl)) {
      webView.goBack();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  public void onClick(View view) {
    if (view.getId() == R.id.reload) {

      if (NetworkUtils.isNetworkAvailable(this)) {
        // Unlike onRefresh, this does not set forceReload, so the reload shows the progress layout
        // and then either the page or the error layout.
        webView.reload();
      } else {
        Toast.makeText(MainActivity.this, getString(R.string.no_internet), Toast.LENGTH_SHORT)
            .show();
      }
    }
  }

  @Override
  public void onRefresh() {
    // Offline, the spinner is stopped at once, since no reload starts and no page finish will
    // arrive to stop it.
    if (!hasInternet()) {
      swipeRefresh.setRefreshing(false);
      return;
    }
    // Set before the reload so that onPageStarted keeps the current page visible; onPageFinished
    // clears it.
    forceReload = true;
    webView.reload();
  }

  @Override
  public void onInstallReferrerServiceDisconnected() {
  }

  @Override
  public void onInstallReferrerSetupFinished(final int responseCode) {
    // Only FEATURE_NOT_SUPPORTED clears the first-launch flag. SERVICE_UNAVAILABLE leaves it set,
    // so the next launch tries again.
    switch (responseCode) {
      case InstallReferrerResponse.OK:
        // Connection established
        try {
          Log.d(TAG, "InstallReferrer connected");
          ReferrerDetails response = installReferrerClient.getInstallReferrer();
          // The fetched referrer details are sent with STATUS_OK.
          new InstallReferrerTask(response, TrackingApi.STATUS_OK).execute();
        } catch (RemoteException e) {
          // A RemoteException from getInstallReferrer() is only logged; no task is sent.
          e.printStackTrace();
        }
        break;
      case InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
        // Install referrer API not supported
        Log.d(TAG, "InstallReferrer not supported");
        UtmPreferences.setFirstLaunch(false);
        break;
      case InstallReferrerResponse.SERVICE_UNAVAILABLE:
        // Connection couldn't be established
        Log.d(TAG, "Unable to connect to the service");
        break;
      default:
        Log.d(TAG, "responseCode not found.");
    }
    // The details were already fetched above, so the connection is closed for every response code.
    installReferrerClient.endConnection();
  }

}
