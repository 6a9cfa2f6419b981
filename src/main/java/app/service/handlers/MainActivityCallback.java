/*
 * Adapts MainActivity's activity-result launchers and toolbar menu to static handlers. Mode picks
 * which result handler receives the launcher's output, and the activity instance is passed along
 * with it.
 */
package app.service.handlers;

import android.view.MenuItem;

import java.util.Map;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.appcompat.widget.Toolbar;

import net.fenvebex.app.MainActivity;

public final class MainActivityCallback implements ActivityResultCallback, Toolbar.OnMenuItemClickListener {
    public final MainActivity activity;
    public final int mode;

    public MainActivityCallback(MainActivity mainActivity, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
    }

    @Override
    public final void onActivityResult(Object obj) {
        // Mode decides the result type: 0 a Map, 1 a Boolean, 2 and 3 an ActivityResult. Any mode other than
        // 0, 1 or 2 goes to the write-settings handler.
        switch (this.mode) {
            case 0:
                // A wrong pairing of mode and launcher fails at these casts with a
                // ClassCastException.
                MainActivity.onPermissionsResult(this.activity, (Map) obj);
                return;
            case 1:
                MainActivity.onPermissionResult(this.activity, (Boolean) obj);
                return;
            case 2:
                MainActivity.onAppSettingsResult(this.activity, (ActivityResult) obj);
                return;
            default:
                MainActivity.onWriteSettingsResult(this.activity, (ActivityResult) obj);
                return;
        }
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        // Menu clicks go to the same handler whatever the mode; its return value tells the Toolbar
        // whether the click was consumed.
        return MainActivity.onMenuItemClicked(this.activity, menuItem);
    }
}
