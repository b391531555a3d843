/*
 * Hooks the status bar inside SystemUI so that gestures on its battery area talk to a root-owned
 * control service. Hooked methods install a touch listener whose events, in root coordinates, feed
 * a Gesture kept per window root. A hold prepares and confirms on a single io thread, posting
 * results to the main looper, and the release sends a toggle; in continuous mode taps send next
 * commands. HoldState attempts and gate revisions discard late results.
 */
package ltd.tgwgroup.ansit;

import android.app.KeyguardManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.IXposedHookZygoteInit;
import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TriggerHook implements IXposedHookLoadPackage, IXposedHookZygoteInit {
    /**
     * Shared across instances; a later ACTION_DOWN with this down time is consumed and ignored, so
     * a gesture whose release already toggled is not processed again.
     */
    private static volatile long lastFiredDownTime = Long.MIN_VALUE;
    private final WeakHashMap<View, Gesture> gestures = new WeakHashMap<>();
    private final Set<View> pendingAttach =
            Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Both hooked methods call attachStatusBarTouch for the same view, so this set keeps the touch
     * listener from being installed twice.
     */
    private final Set<View> attachedSources =
            Collections.newSetFromMap(new WeakHashMap<>());
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private String loadedApk;
    /**
     * Written by the io thread after prepare and read on the main thread by sendNext, hence
     * volatile.
     */
    private volatile String serviceInstance;
    private volatile boolean continuous;
    private volatile long modeToken;

    @Override
    public void initZygote(StartupParam param) {
        loadedApk = param.modulePath;
    }

    @Override
    public void handleLoadPackage(XC_LoadPackage.LoadPackageParam param) {
        // Runs only in the SystemUI main process; other processes of the package are skipped.
        if (!param.packageName.equals("com.android.systemui")
                || !param.processName.equals(param.packageName)) return;
        try {
            if (!installStatusBarTouch(param.classLoader)) {
                XposedBridge.log("AnsIt: no supported status bar view");
                return;
            }
            XposedBridge.log("AnsIt: status bar touch trigger installed");
            HookStatus.start(loadedApk);
        } catch (Throwable error) {
            XposedBridge.log(error);
        }
    }

    private boolean installStatusBarTouch(ClassLoader classLoader) {
        String[] targets = {
                "com.android.systemui.statusbar.phone.MiuiPhoneStatusBarView",
                "com.android.systemui.statusbar.phone.PhoneStatusBarView"
        };
        // The first candidate class that has either method is hooked, and the search stops; a
        // failure while hooking is logged and the next candidate is tried.
        for (String target : targets) {
            Class<?> sourceClass = XposedHelpers.findClassIfExists(target, classLoader);
            if (sourceClass == null) continue;
            try {
                var attachedToWindow = findMethod(sourceClass, "onAttachedToWindow");
                var finishInflate = findMethod(sourceClass, "onFinishInflate");
                if (attachedToWindow == null && finishInflate == null) continue;
                XC_MethodHook refresh = new XC_MethodHook() {
                    @Override
                    protected void afterHookedMethod(MethodHookParam info) {
                        if (info.thisObject instanceof View source) attachStatusBarTouch(source);
                    }
                };
                // After inflate the view may not be in a status bar window yet;
                // attachStatusBarTouch then waits for attach.
                if (finishInflate != null) XposedBridge.hookMethod(finishInflate, refresh);
                if (attachedToWindow != null) XposedBridge.hookMethod(attachedToWindow, refresh);
                XposedBridge.log("AnsIt: status bar touch target " + target);
                return true;
            } catch (Throwable error) {
                XposedBridge.log("AnsIt: touch hook unavailable on " + target
                        + " (" + error.getClass().getSimpleName() + ")");
            }
        }

        // Fall back to the status bar window root when no status bar view class is available.
        String[] roots = {
                "com.android.systemui.statusbar.window.StatusBarWindowView",
                "com.android.systemui.statusbar.phone.StatusBarWindowView"
        };
        for (String target : roots) {
            Class<?> sourceClass = XposedHelpers.findClassIfExists(target, classLoader);
            if (sourceClass == null) continue;
            try {
                var attachedToWindow = findMethod(sourceClass, "onAttachedToWindow");
                if (attachedToWindow == null) continue;
                XposedBridge.hookMethod(attachedToWindow, new XC_MethodHook() {
                    @Override
                    protected void afterHookedMethod(MethodHookParam info) {
                        if (info.thisObject instanceof View source) attachStatusBarTouch(source);
                    }
                });
                XposedBridge.log("AnsIt: status bar root touch target " + target);
                return true;
            } catch (Throwable error) {
                XposedBridge.log("AnsIt: root touch hook unavailable on " + target
                        + " (" + error.getClass().getSimpleName() + ")");
            }
        }
        return false;
    }

    /**
     * Searches declared methods of any access from the class up through its superclasses, stopping
     * before View, so a class that only inherits View's implementation yields null.
     */
    private static Method findMethod(Class<?> type, String name, Class<?>... args) {
        for (Class<?> current = type;
             current != null && current != View.class;
             current = current.getSuperclass()) {
            try { return current.getDeclaredMethod(name, args); }
            catch (NoSuchMethodException ignored) {}
        }
        return null;
    }

    private void attachStatusBarTouch(View source) {
        if (attachedSources.contains(source)) return;
        View root = source.getRootView();
        // A source qualifies once its root is the status bar window on the default display;
        // otherwise the listener is deferred until the view attaches.
        if (StatusBarTarget.isStatusBarWindow(root)) {
            source.setOnTouchListener((ignored, event) -> {
                var gesture = gestures.get(root);
                if (gesture == null) {
                    if (event.getActionMasked() != MotionEvent.ACTION_DOWN) return false;
                    gesture = new Gesture(root);
                    gestures.put(root, gesture);
                }
                if (source == root) return gesture.accept(event);
                // Translate the event into root window coordinates.
                var sourceLocation = new int[2];
                var rootLocation = new int[2];
                source.getLocationOnScreen(sourceLocation);
                root.getLocationOnScreen(rootLocation);
                // A copy is shifted so the source's own event stays untouched; e.g. a source at
                // screen x 100 under a root at x 0 turns x 5 into 105. The copy is recycled in
                // finally.
                var localEvent = MotionEvent.obtain(event);
                localEvent.offsetLocation(sourceLocation[0] - rootLocation[0],
                        sourceLocation[1] - rootLocation[1]);
                try { return gesture.accept(localEvent); }
                finally { localEvent.recycle(); }
            });
            XposedBridge.log("AnsIt: status bar touch attached to " + source.getClass().getName());
            attachedSources.add(source);
            return;
        }
        // add returns false while a listener is already pending, so each source gets at most one.
        if (pendingAttach.add(source)) source.addOnAttachStateChangeListener(
                new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View attached) {
                        attached.removeOnAttachStateChangeListener(this);
                        pendingAttach.remove(attached);
                        attachStatusBarTouch(attached);
                    }
                    @Override
                    public void onViewDetachedFromWindow(View detached) {
                        detached.removeOnAttachStateChangeListener(this);
                        pendingAttach.remove(detached);
                    }
                });
    }

    private final class Gesture {
        final View root;
        final HoldState state = new HoldState();
        final TriggerGate gate = HookStatus.gate();
        final Handler handler =
                new Handler(Looper.getMainLooper());
        final Runnable hold = this::onHold;
        final Runnable singleTap = this::fireSingleTap;
        float x;
        float y;
        boolean moved;
        boolean tapEligible;
        boolean tapPending;
        boolean secondTap;
        long firstTapUpAt;
        float tapX;
        float tapY;

        Gesture(View root) {
            this.root = root;
            root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override public void onViewAttachedToWindow(View attached) {}
                // Detach cancels the hold and any pending single tap and drops this Gesture, so
                // the next DOWN after reattach starts fresh.
                @Override public void onViewDetachedFromWindow(View detached) {
                    reset();
                    handler.removeCallbacks(singleTap);
                    tapPending = false;
                    gestures.remove(detached);
                    detached.removeOnAttachStateChangeListener(this);
                }
            });
        }

        /**
         * A missing KeyguardManager counts as locked, so nothing fires when the lock state is
         * unknown.
         */
        boolean locked() {
            var keyguard = root.getContext().getSystemService(KeyguardManager.class);
            return keyguard == null || keyguard.isKeyguardLocked();
        }

        /**
         * After the hold delay, position, lock and gate are rechecked, the service confirms on the
         * io thread, and the main thread rechecks again before confirming state and giving
         * feedback. Setting moved and clearing secondTap stop the release from counting as a tap.
         */
        private void onHold() {
            var attempt = state.current();
            if (attempt == null) return;
            moved = true;
            secondTap = false;
            if (!StatusBarTarget.hit(root, x, y) || locked()
                    || !gate.allowed(attempt.gateRevision, attempt.instance)) {
                reset();
                return;
            }
            if (!state.requestConfirmation(attempt, SystemClock.uptimeMillis())) return;
            io.execute(() -> {
                if (!attempt.valid) return;
                boolean confirmed = TriggerClient.confirm(attempt.instance);
                handler.post(() -> {
                    if (!state.live(attempt)) return;
                    if (!confirmed || !StatusBarTarget.hit(root, x, y)
                            || locked()) {
                        reset();
                        return;
                    }
                    // The gate's lock is held across state.confirm and the feedback, so a
                    // concurrent stopped() cannot slip between the check and the action.
                    if (!gate.runIfAllowed(attempt.gateRevision, attempt.instance, () -> {
                        if (!state.confirm(attempt, attempt.instance)) return false;
                        HoldFeedback.signal(root);
                        return true;
                    })) reset();
                });
            });
        }

        int slop() {
            return ViewConfiguration.get(root.getContext()).getScaledTouchSlop();
        }

        int doubleTapTimeout() {
            ViewConfiguration.get(root.getContext());
            return ViewConfiguration.getDoubleTapTimeout();
        }

        /**
         * Needs a pending single tap, the timeout not yet passed since its release, and distance
         * within slop; e.g. with slop 24px, a first tap at (1000, 30) and a second at (1010, 40)
         * are about 14px apart and qualify.
         */
        boolean secondTapCandidate(MotionEvent event) {
            return tapPending && SystemClock.uptimeMillis() - firstTapUpAt <= doubleTapTimeout()
                    && Math.hypot(event.getX() - tapX, event.getY() - tapY) <= slop()
                    && !locked() && StatusBarTarget.hit(root, event.getX(), event.getY());
        }

        /**
         * If the second DOWN qualifies in time, accept cancels this post and the second release
         * fires a double tap instead.
         */
        void scheduleSingleTap() {
            tapPending = true;
            firstTapUpAt = SystemClock.uptimeMillis();
            tapX = x;
            tapY = y;
            handler.removeCallbacks(singleTap);
            handler.postDelayed(singleTap, doubleTapTimeout());
        }

        void fireSingleTap() {
            tapPending = false;
            sendNext(false);
        }

        void fireDoubleTap() {
            sendNext(true);
        }

        void sendNext(boolean secondary) {
            String instance = serviceInstance;
            long token = modeToken;
            // Next commands go out only in continuous mode with a known instance and a positive
            // token, read once into locals before queuing.
            if (continuous && instance != null && token > 0) {
                io.execute(() -> TriggerClient.next(instance, token, secondary));
            }
        }

        boolean accept(MotionEvent event) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                if (event.getDownTime() == lastFiredDownTime) return true;
                boolean repeatedTap = secondTapCandidate(event);
                reset();
                moved = false;
                // secondTap is set after reset(), which clears it.
                if (repeatedTap) {
                    handler.removeCallbacks(singleTap);
                    tapPending = false;
                    secondTap = true;
                }
                // Only unlocked DOWNs on the target start an attempt; elsewhere tapEligible stays
                // false from reset, so the release is no tap.
                if (!locked() && StatusBarTarget.hit(root, event.getX(), event.getY())) {
                    tapEligible = true;
                    x = event.getX();
                    y = event.getY();
                    var attempt = state.begin(event.getDownTime(), gate.revision());
                    io.execute(() -> {
                        // The service fields are refreshed from every successful reply, even when
                        // the attempt has already gone stale.
                        var ready = TriggerClient.prepare();
                        if (ready != null) {
                            serviceInstance = ready.instance();
                            continuous = ready.mode();
                            modeToken = ready.modeToken();
                        }
                        handler.post(() -> {
                            // Stale attempts are dropped. Otherwise a failed prepare, hidden root,
                            // lock, closed gate or refused arm resets, and success posts onHold
                            // after the delay HoldState reports for this attempt.
                            if (!state.live(attempt)) return;
                            if (ready == null || !root.isShown() || locked()
                                    || !gate.allowed(attempt.gateRevision, ready.instance())
                                    || !state.arm(attempt, ready)) reset();
                            else handler.postDelayed(hold,
                                    state.remaining(attempt, SystemClock.uptimeMillis()));
                        });
                    });
                }
                // DOWN is never consumed, so the status bar still receives it.
                return false;
            }
            // Before firing, a second pointer or travel beyond slop cancels the hold and marks the
            // gesture moved; e.g. with slop 24, a move from x 1000 to 1030 is 30px away.
            if (!state.fired() && (action == MotionEvent.ACTION_MOVE
                    || action == MotionEvent.ACTION_POINTER_DOWN)
                    && (event.getPointerCount() != 1
                    || Math.hypot(event.getX() - x, event.getY() - y) > slop())) {
                moved = true;
                reset();
            }
            // Read after the movement check; events are consumed only while the state reports
            // fired.
            boolean consume = state.fired();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // A returned instance means the release should toggle; the gate is rechecked on
                // the io thread with the revision recorded in the release.
                var release = state.release(action == MotionEvent.ACTION_UP);
                handler.removeCallbacks(hold);
                if (release.instance() != null) {
                    lastFiredDownTime = event.getDownTime();
                    secondTap = false;
                    io.execute(() -> {
                        if (gate.allowed(release.gateRevision(), release.instance())) {
                            TriggerClient.toggle(release.instance());
                        }
                    });
                } else if (action == MotionEvent.ACTION_UP && tapEligible && !moved) {
                    if (secondTap) {
                        secondTap = false;
                        fireDoubleTap();
                    } else scheduleSingleTap();
                }
            }
            return consume;
        }

        /**
         * Pending single taps and their position survive reset, so a qualifying second DOWN can
         * still cancel them.
         */
        void reset() {
            handler.removeCallbacks(hold);
            state.cancel();
            secondTap = false;
            tapEligible = false;
        }
    }
}
