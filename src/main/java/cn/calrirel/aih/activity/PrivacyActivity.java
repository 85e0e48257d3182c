/*
 * Shows the privacy layout as a fixed screen; the tests reach it from a link in the start dialog.
 */
package cn.calrirel.aih.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import cn.calrirel.aih.R;

public class PrivacyActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
    }
}
