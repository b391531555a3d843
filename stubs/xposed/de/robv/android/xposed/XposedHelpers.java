// Stand-in for the Xposed framework API (served by no registry here; on a phone the framework provides it).
package de.robv.android.xposed;

public final class XposedHelpers {
    public static Class<?> findClassIfExists(String className, ClassLoader classLoader) {
        try {
            return Class.forName(className, false, classLoader);
        } catch (ClassNotFoundException | LinkageError missing) {
            return null;
        }
    }

    private XposedHelpers() {}
}
