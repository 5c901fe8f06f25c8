/*
 * Hosts a 360 process screen. onCreate colours the status bar, reads the extras, places a Detail
 * or Report fragment according to the "type" extra, and then fetches the process through
 * GlobalAsyncTask to set mergeProcess. The public members mergeProcess, getBarColor,
 * getCurrentUserId and DownloadPdf are there for code that holds this activity. DownloadPdf
 * fetches the process PDF, saves it and opens PdfActivity.
 */
package biz.zenlafen.pma;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import biz.zenlafen.pma.core.GlobalAsyncTask;
import biz.zenlafen.pma.core.OnEventListener;
import biz.zenlafen.pma.core.Utils;
import biz.zenlafen.pma.fragments.process360.Detail;
import biz.zenlafen.pma.fragments.process360.Report;

import com.google.android.gms.common.util.IOUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class Process360Activity extends AppCompatActivity {

    Utils utils;
    Bundle extra;
    /**
     * Stays false until the fetched process lists "103" among its parameters; a failed or
     * malformed fetch leaves it false, and reads before the response arrives also see false.
     */
    public Boolean mergeProcess = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_process360);

        utils = new Utils(Process360Activity.this);
        utils.changeStatusBarColor(R.color.green);

        extra = getIntent().getExtras();

        // The fragment is placed before the fetch starts, so the screen does not wait for the
        // process response.
        initLayout();

        getProcess();
    }

    @Override
    public void onBackPressed(){
        if(getSupportFragmentManager().getBackStackEntryCount() == 0){
            finish();
        } else {
            // Before popping, onResume is called on the fragment at index backStackCount - 1 of
            // the manager's fragment list; with one entry that is index 0.
            Fragment fragment = getSupportFragmentManager().getFragments().get(getSupportFragmentManager().getBackStackEntryCount() - 1);
            fragment.onResume();
            super.onBackPressed();
        }
    }

    private void getProcess(){
        // GETs "process360/<id>/process" with an empty body; a missing "process360Id" extra uses
        // id "0".
        new GlobalAsyncTask(Process360Activity.this, new OnEventListener<String>() {
            @Override
            public void onSuccess(String response){
                try{
                    JSONObject process = new JSONObject(response);

                    // Parameter "103" marks the process as merged
                    if(process.opt("attributes") instanceof JSONObject && process.getJSONObject("attributes").opt("parameters") instanceof JSONArray && process.getJSONObject("attributes").getJSONArray("parameters").length() > 0){
                        JSONArray parameters = process.getJSONObject("attributes").getJSONArray("parameters");
                        // Stops at the first match; parameters are compared as strings.
                        for(int i=0; i < parameters.length(); i++){
                            if(parameters.getString(i).equals("103")){
                                mergeProcess = true;
                                break;
                            }
                        }
                    }
                }catch (Exception e){

                }
            }
            @Override
            public void onFailure(Exception e) {
            }
        }, "process360/" + extra.getString("process360Id","0") + "/process", "GET", "").execute();
    }

    private void initLayout(){
        if(extra.getString("type","").equals("detail")){
            utils.replaceFragment(new Detail(), R.id.process360Layout, false);
        }else{
            utils.replaceFragment(new Report(), R.id.process360Layout, false);
        }
    }

    /**
     * Maps a two-letter type code to a colour resource; "ma" and "sm" share dark blue, and any
     * unlisted code, such as "zz", gives red.
     */
    public Integer getBarColor(String type){
        Integer color;
        switch (type){
            case "pe":
                color = R.color.green;
                break;
            case "su":
                color = R.color.orange;
                break;
            case "se":
                color = R.color.dark_orange;
                break;
            case "ma":
                color = R.color.dark_blue;
                break;
            case "sm":
                color = R.color.dark_blue;
                break;
            case "ot":
                color = R.color.turquoise;
                break;
            case "xx":
                color = R.color.light_black;
                break;
            default:
                color = R.color.red;
        }
        return color;
    }

    public String getCurrentUserId(){
        // A "userId" extra wins; otherwise the stored "id" preference is returned.
        return extra.getString("userId", utils.getPreferencesValue("id"));
    }

    /**
     * Like the personal download, but GETs "report360/<id>/pdf" with no body and names the saved
     * file after the "name" extra.
     */
    public class DownloadPdf extends AsyncTask<String, Void, byte[]> {

        @Override
        protected void onPreExecute() {
           utils.blockLayout();
        }

        @Override
        protected byte[] doInBackground(String... args) {

            try {

                BufferedInputStream in;
                URL url = new URL(utils.getApiUrl() + "report360/" + extra.getString("process360Id", "0") + "/pdf");
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("Authorization", "Bearer " + utils.getPreferencesValue("accessToken"));

                conn.connect();

                // Only status 200 reads the body; any other status returns null and nothing is
                // opened.
                if(conn.getResponseCode() == 200) {
                    in = new BufferedInputStream(conn.getInputStream());
                }else{
                    in = null;
                }

                if (in == null) return null;

                try {
                    return IOUtils.toByteArray(in);
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }

            } catch (Exception e) {
                return null;
            }

            return null;
        }

        @Override
        protected void onPostExecute(byte[] byteArray) {
            utils.unblockLayout();

            if(byteArray != null) {

                Intent intent = new Intent(Process360Activity.this, PdfActivity.class);
                // Needed because the activity is started from the application context, not from
                // this activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // An absent "name" extra gives the file name "Intsases-Rapor-.pdf". The PDF
                // reaches PdfActivity in that app file, not in the extras, which cannot carry a
                // PDF of about a megabyte or more.
                intent.putExtra("name", "Intsases-Rapor-" + extra.getString("name","") + ".pdf");
                if(!utils.saveFile(intent.getStringExtra("name"), byteArray)) return;
                getApplicationContext().startActivity(intent);

            }
        }
    }
}
