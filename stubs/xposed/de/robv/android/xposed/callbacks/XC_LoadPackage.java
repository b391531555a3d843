// Stand-in for the Xposed framework API (served by no registry here; on a phone the framework provides it).
package de.robv.android.xposed.callbacks;

public final class XC_LoadPackage {
    public static final class LoadPackageParam {
        public String packageName;
        public String processName;
        public ClassLoader classLoader;
    }

    private XC_LoadPackage() {}
}
