/*
 * Signs the user in through an identity provider's page shown in a WebView. After the view is
 * created, the web view loads the provider's authorization URL and every navigation is
 * intercepted. Once a URL contains "?a=", the text after its first "=" is stored as the access
 * token, followed by a GET to "autz". The JSON user record from that call is saved to preferences,
 * the messaging token is re-registered if it differs from the stored one, and LoginActivity
 * re-evaluates its state. The close icon pops this fragment.
 */
package biz.zenlafen.pma.fragments.login;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import biz.zenlafen.pma.LoginActivity;
import biz.zenlafen.pma.R;
import biz.zenlafen.pma.core.GlobalAsyncTask;
import biz.zenlafen.pma.core.OnEventListener;
import biz.zenlafen.pma.core.Utils;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;

public class SSOLogin extends Fragment {
	ViewGroup fragmentView;
	FragmentActivity fragmentActivity;
	FragmentManager fragmentManager;
	WebView webView;

	/* Utils */
	Utils utils;
	TextView closeButton;

	@Override
	public View onCreateView ( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		/* utils */
		utils = new Utils(fragmentActivity);

		/* layout elements */
		fragmentView = (ViewGroup) inflater.inflate(R.layout.fragment_login_sso, container, false);
		closeButton = fragmentView.findViewById(R.id.closeIcon);
		utils.initFontAwesomeIcon(closeButton);

		initCloseButton();
		return fragmentView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		openWebView();
	}

	public void onAttach ( Context activity ) {
		super.onAttach ( activity );
		if ( activity instanceof Activity ) {
			fragmentActivity = (FragmentActivity) activity;
		}
		fragmentManager = getFragmentManager ( );
	}

	@Override
	public void onDetach ( ) {
		super.onDetach(  );
		fragmentActivity = null;
	}

	@Override
	public void onResume ( ) {
		super.onResume ( );
	}

	void initCloseButton () {
		closeButton.setOnClickListener(new View.OnClickListener ( ) {
			@Override
			public void onClick ( View v ) {
				fragmentManager.popBackStackImmediate();
			}
		});
	}

	/**
	 * POSTs an empty body to "login/sso/request/url"; only a "403" reply produces an alert, and
	 * any other result is just logged.
	 */
	public void getSsoUrl () {
		utils.blockLayout ( );
		new GlobalAsyncTask ( fragmentActivity, new OnEventListener<String> ( ) {
			@Override
			public void onSuccess ( String result ) {
				utils.unblockLayout ( );
				Log.i ("result : ",result );
				if ( result.equals ( "403" ) ) {
					utils.alert ( getString ( R.string.error ),"" );
				}
			}

			@Override
			public void onFailure ( Exception e ) {
				utils.unblockLayout ( );
			}

		}, "login/sso/request/url", "POST", ""

		).execute ( );
	}

	private void openWebView() {
		try {
			// The WebView and close icon are looked up through the activity rather than through
			// fragmentView.
			webView = fragmentActivity.findViewById(R.id.webView);
			WebSettings ws = webView.getSettings ( );
			// DOM storage and JavaScript are turned on for the provider's sign-in page.
			ws.setDomStorageEnabled(true);
			ws.setJavaScriptEnabled(true);

			webView.setWebViewClient(new WebViewClient ( ) {

				@Override
				public boolean shouldOverrideUrlLoading ( WebView view, String url ) {
					// Loading the URL here and returning true keeps every navigation inside this
					// web view instead of handing it to another app.
					webView.loadUrl(url);
					/* redirect carries the access token */
					if(url.contains("?a=") ){
						// parts[1] is whatever lies between the first and second "=" of the whole
						// URL, so "...?a=XYZ" yields "XYZ".
						String[] parts = url.split("=");
						registerAccessToken(parts[1]);
						webView.stopLoading();
					}
					return true;
				} // shouldOverrideUrlLoading

				@Override
				public boolean shouldOverrideUrlLoading ( WebView view, WebResourceRequest request ) {
					String url = request.getUrl().toString();
					webView.loadUrl(url);
					if(url.contains("?a=") ){
						String[] parts = url.split("=");
						registerAccessToken(parts[1]);
						webView.stopLoading();
					}
					return true;
				}
			} ); // setWebViewClient
			// Starts the sign-in at the provider's authorization endpoint; the handlers above
			// watch for the redirect that carries the token.
			webView.loadUrl("https://sso.example/auth/realms/company/protocol/openid-connect/auth?client_id=CLIENT_ID&redirect_uri=https://app.example/redirectsso&response_type=code&scope=email");
			TextView closeBtn = fragmentActivity.findViewById(R.id.closeIcon);
			utils.initFontAwesomeIcon(closeBtn);
		} catch ( Exception e) {
			Log.d("Error", e.toString());
		}
	} // openWebView

	private void registerAccessToken ( String accessToken  ) {
		// The token is saved before getUserData runs, so it is already in preferences when the
		// "autz" request starts.
		utils.putPreferencesValue("accessToken",accessToken, "string" );
		getUserData();
	}

	private void getUserData ( ) {
		utils.blockLayout ( );
		new GlobalAsyncTask ( fragmentActivity, new OnEventListener<String> ( ) {
			@Override
			public void onSuccess ( String result ) {
				utils.unblockLayout ( );
				storeUserInfo ( result );
			}

			@Override
			public void onFailure ( Exception e ) {
				utils.unblockLayout ( );
			}

		}, "autz", "GET", ""

		).execute (  );
	}
	private void storeUserInfo ( String result ) {
		try {
			/* get user info */
			JSONObject json = new JSONObject(  result );
			// Stays empty when the record has no "push_token", so any device token then differs
			// and gets registered.
			String pushToken= "";
			/* register push token */
			if(json.has("push_token")){
				pushToken = json.getString("push_token");

			}
			final String storedPushToken = pushToken;
			// The token fetch runs alongside the storing below; its listener is bound to the
			// activity and is dropped if that activity stops first.
			FirebaseMessaging.getInstance().getToken().addOnSuccessListener(fragmentActivity, new OnSuccessListener<String>() {
				@Override
				public void onSuccess(String token) {
					registerPushToken(storedPushToken, token);
				}
			});

			/* get roles */
			String[] myRoleArr = (json.getString("roles") )
				.split ("\"" );
			/* store user info */
			utils.putPreferencesValue("id", json.getString("id"), "string" );
			utils.putPreferencesValue("name", json.getString("name"), "string" );
			utils.putPreferencesValue("email", json.getString("email"), "string" );
			utils.putPreferencesValue("language", json.getString("language"), "string" );
			utils.putPreferencesValue("parents", json.getString("parents"), "string" );
			// Roles are split on double quotes and piece 1 is kept: ["admin","user"] splits into
			// [, admin, ",", user, ], so role becomes "admin". Without a quote this index throws
			// after id through parents are already stored, and getState is not reached.
			utils.putPreferencesValue("role", myRoleArr[1], "string" );
			((LoginActivity) fragmentActivity).autoLogin = false;
			((LoginActivity) fragmentActivity).getState(  );

		} catch (Exception err) {
			Log.d("Error", err.toString());
		}
	} // storeUserInfo

	private void registerPushToken ( String storedToken, String token ) {
		try {


			// Only posts when the device token differs from the one the server returned in the
			// user record.
			if(!storedToken.equals(token)){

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
			}
		} catch ( Exception err ) {}
	}
}
