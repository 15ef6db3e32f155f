/*
 * Wraps the PackageManager of a stored Context for permission checks and package metadata lookups.
 * Each call fetches the PackageManager from the context again.
 */
package app.packageinfo;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Helper for package manager queries.
 */
public class PackageQueryHelper {
    private final Context context;

    public PackageQueryHelper(Context context) {
        this.context = context;
    }

    public int checkPermission(String permission, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        // Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for that package.
        return packageManager.checkPermission(permission, packageName);
    }

    /**
     * Throws NameNotFoundException when no installed package has that name; the flags choose which
     * extra data the returned info carries.
     */
    public ApplicationInfo getApplicationInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        PackageManager packageManager = context.getPackageManager();
        return packageManager.getApplicationInfo(packageName, flags);
    }

    public PackageInfo getPackageInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        PackageManager packageManager = context.getPackageManager();
        return packageManager.getPackageInfo(packageName, flags);
    }
}
