/*
 * Drives RdpActivity, opened through WelsaroDownloads.rdp, against a loopback ServerSocket that
 * plays the remote desktop, and reads the text lines the engine writes to it. open builds the
 * activity from the started intent and finds the form's views by their text or hints. connect logs
 * in, accepts the certificate prompt and returns a reader on the peer's side. touch sends
 * multi-pointer MotionEvents, and frame samples two pixels of the drawn remote view, which native
 * graphics mode renders for real. The tests cover login, input lines, pan and pinch, disconnects
 * and error messages.
 */
package com.welsaro.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RdpTest {
  /** The remote desktop's place: a plain TCP listener that reads what the engine writes. */
  private ServerSocket peer;
  private MainActivity main;
  private ActivityController<RdpActivity> controller;
  private TextView status;
  private EditText username, password;
  private Button connect;
  private View remote;

  @Before
  public void setUp() throws Exception {
    // Port 0 takes any free port, and the 5 s accept timeout makes a test fail rather than hang.
    peer = new ServerSocket(0, 4, InetAddress.getLoopbackAddress());
    peer.setSoTimeout(5000);
    main = MainActivityTest.launch().get();
  }

  @After
  public void tearDown() throws Exception {
    peer.close();
  }

  private MainActivity.Downloads downloads() {
    return (MainActivity.Downloads) shadowOf(MainActivityTest.findWeb(main)).getJavascriptInterface("WelsaroDownloads");
  }

  /** Opens the screen as the page does, through WelsaroDownloads.rdp. */
  private void open(String user) {
    // The bridge only starts RdpActivity, so the test builds it from that intent before looking up
    // its views.
    downloads().rdp("127.0.0.1", peer.getLocalPort(), user);
    Intent screen = shadowOf(main).getNextStartedActivity();
    assertEquals(RdpActivity.class.getName(), screen.getComponent().getClassName());
    controller = Robolectric.buildActivity(RdpActivity.class, screen).setup();
    status = find(TextView.class, v -> v.getText().toString().startsWith("内置"));
    username = find(EditText.class, v -> "用户名".contentEquals(v.getHint()));
    password = find(EditText.class, v -> v.getHint().toString().startsWith("登录密码"));
    connect = find(Button.class, v -> "连接远程桌面".contentEquals(v.getText()));
    // The remote view is the only one that accepts text editing without being a TextView.
    remote = find(View.class, v -> v.onCheckIsTextEditor() && !(v instanceof TextView));
  }

  /**
   * Walks the view tree breadth first from the decor view and returns the first match of the type,
   * or null.
   */
  private <T extends View> T find(Class<T> type, Predicate<T> match) {
    var queue = new ArrayDeque<View>(List.of(controller.get().getWindow().getDecorView()));
    while (!queue.isEmpty()) {
      View v = queue.poll();
      if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) queue.add(g.getChildAt(i));
      if (type.isInstance(v) && match.test(type.cast(v))) return type.cast(v);
    }
    return null;
  }

  /** Connects with a password, accepts the certificate prompt, and returns the peer's side. */
  private BufferedReader connect() throws Exception {
    password.setText("秘密");
    connect.performClick();
    // The accept right after the click shows the engine connects at once. The certificate prompt
    // is shown from another thread, so await idles until it is up.
    Socket session = peer.accept();
    session.setSoTimeout(5000);
    MainActivityTest.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
    AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("核验远程服务器证书", shadowOf(prompt).getTitle().toString());
    MainActivityTest.click(prompt, AlertDialog.BUTTON_POSITIVE);
    var lines = new BufferedReader(new InputStreamReader(session.getInputStream(), StandardCharsets.UTF_8));
    // The form's domain-and-user login reaches the peer as its first line, split at the backslash
    // into separate words.
    assertEquals("login CORP alice", lines.readLine());
    MainActivityTest.await(() -> status.getText().toString().startsWith("已连接"));
    // Clears the prompt, so later dialog checks in the test see only new dialogs.
    ShadowAlertDialog.reset();
    return lines;
  }

  /**
   * Draws the view into a bitmap and returns its middle pixel and the pixel one row below the top
   * in the middle column.
   */
  private int[] frame() {
    var bitmap = Bitmap.createBitmap(remote.getWidth(), remote.getHeight(), Bitmap.Config.ARGB_8888);
    remote.draw(new Canvas(bitmap));
    return new int[]{bitmap.getPixel(remote.getWidth() / 2, remote.getHeight() / 2), bitmap.getPixel(remote.getWidth() / 2, 1)};
  }

  private void holdPastLongPress() {
    // Advancing the clock past the long-press timeout lets a held finger count as a long press.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
  }

  /**
   * Takes x,y pairs, one per pointer, with pointer i given id i. For example, four floats make a
   * two-pointer event.
   */
  private void touch(int action, float... xy) {
    var ids = new MotionEvent.PointerProperties[xy.length / 2];
    var coords = new MotionEvent.PointerCoords[xy.length / 2];
    for (int i = 0; i < ids.length; i++) {
      ids[i] = new MotionEvent.PointerProperties();
      ids[i].id = i;
      coords[i] = new MotionEvent.PointerCoords();
      coords[i].x = xy[2 * i];
      coords[i].y = xy[2 * i + 1];
    }
    long now = SystemClock.uptimeMillis();
    // The down time and event time are both now; pressure and size are 1, and the flags are 0.
    remote.dispatchTouchEvent(MotionEvent.obtain(now, now, action, ids.length, ids, coords, 0, 0, 1, 1, 0, 0, 0, 0));
  }

  @Test
  public void theScreenOpensWithTheEngineVersionAndTheCheckedLogin() {
    open("CORP\\alice");
    assertEquals("内置 FreeRDP stub-1.0 · 无需安装其他RDP应用", status.getText().toString());
    assertEquals("CORP\\alice", username.getText().toString());
    assertTrue(connect.isEnabled());
  }

  @Test
  public void aHostNameOpensNoScreen() {
    // A host name instead of an IP address opens no screen and explains why in a dialog.
    downloads().rdp("rdp.example", 3389, "alice");
    assertNull(shadowOf(main).getNextStartedActivity());
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("RDP地址、端口或用户名无效", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
  }

  @Test
  public void connectingLogsInDrawsTheFrameAndSendsTheUsersInput() throws Exception {
    open("CORP\\alice");
    var lines = connect();
    assertEquals(View.GONE, username.getVisibility());
    assertEquals(View.GONE, connect.getVisibility());
    int[] frame = frame();
    assertEquals(0xFF2F6FA8, frame[0]);
    assertEquals(0xFF162F26, frame[1]);
    float x = remote.getWidth() / 2f, y = remote.getHeight() / 2f;
    // The middle of the view maps to 640 400. A long press yields the four cursor lines below, a
    // tap yields two, and a drag yields one each for its start, move and end.
    touch(MotionEvent.ACTION_DOWN, x, y);
    holdPastLongPress();
    touch(MotionEvent.ACTION_UP, x, y);
    for (String line : new String[]{"cursor 640 400 0x9000", "cursor 640 400 0xa000", "cursor 640 400 0x2000", "cursor 640 400 0x1000"})
      assertEquals(line, lines.readLine());
    touch(MotionEvent.ACTION_DOWN, x, y);
    touch(MotionEvent.ACTION_UP, x, y);
    assertEquals("cursor 640 400 0x9000", lines.readLine());
    assertEquals("cursor 640 400 0x1000", lines.readLine());
    touch(MotionEvent.ACTION_DOWN, 0, y);
    touch(MotionEvent.ACTION_MOVE, x, y);
    touch(MotionEvent.ACTION_UP, x, y);
    assertEquals("cursor 0 400 0x9000", lines.readLine());
    assertEquals("cursor 640 400 0x800", lines.readLine());
    assertEquals("cursor 640 400 0x1000", lines.readLine());
    // Committed text is sent as the character's code point down and up. Enter sends only a
    // key-down, and deleting one character sends backspace down and up.
    var typing = remote.onCreateInputConnection(new EditorInfo());
    typing.commitText("好", 1);
    typing.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    typing.deleteSurroundingText(1, 0);
    for (String line : new String[]{"unicode 22909 down", "unicode 22909 up", "key 13 down", "key 8 down", "key 8 up"})
      assertEquals(line, lines.readLine());
    // The button presses three keys in order and releases them in reverse.
    find(Button.class, v -> "Ctrl+Alt+Del".contentEquals(v.getText())).performClick();
    for (String line : new String[]{"key 17 down", "key 18 down", "key 46 down", "key 46 up", "key 18 up", "key 17 up"})
      assertEquals(line, lines.readLine());
  }

  @Test
  public void twoFingersPanAndPinchZoom() throws Exception {
    open("CORP\\alice");
    var lines = connect();
    frame();
    float x = remote.getWidth() / 2f, y = remote.getHeight() / 2f;
    touch(MotionEvent.ACTION_DOWN, x, y);
    assertEquals("cursor 640 400 0x9000", lines.readLine());
    // A second finger ends the first finger's press with an up line, so two-finger gestures click
    // nothing.
    touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 40, y, x + 40, y);
    assertEquals("cursor 640 400 0x1000", lines.readLine());
    for (int spread = 60; spread <= 200; spread += 20) touch(MotionEvent.ACTION_MOVE, x - spread, y, x + spread, y);
    // A slow pinch is no long press: no right-click comes before the release below.
    holdPastLongPress();
    // After the spread the view is zoomed about its middle, so the top-middle sample now shows the
    // middle colour.
    assertEquals(0xFF2F6FA8, frame()[1]);
    // Both fingers move right together: the frame pans right, so the middle now shows less far right.
    for (int step = 1; step <= 5; step++) touch(MotionEvent.ACTION_MOVE, x - 200 + 40 * step, y, x + 200 + 40 * step, y);
    frame();
    // Lifting the second finger sends one more up line, and the final release reports where the
    // panned view maps the finger.
    touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, x + 400, y);
    assertEquals("cursor 640 400 0x1000", lines.readLine());
    touch(MotionEvent.ACTION_UP, x, y);
    // Panning right shifted the mapping, so the release point now lands left of 640.
    assertTrue(Integer.parseInt(lines.readLine().split(" ")[1]) < 640);
  }

  @Test
  public void disconnectOrThePeerClosingBringsTheFormBackForANewSession() throws Exception {
    open("CORP\\alice");
    var lines = connect();
    // Disconnect brings the form back and closes the socket, so the peer reads end of stream.
    find(Button.class, v -> "断开".contentEquals(v.getText())).performClick();
    MainActivityTest.await(() -> connect.getVisibility() == View.VISIBLE && connect.isEnabled());
    assertNull(lines.readLine());
    assertEquals("连接已断开", status.getText().toString());
    lines = connect();
    // Closing the peer's reader closes its socket, which the activity also treats as a disconnect.
    lines.close();
    MainActivityTest.await(() -> connect.getVisibility() == View.VISIBLE);
    assertEquals("连接已断开", status.getText().toString());
    lines = connect();
    // Destroying the activity ends the live session, as the peer's end of stream shows.
    controller.pause().stop().destroy();
    assertNull(lines.readLine());
  }

  @Test
  public void mistakesAreRefusedWithTheirOwnMessages() throws Exception {
    // A blank username is refused before any connection is made.
    open(" ");
    connect.performClick();
    assertEquals("请填写有效用户名", status.getText().toString());
    username.setText("CORP\\alice");
    password.setText("秘密");
    connect.performClick();
    peer.accept();
    MainActivityTest.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
    // Refusing the certificate fails the connection with its own message and re-enables the
    // button.
    MainActivityTest.click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
    MainActivityTest.await(() -> connect.isEnabled());
    assertEquals("连接失败：证书未获信任", status.getText().toString());
    // With the listener closed, the next attempt fails with the system's connection-refused text
    // after the prefix.
    peer.close();
    password.setText("秘密");
    connect.performClick();
    MainActivityTest.await(() -> connect.isEnabled());
    assertTrue(status.getText().toString(), status.getText().toString().startsWith("连接失败：Connection refused"));
  }
}
