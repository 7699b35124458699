/*
 * Collects a report about one outfit, made up of a category chosen with radio buttons plus
 * optional free text, and sends it through the single FFXAsyncRequest held in
 * sendOutfitReportRequest. Each radio listener writes its category string into mReportTag when
 * checked. The send button reads the trimmed description, requires at least one of the two inputs,
 * defaults the tag to "other" and starts the request unless one is already running. The request's
 * before and after hooks toggle the in-progress flag and the progress bar, and doInBackground
 * passes the captured tag and description to FFXApiRequests. A successful result shows a toast,
 * tracks the category and closes the dialog.
 */
package net.draveza.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Toast;

import net.draveza.R;
import net.draveza.analytics.GoogleAnalyticsTasks;
import net.draveza.api.FFXApiRequests;
import net.draveza.api.FFXAsyncRequest;
import net.draveza.objects.ApiError;
import net.draveza.objects.Outfit;

import org.json.JSONObject;

public class OutfitReportDialog extends Dialog {

    private RadioButton mTagSexualContentRB;

    private RadioButton mTagViolenceRB;

    private RadioButton mTagOtherRB;

    private RadioButton mTagHatefulRB;

    private RadioButton mTagHarmfulActsRB;

    private RadioButton mTagChildAbuseRB;

    private RadioButton mTagSpamOrMisleadingRB;

    private RadioButton mTagCopyRightRB;

    private EditText mTagDescriptionET;

    private Button mCancelOutfitReportBtn;

    private Button mSendOutfitReportBtn;

    private ProgressBar mLoadingPB;

    /**
     * Category sent with the report; it stays null until some radio button is checked and keeps
     * the last checked value, because no listener clears it when a button becomes unchecked.
     */
    private String mReportTag;

    /**
     * Description captured when send is tapped; the background step reads this field rather than
     * the live EditText.
     */
    private String mReportDescription;

    private Outfit mOutfit;

    /**
     * Set in before() and cleared in after(); while true, taps on send do not call start() again.
     */
    private boolean mReportRequestInProgress = false;


    public OutfitReportDialog(Context context, Outfit outfit) {
        super(context);
        this.mOutfit = outfit;

        // init sets the content view that initViews searches for children, and initViewListeners
        // needs the fields initViews fills, so this order is required. The sendOutfitReportRequest
        // field initializer has already run before this body starts.
        init();
        initViews();
        initViewListeners();
    }

