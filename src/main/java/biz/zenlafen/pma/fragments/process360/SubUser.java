/*
 * Shows one user's team as a list, and tapping a row opens a report for that team member. onAttach
 * stores the host activity. onCreateView then uses it to build Utils and to read the current user
 * id from Process360Activity, before initLayout sets the title, the back button and the list. The
 * rows come from a JSON array string passed in the arguments under "result". Each tap starts a new
 * Process360Activity in report mode for the chosen user.
 */
package biz.zenlafen.pma.fragments.process360;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import androidx.fragment.app.FragmentManager;

import biz.zenlafen.pma.Process360Activity;
import biz.zenlafen.pma.R;
import biz.zenlafen.pma.core.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubUser extends Fragment {

        Utils utils;
        /**
         * Set in onAttach and cleared in onDetach; onCreateView, initLayout and the click handlers
         * all read it, so they rely on the fragment being attached.
         */
        FragmentActivity fragmentActivity;
        FragmentManager fragmentManager;

        ViewGroup fragmentView;
        Bundle args;

        ListView listView;

        /**
         * Id of the user whose team is shown, taken from the host activity; it decides the action
         * bar title.
         */
        String currentUserId;

        @Override
        public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
            utils = new Utils(fragmentActivity);
            // Generate Layout
            fragmentView = (ViewGroup)layoutInflater.inflate(R.layout.fragment_process360_sub_user, viewGroup, false);
            args = getArguments();
            // The cast assumes the host is a Process360Activity; any other host throws here.
            currentUserId = ((Process360Activity)fragmentActivity).getCurrentUserId();

            // Prepare Layout
            initLayout();

            return fragmentView;
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            if (context instanceof Activity){
                this.fragmentActivity = (FragmentActivity) context;
            }

            this.fragmentManager = getFragmentManager();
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

        private void initLayout(){
            listView = ((ListView) fragmentView.findViewById(R.id.listView));

            // Set action bar title
            String title = getString(R.string.my_team);
            // When the shown user is not the signed-in user (the "id" preference), the title
            // becomes the "name" argument, or an empty string if that argument is missing.
            if(!currentUserId.equals(utils.getPreferencesValue("id"))){
                title = args.getString("name","");
            }

            ActionBar actionBar = ((AppCompatActivity) fragmentActivity).getSupportActionBar();
            utils.addDefaultActionBar(actionBar, title, R.color.green);

            // Bind back button event
            TextView back = (TextView) fragmentView.findViewById(R.id.back);
            utils.initFontAwesomeIcon(back);
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fragmentActivity.onBackPressed();
                }
            });

            initList();
        }

        private void initList(){
            try {
                // If "result" is missing or is not a JSON array, this throws into the catch below
                // and the list gets no adapter.
                JSONArray users = new JSONArray(args.getString("result"));

                Log.d("users",users.toString());

                List<HashMap<String,Object>> data = new ArrayList<HashMap<String, Object>>();
                // These three lists run parallel to data, so one row position picks the same user
                // in each; the click handler depends on that.
                final ArrayList<String> ids = new ArrayList<>();
                final ArrayList<String> names = new ArrayList<>();
                final ArrayList<String> process360Ids = new ArrayList<>();

                for(int i = 0; i < users.length(); i++){
                    JSONObject user = users.getJSONObject(i);
                    HashMap<String,Object> row = new HashMap<String, Object>();
                    row.put("name",user.optString("name"));
                    data.add(row);

                    // Unlike optString above, getString throws on a missing field, so one
                    // incomplete entry ends the loop in the catch and no adapter is set.
                    ids.add(user.getString("id"));
                    names.add(user.getString("name"));
                    process360Ids.add(user.getString("process360_id"));
                }

                String[] from = {"name"};
                int[] to = {R.id.name};

                SimpleAdapter adapter = new SimpleAdapter(fragmentActivity,
                        data,
                        R.layout.search_layout,
                        from, to){
                    // Giving each position its own view type means a row view is only recycled for
                    // the same position; the count never drops below 1 because an adapter must
                    // report at least one type.
                    public int getViewTypeCount() {return this.getCount() > 0?this.getCount():1; }

                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);
                        LinearLayout iconLayout = (LinearLayout) view.findViewById(R.id.iconLayout);
                        // The row layout carries an icon area, and this list hides it on every
                        // row.
                        iconLayout.setVisibility(View.GONE);
                        return view;
                    }

                    public int getItemViewType( int position ) {return position;}
                };

                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The new activity gets the tapped user's ids and name in report mode,
                        // plus the processId from this activity's own intent, so the report stays
                        // on the same process.
                        Intent intent = new Intent(fragmentActivity, Process360Activity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("type", "report");
                        intent.putExtra("process360Id", process360Ids.get(position));
                        intent.putExtra("userId", ids.get(position));
                        intent.putExtra("name", names.get(position));
                        intent.putExtra("processId", fragmentActivity.getIntent().getStringExtra("processId"));
                        fragmentActivity.startActivity(intent);
                    }
                });

            }catch (Exception e){

            }
        }
    }
