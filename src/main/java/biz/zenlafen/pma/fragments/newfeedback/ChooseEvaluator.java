/*
 * Lets the user choose who a feedback request or a given feedback goes to, then sends it to the
 * server. onCreateView reads the mode from NewFeedbackActivity and the fragment arguments. A
 * corporate request loads a department feedback target; any other mode builds a people list that
 * starts with the user's own row (except when giving) and grows from server lists or from a person
 * left in the TempList preferences when the fragment resumes. The send button checks the selection
 * for the mode, and for a non-corporate ask first asks the server about earlier feedback and
 * highlights those people. It then confirms in a dialog and posts to feedback/v2 or
 * feedback/evaluate. Each request blocks the layout and its callbacks unblock it, and a send the
 * server accepts replaces this fragment with Result.
 */
package biz.zenlafen.pma.fragments.newfeedback;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import biz.zenlafen.pma.NewFeedbackActivity;
import biz.zenlafen.pma.R;
import biz.zenlafen.pma.SearchActivity;
import biz.zenlafen.pma.core.GlobalAsyncTask;
import biz.zenlafen.pma.core.OnEventListener;
import biz.zenlafen.pma.core.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All selection state lives in fields that the click listeners, adapter callbacks and async task
 * callbacks below read and change.
 */
public class ChooseEvaluator extends Fragment {
    /**
     * Mode taken from NewFeedbackActivity and compared against "give", "meeting" and "ask"; most
     * branches test only for give and meeting, so the ask path covers the rest.
     */
    String type = "";
    ViewGroup fragmentView;
    FragmentActivity fragmentActivity;
    FragmentManager fragmentManager;
    Bundle extra;
    Utils utils;
    Boolean selfSelected;
    SimpleAdapter adapter;
    ListView personListView, departmentListView;
    EditText meetingName;
    LinearLayout send;
    SharedPreferences tempList;
    /**
     * Rows of the person list, kept index for index with selectedUserIds: row i shows the person
     * whose id is selectedUserIds[i], so every add, remove and clear touches both lists together.
     */
    List<HashMap<String, String>> pList = new ArrayList<HashMap<String, String>>();
    /**
     * previousUserIds holds the people returned by the earlier-feedback check and drives the pink
     * row colour. selectedDepIds collects ticked department ids, and tempIds marks departments
     * that Choose all should tick when rows are drawn.
     */
    ArrayList<Integer> userParents, selectedUserIds = new ArrayList<>(), previousUserIds = new ArrayList<>(), departmentIds, selectedDepIds = new ArrayList<>(), tempIds;
    /**
     * Server lists kept after the first fetch so the direct and managers buttons can show them
     * again without another request; subDepartments is the last department list loaded.
     */
    JSONArray directUsers, managers, pListUsers, subDepartments;
    /**
     * Department target response stored by handleFeedbackTarget; askFeedback reads its
     * department_ids for a corporate request.
     */
    JSONObject targetObject;
    /**
     * Minimum number of people other than the user for a non-corporate ask, compared in
     * checkFeedback.
     */
    int userSelectionLimit = 3;
    /**
     * Parsed from the id preference and compared with Integer.equals against list ids to find the
     * user's own row.
     */
    Integer currentUserId;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // fragmentActivity is set in onAttach, which the fragment lifecycle runs before
        // onCreateView.
        utils = new Utils(fragmentActivity);
        fragmentView = (ViewGroup) inflater.inflate(R.layout.fragment_newfeedback_choose_evaluator, container, false);
        type = ((NewFeedbackActivity) fragmentActivity).getType();
        extra = getArguments();
        // Private preferences used as a hand-off slot for one person: onResume reads it and
        // clearTempList empties it.
        tempList = fragmentActivity.getSharedPreferences("TempList", Context.MODE_PRIVATE);
        currentUserId = Integer.parseInt(utils.getPreferencesValue("id"));
        // initLayout needs type, extra, utils and the inflated view, so it runs after all of them
        // are set.
        initLayout();
        return fragmentView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity) {
            this.fragmentActivity = (FragmentActivity) context;
        }

        // Kept for the back button, which pops this fragment's back stack.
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
        // A stored name marks a pending person. It is wrapped as a one-element array with id, name
        // and parents, the shape handlePersonList reads, and handlePersonList clears TempList
        // afterwards so the same person is not added again on the next resume. Example: TempList
        // holds id 42 and 42 is not yet selected, so one row is appended; if 42 is already in
        // selectedUserIds the slot is only cleared.
        if (tempList.contains("name")) {
            try {
                if (!selectedUserIds.contains(tempList.getInt("id", 0))) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("id", tempList.getInt("id", 0));
                    jsonObject.put("name", tempList.getString("name", ""));
                    jsonObject.put("parents", new JSONArray(tempList.getString("parents", "")));
                    JSONArray jsonArray = new JSONArray();
                    jsonArray.put(jsonObject);
                    handlePersonList(jsonArray);
                } else {
                    clearTempList();
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void initLayout() {
        TextView back = (TextView) fragmentView.findViewById(R.id.back);
        utils.initFontAwesomeIcon(back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragmentManager.popBackStack();
            }
        });
        TextView close = (TextView) fragmentView.findViewById(R.id.close);
        utils.initFontAwesomeIcon(close);
        TextView next = (TextView) fragmentView.findViewById(R.id.next);
        utils.initFontAwesomeIcon(next);
        TextView createFeedback = (TextView) fragmentView.findViewById(R.id.createFeedback);
        // In give mode the send button reads Save instead.
        if (type.equals("give")) {
            createFeedback.setText(getString(R.string.save));
        }
        send = (LinearLayout) fragmentView.findViewById(R.id.send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkFeedback();
            }
        });
        // Give and meeting hide the predefined options. A meeting also shows the name field that
        // askFeedback reads, and hides back with INVISIBLE so its space stays in the header.
        if (type.equals("give") || type.equals("meeting")) {
            LinearLayout predefinedLayout = (LinearLayout) fragmentView.findViewById(R.id.predefinedLayout);
            predefinedLayout.setVisibility(View.GONE);
            if (type.equals("meeting")) {
                meetingName = (EditText) fragmentView.findViewById(R.id.meetingName);
                meetingName.setVisibility(View.VISIBLE);
                back.setVisibility(View.INVISIBLE);
            }
        }

        // A corporate request targets departments picked by the server, so the person list is
        // never built on that path.
        if (extra.getBoolean("isCorporate", false)) {
            initV2DepartmentLayout();
        } else {
            initPersonList();
        }
    }

    /**
     * Builds the person list for non-corporate modes: seeds the user's own row, adds a footer that
     * opens user search and, for every mode but give, wires the direct and managers buttons.
     * userParents, read from the parents preference, is passed to utils.getLabel for each row
     * label.
     */
    private void initPersonList() {
        try {
            userParents = new ArrayList<Integer>();
            directUsers = new JSONArray();
            managers = new JSONArray();
            pListUsers = new JSONArray();
            final JSONArray parents = new JSONArray(utils.getPreferencesValue("parents"));
            if (parents.length() > 0) {
                for (int i = 0; i < parents.length(); i++) {
                    userParents.add(parents.getInt(i));
                }
            }
            personListView = (ListView) fragmentView.findViewById(R.id.personListView);
            // An empty array only seeds the self row (skipped in give mode) and sets the adapter
            // on the list.
            handlePersonList(new JSONArray());
            LayoutInflater layoutInflater = fragmentActivity.getLayoutInflater();
            LinearLayout footerView = (LinearLayout) layoutInflater.inflate(R.layout.single_texview, null);
            TextView footerViewTextView = (TextView) footerView.findViewById(R.id.textView);
            utils.initFontAwesomeIconAll(footerView);
            // Opens SearchActivity for users as a new task; when the fragment resumes it takes any
            // person waiting in TempList.
            footerViewTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent goToSearch = new Intent(fragmentActivity, SearchActivity.class);
                    goToSearch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    goToSearch.putExtra("type", "user");
                    fragmentActivity.startActivity(goToSearch);
                }
            });
            personListView.addFooterView(footerView);
            if (!type.equals("give")) {
                final TextView direct = (TextView) fragmentView.findViewById(R.id.directReporters);
                direct.setText("+ " + direct.getText());
                direct.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The first click fetches direct?wm=true, which getUserList caches in
                        // directUsers. Later clicks replace the selection with the cached list,
                        // and handlePersonList puts the self row back first.
                        if (directUsers.length() == 0) {
                            getUserList("direct?wm=true");
                        } else {
                            clearSelection();
                            handlePersonList(directUsers);
                        }
                    }
                });
                // The local TextView shadows the managers field, so the cached JSONArray is
                // reached through ChooseEvaluator.this.managers.
                final TextView managers = (TextView) fragmentView.findViewById(R.id.onlyManagers);
                managers.setText("+ " + getString(R.string.all_organization) + "(" + getString(R.string.only_managers) + ")");
                managers.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ChooseEvaluator.this.managers.length() == 0) {
                            getUserList("manager");
                        } else {
                            clearSelection();
                            handlePersonList(ChooseEvaluator.this.managers);
                        }
                    }
                });

                // Without the power-employee flag the direct button is relabelled as peers and the
                // managers button disappears; the request behind the direct button is still
                // direct?wm=true.
                if (!utils.getPreferencesBoolValue("is_power_employee")) {
                    direct.setText("+ " + getString(R.string.peers));
                    managers.setVisibility(View.GONE);
                }

                // Ask mode preloads the om=true direct list, which is not cached in any field. A
                // meeting starts with only the user's own row.
                if (!type.equals("meeting")) {
                    getUserList("direct?om=true");
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Appends people to pList and selectedUserIds and builds a new adapter over the whole list.
     * When the list is empty and the mode is not give, the user's row (name, empty label) goes
     * first, so after clearSelection the self row comes back as row 0. Each other label comes from
     * utils.getLabel with the person's parents and id and the user's parents and id. Duplicates
     * are not filtered here; onResume checks before calling. It ends by clearing TempList.
     */
    private void handlePersonList(JSONArray people) {
        try {
            if (this.pList.size() == 0 && !type.equals("give")) {
                HashMap<String, String> user = new HashMap<>();
                user.put("name", utils.getPreferencesValue("name"));
                user.put("label", "");
                this.pList.add(user);
                this.selectedUserIds.add(Integer.parseInt(utils.getPreferencesValue("id")));
            }
            for (int i = 0; i < people.length(); i++) {
                JSONObject jPerson = people.getJSONObject(i);
                HashMap<String, String> user = new HashMap<>();
                user.put("name", jPerson.optString("name"));
                user.put("label", utils.getLabel(jPerson.optJSONArray("parents"), jPerson.optInt("id"), userParents, Integer.parseInt(utils.getPreferencesValue("id")), false));
                this.pList.add(user);
                selectedUserIds.add(jPerson.optInt("id"));
            }
            String[] from = {"name", "label"};
            int[] to = {R.id.name, R.id.label};
            // A new SimpleAdapter is made on every call over the same pList and replaces the one
            // on the ListView; checkFeedbackPrevious later notifies whichever adapter is current.
            adapter = new SimpleAdapter(getActivity(), this.pList, R.layout.newfeedback_person_listview, from, to) {
                // Giving each position its own view type means a recycled row is only handed back
                // for the same position, so listeners and colours set in getView stay with their
                // row.
                @Override
                public int getViewTypeCount() {
                    return getCount() > 0 ? getCount() : 1;
                }

                @Override
                public int getItemViewType(int position) {
                    return position;
                }

                public View getView(final int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    LinearLayout parentLayout = (LinearLayout) view.findViewById(R.id.parentLayout);
                    // People returned by the earlier-feedback check are tinted light pink and all
                    // others white. The colour is set on every bind, so it follows previousUserIds
                    // after notifyDataSetChanged.
                    if (previousUserIds.indexOf(selectedUserIds.get(position)) > -1) {
                        parentLayout.setBackgroundColor(getResources().getColor(R.color.light_pink));
                    } else {
                        parentLayout.setBackgroundColor(getResources().getColor(R.color.white));
                    }
                    TextView icon = (TextView) view.findViewById(R.id.icon);
                    utils.initFontAwesomeIcon(icon);
                    // The int position makes ArrayList.remove(int) drop that index from both
                    // parallel lists. Example: rows [self, A, B]; tapping B's icon at position 2
                    // removes B's row and B's id.
                    icon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            pList.remove(position);
                            selectedUserIds.remove(position);
                            adapter.notifyDataSetChanged();
                        }
                    });

                    // In a meeting the user's own row cannot be removed, so the user always counts
                    // toward checkFeedback's meeting minimum.
                    if (type.equals("meeting") && selectedUserIds.get(position).equals(currentUserId)) {
                        icon.setVisibility(View.INVISIBLE);
                    }
                    TextView label = (TextView) view.findViewById(R.id.label);
                    // Labels show only outside give and meeting, and never on the user's own row;
                    // the else branch sets VISIBLE again because a row can be bound more than
                    // once.
                    if (type.equals("give") || type.equals("meeting")) {
                        label.setVisibility(View.INVISIBLE);
                    }
                    if (selectedUserIds.get(position).equals(currentUserId)) { // hide label for self
                        label.setVisibility(View.INVISIBLE);
                    } else if (!type.equals("give") && !type.equals("meeting")) {
                        label.setVisibility(View.VISIBLE);
                    }

                    return view;
                }
            };
            personListView.setAdapter(adapter);
            clearTempList();
        } catch (Exception e) {

        }
    }

    /**
     * Loads people from user/<currentUserId>/people/<path>, where path may carry a query string.
     * Only the manager and direct?wm=true results are kept in fields for the buttons; any other
     * path, such as the om=true preload, is shown without being stored.
     */
    private void getUserList(final String path) {
        try {
            utils.blockLayout();
            GlobalAsyncTask globalAsyncTask = new GlobalAsyncTask(fragmentActivity, new OnEventListener<String>() {
                @Override
                public void onSuccess(String object) {
                    try {
                        utils.unblockLayout();
                        // The old selection is cleared once the response has parsed, so the
                        // fetched list replaces it and a body that is no list keeps it. The self
                        // row is then re-added by handlePersonList.
                        JSONArray people = new JSONArray(object);
                        clearSelection();
                        if (path.equals("manager")) {
                            managers = people;
                            handlePersonList(managers);
                        } else if (path.equals("direct?wm=true")) {
                            directUsers = people;
                            handlePersonList(directUsers);
                        } else handlePersonList(people);
                    } catch (Exception e) {

                    }
                }

                @Override
                public void onFailure(Exception e) {
                    utils.unblockLayout();
                }
            }, "user/" + currentUserId + "/people/" + path, "GET", "");
            globalAsyncTask.execute();
        } catch (Exception e) {
            // Unblocks here so a task that fails to be built or started does not leave the screen
            // blocked.
            utils.unblockLayout();
        }
    }

    /**
     * Empties both parallel lists together so their indexes stay aligned.
     */
    private void clearSelection() {
        pList.clear();
        selectedUserIds.clear();
    }

    /**
     * Corporate path: hides the person picker and, only when the user has a department name, posts
     * the chosen cluster ids to the department's feedback/target endpoint. cluster_ids goes as a
     * JSON array turned into a string inside the JSON body. Without a department name nothing
     * loads and targetObject stays null.
     */
    private void initV2DepartmentLayout() {
        RelativeLayout personLayout = (RelativeLayout) fragmentView.findViewById(R.id.personLayout);
        personLayout.setVisibility(View.GONE);
        if (!utils.getPreferencesValue("department_name").equals("")) {
            try {
                //get department's feedback target and skipped departments contents
                utils.blockLayout();

                JSONObject postData = new JSONObject();
                postData.put("cluster_ids", new JSONArray(extra.getIntegerArrayList("clusterIds")).toString());

                GlobalAsyncTask globalAsyncTask = new GlobalAsyncTask(fragmentActivity, new OnEventListener<String>() {
                    @Override
                    public void onSuccess(String object) {
                        // The callback string "404" is treated as an error; any other body is
                        // parsed as the target. The layout is unblocked after either branch.
                        if (!object.equals("404")) {
                            handleFeedbackTarget(object);
                        } else {
                            utils.alert("", getString(R.string.error));
                        }
                        utils.unblockLayout();
                    }

                    @Override
                    public void onFailure(Exception e) {
                        utils.unblockLayout();
                    }
                }, "department/" + utils.getPreferencesValue("department_id") + "/feedback/target", "POST", postData.toString());
                globalAsyncTask.execute();
            } catch (Exception e) {
                utils.unblockLayout();
            }
        }
    }

    /**
     * Shows the department target panel from the response. target_count fills text1,
     * skipped_dep_count fills text2, and when departments were skipped while more than one cluster
     * is chosen, text3 shows the wrong-param message. Example: target_count 5, skipped_dep_count 2
     * and clusters [1, 4] show all three lines; target_count 0 hides send. The parsed object is
     * kept for askFeedback.
     */
    private void handleFeedbackTarget(String object) {
        LinearLayout departmentLayoutV2 = (LinearLayout) fragmentView.findViewById(R.id.departmentLayoutV2);
        departmentLayoutV2.setVisibility(View.VISIBLE);
        TextView text1 = (TextView) fragmentView.findViewById(R.id.text1);
        TextView text2 = (TextView) fragmentView.findViewById(R.id.text2);
        TextView text3 = (TextView) fragmentView.findViewById(R.id.text3);
        try {
            targetObject = new JSONObject(object);
            if (targetObject.getInt("target_count") > 0) {
                text1.setText(getString(R.string.department_feedback_target, targetObject.getString("target_count")));
            } else {
                // With no target the send button is hidden. A failed target request leaves it
                // shown, and askFeedback then shows the error alert.
                send.setVisibility(View.INVISIBLE);
                text1.setText(getString(R.string.department_feedback_no_target));
            }
            if (targetObject.getInt("skipped_dep_count") > 0) {
                text2.setText(getString(R.string.department_feedback_target_skipped, targetObject.getString("skipped_dep_count")));
                if (new JSONArray(extra.getIntegerArrayList("clusterIds")).length() > 1) {
                    text3.setText(getString(R.string.department_feedback_target_wrong_param));
                    text3.setVisibility(View.VISIBLE);
                }
            } else {
                text2.setVisibility(View.GONE);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Builds a tickable department list: the user's own department as a checkbox plus its
     * sub-departments from the server. Ticking adds and unticking removes ids in selectedDepIds,
     * which a non-corporate askFeedback sends as departments.
     */
    private void initDepartmentList() {
        RelativeLayout personLayout = (RelativeLayout) fragmentView.findViewById(R.id.personLayout);
        final LinearLayout departmentLayout = (LinearLayout) fragmentView.findViewById(R.id.departmentLayout);
        departmentListView = (ListView) fragmentView.findViewById(R.id.departmentListView);
        personLayout.setVisibility(View.GONE);
        if (!utils.getPreferencesValue("department_name").equals("")) {
            final Integer currentDepartmentId = Integer.parseInt(utils.getPreferencesValue("department_id"));
            departmentLayout.setVisibility(View.VISIBLE);
            TextView selfDepartment = (TextView) fragmentView.findViewById(R.id.selfDepartment);
            selfDepartment.setText(utils.getPreferencesValue("department_name"));
            final CheckBox selfCheck = (CheckBox) fragmentView.findViewById(R.id.selfCheck);
            selfCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        selectedDepIds.add(currentDepartmentId);
                    } else {
                        // currentDepartmentId is an Integer, so remove(Object) drops that value
                        // rather than the element at that index.
                        selectedDepIds.remove(currentDepartmentId);
                    }
                }
            });
            // Choose all ticks the user's own department, whose listener records it, and adds
            // every sub-department id to tempIds. notifyDataSetChanged then rebinds the rows, and
            // getView ticks each row whose id is in tempIds. subDepartments and tempIds are set by
            // handleDepartmentList, so the list must have loaded first.
            TextView chooseAll = (TextView) fragmentView.findViewById(R.id.chooseAll);
            chooseAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (!selectedDepIds.contains(currentDepartmentId)) {
                            selfCheck.setChecked(true);
                        }
                        for (int i = 0; i < subDepartments.length(); i++) {
                            JSONObject item = subDepartments.getJSONObject(i);
                            tempIds.add(item.optInt("id"));
                        }
                        adapter.notifyDataSetChanged();
                    } catch (Exception e) {

                    }
                }
            });
            getSubDepartments();
        }
    }

    /**
     * Fetches department/<id>/subs. On success the body goes to handleDepartmentList, which
     * unblocks the layout itself.
     */
    private void getSubDepartments() {
        try {
            utils.blockLayout();
            GlobalAsyncTask globalAsyncTask = new GlobalAsyncTask(fragmentActivity, new OnEventListener<String>() {
                @Override
                public void onSuccess(String object) {
                    handleDepartmentList(object);
                }

                @Override
                public void onFailure(Exception e) {
                    utils.unblockLayout();
                }
            }, "department/" + utils.getPreferencesValue("department_id") + "/subs", "GET", "");
            globalAsyncTask.execute();
        } catch (Exception e) {
            utils.unblockLayout();
        }
    }

    /**
     * Parses the sub-department array into rows of names plus a parallel departmentIds list,
     * resets tempIds and installs a new adapter. An empty array shows nothing new. The layout is
     * unblocked after the try in every case, including a body that fails to parse.
     */
    private void handleDepartmentList(String object) {
        try {
            subDepartments = new JSONArray(object);
            if (subDepartments.length() > 0) {
                List<HashMap<String, String>> depList = new ArrayList<>();
                departmentIds = new ArrayList<>();
                tempIds = new ArrayList<>();
                for (int i = 0; i < subDepartments.length(); i++) {
                    JSONObject subDepartment = subDepartments.getJSONObject(i);
                    HashMap<String, String> department = new HashMap<>();
                    department.put("departmentName", subDepartment.optString("name"));
                    depList.add(department);
                    departmentIds.add(subDepartment.optInt("id"));
                }
                String[] from = {"departmentName"};
                int[] to = {R.id.departmentName};

                adapter = new SimpleAdapter(getActivity(), depList, R.layout.newfeedback_department_listview, from, to) {
                    @Override
                    public int getViewTypeCount() {
                        return getCount() > 0 ? getCount() : 1;
                    }

                    @Override
                    public int getItemViewType(int position) {
                        return position;
                    }

                    public View getView(final int position, View convertView, ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);
                        CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);
                        // The listener is set before setChecked, so ticking a row from tempIds
                        // also adds its id to selectedDepIds. departmentIds.get returns an
                        // Integer, so remove drops that value.
                        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                if (isChecked) {
                                    selectedDepIds.add(departmentIds.get(position));
                                } else {
                                    selectedDepIds.remove(departmentIds.get(position));
                                }
                            }
                        });
                        if (tempIds.contains(departmentIds.get(position))) {
                            checkBox.setChecked(true);
                        }
                        return view;
                    }
                };
                departmentListView.setAdapter(adapter);
                departmentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    }
                });
            }
        } catch (Exception e) {

        }
        utils.unblockLayout();
    }

    /**
     * Checks the selection for the mode before any send; otherUserCount leaves out the user's own
     * row. A meeting needs three rows including the user, so the alert asks for 2 (self plus A
     * gives size 2 and the alert). A non-corporate ask needs userSelectionLimit (3) others: self,
     * A and B give 2 and the alert, while self, A, B and C go to the earlier-feedback check. Give
     * needs one person. Any other case, such as a corporate ask, goes straight to confirmation.
     */
    private void checkFeedback() {
        selfSelected = selectedUserIds.indexOf(currentUserId) > -1;
        int otherUserCount = selectedUserIds.size();
        if (selfSelected) {
            otherUserCount--;
        }
        if (type.equals("meeting") && selectedUserIds.size() < 3) {
            utils.alert("", getString(R.string.user_selection_limit, "2"));
        } else if (type.equals("ask") && !extra.getBoolean("isCorporate") && otherUserCount < userSelectionLimit) {
            utils.alert("", getString(R.string.user_selection_limit, "3"));
        } else if (type.equals("ask") && !extra.getBoolean("isCorporate") && otherUserCount >= userSelectionLimit) {
            checkFeedbackPrevious();
        } else if (type.equals("give") && selectedUserIds.size() == 0) {
            utils.alert("", getString(R.string.user_selection_limit, "1"));
        } else {
            confirmationPopUp();
        }
    }

    /**
     * Posts the clusters, all selected ids and the user's id to feedback/check/previous. "204"
     * opens the confirmation, and "404" or "400" shows an error. Any other body is read as an
     * array of users whose ids replace previousUserIds; their rows turn pink after
     * notifyDataSetChanged and the user is alerted, but nothing is sent. Example: body [{"id":7}]
     * tints person 7's row.
     */
    private void checkFeedbackPrevious() {
        try {
            utils.blockLayout();

            JSONObject postData = new JSONObject();
            postData.put("cluster_ids", new JSONArray(extra.getIntegerArrayList("clusterIds")).toString());
            postData.put("user_ids", new JSONArray(selectedUserIds).toString());
            postData.put("evaluated_person_id", currentUserId);

            GlobalAsyncTask globalAsyncTask = new GlobalAsyncTask(fragmentActivity, new OnEventListener<String>() {
                @Override
                public void onSuccess(String object) {
                    utils.unblockLayout();
                    if (object.equals("204")) {
                        confirmationPopUp();
                    } else if (object.equals("404") || object.equals("400")) {
                        utils.alert("", getString(R.string.error));
                    } else {
                        try {
                            // The list is replaced before parsing, so a body that fails to parse
                            // clears the highlight while the alert is still shown.
                            previousUserIds = new ArrayList<>();
                            JSONArray jsonArray = new JSONArray(object);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jUser = jsonArray.getJSONObject(i);
                                previousUserIds.add(jUser.optInt("id"));
                            }
                        } catch (Exception e) {

                        }
                        utils.alert("", getString(R.string.new_personal_feedback_check_previous));
                        adapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    utils.unblockLayout();
                }
            }, "feedback/check/previous", "POST", postData.toString());
            globalAsyncTask.execute();
        } catch (Exception e) {
            utils.unblockLayout();
        }
    }

    /**
     * Asks for approval before sending. Positive runs askFeedback for every mode except give,
     * which runs giveFeedback; negative just closes. Only non-give modes get the will-be-sent
     * title.
     */
    private void confirmationPopUp() {
        final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        if (!type.equals("give")) {
                            askFeedback();
                        } else {
                            giveFeedback();
                        }
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };

        String willBeSent = getString(R.string.will_be_sent);
        String doYouApprove = getString(R.string.do_you_approve);
        String title = "";
        if (!type.equals("give")) {
            title = willBeSent;
        }
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(fragmentActivity);
        builder.setTitle(title).setMessage(doYouApprove).setPositiveButton(getString(R.string.send), dialogClickListener)
                .setNegativeButton(getString(R.string.cancel), dialogClickListener).show();
    }

    /**
     * Builds the feedback/v2 request. to_who lists the selected ids, the user's included when
     * present, under both users and f360, with empty departments, emails and locations. A meeting
     * sends type meeting, the trimmed name, access_code false and an empty cluster list; other
     * modes send type default and the clusters from the arguments. Departments come from
     * targetObject for a corporate request, else from selectedDepIds. Nested arrays and to_who are
     * sent as JSON strings inside the body.
     */
    private void askFeedback() {
        try {
            JSONObject toWho = new JSONObject();
            toWho.put("departments", new JSONArray());
            toWho.put("emails", new JSONArray());
            toWho.put("locations", new JSONArray());
            toWho.put("users", new JSONArray(selectedUserIds));
            toWho.put("f360", new JSONArray(selectedUserIds));
            JSONObject params = new JSONObject();
            JSONArray clusterIds = new JSONArray();
            String feedbackType = "default";
            if (type.equals("meeting")) {
                feedbackType = "meeting";
                params.put("meeting_name", meetingName.getText().toString().trim());
                params.put("access_code", false);
            } else {
                clusterIds = new JSONArray(extra.getIntegerArrayList("clusterIds"));
            }
            params.put("type", feedbackType);
            params.put("cluster_ids", clusterIds.toString());
            if (extra.getBoolean("isCorporate")) {
                params.put("departments", targetObject.getJSONArray("department_ids").toString());
            } else {
                params.put("departments", new JSONArray(selectedDepIds).toString());
            }
            params.put("evaluated_person_id", currentUserId);
            params.put("type360", 1);
            params.put("question_id", null);
            params.put("to_who", toWho.toString());

            Log.d("params", params.toString());

            utils.blockLayout();
            GlobalAsyncTask globalAsyncTask = new GlobalAsyncTask(fragmentActivity, new OnEventListener<String>() {
                @Override
                public void onSuccess(String object) {
                    utils.unblockLayout();
                    // Only the "404" and "400" callback strings count as failure; any other reply
                    // moves on to Result with an empty description.
                    if (object.equals("404") || object.equals("400")) {
                        utils.alert("", getString(R.string.error));
                    } else gotoResult("");
                }

                @Override
                public void onFailure(Exception e) {
                    utils.unblockLayout();
                }
            }, "feedback/v2", "POST", params.toString());
            globalAsyncTask.execute();
        } catch (Exception e) {
            // e.g. a corporate request whose target was never loaded
            utils.alert("", getString(R.string.error));
        }
    }

    /**
     * Posts the chosen clusters and people to feedback/evaluate. In give mode the list has no self
     * row, so users holds only the picked people. Only "204" leads to Result with the pending
     * message; any other reply just unblocks and stays on this screen.
     */
    private void giveFeedback() {
        try {
            JSONObject params = new JSONObject();
            params.put("cluster_ids", new JSONArray(extra.getIntegerArrayList("clusterIds")).toString());
            params.put("users", new JSONArray(selectedUserIds).toString());
            utils.blockLayout();
            GlobalAsyncTask globalAsyncTask = new GlobalAsyncTask(fragmentActivity, new OnEventListener<String>() {
                @Override
                public void onSuccess(String object) {
                    utils.unblockLayout();
                    if (object.equals("204")) {
                        gotoResult(getString(R.string.go_to_pending_msg));
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    utils.unblockLayout();
                }
            }, "feedback/evaluate", "POST", params.toString());
            globalAsyncTask.execute();
        } catch (Exception e) {

        }
    }

    /**
     * Hands desc to a new Result fragment under the key desc and swaps it into newFeedbackLayout
     * through utils.replaceFragment.
     */
    private void gotoResult(String desc) {
        Bundle bundle = new Bundle();
        bundle.putString("desc", desc);
        Result result = new Result();
        result.setArguments(bundle);
        utils.replaceFragment(result, R.id.newFeedbackLayout, false);
    }

    /**
     * Removes every key in TempList, not only the person fields; apply writes in the background.
     */
    private void clearTempList() {
        SharedPreferences.Editor editor = tempList.edit();
        editor.clear();
        editor.apply();
    }
}
