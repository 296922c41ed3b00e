package com.solroza.alarmwidget;

import android.app.Activity;
import android.os.Bundle;

/**
 * The app's name and what it does, opened from the options menu.
 */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }
}
