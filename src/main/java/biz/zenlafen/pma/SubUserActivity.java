/*
 * Lists a user's direct reports, and lets each row open that person's own reports, their report
 * screen or their history. With no extras, or when the extras' userId equals the stored "id"
 * preference, a custom action bar with a search icon is shown; otherwise a plain bar titled with
 * the extras' "name" is used. getUsers GETs user/<id>/subs, keeps the "sub" array in subs and
 * shows it through initList. The search icon opens searchLayout over an emptied list, and
 * submitting three or more characters POSTs to search/sub and shows the results. Cancel restores
 * subs, and each initList call builds a fresh adapter from whatever array it is given.
 */
package biz.zenlafen.pma;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import biz.zenlafen.pma.core.GlobalAsyncTask;
import biz.zenlafen.pma.core.OnEventListener;
import biz.zenlafen.pma.core.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubUserActivity extends AppCompatActivity {
    Utils utils;
    Bundle extra;
    /**
     * The last "sub" array from getUsers. Cancelling a search shows it again without refetching.
     */
    JSONArray subs;
    ListView listView;
    /**
     * searchLayout and searchIcon are assigned only on the custom action bar path.
     */
    LinearLayout searchLayout;
    TextView searchIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sub_user);
        utils = new Utils(this);
        extra = getIntent().getExtras();
        // A user's own list gets the searchable custom bar. Another user's list gets a plain bar
        // with that user's name.
        if (extra == null || extra.getString("userId", "").equals(utils.getPreferencesValue("id"))) {
            initCustomActionBar();
        } else {
            utils.addDefaultActionBar(getSupportActionBar(), extra.getString("name", ""), R.color.colorPrimary);
        }
        initLayout();
    }

    private void initLayout() {
        listView = findViewById(R.id.listView);
        TextView closeIcon = findViewById(R.id.close);
        utils.initFontAwesomeIcon(closeIcon);
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Runs last so listView is assigned before the response reaches initList.
        getUsers();
    }

    private void initCustomActionBar() {
        ActionBar actionBar = getSupportActionBar();
        // Disable the default and enable the custom
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        LayoutInflater inflater = getLayoutInflater();
        // Inflated without a parent, so explicit LayoutParams are set below to make the bar fill
        // the width.
        View customView = inflater.inflate(R.layout.custom_action_bar2, null);
        customView.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        customView.setLayoutParams(lp);
        TextView title = customView.findViewById(R.id.title);
        title.setText(getString(R.string.direct_reports_b));
        searchIcon = customView.findViewById(R.id.rightIcon);
        searchIcon.setText(getString(R.string.fa_search));
        utils.initFontAwesomeIcon(searchIcon);
        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchLayout.setVisibility(View.VISIBLE);
                searchIcon.setVisibility(View.INVISIBLE);
                // Shows an empty list while searching, until a query is submitted.
                initList(new JSONArray());
            }
        });
        actionBar.setElevation(0);
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        actionBar.setCustomView(customView);
        actionBar.setDisplayShowCustomEnabled(true);
        // The search controls are wired only here, so the other action bar path never sets up
        // searchLayout or its listeners.
        initSearchLayout();
    }

    private void initSearchLayout() {
        searchLayout = findViewById(R.id.searchLayout);
        final SearchView searchView = findViewById(R.id.searchView);
        // Expands the field so it is ready to type in; the clearFocus below keeps it from taking
        // focus when the screen opens.
        searchView.setIconified(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                checkSearchField(query);
                // Returning true marks the submit as handled. Because onQueryTextChange does
                // nothing, a search runs only on submit.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return true;
            }
        });
        searchView.clearFocus();
        TextView cancelText = findViewById(R.id.cancelText);
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchLayout.setVisibility(View.GONE);
                searchIcon.setVisibility(View.VISIBLE);
                // Clears the text without submitting it (false), then restores the original list.
                searchView.setQuery("", false);
                initList(subs);
            }
        });
    }

    private void checkSearchField(String query) {
        // "ab" triggers the alert, while "abc" starts a search.
        if (query.length() >= 3) {
            search(query);
        } else {
            utils.alert("", getString(R.string.search_char_limit));
        }
    }

    private void search(String query) {
        try {
            utils.blockLayout();
            JSONObject body = new JSONObject();
            // The request body is {"q": query}.
            body.put("q", query);
            GlobalAsyncTask task = new GlobalAsyncTask(SubUserActivity.this,
                    new OnEventListener<String>() {
                        @Override
                        public void onSuccess(String result) {
                            utils.unblockLayout();
                            // The literal reply "404" is treated as no matches and shows an empty
                            // list. Other replies that fail to parse are swallowed and leave the
                            // list unchanged.
                            if (!result.equals("404")) {
                                try {
                                    initList(new JSONArray(result));
                                } catch (Exception ex) {
                                }
                            } else {
                                initList(new JSONArray());
                            }
                        }

                        @Override
                        public void onFailure(Exception e) {
                            utils.unblockLayout();
                        }
                    }, "search/sub", "POST", body.toString());
            task.execute();
        } catch (Exception ex) {
        }
    }

    private void getUsers() {
        utils.blockLayout();
        GlobalAsyncTask task = new GlobalAsyncTask(SubUserActivity.this,
                new OnEventListener<String>() {
                    @Override
                    public void onSuccess(String result) {
                        utils.unblockLayout();
                        try {
                            JSONObject json = new JSONObject(result);
                            // optJSONArray returns null when "sub" is missing or not an array.
                            // initList then fails inside its try and only logs the error.
                            JSONArray users = json.optJSONArray("sub");
                            subs = users;
                            initList(users);
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        utils.unblockLayout();
                    }
                }, "user/" + (extra == null ? utils.getPreferencesValue("id") : extra.get("userId")) + "/subs", "GET", "");
        task.execute();
    }

    /**
     * rows, ids, names and isManager are filled in the same order, so one position indexes all of
     * them. A missing "id" or "name" makes getString throw, which abandons the whole list and is
     * only logged.
     */
    private void initList(JSONArray users) {

        try {

            List<HashMap<String, String>> rows = new ArrayList<>();
            final ArrayList<String> ids = new ArrayList<>();
            final ArrayList<String> names = new ArrayList<>();
            final ArrayList<Boolean> isManager = new ArrayList<>();

            // Users are read in array order, so rows and the parallel lists line up by index.
            for (int i = 0; i < users.length(); i++) {
                JSONObject user = users.getJSONObject(i);
                HashMap<String, String> row = new HashMap<String, String>();
                row.put("name", user.optString("name"));
                row.put("info", user.optString("department_name"));
                rows.add(row);
                ids.add(user.getString("id"));
                names.add(user.getString("name"));
                // A substring test on the roles text: any roles value containing
                // ROLE_POWER_EMPLOYEE marks the user as a manager.
                if (user.optString("roles").contains("ROLE_POWER_EMPLOYEE")) {
                    isManager.add(true);
                } else {
                    isManager.add(false);
                }
            }


            String[] from = {"name", "info"};
            int[] to = {R.id.name, R.id.info};
            SimpleAdapter adapter = new SimpleAdapter(SubUserActivity.this, rows, R.layout.search_layout, from, to) {
                @Override
                public int getViewTypeCount() {
                    // As in SubReportActivity, there is one view type per row, and at least 1 when
                    // the list is empty.
                    return getCount() > 0 ? getCount() : 1;
                }

                @Override
                public int getItemViewType(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    LinearLayout iconLayout = view.findViewById(R.id.iconLayout);
                    iconLayout.setVisibility(View.VISIBLE);
                    TextView usersIcon = view.findViewById(R.id.users);
                    utils.initFontAwesomeIcon(usersIcon);
                    // Non-managers get an invisible icon, which still keeps its space. Managers
                    // get a link that opens this activity again for that user. Unless the id
                    // matches the stored one, that screen shows the plain bar with the name.
                    if (!isManager.get(position)) {
                        usersIcon.setVisibility(View.INVISIBLE);
                    } else {
                        usersIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(SubUserActivity.this, SubUserActivity.class);
                                // NEW_TASK is required because the start goes through the
                                // application context.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("userId", ids.get(position));
                                intent.putExtra("name", names.get(position));
                                getApplicationContext().startActivity(intent);
                            }
                        });
                    }
                    TextView graphIcon = view.findViewById(R.id.graph);
                    utils.initFontAwesomeIcon(graphIcon);
                    graphIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(SubUserActivity.this, SubReportActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("userId", ids.get(position));
                            intent.putExtra("title", names.get(position));
                            // Type "p" keeps SubReportActivity on the user dashboard URL, because
                            // only "d" switches it to the department one.
                            intent.putExtra("type", "p");
                            getApplicationContext().startActivity(intent);
                        }
                    });
                    TextView historyIcon = view.findViewById(R.id.history);
                    utils.initFontAwesomeIcon(historyIcon);
                    historyIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Opens the history screen for the same user, titled with the same
                            // name as the report screen.
                            Intent intent = new Intent(SubUserActivity.this, SubHistoryActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("userId", ids.get(position));
                            intent.putExtra("title", names.get(position));
                            getApplicationContext().startActivity(intent);
                        }
                    });
                    return view;
                }
            };
            listView.setAdapter(adapter);

        } catch (Exception e) {
            Log.d("exp", e.toString());
        }

    }


}
