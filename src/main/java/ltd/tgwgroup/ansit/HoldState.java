package ltd.tgwgroup.ansit;

/**
 * One press on the trigger area at a time, driven on the main thread. An attempt begins at
 * ACTION_DOWN, is armed with the service's readiness, asks for confirmation once its hold time has
 * passed, fires when the service confirms the armed instance, and toggles on release. Beginning a
 * new attempt, cancelling or releasing ends the old one, which is then no longer live.
 */
final class HoldState {
    static final class Attempt {
        final long downTime;
        final long gateRevision;
        /** Read from the io thread; false once the attempt has ended. */
        volatile boolean valid = true;
        volatile String instance;
        int holdMillis;
        boolean armed;
        boolean requested;
        boolean fired;

        Attempt(long downTime, long gateRevision) {
            this.downTime = downTime;
            this.gateRevision = gateRevision;
        }
    }

    /** What a release leaves: the instance to toggle, null unless the hold fired. */
    record Release(String instance, long gateRevision) { }

    private Attempt current;

    Attempt begin(long downTime, long gateRevision) {
        cancel();
        current = new Attempt(downTime, gateRevision);
        return current;
    }

    boolean live(Attempt attempt) {
        return attempt != null && attempt == current && attempt.valid;
    }

    /** Takes the instance and hold time of the service that answered the prepare request. */
    boolean arm(Attempt attempt, TriggerProtocol.Ready ready) {
        if (!live(attempt) || attempt.armed || ready == null) return false;
        attempt.instance = ready.instance();
        attempt.holdMillis = ready.holdMillis();
        attempt.armed = true;
        return true;
    }

    /** Milliseconds until the hold time has passed, counted from the press; never negative. */
    long remaining(Attempt attempt, long now) {
        return Math.max(0, attempt.downTime + attempt.holdMillis - now);
    }

    /** The live, armed attempt, or null. */
    Attempt current() {
        return live(current) && current.armed ? current : null;
    }

    /** True once per attempt, when it is armed and its hold time has passed. */
    boolean requestConfirmation(Attempt attempt, long now) {
        if (!live(attempt) || !attempt.armed || attempt.requested || attempt.fired
                || remaining(attempt, now) > 0) return false;
        attempt.requested = true;
        return true;
    }

    /** Fires the attempt when the service confirmed the instance it was armed with. */
    boolean confirm(Attempt attempt, String instance) {
        if (!live(attempt) || !attempt.requested || attempt.fired
                || !TriggerProtocol.validInstance(instance) || !instance.equals(attempt.instance)) return false;
        attempt.fired = true;
        return true;
    }

    boolean fired() {
        return live(current) && current.fired;
    }

    /** Ends the attempt; only a fired hold lifted with ACTION_UP names an instance to toggle. */
    Release release(boolean up) {
        Attempt attempt = current;
        boolean toggle = up && live(attempt) && attempt.fired;
        cancel();
        return toggle ? new Release(attempt.instance, attempt.gateRevision)
                : new Release(null, attempt == null ? 0 : attempt.gateRevision);
    }

    void cancel() {
        if (current != null) current.valid = false;
        current = null;
    }
}
