/*
 * Runs the WebBundle plugin inside a MainActivity built by Robolectric, and serves zip and apk
 * bytes from a local JDK HttpServer bound to a free loopback port. Each test posts Capacitor
 * bridge messages through the WebView's androidBridge interface. It then pumps the main looper
 * until the bridge evaluates a fromNative script whose callbackId matches the call. Other answers,
 * such as progress from listeners, collect in events. The served map is shared between the test
 * thread and the server handler. Calling start again rebuilds the activity to imitate an app
 * restart that reads saved settings.
 */
package cn.briteren.sales.mobile;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebResourceRequest;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Drives the WebBundle plugin as the web app does: messages to the bridge of a started MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class WebBundleTest {

  /**
   * Maps request path to response bytes; a missing path or a null value makes the handler answer
   * 404.
   */
  private final Map<String, byte[]> served = new HashMap<>();
  /**
   * Every answer whose callbackId differs from the call being awaited, in arrival order, such as
   * progress answers for a listener registered with post.
   */
  private final List<JSONObject> events = new ArrayList<>();
  private HttpServer server;
  private MainActivity activity;
  private Bridge bridge;
  /**
   * Incremented before use, so callback ids run call1, call2 and so on and never repeat within a
   * test.
   */
  private int calls;

  @Before
  public void setUp() throws IOException {
    // Port 0 lets the OS pick a free port; url reads the real one back from getAddress.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", ex -> {
      byte[] body = served.get(ex.getRequestURI().getPath());
      // A length of -1 means no response body, which fits the 404 case.
      ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
      if (body != null) ex.getResponseBody().write(body);
      ex.close();
    });
    server.start();
    start();
  }

  @After
  public void tearDown() {
    server.stop(0);
  }

  /**
   * Replaces both activity and bridge, so every later call goes to the newly built instance.
   */
  private void start() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    bridge = activity.getBridge();
  }

  /**
   * Registers the bytes before the URL is handed to the plugin, so the download finds them;
   * passing null gives a URL that answers 404.
   */
  private String url(String path, byte[] body) {
    served.put(path, body);
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  private void post(String id, String method, String options) {
    // Posts the message through the same JavaScript interface the web app uses; options must
    // already be JSON text, and id and method are inserted without escaping.
    MessageHandler handler = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
    handler.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"WebBundle\","
      + "\"methodName\":\"" + method + "\",\"options\":" + options + "}");
  }

  /** Calls a plugin method and returns what comes back through window.Capacitor.fromNative; events go to {@link #events}. */
  private JSONObject call(String method, String options) throws Exception {
    String id = "call" + (++calls);
    post(id, method, options);
    ShadowLooper main = shadowOf(Looper.getMainLooper());
    String seen = null;
    // Waits up to 20 seconds of wall time; while the looper is idle it sleeps 5 ms, giving
    // downloads on other threads time to post their results back to the main looper.
    for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
      if (main.isIdle()) {
        Thread.sleep(5);
        continue;
      }
      main.runOneTask();
      String js = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
      // Compares by reference, so a task that evaluated no new script leaves the same string and
      // is skipped instead of being parsed twice.
      if (js == null || js == seen) continue;
      seen = js;
      // Takes the text between the first '(' and the last ')', e.g.
      // fromNative({"callbackId":"call1",...}) yields the JSON object.
      JSONObject answer = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
      if (id.equals(answer.getString("callbackId"))) return answer;
      events.add(answer);
    }
    throw new AssertionError("no answer to " + method);
  }

  /**
   * Fails with the whole answer as its message if the call succeeded, otherwise returns
   * error.message.
   */
  private static String error(JSONObject answer) throws Exception {
    assertFalse(answer.toString(), answer.getBoolean("success"));
    return answer.getJSONObject("error").getString("message");
  }

  private static JSONObject data(JSONObject answer) throws Exception {
    assertTrue(answer.toString(), answer.getBoolean("success"));
    // Returns null when a successful answer carries no data.
    return answer.optJSONObject("data");
  }

  /**
   * Arguments alternate entry name and text, so an odd count throws; names are written unchecked,
   * which lets a test build an entry such as ../../evil.txt.
   */
  private static byte[] zip(String... namesAndTexts) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      for (int i = 0; i < namesAndTexts.length; i += 2) {
        zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
        zip.write(namesAndTexts[i + 1].getBytes(UTF_8));
      }
    }
    return bytes.toByteArray();
  }

  private static String sha256(byte[] data) throws Exception {
    StringBuilder hex = new StringBuilder();
    // The %02x format turns each signed byte into two lowercase hex digits, e.g. -1 becomes ff.
    for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
    return hex.toString();
  }

  /** Installs a bundle whose index.html says its version. */
  private File install(String version) throws Exception {
    // The page text, e.g. <p>bundle v1</p>, is what later assertions look for after the bundle is
    // activated or restored.
    byte[] zip = zip("index.html", "<p>bundle " + version + "</p>");
    // Serves the zip at /v1.zip for version v1 and returns the directory named by the answer's
    // path.
    return new File(data(call("install", options("url", url("/" + version + ".zip", zip), "version", version))).getString("path"));
  }

  private static String options(String... keysAndValues) throws Exception {
    JSONObject options = new JSONObject();
    // Every value is put as a string.
    for (int i = 0; i < keysAndValues.length; i += 2) options.put(keysAndValues[i], keysAndValues[i + 1]);
    return options.toString();
  }

  /** The page that the bridge's local server gives the WebView for http://localhost/. */
  private String page() throws IOException {
    // Minimal main-frame GET for the root URL, with no headers.
    WebResourceRequest request = new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse("http://localhost/"); }
      public boolean isForMainFrame() { return true; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
    };
    // The bridge's local server answers from its current base path, so the returned page shows
    // whether built-in or downloaded files are served.
    return new String(bridge.getLocalServer().shouldInterceptRequest(request).getData().readAllBytes(), UTF_8);
  }

  @Test
  public void startServesBuiltInAppWithPluginRegistered() throws Exception {
    assertNotNull(bridge.getPlugin("WebBundle"));
    // The base path is public while the built-in app is being served.
    assertEquals("public", bridge.getServerBasePath());
    assertTrue(page().contains("<h1>Sales</h1>"));
  }

  @Test
  public void getStateReportsAppAndBundleVersions() throws Exception {
    JSONObject state = data(call("getState", "{}"));
    assertEquals(1, state.getInt("appVersionCode"));
    assertEquals("1.0", state.getString("appVersionName"));
    // Both versions read as empty strings before any install or save.
    assertEquals("", state.getString("activeVersion"));
    assertEquals("", state.getString("pendingVersion"));
    assertEquals("public", state.getString("serverBasePath"));
    assertEquals(new File(activity.getFilesDir(), "web").getAbsolutePath(), state.getString("root"));
  }

  @Test
  public void installDownloadsChecksUnpacksAndFillsFromBuiltIn() throws Exception {
    byte[] zip = zip("index.html", "<p>v2</p>", "js/app.js", "app()");
    // The listener is registered with post, not call, so its progress answers end up in events
    // while install is awaited.
    post("listener", "addListener", options("eventName", "progress"));
    JSONObject result = data(call("install", options("url", url("/v2.zip", zip), "version", "v2",
      "sha256", sha256(zip).toUpperCase())));
    File dir = new File(activity.getFilesDir(), "web/v2");
    assertEquals("v2", result.getString("version"));
    assertEquals(dir.getAbsolutePath(), result.getString("path"));
    assertEquals("<p>v2</p>", Files.readString(new File(dir, "index.html").toPath()));
    assertEquals("app()", Files.readString(new File(dir, "js/app.js").toPath()));
    // style.css is not in the zip; its presence shows that the unpacked directory was filled from
    // the built-in app.
    assertTrue(new File(dir, "style.css").isFile());
    // The last event is expected to be the final progress update: percent 100, with received and
    // total both equal to the zip length.
    JSONObject last = events.get(events.size() - 1);
    assertEquals("listener", last.getString("callbackId"));
    assertEquals(100, last.getJSONObject("data").getInt("percent"));
    assertEquals(zip.length, last.getJSONObject("data").getLong("total"));
    assertEquals(zip.length, last.getJSONObject("data").getLong("received"));
  }

  @Test
  public void installRejectsBadInputAndLeavesRunningVersionAlone() throws Exception {
    // v1 is activated first so that each failing install below can be shown not to disturb it.
    File v1 = install("v1");
    data(call("activate", options("version", "v1")));
    byte[] good = zip("index.html", "<p>new</p>");
    String goodUrl = url("/good.zip", good);
    assertTrue(error(call("install", options("url", goodUrl))).contains("version"));
    assertTrue(error(call("install", options("version", "v3"))).contains("url"));
    assertTrue(error(call("install", options("url", goodUrl, "version", "../../x"))).contains("版本号无效"));
    // Reuses the already installed version v1, so a failed download must not overwrite v1's files.
    assertTrue(error(call("install", options("url", url("/gone.zip", null), "version", "v1"))).contains("HTTP 404"));
    assertTrue(error(call("install", options("url", goodUrl, "version", "v1", "sha256", "00"))).contains("校验失败"));
    String noIndex = url("/noindex.zip", zip("main.html", "x"));
    assertTrue(error(call("install", options("url", noIndex, "version", "v1"))).contains("index.html"));
    // From web/v1, the entry ../../evil.txt would resolve to the files directory, which is where
    // the next assertion looks.
    String slip = url("/slip.zip", zip("index.html", "x", "../../evil.txt", "x"));
    assertTrue(error(call("install", options("url", slip, "version", "v1"))).contains("非法路径"));
    assertFalse(new File(activity.getFilesDir(), "evil.txt").exists());
    assertEquals("<p>bundle v1</p>", Files.readString(new File(v1, "index.html").toPath()));
    assertEquals(v1.getAbsolutePath(), bridge.getServerBasePath());
  }

  @Test
  public void activateSwitchesBridgeToDownloadedVersion() throws Exception {
    File v1 = install("v1");
    data(call("activate", options("version", "v1")));
    // Runs the tasks left on the main looper so the base-path switch has finished before it is
    // checked.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(v1.getAbsolutePath(), bridge.getServerBasePath());
    assertTrue(page().contains("<p>bundle v1</p>"));
    assertEquals("v1", data(call("getState", "{}")).getString("activeVersion"));

    assertTrue(error(call("activate", "{}")).contains("version"));
    assertTrue(error(call("activate", options("version", "../x"))).contains("版本号无效"));
    assertTrue(error(call("activate", options("version", "v9"))).contains("v9"));
    assertEquals(v1.getAbsolutePath(), bridge.getServerBasePath());
  }

  @Test
  public void markHealthySavesCurrentVersionAndPrunesOldOnes() throws Exception {
    File v1 = install("v1");
    File v2 = install("v2");
    File v3 = install("v3");
    File v4 = install("v4");
    // Creates a leftover partial directory next to the installed versions.
    File part = new File(v1.getParentFile(), "v5.part");
    assertTrue(part.mkdir());
    long now = System.currentTimeMillis();
    // Modification times 1 s apart make v1 the oldest and v4 the newest.
    v1.setLastModified(now - 4000);
    v2.setLastModified(now - 3000);
    v3.setLastModified(now - 2000);
    v4.setLastModified(now - 1000);
    data(call("activate", options("version", "v1")));
    shadowOf(Looper.getMainLooper()).idle();

    data(call("markHealthy", "{}"));
    assertEquals(v1.getAbsolutePath(),
      activity.getSharedPreferences("CapWebViewSettings", 0).getString("serverBasePath", null));
    assertEquals("v1", data(call("getState", "{}")).getString("pendingVersion"));
    // The active v1 survives although it is the oldest, v3 and v4 are kept, and v2 and the partial
    // directory are removed.
    assertTrue(v1.isDirectory() && v3.isDirectory() && v4.isDirectory());
    assertFalse(v2.exists());
    assertFalse(part.exists());
  }

  @Test
  public void restartServesSavedVersion() throws Exception {
    File v1 = install("v1");
    // markHealthy is given an explicit version here, without an activate call first.
    data(call("markHealthy", options("version", "v1")));
    // The rebuilt activity has to pick up the saved path on its own.
    start();
    assertEquals(v1.getAbsolutePath(), bridge.getServerBasePath());
    assertTrue(page().contains("<p>bundle v1</p>"));
    assertEquals("v1", data(call("getState", "{}")).getString("activeVersion"));
  }

  @Test
  public void resetForgetsSavedVersionAndServesBuiltIn() throws Exception {
    install("v1");
    data(call("markHealthy", options("version", "v1")));
    data(call("activate", options("version", "v1")));
    data(call("reset", "{}"));
    // Lets the switch back to the built-in app finish on the main looper.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("public", bridge.getServerBasePath());
    assertTrue(page().contains("<h1>Sales</h1>"));
    assertEquals("", data(call("getState", "{}")).getString("pendingVersion"));
    // A second restart confirms that the saved path was forgotten, not just overridden in memory.
    start();
    assertEquals("public", bridge.getServerBasePath());
  }

  @Test
  public void installApkDownloadsAndStartsSystemInstaller() throws Exception {
    // Grants permission to request package installs, so the plugin can go straight to the
    // installer.
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
    byte[] apk = "apk bytes".getBytes(UTF_8);
    post("listener", "addListener", options("eventName", "apkProgress"));
    data(call("installApk", options("url", url("/app.apk", apk), "sha256", sha256(apk))));
    assertEquals(100, events.get(events.size() - 1).getJSONObject("data").getInt("percent"));
    // The downloaded apk is written under a fixed name in the cache directory.
    assertEquals("apk bytes", Files.readString(new File(activity.getCacheDir(), "gzlh-update.apk").toPath()));
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals("application/vnd.android.package-archive", intent.getType());
    // The installer gets a content URI from the app's FileProvider together with a read grant, not
    // a file path.
    assertEquals("content", intent.getData().getScheme());
    assertEquals("cn.briteren.sales.mobile.fileprovider", intent.getData().getAuthority());
    assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
  }

  @Test
  public void installApkRejectsWithoutGrantOrWithBadInput() throws Exception {
    String apkUrl = url("/app.apk", "apk bytes".getBytes(UTF_8));
    assertTrue(error(call("installApk", "{}")).contains("url"));
    assertTrue(error(call("installApk", options("url", apkUrl, "fileName", "../x.apk"))).contains("文件名无效"));

    // Without the grant the call fails and opens the unknown-sources settings screen for this
    // package.
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
    assertTrue(error(call("installApk", options("url", apkUrl))).contains("安装未知应用"));
    Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    assertEquals("package:cn.briteren.sales.mobile", settings.getDataString());

    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
    assertTrue(error(call("installApk", options("url", apkUrl, "sha256", "00"))).contains("校验失败"));
    // After a hash mismatch no apk is left behind, and no installer intent follows the settings
    // intent that was already consumed.
    assertFalse(new File(activity.getCacheDir(), "gzlh-update.apk").exists());
    assertNull(shadowOf(activity).getNextStartedActivity());
  }
}
