/*
 * Adds SecureActivityProxy calls to BaseActivity's create, pause and resume whenever isSecure is
 * true. Pause and resume reach the proxy before the superclass does.
 */
package com.gallara.rxlocal;

import android.os.Bundle;

public abstract class BaseSecureActivity extends BaseActivity {

    protected String TAG = "BaseSecureActivity";
    protected  boolean isSecure = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isSecure) {
            SecureActivityProxy.onCreate(this);
        }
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

    /**
     * Forwards to the proxy even when isSecure is false.
     */
    protected void skipNextPinPrompt() {
        SecureActivityProxy.skipNextPinPrompt();
    }

}
