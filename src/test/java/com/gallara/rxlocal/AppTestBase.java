/*
 * The base for end-to-end Robolectric tests. Before each test it resets the app's static
 * singletons, starts a local pharmacy server on the port taken from the rxlocal.host property, and
 * primes native bitmap decoding. Helpers start activities from intents the way the system would
 * and drain the main looper after each simulated click or menu choice. await polls until work on
 * real background threads has finished. logIn chains these steps into the whole login and PIN flow
 * and ends on the main menu.
 */
package com.gallara.rxlocal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallara.rxlocal.login.PinCreateActivity;
import com.gallara.rxlocal.reminder.ReminderManager;
import com.gallara.rxlocalmobile.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

import standin.PharmacyServer;

/**
 * Runs each test against a fresh stand-in pharmacy service, and walks the app's screens the way
 * Android starts them: from the manifest's launcher, then each started intent in turn.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Credentials of the account in the server's data. logIn types them, and the PIN is the one it
     * sets.
     */
    protected static final String USERNAME = "androiduser";
    protected static final String PASSWORD = "password";
    protected static final String PIN = "1234";

    /**
     * serveData replaces this with a new server, and stopServer stops whichever one is current.
     */
    protected PharmacyServer server;

    @Before
    public void startServer() throws Exception {
        // The app keeps these singletons in statics, which outlive one test's application.
        setStatic(RxLocalPrefs.class, "sharedRxLocalPrefs", null);
        setStatic(ReminderManager.class, "instance", null);
        setStatic(SecureActivityProxy.class, "skipNextPinPrompt", false);
        // rxlocal.host must have the form host:port. Only the part after the first colon is
        // parsed, so 'localhost:8443' gives port 8443.
        String host = System.getProperty("rxlocal.host");
        int port = Integer.parseInt(host.substring(host.indexOf(':') + 1));
        // The file named by the JVM's trustStore property is handed to the server as its key
        // store.
        String keyStore = System.getProperty("javax.net.ssl.trustStore");
        server = PharmacyServer.start(port, keyStore, "changeit");
        // Under NATIVE graphics, Robolectric's native runtime fills its JNI class cache on the first
        // file decode, and two image threads doing that at once abort the JVM: do it here first.
        BitmapFactory.decodeFile(keyStore);
    }

    @After
    public void stopServer() {
        // Runs after each test, so every test starts with a new server.
        server.stop();
    }

    /** Restarts the stand-in on its data file as the given edit changes it. */
    protected void serveData(UnaryOperator<String> edit) throws Exception {
        // Copies the default data file, applies the edit, and restarts the server on the copy. The
        // copy is deleted as soon as startServer returns.
        Path data = Files.createTempFile("pharmacy", ".json");
        Files.writeString(data, edit.apply(Files.readString(Paths.get("stubs/server/standin/pharmacy.json"))));
        // The current server is stopped first, which frees the same port for the restart.
        server.stop();
        // Cleared in finally, so later starts in the same JVM go back to the default data.
        System.setProperty("standin.data", data.toString());
        try {
            // startServer also resets the statics, so cached prefs and reminders from before the
            // edit are dropped.
            startServer();
        } finally {
            System.clearProperty("standin.data");
            Files.delete(data);
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared on that exact class, private ones included.
        // A renamed field makes every test fail with NoSuchFieldException.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Starts the manifest's MAIN/LAUNCHER activity. */
    protected Activity launch() throws Exception {
        // Limited to the app's own package, so only its launcher entry can match.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertNotNull("no launcher activity", info);
        // The resolved component is set on the intent, so start can load the class by name.
        return start(intent.setClassName(info.activityInfo.packageName, info.activityInfo.name));
    }

    protected Activity start(Intent intent) throws Exception {
        // The class named in the component must be an Activity, or asSubclass throws
        // ClassCastException.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start, post-create and resume, and makes it
        // visible.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts the screen that the given one asked for last. */
    protected Activity next(Activity from) throws Exception {
        // getNextStartedActivity removes the intent from the queue, so each started screen is
        // taken only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(from.getClass().getSimpleName() + " started nothing", intent);
        return start(intent);
    }

    /** Waits until a service call has come back (it runs on a real thread) and its result is handled. */
    protected static void await(BooleanSupplier condition) {
        // Fifteen-second budget. Before each check the main looper is drained, so posted callbacks
        // such as onPostExecute have run.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked after the condition, so a condition that holds at the
            // deadline still passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Waits for every pill image under the given views to arrive, decoded for real (NATIVE
     * graphics): the middle of each shows the pill. None is left loading when the test ends.
     */
    protected static void awaitPills(View... roots) {
        List<ImageView> pills = new ArrayList<>();
        for (View root : roots) {
            collectPills(root, pills);
        }
        // A screen with no pill views fails here instead of passing with nothing checked.
        assertFalse(pills.isEmpty());
        for (ImageView pill : pills) {
            // Each pill gets its own 15-second budget.
            await(() -> pill.getDrawable() != null);
            Bitmap bitmap = ((BitmapDrawable) pill.getDrawable()).getBitmap();
            // The rounded corners never reach the centre. So a fully opaque centre pixel that is
            // not white shows a real decoded image.
            int middle = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
            assertEquals(255, Color.alpha(middle));
            assertNotEquals(Color.WHITE, middle);
        }
    }

    private static void collectPills(View view, List<ImageView> pills) {
        // A matching view is collected without searching its children.
        if (view.getId() == R.id.imgPillView) {
            pills.add((ImageView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectPills(((ViewGroup) view).getChildAt(i), pills);
            }
        }
    }

    /** Waits until the screen starts another one, and starts it. */
    protected Activity awaitNext(Activity from) throws Exception {
        // peekNextStartedActivity leaves the intent queued, so next can still take it.
        await(() -> shadowOf(from).peekNextStartedActivity() != null);
        return next(from);
    }

    /**
     * Sets the text directly. No key or editor-action events fire, so listeners such as
     * EmptyTextValidator do not run.
     */
    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static CharSequence errorOf(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getError();
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // performClick returns false when the view has no click listener, which fails the test.
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void menu(Activity activity, int itemId) {
        // Fails the test when the menu click is not handled.
        assertTrue(shadowOf(activity).clickMenuItem(itemId));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs the seeded account in from the launcher and sets its PIN: the main menu. */
    protected Activity logIn() throws Exception {
        Activity login = launch();
        type(login, R.id.editUsername, USERNAME);
        type(login, R.id.editPassword, PASSWORD);
        click(login, R.id.btnLogin);
        PinCreateActivity pinCreate = (PinCreateActivity) awaitNext(login);
        type(pinCreate, R.id.editPin, PIN);
        type(pinCreate, R.id.editPinRepeat, PIN);
        // The PIN is confirmed through menu item id 0, not through a button.
        menu(pinCreate, 0);
        // No await here: the main menu is expected to be started synchronously.
        return next(pinCreate);
    }
}
