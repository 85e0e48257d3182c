/*
 * Takes the results that the WeChat SDK delivers by intent and passes them on inside the app as a
 * broadcast. onCreate lets the SDK parse the launching intent, which calls back onResp before
 * finish closes this invisible screen.
 */
package cn.calrirel.aih.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.wechat.share.WeChatConfig;
import app.wechat.share.WeChatShare;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/** WeChat calls this back with a share or login result; it is handed on as a ShareResponse broadcast. */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXAPIFactory.createWXAPI(this, WeChatConfig.appId, true).handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        Intent intent = new Intent("action_wx_share_response");
        // Tying the broadcast to this package keeps other apps from receiving the response, which
        // for a login carries its code.
        intent.setPackage(getPackageName());
        intent.putExtra("result", new WeChatShare.ShareResponse(resp));
        sendBroadcast(intent);
    }
}
