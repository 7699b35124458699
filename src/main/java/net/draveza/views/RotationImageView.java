/*
 * Draws a bitmap itself, scaled to fit the view and centred, and lets two-finger rotation turn it
 * live. On release, it either commits a quarter or half turn or reports a reset. onDraw does not
 * call the ImageView drawing path, so only a bitmap passed to setNewBitmap is shown. The scale and
 * the shared offset object come from calculateScaleFactorAndOffset, which onDraw, rotateImage and
 * tap hit-testing all rely on. Taps inside the drawn image and every completed draw are reported
 * to the optional listeners.
 */
package net.draveza.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import net.draveza.objects.Dimension;
import net.draveza.utils.RotationGestureDetector;

public class RotationImageView extends ImageView {

    private int mOutfitWidth = 0;
    private int mOutfitHeight = 0;

    /**
     * Fit-inside scale and live gesture angle in degrees; the angle is reset to 0 when the fingers
     * lift.
     */
    private float mOutfitScaleFactor = 1;
    private float mRotationAngle = 0;

    private Bitmap mPicture = null;
    private Matrix matrix = new Matrix();
    private Context mContext = null;

    private GestureDetector gestureDetector;
    /**
     * Left/top centring offset, mutated in place and handed out by reference through getOffset and
     * getScaledOffset.
     */
    private Dimension offset;
    private boolean roationEnabled = true;

    private ImageClickListener onImageCLickListener;
    private ImageRotationListener onImageRotationListener;
    private DrawCompleteListener onDrawCompleteListener;


    private RotationGestureDetector mRotationGestureDetector = new RotationGestureDetector(new RotationGestureDetector.OnRotationGestureListener() {
        @Override
        public void OnRotation(RotationGestureDetector rotationDetector, boolean finger_up) {
            // The detector's angle is negated before use; every move reports it with
            // rotationFinished false.
            mRotationAngle = -1 * rotationDetector.getAngle();
            invalidate();
            if(onImageRotationListener != null) onImageRotationListener.onImageRotation(mRotationAngle, false);
            if(finger_up) {
                // Snap rule on release: beyond ±160 turns 180, above 60 turns 90, below -60 turns
                // -90. Example: releasing at 75 rotates 90; releasing at 40 only reports angle 0
                // as finished.
                if (mRotationAngle > 160 || mRotationAngle < -160) {
                    rotateImage(180);
                } else if (mRotationAngle > 60) {
                    rotateImage(90);
                } else if (mRotationAngle < -60) {
                    rotateImage(-90);
                } else {
                    if(onImageRotationListener != null) onImageRotationListener.onImageRotation(0, true);
                }
                // Resetting the angle after a snap means the next draw shows the new bitmap
                // upright, with no live rotation added.
                mRotationAngle = 0;
            }
        }
    });

    public RotationImageView(Context context) {
        super(context);
        init(context);
    }

