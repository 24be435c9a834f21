package com.priverio.dalailmerdu;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Plays Android's part, and nothing more, for the app under Robolectric: it hands each intent the
 * app starts to its service (creating the service when it is not running, destroying it once it
 * stops itself), hands the binder of each service the app binds to its connection (destroying a
 * service that is not started once its last connection unbinds), and lets the
 * main looper, the services' workers and the background tasks run until all is quiet. Used with
 * {@code @Config(shadows = Host.Context.class)}.
 */
public final class Host {
    private static Host current;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Queue<Intent> started = new ArrayDeque<>();
    private final Map<ComponentName, Service> services = new HashMap<>();
    private final Map<ComponentName, Integer> lastStartIds = new HashMap<>();
    private final Map<ComponentName, Intent> lastIntents = new HashMap<>();
    private final Map<ServiceConnection, Intent> connections = new HashMap<>();
    private final Queue<ComponentName> unbound = new ArrayDeque<>();
    private int startId;
    /** Background tasks wait here until the host settles, then run one after another. */
    private final PausedExecutorService tasks = new PausedExecutorService();

    public Host() {
        current = this;
        // The app starts afresh, as in a new process: without the local broadcast receivers that
        // an earlier test's components left registered.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Nor the cache maps (with the tracks' kept positions) and the playing service of one.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        ReflectionHelpers.setStaticField(AudioService.class, "running", null);
        ShadowPausedAsyncTask.overrideExecutor(tasks);
    }

