package com.mivorio.dev628627.app653478;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does Android's part for the start example and the tests, which Robolectric leaves undone: one
 * real instance per service class, each started intent handed to it, its real binder handed to
 * bindService, and AsyncTasks run where the host can wait for them. The only place where test code
 * stands in for Android.
 */
final class AndroidHost {
    private final Application application = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final List<Intent> bindOnlyIntents = new ArrayList<>();
    private int startId;

    AndroidHost() {
        // AsyncTasks run their background part at once on the posting thread; results still
        // arrive through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        bindOnlyIntents.add(bindable(AudioService.class, "com.mivorio.dev628627.app653478.audio.action.START"));
        bindOnlyIntents.add(bindable(AudioCacheService.class, null));
        // The radio also binds with the PLAY intent that it starts the service with.
        bindable(AudioService.class, "com.mivorio.dev628627.app653478.audio.action.PLAY");
    }

    /**
     * Launches the manifest's launcher activity and lets it settle.
     */
    ActivityController<Radio185958> launch() {
        Intent intent = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        ActivityController<Radio185958> controller = Robolectric.buildActivity(Radio185958.class, intent).setup();
        settle();
        return controller;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        return (T) services.computeIfAbsent(serviceClass, c -> Robolectric.buildService(serviceClass).create().get());
    }

    /**
     * Delivers started intents and runs the main looper and the services' worker threads until
     * nothing is left to do.
     */
    void settle() {
        for (int round = 0; round < 200; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(application).getNextStartedService();
            if (intent == null) {
                return;
            }
            // Robolectric records each bindService intent as started too; Android starts nothing
            // for a bind.
            if (bindOnlyIntents.stream().noneMatch(intent::filterEquals)) {
                deliver(intent);
            }
        }
        throw new IllegalStateException("the app did not settle");
    }

    @SuppressWarnings("unchecked")
    private void deliver(Intent intent) {
        Class<? extends Service> serviceClass;
        try {
            serviceClass = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Service service = service(serviceClass);
        service.onStartCommand(intent, 0, ++startId);
        if ((service instanceof IntentService) && !shadowOf(service).isStoppedBySelf()) {
            Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
            shadowOf(worker).idle();
        }
        // A service that stopped itself is destroyed, dropping what it had queued; the next start
        // creates a new one.
        if (shadowOf(service).isStoppedBySelf()) {
            service.onDestroy();
            services.remove(serviceClass);
        }
    }

    private Intent bindable(Class<? extends Service> serviceClass, String action) {
        Intent intent = new Intent(action, null, application, serviceClass);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(application, serviceClass), service(serviceClass).onBind(intent));
        return intent;
    }

    /**
     * Android's own managed dialogs in place of Robolectric's: showDialog prepares the dialog each
     * time, removeDialog dismisses it, and a recreated activity shows again the dialogs that showed.
     * Registered for every test in robolectric.properties.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @RealObject
        private Activity activity;

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(ActivityDialogs.class, activity).showDialog(id, args);
        }

        @Implementation
        protected void showDialog(int id) {
            reflector(ActivityDialogs.class, activity).showDialog(id);
        }

        @Implementation
        protected void dismissDialog(int id) {
            reflector(ActivityDialogs.class, activity).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(ActivityDialogs.class, activity).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    interface ActivityDialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void showDialog(int id);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
