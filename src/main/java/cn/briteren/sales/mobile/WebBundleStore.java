/*
 * Keeps web bundles on disk under filesDir/web, one directory per version, and records the
 * directory to load at startup under serverBasePath in the CapWebViewSettings preferences. install
 * first downloads the zip into the cache and checks the optional SHA-256. It then unzips into
 * {version}.part, requires index.html, fills in built-in assets the bundle lacks, and moves the
 * result to web/{version}. markHealthy persists that directory and then prunes old versions, and
 * reset removes the stored path. Paths built from a caller-supplied version are checked with
 * isWithin before use.
 */
package cn.briteren.sales.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * WebBundle 落盘管理（纯 java.net.HttpURLConnection）。
 *
 * 目录约定：
 *   filesDir/web/                       资源包根目录，每个版本一个子目录（以版本号命名）
 *   filesDir/web/{version}/index.html      解压后的根即该版本的静态资源
 *   filesDir/web/{version}/assets/...
 *
 * CapWebViewSettings.serverBasePath 里存的是上述“版本目录”的绝对路径；空串 = 用内置 public/。
 */
final class WebBundleStore {

  private static final String TAG = "WebBundle";

  private static final String PREFS = "CapWebViewSettings";
  static final String BUILTIN = "public";
  private static final String KEY_SERVER_PATH = "serverBasePath";
  /**
   * Pruning keeps the newest this-many directories by modification time, plus the current version
   * wherever it ranks.
   */
  private static final int KEEP_VERSIONS = 2; // 保留最近 2 个版本

  private WebBundleStore() {}

