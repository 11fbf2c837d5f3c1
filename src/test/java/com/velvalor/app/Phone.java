/*
 * Drives the app's activities and started services through Robolectric as the system would, and
 * acts as the user on them. Each public action changes the shadowed framework state and then calls
 * settle, which advances the main looper in 50 ms steps. After every step, calm waits for
 * UnionServerThread threads to end, and route applies what happened: it closes finishing
 * activities, opens newly started ones onto the stack, destroys self-stopped services and resumes
 * the front screen. The Screen list is the back stack, services maps class names to controllers,
 * and outside collects intents aimed outside the app's package. launch must run first, since it
 * installs the service hooks; top, front and most actions assume a non-empty stack.
 */
package com.velvalor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityThread;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velvalor.app.web.UnionServerThread;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The phone's screen and touch, played by Robolectric: it runs the activities the app starts as
 * the system would (a back stack, results, CLEAR_TOP), lets time pass, taps and types, and shows
 * what is on the screen. Intents for other apps are kept in {@link #outside}.
 */
public class Phone {
    /**
     * The slice of phone time used by settle and the pause after a single user action; settle(120)
     * runs steps at t = 0, 50 and 100, so 150 ms pass and ms is rounded up to a multiple of this.
     */
    private static final long STEP_MS = 50;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Back stack, bottom first: the last Screen is the one in front and is what top returns.
     */
    private final List<Screen> stack = new ArrayList<>();
    /**
     * Started services by class name, in start order; its keys are what running publishes to
     * ActivityManager.
     */
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * Service lifecycle calls are posted here rather than run inside the recording hook, so they
     * run on a later looper idle, after the startService or stopService call that caused them has
     * returned.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One counter for the start ids passed to onStartCommand across all services: the first start
     * of any service gets 1, the next start of any service gets 2.
     */
    private int startId;
    /**
     * True while the app is in the background; routeOnce does not resume the front screen until
     * reopen or an in-app open clears it.
     */
    private boolean home;
    public final List<Intent> outside = new ArrayList<>();
    /**
     * The front activity and request code at the time of the latest outside intent; answer returns
     * a result to this activity only when the code is not negative, -1 meaning it was started
     * without one.
     */
    private Activity outsideRequester;
    private int outsideRequestCode = -1;

    /**
     * One back-stack entry: the controller, plus the intent and request code that close uses to
     * return a result to the entry below, plus the flags that keep pause, stop and restart from
     * being repeated.
     */
    private static class Screen {
        ActivityController<? extends Activity> controller;
        Intent intent;
        int requestCode;
        boolean paused;
        boolean stopped;
    }

    /** Opens the launcher activity and lets it settle. The user touches the screen: touch mode. */
    public Activity launch() {
        // Touch mode is set before any activity is created. The hooks are installed before open
        // because watch replaces the shadow's recorded lists, so services started by the launcher
        // activity's onCreate are already hosted.
        Instrumentation instrumentation = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
        instrumentation.setInTouchMode(true);
        hostServices(Shadow.extract(instrumentation));
        // The launcher intent is opened with request code -1, so it returns no result;
        // settle(2000) then runs 40 steps for the start-up screens to route.
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
        settle(2000);
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** The dialog in front of the activity, or null. */
    public Dialog dialog() {
        // Walks the recorded dialogs from the latest back, so a newer showing dialog wins over an
        // older one; dismissed dialogs stay in the list and are skipped by isShowing.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** Lets ms of phone time pass; requests to the server are waited for in real time. */
    public void settle(long ms) {
        // Time moves in STEP_MS slices with calm between them, so a server reply that arrives in
        // real time is handled before more phone time passes, instead of timers for the whole span
        // firing first.
        for (long t = 0; t < ms; t += STEP_MS) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            calm();
        }
        // This final calm is the only one when ms is 0 or less, and it picks up work posted during
        // the last step.
        calm();
    }

    /**
     * Repeats until a pass finds no live UnionServerThread: it joins each such thread for up to 10
     * seconds, then runs the main looper's due tasks and routes, since those may start new server
     * threads.
     */
    private void calm() {
        boolean busy;
        do {
            busy = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread instanceof UnionServerThread && thread.isAlive()) {
                    busy = true;
                    try {
                        thread.join(10000);
                    } catch (InterruptedException e) {
                        // An interrupted wait ends the action with an unchecked exception instead
                        // of carrying on while a request is still running.
                        throw new IllegalStateException(e);
                    }
                }
            }
            // Runs only tasks already due; it does not advance the clock.
            shadowOf(Looper.getMainLooper()).idle();
            route();
        } while (busy);
    }

    /** Until nothing changes: finished activities leave, started ones open, the front one resumes. */
    private void route() {
        boolean changed = true;
        while (changed) {
            changed = routeOnce();
        }
    }

    /**
     * One pass of the system's bookkeeping, returning whether anything moved so route repeats it.
     * For example, an activity that finishes itself while resuming makes this pass report a
     * change, and the next pass closes it and resumes the one below.
     */
    private boolean routeOnce() {
        boolean changed = false;
        // Scanned from the top down, so removing index i leaves the lower indices valid; close
        // hands each finishing screen's result to the entry beneath it.
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).controller.get().isFinishing()) {
                close(i);
                changed = true;
            }
        }
        Intent intent;
        // Started activities are opened in the order they were recorded; the front activity's next
        // for-result record supplies the request code, or -1 when it has none.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            changed = true;
            int requestCode = -1;
            if (!stack.isEmpty()) {
                ShadowActivity.IntentForResult forResult = shadowOf(top()).getNextStartedActivityForResult();
                requestCode = forResult == null ? -1 : forResult.requestCode;
            }
            open(intent, requestCode);
        }
        // Iterates over a copy of the keys because entries are removed inside the loop.
        for (String name : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                services.remove(name).destroy();
                running();
            }
        }
        // The front screen resumes only when the app is not at home. A screen stopped by home is
        // restarted first, while one only paused by a screen above it resumes directly.
        if (!home && !stack.isEmpty() && stack.get(stack.size() - 1).paused) {
            Screen front = stack.get(stack.size() - 1);
            if (front.stopped) {
                front.controller.restart();
            }
            front.paused = front.stopped = false;
            front.controller.resume();
            changed = true;
        }
        return changed;
    }

    /**
     * The system's part for started services, which Robolectric only records: a started service
     * is created and started, a stopped one destroyed, and ActivityManager lists the running ones
     * at once, as the system does.
     */
    private void hostServices(ShadowInstrumentation instrumentation) {
        // On the first start of a class, the service is built, recorded and listed at once, and
        // create is posted before startCommand so onCreate precedes the first onStartCommand. A
        // repeated start of the same class posts only another startCommand, with the next id.
        watch(instrumentation, "startedServices", intent -> {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                try {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(name, service);
                running();
                // service is reassigned above, so effectively final copies are taken for the
                // posted lambdas.
                ServiceController<? extends Service> created = service;
                main.post(created::create);
            }
            ServiceController<? extends Service> started = service;
            int id = ++startId;
            main.post(() -> started.withIntent(intent).startCommand(0, id));
        });
        // A stop removes the service and refreshes the list at once, then posts destroy; stopping
        // a class that is not running only refreshes the list.
        watch(instrumentation, "stoppedServices", intent -> {
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            running();
            if (service != null) {
                main.post(service::destroy);
            }
        });
    }

    /**
     * Replaces the private list in which the shadow records intents with one whose add also calls
     * onAdd, so each start or stop is seen when it is recorded. The new list starts empty, and a
     * missing field ends in IllegalStateException.
     */
    private static void watch(ShadowInstrumentation instrumentation, String list, Consumer<Intent> onAdd) {
        try {
            Field field = ShadowInstrumentation.class.getDeclaredField(list);
            field.setAccessible(true);
            field.set(instrumentation, new ArrayList<Intent.FilterComparison>() {
                @Override
                public boolean add(Intent.FilterComparison intent) {
                    onAdd.accept(intent.getIntent());
                    // The intent is still recorded after the callback, so the shadow's own queries
                    // keep seeing it.
                    return super.add(intent);
                }
            });
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Rebuilds ActivityManager's running services from the map, each one marked started and in
     * start order, so the app sees a start or stop before the service is created or destroyed.
     */
    private void running() {
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (String name : services.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app.getPackageName(), name);
            info.started = true;
            running.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
    }

    public Service service(String className) {
        // Null when the class was never started or has been stopped or destroyed.
        return services.containsKey(className) ? services.get(className).get() : null;
    }

    /**
     * The user's answer to the system screen the app last asked for a result: to let the app
     * ignore battery optimisations, or to turn Bluetooth on.
     */
    public void answer(boolean yes) {
        // Answers the latest outside intent, which must exist. A yes to the battery or Bluetooth
        // request first sets that state in the shadowed system service, so the app sees it when it
        // handles the result.
        Intent asked = outside.get(outside.size() - 1);
        if (yes && Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(asked.getAction())) {
            shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        }
        if (yes && BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(asked.getAction())) {
            shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        }
        // Only an intent started for a result gets one: RESULT_OK for yes, RESULT_CANCELED for no,
        // with no data.
        if (outsideRequestCode >= 0) {
            shadowOf(outsideRequester).receiveResult(asked, yes ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        }
        settle(STEP_MS);
    }

    /** The home key: the system tells the app, and the app goes to the background. */
    public void home() {
        // The broadcast carries reason homekey, and it goes out before the front screen is paused
        // and stopped.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        Screen front = stack.get(stack.size() - 1);
        // A screen already paused by open is not paused twice; setting home keeps routeOnce from
        // resuming it.
        if (!front.paused) {
            front.controller.pause();
        }
        front.controller.stop();
        front.paused = front.stopped = home = true;
        settle(STEP_MS);
    }

    /** Back to the app from the home screen. */
    public void reopen() {
        home = false;
        settle(STEP_MS);
    }

    /** Readings of the accelerometer: force on the x axis, alternating in sign, and gravity on z. */
    public void shake(float force, int readings) {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Even indices are positive, so force 15 with 4 readings gives 15, -15, 15, -15.
        // settle(20) runs one full 50 ms step, so readings and their timestamps are 50 ms apart.
        for (int i = 0; i < readings; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[]{i % 2 == 0 ? force : -force, 0, 9.81f})
                    .setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
            settle(20);
        }
    }

    private int indexOf(String className) {
        // Searched from the top, so a class on the stack twice matches its most recent instance;
        // -1 when absent.
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).controller.get().getClass().getName().equals(className)) {
                return i;
            }
        }
        return -1;
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent, int requestCode) {
        // Intents with no component or another package are kept in outside with the current top
        // and request code for answer; nothing is pushed onto the stack.
        if (intent.getComponent() == null || !app.getPackageName().equals(intent.getComponent().getPackageName())) {
            System.out.println("[phone] for another app: " + intent);
            outside.add(intent);
            outsideRequester = top();
            outsideRequestCode = requestCode;
            return;
        }
        // Opening one of the app's screens brings the app back from home.
        home = false;
        String className = intent.getComponent().getClassName();
        int at = indexOf(className);
        // With stack A B C, opening A with CLEAR_TOP closes C, then B. With SINGLE_TOP as well,
        // the existing A gets onNewIntent and stays; otherwise A is closed too and a new A is
        // built below.
        if (at >= 0 && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            while (stack.size() > at + 1) {
                close(stack.size() - 1);
            }
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                Screen screen = stack.get(at);
                screen.controller.newIntent(intent);
                return;
            }
            close(at);
        }
        // The current front gets onPause before the new activity's onCreate, and it is not
        // stopped, so it stays paused until routeOnce resumes it.
        if (!stack.isEmpty() && !stack.get(stack.size() - 1).paused) {
            stack.get(stack.size() - 1).paused = true;
            stack.get(stack.size() - 1).controller.pause();
        }
        Screen screen = new Screen();
        screen.intent = intent;
        screen.requestCode = requestCode;
        try {
            screen.controller = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(className), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        stack.add(screen);
        // setup takes the new activity through create, start, resume and visible.
        screen.controller.setup();
    }

    private void close(int index) {
        Screen screen = stack.remove(index);
        Activity activity = screen.controller.get();
        // A result goes back only when the entry was opened for one and an entry lies below it,
        // and it is delivered before the closing activity is paused.
        if (screen.requestCode >= 0 && index > 0) {
            shadowOf(stack.get(index - 1).controller.get()).receiveResult(screen.intent,
                    shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        }
        if (!screen.paused) {
            screen.controller.pause();
        }
        screen.controller.stop().destroy();
    }

    private View front() {
        Dialog dialog = dialog();
        // The front view is the showing dialog's window when there is one, so taps and lookups
        // cannot reach the activity behind an open dialog.
        return dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    /** The view in front with this id name, or else the label (not a field) with this text. */
    public View find(String idOrText) {
        // getIdentifier returns 0 for an unknown name, so the app's ids are tried first and then
        // the android package. With no such id, or no view with it in front, the text search runs
        // on the same front view.
        int id = app.getResources().getIdentifier(idOrText, "id", app.getPackageName());
        if (id == 0) {
            id = app.getResources().getIdentifier(idOrText, "id", "android");
        }
        View view = id == 0 ? null : front().findViewById(id);
        return view != null ? view : findText(front(), idOrText);
    }

    /**
     * Depth first in child order, returning the first shown non-editable TextView whose whole text
     * equals text; editable fields are skipped so typed input never matches as a label.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && !(view instanceof EditText) && view.isShown()
                && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public void tap(String idOrText) {
        View view = find(idOrText);
        if (view == null) {
            throw new IllegalArgumentException("nothing to tap: " + idOrText);
        }
        // The touch goes to the innermost clickable view; in a list without one, to the row.
        View target = view;
        // Climbing stops at a clickable ancestor, at the root, or at a child of an AdapterView,
        // since a list row is clicked through its list.
        while (!target.isClickable() && target.getParent() instanceof View && !(target.getParent() instanceof AdapterView)) {
            target = (View) target.getParent();
        }
        // Only a non-clickable child of an AdapterView gets performItemClick with its position and
        // id, which reaches the list's item listener.
        if (!target.isClickable() && target.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) target.getParent();
            int position = list.getPositionForView(target);
            list.performItemClick(target, position, list.getItemIdAtPosition(position));
        } else {
            target.performClick();
        }
        settle(STEP_MS);
    }

    /** Drags a finger over a view, from its middle, dy pixels down (negative: up). */
    public void swipe(String id, int dy) {
        View view = find(id);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The finger starts at the view's centre in window coordinates; the events go to the top
        // activity, even when a dialog is showing.
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long start = SystemClock.uptimeMillis();
        top().dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves, each a tenth of dy further: with dy -500 they reach -50, -100 and so on to
        // -500. settle(16) runs one 50 ms step, so the moves are 50 ms apart.
        for (int step = 1; step <= 10; step++) {
            settle(16);
            top().dispatchTouchEvent(MotionEvent.obtain(start, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + dy * step / 10f, 0));
        }
        top().dispatchTouchEvent(MotionEvent.obtain(start, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + dy, 0));
        // The longer settle lets whatever the gesture started run before the next action.
        settle(1000);
    }

    /** Moves a seek bar to a value. */
    public void slide(String id, int value) {
        ((SeekBar) find(id)).setProgress(value);
        // setProgress reports the change to the listener as not coming from the user.
        settle(STEP_MS);
    }

    public void type(String id, String text) {
        ((TextView) find(id)).setText(text);
        // setText replaces the whole text without key events, and then the text watchers run.
        settle(STEP_MS);
    }

    public void back() {
        // Back goes to a showing dialog before the activity.
        Dialog dialog = dialog();
        if (dialog != null) {
            dialog.onBackPressed();
        } else {
            top().onBackPressed();
        }
        settle(STEP_MS);
    }

    /**
     * Hands a push message to the app as the push host does: the service that handles
     * com.google.firebase.MESSAGING_EVENT is started with the data as extras.
     */
    @SuppressWarnings("unchecked")
    public void push(Map<String, String> data) throws Exception {
        // The data become string extras, and the first service in the package that resolves the
        // action handles it.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        for (Map.Entry<String, String> e : data.entrySet()) {
            intent.putExtra(e.getKey(), e.getValue());
        }
        ResolveInfo handler = app.getPackageManager().queryIntentServices(intent, 0).get(0);
        intent.setClassName(app, handler.serviceInfo.name);
        // Built outside the services map and started once with id 1; it is polled every 10 ms, up
        // to 500 times (about 5 seconds), to stop itself before being destroyed.
        ServiceController<? extends Service> service = Robolectric.buildService(
                (Class<? extends Service>) Class.forName(handler.serviceInfo.name), intent).create().startCommand(0, 1);
        for (int i = 0; i < 500 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
            Thread.sleep(10);
        }
        service.destroy();
        settle(STEP_MS);
    }

    /** The notifications the app has posted, latest first. */
    public List<Notification> notifications() {
        List<Notification> all = new ArrayList<>(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications());
        // The shadow lists notifications in posting order, so reversing it puts the latest first.
        Collections.reverse(all);
        return all;
    }

    /** Taps the latest notification. */
    public void openNotification() throws PendingIntent.CanceledException {
        // Sending the content intent records whatever it starts, and settle then routes it like
        // any start.
        notifications().get(0).contentIntent.send();
        settle(STEP_MS);
    }

    /** The text of a view in front, by its id name. */
    public String text(String id) {
        // Throws ClassCastException if the found view is not a TextView, and NullPointerException
        // if nothing is found.
        return ((TextView) find(id)).getText().toString();
    }

    /** The visible texts of the dialog in front, one line each; "" without a dialog. */
    public String dialogText() {
        StringBuilder out = new StringBuilder();
        Dialog dialog = dialog();
        if (dialog != null) {
            texts(dialog.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    /** The visible texts of the activity and of the dialog in front, one line each. */
    public String screen() {
        StringBuilder out = new StringBuilder("=== " + top().getClass().getSimpleName() + " ===\n");
        texts(top().getWindow().getDecorView(), out);
        Dialog dialog = dialog();
        if (dialog != null) {
            out.append("--- dialog ---\n");
            texts(dialog.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    private void texts(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // A checked box with id name agree and text Yes prints as [agree] [x] Yes. Empty text
            // falls back to the hint in parentheses, and a view with neither prints nothing.
            String name = view.getId() > 0 ? "[" + app.getResources().getResourceEntryName(view.getId()) + "] " : "";
            if (view instanceof CompoundButton) {
                name += ((CompoundButton) view).isChecked() ? "[x] " : "[ ] ";
            }
            if (textView.getText().length() > 0) {
                out.append(name).append(textView.getText()).append('\n');
            } else if (textView.getHint() != null) {
                out.append(name).append('(').append(textView.getHint()).append(")\n");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Draws the screen, and the dialog in front over it, into a PNG file, with animations ended. */
    public void picture(File file) throws IOException {
        View decor = top().getWindow().getDecorView();
        // Drawables jump to their end state so running transitions are drawn finished; both sizes
        // are at least 1 because createBitmap rejects zero sizes, which an unlaid-out window has.
        decor.jumpDrawablesToCurrentState();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog dialog = dialog();
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            window.jumpDrawablesToCurrentState();
            // The dialog is drawn over a colour wash and centred: a 900 by 600 dialog on a 1080 by
            // 1920 screen is moved by 90 and 660.
            canvas.drawColor(0x80000000);
            canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        // Missing folders are created so the first picture can be written.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
