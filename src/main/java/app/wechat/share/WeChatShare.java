/*
 * Sends webpage and mini program shares to WeChat through the open SDK, and turns results
 * delivered as broadcasts into ShareCallback calls. The constructor creates the IWXAPI from
 * WeChatConfig.appId. The owner must then register the app and a ShareResultReceiver, as
 * App.initWeChat does, and set listener. Each share builds a WXMediaMessage with a thumbnail, tags
 * the request with a transaction from generateTransaction and calls api.sendReq. Results arrive as
 * a ShareResponse, which is Parcelable so it can travel in an Intent extra named result to the
 * receiver.
 */
package app.wechat.share;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.StrictMode;

import util.graphics.image.bitmap.BitmapUtils;

import app.base.core.main.ShareCallback;

import cn.calrirel.aih.R;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.ByteArrayOutputStream;

public class WeChatShare {

  public final IWXAPI api;
  public final Context context;
  public ShareCallback listener;
  public ShareResultReceiver receiver;

  public WeChatShare(Context context) {
    api = WXAPIFactory.createWXAPI(context, WeChatConfig.appId, true);
    this.context = context;
    // Permits all operations so the blocking image download in shareMiniProgram can run on the
    // calling thread; the policy applies to that whole thread, not just to this object.
    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
    StrictMode.setThreadPolicy(policy);
  }

  public final String generateTransaction(String type) {
    // Returns the type followed by the current millisecond count, or just the count when type is
    // null, so "webpage" gives "webpage" plus digits. Two calls with the same type in the same
    // millisecond produce equal values.
    return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
  }


  /**
   * Carries a WeChat SDK response inside an Intent as a Parcelable copy of the fields the receiver
   * needs.
   */
  static public class ShareResponse extends BaseResp implements Parcelable {

    public static final Creator<ShareResponse> CREATOR = new ShareResponseCreator();

    public int errCode;
    public String errStr;
    public String transaction;
    public String weChatOpenId;
    public int type;
    public String code;
    public boolean argsValid;

    @Override
    public boolean checkArgs() {
      return argsValid;
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public int getType() {
      return type;
    }

    /**
     * Fields are written in a fixed order that the Parcel constructor must read back identically,
     * so adding a field means changing both; the boolean is stored as one byte.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeInt(this.errCode);
      dest.writeString(this.errStr);
      dest.writeString(this.transaction);
      dest.writeString(this.weChatOpenId);
      dest.writeInt(this.type);
      dest.writeString(this.code);
      dest.writeByte(this.argsValid ? (byte) 1 : (byte) 0);
    }

    public ShareResponse(Parcel in) {
      this.errCode = in.readInt();
      this.errStr = in.readString();
      this.transaction = in.readString();
      this.weChatOpenId = in.readString();
      this.type = in.readInt();
      this.code = in.readString();
      this.argsValid = in.readByte() != 0;
    }

    /**
     * code is set only for login responses and stays null for shares. argsValid keeps the original
     * response's checkArgs result so that checkArgs on the copy returns it.
     */
    public ShareResponse(BaseResp resp) {
      this.errCode = resp.errCode;
      this.errStr = resp.errStr;
      this.transaction = resp.transaction;
      this.weChatOpenId = resp.openId;
      this.type = resp.getType();
      if (resp instanceof SendAuth.Resp) {
        this.code = ((SendAuth.Resp) resp).code;
      }
      this.argsValid = resp.checkArgs();
    }
  }

