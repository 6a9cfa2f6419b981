/*
 * Follows a vertical touch drag on a CoordinatorLayout child across two handlers, g and r. They
 * share the active pointer id, the last Y position, the dragging flag and an optional
 * VelocityTracker. g compares move events against the scaled touch slop. r hands tracking to the
 * remaining pointer when one lifts, and on up or cancel clears the drag state and recycles the
 * tracker. Down events in g, and move or tracked up events in r, are reported to ErrorLogger with
 * the view.
 */
package behavior;

import ui.ErrorLogger;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public abstract class DragBehavior extends ViewBehavior {

    public VelocityTracker velocityTracker;
    public boolean dragging;
    public int activePointerId;
    public int touchSlop = -1;
    public int lastMotionY;

    public DragBehavior() {
    }

    public DragBehavior(int i) {
        super(i);
    }

    @Override
    public final boolean g(CoordinatorLayout coordinatorLayout, View view, MotionEvent motionEvent) {
        int pointerIndex;
        // The slop is looked up from the layout's ViewConfiguration only while the field is
        // negative.
        if (this.touchSlop < 0) {
            this.touchSlop = ViewConfiguration.get(coordinatorLayout.getContext()).getScaledTouchSlop();
        }
        // Action 2 is ACTION_MOVE. Once dragging, a move beyond the slop records the new Y and
        // returns true; e.g. last Y 100, slop 8 and Y 110 give a gap of 10. A missing pointer
        // returns false.
        if (motionEvent.getActionMasked() == 2 && this.dragging) {
            int i = this.activePointerId;
            if (i == -1 || (pointerIndex = motionEvent.findPointerIndex(i)) == -1) {
                return false;
            }
            int y = (int) motionEvent.getY(pointerIndex);
            if (Math.abs(y - this.lastMotionY) > this.touchSlop) {
                this.lastMotionY = y;
                return true;
            }
        }
        // Action 0 is ACTION_DOWN; it clears the active pointer before reporting the touch.
        if (motionEvent.getActionMasked() == 0) {
            this.activePointerId = -1;
            motionEvent.getX();
            motionEvent.getY();
            ErrorLogger.onTouchDown(view);
            throw null;
        }
        VelocityTracker velocityTracker = this.velocityTracker;
        if (velocityTracker != null) {
            velocityTracker.addMovement(motionEvent);
        }
        return false;
    }

    @Override
    public final boolean r(View view, MotionEvent motionEvent) {
        int pointerIndex;
        int actionMasked = motionEvent.getActionMasked();
        // Action 6 is ACTION_POINTER_UP, handled in the else branch.
        if (actionMasked != 6) {
            switch (actionMasked) {
                case 1:
                    VelocityTracker velocityTracker = this.velocityTracker;
                    if (velocityTracker != null) {
                        velocityTracker.addMovement(motionEvent);
                        // A units value of 1000 gives velocity in pixels per second.
                        this.velocityTracker.computeCurrentVelocity(1000);
                        int i = this.activePointerId;
                        this.velocityTracker.getYVelocity(i);
                        ErrorLogger.onTouchDrag(view);
                        throw null;
                    }
                    break;
                case 2:
                    int i2 = this.activePointerId;
                    // A pointer id no longer present in the event returns false without changing
                    // state.
                    if (i2 == -1 || (pointerIndex = motionEvent.findPointerIndex(i2)) == -1) {
                        return false;
                    }
                    this.lastMotionY = (int) motionEvent.getY(pointerIndex);
                    ErrorLogger.onTouchDrag(view);
                    throw null;
                // ACTION_CANCEL, like ACTION_UP with no tracker, falls through to the reset below.
                case 3:
                    break;
                default:
                    VelocityTracker currentTracker = this.velocityTracker;
                    if (currentTracker != null) {
                        currentTracker.addMovement(motionEvent);
                    }
                    return this.dragging;
            }
        } else {
            // The lifted pointer hands tracking over to the other pointer.
            int newIndex = motionEvent.getActionIndex() == 0 ? 1 : 0;
            this.activePointerId = motionEvent.getPointerId(newIndex);
            this.lastMotionY = (int) (motionEvent.getY(newIndex) + 0.5f);
            VelocityTracker currentTracker = this.velocityTracker;
            if (currentTracker != null) {
                currentTracker.addMovement(motionEvent);
            }
            return this.dragging;
        }
        // Ends the drag, then recycles the tracker and nulls it so it is never used after
        // recycling. Returns false because dragging was just cleared.
        this.dragging = false;
        this.activePointerId = -1;
        VelocityTracker currentTracker = this.velocityTracker;
        if (currentTracker != null) {
            currentTracker.recycle();
            this.velocityTracker = null;
        }
        return this.dragging;
    }
}
