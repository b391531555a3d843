// Stand-in for the Xposed framework API (served by no registry here; on a phone the framework provides it).
package de.robv.android.xposed;

public abstract class XC_MethodHook {
    protected void afterHookedMethod(MethodHookParam param) throws Throwable {}

    public static final class MethodHookParam {
        /** The object whose hooked method ran. */
        public Object thisObject;
    }
}
