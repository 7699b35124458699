/*
 * Shows a single text field for editing an outfit description and closes the dialog on the
 * keyboard's Done action or on the confirm button. Callers fill the field with setDescription and
 * read it back with getDescription. cancel is overridden so that both close paths hide the soft
 * keyboard first.
 */
package net.draveza.dialogs;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.draveza.R;
import net.draveza.utils.Device;

public class OutfitDescriptionDialog extends BaseDialog {

	/**
	 * Created by init from the constructor, so it is non-null for the rest of the dialog's life.
	 */
	private EditText outfitDescriptionET;

	/**
	 * Basic constructor
	 * 
	 * @param context of activity
	 */
	public OutfitDescriptionDialog(Context context) {
		super(context, 1);
		init();
	}

	/**
	 * Initializes the dialog
	 */
	private void init() {
		setTitle(getDialog().getContext().getString(R.string.outfit_description));

		outfitDescriptionET = new EditText(getDialog().getContext());
		outfitDescriptionET.setLayoutParams(new LinearLayout.LayoutParams(Device.getDP(220), Device.getDP(80)));
		outfitDescriptionET.setBackgroundResource(R.drawable.follow_border_white_transparent);
		outfitDescriptionET.setImeOptions(EditorInfo.IME_ACTION_DONE);
		outfitDescriptionET.setMaxLines(3);
		outfitDescriptionET.setPadding(Device.getDP(5), 0, Device.getDP(5), 0);
		outfitDescriptionET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					cancel();
				}
				// true is returned for every action: Done closes the dialog, and any other action
				// is consumed without effect.
				return true; // consume.
			}
		});

		setConfirmButtonOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});

		addChildView(outfitDescriptionET);

	}

	/**
	 * Sets the description to the text field, if not null
	 * 
	 * @param description to set
	 */
	public void setDescription(String description) {
		if (outfitDescriptionET != null && description != null) {
			outfitDescriptionET.setText(description);
			// Puts the cursor after the last character, e.g. "red dress" puts it at 9.
			outfitDescriptionET.setSelection(description.length());
		}
	}

	/**
	 * Returns the description
	 * 
	 * @return description
	 */
	public String getDescription() {
		// Leading and trailing spaces are removed, e.g. "  hi " returns "hi".
		return outfitDescriptionET != null ? outfitDescriptionET.getText().toString().trim() : null;
	}

	@Override
	public void cancel() {
		// The keyboard is hidden before super.cancel runs, so it is closed by the time the dialog
		// is cancelled.
		hideKeyboard();
		super.cancel();
	}

	/**
	 * Hides the keyboard
	 */
	private void hideKeyboard() {
		if(getDialog()!=null&&getDialog().getContext()!=null){
			InputMethodManager imm = (InputMethodManager) getDialog().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(outfitDescriptionET.getWindowToken(), 0);			
		}
	}

}
