package net.lormelix.qp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.SparseArray;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import net.lormelix.stubserver.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Each test: a fresh stand-in server on a free port of this machine, the app's statics as at a new start. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ApiServer server;
    protected LocationManager lm;
    private static final List<ActivityController<?>> running = new ArrayList<ActivityController<?>>();

    @Before
    public void startServer() throws Exception {
        running.clear(); // the last test's activities went with its application
        server = new ApiServer(0, "stubs/data.json");
        Global.http_protocol = "http"; // the stand-in serves plain HTTP, on this machine only
        Global.http_domain = "127.0.0.1:" + server.port();
        lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // network location on, as on a phone; Robolectric's device has only GPS on
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        restartApp();
    }

    /** The app's statics as at a new start of its process; the settings stay. */
    protected static void restartApp() {
        shadowOf(Looper.getMainLooper()).idle();
        for (ActivityController<?> c : running)
            c.pause().stop().destroy();
        running.clear();
        Global.settings = null;
        Global.isLogged = false;
        Global.authToken = null;
        Global.user_name = "";
        Global.pm_new_count = 0;
        Global.fragmentsMap = null;
        Global.listData = new HashMap<String, Object>();
        Global.msgsData = null;
        Global.placesData = null;
        Global.actualPosition = -1;
        Global.msgsChanged = false;
        Global.openMsgs = false;
        Global.ImageDownloader = null;
        Global.hLocation = null;
        Global.mainIsRunning = false;
        FCommon.fragments = new SparseArray<FCommon>();
        FCommon.taskOn = false;
    }

    /** The app's requests still under way end, and reach the app, within their own test. */
    @After
    public void stopServer() {
        for (int round = 0; round < 2; round++) { // a result may start one more request
            AtomicBoolean drained = new AtomicBoolean();
            AsyncTask.SERIAL_EXECUTOR.execute(() -> drained.set(true));
            waitFor(drained::get);
            shadowOf(Looper.getMainLooper()).idle();
        }
        server.stop();
    }

    /** How often the app asked the server for action. */
    protected int count(String action) {
        int n = 0;
        for (String a : server.requests) if (a.equals(action)) n++;
        return n;
    }

    /** Runs the main looper until cond holds (AsyncTasks and the server run on real threads). */
    protected static void waitFor(BooleanSupplier cond) {
        if (!waitFor(cond, 15000)) fail("timed out");
    }

    protected static boolean waitFor(BooleanSupplier cond, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** The next activity the app started: it must be cls. */
    protected static Intent started(Class<? extends Activity> cls) {
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return i;
    }

    /** Opens the next activity the app started, as the system would. */
    protected static <T extends Activity> T open(Class<T> cls) {
        Intent i = started(cls);
        for (ActivityController<?> c : new ArrayList<ActivityController<?>>(running))
            if (c.get().isFinishing()) { // the system ends a finished activity
                c.pause().stop().destroy();
                running.remove(c);
            }
        return run(Robolectric.buildActivity(cls, i));
    }

    /** The user starts the app from the launcher. */
    protected static ABoot launch() {
        return run(Robolectric.buildActivity(ABoot.class));
    }

    /** The controller of a running activity, to hand it what the system would. */
    protected static ActivityController<?> controllerOf(Activity a) {
        for (ActivityController<?> c : running)
            if (c.get() == a) return c;
        return null;
    }

    protected static <T extends Activity> T run(ActivityController<T> c) {
        running.add(c);
        return c.setup().get();
    }

    protected static ALogin typeLogin(ALogin login, String user, String password) {
        ((EditText) login.findViewById(R.id.etUserName)).setText(user);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        login.findViewById(R.id.bLogin).performClick();
        return login;
    }

    /** Start with no token, log in, and land on the main screen. */
    protected static AMain loginToMain(String user, String password) {
        launch();
        typeLogin(open(ALogin.class), user, password);
        open(ABoot.class);
        return open(AMain.class);
    }
}
