/*
 * Handles the second login step for the email stored by EmailCheck. It shows that email and the
 * stored logo and offers password login, password reset, and an SSO button that swaps in SSOLogin
 * when the stored hasSSO flag is true. login() POSTs the username and password to "login". On a
 * JSON reply it saves the access_token, fetches the Firebase messaging token to send to
 * "autz/pushtoken", and calls LoginActivity.getState with autoLogin off. The forget-password link
 * toggles between the login controls and a reset button that POSTs the email to "login/pw/reset".
 */
package biz.zenlafen.pma.fragments.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import biz.zenlafen.pma.ChangePasswordActivity;
import biz.zenlafen.pma.LoginActivity;
import biz.zenlafen.pma.R;
import biz.zenlafen.pma.core.GlobalAsyncTask;
import biz.zenlafen.pma.core.OnEventListener;
import biz.zenlafen.pma.core.Utils;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;

public class Password extends Fragment  {
	FragmentActivity fragmentActivity;
	FragmentManager fragmentManager;
	ViewGroup fragmentView;
	EditText password;
	ImageView logo;
	TextView checkPassword;

	/**
	 * Set from the login reply and also written to preferences under "accessToken".
	 */
	String accessToken;
	/* Utils */
	Utils utils;
	private Button ssoBtnLogin;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		/* utils */
		utils = new Utils(fragmentActivity);

		/* layout elements */
		fragmentView = (ViewGroup) inflater.inflate(R.layout.fragment_login_password, container, false);

		logo = (ImageView) fragmentView.findViewById(R.id.logo);
		// The logo address comes from the preference written by the email step.
		utils.DownloadImage(logo, utils.getPreferencesValue("logo"));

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
		ssoBtnLogin = fragmentView.findViewById(R.id.btn_login_sso);
		if (utils.getPreferencesBoolValue("hasSSO"))
		{
			ssoBtnLogin.setVisibility(View.VISIBLE);
		} else
		{
			// INVISIBLE keeps the button's space in the layout, unlike GONE.
			ssoBtnLogin.setVisibility(View.INVISIBLE);
		}

