/*
 * Shows a rating prompt. The rate button builds an ACTION_VIEW intent pointing at the store for
 * the current release flavor, logs a rating event labelled with that store, opens the store and
 * closes the prompt. If no flavor matches, the intent has no data, a general error toast appears,
 * and the prompt stays open. If no app can handle the intent, a toast names the missing store,
 * chosen by device and flavor. The prompt is not cancelable, so only a successful rate or "not
 * yet" closes it.
 */
package net.draveza.dialogs;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import net.draveza.FFXStreetStyleApp;
import net.draveza.R;
import net.draveza.analytics.GoogleAnalyticsTasks;
import net.draveza.utils.Device;

public class FFXPromotionDialog extends Dialog {

	private Button mRateBtn = null;
	private Button mNotYetBtn = null;

	public FFXPromotionDialog(Context context) {
		super(context);
		init();
	}

	private void init() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_ffx_promotion);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		setCancelable(false);

		mRateBtn = (Button) findViewById(R.id.rate_ffx_btn);
		mNotYetBtn = (Button) findViewById(R.id.not_yet_btn);

		if (mRateBtn != null) {
			mRateBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// The flavor checks run in order and the first match sets the data and logs
					// the event; with no match, nothing is logged.
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW);

                    if(FFXStreetStyleApp.isGooglePlayRelease())
                    {
                        intent.setData(Uri.parse("market://details?id=net.draveza"));
                        GoogleAnalyticsTasks.trackFFXRating("GooglePlay");
                    }
                    else if(FFXStreetStyleApp.isAmazonRelease())
                    {
                        intent.setData(Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=net.draveza"));
                        GoogleAnalyticsTasks.trackFFXRating("AmazonStore");
                    }
                    else if(FFXStreetStyleApp.isSamsungRelease())
                    {
                        intent.setData(Uri.parse("samsungapps://ProductDetail/net.draveza"));
                        GoogleAnalyticsTasks.trackFFXRating("SamsungApps");
                    }

					try {
                        // A null data Uri means no release flavor matched.
                        if(intent.getData() != null)
                        {
						    getContext().startActivity(intent);
						    // Runs only if startActivity did not throw; on
						    // ActivityNotFoundException the prompt stays open.
						    cancel();
                        }
                        else
                        {
                            Toast.makeText(getContext(), getContext().getResources().getString(R.string.general_error), Toast.LENGTH_LONG).show();
                        }
					} catch (ActivityNotFoundException e) {
						// The device check comes before the flavor check, so when
						// Device.isKindleFire() is true its message wins whatever the flavor. Any
						// other case falls through to the last message.
						if (Device.isKindleFire()) {
							Toast.makeText(getContext(), "Amazon App is missing!", Toast.LENGTH_LONG).show();
						} else if (FFXStreetStyleApp.isSamsungRelease()){
                            Toast.makeText(getContext(), "Samsung App Store is missing!", Toast.LENGTH_LONG).show();
                        } else {
							Toast.makeText(getContext(), "Google Play App is missing!", Toast.LENGTH_LONG).show();
						}
					}
				}
			});
		}

		if (mNotYetBtn != null) {
			mNotYetBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Closes the prompt without logging anything.
					cancel();
				}
			});
		}
	}
}
