/*
 * Shows a small dialog that lets the user pick an image from the gallery or take one with the
 * camera. Each click starts an external activity for a result and first registers the shared
 * onActivityResultListener with ActivityResultEventManager. That listener removes itself when its
 * request code comes back. With crop on and the camera chosen, it chains a crop activity and
 * registers itself again. The final result reaches loadBitmapFromResultIntent, which decodes the
 * image and passes the URI and bitmap to imageChooseListener. imageFile is the state shared
 * between the click handlers and the result listener.
 */
package net.draveza.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import net.draveza.R;
import net.draveza.eventmanagers.ActivityResultEventManager;
import net.draveza.helper.FileHelper;
import net.draveza.helper.Logger;
import net.draveza.thirdparty.ExternalBitmapFactory;
import net.draveza.utils.Device;

public class ImageChooserDialog extends Dialog {

    /**
     * Request codes tell the listener which launched activity is answering; a result with any
     * other code falls through the switch and is ignored.
     */
    private static final int PICTURE_SOURCE_GALLERY = 1;
    private static final int PICTURE_SOURCE_CAMERA = 2;
    private static final int PICTURE_CROP_FROM_CAMERA = 3;
    private static final String FILE_NAME_IMAGE_SELECTED = "selected_image.jpeg";
    private static final String FILE_NAME_IMAGE_CROPPED = "cropped_image.jpeg";
    /**
     * Side length in pixels for the square crop output, and the maximum decode size when crop is
     * on.
     */
    private static final int IMAGE_CROP_SIZE = 512;

    private TextView galleryTV;
    private TextView cameraTV;
    private RelativeLayout cameryRL;
    /**
     * Temp file the external app writes into; set on click, replaced by the cropped file when a
     * crop is chained, and used by loadBitmapFromResultIntent when the result intent carries no
     * data URI.
     */
    private File imageFile;
    private boolean crop;

    private Activity activity;
    public ImageChooseListener imageChooseListener;
    public OnImageChooseClickListener onImageChooseClickListener;

    /**
     * Registered just before each startActivityForResult and removed when its request code
     * arrives, so one registration serves one result.
     */
    private ActivityResultEventManager.OnActivityResultListener onActivityResultListener = new ActivityResultEventManager.OnActivityResultListener() {

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {

            switch (requestCode) {
                case PICTURE_SOURCE_GALLERY:
                    ActivityResultEventManager.removeOnActivityResultListener(this);
                    if (resultCode == Activity.RESULT_OK) {
                        loadBitmapFromResultIntent(data);
                    }
                    break;
                case PICTURE_SOURCE_CAMERA:
                    ActivityResultEventManager.removeOnActivityResultListener(this);
                    if (resultCode == Activity.RESULT_OK) {
                        if (isCrop()) {
                            try {
                                // With no temp file there is nothing to crop, and this break
                                // leaves the switch without loading or notifying anything.
                                if (imageFile == null) {
                                    break;
                                }

                                // Asks for a square 1:1 crop scaled to 512 x 512, written to the
                                // cropped temp file rather than returned in the intent.
                                Intent intent = new Intent("com.android.camera.action.CROP");

                                intent.setDataAndType(Uri.fromFile(imageFile), "image/*");

                                intent.putExtra("crop", "true");
                                intent.putExtra("aspectX", 1);
                                intent.putExtra("aspectY", 1);
                                intent.putExtra("scale", true);
                                intent.putExtra("outputX", IMAGE_CROP_SIZE);
                                intent.putExtra("outputY", IMAGE_CROP_SIZE);
                                intent.putExtra("return-data", false);
                                intent.putExtra("scale", true);
                                File croppedFile = FileHelper.getTmpFile(getContext(), FILE_NAME_IMAGE_CROPPED);
                                intent.putExtra("output", Uri.fromFile(croppedFile));
                                // If activity is null, or building the crop intent throws, control
                                // falls through to load the uncropped photo below.
                                if (activity != null) {

                                    ActivityResultEventManager.addOnActivityResultListener(onActivityResultListener);
                                    activity.startActivityForResult(intent, PICTURE_CROP_FROM_CAMERA);
                                    // Switching imageFile means the crop result is read from the
                                    // cropped file when its intent has no data URI.
                                    imageFile = croppedFile;
                                    break;

                                }
                            } catch (Exception e) {

                            }

                        }

                        // Reached when crop is off, activity is null, or launching the crop
                        // failed.
                        loadBitmapFromResultIntent(data);

                    }
                    break;
                case PICTURE_CROP_FROM_CAMERA:
                    ActivityResultEventManager.removeOnActivityResultListener(this);
                    if (resultCode == Activity.RESULT_OK) {

                        loadBitmapFromResultIntent(data);

                    }
                    break;
            }

        }


    };

    /**
     * The activity is kept to launch intents for results and to reach a content resolver for
     * decoding.
     */
    public ImageChooserDialog(Activity activity, ImageChooseListener imageChooseListener, boolean crop) {

        super(activity);
        this.activity = activity;
        this.imageChooseListener = imageChooseListener;
        setCrop(crop);
        init();

    }

    private void init() {

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_image_chooser);

        // Removes the dimming and makes the window background transparent so only the layout's own
        // views show.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        setCancelable(true);
        getWindow().setBackgroundDrawable(new ColorDrawable(0));

