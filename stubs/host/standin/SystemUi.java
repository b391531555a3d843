// Stand-in for SystemUI and for the part of LSPosed that loads a module, under Robolectric: the module named by
// its APK's assets/xposed_init gets initZygote with the module path and handleLoadPackage for SystemUI's main
// process, then the status bar (PhoneStatusBarView, in a TYPE_STATUS_BAR window on the default display) is shown
// and touches are played on it against Robolectric's clock. As an example it plays the actions it is given:
//   CLASSPATH=target/ansit.apk stubs/bin/app_process /system/bin standin.SystemUi hold:800 tap double outside:800 wait:5000
package standin;

import android.app.Application;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.android.systemui.statusbar.phone.PhoneStatusBarView;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.IXposedHookZygoteInit;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.ZipFile;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

public final class SystemUi {
    public final PhoneStatusBarView bar;

    private SystemUi(PhoneStatusBarView bar) {
        this.bar = bar;
    }

    /** Loads the module from its APK as LSPosed would, then shows the status bar that it hooks. */
    public static SystemUi start(String modulePath) throws Throwable {
        String entry;
        try (ZipFile apk = new ZipFile(modulePath)) {
            entry = new String(apk.getInputStream(apk.getEntry("assets/xposed_init")).readAllBytes(), StandardCharsets.UTF_8)
                    .lines().map(String::trim).filter(line -> !line.isEmpty() && !line.startsWith("#")).findFirst().orElseThrow();
        }
        Object module = Class.forName(entry).getConstructor().newInstance();
        if (module instanceof IXposedHookZygoteInit zygote) {
            IXposedHookZygoteInit.StartupParam param = new IXposedHookZygoteInit.StartupParam();
            param.modulePath = modulePath;
            zygote.initZygote(param);
        }
        if (module instanceof IXposedHookLoadPackage loader) {
            XC_LoadPackage.LoadPackageParam param = new XC_LoadPackage.LoadPackageParam();
            param.packageName = "com.android.systemui";
            param.processName = "com.android.systemui";
            param.classLoader = SystemUi.class.getClassLoader();
            loader.handleLoadPackage(param);
        }
        Application app = RuntimeEnvironment.getApplication();
        PhoneStatusBarView bar = PhoneStatusBarView.inflate(app);
        int height = app.getResources().getDimensionPixelSize(
                app.getResources().getIdentifier("status_bar_height", "dimen", "android"));
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, height,
                WindowManager.LayoutParams.TYPE_STATUS_BAR, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, 0);
        params.gravity = Gravity.TOP;
        app.getSystemService(WindowManager.class).addView(bar, params);
        settle();
        return new SystemUi(bar);
    }

    /** The middle of the battery view, in the bar's coordinates. */
    public float[] battery() {
        var battery = bar.getChildAt(0);
        return new float[] {battery.getLeft() + battery.getWidth() / 2f, battery.getTop() + battery.getHeight() / 2f};
    }

    /** Presses at (x, y) for holdMillis; true when the lift was consumed, which it is once a hold fired. */
    public boolean press(float x, float y, long holdMillis) {
        long down = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        settle();
        advance(holdMillis);
        boolean consumed = bar.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        settle();
        return consumed;
    }

    public void tap(float x, float y) {
        press(x, y, 40);
        advance(ViewConfiguration.getDoubleTapTimeout() + 1);
    }

    public void doubleTap(float x, float y) {
        press(x, y, 40);
        advance(60);
        press(x, y, 40);
    }

    /** Moves Robolectric's clock on, letting the hook's replies from its io thread run as they come. */
    public static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    /** Gives the hook's io thread time to talk to the service and post back. */
    public static void settle() {
        for (int round = 0; round < 40; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(12);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** One request to the service, as the hook's client makes it. */
    private static String ask(String command) {
        try (LocalSocket socket = new LocalSocket()) {
            socket.connect(new LocalSocketAddress("dev.ansit.control", LocalSocketAddress.Namespace.ABSTRACT));
            socket.getOutputStream().write((command + "\n").getBytes(StandardCharsets.UTF_8));
            return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
        } catch (Exception error) {
            return "no service (" + error.getMessage() + ")";
        }
    }

    public static void main(String[] args) throws Throwable {
        // killall's stand-in restarts this process from what it leaves here.
        File state = new File(System.getProperty("java.io.tmpdir"), "ansit-systemui");
        state.mkdirs();
        Files.writeString(new File(state, "pid").toPath(), Long.toString(ProcessHandle.current().pid()));
        Files.writeString(new File(state, "args").toPath(), String.join("\n", args));
        Files.writeString(new File(state, "classpath").toPath(), System.getenv("CLASSPATH"));
        SystemUi ui = start(System.getenv("CLASSPATH"));
        float[] battery = ui.battery();
        for (String action : args) {
            String[] parts = action.split(":");
            long millis = parts.length > 1 ? Long.parseLong(parts[1]) : 0;
            String did;
            switch (parts[0]) {
                case "hold" -> did = ui.press(battery[0], battery[1], millis) ? "fired: toggle sent" : "did not fire";
                case "outside" -> did = ui.press(battery[0] / 4, battery[1], millis) ? "fired: toggle sent" : "did not fire";
                case "tap" -> {
                    ui.tap(battery[0], battery[1]);
                    did = "single tap played";
                }
                case "double" -> {
                    ui.doubleTap(battery[0], battery[1]);
                    did = "double tap played";
                }
                case "wait" -> {
                    for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) settle();
                    did = "waited";
                }
                default -> did = "unknown action";
            }
            System.out.println(action + ": " + did + "; service says: " + ask("TRIGGER_PREPARE"));
        }
    }
}
