/*
 * Launches MainActivity under Robolectric and drives its WebView client, chrome client, download
 * listener and back handling through the shadow WebView. Each test checks what reaches the page
 * and what the activity starts or shows. setUp gives each test a fresh activity. launch, findWeb,
 * await, click and HOME are also used by CastTest, DownloadsTest and RdpTest. Dialogs and results
 * that the activity posts to the main looper only run once it is idled, which dialog, click and
 * await do.
 */
package com.welsaro.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  static final String HOME = "https://app.welsaro.example/";
  /**
   * Camera access is granted only while the web view's URL is this meeting route, as the
   * permission tests show.
   */
  static final String MEETING = HOME + "#/pages/meeting/index";
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private WebView web;
  private ShadowWebView shadow;

  /** Starts the app as the launcher does, from the manifest's launch intent. */
  static ActivityController<MainActivity> launch() {
    // Starting from the package's launch intent also checks that the manifest makes MainActivity
    // the launcher entry.
    Intent start = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.welsaro.notes");
    assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
    // setup takes the activity through create, start, resume and visible, so the WebView and its
    // bridges exist on return.
    return Robolectric.buildActivity(MainActivity.class, start).setup();
  }

  static WebView findWeb(Activity activity) {
    // Assumes the WebView is the first child of the content view.
    var content = (android.view.ViewGroup) activity.findViewById(android.R.id.content);
    return (WebView) content.getChildAt(0);
  }

  /**
   * A minimal request in which only the URL and the main-frame flag vary, with a GET and a
   * gesture.
   */
  static WebResourceRequest request(String url, boolean mainFrame) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return mainFrame; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return true; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  /** A web permission request as the page sends it, recording the answer. */
  static class Ask extends PermissionRequest {
    final String origin;
    final String[] resources;
    String answer;

    Ask(String origin, String... resources) {
      this.origin = origin;
      this.resources = resources;
    }

    @Override public Uri getOrigin() { return Uri.parse(origin); }
    @Override public String[] getResources() { return resources; }
    @Override public void grant(String[] r) { answer = "granted"; }
    @Override public void deny() { answer = "denied"; }
  }

  /**
   * Only the mode varies; the other members return empty or null values.
   */
  static class Choose extends WebChromeClient.FileChooserParams {
    final int mode;

    Choose(int mode) { this.mode = mode; }

    @Override public int getMode() { return mode; }
    @Override public String[] getAcceptTypes() { return new String[0]; }
    @Override public boolean isCaptureEnabled() { return false; }
    @Override public CharSequence getTitle() { return null; }
    @Override public String getFilenameHint() { return null; }
    @Override public Intent createIntent() { return null; }
  }

  @Before
  public void setUp() {
    controller = launch();
    activity = controller.get();
    web = findWeb(activity);
    shadow = shadowOf(web);
  }

  private WebViewClient client() { return shadow.getWebViewClient(); }

  private WebChromeClient chrome() { return shadow.getWebChromeClient(); }

  private AlertDialog dialog() {
    // Idles first, so a dialog the activity posted is shown before the latest one is fetched.
    shadowOf(Looper.getMainLooper()).idle();
    return (AlertDialog) ShadowAlertDialog.getLatestDialog();
  }

  static void click(AlertDialog dialog, int button) {
    dialog.getButton(button).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs the main looper until what another thread started is done. */
  static void await(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
      Thread.sleep(25);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(done.getAsBoolean());
  }

  @Test
  public void startSetsUpTheWebViewLoadsHomeAndAddsTheBridges() {
    WebSettings s = web.getSettings();
    assertTrue(s.getJavaScriptEnabled());
    assertTrue(s.getDomStorageEnabled());
    assertFalse(s.getAllowFileAccess());
    assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, s.getMixedContentMode());
    assertEquals(HOME, shadow.getLastLoadedUrl());
    // Both the first load and the retry in the error test send this no-cache header.
    assertEquals("no-cache", shadow.getLastAdditionalHttpHeaders().get("Cache-Control"));
    System.out.println("MainActivity started: loaded " + shadow.getLastLoadedUrl() + " with " + shadow.getLastAdditionalHttpHeaders());
    for (String bridge : new String[]{"WelsaroDownloads", "WelsaroCast", "WelsaroScreen"}) {
      assertNotNull(bridge, shadow.getJavascriptInterface(bridge));
      System.out.println("bridge added: " + bridge);
    }
  }

  @Test
  public void navigationKeepsHomeOpensOtherWebLinksOutsideAndSwallowsOtherSchemes() {
    var app = shadowOf(activity);
    // Home-host links stay in the WebView. An http link to the same host is not home, because HOME
    // is https, so it goes out through ACTION_VIEW. An intent: URL is swallowed and starts
    // nothing.
    assertFalse(client().shouldOverrideUrlLoading(web, request(HOME + "notes/1", true)));
    assertNull(app.getNextStartedActivity());
    assertTrue(client().shouldOverrideUrlLoading(web, request("http://app.welsaro.example/", true)));
    Intent outside = app.getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, outside.getAction());
    assertEquals("http://app.welsaro.example/", outside.getDataString());
    assertTrue(client().shouldOverrideUrlLoading(web, request("intent://scan#Intent;end", true)));
    assertNull(app.getNextStartedActivity());
  }

  @Test
  public void pageFinishedInjectsTheDownloadScriptOnlyOnTheHomeHost() {
    // The download script is evaluated only for the home host; another host's page gets nothing.
    client().onPageFinished(web, "https://elsewhere.example/");
    assertNull(shadow.getLastEvaluatedJavascript());
    client().onPageFinished(web, HOME);
    assertTrue(shadow.getLastEvaluatedJavascript().contains("WelsaroDownloads.save"));
  }

  @Test
  public void mainFrameErrorOffersRetryThatReloadsHome() {
    // A subresource error shows no dialog. A main-frame error offers retry, and retry reloads HOME
    // itself even though the page was at a fragment route.
    client().onReceivedError(web, request(HOME + "x.png", false), null);
    assertNull(ShadowAlertDialog.getLatestDialog());
    web.loadUrl(HOME + "#/pages/notes/index");
    client().onReceivedError(web, request(HOME, true), null);
    click(dialog(), AlertDialog.BUTTON_POSITIVE);
    assertEquals(HOME, shadow.getLastLoadedUrl());
    assertEquals("no-cache", shadow.getLastAdditionalHttpHeaders().get("Cache-Control"));
  }

  @Test
  public void microphoneIsGrantedOnTrustedPagesAndCameraOnlyOnMeetingPages() {
    // Grants the OS permissions so only the web-side rule decides. Mic is granted on HOME and
    // camera is denied off the meeting page, other origins and MIDI are denied, and both are
    // granted on MEETING.
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
    var mic = new Ask(HOME, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
    chrome().onPermissionRequest(mic);
    assertEquals("granted", mic.answer);
    var camera = new Ask(HOME, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
    chrome().onPermissionRequest(camera);
    assertEquals("denied", camera.answer);
    var stranger = new Ask("https://elsewhere.example/", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
    chrome().onPermissionRequest(stranger);
    assertEquals("denied", stranger.answer);
    var midi = new Ask(HOME, PermissionRequest.RESOURCE_MIDI_SYSEX);
    chrome().onPermissionRequest(midi);
    assertEquals("denied", midi.answer);
    web.loadUrl(MEETING);
    var meeting = new Ask(HOME, PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
    chrome().onPermissionRequest(meeting);
    assertEquals("granted", meeting.answer);
  }

  @Test
  public void missingPermissionsAreAskedForAndTheAnswerDecides() {
    web.loadUrl(MEETING);
    // CAMERA is not granted here, so the request waits while the activity asks with request code
    // 12.
    var first = new Ask(HOME, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
    chrome().onPermissionRequest(first);
    var asked = shadowOf(activity).getLastRequestedPermission();
    assertEquals(12, asked.requestCode);
    assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
    var second = new Ask(HOME, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
    // A second request arriving while one waits is denied at once.
    chrome().onPermissionRequest(second);
    assertEquals("denied", second.answer);
    // The grant answers the waiting request; the later denial answers the third with deny.
    activity.onRequestPermissionsResult(12, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
    assertEquals("granted", first.answer);
    var third = new Ask(HOME, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
    chrome().onPermissionRequest(third);
    activity.onRequestPermissionsResult(12, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
    assertEquals("denied", third.answer);
  }

  @Test
  public void fileChooserReturnsOneOrSeveralPicksAndNullOnCancel() {
    // A one-slot array lets the lambda record each answer, including null.
    Uri[][] got = new Uri[1][];
    ValueCallback<Uri[]> page = v -> got[0] = v;
    var app = shadowOf(activity);
    chrome().onShowFileChooser(web, page, new Choose(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE));
    Intent pick = app.getNextStartedActivityForResult().intent;
    assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
    var several = new Intent();
    // Several picks come back as ClipData in their order, a single pick comes in the data URI, and
    // a cancel answers null.
    several.setClipData(ClipData.newRawUri("a", Uri.parse("content://docs/a")));
    several.getClipData().addItem(new ClipData.Item(Uri.parse("content://docs/b")));
    app.receiveResult(pick, Activity.RESULT_OK, several);
    assertEquals(2, got[0].length);
    assertEquals("content://docs/b", got[0][1].toString());
    chrome().onShowFileChooser(web, page, new Choose(WebChromeClient.FileChooserParams.MODE_OPEN));
    pick = app.getNextStartedActivityForResult().intent;
    app.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/c")));
    assertEquals("content://docs/c", got[0][0].toString());
    chrome().onShowFileChooser(web, page, new Choose(WebChromeClient.FileChooserParams.MODE_OPEN));
    app.receiveResult(app.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    assertNull(got[0]);
  }

  @Test
  public void pageAlertIsANativeDialogThatConfirmsOrCancels() {
    boolean[] confirmed = new boolean[1];
    // Returning true means the activity handles the alert; the positive button confirms the
    // JsResult.
    assertTrue(chrome().onJsAlert(web, HOME, "已保存", new JsResult(r -> confirmed[0] = r.getResult())));
    var dialog = dialog();
    assertEquals("已保存", shadowOf(dialog).getMessage().toString());
    click(dialog, AlertDialog.BUTTON_POSITIVE);
    assertTrue(confirmed[0]);
    var dismissed = new JsResult(r -> {});
    chrome().onJsAlert(web, HOME, "再见", dismissed);
    // Cancelling the dialog, rather than pressing a button, cancels the JsResult.
    dialog().cancel();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(shadowOf(dismissed).wasCancelled());
  }

  @Test
  public void trustedDownloadsOpenOutsideWithAToastWhenNothingCan() {
    var listener = shadow.getDownloadListener();
    // A download from another host starts nothing, while one from home is opened outside.
    listener.onDownloadStart("https://elsewhere.example/a.pdf", "", "", "application/pdf", 1);
    assertNull(shadowOf(activity).getNextStartedActivity());
    listener.onDownloadStart(HOME + "a.pdf", "", "", "application/pdf", 1);
    assertEquals(HOME + "a.pdf", shadowOf(activity).getNextStartedActivity().getDataString());
    // With checkActivities(true) nothing resolves the view intent, so a toast points to the page's
    // own download button.
    shadowOf(activity.getApplication()).checkActivities(true);
    listener.onDownloadStart(HOME + "b.pdf", "", "", "application/pdf", 1);
    assertEquals("请使用网页内的附件下载按钮", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void backAsksBeforeDroppingARecordingThenWalksHistoryThenLeaves() {
    // Two history entries make goBack possible. Back first evaluates a script, and its answer
    // decides what happens next.
    shadow.pushEntryToHistory(HOME);
    shadow.pushEntryToHistory(HOME + "#/pages/notes/index");
    activity.onBackPressed();
    // false means no unsaved recording, so back walks history once and the activity stays.
    shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertEquals(1, shadow.getGoBackInvocations());
    assertFalse(activity.isFinishing());
    activity.onBackPressed();
    // true shows the unsaved-recording dialog, and its positive button finishes the activity.
    shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    var dialog = dialog();
    assertEquals("录音尚未保存", shadowOf(dialog).getTitle().toString());
    click(dialog, AlertDialog.BUTTON_POSITIVE);
    assertTrue(activity.isFinishing());
  }

  @Test
  public void destroyAnswersWaitingRequestsAndRemovesTheBridges() {
    web.loadUrl(MEETING);
    // RECORD_AUDIO is not granted in this test, so the request waits on the OS prompt until
    // destroy.
    var waiting = new Ask(HOME, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
    chrome().onPermissionRequest(waiting);
    // got starts non-null, so the null afterwards proves destroy answered the chooser.
    Uri[][] got = {new Uri[0]};
    chrome().onShowFileChooser(web, v -> got[0] = v, new Choose(WebChromeClient.FileChooserParams.MODE_OPEN));
    // Destroy denies the waiting permission request, answers the chooser with null, stops
    // ScreenShareService, removes the three bridges and destroys the WebView.
    controller.pause().stop().destroy();
    assertEquals("denied", waiting.answer);
    assertNull(got[0]);
    assertEquals(ScreenShareService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
    assertNull(shadow.getJavascriptInterface("WelsaroDownloads"));
    assertNull(shadow.getJavascriptInterface("WelsaroCast"));
    assertNull(shadow.getJavascriptInterface("WelsaroScreen"));
    assertTrue(shadow.wasDestroyCalled());
  }
}
