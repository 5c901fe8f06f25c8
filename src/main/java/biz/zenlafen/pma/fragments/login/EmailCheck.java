/*
 * Handles the first login step, where the user enters an email that is POSTed to
 * "login/check/email". A "404" reply shows a wrong-email alert. Any other reply is parsed as JSON,
 * and the email, logo and hasSSO flag are stored in preferences before the Password fragment is
 * loaded into loginLayout; Password reads exactly these preferences. The layout is blocked during
 * the request and unblocked in both callbacks.
 */
package biz.zenlafen.pma.fragments.login;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import biz.zenlafen.pma.R;
import biz.zenlafen.pma.core.GlobalAsyncTask;
import biz.zenlafen.pma.core.OnEventListener;
import biz.zenlafen.pma.core.Utils;

import org.json.JSONObject;

public class EmailCheck extends Fragment  {
	FragmentActivity fragmentActivity;
	FragmentManager fragmentManager;
	ViewGroup fragmentView;
	EditText email;

	/* Utils */
	Utils utils;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		/* utils */
		utils = new Utils(fragmentActivity);

		/* layout elements */
		fragmentView = (ViewGroup) inflater.inflate(R.layout.fragment_login_email_check, container, false);

		/* initialize layout elements */
		initLayout();

		return fragmentView;
	}

	public void onAttach(Context activity)
	{
		super.onAttach(activity);
		if (activity instanceof Activity)
		{
			fragmentActivity = (FragmentActivity) activity;
		}
		// The manager is fetched at attach time so the back button can pop the stack later.
		fragmentManager = getFragmentManager();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		fragmentActivity = null;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private void initLayout()
	{
		/* layout elements */
		TextView back = (TextView) fragmentView.findViewById(R.id.back);
		utils.initFontAwesomeIcon(back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// popBackStackImmediate runs the pop synchronously and returns to the previous
				// screen.
				fragmentManager.popBackStackImmediate();
			}
		});

		TextView checkEmail = (TextView) fragmentView.findViewById(R.id.checkEmail);
		utils.initFontAwesomeIcon(checkEmail);
		checkEmail.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				checkEmail();
			}
		});

		email = (EditText) fragmentView.findViewById(R.id.email);
		/* wrong email info */
		TextView wrongEmailInfo = (TextView) fragmentView.findViewById(R.id.opt1);
		wrongEmailInfo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The third argument is null here, while the reset flow in Password passes an
				// empty JSONObject.
				utils.openInfoActivity(R.color.colorPrimary, R.layout.info_wrong_email, null);
			}
		});
	}

	private void checkEmail()
	{
		try {
			// Made final so the async callback can still store the entered email once the server
			// replies.
			final String userEmail = email.getText().toString();
			utils.blockLayout();
			JSONObject body = new JSONObject();
			body.put("email", userEmail);

			new GlobalAsyncTask(fragmentActivity, new OnEventListener<String>()
			{
				@Override
				public void onSuccess(String result)
				{
					/* unblock layout */
					utils.unblockLayout();

					try {
						// The result string carries either a status code such as "404" or the JSON
						// body, so it is compared before being parsed.
						if (result.equals("404")) {
							utils.alert("", getString(R.string.wrong_email_info));

						} else {
							JSONObject reply = new JSONObject(result);
							/* store email */
							utils.putPreferencesValue("email", userEmail, "string");
							/* store logo */
							utils.putPreferencesValue("logo", reply.optString("logo"), "string");
							// hasSSO is read as a string and parsed, so only "true" in any letter
							// case stores true; a missing key gives "" and stores false.
							if(Boolean.parseBoolean(reply.optString("hasSSO"))){
								utils.putPreferencesValue("hasSSO", "true", "boolean");
							} else {
								utils.putPreferencesValue("hasSSO", "false", "boolean");
							}
							/* load next screen */
							utils.loadFragment(new Password(), R.id.loginLayout, true);
						}

					} catch (Exception err) {}
				}

				@Override
				public void onFailure(Exception e)
				{
					/* unblock layout */
					utils.unblockLayout();
				}

			}, "login/check/email", "POST", body.toString()).execute();
		} catch (Exception err) {}
	}
}
