/*
 * Follows two pointer ids through the raw touch stream and keeps the angle of the line between
 * them from the moment the second one landed. Every move recomputes that line and stores the
 * difference, folded into -180..180, in mAngle, which the listener reads through getAngle. Lifting
 * either tracked finger ends the rotation, and the finger left down becomes the first of the next
 * pair. A full lift or a cancel clears both ids.
 */
package net.draveza.utils;

import android.view.MotionEvent;

/**
 * Detects a two-finger rotation. The angle is the turn, in degrees from -180 to 180, of the line
 * between the two fingers since the second finger went down; counter-clockwise on screen is
 * positive. The listener is called on every move and once more with fingerUp when a finger lifts.
 */
public class RotationGestureDetector {

    /**
     * Marks a slot with no finger in it, so the state checks below can tell how many fingers are
     * being tracked.
     */
    private static final int INVALID_POINTER_ID = -1;

    private final OnRotationGestureListener mListener;
    private int mPointerId1 = INVALID_POINTER_ID;
    private int mPointerId2 = INVALID_POINTER_ID;
    /**
     * Radians from atan2, taken once when the second finger lands, and never updated during the
     * move.
     */
    private double mStartLineAngle;
    private float mAngle;

    public interface OnRotationGestureListener {
        void OnRotation(RotationGestureDetector rotationDetector, boolean fingerUp);
    }

    public RotationGestureDetector(OnRotationGestureListener listener) {
        mListener = listener;
    }

    public float getAngle() {
        return mAngle;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mPointerId1 = event.getPointerId(0);
                mPointerId2 = INVALID_POINTER_ID;
                mAngle = 0;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A third finger is ignored while two are tracked, and so is a second pointer with
                // no first.
                if (mPointerId1 != INVALID_POINTER_ID && mPointerId2 == INVALID_POINTER_ID) {
                    mPointerId2 = event.getPointerId(event.getActionIndex());
                    mStartLineAngle = lineAngle(event);
                    mAngle = 0;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mPointerId1 != INVALID_POINTER_ID && mPointerId2 != INVALID_POINTER_ID) {
                    // Screen y grows downward, so turning counter-clockwise lowers atan2, and
                    // start minus current is positive. For example, a start of 0 with a current of
                    // -90 degrees gives 90. Both values lie in -180..180, so the difference is
                    // already under 360. The folding below maps, for example, 170 - (-170) = 340
                    // to -20.
                    double angle = Math.toDegrees(mStartLineAngle - lineAngle(event)) % 360;
                    if (angle > 180) {
                        angle -= 360;
                    } else if (angle < -180) {
                        angle += 360;
                    }
                    // mAngle keeps its last value after a lift, so the fingerUp callback still
                    // reads the final angle.
                    mAngle = (float) angle;
                    if (mListener != null) {
                        mListener.OnRotation(this, false);
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                int pointerId = event.getPointerId(event.getActionIndex());
                // The lift only ends a rotation when two fingers were tracked and one of them is
                // the one going up.
                if (mPointerId2 != INVALID_POINTER_ID && (pointerId == mPointerId1 || pointerId == mPointerId2)) {
                    if (mListener != null) {
                        mListener.OnRotation(this, true);
                    }
                    // The finger that stays down can start a new rotation with the next one.
                    mPointerId1 = pointerId == mPointerId1 ? mPointerId2 : mPointerId1;
                    mPointerId2 = INVALID_POINTER_ID;
                } else if (pointerId == mPointerId1) {
                    // Only the first finger was tracked and it lifts while others stay. Its slot
                    // goes to the pointer at index 0, or to index 1 when the lifting finger is
                    // index 0.
                    mPointerId1 = event.getPointerId(event.getActionIndex() == 0 ? 1 : 0);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mPointerId1 = INVALID_POINTER_ID;
                mPointerId2 = INVALID_POINTER_ID;
                break;
        }
        // Always consumes the event, whatever the action, so the caller keeps receiving the whole
        // gesture.
        return true;
    }

    private double lineAngle(MotionEvent event) {
        // Index lookup happens per event because pointer indexes shift as fingers come and go,
        // while ids stay fixed.
        int index1 = event.findPointerIndex(mPointerId1);
        int index2 = event.findPointerIndex(mPointerId2);
        return Math.atan2(event.getY(index2) - event.getY(index1), event.getX(index2) - event.getX(index1));
    }
}
