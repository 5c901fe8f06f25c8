/*
 * Fills two tabbed lists from one process status request: tab one from the response's "by_me"
 * array and tab two from its "from_others" object. onAttach stores the host activity. onCreateView
 * builds Utils from it, sets the action bar title, reads the starting intent's extras and calls
 * initLayout, which wires the tab switches and the close icon before starting the request.
 * handleStatus parses the response, stores the process status and then builds both tabs. Rows in
 * tab one whose answer date is empty can open EvaluateActivity.
 */
package biz.zenlafen.pma.fragments.process360;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import biz.zenlafen.pma.EvaluateActivity;
import biz.zenlafen.pma.Process360Activity;
import biz.zenlafen.pma.R;
import biz.zenlafen.pma.core.GlobalAsyncTask;
import biz.zenlafen.pma.core.OnEventListener;
import biz.zenlafen.pma.core.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Detail extends Fragment {
    FragmentActivity fragmentActivity;
    ViewGroup fragmentView;
    Utils utils;
    Bundle extra;
    LinearLayout tabLayout1, tabLayout2;
    TextView tab1, tab2;
    /**
     * Set from the response in handleStatus before initTab2 reads it; status 2 hides the progress
     * bar.
     */
    Integer processStatus;
    /**
     * Copied from the host Process360Activity in initTab2 and passed to the role label lookup.
     */
    Boolean mergeProcess = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        utils = new Utils(fragmentActivity);
        fragmentView = (ViewGroup) inflater.inflate(R.layout.fragment_process360_detail, container, false);

        ActionBar bar = ((AppCompatActivity)fragmentActivity).getSupportActionBar();
        // The title is the assessment360 string with any "360° " substring removed, shown with the
        // green color.
        utils.addDefaultActionBar(bar, getString(R.string.assessment360).replace("360° ", ""), R.color.green);

        // Extras of the starting intent; they must be non-null, since getStatusAll reads processId
        // from them.
        extra = fragmentActivity.getIntent().getExtras();

        initLayout();
        return fragmentView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Handle anything that needs to happen onAttach, such as getting a reference to the activity.
        if (context instanceof Activity) {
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

    private void initLayout() {
        tab1 = fragmentView.findViewById(R.id.tab1);
        tab2 = fragmentView.findViewById(R.id.tab2);

        tabLayout1 = fragmentView.findViewById(R.id.tabLayout1);
        tabLayout2 = fragmentView.findViewById(R.id.tabLayout2);

        // The two tab handlers mirror each other: the tapped tab turns green, the other turns
        // gray, and only the tapped tab's content layout stays visible.
        tab1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tab1.setTextColor(fragmentActivity.getResources().getColor(R.color.green));
                tab2.setTextColor(fragmentActivity.getResources().getColor(R.color.gray));
                tabLayout1.setVisibility(View.VISIBLE);
                tabLayout2.setVisibility(View.GONE);
            }
        });

        tab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tab2.setTextColor(fragmentActivity.getResources().getColor(R.color.green));
                tab1.setTextColor(fragmentActivity.getResources().getColor(R.color.gray));
                tabLayout2.setVisibility(View.VISIBLE);
                tabLayout1.setVisibility(View.GONE);
            }
        });

        TextView close = fragmentView.findViewById(R.id.close);
        utils.initFontAwesomeIcon(close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragmentActivity.finish();
            }
        });

        // Called last, so both tab layouts and their listeners exist before a response can arrive.
        getStatusAll();
    }

    private void getStatusAll() {
        // Blocks the layout while the request runs. Both callbacks unblock it, so it is released
        // on success and on failure alike.
        utils.blockLayout();

        new GlobalAsyncTask(fragmentActivity, new OnEventListener<String>() {
            @Override
            public void onSuccess(String result) {
                utils.unblockLayout();
                handleStatus(result);
            }

            @Override
            public void onFailure(Exception e) {
                utils.unblockLayout();
            }
        }, "process/"+extra.getString("processId", "0")+"/status/all", "GET", "").execute();
    }

    private void handleStatus(String response) {
        try {
            JSONObject responseObj = new JSONObject(response);

            // Stored first because initTab2 compares it with 2; a missing key throws here, and
            // then neither tab is filled.
            processStatus = responseObj.getInt("status");

            //by_me
            JSONArray byMe = responseObj.getJSONArray("by_me");
            initTab1(byMe);

            //from_others
            JSONObject fromOthers = responseObj.getJSONObject("from_others");
            initTab2(fromOthers);
        } catch (Exception ex) {

        }
    }

    private void initTab1(final JSONArray records) {
        try {
            final ListView listView = fragmentView.findViewById(R.id.listView1);
            Log.d("byMe", records.toString());

            // Three lists parallel to the records by index, so a row's position picks its name,
            // answer date and answer ID in the click handler.
            final ArrayList<String> names = new ArrayList<String>();
            final ArrayList<String> answerDates = new ArrayList<String>();
            final ArrayList<Integer> answerIds = new ArrayList<Integer>();

            List<Map<String, String>> listItems = new ArrayList<Map<String, String>>();
            for (int i=0; i<records.length(); i++) {
                JSONObject record = records.getJSONObject(i);

                names.add(record.optString("name"));
                answerDates.add(record.optString("answer_date"));
                // optInt yields 0 when "answer_id" is absent, while getString below throws when
                // "name" is absent and ends tab one's setup.
                answerIds.add(record.optInt("answer_id"));

                HashMap<String, String> map = new HashMap<String, String>();
                map.put("name", record.getString("name"));

                listItems.add(map);
            }
            Log.d("byMe", answerDates.toString());

            String[] keys = new String[] { "name" };
            int[] ids = new int[] { R.id.name };

            SimpleAdapter adapter = new SimpleAdapter(getActivity(), listItems,
                    R.layout.process360_evaluated_listview, keys, ids) {

                // One view type per row, e.g. four records give types 0 to 3. A recycled view
                // therefore comes back only to its own position, and the visibility changes made
                // in getView never carry over to another row.
                @Override
                public int getViewTypeCount() {
                    if (getCount() > 0) {
                        return getCount();
                    }
                    return 1;
                }

                @Override
                public int getItemViewType(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);

                    TextView icon = view.findViewById(R.id.icon);
                    utils.initFontAwesomeIcon(icon);

                    TextView evaluateBtn = view.findViewById(R.id.evaluateBtn);
                    // A non-empty answer date marks the row as answered, so the evaluate button is
                    // hidden and the icon kept. An empty date hides the icon and makes the button
                    // open the evaluation screen.
                    if (!answerDates.get(position).equals("")) {
                        evaluateBtn.setVisibility(View.INVISIBLE);
                    } else {
                        icon.setVisibility(View.INVISIBLE);
                        evaluateBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(fragmentActivity, EvaluateActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // The new activity receives the row's answer ID as "id", its name
                                // as "title" and a fixed "type" of 7.
                                intent.putExtra("id", answerIds.get(position));
                                intent.putExtra("title", names.get(position));
                                intent.putExtra("type", 7);
                                fragmentActivity.startActivity(intent);
                            }
                        });
                    }
                    return view;
                }
            };
            listView.setAdapter(adapter);
        } catch (Exception ex) {

        }
    }

    private void initTab2(JSONObject records) {
        try {
            mergeProcess = ((Process360Activity)fragmentActivity).mergeProcess;

            Log.d("fromOthers", records.toString());

            // Status 2 hides the progress bar entirely, and any other status shows it; e.g.
            // progress 40 gives the text "%40 " followed by the completed string, and a bar with
            // layout weight 40.
            if (processStatus == 2) {
                LinearLayout barResult = fragmentView.findViewById(R.id.barResult);
                barResult.setVisibility(View.GONE);
            } else {
                String progress = "%"+records.optInt("progress")+" "+getString(R.string.completed);
                TextView resultText = fragmentView.findViewById(R.id.resultText);
                resultText.setText(progress);

                LinearLayout percentage = fragmentView.findViewById(R.id.percentage);
                // Width 0 with weight progress, so the filled part's share depends on the other
                // weights in its parent layout, while its height fills the parent.
                percentage.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, records.optInt("progress")));
            }

            ListView listView = fragmentView.findViewById(R.id.listView2);

            ArrayList<Integer> parentList = new ArrayList<Integer>();
            // The "parents" preference must hold a JSON array string; otherwise this throws and
            // tab two is not built.
            JSONArray parents = new JSONArray(utils.getPreferencesValue("parents"));
            if (parents.length() > 0) {
                for (int i=0; i<parents.length(); i++) {
                    parentList.add(parents.getInt(i));
                }
            }

            List<Map<String, String>> listItems = new ArrayList<Map<String, String>>();

            for (int i=0; i<records.getJSONArray("users").length(); i++) {
                JSONObject user = records.getJSONArray("users").getJSONObject(i);

                // A user found in no relation keeps the role "ot".
                String role = "ot";

                // For each user, every relation key is scanned in the object's iteration order,
                // and the first key whose ID array contains the user's id becomes the role; e.g.
                // relations {"m":[4,7]} and user id 7 give role "m".
                JSONObject relations = records.optJSONObject("relations");
                Iterator<String> iter = relations.keys();
                while (iter.hasNext()) {
                    String key = iter.next();

                    JSONArray ids = relations.optJSONArray(key);

                    ArrayList<Integer> idList = new ArrayList<Integer>();
                    for (int j=0; j<ids.length(); j++) {
                        idList.add(ids.getInt(j));
                    }

                    // indexOf compares boxed Integers with equals, so matching is by value.
                    if (idList.indexOf(user.getInt("id")) >= 0) {
                        role = key;
                        break;
                    }
                }

                HashMap<String, String> map = new HashMap<String, String>();
                map.put("name", user.getString("name"));
                // The role is shown as a label whose text comes from Utils and also depends on
                // mergeProcess.
                map.put("label", utils.getLabelFromKey360(role, mergeProcess));
                listItems.add(map);
            }

            // Unlike tab one, this list binds both name and label, to R.id.name and R.id.label.
            String[] keys = new String[] { "name", "label" };
            int[] ids = new int[] { R.id.name, R.id.label };

            // One template drawable, tinted green once, from which getView gives each label its
            // own copy.
            Drawable labelBackground = fragmentActivity.getResources().getDrawable(R.drawable.blue_bg_r50);
            labelBackground.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.green), PorterDuff.Mode.SRC_ATOP));

            SimpleAdapter adapter = new SimpleAdapter(getActivity(), listItems,
                    R.layout.newfeedback_person_listview, keys, ids) {

                // Same one-type-per-row scheme as tab one, e.g. three users give types 0 to 2.
                @Override
                public int getViewTypeCount() {
                    if (getCount() > 0) {
                        return getCount();
                    }
                    return 1;
                }

                @Override
                public int getItemViewType(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);

                    TextView icon = view.findViewById(R.id.icon);
                    icon.setVisibility(View.INVISIBLE);

                    TextView label = view.findViewById(R.id.label);
                    // Each label gets its own copy, since a drawable keeps one view's bounds and callback.
                    label.setBackground(labelBackground.getConstantState().newDrawable().mutate());
                    label.getBackground().setColorFilter(labelBackground.getColorFilter());

                    return view;
                }
            };
            listView.setAdapter(adapter);
        } catch (Exception ex) {

        }
    }
}
