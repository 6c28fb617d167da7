/*
 * Exposes bundle and APK updates to the web layer as a Capacitor plugin, and leaves all disk and
 * network work to WebBundleStore. A bundle update runs in three steps. install downloads and
 * unpacks into web/{version} on a worker thread and emits progress events. activate points the
 * running bridge at that directory. markHealthy, called once the new version has started, persists
 * the path and prunes old versions. reset returns to the built-in assets, and installApk downloads
 * an APK into the cache and hands it to the system installer.
 */
package cn.briteren.sales.mobile;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;
import androidx.core.content.pm.PackageInfoCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.IOException;

/**
 * 热更新资源包插件（WebBundle）
 *
 * 负责资源包的下载 → 校验 → 解压 → 切换 → 确认并清理旧版，
 * 以及下载 APK 安装包并调起系统安装器。
 */
@CapacitorPlugin(name = "WebBundle")
public class WebBundlePlugin extends Plugin {

  @PluginMethod
  public void getState(PluginCall call) {
    Context ctx = getContext();
    // Without a bridge the base path is the empty string, which activeVersion maps to an empty
    // version.
    String basePath = getBridge() != null ? getBridge().getServerBasePath() : "";
    JSObject ret = new JSObject();
    ret.put("appVersionCode", appVersionCode(ctx));
    ret.put("appVersionName", appVersionName(ctx));
    ret.put("activeVersion", WebBundleStore.activeVersion(basePath));
    // This reads the persisted path, so it can differ from activeVersion between activate and
    // markHealthy, or after reset.
    ret.put("pendingVersion", WebBundleStore.pendingVersion(ctx));
    ret.put("serverBasePath", basePath);
    ret.put("root", WebBundleStore.root(ctx).getAbsolutePath());
    call.resolve(ret);
  }

  @PluginMethod
  public void install(PluginCall call) {
    String url = call.getString("url");
    String version = call.getString("version");
    String sha256 = call.getString("sha256", "");
    if (url == null || url.isEmpty() || version == null || version.isEmpty()) {
      call.reject("缺少 url / version");
      return;
    }
    // 下载 + 解压放工作线程，完成后 resolve
    new Thread(() -> {
      try {
        File target = WebBundleStore.install(getContext(), url, version, sha256,
          (percent, received, total) -> {
            JSObject ev = new JSObject();
            ev.put("percent", percent);
            ev.put("received", received);
            ev.put("total", total);
            notifyListeners("progress", ev);
          });
        JSObject ret = new JSObject();
        ret.put("version", version);
        ret.put("path", target.getAbsolutePath());
        call.resolve(ret);
      } catch (Exception e) {
        call.reject(e.getMessage() == null ? "下载失败" : e.getMessage(), e);
      }
    }, "gzlh-bundle-install").start();
  }

  @PluginMethod
  public void activate(PluginCall call) {
    String version = call.getString("version");
    if (version == null || version.isEmpty()) {
      call.reject("缺少 version");
      return;
    }
    // The version comes from the web side, so the resolved directory must be a strict child of
    // web/; versions like ../x or . resolve outside it or onto it and are rejected.
    File dir = WebBundleStore.dirOf(getContext(), version);
    if (!isWithin(WebBundleStore.root(getContext()), dir)) {
      call.reject("版本号无效：" + version);
      return;
    }
    if (!dir.isDirectory()) {
      call.reject("该版本尚未下载完成：" + version);
      return;
    }
    // The switch is posted to the UI thread and the call resolves without waiting for it; nothing
    // is persisted here, only markHealthy stores the path.
    getActivity().runOnUiThread(() -> getBridge().setServerBasePath(dir.getAbsolutePath()));
    call.resolve();
  }

  /** 新版启动成功后调用：确认该版本可用，固化为启动目录并清理旧版。
   *  未传 version 时取当前 serverBasePath 对应的版本。 */
  @PluginMethod
  public void markHealthy(PluginCall call) {
    String version = call.getString("version", "");
    // 没传 version 时回读当前 serverBasePath
    if (version == null || version.isEmpty()) {
      // Falls back to the version the bridge is serving; when that is the built-in assets the
      // result is empty and nothing is marked.
      version = WebBundleStore.activeVersion(getBridge().getServerBasePath());
    }
    if (version != null && !version.isEmpty()) {
      WebBundleStore.markHealthy(getContext(), version);
    }
    call.resolve();
  }

