/*
 * Lets asynchronous work be discarded once a service instance stops. Callers capture revision()
 * first, and later checks pass only if no stop happened since and the instance is not the stopped
 * one.
 */
package ltd.tgwgroup.ansit;

import java.util.function.BooleanSupplier;

final class TriggerGate {
    private long revision;
    private String stoppedInstance = "";

    synchronized long revision() { return revision; }

    synchronized boolean allowed(long observedRevision, String instance) {
        return observedRevision == revision && TriggerProtocol.validInstance(instance)
                && !stoppedInstance.equals(instance);
    }

    synchronized boolean runIfAllowed(long observedRevision, String instance, BooleanSupplier action) {
        return allowed(observedRevision, instance) && action.getAsBoolean();
    }

    synchronized void stopped(String instance) {
        if (!TriggerProtocol.validInstance(instance)) return;
        stoppedInstance = instance;
        revision++;
    }
}
