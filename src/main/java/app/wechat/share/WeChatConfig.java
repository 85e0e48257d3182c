/*
 * Holds the WeChat app id and mini program id read by the sharing code.
 */
package app.wechat.share;

public class WeChatConfig {

  public static String appId = "YOUR_WECHAT_APP_ID";

  public static String userName = "YOUR_MINI_PROGRAM_ID";

}
