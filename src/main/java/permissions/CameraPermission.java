/*
 * Checks and requests the CAMERA runtime permission; a fragment calls request and matches
 * REQUEST_CODE in its result callback.
 */
package permissions;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

public final class CameraPermission {

    /** The fragment gets the answer in onRequestPermissionsResult with this code. */
    public static final int REQUEST_CODE = 9799;

    private CameraPermission() {
    }

    public static boolean isGranted(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static void request(Fragment fragment) {
        // Requesting through the fragment sends the answer to that fragment's callback rather than
        // its activity's.
        fragment.requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CODE);
    }
}
