package com.welsaro.notes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
  /** 43 base64url characters: fits an attachment token and a login alike. */
  static final String TOKEN = "Zm9yLXRoZS1zdHViLXNlcnZlci1vbmx5LTQzLWNoYXI";
  /**
   * Both are UUID-shaped, which the bridge accepts as IDs; a path-like ID is refused in the
   * last-but-one test.
   */
  static final String ID = "6f1c2a3e-0b4d-4c5e-9f7a-1b2c3d4e5f60";
  static final String ROOM = "0a9b8c7d-6e5f-4a3b-8c2d-1e0f9a8b7c6d";
  /**
   * 64 hex characters; a meeting token that is not hex starts no picker.
   */
  static final String MEETING_TOKEN = "ab".repeat(32);
  /**
   * UTF-8 bytes with non-ASCII text, compared verbatim against what lands in the picked file.
   */
  static final byte[] FILE = "会议纪要 v1".getBytes(StandardCharsets.UTF_8);
  @Rule public TemporaryFolder served = new TemporaryFolder();
  private StubServer server;
  private MainActivity activity;
  private MainActivity.Downloads downloads;
  private File documents;

  /** Holds the picked documents for DocumentsContract's delete call. */
  public static class Docs extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri u) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
      if ("android:deleteDocument".equals(method)) {
        Uri uri = extras.getParcelable("uri");
        new File(getContext().getCacheDir(), uri.getLastPathSegment()).delete();
      }
      return null;
    }
  }

  static StubServer serve(Path folder) throws Exception {
    // Shared with CastTest: StubServer gets the folder to serve, the token it accepts, and a
    // keystore file.
    return new StubServer(folder, TOKEN, Path.of("target/stub.p12"), "changeit".toCharArray());
  }

  @Before
  public void setUp() throws Exception {
    Files.write(served.getRoot().toPath().resolve(ID), FILE);
    server = serve(served.getRoot().toPath());
    Robolectric.setupContentProvider(Docs.class, "docs");
    activity = MainActivityTest.launch().get();
    documents = activity.getCacheDir();
    downloads = (MainActivity.Downloads) shadowOf(MainActivityTest.findWeb(activity)).getJavascriptInterface("WelsaroDownloads");
  }

  @After
  public void tearDown() {
    server.stop();
  }

  /** Answers the open picker, as the user does, with a new document named name. */
  private File pick(int request, String name) throws Exception {
    // Takes the picker the bridge started and checks its request code and its create-document
    // action.
    ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(request, picker.requestCode);
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
    // The empty file plus the output-stream supplier routes whatever the activity writes to that
    // URI into this cache file.
    File file = new File(documents, name);
    Files.write(file.toPath(), new byte[0]);
    Uri uri = Uri.parse("content://docs/" + name);
    shadowOf(activity.getContentResolver()).registerOutputStreamSupplier(uri, () -> {
      try {
        return new FileOutputStream(file);
      } catch (FileNotFoundException e) {
        throw new IllegalStateException(e);
      }
    });
    // RESULT_OK with the URI in the data, as the system picker returns it.
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
    return file;
  }

  static String toast() throws InterruptedException {
    // Fetched files are written off the main thread, so this idles the main looper until a toast
    // appears.
    MainActivityTest.await(() -> ShadowToast.getTextOfLatestToast() != null);
    return ShadowToast.getTextOfLatestToast();
  }

  @Test
  public void blobFromThePageIsSavedWherePicked() throws Exception {
    // The slash in the page's name becomes an underscore in the picker's suggested title. A blob
    // uses request code 11, while fetched files use 13.
    downloads.save("周报/草稿.txt", Base64.encodeToString(FILE, Base64.DEFAULT));
    assertEquals("周报_草稿.txt", shadowOf(activity).peekNextStartedActivityForResult().intent.getStringExtra(Intent.EXTRA_TITLE));
    File saved = pick(11, "saved.txt");
    assertArrayEquals(FILE, Files.readAllBytes(saved.toPath()));
    // No await is needed here, unlike the fetch tests, because the toast is already set when pick
    // returns.
    assertEquals("文件已保存", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void attachmentIsFetchedWithItsTokenAndWritten() throws Exception {
    downloads.attachment(ID, "纪要.txt", TOKEN);
    File saved = pick(13, "attachment.txt");
    assertEquals("文件已保存", toast());
    assertArrayEquals(FILE, Files.readAllBytes(saved.toPath()));
  }

  @Test
  public void meetingFileIsFetchedWithTheMeetingTokenAndLogin() throws Exception {
    downloads.meeting(ROOM, ID, "纪要.txt", MEETING_TOKEN, TOKEN);
    File saved = pick(13, "meeting.txt");
    assertEquals("文件已保存", toast());
    assertArrayEquals(FILE, Files.readAllBytes(saved.toPath()));
  }

  @Test
  public void refusedFetchDeletesThePartialDocumentAndSaysSo() throws Exception {
    // Changing one letter of the token makes the server refuse. The picker has already created the
    // document, so the bridge deletes it through Docs and shows the failure toast.
    downloads.attachment(ID, "纪要.txt", TOKEN.replace('Z', 'Y'));
    File partial = pick(13, "refused.txt");
    assertEquals("下载失败，请重试", toast());
    assertFalse(partial.exists());
  }

  @Test
  public void oneDownloadWaitsAtATimeAndACancelFreesTheSlot() throws Exception {
    // While the first picker waits, a second request starts none. After the first is cancelled the
    // slot is free, and each later request opens its own picker.
    downloads.save("a.txt", Base64.encodeToString(FILE, Base64.DEFAULT));
    var first = shadowOf(activity).getNextStartedActivityForResult();
    downloads.attachment(ID, "b.txt", TOKEN);
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
    shadowOf(activity).receiveResult(first.intent, Activity.RESULT_CANCELED, null);
    downloads.attachment(ID, "b.txt", TOKEN);
    var second = shadowOf(activity).getNextStartedActivityForResult();
    shadowOf(activity).receiveResult(second.intent, Activity.RESULT_CANCELED, null);
    downloads.meeting(ROOM, ID, "c.txt", MEETING_TOKEN, TOKEN);
    assertEquals(13, shadowOf(activity).getNextStartedActivityForResult().requestCode);
  }

  @Test
  public void badlyFormedIdsOrTokensStartNoPicker() {
    // A path-like ID, a non-hex meeting token and non-base64 data each fail before any picker
    // opens, and the last leaves the failure toast.
    downloads.attachment("../../etc/passwd", "a", TOKEN);
    downloads.meeting(ROOM, ID, "a", "not-hex", TOKEN);
    downloads.save("a", "@@not base64@@");
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
    assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void meetingsAreAuthenticatedOnlyOnTheHomeHost() {
    // This holds only while the web view is on the home host. After another host loads it turns
    // false, and attachment opens no picker there.
    assertTrue(downloads.authenticatedMeetings());
    MainActivityTest.findWeb(activity).loadUrl("https://elsewhere.example/");
    assertFalse(downloads.authenticatedMeetings());
    downloads.attachment(ID, "a", TOKEN);
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
  }
}
