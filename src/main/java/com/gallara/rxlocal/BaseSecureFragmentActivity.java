/*
 * Gives a plain ActionBarActivity the same SecureActivityProxy hooks as BaseSecureActivity, plus
 * Stylizer.onCreate, since it does not inherit from BaseActivity. It has neither the
 * onAttachedToWindow styling nor the toast helpers. goHome and showHomeAsUp match BaseActivity's
 * and share its HomeType enum.
 */
package com.gallara.rxlocal;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;

import com.gallara.rxlocal.login.LoginActivity;

public class BaseSecureFragmentActivity extends ActionBarActivity {

    protected  boolean isSecure = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if ( isSecure) {
            SecureActivityProxy.onCreate(this);
        }
        // Stylizer runs after the proxy here, whereas BaseSecureActivity runs it first, inside
        // BaseActivity.onCreate.
        Stylizer.onCreate(this);
    }

    @Override
    protected void onPause() {
        if (isSecure) {
            SecureActivityProxy.onPause(this);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (isSecure) {
            SecureActivityProxy.onResume(this);
        }
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Apart from MainMenu, every HomeType opens LoginActivity, clearing activities above an
     * existing instance.
     */
    protected void goHome(BaseActivity.HomeType homeType) {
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

    protected void showHomeAsUp() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

}
