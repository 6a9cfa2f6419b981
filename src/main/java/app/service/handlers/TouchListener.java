/*
 * Routes touches to MainActivity by mode: 0 to the PTT button handler, 1 to the talk-area handler,
 * each given the view and event.
 */
package app.service.handlers;

import android.view.MotionEvent;
import android.view.View;

import net.fenvebex.app.MainActivity;

public final class TouchListener implements View.OnTouchListener {
    public final int mode;
    /**
     * Stored as Object and cast to MainActivity on each touch, so a different target fails with
     * ClassCastException.
     */
    public final Object target;

    public TouchListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent ev) {
        // Modes 0 and 1 delegate to MainActivity.
        switch (this.mode) {
            case 0:
                return MainActivity.onPttButtonTouch((MainActivity) this.target, view, ev);
            case 1:
                return MainActivity.onTalkAreaTouch((MainActivity) this.target, view, ev);
            default:
                // No screen creates another mode; the touch is left unconsumed.
                return false;
        }
    }
}
