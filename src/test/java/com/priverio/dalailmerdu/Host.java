package com.priverio.dalailmerdu;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Plays Android's part, and nothing more, for the app under Robolectric: it hands each intent the
 * app starts to its service (creating the service when it is not running, destroying it once it
 * stops itself), hands the binder of each service the app binds to its connection, and lets the
 * main looper, the services' workers and the background tasks run until all is quiet. Used with
 * {@code @Config(shadows = Host.Context.class)}.
 */
public final class Host {
    private static Host current;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Queue<Intent> started = new ArrayDeque<>();
    private final Map<ComponentName, Service> services = new HashMap<>();
    private final Map<ComponentName, Integer> lastStartIds = new HashMap<>();
    private final Set<ComponentName> bound = new HashSet<>();
    private int startId;

    public Host() {
        current = this;
    }

    /**
     * The running service of that class, or null.
     */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> serviceClass) {
        return (T) services.get(new ComponentName(app, serviceClass));
    }

    private Service run(ComponentName component) {
        Service service = services.get(component);
        if (service == null) {
            try {
                Class<? extends Service> serviceClass = Class.forName(component.getClassName()).asSubclass(Service.class);
                service = Robolectric.buildService(serviceClass).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("No service " + component, e);
            }
            services.put(component, service);
        }
        return service;
    }

    private IBinder bind(Intent intent) {
        ComponentName component = intent.getComponent();
        bound.add(component);
        IBinder binder = run(component).onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, binder);
        return binder;
    }

    /**
     * Runs everything that is due: started intents, the services' workers, background tasks and
     * the main looper, over and over until none of them has work left.
     */
    public void settle() {
        for (int round = 0; round < 10000; round++) {
            boolean busy = false;
            for (Intent intent; (intent = started.poll()) != null; busy = true) {
                ComponentName component = intent.getComponent();
                Service service = run(component);
                lastStartIds.put(component, ++startId);
                service.onStartCommand(intent, 0, startId);
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if ((looper != Looper.getMainLooper()) && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            // A task the serial executor handed on can be out of the queue before a worker
            // counts as active; the serial executor holds it as active until it is done.
            while ((pool.getActiveCount() > 0) || !pool.getQueue().isEmpty()
                    || (reflector(SerialTasks.class, AsyncTask.SERIAL_EXECUTOR).getActive() != null)) {
                busy = true;
                sleep();
            }
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                busy = true;
            }
            busy |= destroyStopped();
            if (!busy && started.isEmpty()) {
                return;
            }
        }
        throw new IllegalStateException("The app never settled");
    }

    /**
     * A service that stopped itself after its last start, and that nothing binds, is destroyed.
     */
    private boolean destroyStopped() {
        boolean any = false;
        for (ComponentName component : new HashSet<>(services.keySet())) {
            ShadowService shadow = shadowOf(services.get(component));
            Integer last = lastStartIds.get(component);
            if (shadow.isStoppedBySelf() && !bound.contains(component)
                    && ((shadow.getStopSelfId() == 0) || (last != null && shadow.getStopSelfId() == last))) {
                services.remove(component).onDestroy();
                any = true;
            }
        }
        return any;
    }

    private static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Where the app starts and binds services.
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class Context extends ShadowContextImpl {

        @Implementation
        @Override
        protected ComponentName startService(Intent intent) {
            current.started.add(intent);
            return intent.getComponent();
        }

        @Implementation
        protected ComponentName startForegroundService(Intent intent) {
            return startService(intent);
        }

        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            current.bind(intent);
            return super.bindService(intent, connection, flags);
        }
    }

    /**
     * Where the app shows and removes its managed dialogs ({@code @Config(shadows =
     * Host.Activity.class)}): Android's own code runs, which keeps them across recreation, in place
     * of Robolectric's, which does not.
     */
    @Implements(android.app.Activity.class)
    public static class Activity extends ShadowActivity {

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            return reflector(ManagedDialogs.class, realActivity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void showDialog(int id) {
            reflector(ManagedDialogs.class, realActivity).showDialog(id);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            reflector(ManagedDialogs.class, realActivity).removeDialog(id);
        }
    }

    @ForType(android.app.Activity.class)
    interface ManagedDialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void showDialog(int id);

        @Direct
        void removeDialog(int id);
    }

    @ForType(className = "android.os.AsyncTask$SerialExecutor")
    interface SerialTasks {
        @Accessor("mActive")
        Runnable getActive();
    }
}
