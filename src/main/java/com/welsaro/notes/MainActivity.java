/*
 * Hosts the notes web app in a single WebView and exposes native bridges that the page calls to
 * save files, download attachments, cast over the LAN, share the screen and launch remote desktop.
 * Each bridge checks that the WebView is still on the https home host, and any page navigation
 * stops a running cast or screen share. Work that needs a system screen is parked in fields,
 * launched with startActivityForResult and finished in onActivityResult by request code: 10 file
 * chooser, 11 blob save, 13 attachment download, 14 screen capture consent, with 12 for runtime
 * permissions. Only one save or attachment download can wait at a time, because every entry point
 * refuses while pendingDownload or attachmentId is set.
 */
package com.welsaro.notes;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class MainActivity extends Activity {
  private static final String HOME = "https://app.welsaro.example/";
  private WebView web;
  /**
   * Decoded bytes of a blob save waiting for the user to pick a destination under request 11;
   * while non-null, both saves and attachment downloads are refused.
   */
  private byte[] pendingDownload;
  private String pendingName;
  /**
   * Attachment parameters held between the request 13 picker launch and its result; a null
   * attachmentRoom selects the plain attachment endpoint, a non-null one the meeting file
   * endpoint.
   */
  private String attachmentId;
  private String attachmentToken;
  private String attachmentRoom;
  private String attachmentAuth;
  private LanCast lanCast;
  /**
   * Holds at most one web permission request while the system permission dialog is open; a second
   * request arriving meanwhile is denied.
   */
  private PermissionRequest pendingPermission;
  /**
   * Pending file chooser callback from the page; it is answered in onActivityResult, or with null
   * when replaced or on destroy.
   */
  private ValueCallback<Uri[]> chooser;

  @Override
  public void onCreate(Bundle b) {
    super.onCreate(b);
    getWindow().setStatusBarColor(0xFF22705B);
    getWindow().setNavigationBarColor(0xFFF5F8F7);
    web = new WebView(this);
    web.setBackgroundColor(0xFFF5F8F7);
    setContentView(web);
    // Pads the WebView by the system bar insets and consumes them, so page content is not drawn
    // under the coloured status and navigation bars.
    web.setOnApplyWindowInsetsListener((v, insets) -> {
      v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
        insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
      return insets.consumeSystemWindowInsets();
    });
    var s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setAllowFileAccess(false);
    s.setAllowContentAccess(true);
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    s.setSupportMultipleWindows(false);
    CookieManager.getInstance().setAcceptCookie(true);
    CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
    web.addJavascriptInterface(new Downloads(), "WelsaroDownloads");
    // The loader given to LanCast opens the named asset and reads it through LanCast.read with a
    // 100_000 limit; try-with-resources closes the stream.
    lanCast = new LanCast(name -> {
      try (var in = getAssets().open(name)) {
        return LanCast.read(in, 100_000);
      }
    });
    web.addJavascriptInterface(new Casting(), "WelsaroCast");
    web.addJavascriptInterface(new Sharing(), "WelsaroScreen");
    web.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageStarted(WebView v, String u, Bitmap i) {
        // Every new page load ends a running cast and screen share, so neither outlives the page
        // that started it.
        if (lanCast != null) lanCast.stop();
        stopService(new Intent(MainActivity.this, ScreenShareService.class));
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
        String u = r.getUrl().toString();
        // Returning false keeps trusted URLs inside the WebView; http and https links elsewhere go
        // to an external app, and every other scheme is swallowed by returning true.
        if (trusted(u)) return false;
        if (u.startsWith("https://") || u.startsWith("http://")) try {
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(u)));
        } catch (Exception ignored) {}
        return true;
      }

      @Override
      public void onPageFinished(WebView v, String u) {
        // Cookie flushing and script injection only happen on the home host.
        if (!trusted(u)) return;
        CookieManager.getInstance().flush();
        // Routes blob downloads from the page through the native save bridge
        v.evaluateJavascript("""
          if(!window.__welsaroDownloads){window.__welsaroDownloads=true;
          async function saveBlob(a){try{let b=await(await fetch(a.href)).blob();if(b.size>15*1024*1024){alert('文件过大，请使用浏览器下载');return;}
          let r=new FileReader();r.onload=()=>WelsaroDownloads.save(a.download||'attachment',String(r.result).split(',')[1]);r.readAsDataURL(b);}catch(x){alert('下载失败，请重试');}}
          let originalClick=HTMLAnchorElement.prototype.click;HTMLAnchorElement.prototype.click=function(){if(this.download&&this.href.startsWith('blob:')){saveBlob(this);return;}return originalClick.call(this);};
          document.addEventListener('click',function(e){let a=e.target.closest&&e.target.closest('a[download]');if(a&&a.href.startsWith('blob:')){e.preventDefault();saveBlob(a);}},true);}
          """, null);
      }

      @Override
      public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
        // Only main-frame failures raise the dialog, so a failed image or script inside the page
        // is ignored; retry reloads the home URL.
        if (r.isForMainFrame()) new AlertDialog.Builder(MainActivity.this)
          .setTitle("无法连接笔记服务器")
          .setMessage("请检查网络后重试，登录信息会保留。")
          .setPositiveButton("重试", (d, x) -> loadHome())
          .setNegativeButton("关闭", null)
          .show();
      }
    });
    web.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onPermissionRequest(PermissionRequest r) {
        runOnUiThread(() -> {
          // Denies when either the requesting origin or the current page is off the home host, or
          // when nothing was asked for.
          if (!trusted(r.getOrigin().toString()) || !trusted(web.getUrl()) || r.getResources().length == 0) {
            r.deny();
            return;
          }
          var missing = new ArrayList<String>();
          // Maps each web resource to an Android permission: audio is allowed on any trusted page,
          // video only on meeting or QR scan pages, and any other resource denies the whole
          // request.
          for (String resource : r.getResources()) {
            String permission;
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) permission = Manifest.permission.RECORD_AUDIO;
            else if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource) && cameraPage()) permission = Manifest.permission.CAMERA;
            else { r.deny(); return; }
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) missing.add(permission);
          }
          // Grants at once if the app already holds every needed permission; otherwise the request
          // is stored and the system dialog opened with code 12, unless another request is already
          // waiting.
          if (missing.isEmpty()) r.grant(r.getResources());
          else if (pendingPermission != null) r.deny();
          else {
            pendingPermission = r;
            requestPermissions(missing.toArray(new String[0]), 12);
          }
        });
      }

      @Override
      public void onPermissionRequestCanceled(PermissionRequest r) {
        runOnUiThread(() -> {
          // Clears the stored request only when it is the one cancelled, so
          // onRequestPermissionsResult never acts on a stale object.
          if (pendingPermission == r) pendingPermission = null;
        });
      }

      @Override
      public boolean onShowFileChooser(WebView w, ValueCallback<Uri[]> c, FileChooserParams p) {
        // An older unanswered chooser gets null before the new callback replaces it, so the page
        // is not left waiting.
        if (chooser != null) chooser.onReceiveValue(null);
        chooser = c;
        var i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.setType("*/*");
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, p.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
        // If no picker app can handle the intent, the callback gets null at once and is cleared.
        try { startActivityForResult(i, 10); } catch (Exception e) { chooser.onReceiveValue(null); chooser = null; }
        return true;
      }

      @Override
      public boolean onJsAlert(WebView v, String u, String m, JsResult r) {
        // Shows page alerts natively; dismissing by back or an outside tap cancels the JsResult so
        // the script resumes.
        new AlertDialog.Builder(MainActivity.this).setMessage(m).setPositiveButton("确定", (d, x) -> r.confirm()).setOnCancelListener(d -> r.cancel()).show();
        return true;
      }
    });
    web.setDownloadListener((u, ua, cd, m, l) -> {
      // Downloads from other hosts are dropped silently; trusted ones go to an external app, with
      // a toast pointing to the in-page button if no app can open them.
      if (!trusted(u)) return;
      try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(u))); } catch (Exception e) {
        Toast.makeText(this, "请使用网页内的附件下载按钮", Toast.LENGTH_LONG).show();
      }
    });
    loadHome();
  }

  private void loadHome() {
    // The no-cache header asks for a fresh copy of the start page on every load and retry.
    web.loadUrl(HOME, Collections.singletonMap("Cache-Control", "no-cache"));
  }

  private boolean trusted(String value) {
    try {
      return "https".equals(Uri.parse(value).getScheme())
        && "app.welsaro.example".equals(Uri.parse(value).getHost())
        && (Uri.parse(value).getPort() == -1 || Uri.parse(value).getPort() == 443);
    } catch (Exception e) {
      return false;
    }
  }

  private boolean trustedWeb() {
    // Bridge methods run off the UI thread but getUrl must be read on it, so the check is posted
    // as a FutureTask and awaited for at most 2 seconds; a timeout or any error counts as
    // untrusted. On the UI thread, runOnUiThread runs it inline.
    var result = new FutureTask<>(() -> trusted(web.getUrl()));
    runOnUiThread(result);
    try {
      return result.get(2, TimeUnit.SECONDS);
    } catch (Exception e) {
      return false;
    }
  }

  private boolean meetingPage() {
    if (!trusted(web.getUrl())) return false;
    String fragment = Uri.parse(web.getUrl()).getFragment();
    return fragment != null && (fragment.equals("/pages/meeting/index") || fragment.startsWith("/pages/meeting/index?"));
  }

  /**
   * Same fragment test as meetingPage, widened to the QR scan page; it gates camera access.
   */
  private boolean cameraPage() {
    if (!trusted(web.getUrl())) return false;
    String fragment = Uri.parse(web.getUrl()).getFragment();
    return fragment != null && (fragment.equals("/pages/meeting/index")
      || fragment.startsWith("/pages/meeting/index?")
      || fragment.equals("/pages/qr-scan/index")
      || fragment.startsWith("/pages/qr-scan/index?"));
  }


  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (request == 14) {
      // Consent is used only if a share is still marked pending and the page is still the meeting
      // page; the consent Intent goes to the foreground service as the extra "consent".
      if (result == RESULT_OK && data != null && ScreenShareService.pending && trusted(web.getUrl()) && meetingPage()) {
        var service = new Intent(this, ScreenShareService.class).putExtra("consent", data);
        try {
          startForegroundService(service);
        } catch (Exception e) {
          ScreenShareService.pending = false;
          // Errors are stored in ScreenShareService static fields, which the page reads back
          // through Sharing.info.
          ScreenShareService.error = "系统未允许启动屏幕共享";
        }
      } else {
        ScreenShareService.pending = false;
        ScreenShareService.error = "已取消屏幕共享";
      }
      return;
    }
    if (request == 13) {
      // Fields are copied to locals and cleared first, so the slot frees even when the user
      // cancels, and a new download can be requested while this one streams.
      String id = attachmentId, token = attachmentToken, room = attachmentRoom, auth = attachmentAuth;
      attachmentId = attachmentToken = attachmentRoom = attachmentAuth = null;
      if (result != RESULT_OK || data == null || id == null) return;
      Uri out = data.getData();
      // Network work runs on a named background thread because Android forbids network access on
      // the main thread.
      new Thread(() -> {
        HttpsURLConnection connection = null;
        try {
          // Meeting files go to api/meetings/<room>/files/<id> with the token in X-Meeting-Token
          // and auth as Bearer; plain attachments go to api/attachments/<id> with the token as
          // Bearer. Redirects are not followed, so any 3xx fails the 200 check.
          connection = (HttpsURLConnection) new URL(HOME + (room == null ? "api/attachments/" + id : "api/meetings/" + room + "/files/" + id)).openConnection();
          connection.setInstanceFollowRedirects(false);
          connection.setConnectTimeout(15000);
          connection.setReadTimeout(120000);
          connection.setRequestProperty(room == null ? "Authorization" : "X-Meeting-Token", room == null ? "Bearer " + token : token);
          if (room != null) connection.setRequestProperty("Authorization", "Bearer " + auth);
          if (connection.getResponseCode() != 200) throw new IOException("下载失败");
          try (var in = connection.getInputStream(); var file = getContentResolver().openOutputStream(out)) {
            var b = new byte[32768];
            // Copies in 32 KiB chunks and aborts once the running total reaches 200 MiB
            // (209,715,200 bytes), so a file of exactly that size also fails.
            long total = 0;
            for (int n; (n = in.read(b)) != -1; ) {
              total += n;
              if (total >= 200L * 1024 * 1024) throw new IOException("文件超过限制");
              file.write(b, 0, n);
            }
          }
          runOnUiThread(() -> Toast.makeText(this, "文件已保存", Toast.LENGTH_LONG).show());
        } catch (Exception e) {
          // On any failure the partly written destination document is deleted, ignoring errors
          // from that delete, and a failure toast is shown.
          try { DocumentsContract.deleteDocument(getContentResolver(), out); } catch (Exception ignored) {}
          runOnUiThread(() -> Toast.makeText(this, "下载失败，请重试", Toast.LENGTH_LONG).show());
        } finally {
          if (connection != null) connection.disconnect();
        }
      }, "welsaro-download").start();
      return;
    }
    if (request == 10 && chooser != null) {
      Uri[] files = null;
      if (result == RESULT_OK && data != null) {
        // Multiple picks arrive as ClipData and a single pick through getData; a cancel or an
        // empty result sends null to the page.
        if (data.getClipData() != null) {
          int count = data.getClipData().getItemCount();
          files = new Uri[count];
          for (int i = 0; i < count; i++) files[i] = data.getClipData().getItemAt(i).getUri();
        } else if (data.getData() != null) files = new Uri[]{data.getData()};
      }
      chooser.onReceiveValue(files);
      chooser = null;
    }
    if (request == 11) try {
      // The finally block clears pendingDownload whether the save succeeded, failed or was
      // cancelled, which frees the slot.
      if (result == RESULT_OK && data != null && pendingDownload != null) {
        try (var out = getContentResolver().openOutputStream(data.getData())) { out.write(pendingDownload); }
        Toast.makeText(this, "文件已保存", Toast.LENGTH_SHORT).show();
      }
    } catch (Exception e) {
      Toast.makeText(this, "保存失败，请重试", Toast.LENGTH_LONG).show();
    } finally {
      pendingDownload = null;
    }
  }


  @Override
  public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
    super.onRequestPermissionsResult(request, permissions, results);
    if (request == 12 && pendingPermission != null) {
      var r = pendingPermission;
      pendingPermission = null;
      // Trust and camera-page checks are repeated because the page may have navigated while the
      // system dialog was open; an empty results array, returned when the dialog is interrupted,
      // denies.
      boolean ok = results.length > 0 && trusted(web.getUrl()) && trusted(r.getOrigin().toString());
      for (int x : results) ok &= x == PackageManager.PERMISSION_GRANTED;
      for (String resource : r.getResources()) if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) ok &= cameraPage();
      if (ok) r.grant(r.getResources()); else r.deny();
    }
  }

  @Override
  public void onBackPressed() {
    // evaluateJavascript returns its result JSON-encoded, so it is compared with the string true;
    // a recording status or draft element on the page triggers a confirmation before leaving.
    web.evaluateJavascript("Boolean(document.querySelector('.record-status,.record-draft'))", result -> {
      if ("true".equals(result)) new AlertDialog.Builder(this)
        .setTitle("录音尚未保存")
        .setMessage("离开将放弃这段录音，确定继续吗？")
        .setNegativeButton("继续编辑", null)
        .setPositiveButton("放弃并返回", (d, x) -> goBack())
        .show();
      else goBack();
    });
  }

  private void goBack() {
    // Walks WebView history first and leaves the activity only when there is none.
    if (web.canGoBack()) web.goBack();
    else super.onBackPressed();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Writes cookies to persistent storage whenever the activity leaves the foreground.
    CookieManager.getInstance().flush();
  }

  @Override
  protected void onDestroy() {
    // Stops the screen share and cast and detaches each bridge before the WebView is destroyed; a
    // waiting permission request is denied and a pending chooser gets null so the page is not left
    // hanging.
    stopService(new Intent(this, ScreenShareService.class));
    web.removeJavascriptInterface("WelsaroScreen");
    if (lanCast != null) lanCast.stop();
    web.removeJavascriptInterface("WelsaroCast");
    if (pendingPermission != null) {
      pendingPermission.deny();
      pendingPermission = null;
    }
    if (chooser != null) chooser.onReceiveValue(null);
    web.removeJavascriptInterface("WelsaroDownloads");
    web.destroy();
    super.onDestroy();
  }

  /**
   * Screen sharing bridge exposed as WelsaroScreen; its state lives in ScreenShareService static
   * fields, so start, the consent result and info all see the same values.
   */
  public class Sharing {
    @JavascriptInterface public String start() {
      // Returns {} right away; the outcome of the consent dialog only shows up later through info.
      if (!trustedWeb()) return "{\"error\":\"无访问权限\"}";
      runOnUiThread(() -> {
        // Ignored off the meeting page or while a share is already pending or active, so at most
        // one consent dialog can be open.
        if (!meetingPage() || ScreenShareService.pending || ScreenShareService.active) return;
        ScreenShareService.pending = true;
        ScreenShareService.error = "";
        try {
          var manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
          startActivityForResult(manager.createScreenCaptureIntent(), 14);
        } catch (Exception e) {
          ScreenShareService.pending = false;
          ScreenShareService.error = "设备不支持屏幕共享";
        }
      });
      return "{}";
    }

    @JavascriptInterface public String info() {
      if (!trustedWeb()) return "{}";
      // Builds the JSON by hand; the frame and error strings pass through LanCast.quote so they
      // are written as JSON strings.
      return "{\"active\":" + ScreenShareService.active + ",\"pending\":" + ScreenShareService.pending
        + ",\"revision\":" + ScreenShareService.revision + ",\"frame\":" + LanCast.quote(ScreenShareService.frame)
        + ",\"error\":" + LanCast.quote(ScreenShareService.error) + "}";
    }

    @JavascriptInterface public void stop() {
      if (!trustedWeb()) return;
      runOnUiThread(() -> {
        // Clearing pending first makes a consent result that arrives later take the cancelled
        // branch.
        ScreenShareService.pending = false;
        stopService(new Intent(MainActivity.this, ScreenShareService.class));
      });
    }
  }

  public class Casting {
    /**
     * Wraps each cast call: untrusted pages get an error object, and any thrown exception becomes
     * {"error": message}, with a fixed fallback message when the exception has none.
     */
    private String result(Callable<String> call) {
      if (!trustedWeb()) return "{\"error\":\"无访问权限\"}";
      try { return call.call(); } catch (Exception e) {
        return "{\"error\":" + LanCast.quote(e.getMessage() == null ? "投屏失败" : e.getMessage()) + "}";
      }
    }
    @JavascriptInterface public String info() { return result(() -> lanCast.info()); }
    @JavascriptInterface public String start(String payload, String auth) {
      return result(() -> {
        // The payload must be a JSON object with string fields title, html and auth; a missing
        // field throws and is reported through result. The separate auth argument is passed as a
        // fourth value.
        var data = new JSONObject(payload);
        return lanCast.start(data.getString("title"), data.getString("html"), data.getString("auth"), auth);
      });
    }
    @JavascriptInterface public String update(String payload) {
      return result(() -> {
        var data = new JSONObject(payload);
        return lanCast.update(data.getString("title"), data.getString("html"), data.getString("auth"));
      });
    }
    @JavascriptInterface public String stop() { return result(() -> lanCast.stop()); }
    @JavascriptInterface public String mirror() {
      return result(() -> {
        runOnUiThread(() -> {
          try {
            // Opens the system cast settings; devices without that screen get an explanatory
            // dialog instead.
            startActivity(new Intent("android.settings.CAST_SETTINGS"));
          } catch (Exception e) {
            new AlertDialog.Builder(MainActivity.this)
              .setMessage("设备未提供投屏面板，请在系统设置中查找无线投屏。")
              .setPositiveButton("知道了", null)
              .show();
          }
        });
        // Returns before the settings screen opens, since the launch is posted to the UI thread.
        return "{}";
      });
    }
  }

  public class Downloads {
    @JavascriptInterface public void meeting(String room, String id, String name, String token, String auth) {
      // Checks formats before anything else: auth is 43 base64url characters, room and id are 36
      // lowercase hex or dash characters, and token is 64 lowercase hex; any mismatch returns
      // silently.
      if (auth == null || !auth.matches("[A-Za-z0-9_-]{43}") || room == null || !room.matches("[a-f0-9-]{36}") || id == null
        || !id.matches("[a-f0-9-]{36}") || token == null || !token.matches("[a-f0-9]{64}") || !trustedWeb()) return;
      runOnUiThread(() -> {
        // A single slot is shared with save, so a second request while one is waiting is dropped.
        if (pendingDownload != null || attachmentId != null) return;
        attachmentId = id;
        attachmentToken = token;
        attachmentRoom = room;
        attachmentAuth = auth;
        try {
          var i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
          i.setType("application/octet-stream");
          i.addCategory(Intent.CATEGORY_OPENABLE);
          // Replaces backslash, slash and control characters in the suggested name, so a/b\n.pdf
          // becomes a_b_.pdf; a null name uses a default.
          i.putExtra(Intent.EXTRA_TITLE, (name == null ? "附件" : name).replaceAll("[\\\\/\\p{Cntrl}]", "_"));
          startActivityForResult(i, 13);
        } catch (Exception e) { attachmentId = attachmentToken = attachmentRoom = attachmentAuth = null; }
      });
    }
    @JavascriptInterface public boolean authenticatedMeetings() {
      // Reports only whether the current page passes the host check.
      return trustedWeb();
    }
    @JavascriptInterface public void attachment(String id, String name, String token) {
      // Attachment tokens are 16 to 256 base64url characters; the id uses the same 36-character
      // format as meeting ids.
      if (id == null || !id.matches("[a-f0-9-]{36}") || token == null || !token.matches("[A-Za-z0-9_-]{16,256}") || !trustedWeb()) return;
      runOnUiThread(() -> {
        if (pendingDownload != null || attachmentId != null) return;
        attachmentId = id;
        attachmentToken = token;
        // A null attachmentRoom makes the result handler use the attachment endpoint with the
        // token as Bearer.
        attachmentRoom = null;
        try {
          var i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
          i.setType("application/octet-stream");
          i.addCategory(Intent.CATEGORY_OPENABLE);
          i.putExtra(Intent.EXTRA_TITLE, (name == null ? "附件" : name).replaceAll("[\\\\/\\p{Cntrl}]", "_"));
          startActivityForResult(i, 13);
        } catch (Exception e) {
          attachmentId = attachmentToken = null;
          Toast.makeText(MainActivity.this, "无法选择保存位置", Toast.LENGTH_LONG).show();
        }
      });
    }

    @JavascriptInterface public void rdp(String host, int port, String username) {
      if (!trustedWeb()) return;
      runOnUiThread(() -> {
        // Trust is checked again on the UI thread just before launch; host, port and username are
        // passed to Rdp.open unchanged.
        if (trustedWeb()) Rdp.open(MainActivity.this, host, port, username);
      });
    }

    @JavascriptInterface public void save(String name, String base64) {
      // 22,000,000 base64 characters decode to at most 16,500,000 bytes, above the 15 MiB cap that
      // the injected script enforces (about 20,971,520 characters); longer strings are ignored.
      if (base64 == null || base64.length() > 22_000_000) return;
      runOnUiThread(() -> {
        // The host check runs here on the UI thread, reading getUrl directly instead of through
        // trustedWeb.
        if (!trusted(web.getUrl()) || pendingDownload != null || attachmentId != null) return;
        try {
          // Malformed base64 makes decode throw IllegalArgumentException, which lands in the catch
          // below.
          pendingDownload = Base64.decode(base64, Base64.DEFAULT);
          // A null name throws here; the catch clears pendingDownload and shows the failure toast.
          pendingName = name.replaceAll("[\\\\/\\p{Cntrl}]", "_");
          var i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
          i.setType("application/octet-stream");
          i.addCategory(Intent.CATEGORY_OPENABLE);
          i.putExtra(Intent.EXTRA_TITLE, pendingName);
          startActivityForResult(i, 11);
        } catch (Exception e) {
          pendingDownload = null;
          Toast.makeText(MainActivity.this, "下载失败", Toast.LENGTH_LONG).show();
        }
      });
    }
  }
}
