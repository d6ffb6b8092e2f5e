package com.ralnenor.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Toast;

import java.util.Arrays;

import unnamed.ActivityRationaleListener;
import unnamed.FragmentRationaleListener;
import unnamed.Logger;

/**
 * This helps requesting current application permissions on Android 6+ devices
 */
public class PermissionUtils {

    /**
     * Request the permits, and if a rationale is needed, it is shown via a snackbar.
     * @param mContext Activity context to be used.
     * @param mActivity The current Activity or Fragment.
     * @param mView The {@linkplain android.view.View View} to be used for the snackbar parent.
     * @param permissions The permissions being requested, as defined in the Manifest.
     * @param rationale The rationale message for why the permission is needed.
     * @param requestCode The request code the activity's callback can use identify who called it.
     */
    public static void requestPermission(Context mContext, Object mActivity, View mView,
                                         String[] permissions, String rationale, int requestCode) {
        // Runtime permissions exist only from Android 6 (M). Below that they are granted at
        // install, so nothing is requested.
        Logger.logDebug("PermissionUtils: requestPermission(snackbar) called");
        //If Android's version is lower than M, permission will be granted always
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Logger.logDebug("PermissionUtils: requestPermission(): not Android M");
            return;
        }

        // Only the first permissionsNeedCount entries of permissionsNeeded are filled; the array
        // is cut to them before anything is requested.
        int permissionsNeedCount = 0;
        boolean shouldShowRationale = false;
        String[] permissionsNeeded = new String[permissions.length];
        for (String permission : permissions) {
            boolean missing = needsPermission(mContext, permission);
            if (missing) {
                Logger.logDebug("PermissionUtils: requestPermission(): permission not granted");
                permissionsNeeded[permissionsNeedCount++] = permission;
                //Check to see if we should show the rationale for why permission is needed
                if (mActivity instanceof Activity) {
                    // This is false on the first request and after the user chose not to be asked
                    // again, so the snackbar appears only after an earlier denial.
                    boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale((Activity) mActivity, permission);
                    if (showRationale) {
                        //If the rationale is needed, change flag to true
                        shouldShowRationale = true;
                    }
                } else if (mActivity instanceof Fragment) {
                    boolean showRationale = ((Fragment)mActivity).shouldShowRequestPermissionRationale(permission);
                    if (showRationale) {
                        //If the rationale is needed, change flag to true
                        shouldShowRationale = true;
                    }
                }

            } else {
                Logger.logDebug("PermissionUtils: requestPermission(): permission already granted");

            }

        }
        permissionsNeeded = Arrays.copyOf(permissionsNeeded, permissionsNeedCount);

