// Stand-in for the Xposed framework API (served by no registry here; on a phone the framework provides it).
package de.robv.android.xposed;

public interface IXposedHookZygoteInit {
    void initZygote(StartupParam param) throws Throwable;

    final class StartupParam {
        /** Path of the module's APK. */
        public String modulePath;
    }
}
