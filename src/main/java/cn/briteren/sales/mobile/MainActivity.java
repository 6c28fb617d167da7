/*
 * Starts the Capacitor bridge activity, registering the WebBundle plugin before super.onCreate
 * creates the bridge.
 */
package cn.briteren.sales.mobile;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // 插件在 super.onCreate() 之前注册
    registerPlugin(WebBundlePlugin.class);
    super.onCreate(savedInstanceState);
  }
}
