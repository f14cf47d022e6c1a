/*
 * Asks for a list of runtime permissions and, in force mode, the overlay permission, then returns
 * 0 to the caller when all are granted and 1 otherwise. The static launch methods pack the lists
 * and the force flag into the intent, and onCreate reads them back. Each onResume checks the
 * grants and either finishes or shows a shared help dialog. The dialog's positive button leads to
 * the system prompt the first time and to the app settings page later, and
 * onRequestPermissionsResult either narrows the list and shows the dialog again or finishes.
 */
package com.ellazo.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ellazo.manager.PortSipService;

import contacts.PermissionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import ng.stn.app.enterprise.R;

public class PortActivityPermission extends AppCompatActivity {

    private String[] dangerousPermissions;
    private String[] specialPermissions;
    /**
     * Static, so one help dialog is shared across instances; showHelpDialog builds a new one only
     * while this is null, and both buttons and onDestroy clear it.
     */
    static AlertDialog dialog;
    /**
     * When true, the overlay permission is also required and the negative button stops
     * PortSipService; when false, the first system prompt's answer ends the screen.
     */
    private boolean forceQuit = false;
    HashMap<String, String> permissionMap = new HashMap<>();
    /**
     * Cleared by the first positive press; a later press with permissions still missing opens the
     * app settings page instead of the system prompt.
     */
    boolean canRequestAgain = true;

    /**
     * extended chooses EXTENDED_PERMISSIONS over BASIC_PERMISSIONS; neither choice forces
     * quitting.
     */
    public static void launch(Activity activity, int requestCode, boolean extended) {
        if (extended) {
            launchIntent(activity, requestCode, PermissionUtils.EXTENDED_PERMISSIONS, null, false);
        } else {
            launchIntent(activity, requestCode, PermissionUtils.BASIC_PERMISSIONS, null, false);
        }
    }

    /**
     * @param activity  caller activity
     * @param requestCode caller request code
     * @param dangermsg dangerous permissions array
     * @param specialmsg special permissions array
     * @param forceQuit   whether force user to quit currently
     */
    public static void launchIntent(Activity activity, int requestCode,
                                    String[] dangermsg, String[] specialmsg, boolean forceQuit) {

        Intent intent = new Intent(activity, PortActivityPermission.class);
        // From API 33 the notification permission is appended, so it is requested and described
        // along with the others.
        if (Build.VERSION.SDK_INT >= 33) {
            List<String> permissions = new ArrayList<>();
            permissions.addAll(Arrays.asList(dangermsg));
            permissions.add(Manifest.permission.POST_NOTIFICATIONS);
            dangermsg = permissions.toArray(new String[permissions.size()]);
        }
        if (dangermsg != null)
            intent.putExtra("dangerous", dangermsg);
        if (specialmsg != null)
            intent.putExtra("specials", specialmsg);
        // onCreate reads these keys back; a list that was not put reads as null there.
        intent.putExtra("extra_force", forceQuit);
        ActivityCompat.startActivityForResult(activity, intent, requestCode, null);
    }

