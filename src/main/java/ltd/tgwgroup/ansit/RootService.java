/*
 * Runs as a separate root process that owns a local control socket and the answer box. serve hands
 * each connection to a pooled thread. handle reads one line and writes one reply, and reply
 * dispatches on the line's first word. Hook connections that are accepted stay open so stop can
 * later tell them this instance went quiet. A confirmed hold starts or ends a session marked by
 * modeToken. Every answer runs on one answer thread that captures the screen, asks the model with
 * the conversation so far and shows the text. The lock on this guards call and modeToken, and each
 * show of an answer checks, under that lock, that the answer has not been replaced.
 */
package ltd.tgwgroup.ansit;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * The root service: {@code app_process /system/bin ltd.tgwgroup.ansit.RootService <apk> <files dir>}
 * as root (RootServiceStarter). It serves dev.ansit.control one line per connection, captures the
 * screen, asks the model and shows the answer box over every window. It reads the app's settings
 * files and never writes them.
 */
public final class RootService {
    /**
     * Both prefixes end in a space and are matched by TriggerProtocol.current against this
     * instance.
     */
    private static final String CHECK = "TRIGGER_CHECK ";
    private static final String TOGGLE = "TOGGLE ";
    private final SecureRandom random = new SecureRandom();
    /**
     * The current time in base 36, an underscore, then a random number in base 36. For example,
     * 1000 ms gives "rs". A restarted service gets a new name, so triggers and toggles that name
     * the old instance are refused.
     */
    private final String instance = Long.toString(System.currentTimeMillis(), 36) + "_"
            + Integer.toString(random.nextInt(Integer.MAX_VALUE), 36);
    private final File files;
    private final String digest;
    private final Overlay overlay;
    private final AnswerConversation conversation = new AnswerConversation();
    /**
     * A single thread runs answers one at a time in the order they were submitted. A new answer
     * waits behind a cancelled one until that run returns.
     */
    private final ExecutorService answers = Executors.newSingleThreadExecutor();
    /**
     * Each connection gets its own thread, so a slow client does not hold up the others.
     */
    private final ExecutorService connections = Executors.newCachedThreadPool();
    /**
     * Connection threads add hooks while stop may be going through the list; a copy-on-write list
     * lets both happen without a lock.
     */
    private final List<LocalSocket> hooks = new CopyOnWriteArrayList<>();
    /**
     * Written by connection threads and read for STATUS replies. It stays "-" until a hook
     * reports.
     */
    private volatile String hookDigest = "-";
    private LocalServerSocket server;
    /** The answer in flight, guarded by this. */
    private LlmCall call;
    /** The continuous session's token, 0 while none is on; guarded by this. */
    private long modeToken;

    /**
     * The overlay's own thread starts here, before any connection is accepted.
     */
    RootService(Context context, File files, String digest) {
        this.files = files;
        this.digest = digest;
        this.overlay = new Overlay(context);
    }

    public static void main(String[] args) throws Exception {
        // args[0] is the APK to hash and args[1] the settings directory. With fewer than two
        // arguments, main throws before serving.
        RootService service = new RootService(context(), new File(args[1]), BuildIdentity.digest(args[0]));
        service.serve();
    }

    /** Accepts connections until stop() ends the process. */
    void serve() throws IOException {
        // A name-only LocalServerSocket binds in the abstract namespace. If another process
        // already holds the name, binding throws and this process ends.
        server = new LocalServerSocket("dev.ansit.control");
        System.out.println("AnsIt service " + instance + " serving dev.ansit.control");
        // The loop never ends by itself. Only stop's System.exit ends it.
        while (true) {
            LocalSocket socket = server.accept();
            connections.execute(() -> handle(socket));
        }
    }

