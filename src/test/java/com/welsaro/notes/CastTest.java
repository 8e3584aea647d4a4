/*
 * Runs the WelsaroCast bridge of a launched MainActivity against a real HTTP client, while
 * StubServer serves one media file from a temporary folder. setUp writes that file, starts the
 * server and fetches the bridge object. Three of the four tests start a cast on the first address
 * that cast.info reports. tearDown stops the cast before the server, so no cast outlives a test.
 * get acts as a LAN browser and returns refusals as status codes rather than exceptions. The tests
 * cover the served viewer, token checks, revisions, refused starts, loss of page access and the
 * mirror fallback.
 */
package com.welsaro.notes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CastTest {
  /**
   * Every character is below U+0100, so ISO-8859-1 turns each into exactly one byte, and the
   * served body can be compared byte for byte.
   */
  static final String IMAGE = "\u0089PNG\r\n\u001a\n stand-in image";
  @Rule public TemporaryFolder served = new TemporaryFolder();
  private StubServer server;
  private MainActivity activity;
  private MainActivity.Casting cast;

  /**
   * text decodes as UTF-8, which the Chinese note titles in a snapshot need.
   */
  record Reply(int code, byte[] body) {
    String text() { return new String(body, StandardCharsets.UTF_8); }
  }

  @Before
  public void setUp() throws Exception {
    // The file is named DownloadsTest.ID, so the img src /api/media/ID in note() refers to it.
    Files.write(served.getRoot().toPath().resolve(DownloadsTest.ID), IMAGE.getBytes(StandardCharsets.ISO_8859_1));
    server = DownloadsTest.serve(served.getRoot().toPath());
    activity = MainActivityTest.launch().get();
    // The shadow hands back the object the activity registered under that JavaScript name, and the
    // tests call it directly as the page would.
    cast = (MainActivity.Casting) shadowOf(MainActivityTest.findWeb(activity)).getJavascriptInterface("WelsaroCast");
  }

  @After
  public void tearDown() {
    // This also runs after a test has already stopped the cast, as the first test does.
    cast.stop();
    server.stop();
  }

  /** A browser on the LAN: a GET with the viewer's bearer token, or none. */
  static Reply get(String url, String token) throws IOException {
    var c = (HttpURLConnection) new URL(url).openConnection();
    if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
    int code = c.getResponseCode();
    // getInputStream throws for error codes, so non-200 replies read the error stream instead.
    // That stream can be null when there is no body, and then the body becomes an empty array.
    try (InputStream in = code == 200 ? c.getInputStream() : c.getErrorStream()) {
      return new Reply(code, in == null ? new byte[0] : in.readAllBytes());
    }
  }

  private String address() throws Exception {
    // info returns JSON with an addresses array, and the first entry is taken as the LAN address
    // to bind.
    return new JSONObject(cast.info()).getJSONArray("addresses").getJSONObject(0).getString("address");
  }

  /**
   * Builds the JSON the page sends: a title, the login token, and HTML with one image under
   * /api/media/ID.
   */
  private static String note(String title) throws Exception {
    return new JSONObject().put("title", title).put("auth", DownloadsTest.TOKEN)
      .put("html", "<p>议程</p><img src=\"/api/media/" + DownloadsTest.ID + "\">").toString();
  }

  @Test
  public void aBrowserOnTheLanSeesTheNoteItsImagesAndUpdates() throws Exception {
    var started = new JSONObject(cast.start(note("周会"), address()));
    assertTrue(started.getBoolean("active"));
    // For a url of the form B#T, base is B and token is T. base is then joined directly with names
    // like viewer.js, so it ends in a slash.
    String url = started.getString("url"), base = url.substring(0, url.indexOf('#')), token = url.substring(url.indexOf('#') + 1);
    assertTrue(get(base, null).text().contains("/viewer.js"));
    assertEquals(200, get(base + "viewer.js", null).code());
    assertEquals(200, get(base + "viewer.css", null).code());
    // The page, its script and its style load without a token, but the snapshot answers 403 until
    // the bearer token is sent.
    assertEquals(403, get(base + "snapshot", null).code());
    var snapshot = new JSONObject(get(base + "snapshot", token).text());
    assertEquals("周会", snapshot.getString("title"));
    // The first snapshot has revision 1, and each update raises it, so after one update it reads
    // 2.
    assertEquals(1, snapshot.getInt("revision"));
    assertArrayEquals(IMAGE.getBytes(StandardCharsets.ISO_8859_1), get(base + "media/" + DownloadsTest.ID, token).body());
    // ROOM names no image in the note and no file in the served folder, so the cast answers 404.
    assertEquals(404, get(base + "media/" + DownloadsTest.ROOM, token).code());
    cast.update(note("周会（更新）"));
    assertEquals(2, new JSONObject(get(base + "snapshot", token).text()).getInt("revision"));
    assertFalse(new JSONObject(cast.stop()).getBoolean("active"));
    // After stop the listener is gone, so the connection is refused outright rather than answered.
    assertThrows(ConnectException.class, () -> get(base, null));
  }

  @Test
  public void badContentOrAddressIsRefusedAndLeavesTheCastRunning() throws Exception {
    String address = address();
    assertTrue(new JSONObject(cast.start(note("周会"), address)).getBoolean("active"));
    // A 201-character title is refused as too large, and an address outside the offered list gets
    // its own error. Neither refusal ends the cast already running.
    assertEquals("投屏内容无效或过大", new JSONObject(cast.start(note("长".repeat(201)), address)).getString("error"));
    assertEquals("请选择可用的局域网地址", new JSONObject(cast.start(note("周会"), "10.9.8.7")).getString("error"));
    assertTrue(new JSONObject(cast.info()).getBoolean("active"));
  }

  @Test
  public void pageStartEndsCastAndScreenShareAndOtherPagesGetNoAccess() throws Exception {
    cast.start(note("周会"), address());
    // A page start on HOME ends the cast and stops ScreenShareService.
    shadowOf(MainActivityTest.findWeb(activity)).getWebViewClient().onPageStarted(MainActivityTest.findWeb(activity), MainActivityTest.HOME, null);
    assertFalse(new JSONObject(cast.info()).getBoolean("active"));
    assertEquals(ScreenShareService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
    // Once the web view shows another host, info returns an error instead of the cast state.
    MainActivityTest.findWeb(activity).loadUrl("https://elsewhere.example/");
    assertEquals("无访问权限", new JSONObject(cast.info()).getString("error"));
  }

  @Test
  public void mirrorOpensTheCastSettingsOrExplainsWhereThereAreNone() {
    // mirror returns {} after opening the system cast settings. With checkActivities(true) nothing
    // resolves that intent, so a dialog explains instead.
    assertEquals("{}", cast.mirror());
    assertEquals("android.settings.CAST_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    shadowOf(activity.getApplication()).checkActivities(true);
    cast.mirror();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("设备未提供投屏面板，请在系统设置中查找无线投屏。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
  }
}
