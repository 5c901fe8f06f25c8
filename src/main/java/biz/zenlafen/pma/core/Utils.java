/*
 * Gathers helpers that an Activity creates once and then calls: modal dialogs and a blocking
 * spinner, icon typefaces, a private SharedPreferences store named "UserData", fragment
 * transactions, navigation to the login and info screens, image download, line chart setup, and
 * survey report math. The preferences store is the shared state. storeClientData writes four JSON
 * maps there, getClientObject reads them back by id, and killAll wipes the whole store before
 * opening LoginActivity. For reports, getLastReport picks the two newest date keys through
 * getSortedDates and passes their scores to getReportDiff. getLineChartData yields entries that
 * fit getLineDataSet, whose data set in turn fits the list that initLineChart takes.
 */
package biz.zenlafen.pma.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import biz.zenlafen.pma.InfoActivity;
import biz.zenlafen.pma.LoginActivity;
import biz.zenlafen.pma.R;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Utils {

    /**
     * Same object as _activity, held as a Context so the fragment methods can cast it to
     * FragmentActivity; that cast throws ClassCastException if the activity is not a
     * FragmentActivity.
     */
    private Context _context;
    private Activity _activity;
    private SharedPreferences preferences;
    /**
     * Created on the first blockLayout call and reused afterwards, so every block/unblock pair on
     * this instance shares one dialog.
     */
    private ProgressDialog progressDialog;
    private Typeface fontAwesome, simpleLineIcons;

    /**
     * Both typefaces load from assets on every construction, so each new Utils pays that cost
     * again. A missing font file makes createFromAsset throw, and the constructor fails with it.
     */
    public Utils(Activity activity) {
        this._activity = activity;
        this._context = activity;
        preferences = activity.getSharedPreferences("UserData", Context.MODE_PRIVATE);
        fontAwesome = Typeface.createFromAsset(_activity.getAssets(), "fonts/Font-Awesome-Pro-Light.otf");
        simpleLineIcons = Typeface.createFromAsset(_activity.getAssets(), "fonts/Simple-Line-Icons.ttf");
    }

    /**
     * The dialog cannot be cancelled, so the OK button is the only way out; its listener is empty,
     * and the button's default dismiss closes it.
     */
    public void alert(String title, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
        builder.setCancelable(false);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(_activity.getString(R.string.okay), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }



    /**
     * The isFinishing check keeps the dialog from being shown on a window that is being torn down.
     * The null message leaves only the small spinner, and non-cancelable means Back cannot remove
     * it; only unblockLayout can.
     */
    public void blockLayout() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(_activity, R.style.MyTheme);
            progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(null);
        }

        if (!_activity.isFinishing()) {
            progressDialog.show();
        }
    }

    /**
     * Does nothing if blockLayout never ran or the dialog is already hidden. While the activity is
     * finishing, the dialog is left as it is.
     */
    public void unblockLayout() {
        if (!_activity.isFinishing()) {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }
    }

    /**
     * Views that are not TextViews are skipped silently. Button and EditText extend TextView, so
     * they receive the icon font too.
     */
    public void initFontAwesomeIcon(View view) {
        if( view instanceof TextView ) {
            ((TextView) view).setTypeface(fontAwesome);
        }
    }

    /**
     * Walks the tree depth-first. A child ViewGroup is only recursed into and never gets the
     * typeface itself, so only leaf TextViews change.
     */
    public void initFontAwesomeIconAll(ViewGroup root){
        int childCount = root.getChildCount();

        for (int i = 0; i < childCount; i++) {
            View element = root.getChildAt(i);
            if (element instanceof ViewGroup) {
                initFontAwesomeIconAll((ViewGroup)element);
            } else {
                if( element instanceof TextView ) {
                    ((TextView) element).setTypeface(fontAwesome);
                }
            }
        }
    }

    public void initSimpleLineIcon(View view) {
        if( view instanceof TextView ) {
            ((TextView) view).setTypeface(simpleLineIcons);
        }
    }

    /**
     * Returns "" when the key is absent, as the two methods below return false and 0. A key stored
     * under another type makes SharedPreferences throw ClassCastException.
     */
    public String getPreferencesValue(String key) {
        return preferences.getString(key,"");
    }

    public Boolean getPreferencesBoolValue(String key) {
        return preferences.getBoolean(key,false);
    }

    public Integer getPreferencesIntValue(String key) {
        return preferences.getInt(key,0);
    }

    /** Writes report bytes to the app file of that name, where PdfActivity reads them when its intent carries none. */
    public boolean saveFile(String name, byte[] bytes) {
        // The file sits in the app's internal files directory and is overwritten on each save. Any
        // exception is logged and reported as false, and the caller is left to react.
        try {
            OutputStream output = new FileOutputStream(new File(_activity.getFilesDir(), name));
            output.write(bytes);
            output.close();
            return true;
        } catch (Exception e) {
            Log.d("notSaved", e.toString());
            return false;
        }
    }

    /**
     * Pressing OK runs killAll, which wipes the stored user data and sends the user back to
     * LoginActivity. The dialog has no cancel path, so that is the only exit.
     */
    public void alertExpired() {
        AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
        builder.setCancelable(false);
        builder.setTitle("");
        builder.setMessage(_activity.getString(R.string.token_expired));
        builder.setPositiveButton(_activity.getString(R.string.okay), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                killAll();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Preferences are cleared first in every case. The jump to LoginActivity is skipped when the
     * current screen is already LoginActivity, so calling this from the login screen only clears
     * data.
     */
    public void killAll() {
        clearUserData();
        if(!(_activity instanceof LoginActivity)) {
            Intent i = new Intent(_activity,LoginActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            _activity.startActivity(i);
            _activity.finish();
        }

    }

    /**
     * Removes every key, including the language setting and the cached client maps. apply writes
     * to disk asynchronously, but later reads on this instance already see the empty store.
     */
    public void clearUserData() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.apply();
    }

    /**
     * color is a color resource id, not an ARGB value; it is resolved twice, once for the custom
     * view and once for the bar. The inflated layout must contain a TextView with id title.
     * Setting elevation to 0 removes the bar's shadow.
     */
    public void addDefaultActionBar(ActionBar actionBar, String title, Integer color) {
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);

        View viewActionBar = _activity.getLayoutInflater().inflate(R.layout.custom_action_bar, null);
        viewActionBar.setBackgroundColor(_activity.getResources().getColor(color));

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        viewActionBar.setLayoutParams(params);
        TextView textViewTitle = viewActionBar.findViewById(R.id.title);
        textViewTitle.setText(title);

        actionBar.setElevation(0f);
        actionBar.setBackgroundDrawable(new ColorDrawable(_activity.getResources().getColor(color)));
        actionBar.setCustomView(viewActionBar);
        actionBar.setDisplayShowCustomEnabled(true);
    }

    /**
     * type chooses how the string value is converted. For example, ("count", "12", "int") stores
     * the int 12. A non-numeric "int" value throws NumberFormatException before apply, so nothing
     * is written. For "boolean", only "true" in any letter case stores true. An unknown type
     * writes nothing.
     */
    public void putPreferencesValue(String key, String value, String type) {
        SharedPreferences.Editor editor = preferences.edit();
        switch(type) {
            case "string":
                editor.putString(key, value);
                break;
            case "boolean":
                editor.putBoolean(key, Boolean.valueOf(value));
                break;
            case "int":
                editor.putInt(key, Integer.parseInt(value));
                break;
        }
        editor.apply();
    }

    /**
     * replace removes the fragments currently in the container before adding this one. With
     * addBackStack true, Back reverses the swap. commit runs the transaction later, not
     * immediately.
     */
    public void replaceFragment(Fragment fragment, Integer containerId, Boolean addBackStack) {
        FragmentTransaction fragmentTransaction = ((FragmentActivity) _context).getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(containerId, fragment);
        if(addBackStack) {
            fragmentTransaction.addToBackStack(null);
        }
        fragmentTransaction.commit();
    }

    /**
     * Unlike replaceFragment, add keeps any fragments already in the container and stacks the new
     * one above them.
     */
    public void loadFragment(Fragment fragment, Integer containerId, Boolean addBackStack) {
        FragmentTransaction fragmentTransaction = ((FragmentActivity) _context).getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(containerId, fragment);
        if(addBackStack) {
            fragmentTransaction.addToBackStack(null);
        }
        fragmentTransaction.commit();
    }

    /**
     * Uses the field's window token to close the soft keyboard, so the EditText has to be attached
     * to the window for which the keyboard is shown.
     */
    public void hideKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) _activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /**
     * color and layout are resource ids passed through as int extras. JSONObject cannot go into an
     * Intent directly, so it travels as a string, and a null data leaves out the "data" extra
     * entirely.
     */
    public void openInfoActivity(Integer color, Integer layout, JSONObject data) {
        Intent i = new Intent(_activity, InfoActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("color", color);
        i.putExtra("layout", layout);
        if (data != null) {
            i.putExtra("data", data.toString());
        }
        _activity.startActivity(i);
    }

    /**
     * Returns at once. The fetch runs in the background, and the ImageView is updated later on the
     * main thread.
     */
    public void DownloadImage(ImageView img, String url) {
        DownLoadImageTask task = new DownLoadImageTask(img);
        task.execute(new String[] { url });
    }

    /**
     * Holds the target view for the lifetime of the task, then fetches and decodes in
     * doInBackground and hands the bitmap to onPostExecute on the UI thread.
     */
    private class DownLoadImageTask extends AsyncTask<String,Void, Bitmap> {
        ImageView imageView;

        public DownLoadImageTask(ImageView imageView){
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(String...urls){
            String urlOfImage = urls[0];
            Bitmap bitmap = null;
            try{
                URL url = new URL(urlOfImage);
                InputStream inputStream = url.openStream();
                // Any network or decode error leaves bitmap null, so onPostExecute sets a null
                // bitmap and the view ends up showing no image.
                bitmap = BitmapFactory.decodeStream(inputStream);
            }
            catch(Exception e){
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result){
            imageView.setImageBitmap(result);
        }
    }

    /**
     * color is a color resource id. Circles are normally hidden, but a single-point set would draw
     * no line at all, so for exactly one entry a circle of radius 4 marks the point. The empty
     * label does no harm because initLineChart turns off the legend.
     */
    public LineDataSet getLineDataSet(ArrayList<Entry> values, Integer color) {
        LineDataSet dataSet = new LineDataSet(values, "");
        dataSet.setColor(_activity.getResources().getColor(color));
        dataSet.setDrawValues(false);
        dataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        dataSet.setDrawHorizontalHighlightIndicator(false);
        dataSet.setDrawCircles(false);
        if(values.size() == 1) {
            dataSet.setDrawCircles(true);
            dataSet.setCircleColor(_activity.getResources().getColor(color));
            dataSet.setCircleColorHole(_activity.getResources().getColor(color));
            dataSet.setCircleRadius(4);
        }

        dataSet.setLineWidth(2);

        dataSet.setHighLightColor(Color.LTGRAY);
        dataSet.setHighlightLineWidth(1);

        return dataSet;
    }

    /**
     * X values are meant to be indices into labels. A granularity of 1 stops fractional ticks from
     * repeating a label. The Y axis is fixed from 0 to 110 with steps of 20, which leaves headroom
     * above scores capped at 100.
     */
    public void initLineChart(LineChart chart, List<ILineDataSet> dataSets, final ArrayList<String> labels) {

        final XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setAvoidFirstLastClipping(false);

        xAxis.setLabelCount(labels.size());
        xAxis.setTextColor(_activity.getResources().getColor(R.color.light_black));
        xAxis.setGranularity(1f);
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // The cast truncates toward zero. With 5 labels, 1.0 gives labels.get(1), while
                // 7.0 is out of range and gives "".
                int pos = (int) value;
                return (pos >= 0 && labels.size() > pos)?labels.get(pos):"";
            }
        });
        xAxis.setDrawAxisLine(true);

        chart.getAxisRight().setEnabled(false);

        YAxis leftAxis = chart.getAxisLeft();

        leftAxis.setDrawAxisLine(true);
        leftAxis.setDrawGridLines(false);
        leftAxis.setAxisMaximum(110f);
        leftAxis.setGranularity(20f);

        leftAxis.setAxisMinimum(0f);
        leftAxis.setTextColor(_activity.getResources().getColor(R.color.light_black));

        // limit lines are drawn behind data (and not on top)
        leftAxis.setDrawLimitLinesBehindData(true);

        // add data
        LineData data = new LineData(dataSets);
        chart.setData(data);
        chart.getDescription().setEnabled(false);
        chart.getLegend().setEnabled(false);
        chart.setScaleEnabled(false);
        chart.invalidate();

        data = new LineData(dataSets);
        chart.setData(data);

    }

    /**
     * color is a color resource id. setStatusBarColor exists only from Lollipop on, so on older
     * releases the status bar keeps its default color.
     */
    public void changeStatusBarColor(Integer color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = _activity.getWindow();

            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // finally change the color
            window.setStatusBarColor(_activity.getResources().getColor(color));
        }
    }

    /**
     * Order of checks: userId among ids gives "d", then managerId among myIds gives "m", then any
     * shared id gives "p", and otherwise "o". If ids is null or holds a non-integer, the result
     * falls back to "o". asKey true returns the key; false returns the display string.
     */
    public String getLabel(JSONArray ids, Integer managerId, ArrayList<Integer> myIds, Integer userId, Boolean asKey) {
        String label = "o";

        try {
            ArrayList<Integer> arrayListIds = new ArrayList<>();
            if (ids.length() > 0) {
                for (int i = 0; i < ids.length(); i++) {
                    arrayListIds.add(ids.getInt(i));
                }
            }

            // retainAll changes the list it runs on, so it works on a clone and leaves
            // arrayListIds intact for the userId check below.
            ArrayList<Integer> common = (ArrayList<Integer>) arrayListIds.clone();
            common.retainAll(myIds);

            // indexOf compares with equals, so boxed Integers match by value even when they are
            // different objects.
            if (arrayListIds.indexOf(userId)>-1) {
                label = "d";
            } else if (myIds.indexOf(managerId)>-1) {
                label = "m";
            } else if (common.size()>0) {
                label = "p";
            }
        } catch (Exception ignored) { }

        return (!asKey)?getLabelFromKey(label):label;
    }

    /**
     * "s" maps to myself although getLabel never produces it. "o" and any unknown key fall through
     * to the colleague string.
     */
    public String getLabelFromKey(String key) {
        String label = _activity.getString(R.string.colleague);

        switch (key) {
            case "m":
                label = _activity.getString(R.string.manager);
                break;
            case "d":
                label = _activity.getString(R.string.direct_reports_b);
                break;
            case "p":
                label = _activity.getString(R.string.peer);
                break;
            case "s":
                label = _activity.getString(R.string.myself);
                break;
            default:
                break;
        }
        return label;
    }

    /**
     * Turns a year-month-day string into day-month-year. parse reads from the start and ignores
     * trailing text, so a value followed by a time still converts. A null or unparsable input
     * gives the "00-00-0000" placeholder.
     */
    public String getDate(String date) {
        String returnDate = "00-00-0000";

        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date d = fmt.parse(date);
            fmt = new SimpleDateFormat("dd-MM-yyyy");
            returnDate = fmt.format(d);
        } catch (Exception ignored) {
        }
        return  returnDate;
    }



    /**
     * type picks which cached map to search. An unknown type returns an empty object. A known type
     * with an unknown id returns null from optJSONObject. If the map text was never stored or is
     * not valid JSON, the parse throws and the empty object is returned.
     */
    public JSONObject getClientObject(String id, String type) {
        JSONObject clientObject = new JSONObject();
        try {
            switch(type) {
                case "c":
                    clientObject = new JSONObject(getPreferencesValue("clusters")).optJSONObject(id);
                    break;
                case "d":
                    clientObject = new JSONObject(getPreferencesValue("dimensions")).optJSONObject(id);
                    break;
                case "q":
                    clientObject = new JSONObject(getPreferencesValue("questions")).optJSONObject(id);
                    break;
                case "o":
                    clientObject = new JSONObject(getPreferencesValue("optionSets")).optJSONObject(id);
                    break;
            }
        } catch (Exception ignored) { }
        return clientObject;
    }

    /**
     * Empty objects are placed first so the three keys exist even with fewer than two reports. The
     * newest date supplies s, dimensions and the g score; the second newest supplies its
     * dimensions as s_dimensions and its g as c_point. With one report, c_point stays 0.
     */
    public JSONObject getLastReport(JSONObject data, String type) {
        JSONObject reportObject = new JSONObject();
        try {
            reportObject.put("s", new JSONObject());
            reportObject.put("dimensions", new JSONObject());
            reportObject.put("s_dimensions", new JSONObject());
            Integer g_point = 0;
            Integer c_point = 0;


            // Keys sort as text, so they are in time order only when written as zero-padded
            // year-month-day strings. A null data yields an empty list, and both points stay 0.
            ArrayList<String> dates = getSortedDates(data, "desc");

            for(int i=0; i<dates.size(); i++) {
                JSONObject item = data.getJSONObject(dates.get(i));
                if(i==0) {
                    g_point = item.optInt("g");
                    // Android's JSONObject.put removes the key when the value is null, so a report
                    // without "s" drops the placeholder rather than keeping it empty.
                    reportObject.put("s", item.optJSONObject("s"));
                    reportObject.put("dimensions", item.optJSONObject("dimensions"));
                } else if(i==1) {
                    c_point = item.optInt("g");
                    reportObject.put("s_dimensions", item.optJSONObject("dimensions"));
                    break;
                }
            }

            // On an exception, the object is returned as filled so far, without the diff fields
            // that getReportDiff adds.
            return getReportDiff(reportObject, g_point, c_point, type);
        } catch (Exception ignored) { }
        return reportObject;
    }

    /**
     * Both points are capped at 100 first. The defaults of diff 0, a hyphen icon and light gray
     * (stored as a resource id) remain whenever c_point is 0 or less, or the two points are equal.
     * For example, 60 and 60 gives diff 0 with the hyphen icon.
     */
    public JSONObject getReportDiff(JSONObject data, int g_point, int c_point, String type) {
        if(g_point > 100) {
            g_point = 100;
        }
        if(c_point > 100) {
            c_point = 100;
        }

        try {
            data.put("g_point", g_point);
            data.put("c_point", 0);
            data.put("icon", _activity.getString(R.string.hyphen));
            data.put("color", R.color.light_gray);

            // Worked cases. g 80 and c 65 gives c_point 15, an up triangle, and green, or dark
            // blue when type is "d". g 50 and c 70 gives 20, a down triangle, and brown. g 0 and c
            // 40 shows g_point 40 with c_point 0 and the hyphen icon.
            if(c_point > 0) {
                int diff = g_point - c_point;
                data.put("c_point", Math.abs(diff));
                if(g_point > c_point) {
                    data.put("icon", _activity.getString(R.string.triangle_up));
                    if (type.equals("d")) {
                        data.put("color", R.color.dark_blue);
                    } else {
                        data.put("color", R.color.dark_green);
                    }

                } else {
                    if(g_point == 0 && c_point > 0 ) {
                        data.put("g_point", c_point);
                        data.put("c_point", 0);
                    } else if (c_point > g_point) {
                        data.put("icon", _activity.getString(R.string.triangle_down));
                        data.put("color", R.color.brown);
                    }
                }
            }

            return data;
        } catch (Exception ex) {
            Log.d("result", ex.toString());
            // A null return reaches getLastReport's callers as well, because getLastReport returns
            // this result directly.
            return null;
        }
    }

    /**
     * Natural string order, reversed only for "desc"; any other type gives ascending order. An
     * error while reading the keys leaves whatever was collected so far, which is still sorted.
     */
    private ArrayList<String> getSortedDates(JSONObject data, String type) {
        ArrayList<String> dates = new ArrayList<>();
        try {
            Iterator keys = data.keys();

            while (keys.hasNext()){
                String key = (String) keys.next();
                dates.add(key);
            }
        } catch (Exception ignored) { }
        Collections.sort(dates);
        if(type.equals("desc")) {
            Collections.reverse(dates);
        }
        return dates;
    }

    /**
     * Keys are read oldest first. Scores are capped at 100, and scores of 0 or less get neither a
     * label nor an entry. The label is the month taken from the second "-" field of the key:
     * "…-04-…" gives 4, which reads date_labels[3]. Callers get {labels, entries} in that order.
     * Each entry's x is the index of its own label, so a skipped month moves no later point.
     * If an error occurs part way, the points added so far are kept.
     */
    public Object[] getLineChartData(JSONObject data) {
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<Entry> entries = new ArrayList<>();

        if(data != null) {
            try {
                ArrayList<String> dates = getSortedDates(data, "asc");

                for (int i = 0; i < dates.size(); i++) {
                    String date = dates.get(i);
                    String[] dateParts = date.split("-");
                    int score = data.getJSONObject(date).optInt("g");
                    if (score > 100) {
                        score = 100;
                    }
                    if (score > 0) {
                        // A key with no "-" or a non-numeric month throws here, which ends the
                        // loop at that key.
                        labels.add(getDateLabel(Integer.parseInt(dateParts[1])));
                        entries.add(new Entry(labels.size() - 1, score));
                    }
                }
            } catch (Exception ex) {
                Log.d("res", ex.toString());
            }
        }

        return new Object[]{labels, entries};
    }

    /**
     * month is 1-based and the array is 0-based. A month of 0, or one past the array length,
     * throws ArrayIndexOutOfBoundsException.
     */
    public String getDateLabel(Integer month) {
        String[] dateLabels = _activity.getResources().getStringArray(R.array.date_labels);
        return dateLabels[month - 1];
    }

    /**
     * Follows the same check order as getLabel, but with two-letter keys: userId in ids gives
     * "su", managerId in myIds gives "ma", a shared id gives "pe", and otherwise "ot". A null ids
     * or a non-integer entry leaves "ot".
     */
    public String getLabelKey360(JSONArray ids, Integer managerId, ArrayList<Integer> myIds, Integer userId) {
        String label = "ot";

        try {
            ArrayList<Integer> arrayListIds = new ArrayList<>();
            if (ids.length() > 0) {
                for (int i = 0; i < ids.length(); i++) {
                    arrayListIds.add(ids.getInt(i));
                }
            }

            ArrayList<Integer> common = (ArrayList<Integer>) arrayListIds.clone();
            common.retainAll(myIds);

            if (arrayListIds.indexOf(userId)>-1) {
                label = "su";
            } else if (myIds.indexOf(managerId)>-1) {
                label = "ma";
            } else if (common.size()>0) {
                label = "pe";
            }
        } catch (Exception ignored) { }

        return label;
    }

    /**
     * When isPeer is true, "pe" shows the colleague string instead of peer. "se" and "sm" are
     * handled although getLabelKey360 never returns them. "ot" and unknown keys give colleague.
     */
    public String getLabelFromKey360(String key, Boolean isPeer) {
        String label = _activity.getString(R.string.colleague);

        switch (key) {
            case "ma":
                label = _activity.getString(R.string.manager);
                break;
            case "su":
                label = _activity.getString(R.string.direct_reports_b);
                break;
            case "se":
                label = _activity.getString(R.string.myself);
                break;
            case "pe":
                label = _activity.getString(R.string.peer);
                break;
            case "sm":
                label = _activity.getString(R.string.manager2);
                break;
            default:
                break;
        }
        return (isPeer && key.equals("pe"))?_activity.getString(R.string.colleague):label;
    }

    /**
     * The language is saved first, so it persists across launches. updateConfiguration changes
     * this Resources object only for strings read afterwards; text already on screen is not
     * reloaded here.
     */
    public void changeLanguage(String language) {
        putPreferencesValue("language",language, "string");
        Resources res = _activity.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = new Locale(language);
        res.updateConfiguration(conf, dm);
    }

    /**
     * Requests "cluster/client/all" with "GET", and a successful response is handed to
     * storeClientData. onFailure is empty, so on failure the listener is never called and the
     * cached maps stay as they were.
     */
    public void getClusterAll(ClientDataListener clientDataListener) {
        GlobalAsyncTask task = new GlobalAsyncTask(_activity, new OnEventListener<String>() {
            @Override
            public void onSuccess(String response) {
                storeClientData(response, clientDataListener);
            }

            @Override
            public void onFailure(Exception e) {

            }
        }, "cluster/client/all", "GET", "");
        task.execute();
    }

    /**
     * Expects a JSON array whose entries each have "type" and "id". If either is missing, a
     * JSONException aborts the whole batch before anything is stored, and the listener is not
     * called.
     */
    private void storeClientData(String data, ClientDataListener clientDataListener) {
        try {
            String key;
            JSONObject clusters = new JSONObject();
            JSONObject dimensions = new JSONObject();
            JSONObject questions = new JSONObject();
            JSONObject options = new JSONObject();
            JSONObject item;
            JSONArray array = new JSONArray(data);

            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                item = new JSONObject();
                // Non-"o" entries copy the descriptive fields, while "o" entries keep only their
                // options array.
                if(!entry.getString("type").equals("o")) {
                    item.put("name", entry.optString("name"));
                    item.put("benchmark", entry.optString("benchmark"));
                    item.put("cluster_id", entry.optString("cluster_id"));
                    item.put("dimension_id", entry.optString("dimension_id"));
                    item.put("is360", entry.optBoolean("is360"));
                    item.put("c_type", entry.optString("c_type"));
                } else {
                    item.put("options", entry.optJSONArray("options"));
                }

                key = entry.getString("id");

                switch(entry.getString("type")) {
                    case "c":
                        clusters.put(key, item);
                        break;
                    case "d":
                        dimensions.put(key, item);
                        break;
                    case "q":
                        questions.put(key, item);
                        // Questions go into both the questions map and the optionSets map, so
                        // getClientObject(id, "o") also finds a question id. Entries with other
                        // types are built but stored nowhere, and a repeated id overwrites the
                        // earlier entry.
                        options.put(key, item);
                        break;
                    case "o":
                        options.put(key, item);
                        break;
                }
            }

            // All four maps are written only after the loop finishes, so a failure partway leaves
            // the previous cache untouched. The listener fires only after all four writes.
            putPreferencesValue("clusters", clusters.toString(), "string");
            putPreferencesValue("dimensions", dimensions.toString(), "string");
            putPreferencesValue("questions", questions.toString(), "string");
            putPreferencesValue("optionSets", options.toString(), "string");

            if(clientDataListener != null) {
                clientDataListener.onSuccess();
            }

        } catch (Exception ex) {
            Log.d("error", ex.toString());
        }
    }

    public String getApiUrl() {
        return "https://api.survey-backend.example/api/";
    }

}
