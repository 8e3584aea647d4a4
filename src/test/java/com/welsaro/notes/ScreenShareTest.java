/*
 * Tests the screen-sharing bridge that a meeting page calls through the WebView's "WelsaroScreen"
 * JavaScript object. Each test launches MainActivity, loads the meeting URL and takes that object.
 * start() asks the system for capture consent, and the answer decides whether ScreenShareService
 * starts. The page then polls info() for a JSON state with the fields active, pending, revision,
 * frame and error.
 */
package com.welsaro.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Binder;
import android.os.Bundle;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenShareTest {
  private MainActivity activity;
  private MainActivity.Sharing sharing;

  @Before
  public void setUp() {
    // ScreenShareService keeps these flags in static fields, which outlive a single test, so each
    // run clears them to keep one test's state out of the next.
    ScreenShareService.pending = ScreenShareService.active = false;
    activity = MainActivityTest.launch().get();
    MainActivityTest.findWeb(activity).loadUrl(MainActivityTest.MEETING);
    // The page reaches this same object by this name, so calling it here acts as the page would.
    sharing = (MainActivity.Sharing) shadowOf(MainActivityTest.findWeb(activity)).getJavascriptInterface("WelsaroScreen");
  }

  private ShadowActivity.IntentForResult askConsent() {
    // start() answers "{}" once it has asked for consent, and the request must carry code 14 for
    // the activity's result handling to match it.
    assertEquals("{}", sharing.start());
    var consent = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(14, consent.requestCode);
    return consent;
  }

  @Test
  public void consentStartsTheCaptureWhoseFramesThePageReadsUntilStop() throws Exception {
    var consent = askConsent();
    // The system's answer carries its projection token.
    var token = new Bundle();
    token.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Binder());
    shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, new Intent().putExtras(token));
    Intent started = shadowOf(activity).getNextStartedService();
    // Robolectric only records started services, so the recorded intent is run through a built
    // service by hand.
    var service = Robolectric.buildService(ScreenShareService.class, started).create().startCommand(0, 1);
    assertTrue(new JSONObject(sharing.info()).getBoolean("active"));
    // Drawing on the reader's surface stands in for one captured screen frame.
    Canvas screen = service.get().reader.getSurface().lockCanvas(null);
    screen.drawColor(Color.rgb(34, 112, 91));
    service.get().reader.getSurface().unlockCanvasAndPost(screen);
    // Frames reach the service asynchronously, so the test waits for revision to move off 0.
    MainActivityTest.await(() -> ScreenShareService.revision != 0);
    var info = new JSONObject(sharing.info());
    assertFalse(info.getBoolean("pending"));
    assertTrue(info.toString(), info.getLong("revision") >= 1);
    assertTrue(info.getString("frame").startsWith("data:image/jpeg;base64,/9j/"));
    assertEquals("", info.getString("error"));
    sharing.stop();
    assertEquals(ScreenShareService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
    // The shadow only records the stop, so destroying the service here is what clears active and
    // frame.
    service.destroy();
    info = new JSONObject(sharing.info());
    assertFalse(info.getBoolean("active"));
    assertEquals("", info.getString("frame"));
  }

  @Test
  public void aCancelledConsentIsReportedAndStartsNothing() throws Exception {
    shadowOf(activity).receiveResult(askConsent().intent, Activity.RESULT_CANCELED, null);
    assertNull(shadowOf(activity).getNextStartedService());
    var info = new JSONObject(sharing.info());
    assertFalse(info.getBoolean("pending"));
    assertEquals("已取消屏幕共享", info.getString("error"));
  }

  @Test
  public void offTheMeetingPageNothingStarts() {
    // Leaving the meeting page first makes start() refuse without asking for consent.
    MainActivityTest.findWeb(activity).loadUrl(MainActivityTest.HOME);
    sharing.start();
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
    assertFalse(ScreenShareService.pending);
  }
}
