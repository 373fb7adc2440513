/*
 * Plays the Android system for Robolectric tests. It keeps one instance per service component,
 * delivers queued start intents to onStartCommand with rising start ids, and destroys services
 * that stopped themselves unless they are marked bound. idle() is the loop everything returns to:
 * starting, following or restarting an activity, passing time, and settling background tasks all
 * end by running it until nothing is pending. A test calls withApp first, drives activities
 * through launch and follow, and calls shutDown last.
 */
package com.pritafen.musicforstudy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The part of Android that Robolectric leaves out, for the start command and the tests: it creates
 * the service an intent names and hands it the intent, answers a bind with the service's binder,
 * destroys a service that stopped itself, runs the loopers until nothing is left to do, moves Android's
 * clock, and prepares a managed dialog each time it is shown and dismisses one that is removed
 * (robolectric.properties names {@link ManagedDialogs}).
 */
public final class AndroidHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    /**
     * Holds one live instance per component. service() creates it, and destroy() removes it, so
     * the next start gets a fresh instance.
     */
    private final Map<ComponentName, Service> services = new HashMap<>();
    /**
     * The start id last delivered to each service, which is compared with the id the service gave
     * when it stopped itself.
     */
    private final Map<ComponentName, Integer> lastStartIds = new HashMap<>();
    /**
     * Components whose binds are answered. destroy() skips them until shutDown clears this map.
     */
    private final Map<ComponentName, Boolean> bound = new HashMap<>();
    /**
     * Every activity started here, kept so that shutDown can end them and restart can find one by
     * instance.
     */
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /**
     * Shared by all services and never reset, so each delivered start gets a new id.
     */
    private int startId;

    /**
     * The app as Android runs it here: the stand-in stations up, the bound services answering their
     * binds, the media player taking any source as a two-minute track (no sound is decoded here),
     * and the device's shared storage mounted.
     */
    public AndroidHost withApp() throws IOException {
        StationServer.startAll();
        // The second argument, 0, makes preparation finish without delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registering the binds creates both services now, because their binders come from onBind.
        bindable(AudioService.class, "com.pritafen.musicforstudy.audio.action.START",
            "com.pritafen.musicforstudy.audio.action.PLAY");
        return bindable(AudioCacheService.class, "com.pritafen.musicforstudy.AudioCache.action.START");
    }

    /** Idles until the condition holds, for work on threads the host does not run; false after ten seconds. */
    public boolean idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms of real time. The condition is checked after each idle, so work that
        // lands on the main looper counts. For example, a condition that holds on the third poll
        // returns true after about 60 ms.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Idles until the background look-ups (AsyncTask's pool) are done and what they posted to the main
     * looper has run: a task's result is posted just before its thread is free; false after ten seconds.
     */
    public boolean settle() throws InterruptedException {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        boolean done = idleUntil(() -> tasks.getActiveCount() == 0);
        // Runs even after a timeout. done reports only whether the pool emptied in time.
        idle();
        return done;
    }

    /**
     * Lets the time pass on Android's clock, in steps of 100 ms with the host's work between, so that
     * the screens' timers and the player run as on a device; the app's own threads get a little real time.
     */
    public void pass(long millis) throws InterruptedException {
        // Moves time in whole steps, rounding up: pass(250) moves the clock 300 ms in three steps.
        for (long passed = 0; passed < millis; passed += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            idle();
            // Ten milliseconds of real time per step let the app's own threads make progress
            // between steps.
            Thread.sleep(10);
        }
    }

    /** Answers binds to the service with any of these actions with its binder. */
    public AndroidHost bindable(Class<? extends Service> serviceClass, String... actions) {
        ComponentName component = new ComponentName(app, serviceClass);
        Service service = service(component);
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, serviceClass);
            // onBind is called once per action, and its binder is registered for an intent of that
            // action and service class.
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, component, service.onBind(intent));
        }
        // The mark keeps idle() from destroying this service when it stops itself.
        bound.put(component, true);
        return this;
    }

    /** The running instance of the service, created on first use. */
    public <T extends Service> T service(Class<T> serviceClass) {
        return serviceClass.cast(service(new ComponentName(app, serviceClass)));
    }

    /**
     * Created through Robolectric's controller with create(), so onCreate has run before any
     * intent or bind reaches the service.
     */
    private Service service(ComponentName component) {
        Service service = services.get(component);
        if (service == null) {
            try {
                Class<? extends Service> serviceClass = Class.forName(component.getClassName()).asSubclass(Service.class);
                service = Robolectric.buildService(serviceClass).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("no service " + component, e);
            }
            services.put(component, service);
        }
        return service;
    }

    /**
     * Runs the main looper, hands started services their intents, waits for the services' worker
     * threads and destroys the services that stopped, again and again until all is idle.
     */
    public void idle() {
        // One pass can make work for another: a start can post to a looper, and a looper can stop
        // a service. So passes repeat until one finds nothing to do.
        boolean busy = true;
        while (busy) {
            busy = false;
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            // Start ids rise across all services. The last id for each component is remembered for
            // the stop check below.
            while ((intent = shadowApp.getNextStartedService()) != null) {
                busy = true;
                ComponentName component = intent.getComponent();
                startId++;
                lastStartIds.put(component, startId);
                service(component).onStartCommand(intent, 0, startId);
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Every other looper with pending messages is run to idle, and that counts as work
                // done in this pass.
                if (looper != Looper.getMainLooper() && !shadowOf(looper).isIdle()) {
                    busy = true;
                    shadowOf(looper).idle();
                }
            }
            // Stops from stopService arrive as intents. A bound or already-destroyed component
            // returns false and adds no work.
            while ((intent = shadowApp.getNextStoppedService()) != null) {
                busy |= destroy(intent.getComponent());
            }
            // The keys are copied first because destroy removes entries from the map.
            for (ComponentName component : services.keySet().toArray(new ComponentName[0])) {
                ShadowService shadow = shadowOf(services.get(component));
                // A stop counts only when its id is 0 or matches the service's last start id. For
                // example, after starts 3 and 5, stopSelf(3) keeps the service and stopSelf(5)
                // destroys it.
                int id = Math.max(shadow.getStopSelfId(), shadow.getStopSelfResultId());
                if (shadow.isStoppedBySelf() && (id == 0 || Integer.valueOf(id).equals(lastStartIds.get(component)))) {
                    busy |= destroy(component);
                }
            }
        }
    }

    /** Leaves the activity and comes back to it, as when the user switches away and returns. */
    public void restart(Activity activity) {
        for (ActivityController<? extends Activity> controller : activities) {
            if (controller.get() == activity) {
                // Only activities this host started are searched, so any other activity is left as
                // it is.
                controller.pause().stop().restart().resume();
            }
        }
        idle();
    }

    /**
     * Ends the activities it started and destroys every service still running, as when the app's
     * process ends (an activity left running keeps its receivers in the process-wide broadcast
     * manager, where the next test's broadcasts would reach it).
     */
    public void shutDown() {
        for (ActivityController<? extends Activity> activity : activities) {
            activity.pause().stop().destroy();
        }
        activities.clear();
        // Cleared after the activities end, so that destroy() accepts every service that remains.
        bound.clear();
        for (ComponentName component : services.keySet().toArray(new ComponentName[0])) {
            destroy(component);
        }
    }

    private boolean destroy(ComponentName component) {
        // Returns false for a bound or already-destroyed component, which tells idle() that
        // nothing changed.
        if (bound.containsKey(component) || !services.containsKey(component)) {
            return false;
        }
        // The id is dropped with the instance, so a later start of the same component is compared
        // afresh.
        lastStartIds.remove(component);
        services.remove(component).onDestroy();
        return true;
    }

    /** Starts the activity that the manifest names as the launcher, as Android does on a tap of its icon. */
    public Activity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // resolveActivity gives null when the manifest names no launcher, and the next line then
        // throws NullPointerException.
        ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
        main.setClassName(app, info.activityInfo.name);
        return start(main);
    }

    /** Starts the activity that the given one asked for last, or returns null when it asked for none. */
    public Activity follow(Activity from) {
        // Takes the request off the activity's queue, so a second call finds the next request, or
        // null.
        Intent next = shadowOf(from).getNextStartedActivity();
        return next == null ? null : start(next);
    }

    private Activity start(Intent intent) {
        try {
            Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() takes the activity through create, start, post-create, resume and visible
            // before the idle below.
            ActivityController<? extends Activity> activity = Robolectric.buildActivity(activityClass, intent).setup();
            activities.add(activity);
            idle();
            return activity.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no activity " + intent.getComponent(), e);
        }
    }

    /** Android prepares a managed dialog each time it shows it, and dismisses one it removes; Robolectric's activity does neither. */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            // Only a dialog that already exists is prepared here. On its first show getDialogById
            // finds nothing, and super does the rest.
            Dialog dialog = getDialogById(id);
            if (dialog != null) {
                // Called by reflection because onPrepareDialog is protected on Activity. The
                // bundle form passes args through.
                ReflectionHelpers.callInstanceMethod(Activity.class, realActivity, "onPrepareDialog",
                    ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, dialog), ClassParameter.from(Bundle.class, args));
            }
            return super.showDialog(id, args);
        }

        /** Android dismisses a managed dialog that it removes; Robolectric's activity only forgets it. */
        @Implementation
        @Override
        protected void removeDialog(int id) {
            Dialog dialog = getDialogById(id);
            if (dialog != null) {
                // Dismissed before super forgets the id, because after that the dialog could no
                // longer be found.
                dialog.dismiss();
            }
            super.removeDialog(id);
        }
    }
}
