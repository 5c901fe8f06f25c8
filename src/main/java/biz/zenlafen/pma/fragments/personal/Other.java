package biz.zenlafen.pma.fragments.personal;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import biz.zenlafen.pma.PersonalActivity;
import biz.zenlafen.pma.R;

import com.github.mikephil.charting.charts.LineChart;

/**
 * Pager page with the trend of the overall ("g") scores. The pages of the other rater groups
 * extend it with their own key and colour.
 */
public class Other extends Fragment  {
	FragmentActivity fragmentActivity;
	ViewGroup fragmentView;
	String key = "g";
	Integer color = R.color.dark_green;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		/* layout elements */
		fragmentView = (ViewGroup) inflater.inflate(R.layout.fragment_personal_detail, container, false);

		/* initialize layout elements */
		LineChart lineChart = (LineChart) fragmentView.findViewById(R.id.lineChart);
		View empty = fragmentView.findViewById(R.id.emptyReport);
		((PersonalActivity) fragmentActivity).initLineChart(lineChart, empty, color, key);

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
}
