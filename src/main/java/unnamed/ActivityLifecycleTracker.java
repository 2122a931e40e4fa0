package unnamed;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.app.Application.ActivityLifecycleCallbacks;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

/**
 * A cross-version abstraction for tracking the lifecycle of Activity instances.
 */
public class ActivityLifecycleTracker {
    private final Application application;
    private CallbackRegistry registry;

    /**
     * The registry exists only on SDK 14 or later, where ActivityLifecycleCallbacks is available.
     * On older versions register returns false and unregisterAll does nothing.
     */
    public ActivityLifecycleTracker(Context context) {
        this.application = (Application) context.getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            registry = new CallbackRegistry(application);
        }
    }

    /**
     * An interface for receiving lifecycle events from a tracker.
     *
     * @see ActivityLifecycleTracker#register(LifecycleListener)
     */
    public abstract static class LifecycleListener {
        /**
         * Invoked when an {@link Activity}'s
         * {@link Activity#onCreate(android.os.Bundle)} method has been called.
         *
         * @param activity The activity whose state has changed.
         * @param savedInstanceState The savedInstanceState.
         */
        public void onCreated(Activity activity, Bundle savedInstanceState) { }
        /**
         * Invoked when an {@link Activity}'s
         * {@link Activity#onStart()} method has been called.
         *
         * @param activity The activity whose state has changed.
         */
        public void onStarted(Activity activity) { }
        /**
         * Invoked when an {@link Activity}'s
         * {@link Activity#onResume()} method has been called.
         *
         * @param activity The activity whose state has changed.
         */
        public void onResumed(Activity activity) { }
        /**
         * Invoked when an {@link Activity}'s
         * {@link Activity#onPause()} method has been called.
         *
         * @param activity The activity whose state has changed.
         */
        public void onPaused(Activity activity) { }
        /**
         * Invoked when an {@link Activity}'s
         * {@link Activity#onStop()} method has been called.
         *
         * @param activity The activity whose state has changed.
         */
        public void onStopped(Activity activity) { }
        /**
         * Invoked when an {@link Activity}'s
         * {@link Activity#onSaveInstanceState(android.os.Bundle)} method has
         * been called.
         *
         * @param activity The activity whose state has changed.
         * @param outState The bundle to which the state of the activity has
         * been saved.
         */
        public void onSaveInstanceState(Activity activity, Bundle outState) { }
        /**
         * Invoked when an {@link Activity}'s
         * {@link Activity#onDestroy()} method has been called.
         *
         * @param activity The activity whose state has changed.
         */
        public void onDestroyed(Activity activity) { }
    }

    /**
     * Registers a listener to receive lifecycle events for all activities.
     * @return true if the registration succeeded.
     */
    public boolean register(final LifecycleListener listener) {
        // Always false below SDK 14, because no registry was created there.
        if (registry != null) {
            return registry.register(listener);
        } else {
            return false;
        }
    }

    /**
     * Unregisters all previously registered listeners.
     */
    public void unregisterAll() {
        if (registry != null) {
            registry.unregisterAll();
        }
    }

    static class CallbackRegistry {
        private final Application application;
        private final Set<ActivityLifecycleCallbacks> callbacks =
                new HashSet<ActivityLifecycleCallbacks>();

        CallbackRegistry(Application application) {
            this.application = application;
        }

        @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        private void unregisterAll() {
            // Removes only the callbacks added through this registry. Callbacks registered
            // elsewhere on the application are untouched.
            for (ActivityLifecycleCallbacks callback : callbacks) {
                application.unregisterActivityLifecycleCallbacks(callback);
            }
            callbacks.clear();
        }

        @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        private boolean register(final LifecycleListener listener) {
            boolean success = false;
            // A null application means nothing is registered and false is returned.
            if (application != null) {
                // A new adapter is created on every call, so registering the same listener twice
                // delivers each event twice.
                ActivityLifecycleCallbacks callbacks = new ActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                        listener.onCreated(activity, savedInstanceState);
                    }

                    @Override
                    public void onActivityStarted(Activity activity) {
                        listener.onStarted(activity);
                    }

                    @Override
                    public void onActivityResumed(Activity activity) {
                        listener.onResumed(activity);
                    }

                    @Override
                    public void onActivityPaused(Activity activity) {
                        listener.onPaused(activity);
                    }

                    @Override
                    public void onActivityStopped(Activity activity) {
                        listener.onStopped(activity);
                    }

                    @Override
                    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                        listener.onSaveInstanceState(activity, outState);
                    }

                    @Override
                    public void onActivityDestroyed(Activity activity) {
                        listener.onDestroyed(activity);
                    }
                };
                application.registerActivityLifecycleCallbacks(callbacks);
                this.callbacks.add(callbacks);
                success = true;
            }
            return success;
        }
    }
}
