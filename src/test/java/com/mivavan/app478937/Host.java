package com.mivavan.app478937;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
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
    private final Map<String, Service> services = new HashMap<>();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private int startId;

    @Override
    protected void after() {
        for (ActivityController<?> screen : screens)
            screen.pause().stop().destroy();
        for (Service service : services.values())
            service.onDestroy();
        AudioCacheService.registerCache(PlaylistAdapter.CACHE_FILE, null);
    }

    /** Creates the service and hands its binder to bindService for that intent, or any when null. */
    public <T extends Service> T bind(Class<T> type, Intent intent) {
        T service = type.cast(service(type.getName()));
        ComponentName name = new ComponentName(app, type);
        if (intent == null) {
            shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(intent));
        } else {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
        }
        return service;
    }

    /** Opens the screen as its launcher entry does, with its services bound, and lets it load. */
    public <A extends Activity> A open(Class<A> type) throws Exception {
        bind(AudioService.class, null);
        bind(AudioCacheService.class, new Intent("com.mivavan.app478937.AudioCache.action.START", null, app, AudioCacheService.class));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(app, type));
        ActivityController<A> screen = Robolectric.buildActivity(type, launch).setup();
        screens.add(screen);
        run();
        return screen.get();
    }

    public Service service(String className) {
        Service service = services.get(className);
        if (service == null) {
            try {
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
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Service service = service(intent.getComponent().getClassName());
            if (service instanceof IntentService) {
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
