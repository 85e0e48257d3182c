/*
 * Sets up process-wide state: onCreate stores the application context, and initWeChat builds the
 * WeChat API and share helper and registers the share result receiver. initWeChat reads
 * appContext, so it must run after onCreate.
 */
package cn.calrirel.aih;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;

import app.base.core.AppState;
import app.wechat.share.WeChatConfig;
import app.wechat.share.WeChatShare;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class App extends Application {

  public static Context appContext;
  public static IWXAPI api;
  public static WeChatShare shareHelper;

  class ContextInitTask extends AsyncTask {

    @Override
    public Object doInBackground(Object[] params) {
      // Runs on a background thread, so AppState.context is set some time after onCreate returns,
      // not at once.
      AppState.context = ((Application[]) params)[0].getApplicationContext();
      return null;
    }
  }

  public static void initWeChat() {
    System.out.printf("App:initApp");
    // Re-initializing unregisters the old receiver first so repeated calls don't leave earlier
    // receivers registered.
    if (shareHelper != null) {
      shareHelper.context.unregisterReceiver(shareHelper.receiver);
    }
    // Creates an API instance separate from the one inside WeChatShare; both are registered with
    // the same app id.
    api = WXAPIFactory.createWXAPI(appContext, WeChatConfig.appId, true);
    api.registerApp(WeChatConfig.appId);
    shareHelper = new WeChatShare(appContext);
    shareHelper.api.registerApp(WeChatConfig.appId);
    // listen for share results forwarded as broadcasts
    shareHelper.receiver = shareHelper.new ShareResultReceiver();
    IntentFilter filter = new IntentFilter("action_wx_share_response");
    // From API 33 the export flag is passed, and RECEIVER_NOT_EXPORTED keeps other apps from
    // delivering this action.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      shareHelper.context.registerReceiver(shareHelper.receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      shareHelper.context.registerReceiver(shareHelper.receiver, filter);
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    appContext = this;
    new ContextInitTask().execute(new Application[]{this});
  }

  @Override
  public void onTerminate() {
    super.onTerminate();
  }
}
