/*
 * Shows a small popup near the top-right of the screen, with nothing dimmed behind it, offering
 * share and report actions for one outfit. The constructor finds the buttons first and attaches
 * their listeners second. Share loads the outfit's standard image through UrlImageViewHelper,
 * saves it to a temporary file keyed by the outfit id, tracks the action and starts a share
 * chooser. Report opens either NotAuthenticatedDialog or OutfitReportDialog, depending on login
 * state. Each completed path cancels this popup once the next screen has been started.
 */
package net.draveza.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import net.draveza.FFXStreetStyleApp;
import net.draveza.R;
import net.draveza.analytics.GoogleAnalyticsTasks;
import net.draveza.helper.FileHelper;
import net.draveza.helper.IntentHelper;
import net.draveza.objects.Outfit;
import net.draveza.utils.Device;

public class OutfitOptionDialog extends Dialog {

    private Button mOutfitShareBtn;

    private Button mOutfitReportBtn;

    /**
     * Outfit used by both buttons; when it is null, share shows the general error toast instead of
     * loading an image.
     */
    private Outfit mOutfit;


    public OutfitOptionDialog(Context context, Outfit outfit) {
        super(context);
        this.mOutfit = outfit;

        // initViews must run before initViewListeners, otherwise both button fields are still
        // null, the null checks skip attaching listeners, and the buttons do nothing.
        initViews();
        initViewListeners();
    }


    private void initViews()
    {
        if(getContext() != null)
        {
            // Window features must be requested before setContentView, which Android enforces by
            // throwing if content already exists.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_gallery_outfit_options);

            // Clearing the dim flag and using a transparent background lets the popup float over
            // the screen without darkening what lies underneath.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            setCancelable(true);

            mOutfitShareBtn = (Button) findViewById(R.id.outfit_share_btn);
            mOutfitReportBtn = (Button) findViewById(R.id.outfit_report_button);

            //set Layout
            final WindowManager.LayoutParams wmlp = getWindow().getAttributes();
            // With TOP|RIGHT gravity, x and y are offsets from the right and top edges, so x moves
            // the popup leftward away from the right edge and y moves it down.
            wmlp.gravity = Gravity.TOP | Gravity.RIGHT;
            wmlp.y = Device.getDP(48);
            wmlp.x = Device.getDP(10);

        }

    }

    private void initViewListeners()
    {
        if(mOutfitShareBtn != null)
        {
            mOutfitShareBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(mOutfit != null)
                    {
                        UrlImageViewHelper.loadUrlDrawable(getContext(), mOutfit.getImageStandardURL(), new UrlImageViewCallback() {
                            @Override
                            public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
                                // The callback checks the bitmap and mOutfit again; a null bitmap,
                                // or a null Uri from the save below, ends silently and leaves the
                                // popup open.
                                if(loadedBitmap != null && mOutfit != null)
                                {
                                    Uri imageUri = FileHelper.saveBitmapTemporally(loadedBitmap, mOutfit.getId(), getContext());
                                    if(imageUri != null)
                                    {
                                        // Tracking happens only after the temporary file was
                                        // written, so a failed save is never counted as a share.
                                        GoogleAnalyticsTasks.trackGalleryActions("Share", "" + mOutfit.getId());
                                        getContext().startActivity(IntentHelper.generateShareChooserIntent(mOutfit, imageUri));

                                        cancel();
                                    }
                                }
                            }
                        });
                    }
                    else
                    {
                        if(getContext() != null)
                        {
                            // Show message
                            Toast.makeText(getContext(), getContext().getResources().getString(R.string.general_error), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        }

        if(mOutfitReportBtn != null)
        {
            mOutfitReportBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(getContext() != null)
                    {
                        // Reporting needs a logged-in user; both branches show the next dialog
                        // first and then cancel this one, so only one dialog remains.
                        if(!FFXStreetStyleApp.getUser_2().isLoggedIn())
                        {
                            // Show not authenticated dialog
                            NotAuthenticatedDialog nDlg = new NotAuthenticatedDialog(getContext());
                            nDlg.show();

                            cancel();
                        }
                        else
                        {
                            OutfitReportDialog outfitReportDlg = new OutfitReportDialog(getContext(), mOutfit);
                            outfitReportDlg.show();

                            cancel();
                        }
                    }
                }
            });

        }

    }

}
