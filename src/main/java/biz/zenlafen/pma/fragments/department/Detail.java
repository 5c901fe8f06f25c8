/*
 * Shows a department's report as a line chart inside the hosting DepartmentActivity. onAttach
 * keeps the activity, and onCreateView builds a Utils helper with it and inflates the layout.
 * initLayout then reads the activity's depReport field, turns it into labels and points through
 * Utils, and draws them. If no points come back, an empty-report text replaces the chart. The
 * fragment lifecycle runs onAttach before onCreateView, so the activity is set when Utils is
 * built.
 */
package biz.zenlafen.pma.fragments.department;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import biz.zenlafen.pma.DepartmentActivity;
import biz.zenlafen.pma.R;
import biz.zenlafen.pma.core.Utils;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Detail extends Fragment  {
	FragmentActivity fragmentActivity;
	ViewGroup fragmentView;
	LinearLayout detailResults;

	/* Utils */
	Utils utils;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		/* utils */
		utils = new Utils(fragmentActivity);

		/* layout elements */
		fragmentView = (ViewGroup) inflater.inflate(R.layout.fragment_department_detail, container, false);

		/* initialize layout elements */
		initLayout();

		return fragmentView;
	}

	public void onAttach(Context context)
	{
		super.onAttach(context);
		if (context instanceof Activity)
		{
			// The cast assumes the host is a FragmentActivity; initLineChart later also casts it
			// to DepartmentActivity to read the report.
			fragmentActivity = (FragmentActivity) context;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so the fragment keeps no reference to the activity after detaching.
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
		initLineChart();
	}

	private void initLineChart () {
		// Any exception, such as a missing report or a host of another activity type, leaves the
		// layout as inflated with no chart and no empty message.
		try {
			LineChart lineChart = (LineChart) fragmentView.findViewById(R.id.lineChart);
			/* get department report */
			JSONObject report = ((DepartmentActivity) fragmentActivity).depReport;

			// chartData is read as a two-element array: index 0 holds the x-axis label list and
			// index 1 the Entry points, and the unchecked casts below depend on that order.
			Object[] chartData = utils.getLineChartData(report);
			ArrayList<String> chartLabels = (ArrayList<String>) chartData[0];
			ArrayList<Entry> points = (ArrayList<Entry>) chartData[1];

			// With zero points the chart is removed from the layout with GONE and the empty-report
			// text is shown in its place.
			if (points.size() > 0) {
				/* fill line chart */
				List<ILineDataSet> dataSets = new ArrayList<>();
				dataSets.add(utils.getLineDataSet(points, R.color.dark_blue));
				utils.initLineChart(lineChart, dataSets, chartLabels);
			} else {
				TextView empty = (TextView) fragmentView.findViewById(R.id.emptyReport);
				empty.setVisibility(View.VISIBLE);
				lineChart.setVisibility(View.GONE);
			}

		} catch (Exception err) {}
	}
}
