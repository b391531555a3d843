// Stand-in for the Xposed framework API (served by no registry here; on a phone the framework provides it).
// Only what TriggerHook uses.
package de.robv.android.xposed;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

public interface IXposedHookLoadPackage {
    void handleLoadPackage(XC_LoadPackage.LoadPackageParam param) throws Throwable;
}
