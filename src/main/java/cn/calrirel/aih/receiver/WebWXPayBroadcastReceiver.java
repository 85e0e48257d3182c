/*
 * Passes the integer "wxpay_result" extra of each received broadcast, or 0 when it is absent, to
 * one registered listener.
 */
package cn.calrirel.aih.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WebWXPayBroadcastReceiver extends BroadcastReceiver {

    public PayResultListener listener;

    public void setListener(PayResultListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // setListener must be called before any broadcast arrives, since listener is read without
        // a check.
        listener.onPayResult(intent.getIntExtra("wxpay_result", 0));
    }

    public interface PayResultListener {
        public void onPayResult(int payResult);
    }

}