  static SharedPreferences prefs(Context ctx) {
    return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /** 热包根目录 */
  static File root(Context ctx) {
    return new File(ctx.getFilesDir(), "web");
  }

  /** 某个版本的目录 */
  static File dirOf(Context ctx, String version) {
    return new File(root(ctx), version);
  }

  /** 已保存的资源目录（空串 = 内置） */
  static String serverPath(Context ctx) {
    String p = prefs(ctx).getString(KEY_SERVER_PATH, "");
    return p == null ? "" : p;
  }

  /** 从 serverPath 路径提取版本号（web 目录下的子目录名），否则空串 */
  static String versionOfPath(String serverPath) {
    // Example: .../files/web/1.4.0 yields 1.4.0, while .../public yields the empty string because
    // its parent is not named web; only the immediate parent's name is compared.
    if (serverPath == null || serverPath.isEmpty()) return "";
    File f = new File(serverPath);
    File parent = f.getParentFile();
    if (parent != null && "web".equals(parent.getName())) {
      return f.getName();
    }
    return "";
  }

  /** 当前实际运行的版本号（入参传 getBridge().getServerBasePath()） */
  static String activeVersion(String currentBridgePath) {
    String v = versionOfPath(currentBridgePath);
    if (v.isEmpty()) return "";   // 内置，无私有版本号
    // 路径有但目录没了 → 视为内置 public
    return dirOfPathExists(currentBridgePath) ? v : "";
  }

  /** 已保存到 serverPath 的版本号（下次启动加载的目标） */
  static String pendingVersion(Context ctx) {
    String sp = serverPath(ctx);
    if (sp.isEmpty()) return "";
    if (!new File(sp).isDirectory()) return ""; // serverPath 悬空，不自报
    return versionOfPath(sp);
  }

  /** 路径指向的目录是否真实存在；空串返回 false */
  private static boolean dirOfPathExists(String path) {
    return path != null && !path.isEmpty() && new File(path).isDirectory();
  }

  /**
   * 确认某版本可用：把 serverBasePath 固化为该版本目录，并清理旧版。
   * 版本目录不存在时什么也不做。
   */
  static void markHealthy(Context ctx, String version) {
    if (version == null || version.isEmpty()) return;
    File dir = dirOf(ctx, version);
    // isWithin rejects versions resolving outside web/, such as ../x, so the preference can only
    // point at a directory under the root.
    if (!dir.isDirectory() || !isWithin(root(ctx), dir)) {
      return;
    }
    // The path is stored before pruning, and pruning never deletes the current version, so the
    // stored directory survives.
    prefs(ctx).edit()
      .putString(KEY_SERVER_PATH, dir.getAbsolutePath())
      .apply();
    Log.i(TAG, "热更包已确认可用：" + version);
    pruneOldVersions(ctx, version);
  }

  /** 回退到内置资源 */
  static void reset(Context ctx) {
    prefs(ctx).edit().remove(KEY_SERVER_PATH).apply();
  }

  // ─── 下载 + 解压 ───

  /**
   * 下载资源包 zip → 解压到 web/{version}.part/ → 整理为 web/{version}/。
   * 阻塞调用，请在工作线程执行。失败抛 IOException，不影响当前生效版本。
   */
  static File install(Context ctx, String url, String version, String sha256, Progress cb)
      throws IOException {
    // The zip name embeds the version, so it gets its own cache-directory check; both checks pass
    // before any download starts.
    File zip = new File(ctx.getCacheDir(), "bundle-" + version + ".zip");
    File dest = dirOf(ctx, version);
    if (!isWithin(root(ctx), dest) || !isWithin(ctx.getCacheDir(), zip)) {
      throw new IOException("版本号无效：" + version);
    }
    try {
      downloadTo(url, zip, cb);
      // sha256 完整性校验
      if (sha256 != null && !sha256.isEmpty()) {
        String actual = sha256Of(zip);
        if (!actual.equalsIgnoreCase(sha256)) {
          throw new IOException("资源包校验失败（期望 " + sha256 + "，实际 " + actual + "）");
        }
      }
      // Unpacking into a separate .part directory leaves web/{version} untouched until the hash
      // and index.html checks pass.
      File tmp = new File(root(ctx), version + ".part");
      if (!isWithin(root(ctx), tmp)) {
        throw new IOException("版本号无效：" + version);
      }
      // Clears leftovers of an interrupted install so stale files cannot mix into this one.
      deleteRecursive(tmp);
      unzip(zip, tmp);
      File idx = new File(tmp, "index.html");
      if (!idx.isFile()) {
        deleteRecursive(tmp);
        throw new IOException("资源包缺少 index.html，已丢弃");
      }
      fillMissingFromAssets(ctx, BUILTIN, tmp); // 用内置资源补齐包里缺失的顶层条目
      deleteRecursive(dest);
      // renameTo returns false instead of throwing; in that case the tree is copied and the .part
      // directory removed.
      if (!tmp.renameTo(dest)) { // rename 失败时改为复制
        copyDir(tmp, dest);
        deleteRecursive(tmp);
      }
      Log.i(TAG, "资源包已就绪：" + version + " → " + dest.getAbsolutePath());
      return dest;
    } finally {
      // The zip is deleted whether the install succeeded or threw.
      zip.delete();
    }
  }

  /**
   * 把 url 下载到目标文件，进度通过回调传出。
   * 阻塞调用，请在工作线程执行。
   */
  static void downloadTo(String url, File dest, Progress cb) throws IOException {
    HttpURLConnection conn = null;
    try {
      conn = (HttpURLConnection) new URL(url).openConnection();
      // Timeouts are in milliseconds, 15 s to connect and 60 s between reads; expiry surfaces to
      // the caller as an IOException.
      conn.setConnectTimeout(15000);
      conn.setReadTimeout(60000);
      conn.setInstanceFollowRedirects(true);
      conn.connect();
      int code = conn.getResponseCode();
      // Anything but 200, including 206 or an unfollowed 3xx, is a failure.
      if (code != HttpURLConnection.HTTP_OK) {
        throw new IOException("下载失败（HTTP " + code + "）");
      }
      // This is -1 when the length is unknown, for example a chunked response, and then no
      // progress is reported.
      long total = conn.getContentLength();
      long received = 0;
      int lastPct = -1;
      byte[] buf = new byte[16 * 1024];
      try (InputStream in = conn.getInputStream();
           OutputStream out = new FileOutputStream(dest)) {
        int n;
        while ((n = in.read(buf)) > 0) {
          out.write(buf, 0, n);
          received += n;
          if (cb != null && total > 0) {
            // Example: 8,192 of 20,000 bytes gives 819,200 / 20,000 = 40 after integer division;
            // the multiply happens in long so large files do not overflow.
            int pct = (int) (received * 100 / total);
            // Reporting only on a changed percent yields about one event per percent instead of
            // one per buffer.
            if (pct != lastPct) {
              lastPct = pct;
              cb.onProgress(pct, received, total);
            }
          }
        }
      }
    } finally {
      if (conn != null) conn.disconnect();
    }
  }

  /** 解压 zip 到 destDir，校验条目路径不越出 destDir（防 zip-slip） */
  private static void unzip(File zip, File destDir) throws IOException {
    if (!destDir.isDirectory() && !destDir.mkdirs()) {
      throw new IOException("无法创建目录：" + destDir);
    }
    final String dest = destDir.getCanonicalPath() + File.separator;
    try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip)))) {
      ZipEntry e;
      byte[] buf = new byte[16 * 1024];
      while ((e = zis.getNextEntry()) != null) {
        String name = e.getName();
        if (name == null || name.isEmpty()) continue;
        File out = new File(destDir, name);
        // An entry like ../../x resolves outside the destination and aborts the unzip; files
        // already written remain in the .part directory until the next install or prune removes
        // it.
        if (!out.getCanonicalPath().startsWith(dest)) {
          throw new IOException("资源包包含非法路径：" + name);
        }
        if (e.isDirectory()) {
          out.mkdirs();
          continue;
        }
        File parent = out.getParentFile();
        // Parents are created even when the archive has no directory entries for them.
        if (parent != null && !parent.isDirectory()) parent.mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
          int n;
          while ((n = zis.read(buf)) > 0) os.write(buf, 0, n);
        }
      }
    }
  }

  /** 从 App 内置 assets/public 把热包里缺失的条目补齐。只补缺失的、已有不覆盖（热包里已带的资源优先） */
  private static void fillMissingFromAssets(Context ctx, String base, File destDir) {
    final String[] names;
    try {
      // list returns the names directly under base, and an empty array when the name is a file.
      names = ctx.getAssets().list(base);
    } catch (IOException e) {
      Log.w(TAG, "无法枚举内置资源，跳过补齐", e);
      return;
    }
    if (names == null) return;
    for (String n : names) {
      File out = new File(destDir, n);
      // Whatever the bundle already has wins; an existing directory is not descended into, so
      // files missing inside it are not filled.
      if (out.exists()) continue;
      try {
        String[] sub = ctx.getAssets().list(base + "/" + n);
        if (sub != null && sub.length > 0) { // 缺失的是目录：建好后整个补齐
          // If mkdirs fails, that directory is skipped entirely.
          if (out.mkdirs()) fillMissingFromAssets(ctx, base + "/" + n, out);
          continue;
        }
      } catch (IOException e) {
        // 无法枚举时按文件处理
      }
      // Reached for plain files and for names whose listing failed; a failed copy is logged and
      // the remaining entries continue.
      try (InputStream in = ctx.getAssets().open(base + "/" + n);
           OutputStream os = new FileOutputStream(out)) {
        byte[] buf = new byte[16 * 1024];
        int rd;
        while ((rd = in.read(buf)) > 0) os.write(buf, 0, rd);
        Log.i(TAG, "已用内置资源补齐：" + n);
      } catch (IOException e) {
        Log.w(TAG, "补齐 " + n + " 失败（不影响其余功能）", e);
      }
    }
  }

  /** 删除残留的 .part 目录，按修改时间保留最近的 KEEP_VERSIONS 个版本（当前版本始终保留） */
  private static void pruneOldVersions(Context ctx, String current) {
    // Only directories count, so stray files under web/ are neither counted nor removed.
    File[] dirs = root(ctx).listFiles(f -> f.isDirectory());
    if (dirs == null || dirs.length == 0) return;
    Arrays.sort(dirs, Comparator.comparingLong((File f) -> f.lastModified()).reversed());
    int kept = 0;
    for (File d : dirs) {
      String name = d.getName();
      if (name.endsWith(".part")) {
        deleteRecursive(d);
        continue;
      }
      // Example, newest first v3.part, v3, v2, v1 with current v3: the .part is deleted without
      // counting, v3 and v2 are kept as 1 and 2, v1 is 3 and deleted; were v1 current it would
      // survive.
      kept++;
      if (!name.equals(current) && kept > KEEP_VERSIONS) {
        Log.i(TAG, "清理旧版本：" + name);
        deleteRecursive(d);
      }
    }
  }

  /** 递归复制目录 */
  private static void copyDir(File src, File dest) throws IOException {
    if (!dest.isDirectory() && !dest.mkdirs()) {
      throw new IOException("无法创建目录：" + dest);
    }
    File[] children = src.listFiles();
    if (children == null) return;
    for (File child : children) {
      File out = new File(dest, child.getName());
      if (child.isDirectory()) {
        copyDir(child, out);
      } else {
        try (InputStream in = new FileInputStream(child);
             OutputStream os = new FileOutputStream(out)) {
          byte[] buf = new byte[16 * 1024];
          int n;
          while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
        }
      }
    }
  }

  /** 判断 f 是否位于 base 目录之内 */
  private static boolean isWithin(File base, File f) {
    try {
      // Same strict-child rule as the plugin's helper: the base itself and siblings sharing its
      // name prefix are outside.
      return f.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator);
    } catch (IOException e) {
      return false;
    }
  }

  /** 递归删除文件或目录 */
  static void deleteRecursive(File f) {
    if (f == null || !f.exists()) return;
    if (f.isDirectory()) {
      // Children go first because File.delete fails on a non-empty directory; failed deletes are
      // ignored.
      File[] children = f.listFiles();
      if (children != null) {
        for (File child : children) deleteRecursive(child);
      }
    }
    f.delete();
  }

  /** 计算文件的 sha256（小写十六进制） */
  static String sha256Of(File file) throws IOException {
    try {
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
        byte[] buf = new byte[16 * 1024];
        int n;
        while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
      }
      StringBuilder sb = new StringBuilder();
      for (byte b : md.digest()) {
        // Each byte becomes two lowercase hex digits, 64 characters in all; callers compare
        // case-insensitively.
        sb.append(String.format("%02x", b));
      }
      return sb.toString();
    } catch (Exception e) {
      throw new IOException("计算校验值失败：" + e.getMessage(), e);
    }
  }

  interface Progress {
    /** percent 0-100；total 为总字节 */
    void onProgress(int percent, long received, long total);
  }
}