        // If any one missing permission needs a rationale, the snackbar is shown for all missing
        // permissions and nothing is requested directly here.
        if (permissionsNeedCount > 0 && shouldShowRationale) {
            showRationale(mActivity, mView, permissionsNeeded, rationale, requestCode);
        } else if (permissionsNeedCount > 0) {
            if (mActivity instanceof Activity) {
                makeRequest((Activity) mActivity, permissionsNeeded, requestCode);
            } else if (mActivity instanceof Fragment) {
                makeRequest((Fragment) mActivity, permissionsNeeded, requestCode);
            }
        }

    }

    private static void showRationale(Object mActivity, View mView, String[] permissionsNeeded, String rationale, int requestCode) {
        if (mActivity instanceof Activity) {
            Logger.logDebug("PermissionUtils: requestPermission(): needs rationale");
            // LENGTH_INDEFINITE keeps the snackbar up until its action is tapped or it is
            // dismissed.
            Snackbar.make(mView, rationale, Snackbar.LENGTH_INDEFINITE)
                    .setAction("Okay", new ActivityRationaleListener(mActivity, permissionsNeeded, requestCode)).show();
        } else if (mActivity instanceof Fragment) {
            Logger.logDebug("PermissionUtils: requestPermission(): needs rationale");
            Snackbar.make(mView, rationale, Snackbar.LENGTH_INDEFINITE)
                    .setAction("Okay", new FragmentRationaleListener(mActivity, permissionsNeeded, requestCode)).show();
        }
    }

    /**
     * Requests the permission according to the status in the manifest. A needed rationale is shown
     * as a toast.
     * @param mContext Activity context.
     * @param activity The current Activity.
     * @param permissions The current permission as defined in the Manifest.
     * @param rationale The String explaining to the user why the permission is needed
     * @param requestCode Permission request code.
     */
    public static void requestPermission(Context mContext, Activity activity, String[] permissions, String rationale, int requestCode) {
        // Unlike the snackbar variant, this overload needs an Activity and never asks for a
        // permission that needs a rationale.
        Logger.logDebug("PermissionUtils: requestPermission(toast) called");
        //If Android's version is lower than M, permission will be granted always
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Logger.logDebug("PermissionUtils: requestPermission(): not Android M");
        } else {

            int permissionsNeedCount = 0;
            String[] permissionsNeeded = new String[permissions.length];
            for (String permission : permissions) {
                boolean missing = needsPermission(mContext, permission);
                if (missing) {
                    Logger.logDebug("PermissionUtils: requestPermission(): permission not granted");
                    //Check to see if we should show the rationale for why permission is needed
                    boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
                    if (showRationale) {
                        //If the rationale is needed, then show it
                        Logger.logDebug("PermissionUtils: requestPermission(): needs rationale");
                        // One toast is shown per permission that needs a rationale, so several
                        // such permissions queue several toasts.
                        Toast.makeText(mContext, rationale, Toast.LENGTH_LONG).show();
                    } else {
                        Logger.logDebug("PermissionUtils: requestPermission(): needs no rationale");
                        // Only permissions needing no rationale reach the request below. The
                        // others stay unrequested in this call.
                        permissionsNeeded[permissionsNeedCount++] = permission;
                    }
                } else {
                    Logger.logDebug("PermissionUtils: requestPermission(): permission already granted");

                }

            }

            //If all permissions not granted, make a new request
            if (permissionsNeedCount > 0) {
                makeRequest(activity, Arrays.copyOf(permissionsNeeded, permissionsNeedCount), requestCode);
            }
        }
    }

    /**
     * Make the request to Android for permissions the SDK needs.
     * @param activity The current Activity.
     * @param permissions The permissions being asked for to be defined in the Manifest.
     * @param requestCode The request code the result will come with.
     */
    private static void makeRequest(Activity activity, String[] permissions, int requestCode) {
        Logger.logDebug("PermissionUtils: requestPermission(): requesting " + permissions.length + " permissions.");
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * Requesting through the fragment sends the result to the fragment's callback rather than the
     * activity's.
     */
    private static void makeRequest(Fragment fragment, String[] permissions, int requestCode) {
        Logger.logDebug("PermissionUtils: requestPermission(): requesting " + permissions.length + " permissions.");
        fragment.requestPermissions(permissions, requestCode);
    }

    /**
     * Make the request to Android for permissions the SDK needs.
     * @param activity The current Activity.
     * @param permission The permission being asked for to be defined in the Manifest.
     * @param requestCode The request code the result will come with.
     */
    private static void makeRequest(Activity activity, String permission, int requestCode) {
        Logger.logDebug("PermissionUtils: requestPermission(): requesting 1 permission.");
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
    }

    private static void makeRequest(Fragment fragment, String permission, int requestCode) {
        Logger.logDebug("PermissionUtils: requestPermission(): requesting 1 permission.");
        fragment.requestPermissions(new String[]{permission}, requestCode);
    }

    /**
     * Returns whether the permission still has to be granted.
     * @param mContext Activity context.
     * @param permission The permission being checked for as defined in the Manifest.
     * @return true if the permission has not been granted.
     */
    public static boolean needsPermission(Context mContext, String permission) {
        return (ContextCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Returns whether the permission is missing and a rationale should be displayed to the user.
     * @param mContext Activity context to be used.
     * @param activity The current activity.
     * @param permission The permission being asked for.
     * @return true if the permission is not granted and should be explained, false otherwise.
     */
    public static boolean shouldRequestPermission(Context mContext, Activity activity, String permission) {
        // Both checks always run and are logged, even when the permission is already granted.
        boolean needsPermission = needsPermission(mContext, permission);
        boolean needsRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        Logger.logDebug("PermissionUtils: needsPermission = " + needsPermission);
        Logger.logDebug("PermissionUtils: needsRationale = " + needsRationale);
        // A missing permission that needs no rationale, such as on the first ask, yields false.
        return (needsPermission && needsRationale);
    }


}
