// Stand-in for the Xposed framework API (served by no registry here; on a phone the framework provides it).
// Without ART hooking, a hooked method's after-hooks run when the host calls afterHooked (the loader stand-in's
// SystemUI views do so at the end of each hooked method).
package de.robv.android.xposed;

import java.lang.reflect.Member;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class XposedBridge {
    private static final Map<Member, List<XC_MethodHook>> HOOKS = new ConcurrentHashMap<>();

    public static void hookMethod(Member method, XC_MethodHook callback) {
        HOOKS.computeIfAbsent(method, ignored -> new CopyOnWriteArrayList<>()).add(callback);
    }

    public static void afterHooked(Member method, Object thisObject) throws Throwable {
        for (XC_MethodHook hook : HOOKS.getOrDefault(method, List.of())) {
            XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
            param.thisObject = thisObject;
            hook.afterHookedMethod(param);
        }
    }

    public static void log(String text) {
        System.err.println(text);
    }

    public static void log(Throwable error) {
        error.printStackTrace();
    }

    private XposedBridge() {}
}
