/*
 * Keeps two matrices and draws their product: a base one that fits and centers the drawable in the
 * view, and a zoom one in view coordinates that holds the pinch scale and pan. The scale detector
 * and gesture detector both see every touch and edit only the zoom matrix. Every edit then passes
 * through applyMatrix, which measures the mapped image and nudges the zoom matrix so the image
 * never leaves a gap or drifts off center. A new drawable or a size change resets the zoom and
 * refits the base.
 */
package net.draveza.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that shows its image fitted and centered, zooms it with two fingers (scale 1 is the
 * fitted size, up to MAX_SCALE) and pans it while zoomed. Taps are reported as click or double
 * click; a double click does not zoom.
 */
public class ZoomImageView extends ImageView {

    /**
     * Upper bound for mScale, where 1 means the base matrix alone.
     */
    private static final float MAX_SCALE = 4f;

    private final Matrix mBaseMatrix = new Matrix();
    /**
     * Holds the user's zoom and pan, post-applied after the base fit, so its scale always equals
     * mScale.
     */
    private final Matrix mZoomMatrix = new Matrix();
    /**
     * Reused for each combined matrix handed to setImageMatrix, and for measuring; mRect is
     * likewise reused to avoid allocation per touch.
     */
    private final Matrix mDrawMatrix = new Matrix();
    private final RectF mRect = new RectF();
    private float mScale = 1f;

    private ScaleGestureDetector mScaleGestureDetector;
    private GestureDetector mGestureDetector;
    private ZoomImageViewListener mZoomImageViewListener;

    public interface ZoomImageViewListener {
        void onZoom(float scaleFactor);

        void onDoubleClick();

        void onClick();
    }

    public ZoomImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);

        mScaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamped to 1..MAX_SCALE. For example, at 3.5 a pinch factor of 1.5 asks for
                // 5.25, which becomes 4, so only 4 / 3.5 ≈ 1.14 is applied below.
                float newScale = Math.max(1f, Math.min(MAX_SCALE, mScale * detector.getScaleFactor()));
                // Reaching 1 drops the zoom matrix entirely, pan included, so the image returns
                // exactly to the fitted base.
                if (newScale == 1f) {
                    mZoomMatrix.reset();
                } else {
                    // A relative factor is post-scaled about the fingers' focus point, so the spot
                    // under the fingers stays put.
                    float factor = newScale / mScale;
                    mZoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                }
                // The listener hears only real changes, not pinches pushing against a limit.
                if (newScale != mScale) {
                    mScale = newScale;
                    applyMatrix();
                    if (mZoomImageViewListener != null) mZoomImageViewListener.onZoom(mScale);
                }
                return true;
            }
        });

        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // The down event is claimed so the detector treats it as the start of a gesture it
                // handles.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Fires only after the double-tap timeout has passed without a second tap, so a
                // double tap never also reports onClick.
                if (mZoomImageViewListener != null) mZoomImageViewListener.onClick();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (mZoomImageViewListener != null) mZoomImageViewListener.onDoubleClick();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (mScale > 1f) {
                    // The distances are the previous position minus the current one, so they are
                    // negated to move the image with the finger.
                    mZoomMatrix.postTranslate(-distanceX, -distanceY);
                    applyMatrix();
                    return true;
                }
                // At the fitted size a drag is left unhandled, and the image does not move.
                return false;
            }
        });
    }

    public void setZoomImageViewListener(ZoomImageViewListener zoomImageViewListener) {
        mZoomImageViewListener = zoomImageViewListener;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        resetZoom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetZoom();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector runs first, so a pinch's mScale is current before the parent check
        // below.
        mScaleGestureDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        // While zoomed or pinching, the parent (a pager) must not take the gesture over.
        if ((mScale > 1f || mScaleGestureDetector.isInProgress()) && getParent() != null) {
            // Asked on every event, since the parent may reset this request between gestures.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return true;
    }

    private void resetZoom() {
        // Noted first, so the listener hears onZoom(1) only when a zoom was actually undone.
        boolean wasZoomed = mScale != 1f;
        mScale = 1f;
        mZoomMatrix.reset();
        Drawable drawable = getDrawable();
        // Without a positive intrinsic size, or before layout, when the view width or height is
        // still 0, the base stays identity. onSizeChanged calls this again once the view has its
        // size.
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0 && getWidth() > 0 && getHeight() > 0) {
            // CENTER keeps the aspect ratio. For example, a 1000x500 image in a 500x800 view
            // scales by 0.5 and is shifted 300 down.
            mBaseMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        } else {
            mBaseMatrix.reset();
        }
        applyMatrix();
        if (wasZoomed && mZoomImageViewListener != null) mZoomImageViewListener.onZoom(mScale);
    }

    /**
     * Keeps the zoomed image covering the view where it is larger than the view, and centered
     * where it is smaller, then sets the combined matrix.
     */
    private void applyMatrix() {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            // A first, uncorrected product is mapped over the drawable bounds only to measure
            // where the image currently lands.
            mDrawMatrix.set(mBaseMatrix);
            mDrawMatrix.postConcat(mZoomMatrix);
            mRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            mDrawMatrix.mapRect(mRect);
            // The correction goes into the zoom matrix so later pinches and pans start from the
            // adjusted position.
            mZoomMatrix.postTranslate(correction(mRect.left, mRect.right, getWidth()), correction(mRect.top, mRect.bottom, getHeight()));
        }
        // Rebuilt after the correction so the drawn matrix includes it; with no drawable, the
        // product is set unmeasured.
        mDrawMatrix.set(mBaseMatrix);
        mDrawMatrix.postConcat(mZoomMatrix);
        setImageMatrix(mDrawMatrix);
    }

    /**
     * Returns the shift along one axis. If the image fits in the view, it centers it: 600 wide in
     * a 1000 view starting at 0 gives 200. If the image is larger, it closes a gap at an edge: a
     * start of 50 gives -50, and an end of 800 in a 1000 view gives 200. Otherwise it returns 0.
     */
    private static float correction(float start, float end, int viewSize) {
        float size = end - start;
        if (size <= viewSize) {
            return (viewSize - size) / 2f - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < viewSize) {
            return viewSize - end;
        }
        return 0;
    }
}
