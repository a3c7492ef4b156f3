package com.jalnobex.zance;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The test-side host: plays the part of Android that Robolectric leaves to the caller. Robolectric's
 * startService only records the intent and its bindService connects with a null binder; here, as on a
 * device, each service of the app that is started or bound gets one live instance, a bound connection
 * receives the binder from that instance's onBind, every started intent (startService,
 * startForegroundService, a service PendingIntent's send) reaches its onStartCommand on the main
 * thread, and stopSelf or the last unbind of a service that is not started destroys it. pump() runs
 * the main looper, the worker loopers (IntentService threads) and AsyncTasks until the app is quiet.
 *
 * <p>It works through four shadows that src/test/resources/robolectric.properties names (one line):
 * {@code shadows=com.jalnobex.zance.AndroidHost$HostContext,com.jalnobex.zance.AndroidHost$HostService,com.jalnobex.zance.AndroidHost$HostIntentService,com.jalnobex.zance.AndroidHost$HostActivity}
 */
public final class AndroidHost {

    /** Longest time pump() waits for the app to go quiet. */
    private static final long TIMEOUT_MS = 20000;

    /** The live instance of each service class; changed on the main thread only. */
    private static final Map<Class<?>, Running> running = new ConcurrentHashMap<>();
    /** Connections bound and not unbound yet, with what they asked for. */
    private static final Map<ServiceConnection, Binding> bindings = new ConcurrentHashMap<>();
    /** The application this state belongs to: Robolectric makes a new one for each test. */
    private static volatile Application owner;
    /** Uncaught exceptions of other threads: on a device they crash the app; pump() reports them. */
    private static final List<Throwable> crashes = new CopyOnWriteArrayList<>();

    private AndroidHost() {
    }

