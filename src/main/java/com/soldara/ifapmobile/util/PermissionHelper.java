/*
 * Maps four fixed request codes to Android runtime permissions and requests them. hasPermission
 * and checkAndRequestPermission both look up the permission with permissionFor.
 * checkAndRequestPermission either asks the system directly or, when the platform says a rationale
 * should be shown, first shows a dialog whose button dismisses it and then asks. The same request
 * code is passed to requestPermissions, so the activity's result callback can tell which
 * permission the answer belongs to.
 */
package com.soldara.ifapmobile.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ifap.mobile.R;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class PermissionHelper {
    public static final Companion companion = new Companion(null);
    /**
     * The four codes are distinct, so permissionFor and rationaleTextFor can tell them apart;
     * adding a permission needs a new code, a getter and a branch in permissionFor.
     */
    private static final int callPhoneRequestCode = 1000;
    private static final int writeStorageRequestCode = 2000;
    private static final int cameraRequestCode = 3000;
    private static final int locationRequestCode = 4000;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final int getCameraRequestCode() {
            return PermissionHelper.cameraRequestCode;
        }

        public final int getLocationRequestCode() {
            return PermissionHelper.locationRequestCode;
        }

        public final int getCallPhoneRequestCode() {
            return PermissionHelper.callPhoneRequestCode;
        }

        public final int getWriteStorageRequestCode() {
            return PermissionHelper.writeStorageRequestCode;
        }

        /**
         * A code matching none of the four, for example 5000, falls through every test and yields
         * null.
         */
        private final String permissionFor(int requestCode) {
            return requestCode == getCallPhoneRequestCode()
                    ? "android.permission.CALL_PHONE"
                    : (requestCode == getWriteStorageRequestCode()
                    ? "android.permission.WRITE_EXTERNAL_STORAGE"
                    : (requestCode == getCameraRequestCode()
                    ? "android.permission.CAMERA"
                    : (requestCode == getLocationRequestCode()
                    ? "android.permission.ACCESS_FINE_LOCATION" : null)));
        }

        private final int rationaleTextFor(int requestCode) {
            // Only the camera code (3000) gets its own text; the other three codes share the
            // generic rationale.
            return requestCode == getCameraRequestCode() ? R.string.permission_camera_rational_text : R.string.permission_rational_text;
        }

        public final boolean hasPermission(@NotNull Context context, int requestCode) {
            String permission = this.permissionFor(requestCode);
            // An unknown code makes this check throw, whereas checkAndRequestPermission simply
            // returns for the same input.
            Intrinsics.checkNotNull(permission);
            return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        }

        public final void checkAndRequestPermission(@NotNull Activity activity, int requestCode) {
            String permission = permissionFor(requestCode);
            if (permission == null) {
                return;
            }
            // The platform returns true when the user has denied this permission before without
            // asking not to be asked again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                // Building and showing the dialog must happen on the UI thread, so it is posted
                // there.
                activity.runOnUiThread(() -> showRationale(activity, requestCode, permission));
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
            }
        }

        private static final void showRationale(Activity activity, int requestCode, String permission) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle(activity.getResources().getString(R.string.permission_rational_title))
                    .setMessage(activity.getResources().getString(PermissionHelper.companion.rationaleTextFor(requestCode)))
                    .setPositiveButton(activity.getResources().getString(R.string.permission_rational_button),
                            (dialog, which) -> requestPermission(activity, permission, requestCode, dialog, which));
            builder.create().show();
        }

        private static final void requestPermission(Activity activity, String permission, int requestCode, DialogInterface dialog, int which) {
            // The dialog is closed first so it is not left on screen behind the system permission
            // prompt.
            dialog.dismiss();
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        }
    }
}
