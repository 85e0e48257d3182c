/*
 * Robolectric tests drive the WeChat entry activity, the pay broadcast receiver and the thumbnail
 * encoder, and record every callback in one list that is compared with the expected sequence. The
 * helper builds a fresh activity for each response and drains the main looper, so queued callbacks
 * run before the next step.
 */
package cn.calrirel.aih.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Looper;

import app.base.core.main.ShareCallback;
import cn.calrirel.aih.App;
import cn.calrirel.aih.receiver.WebWXPayBroadcastReceiver;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import util.graphics.image.bitmap.BitmapUtils;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    /**
     * JUnit makes a new test instance for each test method, so each test starts with an empty
     * list.
     */
    private final List<String> results = new ArrayList<>();

    private void respond(BaseResp resp, int errCode) {
        resp.errCode = errCode;
        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        // The activity has already finished during setup, but onResp is still called on it
        // afterwards.
        assertTrue(activity.isFinishing());
        activity.onResp(resp);
        // Runs work posted to the main thread so the listener has fired before the next response
        // or assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void responsesReachTheShareListener() {
        // Cleared so the helper used here comes from initWeChat rather than from an earlier test.
        App.shareHelper = null;
        App.initWeChat();
        App.shareHelper.listener = new ShareCallback() {
            public void onSuccess(int type, String code) {
                results.add("success " + type + " " + code);
            }

            public void onCancel(int type) {
                results.add("cancel " + type);
            }

            public void onFailure(int type, String message) {
                results.add("failure " + type + " " + message);
            }
        };
        respond(new SendMessageToWX.Resp(), BaseResp.ErrCode.ERR_OK);
        SendAuth.Resp login = new SendAuth.Resp();
        login.code = "c0de";
        respond(login, BaseResp.ErrCode.ERR_OK);
        respond(new SendMessageToWX.Resp(), BaseResp.ErrCode.ERR_USER_CANCEL);
        respond(new SendAuth.Resp(), BaseResp.ErrCode.ERR_AUTH_DENIED);
        respond(new SendMessageToWX.Resp(), BaseResp.ErrCode.ERR_SENT_FAILED);
        // Share responses report type 2 and login responses report type 1. The share success
        // carries no code, so its entry ends with a space.
        assertEquals(List.of("success 2 ", "success 1 c0de", "cancel 2", "failure 1 发送被拒绝", "failure 2 发送返回"), results);
    }

    @Test
    public void payResultReachesItsListener() {
        Application app = RuntimeEnvironment.getApplication();
        WebWXPayBroadcastReceiver receiver = new WebWXPayBroadcastReceiver();
        receiver.setListener(result -> results.add("pay " + result));
        app.registerReceiver(receiver, new IntentFilter("wxpay"));
        app.sendBroadcast(new Intent("wxpay").putExtra("wxpay_result", -2));
        // The broadcast waits on the main looper and reaches the receiver only when the looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("pay -2"), results);
    }

    @Test
    public void thumbnailFitsTheLimit() {
        Bitmap noise = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        // A fixed seed keeps the noise reproducible, and random opaque pixels resist JPEG
        // compression, so the size limit is really tested.
        Random random = new Random(1);
        for (int x = 0; x < 400; x++) {
            for (int y = 0; y < 400; y++) {
                noise.setPixel(x, y, 0xFF000000 | random.nextInt(0xFFFFFF));
            }
        }
        byte[] jpeg = BitmapUtils.thumbnail(noise, 32.0F);
        // The limit of 32 works out to 32 * 1024 = 32768 bytes.
        assertTrue(jpeg.length <= 32 * 1024);
        // 0xFF 0xD8 is the JPEG start-of-image marker.
        assertTrue(jpeg.length > 0 && (jpeg[0] & 0xFF) == 0xFF && (jpeg[1] & 0xFF) == 0xD8);
    }
}