    /** Launches the activity as the launcher does (MAIN, LAUNCHER), up to resumed, then pumps. */
    public static <T extends Activity> ActivityController<T> launch(Class<T> cls) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), cls);
        return launch(cls, intent);
    }

    /** Launches the activity with this intent, up to resumed, then pumps. */
    public static <T extends Activity> ActivityController<T> launch(Class<T> cls, Intent intent) {
        Application app = sync();
        if (!(Shadow.extract(app.getBaseContext()) instanceof HostContext)) {
            throw new IllegalStateException("AndroidHost needs in robolectric.properties: shadows="
                    + HostContext.class.getName() + "," + HostService.class.getName() + ","
                    + HostIntentService.class.getName());
        }
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        pump();
        return controller;
    }

    /**
     * Runs what is due on the main looper, waits for the worker loopers and AsyncTasks to finish
     * their queued work, and repeats until the main looper is idle. The clock does not move: delayed
     * messages stay queued. Fails if the app is still busy after TIMEOUT_MS.
     */
    public static void pump() {
        sync();
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        do {
            main.idle();
            drainWorkers(deadline);
            checkDeadline(deadline, "the main looper");
        } while (!main.isIdle());
    }

    /** The live instance of this service class, or null when none runs. */
    public static <T extends Service> T service(Class<T> cls) {
        sync();
        Running r = running.get(cls);
        return (r == null) ? null : cls.cast(r.service);
    }

    /** Destroys every live service and forgets the bindings: call it after each test. */
    public static void reset() {
        sync();
        for (Running r : new ArrayList<>(running.values())) {
            destroy(r);
        }
        bindings.clear();
        // What a new process would not have: the broadcast manager (with the receivers of screens
        // a test left running) and the playlist manager's last playlist.
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Audio472694_PlaylistManager.setLastPlaylist(null);
    }

    /** A live service with its binders (one per distinct bind intent) and bound connections. */
    private static final class Running {
        final Service service;
        final Map<Intent.FilterComparison, IBinder> binders = new HashMap<>();
        final Set<ServiceConnection> connections = new HashSet<>();
        boolean started;
        boolean rebind;
        volatile int lastStartId;

        Running(Service service) {
            this.service = service;
        }
    }

    /** A bindService call: the service class, the intent, the flags and Robolectric's own bind. */
    private static final class Binding {
        final Class<? extends Service> cls;
        final Intent intent;
        final int flags;
        final Runnable robolectricBind;

        Binding(Class<? extends Service> cls, Intent intent, int flags, Runnable robolectricBind) {
            this.cls = cls;
            this.intent = intent;
            this.flags = flags;
            this.robolectricBind = robolectricBind;
        }
    }

    private static Application sync() {
        Application app = RuntimeEnvironment.getApplication();
        if (owner != app) {
            running.clear();
            bindings.clear();
            owner = app;
            crashes.clear();
            // Android never calls onServiceDisconnected for an unbind; Robolectric does by default.
            shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            if (!(previous instanceof CrashRecorder)) {
                Thread.setDefaultUncaughtExceptionHandler(new CrashRecorder(previous));
            }
        }
        return app;
    }

    private static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    /** The app's service class the intent resolves to through the manifest, or null. */
    private static Class<? extends Service> serviceClass(Intent intent) {
        Application app = sync();
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        if ((info == null) || !app.getPackageName().equals(info.serviceInfo.packageName)) {
            System.err.println("AndroidHost: no service of the manifest matches " + intent);
            return null;
        }
        try {
            return Class.forName(info.serviceInfo.name).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("manifest service without a class: " + info.serviceInfo.name, e);
        }
    }

    /** Creates the instance: attached by Robolectric; onCreate called here, inside this message. */
    private static Running create(Class<? extends Service> cls, Intent intent) {
        Running r = new Running(Robolectric.buildService(cls, intent).get());
        running.put(cls, r);
        r.service.onCreate();
        return r;
    }

    private static void destroy(Running r) {
        running.remove(r.service.getClass(), r);
        r.service.onDestroy();
    }

    /** Destroys the service once it is neither started nor bound. */
    private static void settle(Running r) {
        if (!r.started && r.connections.isEmpty()) {
            destroy(r);
        }
    }

    /** startService and the like, on any thread: delivery happens on the main looper. */
    private static boolean start(Intent intent) {
        final Class<? extends Service> cls = serviceClass(intent);
        if (cls == null) {
            return false;
        }
        final Intent delivered = new Intent(intent);
        post(() -> {
            Running r = running.get(cls);
            if (r == null) {
                r = create(cls, delivered);
                for (Map.Entry<ServiceConnection, Binding> e : bindings.entrySet()) {
                    if (e.getValue().cls == cls) {
                        connect(e.getKey(), e.getValue());
                    }
                }
            }
            r.started = true;
            r.service.onStartCommand(delivered, 0, ++r.lastStartId);
        });
        return true;
    }

    /** On the main looper: creates the service if needed, then has Robolectric connect its binder. */
    private static void connect(ServiceConnection conn, Binding b) {
        if (bindings.get(conn) != b) {
            return;
        }
        Running r = running.get(b.cls);
        if (r == null) {
            if ((b.flags & Context.BIND_AUTO_CREATE) == 0) {
                return;
            }
            r = create(b.cls, b.intent);
        }
        if (!r.connections.add(conn)) {
            return;
        }
        Intent.FilterComparison key = new Intent.FilterComparison(b.intent);
        IBinder binder = r.binders.get(key);
        if (binder == null) {
            binder = r.service.onBind(b.intent);
            r.binders.put(key, binder);
        } else if (r.rebind) {
            r.service.onRebind(b.intent);
        }
        r.rebind = false;
        shadowOf(owner).setComponentNameAndServiceForBindServiceForIntent(b.intent,
                new ComponentName(owner, b.cls), binder);
        b.robolectricBind.run();
    }

    /** On the main looper: the last unbind calls onUnbind, and destroys a service not started. */
    private static void disconnect(ServiceConnection conn, Class<?> cls) {
        Running r = running.get(cls);
        if ((r == null) || !r.connections.remove(conn) || !r.connections.isEmpty()) {
            return;
        }
        boolean rebind = false;
        for (Intent.FilterComparison key : r.binders.keySet()) {
            rebind |= r.service.onUnbind(key.getIntent());
        }
        r.rebind = rebind;
        settle(r);
    }

    /** stopSelf(startId) on any thread; startId -1 stops whatever the last start was. */
    private static boolean stop(final Service service, final int startId) {
        final Running r = running.get(service.getClass());
        if ((r == null) || (r.service != service) || ((startId >= 0) && (startId != r.lastStartId))) {
            return false;
        }
        post(() -> {
            if ((running.get(service.getClass()) == r) && ((startId < 0) || (startId == r.lastStartId))) {
                r.started = false;
                settle(r);
            }
        });
        return true;
    }

    /** Waits until every worker looper has run what was queued, and no AsyncTask is running. */
    private static void drainWorkers(long deadline) {
        try {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                Thread thread = looper.getThread();
                if ((looper == Looper.getMainLooper()) || !thread.isAlive()) {
                    continue;
                }
                CountDownLatch reached = new CountDownLatch(1);
                if (new Handler(looper).post(reached::countDown)) {
                    while (!reached.await(10, TimeUnit.MILLISECONDS) && thread.isAlive()) {
                        checkDeadline(deadline, "thread " + thread.getName());
                    }
                }
            }
            if (AsyncTask.THREAD_POOL_EXECUTOR instanceof ThreadPoolExecutor) {
                ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
                while ((pool.getActiveCount() > 0) || !pool.getQueue().isEmpty()) {
                    Thread.sleep(10);
                    checkDeadline(deadline, "an AsyncTask");
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new AssertionError("AndroidHost.pump interrupted", e);
        }
        if (!crashes.isEmpty()) {
            Throwable crash = crashes.remove(0);
            crashes.clear();
            throw new AssertionError("AndroidHost: a worker thread crashed, as it would crash the app", crash);
        }
    }

    private static void checkDeadline(long deadline, String what) {
        if (System.currentTimeMillis() > deadline) {
            throw new AssertionError("AndroidHost.pump: " + what + " still busy after " + TIMEOUT_MS + " ms");
        }
    }

    /** Records another thread's uncaught exception for pump(), then hands it on. */
    private static final class CrashRecorder implements Thread.UncaughtExceptionHandler {
        private final Thread.UncaughtExceptionHandler next;

        CrashRecorder(Thread.UncaughtExceptionHandler next) {
            this.next = next;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable e) {
            crashes.add(e);
            if (next != null) {
                next.uncaughtException(thread, e);
            } else {
                e.printStackTrace();
            }
        }
    }

    /** ContextImpl as Android has it for services: started and bound through AndroidHost. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class HostContext extends ShadowContextImpl {

        @Implementation
        @Override
        protected ComponentName startService(Intent service) {
            ComponentName name = super.startService(service);
            return start(service) ? name : null;
        }

        @Implementation
        @Override
        protected ComponentName startForegroundService(Intent service) {
            ComponentName name = super.startForegroundService(service);
            return start(service) ? name : null;
        }

        @Implementation
        @Override
        protected boolean bindService(Intent service, ServiceConnection conn, int flags) {
            validateServiceIntent(service);
            Class<? extends Service> cls = serviceClass(service);
            if (cls == null) {
                return false;
            }
            Intent intent = new Intent(service);
            Binding b = new Binding(cls, intent, flags, () -> super.bindService(intent, conn, flags));
            bindings.put(conn, b);
            post(() -> connect(conn, b));
            return true;
        }

        @Implementation
        @Override
        protected void unbindService(ServiceConnection conn) {
            sync();
            super.unbindService(conn);
            Binding b = bindings.remove(conn);
            if (b != null) {
                post(() -> disconnect(conn, b.cls));
            }
        }
    }

    /** Service whose stopSelf stops it as Android does (when startId is the last one). */
    @Implements(Service.class)
    public static class HostService extends ShadowService {
        @RealObject
        private Service self;

        @Implementation
        @Override
        protected void stopSelf() {
            super.stopSelf();
            stop(self, -1);
        }

        @Implementation
        @Override
        protected void stopSelf(int startId) {
            super.stopSelf(startId);
            stop(self, startId);
        }

        @Implementation
        @Override
        protected boolean stopSelfResult(int startId) {
            super.stopSelfResult(startId);
            return stop(self, startId);
        }
    }

    /**
     * HostService for IntentService, in place of Robolectric's ShadowIntentService (Robolectric calls
     * Service's shadow methods on it, so it must be a HostService): reach it through
     * {@code (ShadowService) Shadow.extract(service)}, not shadowOf.
     */
    @Implements(IntentService.class)
    public static class HostIntentService extends HostService {
    }

    /**
     * Activity's managed dialogs as Android has them: Robolectric's ShadowActivity keeps the dialogs
     * of showDialog in a map of its own, so removeDialog does not dismiss and recreation does not
     * bring them back. Here showDialog and removeDialog run Android's own code.
     */
    @Implements(Activity.class)
    public static class HostActivity extends ShadowActivity {
        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            return reflector(ManagedDialogs.class, realActivity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            reflector(ManagedDialogs.class, realActivity).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    interface ManagedDialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);
    }
}
