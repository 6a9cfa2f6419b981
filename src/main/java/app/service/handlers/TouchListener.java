package app.service.handlers;

import android.view.MotionEvent;
import android.view.View;

import net.fenvebex.app.MainActivity;

public final class TouchListener implements View.OnTouchListener {
    public final int mode;
    public final Object target;

    public TouchListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent ev) {
        // Modes 0 and 1 delegate to MainActivity. Any other mode expects an e3.j_2 target.
        switch (this.mode) {
            case 0:
                return MainActivity.onPttButtonTouch((MainActivity) this.target, view, ev);
            case 1:
                return MainActivity.onTalkAreaTouch((MainActivity) this.target, view, ev);
            default:
                e3.j_2 delegate = (e3.j_2) this.target;
                delegate.getClass();
                // 1 is MotionEvent.ACTION_UP; all other actions pass through unchanged.
                if (ev.getAction() == 1) {
                    // Clears the flag when the previous release lies outside a 300 ms window.
                    long elapsed = System.currentTimeMillis() - delegate.o_3;
                    // A negative gap, as after the wall clock is set back, also clears the flag.
                    if (elapsed < 0 || elapsed > 300) {
                        delegate.m = false;
                    }
                    delegate.u();
                    delegate.m = true;
                    delegate.o_3 = System.currentTimeMillis();
                }
                // Returning false leaves the event unconsumed, so the view still handles it.
                return false;
        }
    }
}