    /**
     * True when all dangerous permissions are granted and each special one passes PermissionUtils;
     * a null list counts as satisfied.
     */
    private boolean hasAllPermissions() {
        if (dangerousPermissions != null) {
            if (!PermissionUtils.hasPermissions(this, dangerousPermissions))
                return false;
        }
        if (specialPermissions != null) {
            for (String p : specialPermissions) {
                if (!PermissionUtils.hasSpecialPermission(this, p))
                    return false;
            }
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getIntent() == null)
            throw new RuntimeException("PermissionsActivity!");
        dangerousPermissions = getIntent().getStringArrayExtra("dangerous");
        specialPermissions = getIntent().getStringArrayExtra("specials");
        forceQuit = getIntent().getBooleanExtra("extra_force", false);
        setContentView(R.layout.activity_permissions);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs again on return from a settings page or the system prompt, so a grant made there is
        // picked up here.
        if (!hasAllPermissions() || (forceQuit
                && !PermissionUtils.hasSpecialPermission(this, Settings.ACTION_MANAGE_OVERLAY_PERMISSION)))
            showHelpDialog();
        else
            finishWithResult(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the static dialog from outliving its activity.
        if (dialog != null)
            dialog.dismiss();
        dialog = null;
    }

    public static void launchIfMissing(Activity activity, int requestCode) {
        // Launches in force mode only when some basic permission is missing.
        if (!PermissionUtils.hasBasicPermissions(activity)) {
            launchIntent(activity, requestCode,PermissionUtils.BASIC_PERMISSIONS,null,true);
        }
    }

    /**
     * Known permissions become readable strings and any other keeps its raw name. Example: CAMERA
     * plus an unknown name give the camera text and that name, each followed by a newline.
     */
    private String describePermissions(String[] permissions) {
        String desc = "";
        for (String aPermission : permissions) {
            if (aPermission.equalsIgnoreCase(Manifest.permission.CAMERA)) {
                aPermission = getString(R.string.permission_camera_desc);
            } else if (aPermission.equalsIgnoreCase(Manifest.permission.RECORD_AUDIO)) {
                aPermission = getString(R.string.permission_audio_desc);
            } else if (aPermission.equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                aPermission = getString(R.string.permission_storage_desc);
            } else if (aPermission.equalsIgnoreCase(Manifest.permission.WRITE_CONTACTS)) {
                aPermission = getString(R.string.permission_wcontact_desc);
            } else if (aPermission.equalsIgnoreCase(Manifest.permission.READ_CONTACTS)) {
                aPermission = getString(R.string.permission_rcontact_desc);
            } else if (aPermission.equalsIgnoreCase(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)) {
                aPermission = getString(R.string.special_permission_overlay_desc);
            } else if (aPermission.equalsIgnoreCase(Manifest.permission.POST_NOTIFICATIONS)) {
                aPermission = getString(R.string.special_permission_notification);
            }
            desc += aPermission + "\n";
        }
        return desc;
    }

    private void showHelpDialog() {
        if (dialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.permission_help_title);
            String content = String.format(getString(R.string.permission_help_content),
                    getString(R.string.app_name),
                    describePermissions(dangerousPermissions));
            builder.setMessage(content);
            builder.setNegativeButton(forceQuit ? R.string.permission_help_quit : android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Result 1 reports refusal; in force mode the SIP service is stopped
                            // as well.
                            setResult(1);
                            finish();
                            if (forceQuit)
                                stopService(new Intent(PortActivityPermission.this, PortSipService.class));
                            PortActivityPermission.dialog = null;
                        }
                    });
            builder.setPositiveButton(R.string.permission_help_setting, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    PortActivityPermission.dialog = null;
                    // Settings open only once the system prompt has been used and something is
                    // still missing; 3345 is the request code passed for that call.
                    if (ungrantedOf(PortActivityPermission.this,getDangerousPermissions(PortActivityPermission.this)).length > 0 && !canRequestAgain) {
                        PermissionUtils.openAppSettings(PortActivityPermission.this, 3345);
                        return;
                    }
                    canRequestAgain = false;
                    requestPermissionsFrom(PortActivityPermission.this,getDangerousPermissions(PortActivityPermission.this));
                }
            });
            dialog = builder.create();
            dialog.show();
            // Back and outside taps no longer close the dialog, so the user must pick a button.
            dialog.setCancelable(false);
        }
    }

    /**
     * Static accessors let the dialog's anonymous listeners reach this activity's state.
     */
    static String[] getDangerousPermissions(PortActivityPermission page) {
        return page.dangerousPermissions;
    }

    static boolean isForceQuit(PortActivityPermission page) {
        return page.forceQuit;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    static String[] ungrantedOf(PortActivityPermission page, String[] permissions) {
        return page.filterUngranted(permissions);
    }

    private void finishWithResult(boolean ok) {
        // 0 means granted and 1 means refused; 0 equals Activity.RESULT_CANCELED, so callers test
        // the raw codes.
        setResult(ok ? 0 : 1);
        finish();
    }

    /**
     * Keeps, in order, each permission checkSelfPermission reports as denied; an empty result
     * means all are granted.
     */
    private String[] filterUngranted(String[] permissions) {
        List<String> permissionList = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (PackageManager.PERMISSION_DENIED == ContextCompat.checkSelfPermission(this, permissions[i])) {
                permissionList.add(permissions[i]);
            }
        }
        return permissionList.toArray(new String[permissionList.size()]);
    }
    static void requestPermissionsFrom(PortActivityPermission page, String[] permissions) {
        page.requestOrOpenSettings(permissions);
    }

    // process original permission request, then may has to deal with the overlay permission
    private void requestOrOpenSettings(String... permissions) {
        if (PermissionUtils.hasPermissions(this, permissions)) {
            if (!PermissionUtils.hasSpecialPermission(this, Settings.ACTION_MANAGE_OVERLAY_PERMISSION)) {
                //open system settings if not has overlay permissions
                PermissionUtils.openOverlaySettings(this);
            }
        } else {
            // request system dangerous permission dialog, reenter onRequestPermissionsResult
            ActivityCompat.requestPermissions(this, permissions, 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (forceQuit) {
            switch (requestCode) {
                // Request code 0 is the one requestOrOpenSettings passes to the system prompt.
                case 0x00:
                    String[] ungranted = filterUngranted(permissions);
                    // show help dialog if some runtime permission not granted
                    if (ungranted.length > 0) {
                        // The list narrows to what is still missing, so the dialog describes and
                        // re-requests only those.
                        dangerousPermissions = ungranted;
                        showHelpDialog();
                        return;
                    }
                    // then check for overlay permission
                    if (!PermissionUtils.hasSpecialPermission(this, Settings.ACTION_MANAGE_OVERLAY_PERMISSION))
                        requestOrOpenSettings(permissions);
                    else
                        finishWithResult(true);
                    break;
                default:
                    showHelpDialog();
                    break;
            }
        } else {
            //finish and return the permission check result to caller
            finishWithResult(filterUngranted(permissions).length == 0);
        }
    }
}