    /**
     * The running service of that class, or null.
     */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> serviceClass) {
        return (T) services.get(new ComponentName(app, serviceClass));
    }

    /**
     * The last intent handed to that service, or null.
     */
    public Intent lastStarted(Class<? extends Service> serviceClass) {
        return lastIntents.get(new ComponentName(app, serviceClass));
    }

    private Service run(ComponentName component) {
        Service service = services.get(component);
        if (service == null) {
            try {
                Class<? extends Service> serviceClass = Class.forName(component.getClassName()).asSubclass(Service.class);
                Set<Looper> before = new HashSet<>(ShadowLooper.getAllLoopers());
                service = Robolectric.buildService(serviceClass).create().get();
                // A worker that the service has just started waits for work before any is handed
                // to it, so that settle can hold it while the intents due are handed over.
                for (Looper looper : ShadowLooper.getAllLoopers()) {
                    while (!before.contains(looper) && looper.getThread().isAlive() && !shadowOf(looper).isIdle()) {
                        sleep();
                    }
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("No service " + component, e);
            }
            services.put(component, service);
        }
        return service;
    }

    private IBinder bind(Intent intent, ServiceConnection connection) {
        ComponentName component = intent.getComponent();
        connections.put(connection, intent);
        IBinder binder = run(component).onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, binder);
        return binder;
    }

    /**
     * Once its last connection unbinds, a service hears onUnbind; settle then destroys it at once
     * unless it is started.
     */
    private void unbind(ServiceConnection connection) {
        Intent intent = connections.remove(connection);
        if ((intent != null) && !bound(intent.getComponent()) && services.containsKey(intent.getComponent())) {
            services.get(intent.getComponent()).onUnbind(intent);
            unbound.add(intent.getComponent());
        }
    }

    private boolean bound(ComponentName component) {
        for (Intent intent : connections.values()) {
            if (intent.getComponent().equals(component)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs everything that is due: started intents, the services' workers, background tasks and
     * the main looper, over and over until none of them has work left.
     */
    public void settle() {
        for (int round = 0; round < 10000; round++) {
            boolean busy = false;
            // The intents due are all handed over before an idle worker takes up the first of
            // them, one of the orders in which a device may run them.
            List<Looper> held = new ArrayList<>();
            for (Intent intent; (intent = started.poll()) != null; busy = true) {
                ComponentName component = intent.getComponent();
                Service service = run(component);
                for (Looper looper : ShadowLooper.getAllLoopers()) {
                    if ((looper != Looper.getMainLooper()) && looper.getThread().isAlive() && !held.contains(looper)
                            && shadowOf(looper).isIdle()) {
                        shadowOf(looper).pause();
                        held.add(looper);
                    }
                }
                // A new start undoes an earlier stopSelf, as on Android.
                ReflectionHelpers.setField(shadowOf(service), "selfStopped", false);
                ReflectionHelpers.setField(shadowOf(service), "stopSelfId", 0);
                lastStartIds.put(component, ++startId);
                lastIntents.put(component, intent);
                service.onStartCommand(intent, 0, startId);
            }
            for (Looper looper : held) {
                shadowOf(looper).unPause();
            }
            for (ComponentName component; (component = unbound.poll()) != null; ) {
                busy |= destroyStopped(component);
            }
            boolean working = false;
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // A worker still at work keeps the host busy while started intents and the main
                // looper go on, as they do on a device.
                if ((looper != Looper.getMainLooper()) && looper.getThread().isAlive() && !shadowOf(looper).isIdle()) {
                    working = true;
                }
            }
            if (working) {
                busy = true;
                sleep();
            }
            if (tasks.runAll() > 0) {
                busy = true;
            }
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                busy = true;
            }
            // A service that stopped itself, or was never started, is destroyed once nothing binds
            // it and the workers have done what was handed to them before, one of the orders in
            // which a device may run them.
            if (!working) {
                for (ComponentName component : new HashSet<>(services.keySet())) {
                    busy |= destroyStopped(component);
                }
            }
            if (!busy && started.isEmpty()) {
                return;
            }
        }
        throw new IllegalStateException("The app never settled");
    }

    /**
     * A service that was never started, or stopped itself after its last start, and that nothing
     * binds, is destroyed.
     */
    private boolean destroyStopped(ComponentName component) {
        Service service = services.get(component);
        if ((service == null) || bound(component)) {
            return false;
        }
        ShadowService shadow = shadowOf(service);
        Integer last = lastStartIds.get(component);
        if ((last == null) || (shadow.isStoppedBySelf() && ((shadow.getStopSelfId() == 0) || (shadow.getStopSelfId() == last)))) {
            services.remove(component).onDestroy();
            return true;
        }
        return false;
    }

    private static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Android starts and binds only the services that the manifest declares.
     */
    private static boolean declared(Intent intent) {
        try {
            current.app.getPackageManager().getServiceInfo(intent.getComponent(), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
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
            if (!declared(intent)) {
                return null;
            }
            // The service gets a copy of the intent that went through a Parcel, as on Android.
            Parcel parcel = Parcel.obtain();
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent delivered = Intent.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            delivered.setExtrasClassLoader(Host.class.getClassLoader());
            current.started.add(delivered);
            return intent.getComponent();
        }

        @Implementation
        protected ComponentName startForegroundService(Intent intent) {
            return startService(intent);
        }

        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            if (!declared(intent)) {
                return false;
            }
            current.bind(intent, connection);
            return super.bindService(intent, connection, flags);
        }

        @Implementation
        @Override
        protected void unbindService(ServiceConnection connection) {
            current.unbind(connection);
            super.unbindService(connection);
        }
    }

    /**
     * Where an activity shows and removes its managed dialogs, as Android does it: Robolectric's own
     * removeDialog leaves the dialog on screen, and its showDialog prepares a dialog only once.
     * Used with {@code @Config(shadows = {Host.Context.class, Host.Dialogs.class})}.
     */
    @Implements(android.app.Activity.class)
    public static class Dialogs extends ShadowActivity {
        @RealObject
        private android.app.Activity activity;

        @Implementation
        @Override
        protected void showDialog(int id) {
            reflector(ManagedDialogs.class, activity).showDialog(id);
        }

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            return reflector(ManagedDialogs.class, activity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            reflector(ManagedDialogs.class, activity).removeDialog(id);
        }
    }

    @ForType(android.app.Activity.class)
    interface ManagedDialogs {
        @Direct
        void showDialog(int id);

        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);
    }
}
