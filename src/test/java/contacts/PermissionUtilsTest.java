/*
 * Checks PermissionUtils in an activity where only RECORD_AUDIO is granted, and checks that
 * AppPreferences writes to the private shared-preferences file named "setting".
 */
package contacts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilsTest {

    @Test
    public void loginRequestsOnlyWhatIsMissing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With only the microphone granted, the result is expected to depend on the flag: true
        // passes and false fails.
        assertTrue(PermissionUtils.hasCallPermissions(activity, true));
        assertFalse(PermissionUtils.hasCallPermissions(activity, false));
        // checkPermissions is expected to fail and to request only CAMERA, leaving out
        // RECORD_AUDIO, which is already granted.
        assertFalse(PermissionUtils.checkPermissions(activity, PermissionUtils.BASIC_PERMISSIONS));
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void settingsAreSharedThroughTheSettingFile() {
        Context context = RuntimeEnvironment.getApplication();
        AppPreferences.getInstance().putBoolean(context, "sgfdsgfd", true);
        // Reads the key straight from the "setting" file, so a value written through
        // AppPreferences is visible to any code that opens that file.
        assertTrue(context.getSharedPreferences("setting", Context.MODE_PRIVATE).getBoolean("sgfdsgfd", false));
    }
}
