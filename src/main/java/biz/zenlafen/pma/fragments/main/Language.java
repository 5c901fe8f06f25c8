/*
 * Shows a fixed list of 26 language codes, each named in its own language, and marks the one
 * stored in the "language" preference with an icon. Picking a different row sends a PATCH to
 * user/{id}/changelanguage with {"language": code}. Only a "204" result reloads the clusters,
 * stores the new language through utils.changeLanguage and restarts the activity so the interface
 * is rebuilt. The keys list and the adapter rows share positions, and both getView and the click
 * listener rely on that.
 */
package biz.zenlafen.pma.fragments.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import biz.zenlafen.pma.MainActivity;
import biz.zenlafen.pma.R;
import biz.zenlafen.pma.core.GlobalAsyncTask;
import biz.zenlafen.pma.core.OnEventListener;
import biz.zenlafen.pma.core.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class Language extends Fragment {
    Utils utils;
    FragmentActivity fragmentActivity;

    ViewGroup fragmentView;

    ListView listView;

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Relies on the activity captured in onAttach, which runs before onCreateView.
        utils = new Utils(fragmentActivity);
        fragmentView = (ViewGroup) inflater.inflate(R.layout.fragment_main_language, container, false);

        ActionBar actionBar = ((AppCompatActivity) fragmentActivity).getSupportActionBar();
        // Sets the change_language title on the default action bar in the primary color.
        utils.addDefaultActionBar(actionBar, getString(R.string.change_language), R.color.colorPrimary);

        ((MainActivity) fragmentActivity).activateOtherTab();
        ((MainActivity) fragmentActivity).changeLayoutColor(R.color.colorPrimary);

        initList();

        return fragmentView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            this.fragmentActivity = (FragmentActivity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.fragmentActivity = null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Builds one row per code, in array order; keys keeps the codes in that same order so a row
     * position maps back to its code.
     */
    private void initList() {
        try {
            listView = fragmentView.findViewById(R.id.listView);

            List<HashMap<String, String>> aList = new ArrayList<>();

            String[] languages = {"tr", "en", "es", "ar", "bg", "bs", "el", "fr",
                    "hr", "hu", "hy", "id", "ka", "kk", "ky", "ku", "mk", "ms",
                    "pl", "ro", "ru", "sq", "sr", "tg", "uk", "uz"};

            final ArrayList<String> keys = new ArrayList<String>();
            for (int i = 0; i < languages.length; i++) {
                String code = languages[i];
                keys.add(code);

                Locale locale = new Locale(code);
                HashMap<String, String> row = new HashMap<String, String>();

                // getDisplayLanguage(locale) names each language in that language itself, and the
                // first letter is upper-cased because such names may start in lower case: "fr"
                // gives "français", shown as "Français".
                String displayName = locale.getDisplayLanguage(locale);

                row.put("language", displayName.substring(0, 1).toUpperCase() + displayName.substring(1));

                aList.add(row);
            }

            String[] from = {"language"};
            int[] views = {R.id.language};

            SimpleAdapter adapter = new SimpleAdapter(fragmentActivity, aList, R.layout.main_language_listview, from, views) {
                public int getViewTypeCount() {

                    // Returns the row count, or at least 1, and getItemViewType returns the
                    // position, so views are never reused across positions and the icon turned on
                    // for one row cannot reappear on another.
                    return getCount() > 0 ? getCount() : 1;
                }

                @SuppressLint("InflateParams")
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);

                    TextView iconTextView = v.findViewById(R.id.icon);

                    utils.initFontAwesomeIcon(iconTextView);

                    // Visibility is only ever switched on here; every other row keeps the icon
                    // state its layout gives it.
                    if (keys.get(position).equals(utils.getPreferencesValue("language"))) {
                        iconTextView.setVisibility(View.VISIBLE);
                    }

                    return v;
                }

                @Override
                public int getItemViewType(int position) {
                    return position;
                }
            };

            listView.setAdapter(adapter);

            listView.setOnItemClickListener(new ListView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Tapping the language already in use sends nothing.
                    if (!keys.get(position).equals(utils.getPreferencesValue("language")))
                        changeLanguage(keys.get(position));
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Builds the body before blockLayout, so a JSON error leaves the layout unblocked. Any result
     * other than "204", and any failure, only unblocks the layout and keeps the old language; on
     * "204" the clusters are reloaded through getClusterAll before the language is stored and the
     * app restarted.
     */
    public void changeLanguage(final String language) {
        try {
            JSONObject postJSON = new JSONObject();
            postJSON.put("language", language);

            utils.blockLayout();

            String strUrl = "user/" + utils.getPreferencesValue("id") + "/changelanguage";

            GlobalAsyncTask task = new GlobalAsyncTask(fragmentActivity, new OnEventListener<String>() {

                @Override
                public void onSuccess(String result) {
                    utils.unblockLayout();
                    if (result.equals("204")) {
                        utils.getClusterAll(null);

                        utils.changeLanguage(language);

                        restartApp();
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    utils.unblockLayout();
                }
            }, strUrl, "PATCH", postJSON.toString());
            task.execute();
        } catch (Exception e) {

        }
    }

    /**
     * Relaunches the activity with the intent that started it. NO_ANIMATION on the new launch and
     * overridePendingTransition(0, 0) on the finish suppress both transitions, so the switch looks
     * like an in-place reload in the new language.
     */
    private void restartApp() {
        Intent intent = fragmentActivity.getIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        fragmentActivity.finish();
        fragmentActivity.overridePendingTransition(0, 0);
        startActivity(intent);
    }
}
