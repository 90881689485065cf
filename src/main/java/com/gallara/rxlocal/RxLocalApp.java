/*
 * Application object that starts Crashlytics, lazily builds shared ReminderManager and ImageLoader
 * instances, and reads the presentation type and site id from resources.
 */
package com.gallara.rxlocal;

import android.app.Application;

import com.crashlytics.android.Crashlytics;
import com.gallara.rxlocal.reminder.ReminderManager;
import com.gallara.rxlocalmobile.R;
import com.gallara.util.ImageLoader;

public class RxLocalApp extends Application {

    ImageLoader imageLoader;
    ReminderManager reminderManager;


    public boolean isUnitTesting() {
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // isUnitTesting returns false here, so Crashlytics starts unless a subclass overrides that
        // method.
        if (!isUnitTesting()) {
            Crashlytics.start(this);
        }
    }


    public ReminderManager getReminderManager() {
        if (reminderManager == null) {
            reminderManager = ReminderManager.getInstance(getApplicationContext());
        }
        return reminderManager;
    }

    public ImageLoader getImageLoader() {
        if (imageLoader == null) {
            imageLoader = new ImageLoader(getApplicationContext());
            // The loader is configured once, when first created, with a border radius of 12.
            imageLoader.setBorderRadius(12);
        }
        return imageLoader;
    }



    public RegistrationPresentationType getRegistrationPresentationType() {
        // valueOf needs the resource to match a constant name exactly, such as "Step1", or it
        // throws IllegalArgumentException.
        return RegistrationPresentationType.valueOf(getString(R.string.registrationPresentationType));
    }

    public Integer getSiteID() {
        Integer siteId = getResources().getInteger(R.integer.siteId);
        // A resource value of 0 means there is no site id, so callers get null instead of 0.
        if (siteId == 0) {
            siteId = null;
        }
        return siteId;
    }

}
