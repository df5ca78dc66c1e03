/*
 * Stand-in for androidx.lifecycle.ProcessLifecycleOwner (lifecycle-process), which no registry
 * here serves. Its lifecycle is that of a process already created: each observer added is sent
 * ON_CREATE at once, dispatched by lifecycle-common's Lifecycling.
 */
package androidx.lifecycle;

public class ProcessLifecycleOwner implements LifecycleOwner {

    private static final ProcessLifecycleOwner sInstance = new ProcessLifecycleOwner();

    private final Lifecycle lifecycle = new Lifecycle() {
        @Override
        public void addObserver(LifecycleObserver observer) {
            Lifecycling.lifecycleEventObserver(observer).onStateChanged(ProcessLifecycleOwner.this, Event.ON_CREATE);
        }

        @Override
        public void removeObserver(LifecycleObserver observer) {
        }

        @Override
        public State getCurrentState() {
            return State.CREATED;
        }
    };

    private ProcessLifecycleOwner() {
    }

    public static LifecycleOwner get() {
        return sInstance;
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }
}
