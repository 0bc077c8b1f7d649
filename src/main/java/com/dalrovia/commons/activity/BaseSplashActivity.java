/*
 * Splash screen base that, after the normal creation step, forwards to the last activity class in
 * the application's activities list. The flag brings an existing instance of that activity to the
 * front instead of stacking a new one. With an empty list it does nothing and stays open.
 */
package com.dalrovia.commons.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;

import org.jetbrains.annotations.Nullable;

import com.dalrovia.commons.application.BaseApplication;
import com.dalrovia.commons.logging.Console;

import java.util.List;

import kotlin.collections.CollectionsKt;

@SuppressLint("CustomSplashScreen")
public abstract class BaseSplashActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        BaseApplication.Companion application = BaseApplication.Companion;
        List<? extends Class<?>> activities = application.getActivities();

        if (!activities.isEmpty()) {

            Class<?> launchActivity = CollectionsKt.last(activities);
            Console.log("Activity lifecycle :: Alive :: Activity: " + launchActivity.getSimpleName());

            // finish() runs before startActivity, so the splash leaves the back stack and Back
            // does not return to it.
            finish();
            Intent mainActivity = new Intent(BaseSplashActivity.this, launchActivity);
            mainActivity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            startActivity(mainActivity);
        }
    }
}
