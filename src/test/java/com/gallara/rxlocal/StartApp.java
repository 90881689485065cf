/*
 * Launches the app's launcher activity and, if credentials are given as system properties, signs
 * in through the login form, then reports whichever screen is showing. print walks the window's
 * view tree depth first and writes out each visible text view. The same tree is then laid out at a
 * fixed 480 by 800 pixels, drawn into a bitmap and saved as a PNG.
 */
package com.gallara.rxlocal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gallara.rxlocalmobile.R;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Not a test: start.sh runs it to start the app as Android does, from the manifest's launcher
 * activity, against the stand-in service that start.sh runs. Given start.username and
 * start.password it logs in from the login screen first. It prints what the screen shows and
 * saves it as target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    /**
     * Overridden with empty bodies, here and in stopServer, so the base class's versions of these
     * hooks never run around this launch.
     */
    @Override
    public void startServer() {
    }

    @Override
    public void stopServer() {
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch();
        String username = System.getProperty("start.username");
        // Without start.username the launcher screen is reported as it opens, and the password
        // property defaults to an empty string.
        if (username != null) {
            type(activity, R.id.editUsername, username);
            type(activity, R.id.editPassword, System.getProperty("start.password", ""));
            click(activity, R.id.btnLogin);
            // A final copy for the lambda, since activity is reassigned below.
            Activity login = activity;
            // The wait ends on whichever comes first, a started activity or a toast, so a refused
            // login does not stall the run.
            await(() -> shadowOf(login).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null);
            // With no started activity, the login screen stays the one reported and saved.
            activity = shadowOf(login).peekNextStartedActivity() != null ? next(login) : login;
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        View root = activity.getWindow().getDecorView();
        print(root);
        // Measuring and laying out with exact sizes gives the decor view the same 480 by 800
        // bounds as the bitmap before it is drawn.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream fails if the target
        // directory does not exist.
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/screen.png");
    }

    /**
     * Any view that is not VISIBLE is skipped together with its whole subtree, so hidden or gone
     * panels print nothing.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextView also covers subclasses such as EditText and Button; an empty one prints its
        // hint in brackets, and one with no hint prints [null].
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString() : "[" + text.getHint() + "]";
            System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
