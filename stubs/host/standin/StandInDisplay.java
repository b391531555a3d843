// Stand-in for the phone's display, under Robolectric: a capture of the default display (ScreenCapture with
// DisplayControl's token) returns the picture in the image file that ANSIT_SCREEN names, and after every change to
// an overlay window (TYPE_APPLICATION_OVERLAY) the screen with those windows drawn over it is written to the file
// that ANSIT_SCREEN_OUT names. Every other window goes to Robolectric's own window manager.
package standin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorSpace;
import android.graphics.Rect;
import android.os.Binder;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerImpl;
import android.window.ScreenCapture;

import java.io.File;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

public final class StandInDisplay {
    private static final Map<View, WindowManager.LayoutParams> OVERLAYS = new LinkedHashMap<>();

    /** The screen's picture at the display's size; black when no image is set. */
    static Bitmap screen() {
        Rect bounds = RuntimeEnvironment.getApplication().getSystemService(WindowManager.class)
                .getMaximumWindowMetrics().getBounds();
        String path = System.getenv("ANSIT_SCREEN");
        Bitmap image = null;
        try {
            // Robolectric's decodeFile reaches into FileDescriptor, which Java 17 keeps closed.
            byte[] bytes = path == null ? null : Files.readAllBytes(Path.of(path));
            image = bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IOException unreadable) {
            // no picture: a black screen
        }
        if (image == null) {
            Bitmap black = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
            black.eraseColor(Color.BLACK);
            return black;
        }
        return Bitmap.createScaledBitmap(image, bounds.width(), bounds.height(), true);
    }

    private static synchronized void changed(View view, ViewGroup.LayoutParams params) {
        if (params == null) OVERLAYS.remove(view);
        else OVERLAYS.put(view, (WindowManager.LayoutParams) params);
        String out = System.getenv("ANSIT_SCREEN_OUT");
        if (out == null) return;
        Bitmap frame = screen().copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(frame);
        for (Map.Entry<View, WindowManager.LayoutParams> overlay : OVERLAYS.entrySet()) {
            WindowManager.LayoutParams box = overlay.getValue();
            View shown = overlay.getKey();
            shown.measure(View.MeasureSpec.makeMeasureSpec(box.width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(box.height, View.MeasureSpec.EXACTLY));
            shown.layout(0, 0, box.width, box.height);
            int saved = canvas.save();
            canvas.translate(box.x, box.y);
            shown.draw(canvas);
            canvas.restoreToCount(saved);
        }
        File target = new File(out);
        File partial = new File(out + ".part");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.PNG, 100, png);
        try {
            Files.write(partial.toPath(), png.toByteArray());
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
        partial.renameTo(target);
    }

    private static boolean overlay(ViewGroup.LayoutParams params) {
        return params instanceof WindowManager.LayoutParams window
                && window.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
    }

    @Implements(value = WindowManagerImpl.class, isInAndroidSdk = false)
    public static class Windows extends ShadowWindowManagerImpl {
        @RealObject WindowManagerImpl real;

        @Override
        @Implementation
        public void addView(View view, ViewGroup.LayoutParams params) {
            // Overlays are only recorded and drawn into the output file, never attached to a
            // window. So unlike WindowManager, they get no attach callbacks or input.
            if (overlay(params)) changed(view, params);
            else super.addView(view, params);
        }

        @Implementation
        protected void updateViewLayout(View view, ViewGroup.LayoutParams params) {
            boolean shown;
            synchronized (StandInDisplay.class) {
                shown = OVERLAYS.containsKey(view);
            }
            if (shown) changed(view, params);
            else reflector(WindowsReflector.class, real).updateViewLayout(view, params);
        }

        @Override
        @Implementation
        public void removeView(View view) {
            boolean shown;
            synchronized (StandInDisplay.class) {
                shown = OVERLAYS.containsKey(view);
            }
            if (shown) changed(view, null);
            else super.removeView(view);
        }
    }

    @ForType(WindowManagerImpl.class)
    interface WindowsReflector {
        @Direct
        void updateViewLayout(View view, ViewGroup.LayoutParams params);
    }

    @Implements(className = "com.android.server.display.DisplayControl", isInAndroidSdk = false)
    public static class Control {
        @Implementation
        protected static long[] getPhysicalDisplayIds() {
            // One display with id 0 is reported whatever the device, unlike DisplayControl, which
            // lists the real physical displays.
            return new long[] {0};
        }

        @Implementation
        protected static IBinder getPhysicalDisplayToken(long id) {
            // The id is ignored, and each call gives a fresh Binder.
            return new Binder();
        }
    }

    @Implements(value = ScreenCapture.class, isInAndroidSdk = false)
    public static class Capture {
        @Implementation
        protected static ScreenCapture.ScreenshotHardwareBuffer captureDisplay(ScreenCapture.DisplayCaptureArgs args) {
            // The capture arguments, crop and size included, are ignored and no pixels are taken;
            // Shot.asBitmap supplies the picture instead.
            return new ScreenCapture.ScreenshotHardwareBuffer(null, ColorSpace.get(ColorSpace.Named.SRGB), false, false);
        }
    }

    @Implements(value = ScreenCapture.ScreenshotHardwareBuffer.class, isInAndroidSdk = false)
    public static class Shot {
        @Implementation
        protected Bitmap asBitmap() {
            String path = System.getenv("ANSIT_SCREEN");
            return path == null || !new File(path).isFile() ? null : screen();
        }
    }

    private StandInDisplay() {}
}
