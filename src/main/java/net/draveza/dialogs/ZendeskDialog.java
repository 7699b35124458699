/*
 * A support form dialog where the user enters a subject, a message and an email address, which are
 * posted as a form-encoded request to a helpdesk endpoint on a background thread. init inflates
 * the layout, prefills the email from the device's account when one is found, and wires both
 * buttons. A valid send click creates a Handler on the UI thread and starts
 * sendSupportRequestRunnable. The runnable reads the fields again, appends user and build details,
 * performs the POST and sends "successfully" or "failed" back through that Handler. The Handler
 * then shows a toast, and on success it closes the dialog. sendingInProgress stops a second send
 * from starting while one is running.
 */
package net.draveza.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import net.draveza.FFXStreetStyleApp;
import net.draveza.R;
import net.draveza.analytics.GoogleAnalyticsTasks;
import net.draveza.helper.AccountHelper;
import net.draveza.helper.Logger;
import net.draveza.helper.StringHelper;
import net.draveza.utils.Device;

public class ZendeskDialog extends Dialog
{
	private EditText					subjectET;
	private EditText					contentET;
	private EditText					emailET;

	private Button						sendBtn;
	private Button						cancelBtn;

	private ProgressBar					loadingPB;

	/**
	 * Set on the UI thread before a send starts and cleared by the worker thread once it has
	 * posted a result.
	 */
	private boolean						sendingInProgress	= false;

	/**
	 * Created by the send click before the worker starts, so the runnable's later null checks find
	 * it set.
	 */
	private Handler						handler;

	public ZendeskDialog(Context context)
	{
		super(context);

		init();
	}

