package com.bravenix.religiopick.mp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the system's part under Robolectric, for the tests and the start: creates the app's services,
 * hands their binders to bindService, delivers each started intent to its service's onStartCommand,
 * runs the main looper, and stands in for the media decoder.
 */
public final class Host {

    public final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<Intent.FilterComparison> bindIntents = new HashSet<>();
    private int startId;

    /** Each test is a fresh process: the local broadcast manager starts with no receivers, the cache service with no maps. */
    public Host() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
    }

    /** Every data source decodes as audio of this length, prepared without delay. */
    public static void decoder(int durationMs) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    /** The running service of this class, created on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type, new Intent(app, type)).create();
            services.put(type.getName(), controller);
        }
        return (T) controller.get();
    }

    /** bindService with an intent like this one gets the binder of the service the intent names. */
    public void bindable(Intent intent) {
        try {
            Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            bindIntents.add(new Intent.FilterComparison(intent));
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Delivers the started intents and runs the main looper until nothing is left to do. */
    public void run() {
        try {
            for (Intent intent = next(); intent != null; intent = next()) {
                // Robolectric lists bind intents among the started ones; the system starts nothing on a bind.
                if (bindIntents.contains(new Intent.FilterComparison(intent))) continue;
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(type);
                services.get(type.getName()).withIntent(intent).startCommand(0, ++startId);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private Intent next() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowApp.getNextStartedService();
    }

    /** Lets this much time pass on the main looper (media playback, delayed work), then runs. */
    public void advance(long millis) {
        run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        run();
    }

    /** Runs until the condition holds, for work done on other threads; fails after ten seconds. */
    public void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        for (run(); !condition.getAsBoolean(); run()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