    public RotationImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RotationImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(final Context context) {
        mContext = context;
        offset = new Dimension();
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Zero paddings test the full drawn rectangle; the reported point is in view
                // coordinates, not bitmap pixels.
                if (onImageCLickListener != null && isEventInsideTheImage(e, 0, 0, 0, 0)) {
                    onImageCLickListener.onImageClick(new Point((int) e.getX(), (int) e.getY()));
                    return true;
                } else return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }
        });
    }

    /**
     * The width and height are read from the new bitmap, so after a 90 degree turn they come out
     * swapped, and the next calculation refits the image.
     */
    public void setNewBitmap(Bitmap bitmap) {
        mPicture = bitmap;
        mOutfitWidth = bitmap.getWidth();
        mOutfitHeight = bitmap.getHeight();
        invalidate();
    }

    public Bitmap getBitmap() {
        return mPicture;
    }

    private void rotateImage(int angle) {

        if (this.mPicture != null) {
            Matrix mtx = new Matrix();
            mtx.postRotate(angle);

            // Builds a new bitmap rotated by the given angle with filtering; mPicture is then
            // replaced by it.
            Bitmap rotatedBMP = Bitmap.createBitmap(mPicture, 0, 0, mPicture.getWidth(), mPicture.getHeight(), mtx, true);
            BitmapDrawable bmd = new BitmapDrawable(mContext.getResources(), rotatedBMP);

            mPicture = bmd.getBitmap();

            setNewBitmap(mPicture);

            invalidate();
            double angleInPI = 0;
            // The listener receives radians here, while live updates during the gesture send
            // degrees.
            if (angle == 180) angleInPI = Math.PI;
            else if (angle == 90) angleInPI = Math.PI / 2f;
            else if (angle == -90) angleInPI = -Math.PI / 2f;

            if (onImageRotationListener != null) {


                // The scale and offset are recomputed with the view's size before notifying, so
                // getScaleFactor and getOffset already describe the new orientation; this happens
                // only when a rotation listener is set.
                calculateScaleFactorAndOffset(getWidth(), getHeight());
                onImageRotationListener.onImageRotation(angleInPI, true);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(roationEnabled && mPicture != null && mRotationGestureDetector != null) mRotationGestureDetector.onTouchEvent(event);
        if (mPicture != null && gestureDetector != null) gestureDetector.onTouchEvent(event);

        // Always consumes the event, so the view keeps receiving the rest of the gesture even when
        // neither detector handles it.
        return true;
    }

    public void enableRotation(boolean enable) {
        roationEnabled = enable;
    }


    @Override
    public void onDraw(Canvas canvas) {

        if (mPicture != null) {

            /**
             * The scaleFactor and offset are required for correctly centering elements on the drawn image.
             */
            calculateScaleFactorAndOffset(canvas.getWidth(), canvas.getHeight());

            /**
             * We need to translate the canvas for setting a new rotation center.
             */
            canvas.translate(offset.getWidth(), offset.getHeight());

            // The canvas is already shifted to the image's corner, so this pivot is the centre of
            // the scaled image.
            canvas.rotate(mRotationAngle, (mOutfitWidth * mOutfitScaleFactor) / 2, (mOutfitHeight * mOutfitScaleFactor) / 2);
            matrix.setScale(mOutfitScaleFactor, mOutfitScaleFactor);

            canvas.drawBitmap(mPicture, matrix, null);
            // Called after every draw that had a bitmap, including each frame of a live rotation.
            if (onDrawCompleteListener != null) onDrawCompleteListener.onDrawComplete();
        }
    }

    /**
     * This function calculates the scaleFactor, if the image is scaled down, and the offset.
     */
    public void calculateScaleFactorAndOffset(int measuredWidth, int measuredHeight) {

        mOutfitScaleFactor = 1;
        // Same fit rule as OutfitView: scale to the width first, then fall back to the height if
        // the scaled image is too tall.
        mOutfitScaleFactor = (float) measuredWidth / (float) mOutfitWidth;

        if (mOutfitHeight * mOutfitScaleFactor > measuredHeight) {

            mOutfitScaleFactor = (float) measuredHeight / (float) mOutfitHeight;
            // Example: a 1080x1920 view and a 600x1200 bitmap give scale 1.6 and offset width
            // (1080-960)/2 = 60, truncated to an int.
            offset.setWidth((int) (Math.abs((float) measuredWidth - (float) mOutfitWidth * mOutfitScaleFactor) / 2d));
            offset.setHeight(0);

        } else {
            offset.setWidth(0);
            offset.setHeight((int) (Math.abs((float) measuredHeight - (float) mOutfitHeight * mOutfitScaleFactor) / 2d));
        }

        /**
         * With a scale factor of 1 the offset is taken from the unscaled image size.
         */
        if (mOutfitScaleFactor==1) {

            offset.setWidth((int) (Math.abs((float) measuredWidth - (float) mOutfitWidth) / 2d));
            offset.setHeight((int) (Math.abs((float) measuredHeight - (float) mOutfitHeight) / 2d));
        }

    }

    /**
     * Checks if a touch event happened on the drawn image, shrunk by the given paddings.
     */
    private boolean isEventInsideTheImage(MotionEvent event, int offsetLeft, int offsetRight, int offsetTop, int offsetBottom) {

        // The bounds are inclusive at the edges and use the last computed scale and offset, so a
        // tap before the first draw is tested against a zero offset and a scale of 1.
        if (event.getY() < offset.getHeight() + offsetTop) return false;
        else if (event.getY() > offset.getHeight() + (mOutfitHeight * mOutfitScaleFactor) - offsetBottom)
            return false;
        else if (event.getX() > offset.getWidth() + (mOutfitWidth * mOutfitScaleFactor) - offsetRight)
            return false;
        else if (event.getX() < offset.getWidth() + offsetLeft) return false;
        else return true;
    }

    public float getScaleFactor() {
        return mOutfitScaleFactor;
    }

    public Dimension getOffset() {
        return offset;
    }

    /**
     * Divides the shared offset in place and returns the same object, so getOffset also returns
     * these values until the next calculation. Example: 60 at scale 1.6 becomes 37.
     */
    public Dimension getScaledOffset() {
        if (offset != null) {
            offset.setWidth((int) (offset.getWidth() / mOutfitScaleFactor));
            offset.setHeight((int) (offset.getHeight() / mOutfitScaleFactor));
        }
        return offset;
    }

    public void setOnImageClickListener(ImageClickListener onImageCLickListener) {
        this.onImageCLickListener = onImageCLickListener;
    }

    public void setOnImageRotationListener(ImageRotationListener onImageRotationListener) {
        this.onImageRotationListener = onImageRotationListener;
    }

    public void setOnDrawCompleteListener(DrawCompleteListener onDrawCompleteListener) {
        this.onDrawCompleteListener = onDrawCompleteListener;
    }

    @Override
    protected void finalize() throws Throwable {

        super.finalize();
    }

    public interface ImageClickListener {
        void onImageClick(Point position);
    }

    public interface ImageRotationListener {
        /**
         * During a gesture the angle is in degrees with rotationFinished false; when it ends, the
         * angle is in radians after a snap, or 0 when there is no snap.
         */
        void onImageRotation(double angle, boolean rotationFinished);
    }

    public interface DrawCompleteListener {
        void onDrawComplete();
    }
}
