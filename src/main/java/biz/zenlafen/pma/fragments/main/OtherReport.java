/*
 * Lists the reports the server offers and downloads the one the user taps, passing it to
 * PdfActivity through a saved file. onCreateView sets up the action bar and calls initLayout,
 * which fetches the list through GlobalAsyncTask; initOtherReports then fills the ListView and
 * keeps ids and media types in lists that run parallel to the rows. A tap stores the chosen id and
 * type in fields and runs DownloadPdf, which POSTs the chosen department id. A 206 reply leaves
 * the department list in departmentResults, so onPostExecute opens openDepartmentSelection, and
 * picking a department runs DownloadPdf again with that id.
 */
package biz.zenlafen.pma.fragments.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import biz.zenlafen.pma.MainActivity;
import biz.zenlafen.pma.PdfActivity;
import biz.zenlafen.pma.R;
import biz.zenlafen.pma.core.GlobalAsyncTask;
import biz.zenlafen.pma.core.OnEventListener;
import biz.zenlafen.pma.core.Utils;

import com.google.android.gms.common.util.IOUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class OtherReport extends Fragment {

    Utils utils;
    ViewGroup fragmentView;
    FragmentActivity fragmentActivity;
    ListView listView;
    TextView emptyLayout;


    /**
     * Set by a list tap or the department dialog and read by DownloadPdf on its worker thread;
     * selectedDepartmentId stays empty until a department is picked.
     */
    String selectedOtherReportId;
    String selectedDownloadType;
    String selectedDepartmentId;
    /**
     * Raw body of a 206 reply. When it is non-empty after a download returns no bytes,
     * onPostExecute asks for a department; each new download path clears it first.
     */
    String departmentResults;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // fragmentActivity is already set here, because onAttach runs before onCreateView.
        utils = new Utils(fragmentActivity);
        fragmentView = (ViewGroup) inflater.inflate(R.layout.fragment_main_other_report, container, false);

        // The host must be an AppCompatActivity and a MainActivity, or these casts throw.
        ActionBar actionBar = ((AppCompatActivity) fragmentActivity).getSupportActionBar();
        utils.addDefaultActionBar(actionBar, getString(R.string.other_reports), R.color.colorPrimary);

        ((MainActivity) fragmentActivity).activateOtherTab();
        ((MainActivity) fragmentActivity).changeLayoutColor(R.color.colorPrimary);

        initLayout();
        return fragmentView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            // Kept only while attached and cleared in onDetach, so onPostExecute can test for null
            // after the user leaves.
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
        listView = fragmentView.findViewById(R.id.listView);
        emptyLayout = fragmentView.findViewById(R.id.emptyLayout);
        getOtherReports();

    }

    private void getOtherReports()
    {

        // The layout stays blocked until the request ends; both onSuccess and onFailure unblock
        // it.
        utils.blockLayout();

        OnEventListener<String> reportsListener = new OnEventListener<String>() {
            @Override
            public void onSuccess(String result) {
                utils.unblockLayout();
                // A result of "500" or "204" counts as no reports and shows the empty text; any
                // other string is parsed as a JSON array.
                if(result.equals("500") || result.equals("204"))
                {
                    listView.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.VISIBLE);
                }
                else
                {
                    initOtherReports(result);
                }

            }

            @Override
            public void onFailure(Exception e) {
                // A failed request only unblocks, so the list keeps whatever it showed before.
                utils.unblockLayout();
            }
        };

        new GlobalAsyncTask(fragmentActivity, reportsListener, "otherreport/client/all", "GET", "").execute();


    }

    private void initOtherReports(final String result)
    {
        try {
            Log.d("result", result);
            // Row i, ids[i] and types[i] all come from array element i; the click handler depends
            // on this shared index.
            final List<Map<String, String>> arrayList = new ArrayList<>();
            final  ArrayList ids = new ArrayList();
            final ArrayList types = new ArrayList();
            JSONArray jsonArray = new JSONArray(result);

            for (int i=0; i<jsonArray.length(); i++)
            {

                JSONObject object = jsonArray.getJSONObject(i);
                Map<String, String> row = new HashMap<String, String>();

                row.put("name", object.optString("name"));
                arrayList.add(row);
                ids.add(object.optString("id"));
                // Every row needs an attributes object. Without one this line throws, and the
                // catch below shows the empty message instead of the list.
                types.add(object.optJSONObject("attributes").optString("media"));

            }

            String[] from={"name"};
            int[] to={R.id.name};

            SimpleAdapter adapter = new SimpleAdapter(fragmentActivity, arrayList, R.layout.search_layout, from, to) {
                @Override
                public int getViewTypeCount() {
                    // Together with getItemViewType returning the position, this gives each row
                    // its own view type, so a recycled view is only reused for the same position.
                    // For three rows the types are 0, 1 and 2; the minimum of 1 covers an empty
                    // list.
                    return getCount() > 0 ? getCount() : 1;
                }

                @Override
                public View getView(final int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);

                    LinearLayout iconLayout = view.findViewById(R.id.iconLayout);
                    // search_layout is shared with other lists; only the name is wanted here, so
                    // the icon and info parts are hidden.
                    iconLayout.setVisibility(View.GONE);
                    TextView info = view.findViewById(R.id.info);
                    info.setVisibility(View.GONE);

                    return view;
                }
                @Override
                public int getItemViewType(int position) {
                    return  position;
                }
            };

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    selectedOtherReportId = ids.get(position).toString();
                    // Only "pdf" is kept as-is; any other media value, including an empty one,
                    // becomes "html". For example "docx" gives "html".
                    selectedDownloadType = types.get(position).toString().equals("pdf") ? types.get(position).toString() : "html";
                    // Clearing both makes the first request send an empty department_id and stops
                    // an earlier department list from reopening the dialog.
                    departmentResults = "";
                    selectedDepartmentId = "";
                    new DownloadPdf().execute();

                }
            });
            listView.setAdapter(adapter);
        } catch (Exception e) {
            listView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        }
    }

    private void openDepartmentSelection()
    {
        try
        {
            final ArrayList departmentIds = new ArrayList();
            // departmentResults holds the first line of a 206 body. A body without a "departments"
            // array makes jsonArray null, so the catch logs it and no dialog appears.
            JSONObject object = new JSONObject(departmentResults);
            JSONArray jsonArray = object.optJSONArray("departments");
            // items and departmentIds are filled at the same index, so the dialog's which maps
            // straight back to an id.
            String[] items = new String[jsonArray.length()];
            for(int i=0; i<jsonArray.length(); i++)
            {
                JSONObject department = jsonArray.getJSONObject(i);
                departmentIds.add(department.getString("id"));
                items[i] = department.getString("name");
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(fragmentActivity);
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    selectedDepartmentId = departmentIds.get(which).toString();
                    // Cleared before the rerun, so a successful download does not reopen this
                    // dialog.
                    departmentResults = "";
                    new DownloadPdf().execute();
                }
            });
            builder.create().show();

        }
        catch (Exception e)
        {
            Log.d("exception", e.toString());
        }

    }

    /**
     * The params are not read; the request is built from the fragment's selected* fields.
     */
    public class DownloadPdf extends AsyncTask<String, Void, byte[]> {

        @Override
        protected void onPreExecute()
        {
            utils.blockLayout();
        }

        @Override
        protected byte[] doInBackground(String... params)
        {
            HttpsURLConnection urlConnection;
            BufferedInputStream inputStream;

            try {

                JSONObject jsonObject = new JSONObject();
                // On a first attempt the body is {"department_id":""}; after a dialog choice it
                // carries that department's id.
                jsonObject.put("department_id", selectedDepartmentId);

                // For report id 42 this posts to the API base followed by
                // "otherreport/42/download".
                URL url = new URL(utils.getApiUrl() + "otherreport/" + selectedOtherReportId + "/download");
                urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setRequestProperty("Authorization", "Bearer "+utils.getPreferencesValue("accessToken"));

                OutputStreamWriter os=new OutputStreamWriter(urlConnection.getOutputStream());
                os.write(jsonObject.toString());
                os.flush();


                urlConnection.connect();
                int responseCode = urlConnection.getResponseCode();

                // Only 200 yields bytes; every other code ends in a null result.
                if(responseCode == HttpsURLConnection.HTTP_OK)
                {
                    inputStream = new BufferedInputStream(urlConnection.getInputStream());
                }
                else if (responseCode == 206)
                {
                    // 206 means a department has to be chosen first; the body lists the departments
                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuffer response = new StringBuffer("");
                    // Only the first line of the body is read, so the department JSON must arrive
                    // on one line.
                    String line = reader.readLine();
                    if(line != null)
                        response.append(line);
                    reader.close();

                    departmentResults = response.toString();

                    // A null result with departmentResults set tells onPostExecute to ask for a
                    // department.
                    return null;
                }
                else {
                    inputStream = null;
                }

                if( inputStream == null )
                {
                    return null;
                }

            }
            catch (Exception e){
                // Any failure while connecting returns null with departmentResults still empty,
                // which ends in the empty-report alert.
                return null;
            }

            try {
                // The whole report is read into memory before it is handed to the UI thread.
                return IOUtils.toByteArray(inputStream);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

        }

        @Override
        protected void onPostExecute(byte[] result)
        {
            utils.unblockLayout();
            // Unblocking comes first so the layout is released even when the fragment has been
            // detached.
            if(fragmentActivity == null) return;
            if(result != null)
            {
                Intent i = new Intent(fragmentActivity, PdfActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("type", selectedDownloadType);
                // The file name follows the chosen type, for example "Intsases-Rapor.pdf". The
                // report reaches PdfActivity in that app file, not in the extras, which cannot
                // carry a report of about a megabyte or more.
                i.putExtra("name", "Intsases-Rapor."+selectedDownloadType);
                // If the file cannot be saved, PdfActivity is not started and no message is shown.
                if(!utils.saveFile(i.getStringExtra("name"), result)) return;
                fragmentActivity.startActivity(i);
            }
            else if(!departmentResults.equals(""))
            {
                // Reached after a 206 reply; the user's choice starts a second download.
                openDepartmentSelection();
            }
            else {
                // Covers other status codes, connection errors and read errors alike.
                utils.alert("", getString(R.string.empty_report_msg));
            }

        }

    }
}
