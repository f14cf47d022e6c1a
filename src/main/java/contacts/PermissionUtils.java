/*
 * Checks go through missingPermissions, which keeps each ungranted permission in input order. The
 * has methods test that this list is empty, and checkPermissions and requestPhonePermission ask
 * only for its contents. Requests are asynchronous: the methods return at once, and the answer
 * arrives later in onRequestPermissionsResult. Overlay and battery optimisation are not runtime
 * grants: they are read from Settings or PowerManager and can only be changed by opening a
 * settings page. Below Android M, both count as held.
 */
package contacts;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime and special permission checks and requests. The basic set is what calls need
 * (microphone and camera); the extended set adds the contacts.
 */
public class PermissionUtils {

    public static final String[] BASIC_PERMISSIONS = {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};

    /**
     * Lists the basic permissions first, so one check against this set covers both sets.
     */
    public static final String[] EXTENDED_PERMISSIONS = {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};

    /**
     * Used only by hasPhonePermission and requestPhonePermission.
     */
    private static final String[] PHONE_PERMISSIONS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE};

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasPermissions(Context context, String[] permissions) {
        return missingPermissions(context, permissions).length == 0;
    }

    public static boolean hasBasicPermissions(Context context) {
        return hasPermissions(context, BASIC_PERMISSIONS);
    }

    /**
     * An audio call needs the microphone, a video call the camera too.
     */
    public static boolean hasCallPermissions(Context context, boolean audioOnly) {
        // This short-circuits: with audioOnly true the camera is never checked, and with audioOnly
        // false both must be granted.
        return hasPermission(context, Manifest.permission.RECORD_AUDIO)
                && (audioOnly || hasPermission(context, Manifest.permission.CAMERA));
    }

    public static boolean hasPhonePermission(Context context) {
        return hasPermissions(context, PHONE_PERMISSIONS);
    }

    /**
     * action names the settings page of a special permission; only the overlay one is checked.
     */
    public static boolean hasSpecialPermission(Context context, String action) {
        // Any other action, or any version below M, returns true, meaning the permission is
        // treated as held.
        if (Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(action) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        }
        return true;
    }

    public static boolean isBatteryOptimizationIgnored(Context context) {
        // isIgnoringBatteryOptimizations exists only from API 23, so earlier versions count as
        // exempt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // If the PowerManager cannot be obtained, the app counts as not exempt.
        return pm != null && pm.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /**
     * True when all are held; otherwise the missing ones are requested (request code 0) and
     * the result is false.
     */
    public static boolean checkPermissions(Activity activity, String[] permissions) {
        String[] missing = missingPermissions(activity, permissions);
        if (missing.length == 0) {
            return true;
        }
        // Uses request code 0, the same code requestPhonePermission uses.
        ActivityCompat.requestPermissions(activity, missing, 0);
        return false;
    }

    /**
     * The result comes back to the fragment's onRequestPermissionsResult with requestCode. The
     * rationale is shown when the user has refused before.
     */
    public static void requestPermission(Fragment fragment, String permission, String rationale, int requestCode) {
        // Fragment.requestPermissions exists only from M; below that this does nothing, since
        // permissions there are granted at install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The toast appears together with the system dialog, not instead of it.
            if (fragment.shouldShowRequestPermissionRationale(permission)) {
                Toast.makeText(fragment.getActivity(), rationale, Toast.LENGTH_LONG).show();
            }
            fragment.requestPermissions(new String[]{permission}, requestCode);
        }
    }

    public static void requestPermission(Activity activity, String permission, String rationale, int requestCode) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            Toast.makeText(activity, rationale, Toast.LENGTH_LONG).show();
        }
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
    }

    public static void requestPhonePermission(Activity activity) {
        // Asks only for the missing ones, so when both are held the array is empty.
        ActivityCompat.requestPermissions(activity, missingPermissions(activity, PHONE_PERMISSIONS), 0);
    }

    /**
     * Opens the app's page in the system settings.
     */
    public static void openAppSettings(Activity activity, int requestCode) {
        // The package: Uri opens this app's own details page, and the request code lets
        // onActivityResult check again when the user comes back.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, requestCode);
    }

    public static void openOverlaySettings(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName())));
        }
    }

    public static void openBatterySettings(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Opens the general exemption list, not a page for this app alone.
            activity.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
        }
    }

    private static String[] missingPermissions(Context context, String[] permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (!hasPermission(context, permission)) {
                missing.add(permission);
            }
        }
        // Returns an empty array when everything is granted, which is what hasPermissions tests
        // for.
        return missing.toArray(new String[0]);
    }
}
