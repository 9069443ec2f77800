// Stand-in for androidx.lifecycle's ProcessLifecycleOwner: lifecycle-process is served only as an AAR (with lifecycle-runtime).
// Its lifecycle is built on lifecycle-common's Lifecycle; observers are told of each state the process moves to.
// As the library does, it follows the application's activities: ON_START when the first one starts, ON_STOP once
// the last started one has stopped.
package androidx.lifecycle;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ProcessLifecycleOwner implements LifecycleOwner {
    private static final ProcessLifecycleOwner INSTANCE = new ProcessLifecycleOwner();

    private final ProcessLifecycle lifecycle = new ProcessLifecycle(this);
    private final Set<Activity> started = new HashSet<>();
    private Application application;

    private ProcessLifecycleOwner() {
    }

    @NonNull
    public static LifecycleOwner get() {
        // Tracking begins only on the first call to get(), unlike the library, which starts it
        // when the application starts, so activities started earlier are not counted.
        INSTANCE.follow(ActivityThread.currentApplication());
        return INSTANCE;
    }

    /** Follows the activities of the process's application (a new one on each start of the process). */
    private synchronized void follow(Application app) {
        if (app == null || app == application) {
            return;
        }
        application = app;
        started.clear();
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(@NonNull Activity activity) {
                // Unlike the library, this stub never sends ON_RESUME or ON_PAUSE, and ON_STOP
                // below comes at once rather than after the library's short delay.
                if (started.add(activity) && started.size() == 1) {
                    lifecycle.handle(Lifecycle.Event.ON_START);
                }
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
                if (started.remove(activity) && started.isEmpty()) {
                    lifecycle.handle(Lifecycle.Event.ON_STOP);
                }
            }

            @Override
            public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
            }
        });
    }

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    private static final class ProcessLifecycle extends Lifecycle {
        private final LifecycleOwner owner;
        private final List<LifecycleObserver> observers = new ArrayList<>();
        private State state = State.CREATED;

        ProcessLifecycle(LifecycleOwner owner) {
            this.owner = owner;
        }

        @Override
        public void addObserver(@NonNull LifecycleObserver observer) {
            // Unlike the library's LifecycleRegistry, which sends a new observer the events that
            // bring it up to the current state and ignores one already added, this list only
            // stores the observer, twice if it is added twice.
            observers.add(observer);
        }

        @Override
        public void removeObserver(@NonNull LifecycleObserver observer) {
            observers.remove(observer);
        }

        @NonNull
        @Override
        public State getCurrentState() {
            return state;
        }

        void handle(Lifecycle.Event event) {
            state = event.getTargetState();
            for (LifecycleObserver observer : new ArrayList<>(observers)) {
                if (observer instanceof LifecycleEventObserver) {
                    ((LifecycleEventObserver) observer).onStateChanged(owner, event);
                } else if (observer instanceof DefaultLifecycleObserver) {
                    DefaultLifecycleObserver o = (DefaultLifecycleObserver) observer;
                    switch (event) {
                        case ON_CREATE: o.onCreate(owner); break;
                        case ON_START: o.onStart(owner); break;
                        case ON_RESUME: o.onResume(owner); break;
                        case ON_PAUSE: o.onPause(owner); break;
                        case ON_STOP: o.onStop(owner); break;
                        case ON_DESTROY: o.onDestroy(owner); break;
                        default: break;
                    }
                }
            }
        }
    }
}