        galleryTV = (TextView) findViewById(R.id.gallery_tv);
        cameraTV = (TextView) findViewById(R.id.camera_tv);
        cameryRL = (RelativeLayout) findViewById(R.id.camera_area_rl);

        // On devices without a camera the whole camera row is hidden, so its listener can never
        // fire.
        if (!Device.hasCamera() && cameryRL != null) {
            cameryRL.setVisibility(View.GONE);
        }

        setGalleryOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Gallery pick; with crop on, the extras ask the picker to crop to 512 x 512 and
                // write into the selected-image temp file.
                Intent intent = new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                if (isCrop()) {
                    intent.putExtra("crop", "true");
                    intent.putExtra("aspectX", 1);
                    intent.putExtra("aspectY", 1);
                    intent.putExtra("outputX", IMAGE_CROP_SIZE);
                    intent.putExtra("outputY", IMAGE_CROP_SIZE);
                    intent.putExtra("noFaceDetection", true);
                    intent.putExtra("scale", true);

                    imageFile = FileHelper.getTmpFile(getContext(), FILE_NAME_IMAGE_SELECTED);
                    // Without a temp file the click does nothing at all, not even the click
                    // callback.
                    if (imageFile == null)
                        return;

                    intent.putExtra("output", Uri.fromFile(imageFile));
                    intent.putExtra("return-data", false);
                }

                if (activity != null) {

                    // The listener is added before launching and removed again if no app handles
                    // the intent, so it does not stay registered.
                    ActivityResultEventManager.addOnActivityResultListener(onActivityResultListener);
                    try {
                        activity.startActivityForResult(intent, PICTURE_SOURCE_GALLERY);
                    } catch (ActivityNotFoundException e) {
                        ActivityResultEventManager.removeOnActivityResultListener(onActivityResultListener);
                        Toast.makeText(getContext(), "Sorry, but there is no gallery app on your device.", Toast.LENGTH_LONG).show();
                    }
                }

                // Notified after every click that got this far, even when the launch failed or
                // activity was null.
                if (onImageChooseClickListener != null) {
                    onImageChooseClickListener.onCLicked();
                }
            }
        });

        setCameraOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                // The camera writes its full photo to this temp file through EXTRA_OUTPUT; if the
                // result has no data URI, loadBitmapFromResultIntent reads from this file instead.
                imageFile = FileHelper.getTmpFile(getContext(), ImageChooserDialog.FILE_NAME_IMAGE_SELECTED);

                if (imageFile != null) {
                    imageFile.setWritable(true);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
                    if (activity != null) {
                        ActivityResultEventManager.addOnActivityResultListener(onActivityResultListener);
                        try {
                            activity.startActivityForResult(intent, PICTURE_SOURCE_CAMERA);
                        } catch (ActivityNotFoundException e) {
                            ActivityResultEventManager.removeOnActivityResultListener(onActivityResultListener);
                            Toast.makeText(getContext(), "Sorry, but there is no camera app on your device.", Toast.LENGTH_LONG).show();
                        }

                    }

                    // Only reached when a temp file was obtained.
                    if (onImageChooseClickListener != null) {
                        onImageChooseClickListener.onCLicked();
                    }
                }
            }
        });

    }

    public void setCrop(boolean crop) {
        this.crop = crop;
    }

    public boolean isCrop() {

        return crop;

    }

    private void setGalleryOnClickListener(View.OnClickListener onClickListener) {

        if (galleryTV != null)
            galleryTV.setOnClickListener(onClickListener);

    }

    private void setCameraOnClickListener(View.OnClickListener onClickListener) {

        if (cameraTV != null) {

            cameraTV.setOnClickListener(onClickListener);

        }

    }

    /**
     * Uses the result's data URI if present, otherwise imageFile, decodes it through
     * ExternalBitmapFactory (capped at 512 x 512 when crop is on) and hands the URI and bitmap to
     * imageChooseListener. On IOException the listener is not called and null is returned.
     */
    private Bitmap loadBitmapFromResultIntent(Intent data) {

        if (data == null && imageFile == null) {
            return null;
        }

        Bitmap bitmap = null;
        Uri targetUri = null;

        try {
            if (data != null && data.getData() != null) {

                targetUri = data.getData();
            } else {
                if (imageFile != null) {
                    targetUri = Uri.fromFile(imageFile);
                } else {
                    return null;
                }
            }

            ExternalBitmapFactory eBF = new ExternalBitmapFactory(targetUri, activity.getContentResolver());

            if (isCrop()) {
                eBF.setMaxDimensions(IMAGE_CROP_SIZE, IMAGE_CROP_SIZE);
            }

            bitmap = eBF.getBitmap();

            if (imageChooseListener != null) {

                imageChooseListener.onImageSelected(targetUri, bitmap);

            }

        } catch (IOException e) {

        }

        return bitmap;

    }

    public void setOnImageChooseClickListener(OnImageChooseClickListener onImageChooseClickListener) {

        this.onImageChooseClickListener = onImageChooseClickListener;

    }

    public interface OnImageChooseClickListener {

        public void onCLicked();

    }

    public interface ImageChooseListener {

        public void onImageSelected(Uri uri, Bitmap bitmap);

    }

    /**
     * Logs when the dialog is garbage collected.
     */
    @Override
    protected void finalize() throws Throwable {

        super.finalize();

        Logger.log("finalize", "ImageChooserDialog");

    }

}