  public void shareWebpage(String webpage, String title, String description, int shareTo) {

    WXWebpageObject webpageObj = new WXWebpageObject();
    webpageObj.webpageUrl = webpage;
    WXMediaMessage msg = new WXMediaMessage(webpageObj);
    msg.title = title;
    msg.description = description;

    // The bundled drawable is the thumbnail; if it can't be decoded, nothing is shared.
    Bitmap b = BitmapFactory.decodeResource(context.getResources(), R.drawable.earth);

    if (b == null) return;

    // Crops to the top-left square whose side is the shorter edge: a 200 by 120 image gives t =
    // 120 and keeps the 120 by 120 pixels at the origin. RGB_565 drops alpha.
    int t = b.getHeight() > b.getWidth() ? b.getWidth() : b.getHeight();
    Bitmap bt = Bitmap.createBitmap(t, t, Bitmap.Config.RGB_565);

    Canvas canvas = new Canvas(bt);
    Rect src = new Rect(0, 0, t, t);
    Rect dst = new Rect(0, 0, t, t);
    canvas.drawBitmap(b, src, dst, null);
    // The source is recycled once drawn and bt once compressed, so neither may be used after these
    // points.
    b.recycle();

    ByteArrayOutputStream output = new ByteArrayOutputStream();
    bt.compress(Bitmap.CompressFormat.JPEG, 100, output);
    bt.recycle();
    byte[] result = output.toByteArray();
    // If closing the stream fails, the share is abandoned silently.
    try {
      output.close();
    } catch (Exception e) {
      return;
    }
    msg.thumbData = result;

    SendMessageToWX.Req req = new SendMessageToWX.Req();
    req.transaction = generateTransaction("webpage");
    req.message = msg;
    // shareTo is passed through as the SDK scene, which chooses where the message goes.
    req.scene = shareTo;
    api.sendReq(req);


  }


  /**
   * Shares a mini program card to a chat, with a thumbnail fetched from imageUrl. Any exception,
   * including a failed HTTP call, is printed and nothing is sent.
   */
  public void shareMiniProgram(String path, String webpage, String title, String description, String imageUrl) {
    try {
      WXMiniProgramObject miniProgram = new WXMiniProgramObject();
      miniProgram.webpageUrl = webpage; // 兼容低版本的网页链接
      miniProgram.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;// 正式版:0，测试版:1，体验版:2
      miniProgram.userName = WeChatConfig.userName;     // 小程序原始id
      // path becomes the query string of the index page, so "id=5" gives
      // "/pages/index/index?id=5".
      miniProgram.path = "/pages/index/index?" + path;            //小程序页面路径
      WXMediaMessage msg = new WXMediaMessage(miniProgram);
      msg.title = title;
      msg.description = description;
      OkHttpClient client = new OkHttpClient();
      Request.Builder builder = new Request.Builder();
      builder.url(imageUrl);
      // download the thumbnail image, falling back to the bundled drawable
      Bitmap b = BitmapFactory.decodeStream(client.newCall(builder.build()).execute().body().byteStream());
      // Only when both the download and the bundled drawable fail to decode does the method return
      // without sending.
      if (b == null) b = BitmapFactory.decodeResource(context.getResources(), R.drawable.earth);
      if (b == null) return;
      msg.thumbData = BitmapUtils.thumbnail(b, 32.0F);
      SendMessageToWX.Req req = new SendMessageToWX.Req();
      req.transaction = generateTransaction("miniProgram");
      req.message = msg;
      // Unlike shareWebpage, the scene is fixed to a chat session.
      req.scene = SendMessageToWX.Req.WXSceneSession;
      api.sendReq(req);

    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * As an inner class it reads the enclosing WeChatShare's listener each time a broadcast arrives,
   * and it must be created through an instance, as App does with shareHelper.new.
   */
  public class ShareResultReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      WeChatShare.ShareResponse response = intent.getParcelableExtra("result");
      // With no listener the result is dropped.
      if (listener == null) return;
      if (response.errCode == BaseResp.ErrCode.ERR_OK) {
        // Share success reports 2 with an empty string and login success reports 1 with the auth
        // code; a successful response of any other type triggers no callback.
        if (response.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
          // 消息分享
          listener.onSuccess(2, "");
        } else if (response.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
          // 消息登录
          listener.onSuccess(1, response.code);
        }
      } else if (response.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
        // 消息取消
        listener.onCancel(response.getType());
      } else {
        // Errors other than cancel map to a message by code, falling back to a generic one, and
        // are reported with the response type.
        String errorMsg;
        switch (response.errCode) {
          case BaseResp.ErrCode.ERR_AUTH_DENIED:
            errorMsg = "发送被拒绝";
            break;
          case BaseResp.ErrCode.ERR_UNSUPPORT:
            errorMsg = "不支持错误";
            break;
          default:
            errorMsg = "发送返回";
            break;
        }
        listener.onFailure(response.getType(), errorMsg);
      }
    }

  }
}