    private void init() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_outfit_report);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // With cancelable off, back presses and outside taps cannot close the dialog mid-report;
        // the cancel button calls cancel() directly instead.
        setCancelable(false);
    }

    private void initViews() {

        mTagSexualContentRB = (RadioButton) findViewById(R.id.tag_sexual_content_rb);
        mTagViolenceRB = (RadioButton) findViewById(R.id.tag_violence_content_rb);
        mTagOtherRB = (RadioButton) findViewById(R.id.tag_other_content_rb);
        mTagHatefulRB = (RadioButton) findViewById(R.id.tag_hateful_content_rb);
        mTagHarmfulActsRB = (RadioButton) findViewById(R.id.tag_harmfulacts_content_rb);
        mTagChildAbuseRB = (RadioButton) findViewById(R.id.tag_childabuse_content_rb);
        mTagSpamOrMisleadingRB = (RadioButton) findViewById(R.id.tag_spam_or_misleading_content_rb);
        mTagCopyRightRB = (RadioButton) findViewById(R.id.tag_copyright_content_rb);

        mTagDescriptionET = (EditText) findViewById(R.id.description_et);

        mSendOutfitReportBtn = (Button) findViewById(R.id.send_btn);
        mCancelOutfitReportBtn = (Button) findViewById(R.id.cancel_btn);

        mLoadingPB = (ProgressBar) findViewById(R.id.loading_pb);
    }

    private void initViewListeners() {

        if (mCancelOutfitReportBtn != null) {
            mCancelOutfitReportBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    cancel();
                }
            });
        }

        if (mTagSexualContentRB != null) {
            mTagSexualContentRB.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // Each category listener acts only when its button becomes checked; the string
                    // it stores is exactly what sendOutfitReport receives as the tag, so changing
                    // it changes the submitted category.
                    if (isChecked) {
                        mReportTag = "pornographic";
                    }
                }
            });
        }

        if (mTagViolenceRB != null) {

            mTagViolenceRB.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    if (isChecked) {
                        mReportTag = "violence";
                    }
                }
            });
        }

        if (mTagHatefulRB != null) {
            mTagHatefulRB.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    if (isChecked) {
                        mReportTag = "hateful";
                    }
                }
            });
        }

        if (mTagHarmfulActsRB != null) {

            mTagHarmfulActsRB.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        mReportTag = "harmfulacts";
                    }
                }
            });
        }

        if (mTagChildAbuseRB != null) {

            mTagChildAbuseRB.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        mReportTag = "childabuse";
                    }
                }
            });
        }

        if (mTagSpamOrMisleadingRB != null) {

            mTagSpamOrMisleadingRB.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        mReportTag = "spam/misleading";
                    }
                }
            });
        }

        if (mTagCopyRightRB != null) {
            mTagCopyRightRB.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        mReportTag = "copyright";
                    }
                }
            });
        }

        if (mTagOtherRB != null) {
            mTagOtherRB.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        mReportTag = "other";
                    }
                }
            });
        }

        if (mSendOutfitReportBtn != null) {
            mSendOutfitReportBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOutfit != null && getContext() != null) {
                        mReportDescription = getDescriptionText();

                        // For example, no category and a description of spaces trims to empty, so
                        // the missing-input toast shows and nothing is sent. No category with the
                        // text "blurry" passes and is sent under "other".
                        if (mReportTag == null && (mReportDescription == null || mReportDescription.isEmpty())) {
                            // Show empty input message
                            Toast.makeText(getContext(), getContext().getResources().getString(R.string.report_outfit_missing_input), Toast.LENGTH_LONG).show();
                        } else {
                            if (mReportTag == null) {
                                mReportTag = "other";
                            }

                            // Repeated taps while a send is running are ignored here rather than
                            // queued.
                            if (!isReportRequestInProgress()) {
                                sendOutfitReportRequest.start();
                            }
                        }
                    } else {
                        // Show message
                        Toast.makeText(getContext(), getContext().getResources().getString(R.string.general_error), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    /**
     * Returns the trimmed text, or null when the EditText was not found; the send check treats
     * null the same as empty input.
     */
    private String getDescriptionText() {
        String description = null;

        if (mTagDescriptionET != null) {
            description = mTagDescriptionET.getText().toString().trim();
        }

        return description;
    }

    private void showProgressbar(boolean show) {
        if (mLoadingPB != null) {
            if (show) {
                mLoadingPB.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the bar's space in the layout, so hiding it does not shift the
                // buttons around it.
                mLoadingPB.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void setReportingRequestInProgress(boolean inProgress) {
        this.mReportRequestInProgress = inProgress;
    }

    private boolean isReportRequestInProgress() {
        return this.mReportRequestInProgress;
    }


    /**
     * Built as a field initializer, so one instance exists before the constructor body runs and is
     * reused for every send tapped on this dialog.
     */
    private final FFXAsyncRequest sendOutfitReportRequest = new FFXAsyncRequest(new FFXAsyncRequest.RequestListener() {
        @Override
        public void onResult(JSONObject result) {

            if (getContext() != null) {
                // Results
                Toast.makeText(getContext(), getContext().getResources().getString((R.string.report_outfit_success)), Toast.LENGTH_LONG).show();
            }

            // Analytics
            GoogleAnalyticsTasks.trackOutfitReport(mReportTag);

            // The dialog closes only on success; onError leaves it open with the chosen tag and
            // text intact, so send can be tapped again.
            cancel();

        }

        @Override
        public void onError(ApiError error) {
            if (getContext() != null) {
                // Results
                Toast.makeText(getContext(), getContext().getResources().getString(R.string.report_outfit_failed), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public JSONObject doInBackground() {

            // Uses the fields set by the click handler, so mReportTag and mReportDescription must
            // be filled before start() is called.
            return FFXApiRequests.sendOutfitReport(mOutfit, mReportTag, mReportDescription);
        }

        @Override
        public void before() {

            setReportingRequestInProgress(true);
            showProgressbar(true);
        }

        @Override
        public void after() {
            // The flag is cleared only after the bar is hidden, and from then on a new tap on send
            // can start another request.
            showProgressbar(false);
            setReportingRequestInProgress(false);
        }
    });
}
