/*
 * Common base for the app's activities. Every lifecycle hook calls super first, and onCreate and
 * onAttachedToWindow also hand the activity to Stylizer. Subclasses get helpers for returning to a
 * home screen, showing the up arrow, marking field errors and showing error toasts. The toastError
 * overloads all lead into the four-argument version: resource ids are resolved to strings, and
 * LENGTH_LONG and BOTTOM gravity fill in when omitted.
 */
package com.gallara.rxlocal;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.gallara.rxlocal.login.LoginActivity;
import com.gallara.rxlocalmobile.R;

public abstract class BaseActivity extends ActionBarActivity {

    protected String TAG = "BaseActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Stylizer.onCreate(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Stylizer.onAttachedToWindow(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public enum HomeType {
        Login,
        MainMenu
    }

    /**
     * Any value other than MainMenu, including Login, opens LoginActivity, and a null homeType
     * throws when switched on. CLEAR_TOP finishes the activities above an existing instance of the
     * target, so the task is not left with a new copy stacked on top.
     */
    protected void goHome(HomeType homeType) {
        Intent intent;
        switch (homeType) {
            case MainMenu:
                intent = new Intent(this, MainMenuActivity.class);
                break;
            default:
                intent = new Intent(this, LoginActivity.class);
                break;
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
    }

    /**
     * Does nothing when the activity has no support action bar, for example under a theme without
     * one.
     */
    protected void showHomeAsUp() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * A null error clears the field's error indicator, and any other message shows it.
     */
    protected void SetValidation(TextView tv, boolean isValid, String message) {
        if (isValid) {
            tv.setError(null);
        }
        else {
            tv.setError(message);
        }
    }

    protected void SetValidation(TextView tv, boolean isValid, int messageId) {
        SetValidation(tv, isValid, getString(messageId));
    }

    /**
     * Returns the fully qualified runtime class name, so a MainMenuActivity gives
     * "com.gallara.rxlocal.MainMenuActivity".
     */
    public static String getActivityName(Object o) {
        return o.getClass().getName();
    }

    protected void toastError(int resId) {
        toastError(resId,Toast.LENGTH_LONG, Gravity.BOTTOM);
    }

    protected void toastError(int resId, int duration, int gravity) {
        String message = getString(resId);
        toastError(message, duration, gravity);
    }

    protected void toastError(String message, int gravity) {
        toastError(message, Toast.LENGTH_LONG, gravity);
    }

    /**
     * Inflates R.layout.toast_error, puts the message in its R.id.text view, and shows it as a
     * custom-view Toast with zero x and y offsets from the given gravity.
     */
    protected void toastError(String message, int duration, int gravity) {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.toast_error,
                (ViewGroup) findViewById(R.id.toast_layout_root));

        TextView text = (TextView) layout.findViewById(R.id.text);
        text.setText(message);

        Toast t = new Toast(getApplicationContext());
        t.setGravity(gravity, 0, 0);
        t.setDuration(duration);
        t.setView(layout);
        t.show();
    }
}
