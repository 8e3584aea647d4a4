/*
 * Foreground service behind the meeting page's screen share. MainActivity starts it with the
 * system consent Intent in the extra "consent"; the service goes to the foreground first, takes the
 * MediaProjection, and mirrors the screen through a VirtualDisplay into an ImageReader. Each new
 * image becomes frame, a JPEG data: URL, and raises revision. Its static fields are the whole share
 * state that WelsaroScreen.info reports; they are read from the bridge's threads, so all are
 * volatile. stopService, or the projection ending, releases display, reader and projection.
 */
package com.welsaro.notes;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class ScreenShareService extends Service {
  /** True from the consent request until the capture runs or the request ends. */
  static volatile boolean pending;
  static volatile boolean active;
  /** Short Chinese message for the page; empty while nothing went wrong. */
  static volatile String error = "";
  /** Rises with every published frame, so the page can tell a new one. */
  static volatile long revision;
  /** The latest screen image as a data:image/jpeg;base64 URL; empty while no share runs. */
  static volatile String frame = "";
  private HandlerThread thread;
  private MediaProjection projection;
  /** Receives the mirrored screen; the system draws into its surface. */
  ImageReader reader;
  private VirtualDisplay display;

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Intent consent = intent == null ? null : intent.getParcelableExtra("consent");
    if (consent == null || projection != null) return START_NOT_STICKY;
    try {
      // The foreground type must be in place before the projection is taken.
      var notifications = getSystemService(NotificationManager.class);
      notifications.createNotificationChannel(new NotificationChannel("screen", "屏幕共享", NotificationManager.IMPORTANCE_LOW));
      Notification notification = new Notification.Builder(this, "screen")
        .setSmallIcon(android.R.drawable.presence_video_online)
        .setContentTitle("正在共享屏幕")
        .setOngoing(true)
        .build();
      startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
      // MainActivity forwards only an OK consent.
      projection = ((MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE)).getMediaProjection(Activity.RESULT_OK, consent);
      if (projection == null) throw new IllegalStateException();
      thread = new HandlerThread("welsaro-screen");
      thread.start();
      var handler = new Handler(thread.getLooper());
      projection.registerCallback(new MediaProjection.Callback() {
        @Override
        public void onStop() {
          stopSelf();
        }
      }, handler);
      var metrics = getResources().getDisplayMetrics();
      reader = ImageReader.newInstance(metrics.widthPixels, metrics.heightPixels, PixelFormat.RGBA_8888, 2);
      reader.setOnImageAvailableListener(this::publish, handler);
      display = projection.createVirtualDisplay("welsaro-screen", metrics.widthPixels, metrics.heightPixels,
        metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, handler);
      active = true;
      pending = false;
    } catch (Exception e) {
      fail("屏幕共享启动失败");
    }
    return START_NOT_STICKY;
  }

  /** Encodes each new image as a JPEG data: URL; the row stride may carry padding pixels. */
  private void publish(ImageReader r) {
    try (Image image = r.acquireNextImage()) {
      if (image == null) return;
      var plane = image.getPlanes()[0];
      var padded = Bitmap.createBitmap(plane.getRowStride() / plane.getPixelStride(), image.getHeight(), Bitmap.Config.ARGB_8888);
      padded.copyPixelsFromBuffer(plane.getBuffer());
      var out = new ByteArrayOutputStream();
      Bitmap.createBitmap(padded, 0, 0, image.getWidth(), image.getHeight()).compress(Bitmap.CompressFormat.JPEG, 70, out);
      frame = "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
      revision++;
    } catch (Exception e) {
      fail("屏幕画面读取失败");
    }
  }

  private void fail(String message) {
    error = message;
    pending = false;
    stopSelf();
  }

  @Override
  public void onDestroy() {
    active = false;
    frame = "";
    if (display != null) display.release();
    if (reader != null) reader.close();
    if (projection != null) projection.stop();
    if (thread != null) thread.quitSafely();
    super.onDestroy();
  }
}
