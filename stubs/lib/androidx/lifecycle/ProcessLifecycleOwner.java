// Stand-in for androidx.lifecycle's ProcessLifecycleOwner: lifecycle-process is served only as an AAR (with lifecycle-runtime).
// Its lifecycle is built on lifecycle-common's Lifecycle; observers are told of each state the process moves to.
package androidx.lifecycle;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public final class ProcessLifecycleOwner implements LifecycleOwner {
    private static final ProcessLifecycleOwner INSTANCE = new ProcessLifecycleOwner();

    private final ProcessLifecycle lifecycle = new ProcessLifecycle(this);

    private ProcessLifecycleOwner() {
    }

    @NonNull
    public static LifecycleOwner get() {
        return INSTANCE;
    }

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    /** Moves the process to the event's state and tells every observer (the host calls this on start and stop). */
    public void handleLifecycleEvent(@NonNull Lifecycle.Event event) {
        lifecycle.handle(event);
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