    private void handle(LocalSocket socket) {
        String line = null;
        boolean keep = false;
        try {
            // A client that sends no line within 2 s gets a read timeout, which is logged, and its
            // socket is closed.
            socket.setSoTimeout(2_000);
            // Only the first line is read. The reader is released when the socket is closed.
            line = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
            if (line == null) return;
            String reply = reply(line);
            // Only a hook line whose digest was accepted is kept open. A hook line with a
            // malformed digest gets UNAVAILABLE and is closed like any other.
            keep = line.startsWith(RootServiceStarter.HOOK + " ") && RootServiceStarter.OK.equals(reply);
            if (keep) hooks.add(socket);
            // The hook is listed before the reply is written. A hook whose write then fails stays
            // in the list, and stop's write to it fails quietly.
            socket.getOutputStream().write((reply + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException error) {
            System.err.println("AnsIt: connection failed: " + error);
        } finally {
            // Every connection other than an accepted hook is closed after its one reply.
            if (!keep) close(socket);
        }
        // stop runs after the reply was written and the socket closed, so the caller receives its
        // ANSIT_STOPPING line before the process exits. Only a line that is exactly STOP ends the
        // service.
        if (RootServiceStarter.STOP.equals(line)) stop();
    }

    private String reply(String line) {
        // Splits at the first space into at most two parts. "TRIGGER_CHECK x_1" gives
        // "TRIGGER_CHECK" and "x_1".
        String[] parts = line.split(" ", 2);
        switch (parts[0]) {
            case TriggerProtocol.PREPARE: return prepare();
            case "TRIGGER_CHECK":
                // If another instance is named, the reply marks that named instance quiet, so the
                // asker stops waiting on a service that no longer runs.
                return TriggerProtocol.current(line, CHECK, instance) ? TriggerProtocol.confirmed(instance)
                        : TriggerProtocol.quiet(parts.length > 1 ? parts[1] : "");
            case "TOGGLE":
                // A toggle for another instance does nothing but is still answered OK.
                if (TriggerProtocol.current(line, TOGGLE, instance)) toggle();
                return RootServiceStarter.OK;
            case TriggerProtocol.NEXT:
                // parseNext may yield null, which next ignores.
                next(TriggerProtocol.parseNext(line));
                return RootServiceStarter.OK;
            case RootServiceStarter.STATUS:
                // Gives this instance, the digest of its own APK, and the last digest a hook
                // reported.
                return RootServiceStarter.STATUS_REPLY + " " + instance + " " + digest + " " + hookDigest;
            case RootServiceStarter.STOP: return "ANSIT_STOPPING " + instance;
            case RootServiceStarter.REFRESH_OVERLAY:
                overlay.refresh();
                return RootServiceStarter.OK;
            case RootServiceStarter.CLEAR_OVERLAY:
                overlay.hide();
                return RootServiceStarter.OK;
            case RootServiceStarter.HOOK:
                // Accepts a lowercase 64-digit hex digest, or "-", which HookStatus sends when it
                // could not hash its APK.
                if (parts.length < 2 || !parts[1].matches("[0-9a-f]{64}|-")) return TriggerProtocol.UNAVAILABLE;
                hookDigest = parts[1];
                return RootServiceStarter.OK;
            default: return TriggerProtocol.UNAVAILABLE;
        }
    }

    /** Ready only with usable model settings; the hold time is read anew for every press. */
    private String prepare() {
        // The ApiConfig read only checks that the settings are usable; a throw makes the service
        // unavailable. The hold time is read per press, so a saved change applies without a
        // restart.
        try {
            ApiConfig.read(new File(files, ApiConfig.FILE_NAME));
            int hold = TriggerConfig.read(new File(files, TriggerConfig.FILE_NAME)).holdMillis;
            synchronized (this) {
                // Read under the lock so the session flag and token belong to the same moment.
                return TriggerProtocol.ready(instance, hold, modeToken > 0, modeToken);
            }
        } catch (Exception unusable) {
            return TriggerProtocol.UNAVAILABLE;
        }
    }

    /** A confirmed hold: starts a session with a fresh answer, or ends the one that is on. */
    private synchronized void toggle() {
        // Starting and ending a session both begin from an empty conversation.
        conversation.reset();
        if (modeToken == 0) {
            // nextInt gives 0 up to Integer.MAX_VALUE - 1, so the token is 1 to Integer.MAX_VALUE
            // and never the 0 that means no session.
            modeToken = random.nextInt(Integer.MAX_VALUE) + 1L;
            answer();
        } else {
            modeToken = 0;
            cancelCall();
            overlay.hide();
        }
    }

    /** A tap in the session: the primary one keeps the conversation, the secondary one resets it. */
    private synchronized void next(TriggerProtocol.Next next) {
        // A tap counts only if it names this instance and the running session's token. Taps from
        // an ended session or an earlier process do nothing.
        if (next == null || !next.instance().equals(instance) || modeToken == 0 || next.modeToken() != modeToken) return;
        boolean swap;
        try {
            // Read on every tap, so a saved swap applies at once. An unreadable file means no
            // swap.
            swap = TriggerConfig.read(new File(files, TriggerConfig.FILE_NAME)).swapTaps;
        } catch (Exception unreadable) {
            swap = false;
        }
        // Without swap, a double tap (true != false) resets and a single tap keeps the history.
        // With swap, a single tap (false != true) resets.
        if (next.doubleTap() != swap) conversation.reset();
        answer();
    }

    /** Replaces the answer in flight with a new one; called holding this. */
    private void answer() {
        // Cancelling first leaves at most one call current. The replaced run sees that call is no
        // longer its own and returns without showing anything.
        cancelCall();
        LlmCall current = new LlmCall();
        call = current;
        answers.execute(() -> run(current));
    }

    private void run(LlmCall current) {
        String text;
        try {
            // Settings are read for every answer, so a change saved in the app takes effect on the
            // next one.
            ApiConfig api = ApiConfig.read(new File(files, ApiConfig.FILE_NAME));
            SearchConfig search = SearchConfig.read(new File(files, SearchConfig.FILE_NAME));
            // The screen is captured before the placeholder text is put up.
            String image = LlmCall.encodePng(overlay.capture());
            synchronized (this) {
                if (call != current) return;
                overlay.show("正在解答…");
            }
            // A full conversation answers without its history until it is reset.
            boolean history = !conversation.full() && !conversation.limitReached();
            // Without history, the model gets an empty context.
            List<JSONObject> context = history ? conversation.snapshot() : List.of();
            try {
                text = current.answer(api, search, image, context);
            } catch (LlmCall.ContextFull full) {
                conversation.markFull();
                history = false;
                text = current.answer(api, search, image, List.of());
            }
            synchronized (this) {
                if (call != current) return;
                // Appended only if history was used and this answer is still the current one.
                if (history) conversation.append(image, text);
            }
        } catch (CancellationException cancelled) {
            return;
        } catch (Exception error) {
            // Any other failure becomes the box's text, with the class name when there is no
            // message.
            text = "解答失败：" + (error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage());
        }
        synchronized (this) {
            // Clearing call here means a later cancelCall has nothing left to cancel.
            if (call != current) return;
            call = null;
            overlay.show(text);
        }
    }

    /**
     * Callers hold the lock on this.
     */
    private void cancelCall() {
        if (call != null) call.cancel();
        call = null;
    }

    /** Clears the box, tells the hooks this instance went quiet and ends the process. */
    private void stop() {
        // The session ends under the lock, so no answer can pass its check and show text
        // afterwards.
        synchronized (this) {
            modeToken = 0;
            cancelCall();
        }
        // hide is posted first and await waits, for at most 2 s, until it has run, so the box is
        // removed before the process exits.
        overlay.hide();
        overlay.await();
        // Each kept hook is told this instance went quiet and is then closed. A hook that has gone
        // away is skipped.
        for (LocalSocket hook : hooks) {
            try {
                hook.getOutputStream().write((TriggerProtocol.quiet(instance) + "\n").getBytes(StandardCharsets.UTF_8));
            } catch (IOException gone) {
                // that hook has gone already
            }
            close(hook);
        }
        close(server);
        System.out.println("AnsIt service " + instance + " stopped");
        // Exiting ends the accept loop and every pool and handler thread.
        System.exit(0);
    }

    /**
     * Close failures are ignored, and null is allowed.
     */
    private static void close(AutoCloseable closeable) {
        try {
            if (closeable != null) closeable.close();
        } catch (Exception ignored) {
        }
    }

    /** The process's context: the system context of an app_process started as root. */
    private static Context context() throws Exception {
        // Uses the hidden ActivityThread API through reflection. An existing Application is used
        // as it is; otherwise a main looper is prepared if the process has none, and a system
        // context is built.
        Class<?> thread = Class.forName("android.app.ActivityThread");
        Application application = (Application) thread.getMethod("currentApplication").invoke(null);
        if (application != null) return application;
        if (Looper.getMainLooper() == null) Looper.prepareMainLooper();
        Object main = thread.getMethod("systemMain").invoke(null);
        return (Context) thread.getMethod("getSystemContext").invoke(main);
    }

    /** The answer box: one window over every other, which takes no touches, on a thread of its own. */
    private final class Overlay {
        /**
         * view is only touched inside runnables posted to ui, so all work on the window happens on
         * the overlay thread without a lock.
         */
        private final Context context;
        private final WindowManager windows;
        private final Handler ui;
        private AnswerView view;

        Overlay(Context context) {
            this.context = context;
            this.windows = context.getSystemService(WindowManager.class);
            HandlerThread thread = new HandlerThread("AnsIt overlay");
            thread.start();
            this.ui = new Handler(thread.getLooper());
        }

        /**
         * The first call adds the window; later calls change the text and lay the window out again
         * from the layout file as it is now.
         */
        void show(String text) {
            ui.post(() -> {
                try {
                    if (view == null) {
                        view = new AnswerView(context);
                        view.text = text;
                        windows.addView(view, layout(view));
                    } else {
                        view.text = text;
                        windows.updateViewLayout(view, layout(view));
                        view.invalidate();
                    }
                } catch (RuntimeException error) {
                    // A failure to add or update the window is logged, and the service keeps
                    // running.
                    System.err.println("AnsIt: answer box failed: " + error);
                }
            });
        }

        /** Draws the box again from the saved layout. */
        void refresh() {
            ui.post(() -> {
                // Does nothing while no box is shown.
                if (view == null) return;
                windows.updateViewLayout(view, layout(view));
                view.invalidate();
            });
        }

        void hide() {
            ui.post(() -> {
                if (view == null) return;
                windows.removeView(view);
                view = null;
            });
        }

        /** Waits until what was posted before has run. */
        void await() {
            // The handler runs posts in order, so the latch is released only after everything
            // posted earlier has run. The wait gives up after 2 s.
            CountDownLatch done = new CountDownLatch(1);
            ui.post(done::countDown);
            try {
                done.await(2, TimeUnit.SECONDS);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
        }

        private WindowManager.LayoutParams layout(AnswerView view) {
            Rect screen = windows.getMaximumWindowMetrics().getBounds();
            OverlayConfig config;
            try {
                // An unreadable layout file falls back to the defaults, so a bad file never keeps
                // the box from showing.
                config = OverlayConfig.read(new File(files, OverlayConfig.FILE_NAME));
            } catch (Exception unreadable) {
                config = OverlayConfig.defaults();
            }
            // The view keeps the layout and screen size it was placed with, for its painter.
            view.config = config;
            view.screenWidth = screen.width();
            view.screenHeight = screen.height();
            // On a 1080 by 2400 screen, the defaults give x 54, y 288, width 972 and height 960.
            OverlayConfig.Pixels box = config.pixels(screen.width(), screen.height());
            // Touches and focus pass through to the windows below. The two layout flags let the
            // box sit at absolute screen coordinates, and TRANSLUCENT allows the partly
            // transparent background.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(box.width(), box.height(),
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
            // Top-start gravity makes x and y offsets from the screen's top-left corner.
            params.gravity = Gravity.TOP | Gravity.START;
            params.x = Math.round(box.x());
            params.y = Math.round(box.y());
            return params;
        }

        /** The default display's picture, at its full size. */
        Bitmap capture() throws Exception {
            // The capture class and its nested builder are reached by reflection. The builder is
            // tied to the built-in display's token.
            Class<?> type = CaptureCompat.captureType();
            Rect screen = windows.getMaximumWindowMetrics().getBounds();
            Object builder = Class.forName(type.getName() + "$DisplayCaptureArgs$Builder")
                    .getConstructor(IBinder.class).newInstance(displayToken());
            // Sized to the full screen bounds, so the picture has the display's full resolution.
            builder.getClass().getMethod("setSize", int.class, int.class).invoke(builder, screen.width(), screen.height());
            CaptureCompat.excludeSystemOverlays(builder);
            Object args = builder.getClass().getMethod("build").invoke(builder);
            Object shot = type.getMethod("captureDisplay", args.getClass()).invoke(null, args);
            if (shot == null) throw new LlmCall.Failure("截屏失败");
            Bitmap bitmap = (Bitmap) shot.getClass().getMethod("asBitmap").invoke(shot);
            if (bitmap == null) throw new LlmCall.Failure("截屏失败");
            // A hardware bitmap cannot be compressed; a software copy can.
            return bitmap.copy(Bitmap.Config.ARGB_8888, false);
        }

        /** Until Android 14 SurfaceControl names the built-in display; since then DisplayControl does. */
        private IBinder displayToken() throws Exception {
            try {
                return (IBinder) Class.forName("android.view.SurfaceControl").getMethod("getInternalDisplayToken").invoke(null);
            } catch (NoSuchMethodException newer) {
                Class<?> control;
                try {
                    control = Class.forName("com.android.server.display.DisplayControl");
                } catch (ClassNotFoundException notLoaded) {
                    control = new dalvik.system.PathClassLoader("/system/framework/services.jar",
                            RootService.class.getClassLoader()).loadClass("com.android.server.display.DisplayControl");
                }
                long[] ids = (long[]) control.getMethod("getPhysicalDisplayIds").invoke(null);
                // The first physical display id is used.
                if (ids == null || ids.length == 0) throw new LlmCall.Failure("未找到屏幕");
                return (IBinder) control.getMethod("getPhysicalDisplayToken", long.class).invoke(null, ids[0]);
            }
        }
    }

    /**
     * Its fields are set on the overlay thread before the window is added or updated, and drawing
     * happens on that same thread. The screen size starts at 1 until a layout sets it.
     */
    private static final class AnswerView extends View {
        String text = "";
        OverlayConfig config = OverlayConfig.defaults();
        int screenWidth = 1;
        int screenHeight = 1;

        AnswerView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The painter gets the view's own size along with the screen size and layout it was
            // placed with.
            AnswerPainter.draw(canvas, text, getWidth(), getHeight(), screenWidth, screenHeight, config);
        }
    }
}