  /** 回退到内置资源 */
  @PluginMethod
  public void reset(PluginCall call) {
    // Only the persisted path is cleared; version directories on disk stay in place.
    WebBundleStore.reset(getContext());
    getActivity().runOnUiThread(() -> getBridge().setServerAssetPath(WebBundleStore.BUILTIN));
    call.resolve();
  }

  /**
   * 下载安装包 APK 到 App 缓存目录，校验 sha256 后调起系统安装器。
   * 需要 Android 8+ 的「允许安装未知应用」授权；首次跳到设置页，授权后回来再点一次即可。
   * 过程进度通过 apkProgress 事件回传，最终 resolve/reject 表示本次安装动作的结果。
   */
  @PluginMethod
  public void installApk(PluginCall call) {
    String url = call.getString("url");
    String sha256 = call.getString("sha256", "");
    String fileName = call.getString("fileName", "gzlh-update.apk");
    if (url == null || url.isEmpty()) {
      call.reject("缺少 url");
      return;
    }
    Context ctx = getContext();
    // fileName is caller-supplied, so it is resolved against the cache directory and must stay
    // inside it; a name like ../x.apk is rejected.
    File apk = new File(ctx.getCacheDir(), fileName);
    if (!isWithin(ctx.getCacheDir(), apk)) {
      call.reject("安装包文件名无效：" + fileName);
      return;
    }
    // Android 8+：未授权「安装未知应用」则跳到授权页，授权后返回再点一次即可
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !ctx.getPackageManager().canRequestPackageInstalls()) {
      try {
        Intent s = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
          Uri.parse("package:" + ctx.getPackageName()));
        s.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(s);
        call.reject("请先允许「安装未知应用」，开关页已打开，开启后回到 App 再点一次更新");
      } catch (Exception e) {
        call.reject("无法打开「安装未知应用」设置页，请手动到系统设置中允许本应用安装应用");
      }
      return;
    }
    new Thread(() -> {
      try {
        WebBundleStore.downloadTo(url, apk, (percent, received, total) -> {
          JSObject ev = new JSObject();
          ev.put("percent", percent);
          ev.put("received", received);
          ev.put("total", total);
          notifyListeners("apkProgress", ev);
        });
        // An empty hash skips the check; on mismatch the downloaded file is deleted and the
        // installer is never started.
        if (sha256 != null && !sha256.isEmpty()) {
          String actual = WebBundleStore.sha256Of(apk);
          if (!actual.equalsIgnoreCase(sha256)) {
            apk.delete();
            call.reject("安装包校验失败，已丢弃（网络传输可能被截断）");
            return;
          }
        }
        // 调起安装器放到主线程
        getActivity().runOnUiThread(() -> {
          try {
            launchInstaller(ctx, apk);
            // Resolving means only that the installer activity was started, not that the APK was
            // installed.
            call.resolve();
          } catch (Exception e) {
            call.reject("调起安装器失败：" + e.getMessage(), e);
          }
        });
      } catch (Exception e) {
        call.reject(e.getMessage() == null ? "下载安装包失败" : e.getMessage(), e);
      }
    }, "gzlh-apk-install").start();
  }

  /** 判断 f 是否位于 base 目录之内 */
  private static boolean isWithin(File base, File f) {
    try {
      // The appended separator makes this a strict-child test: base itself fails, and cache2 does
      // not count as inside cache. Canonical paths resolve .. and symlinks; an IOException counts
      // as outside.
      return f.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator);
    } catch (IOException e) {
      return false;
    }
  }

  /** 调起系统安装器安装 APK（经 FileProvider 授予读权限） */
  private void launchInstaller(Context ctx, File apk) {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    // getUriForFile throws IllegalArgumentException if the file is not under a path configured for
    // this authority, which lands in installApk's UI-thread catch.
    Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", apk);
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    intent.setDataAndType(uri, "application/vnd.android.package-archive");
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    ctx.startActivity(intent);
  }

  // ─── 版本信息（取 App 自身版本） ───
  private int appVersionCode(Context ctx) {
    try {
      // The long version code is narrowed to int; any lookup failure reports 0.
      return (int) PackageInfoCompat.getLongVersionCode(
        ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0));
    } catch (Exception e) {
      return 0;
    }
  }

  private String appVersionName(Context ctx) {
    try {
      PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
      return pi.versionName == null ? "" : pi.versionName;
    } catch (Exception e) {
      return "";
    }
  }
}
