package com.i2e1.swapp;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.google.firebase.messaging.RemoteMessage;
import com.i2e1.backend.BackendServer;
import com.i2e1.swapp.services.MyFirebaseInstanceIDService;
import com.i2e1.swapp.services.MyFirebaseMessagingService;
import com.i2e1.swapp.util.UserPrefs;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The start command (see README): runs the app under Robolectric as a phone starts it, from the manifest's
 * launcher intent with the real Application class, against the backend stand-in on this machine, follows the
 * screens that come up, prints each one's activity and visible texts and saves a PNG of each under target/screens/
 * (and of each dialog or popup over it). A started intent with no screen of the app (a picker, a web link) is
 * printed and skipped; a screen that finishes hands its result to the screen that started it, which is resumed and goes on.
 * System properties: start.activity (a class to start instead, with start.extras "key=value,..."), and
 * start.steps: steps separated by ';', done in order on the screens:
 * "click:TEXT" touches the centre of the view that shows TEXT in the newest dialog or popup, else on the screen, through
 * its window as a finger does (a list item in a dialog or popup is picked); "click:#ID_NAME" the view with that id;
 * "tap:X,Y" touches the newest dialog or popup over the screen, else the screen, at that pixel of its PNG; "type:ID_NAME=TEXT" types into a field;
 * "back" presses back; "fix:LAT,LNG" is the phone's location fix (GPS, and fused location through FusedStandIn);
 * "js:METHOD(ARG,...)" calls the shown WebView's JS bridge as its page does; "seek:ID_NAME=N" moves a seek bar
 * to N; "push:KEY=VALUE,...|BODY" is a push message that arrives (its data, and its notification's body);
 * "notify:TEXT" taps the posted notification whose title or text holds TEXT; "job:TAG" is the time of the job that
 * the app scheduled under TAG; "alarm:CLASS" is the time of the alarms that the app set for its receiver CLASS (then the
 * Wi-Fi networks that the stand-in was told of and the notifications shown before and after are printed); "home" presses home (the
 * app's screens pause and stop, the app is in the background); "token" is a push token that Firebase issues to the app
 * (then the token that the stand-in holds for the user, before and after, is printed). Other steps are WifiRadio's (the
 * phone's radio, see there). The services that the app starts run as the system runs them; a screen that
 * finished is destroyed once the next comes; a single-task screen that is open takes a new intent itself.
 * In a type step, {otp} stands for the OTP that the backend stand-in issued for the number typed before.
 * "grant:PERMISSION,..." grants runtime permissions, as the user does in the system's permission dialog.
 * "pick:PATH" answers the newest skipped intent that waits for a result (a picker) with the image file at PATH, as
 * the system's picker does (a small PNG is drawn there first if there is no such file).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = FusedStandIn.class, instrumentedPackages = "com.google.android.gms.location")
public class AppStart {

    private static BackendServer backend;

    /** Starts the backend stand-in once and points the app's server setting at it. */
    public static synchronized BackendServer backend() {
        if (backend == null) {
            backend = BackendServer.start(0);
        }
        System.setProperty("swapp.server", backend.baseUrl());
        return backend;
    }

    /** Up before the Application starts, so that the calls it makes at its start reach the stand-in too. */
    @BeforeClass
    public static void server() {
        backend();
    }

    private final File dir = new File(System.getProperty("start.screens", "target/screens"));
    private int shot;

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent;
        String name = System.getProperty("start.activity", "");
        if (name.isEmpty()) {
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        } else {
            intent = new Intent(context, Class.forName(name));
            for (String pair : System.getProperty("start.extras", "").split(",")) {
                if (pair.contains("=")) {
                    intent.putExtra(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
                }
            }
        }
        List<String> steps = new ArrayList<>();
        for (String step : System.getProperty("start.steps", "").split(";")) {
            if (!step.trim().isEmpty()) steps.add(step.trim());
        }
        run(intent, steps);
    }

    /** Follows the screens from the given intent, doing the steps; returns the activities shown, in order. */
    public static List<Activity> run(Intent intent, List<String> steps) throws Exception {
        backend();
        return new AppStart().follow(intent, new ArrayList<>(steps));
    }

    private List<Activity> follow(Intent intent, List<String> steps) throws Exception {
        services.clear();
        picker = null;
        Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();
        List<Activity> shown = new ArrayList<>(), open = new ArrayList<>();
        List<IntentForResult> started = new ArrayList<>();
        IntentForResult next = new IntentForResult(intent, -1);
        while (shown.size() < 20) {
            Activity current = open.isEmpty() ? null : open.get(open.size() - 1);
            if (next != null && next.intent.getComponent() == null) {
                System.out.println("-> " + next.intent + " (no screen of the app, skipped)");
                if (next.requestCode >= 0) picker = next;
            } else if (next != null) {
                finished(open, started, controllers);
                Class<?> cls = Class.forName(next.intent.getComponent().getClassName());
                Activity task = null;
                for (Activity activity : open) if (activity.getClass() == cls) task = activity;
                int mode = task == null ? 0 : RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(next.intent.getComponent(), 0).launchMode;
                if (task != null && (mode == ActivityInfo.LAUNCH_SINGLE_TASK || mode == ActivityInfo.LAUNCH_SINGLE_INSTANCE)) {
                    current = controllers.get(task).pause().stop().restart().start().newIntent(next.intent).resume().get();   // its one instance takes it
                } else {
                    ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls.asSubclass(Activity.class), next.intent).setup();
                    current = controller.get();
                    controllers.put(current, controller);
                    open.add(current);
                    started.add(next);
                }
                shown.add(current);
                settle();
                services();
                show(current);
            } else if (current != null && current.isFinishing() && open.size() > 1) {
                current.getWindowManager().removeViewImmediate(current.getWindow().getDecorView());
                ShadowActivity finished = Shadows.shadowOf(open.remove(open.size() - 1));
                IntentForResult done = started.remove(started.size() - 1);
                current = open.get(open.size() - 1);
                if (done.requestCode >= 0) {
                    System.out.println("<- result " + finished.getResultCode() + " " + finished.getResultIntent());
                    Shadows.shadowOf(current).receiveResult(done.intent, finished.getResultCode(), finished.getResultIntent());
                }
                controllers.get(current).pause().resume();   // back in front, resumed as the system does (which ends the scene transition it left by)
                settle();
                services();
                show(current);
            } else if (current != null && !steps.isEmpty()) {
                doStep(current, steps.remove(0));
                // a screen that the step finished goes as soon as the screen of the app that it started is up, before later events reach it
                Intent starting = Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
                if (starting != null && starting.getComponent() != null) finished(open, started, controllers);
                settle();
                services();
                show(current);
            } else {
                break;
            }
            next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() == null ? null
                    : Shadows.shadowOf(current).getNextStartedActivityForResult();
        }
        if (!steps.isEmpty()) throw new AssertionError("steps left undone: " + steps);
        return shown;
    }

    /** The finished screens go. */
    private static void finished(List<Activity> open, List<IntentForResult> started, Map<Activity, ActivityController<? extends Activity>> controllers) {
        for (int i = open.size() - 1; i >= 0; i--) {
            if (open.get(i).isFinishing()) {
                controllers.remove(open.remove(i)).pause().stop().destroy();
                started.remove(i);
            }
        }
    }

    /** Runs the main looper for 20 s of the app's time, giving replies from the backend real time to come. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(25);
        }
    }

    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    /** Runs the services that the app started, as the system does: each created once, then given each start. */
    public static void services() throws Exception {
        for (Intent start; (start = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            String name = start.getComponent().getClassName();
            System.out.println("-> " + name + " " + start.getAction());
            if (!services.containsKey(name)) {
                services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), start).create());
            }
            services.get(name).withIntent(start).startCommand(0, services.size());
        }
    }

    /** The newest skipped intent that waits for a result (a picker), for the pick step. */
    private static IntentForResult picker;

    /** The text of the last type step without a placeholder (the phone number), for {otp}. */
    private static String typed;

    public static void doStep(Activity activity, String step) throws Exception {
        View root = activity.getWindow().getDecorView();
        if (step.startsWith("click:#")) {
            View view = byId(activity, root, step.substring(7));
            if (view == null) throw new AssertionError("no view " + step.substring(7) + " on " + activity);
            touch(view);
        } else if (step.startsWith("click:")) {
            View view = null;
            List<View> windows = windows(activity);
            for (int i = windows.size() - 1; i >= 0 && view == null; i--) view = find(windows.get(i), step.substring(6));
            if (view == null) throw new AssertionError("no view shows \"" + step.substring(6) + "\" on " + activity);
            View item = view;   // a list item picked in a dialog or popup
            while (item.getParent() instanceof View && !(item.getParent() instanceof AdapterView)) item = (View) item.getParent();
            if (item.getParent() instanceof AdapterView && view.getRootView() != root) {
                AdapterView<?> list = (AdapterView<?>) item.getParent();
                list.performItemClick(item, list.getPositionForView(item), list.getItemIdAtPosition(list.getPositionForView(item)));
            } else {
                touch(view);
            }
        } else if (step.startsWith("tap:")) {
            String[] at = step.substring(4).split(",");
            List<View> windows = windows(activity);   // the newest dialog or popup over the screen, else the screen
            touch(windows.get(windows.size() - 1), Integer.parseInt(at[0]), Integer.parseInt(at[1]));
        } else if (step.equals("back")) {
            activity.onBackPressed();
        } else if (step.startsWith("type:")) {
            String id = step.substring(5, step.indexOf('='));
            View view = byId(activity, root, id);
            if (!(view instanceof EditText)) throw new AssertionError("no field " + id + " on " + activity);
            view.requestFocus();
            String text = step.substring(step.indexOf('=') + 1);
            if (text.contains("{otp}")) text = text.replace("{otp}", String.valueOf(BackendServer.otpFor(typed)));
            else typed = text;
            ((EditText) view).setText(text);
        } else if (step.startsWith("grant:")) {
            Shadows.shadowOf(activity.getApplication()).grantPermissions(step.substring(6).split(","));
        } else if (step.startsWith("fix:")) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(Double.parseDouble(step.substring(4, step.indexOf(','))));
            fix.setLongitude(Double.parseDouble(step.substring(step.indexOf(',') + 1)));
            fix.setTime(System.currentTimeMillis());
            ShadowLocationManager gps = Shadows.shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
            gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
            gps.simulateLocation(fix);
        } else if (step.startsWith("seek:")) {
            for (View window : windows(activity)) {
                View bar = byId(activity, window, step.substring(5, step.indexOf('=')));
                if (bar instanceof SeekBar) ((SeekBar) bar).setProgress(Integer.parseInt(step.substring(step.indexOf('=') + 1)));
            }
        } else if (step.startsWith("push:")) {
            Map<String, String> data = new HashMap<>();
            String[] parts = step.substring(5).split("\\|");
            for (String pair : parts[0].split(",")) {
                if (pair.contains("=")) data.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
            Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(
                    new RemoteMessage(data, parts.length > 1 ? new RemoteMessage.Notification(parts[1]) : null));
        } else if (step.startsWith("job:")) {
            if (!FirebaseJobDispatcher.run(activity, step.substring(4))) throw new AssertionError("no job " + step.substring(4) + " scheduled");
        } else if (step.startsWith("alarm:")) {
            ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
            boolean fired = false;
            List<String> before = notifications(activity);
            for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
                if (alarm.operation != null && Shadows.shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().endsWith("." + step.substring(6))) {
                    alarms.fireAlarm(alarm);
                    fired = true;
                }
            }
            if (!fired) throw new AssertionError("no alarm set for " + step.substring(6));
            settle();
            System.out.println("   Wi-Fi networks the stand-in was told of: " + backend().reportedHotspots() + "; notifications: " + before + " -> " + notifications(activity));
        } else if (step.equals("home")) {
            for (Activity open : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
                InstrumentationRegistry.getInstrumentation().callActivityOnPause(open);
                InstrumentationRegistry.getInstrumentation().callActivityOnStop(open);
            }
        } else if (step.equals("token")) {
            String mobile = UserPrefs.getInstance(activity).getPhoneNumber(), before = backend().fcmIdFor(mobile);
            Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onTokenRefresh();
            settle();
            System.out.println("   the stand-in's push token for " + mobile + ": " + before + " -> " + backend().fcmIdFor(mobile));
        } else if (step.startsWith("notify:")) {
            for (Notification posted : Shadows.shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
                if (label(posted).contains(step.substring(7))) {
                    posted.contentIntent.send();
                    break;
                }
            }
        } else if (step.startsWith("js:")) {
            String name = step.substring(3, step.indexOf('(')), args = step.substring(step.indexOf('(') + 1, step.length() - 1);
            Object bridge = Shadows.shadowOf(webView(root)).getJavascriptInterface("Android");
            int count = args.isEmpty() ? 0 : args.split(",").length;
            Method method = null;   // the overload with the most parameters that the text fills; the last takes the rest
            for (Method each : bridge.getClass().getMethods()) {
                if (each.getName().equals(name) && each.getParameterTypes().length <= count && (count == 0) == (each.getParameterTypes().length == 0)
                        && (method == null || each.getParameterTypes().length > method.getParameterTypes().length)) method = each;
            }
            if (method == null) throw new AssertionError("no bridge method " + name + " for " + args);
            method.setAccessible(true);   // the bridge's class may be private to the screen
            Class<?>[] types = method.getParameterTypes();
            Object[] values = types.length == 0 ? new Object[0] : java.util.Arrays.copyOf(args.split(",", types.length), types.length, Object[].class);
            for (int i = 0; i < types.length; i++) {
                if (types[i].isPrimitive()) values[i] = MethodType.methodType(types[i]).wrap().returnType().getMethod("valueOf", String.class).invoke(null, values[i]);
            }
            method.invoke(bridge, values);
        } else if (step.startsWith("pick:")) {
            File image = new File(step.substring(5));
            if (!image.exists()) {   // a small picture of a shop front
                Bitmap bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                canvas.drawColor(Color.rgb(0, 121, 107));
                Paint paint = new Paint();
                paint.setColor(Color.WHITE);
                paint.setTextSize(24);
                canvas.drawText("SHOP", 16, 56, paint);
                image.getAbsoluteFile().getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(image)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            }
            if (picker == null) throw new AssertionError("no picker waits for " + image);
            Shadows.shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image.getAbsoluteFile())));
            picker = null;
        } else if (!com.calredor.wifi.WifiRadio.step(activity, step)) {
            throw new AssertionError("no such step: " + step);
        }
        System.out.println("-- " + step);
    }

    /** The title and text of each notification shown. */
    private static List<String> notifications(Activity activity) {
        List<String> shown = new ArrayList<>();
        for (Notification posted : Shadows.shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            shown.add(label(posted));
        }
        return shown;
    }

    /** A notification's title and text. */
    private static String label(Notification posted) {
        return posted.extras.getCharSequence(Notification.EXTRA_TITLE) + " " + posted.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    /** A finger's touch at the centre of the view, through its window. */
    public static void touch(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        touch(view.getRootView(), at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2);
    }

    /** A finger's touch at the pixel (x, y) of the window. */
    private static void touch(View root, int x, int y) {
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The activity's window, then the dialogs and popups that it shows, newest last. */
    private static List<View> windows(Activity activity) throws Exception {
        List<View> all = ReflectionHelpers.getField(ReflectionHelpers.callStaticMethod(Class.forName("android.view.WindowManagerGlobal"), "getInstance"), "mViews");
        View root = activity.getWindow().getDecorView();
        List<View> windows = new ArrayList<>();
        windows.add(root);
        for (View view : all) {
            Context context = view.getContext();
            while (context instanceof ContextWrapper && context != activity) context = ((ContextWrapper) context).getBaseContext();
            if (view != root && view.isShown() && context == activity) windows.add(view);
        }
        return windows;
    }

    /** The view under root with the app's id of that name. */
    private static View byId(Activity activity, View root, String name) {
        return root.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    public static WebView webView(View view) {
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return view instanceof WebView ? (WebView) view : null;
    }

    /** The visible texts under the view, in order. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && view.isShown()
                && text.equalsIgnoreCase(String.valueOf(((TextView) view).getText()).trim())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void show(Activity activity) throws Exception {
        for (View root : windows(activity)) {
            List<String> texts = texts(root);
            boolean screen = root == activity.getWindow().getDecorView();
            System.out.println((screen ? "== " + activity.getClass().getName() : "   over it, a window") + ": " + texts);
            if (root.getWidth() > 0 && root.getHeight() > 0) {
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                dir.mkdirs();
                File file = new File(dir, String.format("%02d-%s%s.png", ++shot, activity.getClass().getSimpleName(), screen ? "" : "-window"));
                try (FileOutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("   saved " + file);
            }
        }
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text == null || text.length() == 0) text = ((TextView) view).getHint();
            if (text != null && text.toString().trim().length() > 0) texts.add(text.toString().trim());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
