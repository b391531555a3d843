package ltd.tgwgroup.ansit;

/**
 * Runs the app's service operations on a backend; the caller keeps them off the main thread.
 */
final class ServiceController {
    interface Backend {
        RootServiceStarter.Snapshot inspect() throws Exception;
        RootServiceStarter.Snapshot start() throws Exception;
        RootServiceStarter.Snapshot stop() throws Exception;
    }

    private final Backend backend;

    ServiceController(Backend backend) {
        this.backend = backend;
    }

    /**
     * UPDATE stops whatever runs and starts the service again from the installed APK.
     */
    RootServiceStarter.Snapshot run(Operation operation) throws Exception {
        switch (operation) {
            case CHECK: return backend.inspect();
            case START: return backend.start();
            case STOP: return backend.stop();
            case UPDATE:
                backend.stop();
                return backend.start();
            default: throw new IllegalArgumentException("Not a service operation: " + operation);
        }
    }
}
