package com.i2e1.swapp;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.i2e1.backend.BackendServer;
import com.i2e1.swapp.services.MyFirebaseMessagingService;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The start command (see README): runs the app under Robolectric as a phone starts it, from the manifest's
 * launcher intent with the real Application class, against the backend stand-in on this machine, follows the
 * screens that come up, prints each one's activity and visible texts and saves a PNG of each under target/screens/.
 * System properties: start.activity (a class to start instead, with start.extras "key=value,..."), and
 * start.steps: "click:TEXT" or "type:ID_NAME=TEXT" steps, separated by ';', done in order on the screens.
 * In a type step, {otp} stands for the OTP that the backend stand-in issued for the number typed before.
 * "grant:PERMISSION,..." grants runtime permissions, as the user does in the system's permission dialog.
 * A dialog in front takes the steps; "seek:ID_NAME=N" moves a seek bar to N; "push:KEY=VALUE,...|BODY" is a push
 * message that arrives (its data, and its notification's body); "notify:TEXT" taps the posted notification whose
 * title or text holds TEXT. The services that the app starts run as the system runs them.
 * Other steps are WifiRadio's (the phone's radio, see there).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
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
        List<Activity> shown = new ArrayList<>();
        Activity current = null;
        ActivityController<? extends Activity> front = null;
        Map<String, ActivityController<? extends Activity>> alive = new HashMap<>();
        Context context = RuntimeEnvironment.getApplication();
        while (intent != null && shown.size() < 20) {
            if (intent.getComponent() == null) {   // the system's own screen: the app's screen stays in front
                System.out.println("== (system) " + intent);
            } else {
                if (front != null) {   // the screen left behind stops, as the system stops it; one that finished goes
                    front.pause().stop();
                    if (front.get().isFinishing()) alive.remove(front.get().getClass().getName()).destroy();
                }
                ActivityController<? extends Activity> running = alive.get(intent.getComponent().getClassName());
                int mode = running == null ? 0 : context.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
                if (mode == ActivityInfo.LAUNCH_SINGLE_TASK || mode == ActivityInfo.LAUNCH_SINGLE_INSTANCE) {
                    front = running.restart().start().newIntent(intent).resume();   // its one instance takes the intent
                } else {
                    Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                    front = Robolectric.buildActivity(cls, intent).setup();
                    alive.put(cls.getName(), front);
                }
                current = front.get();
                shown.add(current);
                settle();
                services();
                show(current);
            }
            intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            while (intent == null && !steps.isEmpty()) {
                doStep(current, steps.remove(0));
                settle();
                services();
                show(current);
                intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
        }
        if (!steps.isEmpty()) throw new AssertionError("steps left undone: " + steps);
        return shown;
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

    /** The text of the last type step without a placeholder (the phone number), for {otp}. */
    private static String typed;

    public static void doStep(Activity activity, String step) throws Exception {
        View root = activity.getWindow().getDecorView();
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            root = ShadowDialog.getLatestDialog().getWindow().getDecorView();   // the dialog in front takes the step
        }
        if (step.startsWith("click:")) {
            View view = find(root, step.substring(6));
            if (view == null) throw new AssertionError("no view shows \"" + step.substring(6) + "\" on " + activity);
            view.performClick();
        } else if (step.startsWith("type:")) {
            String id = step.substring(5, step.indexOf('='));
            View view = root.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
            if (!(view instanceof EditText)) throw new AssertionError("no field " + id + " on " + activity);
            view.requestFocus();
            String text = step.substring(step.indexOf('=') + 1);
            if (text.contains("{otp}")) text = text.replace("{otp}", String.valueOf(BackendServer.otpFor(typed)));
            else typed = text;
            ((EditText) view).setText(text);
        } else if (step.startsWith("seek:")) {
            String id = step.substring(5, step.indexOf('='));
            ((SeekBar) root.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName())))
                    .setProgress(Integer.parseInt(step.substring(step.indexOf('=') + 1)));
        } else if (step.startsWith("grant:")) {
            Shadows.shadowOf(activity.getApplication()).grantPermissions(step.substring(6).split(","));
        } else if (step.startsWith("push:")) {
            Map<String, String> data = new HashMap<>();
            String[] parts = step.substring(5).split("\\|");
            for (String pair : parts[0].split(",")) {
                if (pair.contains("=")) data.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
            Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(
                    new RemoteMessage(data, parts.length > 1 ? new RemoteMessage.Notification(parts[1]) : null));
        } else if (step.startsWith("notify:")) {
            for (Notification posted : Shadows.shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
                if ((posted.extras.getCharSequence(Notification.EXTRA_TITLE) + " " + posted.extras.getCharSequence(Notification.EXTRA_TEXT)).contains(step.substring(7))) {
                    posted.contentIntent.send();
                    break;
                }
            }
        } else if (!com.calredor.wifi.WifiRadio.step(activity, step)) {
            throw new AssertionError("no such step: " + step);
        }
        System.out.println("-- " + step);
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && view.isShown()
                && text.equalsIgnoreCase(String.valueOf(((TextView) view).getText()).trim())) {
            View clickable = view;
            while (!clickable.isClickable() && clickable.getParent() instanceof View) {
                clickable = (View) clickable.getParent();
            }
            return clickable.isClickable() ? clickable : view;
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
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getName() + ": " + texts(root));
        if (activity.isFinishing()) {
            Intent result = Shadows.shadowOf(activity).getResultIntent();
            System.out.println("   finished, result " + Shadows.shadowOf(activity).getResultCode() + (result == null ? "" : " " + result.getExtras()));
        }
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            System.out.println("   dialog: " + texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        }
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            dir.mkdirs();
            File file = new File(dir, String.format("%02d-%s.png", ++shot, activity.getClass().getSimpleName()));
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   saved " + file);
        }
    }

    /** The visible texts under the view, in order. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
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
