/*
 * Keeps one live instance per service class, created by Robolectric.setupService on first use and
 * cached in a map, so every later start or bind reaches the same object. bindable hands that
 * instance's binder to the shadow application for bindService and marks its class name. runUntil
 * then delivers each recorded start to onStartCommand, idles the main looper, and polls the
 * condition every 20 ms for up to 10 s.
 */
package com.mivorio.dev476632.app654257;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs under Robolectric the services the app starts and binds, one instance of each as Android
 * keeps it, since Robolectric only records startService.
 */
final class ServiceHost
{
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final Set<String> bindable = new HashSet<>();
    /**
     * One counter for all services, so start ids rise across services; the first delivered start
     * gets 1.
     */
    private int startId;

    <T extends Service> T service(Class<T> type)
    {
        if (!services.containsKey(type)) services.put(type, Robolectric.setupService(type));
        return type.cast(services.get(type));
    }

    /** Lets bindService reach the service. */
    ServiceHost bindable(Class<? extends Service> type)
    {
        bindable.add(type.getName());
        // The binder is taken once, now, with a null intent; every later bind to this component
        // gets that same binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), service(type).onBind(null));
        return this;
    }

    /** Starts what the app asked to start and idles the main looper until condition holds (10 s at most). */
    boolean runUntil(BooleanSupplier condition) throws Exception
    {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20))
        {
            // Draining the whole queue before idling means starts posted during the previous idle
            // are delivered on this pass.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
                // Robolectric records a bindService as a start too
                if (intent.getAction() != null || !bindable.contains(intent.getComponent().getClassName()))
                    service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
        }
        // False means the 10 s ran out without the condition holding.
        return false;
    }
}
