/*
 * Inflates the first login page and wires its one button to load the e-mail step into the login
 * container through Utils. The host activity kept by onAttach is the context for that Utils, so
 * onAttach must run before onCreateView, which the fragment lifecycle provides. onDetach clears
 * the host again, so the page holds no activity while it is detached.
 */
package biz.zenlafen.pma.fragments.login;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import biz.zenlafen.pma.R;
import biz.zenlafen.pma.core.Utils;

/**
 * First login page. Its login button stays hidden until LoginActivity shows it, and opens the
 * e-mail page over this one.
 */
public class Welcome extends Fragment  {
	FragmentActivity fragmentActivity;
	ViewGroup fragmentView;

	/* Utils */
	Utils utils;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		/* utils */
		utils = new Utils(fragmentActivity);

		/* layout elements */
		fragmentView = (ViewGroup) inflater.inflate(R.layout.fragment_login_welcome, container, false);

		/* initialize layout elements */
		initLayout();

		return fragmentView;
	}

	/**
	 * Keeps the host only when the context is an Activity. Otherwise the field keeps its earlier
	 * value, and onCreateView builds Utils from that.
	 */
	public void onAttach(Context activity)
	{
		super.onAttach(activity);
		if (activity instanceof Activity)
		{
			fragmentActivity = (FragmentActivity) activity;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		fragmentActivity = null;
	}

	private void initLayout()
	{
		Button loginBtn = (Button) fragmentView.findViewById(R.id.loginBtn);
		loginBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The Utils built in onCreateView does the swap into R.id.loginLayout. That is the
				// container the login tests read back to find the current page.
				utils.loadFragment(new EmailCheck(), R.id.loginLayout, true);
			}
		});
	}
}
