// Stand-in for the Android device, which is not rebuilt: Robolectric hosts the app. This class
// starts the manifest's launcher activity, runs the services that the app starts and binds (one
// instance per service), runs managed dialogs as a device does, lets the main looper run and prints
// what the screen shows.
package com.evlerel.kuamieugene.host;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.Services.class, Host.Dialogs.class})
public class Host {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Host.class);
        for (org.junit.runner.notification.Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        Activity activity = launch().get();
        print(activity);
    }

    /** Starts the launcher activity through create, start and resume, then lets it settle. */
    public static ActivityController<? extends Activity> launch() {
        return launch(null);
    }

    /** As launch(), with extras added to the launching intent. */
    @SuppressWarnings("unchecked")
    public static ActivityController<? extends Activity> launch(android.os.Bundle extras) {
        Application application = RuntimeEnvironment.getApplication();
        Intent intent = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        ActivityController<? extends Activity> controller;
        // As on a device, the services get what the launch started only once the launch is done.
        Services.held = new java.util.ArrayList<>();
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            controller = Robolectric.buildActivity(type, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            java.util.List<Intent> held = Services.held;
            Services.held = null;
            for (Intent started : held) {
                Services.deliver(started);
            }
        }
        settle();
        return controller;
    }

    /** Runs the main looper until it and the app's own threads have been quiet for a while. */
    public static void settle() {
        int quiet = 0;
        long deadline = System.currentTimeMillis() + 10000;
        while (quiet < 10 && System.currentTimeMillis() < deadline) {
            boolean idle = shadowOf(Looper.getMainLooper()).isIdle() && !appThreadsBusy();
            shadowOf(Looper.getMainLooper()).idle();
            quiet = idle ? quiet + 1 : 0;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Runs the main looper until done holds, for ten seconds at most, without waiting for the
     * app's threads to be quiet; whether it holds.
     */
    public static boolean await(java.util.function.BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return done.getAsBoolean();
    }

    /** True while another thread runs the app's code. */
    private static boolean appThreadsBusy() {
        String prefix = RuntimeEnvironment.getApplication().getPackageName() + ".";
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() != Thread.currentThread() && thread.getKey().getState() == Thread.State.RUNNABLE) {
                for (StackTraceElement frame : thread.getValue()) {
                    if (frame.getClassName().startsWith(prefix)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** The running instance of a service, or null when the app has not started or bound it. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> type) {
        ServiceController<?> controller = Services.running.get(type.getName());
        return controller == null ? null : (T) controller.get();
    }

    static void print(Activity activity) {
        System.out.println("Title: " + activity.getTitle());
        RecyclerView list = (RecyclerView) activity.findViewById(activity.getResources().getIdentifier("recycler", "id", activity.getPackageName()));
        RecyclerView.Adapter adapter = list.getAdapter();
        int count = adapter == null ? 0 : adapter.getItemCount();
        System.out.println("Tracks: " + count);
        for (int i = 0; i < count; i++) {
            RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(list, 0);
            adapter.onBindViewHolder(holder, i);
            System.out.println("  " + (i + 1) + ". " + texts(holder.itemView));
        }
        System.out.println("Controls:");
        for (String name : new String[]{"track_title", "time_current", "seekbar", "time_total", "indicator_shuffle",
                "prev", "play", "pause", "stop", "next", "indicator_repeat"}) {
            View view = activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
            String state = view.getVisibility() == View.VISIBLE ? (view.isEnabled() ? "shown" : "disabled") : "hidden";
            if (view instanceof TextView) {
                state += " \"" + ((TextView) view).getText() + "\"";
            } else if (view instanceof SeekBar) {
                state += " " + ((SeekBar) view).getProgress() + "/" + ((SeekBar) view).getMax();
            }
            System.out.println("  " + name + ": " + state);
        }
    }

    /** The texts a view shows, joined with " | ". */
    public static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder builder = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = texts(((ViewGroup) view).getChildAt(i));
                if (text.length() > 0) {
                    builder.append(builder.length() > 0 ? " | " : "").append(text);
                }
            }
        }
        return builder.toString();
    }

    /**
     * The system's part: a started service gets onStartCommand on the main thread, a bound one
     * hands the binder of its running instance to the connection.
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class Services extends ShadowContextImpl {
        /**
         * Instances stay here until the application changes: stopService and unbindService neither
         * remove them nor call onDestroy, unlike Android, which destroys a service once it is
         * stopped and no longer bound.
         */
        static final Map<String, ServiceController<?>> running = new HashMap<>();
        private static Application application;
        /**
         * One counter serves every service and keeps rising after a change of application, whereas
         * Android numbers the start requests of each service instance on its own, from 1.
         */
        private static int startId;
        /** Intents started while the screen launches, delivered once it is up. */
        static java.util.List<Intent> held;

        private static ServiceController<?> controller(Intent intent) {
            Application current = RuntimeEnvironment.getApplication();
            if (application != current) {
                application = current;
                running.clear();
            }
            ComponentName component = intent.getComponent();
            if (component == null || !current.getPackageName().equals(component.getPackageName())) {
                return null;
            }
            ServiceController<?> controller = running.get(component.getClassName());
            if (controller == null) {
                try {
                    Service service = (Service) Class.forName(component.getClassName()).getDeclaredConstructor().newInstance();
                    controller = ServiceController.of(service, intent).create();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                running.put(component.getClassName(), controller);
            }
            return controller;
        }

        private static void deliver(final Intent intent) {
            if (held != null) {
                held.add(intent);
                return;
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ServiceController<?> controller = controller(intent);
                    if (controller != null) {
                        // The flags are always 0 here, while Android passes START_FLAG_REDELIVERY
                        // or START_FLAG_RETRY when it delivers a start again.
                        controller.withIntent(intent).startCommand(0, ++startId);
                    }
                }
            });
        }

        @Implementation
        @Override
        protected ComponentName startService(Intent intent) {
            deliver(intent);
            return super.startService(intent);
        }

        @Implementation
        @Override
        protected ComponentName startForegroundService(Intent intent) {
            // No deadline is kept here: the service never has to call startForeground, whereas
            // Android stops the app when a service started this way fails to do so within a few
            // seconds.
            deliver(intent);
            return super.startForegroundService(intent);
        }

        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            // Every bind calls onBind on the running instance again, whereas Android calls onBind
            // only once for each distinct intent and hands later binds the binder it kept.
            ServiceController<?> controller = controller(intent);
            if (controller != null) {
                shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                        intent, intent.getComponent(), controller.get().onBind(intent));
            }
            return super.bindService(intent, connection, flags);
        }
    }

    /**
     * The device's managed dialogs: the framework's own Activity code, which prepares a dialog on
     * every show and dismisses it when it is removed.
     */
    @Implements(Activity.class)
    public static class Dialogs extends ShadowActivity {
        @Implementation
        @Override
        protected boolean showDialog(int id, android.os.Bundle args) {
            return reflector(DirectDialogs.class, realActivity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void dismissDialog(int id) {
            reflector(DirectDialogs.class, realActivity).dismissDialog(id);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            reflector(DirectDialogs.class, realActivity).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    interface DirectDialogs {
        @Direct
        boolean showDialog(int id, android.os.Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
