/*
 * Shows a launch screen and, on the first launch only, a blocking privacy-consent dialog before
 * moving on to MainActivity. Both paths end in checkLoginAndEnter, which reads the saved person
 * info and token from the "AIH_DATA" preferences, sets the global logged-in flag when the token is
 * still valid, then opens MainActivity and closes itself. The consent path enters at once once the
 * user accepts, while later launches wait two seconds first. onStart starts this flow only once
 * per instance.
 */
package cn.calrirel.aih.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cn.calrirel.aih.App;
import cn.calrirel.aih.R;

import app.base.core.AppState;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StartActivity extends AppCompatActivity {

    public SharedPreferences preferences;
    public boolean firstStartChecked; // checked once, not again on return from the agreement pages

    /**
     * The user is treated as logged in only when PERSONINFO is non-empty and TOKEN parses to an
     * object with a non-empty accessToken whose tokenExpiration lies after now. MainActivity is
     * opened whether or not login succeeds.
     */
    public final void checkLoginAndEnter() {
        preferences = getApplicationContext().getSharedPreferences("AIH_DATA", Context.MODE_PRIVATE);
        boolean loginFlag = false;
        if (!preferences.getString("PERSONINFO", "").isEmpty()) {
            JSONObject object = JSON.parseObject(preferences.getString("TOKEN", ""));
            if (object != null && object.getString("accessToken") != null && !"".equals(object.getString("accessToken"))) {
                String tokenExpiration = object.getString("tokenExpiration");
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // Starts as true, so an expiration string that fails to parse counts as expired
                // and the token is cleared.
                boolean tokenExpired = true;
                try {
                    // Equal to or before the current time counts as expired; for example, an
                    // expiration exactly at the current second is already expired.
                    tokenExpired = !df.parse(tokenExpiration).after(new Date());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                if (tokenExpired) {
                    // commit writes synchronously, so the cleared token is stored before
                    // MainActivity starts.
                    preferences.edit().putString("TOKEN", "").commit();
                } else {
                    loginFlag = true;
                }
            }
        }
        if (loginFlag) {
            JSONObject object = JSON.parseObject(preferences.getString("PERSONINFO", ""));
            String dlzh = object.getString("dlzh");
            // This global flag is only ever set to true here and never reset, so a stale true from
            // earlier in the same process stays set.
            AppState.loggedIn = true;
        }
        Intent intent = new Intent(StartActivity.this, MainActivity.class);
        startActivity(intent);
        // Finishing removes the launch screen from the back stack, so Back from MainActivity does
        // not return here.
        finish();
    }

    public void checkFirstStart() {
        SharedPreferences preferences = getApplicationContext().getSharedPreferences("AIH_DATA", Context.MODE_PRIVATE);

        // A missing key defaults to true, so a fresh install shows the dialog.
        if (preferences.getBoolean("FIRST_START", true)) {
            //第一次启动APP
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = LayoutInflater.from(this).inflate(R.layout.dialog_privacy_show, null);
            builder.setView(view);
            // Because the dialog can't be cancelled, the user must choose to accept or exit.
            builder.setCancelable(false);
            builder.create();

            final AlertDialog alertDialog = builder.show();
            alertDialog.getWindow().getDecorView().setBackground(null);

            //隐私协议保留点击事件，退出直接finish就行了
            TextView okBtn = view.findViewById(R.id.but_ok);
            TextView exitBtn = view.findViewById(R.id.but_return);
            TextView xieyiBtn = view.findViewById(R.id.YongHu);
            xieyiBtn.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            xieyiBtn.getPaint().setAntiAlias(true);
            TextView yinsiBtn = view.findViewById(R.id.YinSi);
            yinsiBtn.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            yinsiBtn.getPaint().setAntiAlias(true);

            okBtn.setOnClickListener(
                    v -> {
                        // 问一次后，就保存下状态
                        preferences.edit().putBoolean("FIRST_START", false).apply();
                        alertDialog.dismiss();
                        // WeChat is initialised only after consent on this path, or at once on
                        // later launches.
                        App.initWeChat();
                        checkLoginAndEnter();
                    }
            );

            exitBtn.setOnClickListener(
                    v -> {
                        alertDialog.dismiss();
                        // Finishes without entering the app and without saving consent.
                        finish();
                    }
            );

            xieyiBtn.setOnClickListener(
                    v -> {
                        // Opening an agreement page stops this activity, and firstStartChecked
                        // keeps onStart from showing a second dialog when the user comes back.
                        Intent intent = new Intent(StartActivity.this, ProtocolActivity.class);
                        startActivity(intent);
                    }
            );

            yinsiBtn.setOnClickListener(
                    v -> {
                        Intent intent = new Intent(StartActivity.this, PrivacyActivity.class);
                        startActivity(intent);
                    }
            );
        } else {
            App.initWeChat();

            preferences.edit().putBoolean("FIRST_START", false).apply();
            // The delay keeps the launch layout on screen for two seconds before
            // checkLoginAndEnter runs on the main thread.
            new Handler().postDelayed(() -> checkLoginAndEnter(), 2000);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        // 被带到前台时直接关闭启动页
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs again after returning from the agreement pages, so this guard lets the flow
        // run only once per instance.
        if (!firstStartChecked) {
            firstStartChecked = true;
            checkFirstStart();
        }
    }

}
