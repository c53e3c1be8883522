/*
 * Pins an activity's requested orientation to whichever of the four fixed orientations matches the
 * current configuration and display rotation, so later turning of the device no longer changes it;
 * on API level 26 exactly it changes nothing.
 */
package app.printer;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

public class OrientationActivity extends AppCompatActivity {
    protected static void setOrientation(Activity activity) {
        // Only the exact SDK 26 check returns early; every other level, older or newer, goes
        // through the mapping below.
        if (Build.VERSION_CODES.O == Build.VERSION.SDK_INT) {
            return;
        }
        WindowManager windowManager = (WindowManager) activity.getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        int rotation = display.getRotation();
        int orientation = activity.getResources().getConfiguration().orientation;
        int scrOrientation;
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                // Portrait at ROTATION_0 or ROTATION_270 maps to normal portrait and otherwise to
                // reverse portrait; landscape at 0 or 90 maps to normal landscape, so a landscape
                // display at ROTATION_270 gets reverse landscape.
                if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270) {
                    scrOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                } else {
                    scrOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                }
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
                    scrOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                } else {
                    scrOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                }
                break;
            default:
                // Any other configuration value, such as undefined, leaves the choice to the
                // user's preference instead of locking.
                scrOrientation = ActivityInfo.SCREEN_ORIENTATION_USER;
        }
        activity.setRequestedOrientation(scrOrientation);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

}