	private void init()
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_zendesk);
		// With no dim and a transparent window background, only the layout's own views are drawn.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setCancelable(false);

		subjectET = (EditText) findViewById(R.id.subject_et);
		contentET = (EditText) findViewById(R.id.content_et);
		emailET = (EditText) findViewById(R.id.mail_et);

		sendBtn = (Button) findViewById(R.id.send_btn);
		cancelBtn = (Button) findViewById(R.id.cancel_btn);

		loadingPB = (ProgressBar) findViewById(R.id.loading_pb);

		if (emailET != null)
		{
			String gmailAdress = AccountHelper.getGoogleMailAddress(getContext());

			// When an address is found, focus moves on to the subject because the email field is
			// already filled.
			if (gmailAdress != null)
			{
				emailET.setText(gmailAdress);

				if (subjectET != null)
				{
					subjectET.requestFocusFromTouch();
				}
			}
		}

		if (sendBtn != null)
		{
			sendBtn.setOnClickListener(new View.OnClickListener()
			{
				@SuppressWarnings("deprecation")
				@SuppressLint("HandlerLeak")
				@Override
				public void onClick(View v)
				{
					InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(ZendeskDialog.this.getCurrentFocus().getWindowToken(), 0);

					String description = null;
					String subject = null;
					String email = null;

					if (contentET != null)
					{
						description = contentET.getText().toString();
					}

					if (subjectET != null)
					{
						subject = subjectET.getText().toString();
					}

					if (emailET != null)
					{
						email = emailET.getText().toString();
					}

					// All three fields must be non-empty; if any is empty, only a fill-all-fields
					// toast is shown.
					if (!StringHelper.isNullOrEmpty(subject) && !StringHelper.isNullOrEmpty(description) && !StringHelper.isNullOrEmpty(email))
					{
						if (!StringHelper.isEmailValid(email))
						{
							if (getContext() != null)
							{
								Toast.makeText(getContext(), getContext().getResources().getString(R.string.email_not_valid), Toast.LENGTH_SHORT).show();
							}
						}
						else
						{
							// A new Handler is built on each valid click. Because it is created on
							// the UI thread, handleMessage runs there and may touch views and show
							// toasts.
							handler = new Handler()
							{
								@Override
								public void handleMessage(Message msg)
								{
									super.handleMessage(msg);

									String serverResponse = msg.getData().getString("submit");

									// Any other value, including a missing one, counts as failure:
									// an error toast is shown and the dialog stays open so the
									// user can try again.
									if (serverResponse != null && serverResponse.equals("successfully"))
									{
										GoogleAnalyticsTasks.trackSendSupportRequest("Zendesk");

										if (getContext() != null)
										{
											Toast.makeText(getContext(), getContext().getResources().getString(R.string.comment_sending),
												Toast.LENGTH_SHORT).show();
										}

										showLoadingProgressBar(false);

										cancel();
									}
									else
									{
										if (getContext() != null)
										{
											Toast.makeText(getContext(), getContext().getResources().getString(R.string.support_error),
												Toast.LENGTH_SHORT).show();
										}

										showLoadingProgressBar(false);
									}
								}
							};

							// A click during a send still replaces the handler but starts no
							// second thread.
							if (!sendingInProgress)
							{
								sendingInProgress = true;
								showLoadingProgressBar(true);
								new Thread(sendSupportRequestRunnable).start();
							}
						}
					}
					else
					{
						if (getContext() != null)
						{
							Toast.makeText(getContext(), getContext().getResources().getString(R.string.support_fill_all_fields),
								Toast.LENGTH_SHORT).show();
						}
					}
				}
			});
		}

		if (cancelBtn != null)
		{
			cancelBtn.setOnClickListener(new View.OnClickListener()
			{
				@SuppressWarnings("deprecation")
				@Override
				public void onClick(View v)
				{
					InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(ZendeskDialog.this.getCurrentFocus().getWindowToken(), 0);

					cancel();
				}
			});
		}
	}

	private void showLoadingProgressBar(boolean show)
	{
		if (loadingPB != null)
		{
			if (show)
			{
				loadingPB.setVisibility(View.VISIBLE);
			}
			else
			{
				// INVISIBLE keeps the bar's space in the layout, so the other views do not shift.
				loadingPB.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Runs on the worker thread started by the send click and reads the EditTexts directly rather
	 * than taking values from the click.
	 */
	private Runnable	sendSupportRequestRunnable	= new Runnable()
													{
														public void run()
														{
															Message msg = new Message();
															String description = null;
															String subject = null;
															String email = null;

															if (contentET != null)
															{
																description = contentET.getText().toString();
															}

															if (subjectET != null)
															{
																subject = subjectET.getText().toString();
															}

															if (emailET != null)
															{
																email = emailET.getText().toString();
															}

															// Checks the same three fields again; if any is
															// empty, nothing is sent and no message is posted.
															if (!StringHelper.isNullOrEmpty(subject)
																&& !StringHelper.isNullOrEmpty(description) && !StringHelper.isNullOrEmpty(email))
															{
																try
																{
																	String userName = "unknown";

																	// Without a user id the footer reads "[User:
																	// unknown, Version: …]", followed by the build code
																	// and device name.
																	if (FFXStreetStyleApp.getUser_2().getId() != null)
																	{
																		userName = FFXStreetStyleApp.getUser_2().getId().toString();
																	}

																	PackageInfo pInfo = FFXStreetStyleApp.getInstance().getPackageManager()
																		.getPackageInfo(FFXStreetStyleApp.getInstance().getPackageName(), 0);

																	description += "\n\n[User: " + userName + ", Version: " + pInfo.versionName + ", Build: " + pInfo.versionCode + ", Device: " + Device.getDeviceName() + "]";
																}
																catch (PackageManager.NameNotFoundException e)
																{}
																// If the package lookup fails, the description is
																// sent without the footer.
																try
																{
																	String content = "";
																	String data = "";

																	// Each value is URL-encoded as UTF-8 and joined with
																	// '&' into a form body; for example, the subject "Hi
																	// there" becomes subject=Hi+there.
																	data = "description=" + URLEncoder.encode(description, "UTF-8");

																	data += "&" + "email=" + URLEncoder.encode(email, "UTF-8");
																	data += "&" + "subject=" + URLEncoder.encode(subject, "UTF-8");
																	data += "&" + "set_tags=" + URLEncoder.encode("ffx_android_phone", "UTF-8");

																	content += data;

																	URL url = new URL("https://helpdesk.example/requests/mobile_api/create.json");
																	HttpURLConnection urlconnection = (HttpURLConnection) url.openConnection();

																	urlconnection.setRequestMethod("POST");

																	urlconnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
																	// After URL encoding the body is plain ASCII, so its
																	// byte count equals its character count.
																	urlconnection.setRequestProperty("Content-Length", "" + Integer.toString(content.getBytes().length));

																	urlconnection.addRequestProperty("X-Zendesk-Mobile-API", "1.0");

																	urlconnection.setUseCaches(false);
																	urlconnection.setDoInput(true);
																	urlconnection.setDoOutput(true);

																	DataOutputStream dos = new DataOutputStream(urlconnection.getOutputStream());
																	// writeBytes writes only the low byte of each char,
																	// which is lossless here because the body is ASCII.
																	dos.writeBytes(content);

																	dos.flush();
																	dos.close();

																	InputStreamReader in = new InputStreamReader(urlconnection.getInputStream());

																	BufferedReader buffReader = new BufferedReader(in, 8192);

																	String inputLine;

																	// The response is only logged, never parsed.
																	// Reaching the end of the reading without an
																	// exception counts as success.
																	while ((inputLine = buffReader.readLine()) != null)
																	{
																		Logger.log("ZendeskSupport", inputLine);
																	}

																	buffReader.close();

																	msg.getData().putString("submit", "successfully");

																	if (handler != null)
																	{
																		handler.sendMessage(msg);
																	}
																}
																catch (Exception ex)
																{
																	// Any exception reports "failed", including a
																	// network error, an encoding error, or an error HTTP
																	// status raised by getInputStream.
																	msg.getData().putString("submit", "failed");

																	if (handler != null)
																	{
																		handler.sendMessage(msg);
																	}
																}

																// Reset after the result message is sent, so a later
																// click can start a new send.
																sendingInProgress = false;
															}
														}
													};
}