		/* layout elements */
		TextView back = (TextView) fragmentView.findViewById(R.id.back);
		utils.initFontAwesomeIcon(back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				fragmentManager.popBackStackImmediate();
			}
		});

		TextView email = (TextView) fragmentView.findViewById(R.id.email);
		email.setText(utils.getPreferencesValue("email"));

		checkPassword = (TextView) fragmentView.findViewById(R.id.checkPassword);
		utils.initFontAwesomeIcon(checkPassword);
		checkPassword.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				login();
			}
		});

		password = (EditText) fragmentView.findViewById(R.id.password);
		password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Hides the soft keyboard as soon as the password field loses focus.
				if(!hasFocus){
					utils.hideKeyboard(password);
				}
			}
		});
		final TextView forgetPassword = (TextView) fragmentView.findViewById(R.id.forgetPassword);
		final Button refreshPassword = (Button) fragmentView.findViewById(R.id.refreshPassword);
		final TextView loginBtn = (TextView) fragmentView.findViewById(R.id.loginBtn);
		// Switches to reset mode: the password field, this link and the login arrow are hidden,
		// and the reset button plus a back-to-login button are shown.
		forgetPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				password.setVisibility(View.GONE);
				forgetPassword.setVisibility(View.GONE);
				checkPassword.setVisibility(View.GONE);
				refreshPassword.setVisibility(View.VISIBLE);
				loginBtn.setVisibility(View.VISIBLE);
			}
		});
		// Reverses the reset-mode toggle above and restores the password controls.
		loginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				password.setVisibility(View.VISIBLE);
				forgetPassword.setVisibility(View.VISIBLE);
				checkPassword.setVisibility(View.VISIBLE);
				refreshPassword.setVisibility(View.GONE);
				loginBtn.setVisibility(View.GONE);
			}
		});
		refreshPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshPassword();
			}
		});

		TextView change = (TextView) fragmentView.findViewById(R.id.opt1);
		change.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent changePw = new Intent(fragmentActivity, ChangePasswordActivity.class);
				changePw.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				fragmentActivity.startActivity(changePw);
			}
		});
		initSsoButton();
	}

	private void initSsoButton ( ) {
		 ssoBtnLogin.setOnClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick (View v ) {
				 utils.replaceFragment(new SSOLogin(),R.id.loginLayout,true);
			 }
		 });
	}

	public void refreshPassword ( ) {
		try {

			utils.blockLayout ( );

			JSONObject body = new JSONObject ( );
			body.put("email", utils.getPreferencesValue ("email") );

			new GlobalAsyncTask (fragmentActivity, new OnEventListener < String > ( ) {

				@Override
				public void onSuccess ( String result ) {
					// "204" opens the check-your-email info screen, while "400" and "404" show
					// alerts; any other result only unblocks the layout.
					if (result.equals("204")) {
						utils.openInfoActivity(R.color.colorPrimary, R.layout.info_check_email, new JSONObject());
					} else if (result.equals("400")) {
						utils.alert("",getString(R.string.reset_password_alert24));
					} else if (result.equals("404")) {
						utils.alert("", getString(R.string.wrong_email_info));
					}
					utils.unblockLayout();
				}

				@Override
				public void onFailure ( Exception e ) {
					utils.unblockLayout ( );
				}

			}, "login/pw/reset",
			"POST", body.toString()

			).execute (  );
		} catch ( Exception err ) {}
	}

	private void login ( ) {
		try {


			// Disabling the arrow stops a second login request while one is running. The callbacks
			// re-enable it on a "400", on a reply that cannot be parsed, and on request failure;
			// after a successful login it stays disabled.
			checkPassword.setClickable(false);
			utils.blockLayout();


			JSONObject body = new JSONObject();
			body.put("username", utils.getPreferencesValue("email"));
			body.put("pw", password.getText().toString());
			new GlobalAsyncTask(fragmentActivity, new OnEventListener<String>() {
				@Override
				public void onSuccess(String result) {
					utils.unblockLayout();
					// A "400" reply means the password was rejected.
					if (result.equals("400")) {
						utils.alert("", getString(R.string.check_your_password));
						checkPassword.setClickable(true);
					} else {

						try {
							JSONObject reply = new JSONObject(result);
							// getString throws if access_token is missing, which lands in the
							// catch below and re-enables the login arrow.
							accessToken = reply.getString("access_token");
							utils.putPreferencesValue("accessToken", accessToken, "string");

							// The token listener is bound to fragmentActivity, so it is dropped if
							// that activity stops before the token arrives. getState runs without
							// waiting for it.
							FirebaseMessaging.getInstance().getToken().addOnSuccessListener(fragmentActivity, new OnSuccessListener<String>() {
								@Override
								public void onSuccess(String token) {
									registerPushToken(token);
								}
							});
							((LoginActivity) fragmentActivity).autoLogin = false;
							((LoginActivity) fragmentActivity).getState();
						} catch (Exception err) {
							checkPassword.setClickable(true);
						}
					}

				}

				@Override
				public void onFailure(Exception e) {
					utils.unblockLayout();
					checkPassword.setClickable(true);
				}

			}, "login", "POST", body.toString()

			).execute();
		} catch (Exception err) {
		}
	}
	/**
	 * Sends the device messaging token to "autz/pushtoken" on every login and ignores the reply;
	 * SSOLogin's version skips the call when the server already holds the same token.
	 */
	private void registerPushToken(String token) {
		try {


			JSONObject body = new JSONObject();
			body.put("push_token", token);

			new GlobalAsyncTask(fragmentActivity, new OnEventListener<String>() {

				@Override
				public void onSuccess(String result) {

				}

				@Override
				public void onFailure(Exception e) {

				}

			}, "autz/pushtoken",
			"POST", body.toString()

		).execute();
		} catch ( Exception e ) {
			Log.d("exception",e.toString());
		}
	}
}
