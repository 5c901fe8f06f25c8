/*
 * Fills the department summary view with the attendee count and the attendance percentage from the
 * hosting DepartmentActivity's lastReport. The activity captured in onAttach is passed to Utils in
 * onCreateView, which then inflates the layout and calls initLayout to read the report.
 */
package biz.zenlafen.pma.fragments.department;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import biz.zenlafen.pma.DepartmentActivity;
import biz.zenlafen.pma.R;
import biz.zenlafen.pma.core.Utils;

import org.json.JSONObject;

public class General extends Fragment  {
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
		fragmentView = (ViewGroup) inflater.inflate(R.layout.fragment_department_general, container, false);

		/* initialize layout elements */
		initLayout();

		return fragmentView;
	}

	public void onAttach(Context context)
	{
		super.onAttach(context);
		if (context instanceof Activity)
		{
			fragmentActivity = (FragmentActivity) context;
		}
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

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void initLayout()
	{
		// Any exception, for example a report without an "s" object, leaves both text views with
		// their layout defaults.
		try {
			/* get last report */
			JSONObject report = ((DepartmentActivity) fragmentActivity).lastReport;

			/* layout elements */
			TextView attendeeCount = (TextView) fragmentView.findViewById(R.id.attendeeCount);
			TextView attendeePercentage = (TextView) fragmentView.findViewById(R.id.attendeePercentage);

			// Both values come from the nested object "s": "a" is shown as the count, and "a"
			// divided by "t" gives the percentage.
			attendeeCount.setText(report.optJSONObject("s").optString("a"));
			// Multiplying by 100f forces float division before rounding, e.g. a=7 and t=9 give
			// 77.78, rounded to 78 and shown as "78%". When t is 0 nothing is thrown: Math.round
			// turns Infinity into Integer.MAX_VALUE and NaN (0/0) into 0.
			attendeePercentage.setText((Math.round(report.optJSONObject("s").optInt("a") * 100f / report.optJSONObject("s").optInt("t")) + "%"));

		} catch (Exception err) {}
	}
}
