/*
 * Answers questions about the app making the current binder call: its permissions, its package
 * details, whether it is an instant app, and whether a uid owns a package name. Every check goes
 * through the Context given at construction, and some of them pick a path by API level.
 */
package app.security;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;

import app.util.ApiLevels;

public class CallerChecker {
    protected final Context context;

    public CallerChecker(Context context) {
        this.context = context;
    }

    public int checkPermission(String permission) {
        // checkCallingOrSelfPermission also grants the permission when no IPC call is being
        // handled and this process holds it.
        return context.checkCallingOrSelfPermission(permission);
    }

    public ApplicationInfo getAppInfo(String target, int flags) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getApplicationInfo(target, flags);
    }

    public PackageInfo getPackageInfo(String target, int flags) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(target, flags);
    }

    /**
     * Whether the calling app is an instant app.
     */
    public boolean isCallerInstantApp() {
        // A call from within this process is answered for this app itself. A foreign caller is
        // looked up by uid only where the platform supports instant apps, and an unknown uid or an
        // older platform yields false.
        if (Binder.getCallingUid() == android.os.Process.myUid()) {
            return InstantAppChecker.isInstantApp(this.context);
        } else if (ApiLevels.supportsInstantApps()) {
            String packageName = context.getPackageManager().getNameForUid(Binder.getCallingUid());
            if (packageName != null) {
                return context.getPackageManager().isInstantApp(packageName);
            }
        }

        return false;
    }

    public final boolean isCallerPackage(int uid, String packageName) {
        // Where app ops exist, checkPackage throws SecurityException on a mismatch, and that
        // becomes false. Otherwise the uid's package list is scanned, and a null name or a null
        // list yields false.
        if (ApiLevels.supportsAppOps()) {
            try {
                AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                if (manager == null) {
                    throw new NullPointerException("context.getSystemService(Context.APP_OPS_SERVICE) is null");
                }
                manager.checkPackage(uid, packageName);
                return true;
            } catch (SecurityException e) {
                return false;
            }
        } else {
            PackageManager pm = context.getPackageManager();
            String[] packageNames = pm.getPackagesForUid(uid);
            if (packageName != null && packageNames != null) {
                for (int i = 0; i < packageNames.length; i++) {
                    if (packageName.equals(packageNames[i]))
                        return true;
                }
            }
            return false;
        }
    }
}
