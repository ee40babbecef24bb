package com.mivavan.app478937;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Does the Android system's part for a screen under Robolectric: creates the services that the
 * screen binds and starts, and hands them the intents that it starts. As a test's rule it ends
 * what it created when the test ends, and drops the process-wide cache registry, so that no state
 * of one test reaches the next.
 */
public final class Host extends ExternalResource {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per class name. Binds and started intents for a class all reach the same
     * object.
     */
    private final Map<String, Service> services = new HashMap<>();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Counts up for each started intent delivered, starting at 1.
     */
    private int startId;

    @Override
    protected void after() {
        // Screens end first, while the services they use are still alive.
        for (ActivityController<?> screen : screens)
            screen.pause().stop().destroy();
        for (Service service : services.values())
            service.onDestroy();
        // Clears the process-wide registry so the next test starts with no cache.
        AudioCacheService.registerCache(PlaylistAdapter.CACHE_FILE, null);
    }

    /** Creates the service and hands its binder to bindService for that intent, or any when null. */
    public <T extends Service> T bind(Class<T> type, Intent intent) {
        T service = type.cast(service(type.getName()));
        ComponentName name = new ComponentName(app, type);
        if (intent == null) {
            // With a null intent the binder answers any bindService for this component.
            shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(intent));
        } else {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
        }
        return service;
    }

    /** Opens the screen as its launcher entry does, with its services bound, and lets it load. */
    public <A extends Activity> A open(Class<A> type) throws Exception {
        // Bound before setup, because setup runs the lifecycle callbacks in which the screen
        // binds.
        bind(AudioService.class, null);
        bind(AudioCacheService.class, new Intent("com.mivavan.app478937.AudioCache.action.START", null, app, AudioCacheService.class));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(app, type));
        ActivityController<A> screen = Robolectric.buildActivity(type, launch).setup();
        screens.add(screen);
        // Delivers what the screen started while loading.
        run();
        return screen.get();
    }

    /** The screen leaves and comes back, as when the user opens another app and returns. */
    public void restart(Activity screen) throws Exception {
        controller(screen).pause().stop().restart().resume();
        run();
    }

    /**
     * Recreates the screen as a turn of the device does, shows again the managed dialogs that were
     * showing, as the platform does and Robolectric's shadow does not, and lets it load; returns
     * the new one.
     */
    public Activity recreate(Activity screen) throws Exception {
        List<Integer> showing = new ArrayList<>();
        // Only ids 0 to 9 are checked. A managed dialog with any other id is not shown again.
        for (int id = 0; id < 10; id++) {
            Dialog dialog = shadowOf(screen).getDialogById(id);
            if (dialog != null && dialog.isShowing())
                showing.add(id);
        }
        ActivityController<?> controller = controller(screen).recreate();
        for (int id : showing)
            controller.get().showDialog(id);
        run();
        return controller.get();
    }

    private ActivityController<?> controller(Activity screen) {
        for (ActivityController<?> controller : screens) {
            if (controller.get() == screen)
                return controller;
        }
        throw new IllegalArgumentException("not opened here: " + screen);
    }

    public Service service(String className) {
        Service service = services.get(className);
        if (service == null) {
            try {
                // create() runs onCreate once, when the service is first asked for.
                service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(className, service);
        }
        return service;
    }

    /** Delivers every started intent, and those that they start, then runs the main looper. */
    public void run() throws Exception {
        // Runs pending tasks first, so intents they start are queued before the drain.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Loops until the queue is empty, so intents started while handling one are delivered as
        // well.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Service service = service(intent.getComponent().getClassName());
            if (service instanceof IntentService) {
                // onHandleIntent runs on the test thread, so its work and broadcasts are done when
                // invoke returns. It must be declared on the service's own class.
                Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
