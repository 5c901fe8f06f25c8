package biz.zenlafen.pma;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import biz.zenlafen.pma.core.Utils;

import com.github.mikephil.charting.charts.RadarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.RadarData;
import com.github.mikephil.charting.data.RadarDataSet;
import com.github.mikephil.charting.data.RadarEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IRadarDataSet;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Draws one radar chart from the "result" JSON extra. It holds four overlaid data sets (self,
 * manager, subordinate, others), and clusters whose "ge" score is "0" are left out.
 */
public class RadarChartActivity extends AppCompatActivity {

    Utils utils;
    Bundle extra;
    RadarChart radarChart;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radar_chart);
        getSupportActionBar().hide(); // hide action bar

        // get bundled extras
        extra = getIntent().getExtras();

        // add status bar color
        utils = new Utils(this);
        utils.changeStatusBarColor(R.color.green);

        handleContent(); // get content to display
    }

    private void handleContent() {
        // initialize
        radarChart = findViewById(R.id.radarChart);

        // close button
        TextView close = findViewById(R.id.close);
        utils.initFontAwesomeIcon(close);
        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        getReport(); // get report content
    }

    private void getReport() {
        // get process to finish data display
        initRadarChart();
    }

    /**
     * Any parse or lookup error is swallowed, which leaves the chart without data. An empty array
     * also leaves it without data.
     */
    private void initRadarChart() {

        try {

            // initialize
            ArrayList<IRadarDataSet> dataSets;
            final ArrayList<String> labels = new ArrayList<>();

            // get json data to display
            JSONArray jsonArray = new JSONArray(extra.getString("result", ""));

            if (jsonArray.length() > 0) {

                for (int i = 0; i< jsonArray.length(); i++) {

                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    JSONObject p = jsonObject.getJSONObject("p");

                    // check if scenario contains only no content
                    // else populate graph and list content
                    if (!p.getString("ge").equals("0")) {
                        // get cluster name to populate x-axis labels
                        labels.add(jsonObject.getString("name"));
                    }
                }

                // multiple bench log
                dataSets = new ArrayList<>();

                // The order of these adds sets the data-set index used in the Highlight objects
                // below (0 = se, 1 = ma, 2 = sm, 3 = ge).
                dataSets.add(getDataSet(jsonArray, "se")); // self-eval
                dataSets.add(getDataSet(jsonArray, "ma")); // manager
                dataSets.add(getDataSet(jsonArray, "sm")); // subordinate
                dataSets.add(getDataSet(jsonArray, "ge")); // weighted other feedbacks

                // data to plot
                RadarData data = new RadarData(dataSets);

                // change the position of the x-labels
                XAxis xAxis = radarChart.getXAxis();
                xAxis.setLabelCount(labels.size()); // amount of labels (= amount of clusters)
                xAxis.setDrawAxisLine(false); // drop x-axis line
                xAxis.setAvoidFirstLastClipping(true); // make sure last labels do not overlap
                xAxis.setGranularity(1f); // interval 1

                xAxis.setTextSize(12f); // text size of x-labels
                xAxis.setTextColor(getResources().getColor(R.color.gray)); // text color of x-labels

                xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
                xAxis.isForceLabelsEnabled();

                // insert x-labels
                xAxis.setValueFormatter(new IAxisValueFormatter() {

                    private String[] clusterNames = labels.toArray(new String[labels.size()]);

                    @Override
                    public String getFormattedValue(float value, AxisBase axis) {
                        // Wraps the axis value onto the label list. For example, with 4 labels a
                        // value of 5 shows label 1.
                        return clusterNames[(int) value % clusterNames.length];
                    }

                    public int getDecimalDigits() {
                        return 0;
                    }
                });

                // y-min/max = with percentage figures
                YAxis yAxis = radarChart.getYAxis();
                // Scores are scaled by 20 in getDataSet, so the 0–4 range becomes 0–80.
                yAxis.setAxisMaximum(4f * 20);
                yAxis.setAxisMinimum(0f * 20);
                // Six labels on 0–80 give steps of 16 (0, 16, 32, 48, 64, 80).
                yAxis.setLabelCount(6);
                yAxis.setGranularity(1f);
                yAxis.setTextSize(11f);
                yAxis.setTextColor(getResources().getColor(R.color.gray));

                // highlight all entries
                ArrayList<Highlight> highlights = new ArrayList<>();
                for (int i = 0; i < dataSets.size(); i++) {
                    IRadarDataSet set = dataSets.get(i);
                    for (int j = 0; j < set.getEntryCount(); j++) {
                        RadarEntry entry = set.getEntryForIndex(j);
                        // Highlight(x index, y value, data-set index). Highlighting every entry
                        // makes each point show the filled highlight circle set up in getDataSet.
                        highlights.add(new Highlight(j, entry.getValue(), i));
                    }
                }

                Highlight[] highlightArray = new Highlight[highlights.size()];
                for (int i = 0; i< highlights.size(); i++) {
                    highlightArray[i] = highlights.get(i);
                }

                radarChart.setEnabled(true);
                radarChart.setFocusable(false);
                radarChart.setRotationEnabled(false);
                radarChart.setDescription(null);
                radarChart.setDrawMarkers(true);

                radarChart.getLegend().setFormSize(12f);
                radarChart.getLegend().setForm(Legend.LegendForm.CIRCLE);
                radarChart.getLegend().setTextSize(12f);
                radarChart.getLegend().setYOffset(10);

                // highlight all entries
                radarChart.highlightValues(highlightArray);

                radarChart.getLegend().setTextColor(getResources().getColor(R.color.gray));

                // Set data
                radarChart.setData(data);
            }
        }
        catch (Exception ignored) {}
    }


    // typedef = {se, ma, ge, sm}
    private RadarDataSet getDataSet(JSONArray jsonArray, String typeDef) {

        // initialize
        ArrayList<RadarEntry> values = new ArrayList<>();
        RadarDataSet dataSet;

        try {

            // amount of values on line = clusters length
            for (int j = 0; j < jsonArray.length(); j++) {

                JSONObject jsonObject = jsonArray.getJSONObject(j); // get result object
                JSONObject p = jsonObject.getJSONObject("p"); // get json percentage scores

                // check if scenario contains only no content
                // else populate graph and list content
                if (!p.getString("ge").equals("0")) {
                    // Scales the raw score by 20. For example, "2.5" becomes 50 on the 0–80 axis.
                    values.add(new RadarEntry(Float.parseFloat(p.getString(typeDef)) * 20, j));
                }
            }

            // This is a color resource id, not a color value, so it goes through
            // getResources().getColor where a color is needed.
            Integer benchColor = getBarColor(typeDef); // get bench color
            String label = utils.getLabelFromKey360(typeDef, false); // get ratee label

            // use the evaluated person's name for self-eval when the report isn't the current user's
            if (typeDef.equals("se") && !utils.getPreferencesValue("id").equals(extra.getString("userId", ""))) {
                label = extra.getString("name", "");
            }

            // set ge (= Everyone else) label
            if (typeDef.equals("ge")) {
                label = getString(R.string.all_others);
            }

            // new dataset
            dataSet = new RadarDataSet(values, label);

            dataSet.setDrawValues(false);
            dataSet.setHighlightEnabled(true);
            dataSet.setHighlightCircleStrokeAlpha(0); // set no highlight border
            dataSet.setHighlightCircleInnerRadius(0f); // set no inner highlight
            dataSet.setHighlightCircleOuterRadius(3f);
            dataSet.setDrawHighlightIndicators(false); // set no highlight indicators (default line)
            dataSet.setHighlightCircleFillColor(getResources().getColor(benchColor)); // set fill color
            dataSet.setHighLightColor(getResources().getColor(benchColor));
            dataSet.setValueTextSize(12f);
            dataSet.setDrawHighlightCircleEnabled(true);
            dataSet.setColor(getResources().getColor(benchColor));

        } catch (Exception ignored) {
            // return an empty dataset on error
            dataSet = new RadarDataSet(values, "");
        }
        return dataSet;
    }

    /**
     * Maps a series key to a color resource id. Any key other than se, ma or sm falls through to
     * the "ge" color.
     */
    public Integer getBarColor(String typeDef) {
        // return bar color
        Integer color;
        switch (typeDef) {
            case "se":
                color = R.color.dark_orange;
                break;
            case "ma":
                color = R.color.dark_blue;
                break;
            case "sm":
                color = R.color.turquoise;
                break;
            default: // ge = other feedbacks
                color = R.color.orange;
        }
        return color;
    }
}
