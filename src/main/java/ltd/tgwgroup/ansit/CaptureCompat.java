package ltd.tgwgroup.ansit;

final class CaptureCompat {
    static Class<?> captureType() throws ClassNotFoundException {
        // Names are tried in order, and the first class present on this platform wins.
        String[] names = {
                "android.window.ScreenCaptureInternal",
                "android.window.ScreenCapture",
                "android.view.SurfaceControl"
        };
        for (String name : names) {
            try { return Class.forName(name); } catch (ClassNotFoundException ignored) {}
        }
        throw new ClassNotFoundException("No platform screen capture API");
    }

    static void excludeSystemOverlays(Object args)
            throws ReflectiveOperationException {
        // A missing setter leaves the args unchanged. Other reflection failures propagate.
        try {
            args.getClass().getMethod("setIncludeSystemOverlays", boolean.class)
                    .invoke(args, false);
        } catch (NoSuchMethodException ignored) {
        }
    }

    private CaptureCompat() {}
}
