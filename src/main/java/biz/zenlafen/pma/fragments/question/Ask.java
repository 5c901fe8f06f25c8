/*
 * Lets the user choose who receives a question and then sends it. The question id arrives in the
 * fragment arguments. The recipients live in two parallel lists: pList holds the rows shown and
 * selectedUserIds holds the ids sent. handlePersonList fills both lists, and the row delete icons,
 * clearSelection and the mode buttons empty them. Rows come from the current user, from people
 * picked through SearchActivity and handed back in the TempList preferences on resume, or from
 * direct reports and managers fetched from the server, while all-organization mode shows only a
 * count. The activity's send button goes through checkFeedback and a confirmation dialog to
 * askFeedback, which posts the selection and swaps in the Result fragment.
 */
package biz.zenlafen.pma.fragments.question;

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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import biz.zenlafen.pma.QuestionActivity;
import biz.zenlafen.pma.R;
import biz.zenlafen.pma.SearchActivity;
import biz.zenlafen.pma.core.GlobalAsyncTask;
import biz.zenlafen.pma.core.OnEventListener;
import biz.zenlafen.pma.core.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Ask extends Fragment {

    Utils utils;
    ViewGroup fragmentView;
    /**
     * Parsed from the "id" preference in onCreateView and compared against row ids to hide the
     * current user's label.
     */
    Integer currentUserId;
    FragmentActivity fragmentActivity;
    /**
     * Preferences through which a pending pick arrives; onResume reads them and clearTempList
     * wipes them once the pick is shown or found to be a duplicate.
     */
    SharedPreferences tempList;
    /**
     * Row data for the adapter; index i here matches index i of selectedUserIds, so every add or
     * remove must touch both lists at the same position.
     */
    java.util.List<HashMap<String, String>> pList = new ArrayList<>();
    /**
     * Ids sent as "users" in askFeedback; it holds the current user's id whenever the list was
     * rebuilt from empty.
     */
    ArrayList<Integer> selectedUserIds = new ArrayList<>();
    /**
     * The current user's parent ids from the "parents" preference, passed to utils.getLabel for
     * every added row.
     */
    ArrayList<Integer> userParents;

    TextView allOrg, allOrgInfo;
    ListView listView;
    /**
     * Cached server lists; an empty array means not fetched yet, so the mode buttons request again
     * only while the array is empty.
     */
    JSONArray directUsers, managers;
    SimpleAdapter adapter;
    Bundle extra;
    /**
     * True after the all-organization button is tapped; it skips the minimum-count check and makes
     * askFeedback send department -3.
     */
    Boolean forAllOrg = false;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // fragmentActivity is set in onAttach, which runs before this, so Utils and the activity
        // casts below get a live activity.
        utils = new Utils(fragmentActivity);
        fragmentView = (ViewGroup) inflater.inflate(R.layout.fragment_question_ask, container, false);
        ActionBar actionBar = ((AppCompatActivity) fragmentActivity).getSupportActionBar();
        utils.addDefaultActionBar(actionBar, getString(R.string.ask_question), R.color.colorPrimary);
        tempList = fragmentActivity.getSharedPreferences("TempList", Context.MODE_PRIVATE);
        // Throws NumberFormatException if the "id" preference is missing or not numeric.
        currentUserId = Integer.parseInt(utils.getPreferencesValue("id"));
        ((QuestionActivity) fragmentActivity).showBackButton(true);
        ((QuestionActivity) fragmentActivity).showSendlayout(true);
        initLayout();
        return fragmentView;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            fragmentActivity = (FragmentActivity) context;
        }
        // Holds the question "id" that askFeedback sends as question_id; List's Ask option puts it
        // there.
        extra = getArguments();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        fragmentActivity = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A "name" key marks a pending pick; the id falls back to 0 when absent.
        if (tempList.contains("name")) {
            try {
                // A person already in the selection is not added twice.
                if (!selectedUserIds.contains(tempList.getInt("id", 0))) {
                    JSONObject user = new JSONObject();
                    user.put("id", tempList.getInt("id", 0));
                    user.put("name", tempList.getString("name", ""));
                    // An empty or malformed "parents" string makes the JSONArray constructor
                    // throw, so the person is skipped, and because clearTempList is not reached
                    // the pick stays stored for the next resume.
                    user.put("parents", new JSONArray(tempList.getString("parents", "")));

                    JSONArray users = new JSONArray();
                    users.put(user);
                    // handlePersonList appends to the current rows and clears TempList once it
                    // succeeds.
                    handlePersonList(users);
                } else {
                    // The duplicate pick is discarded so it does not come back on the next resume.
                    clearTempList();
                }
            } catch (Exception e) {
                Log.d("exp", e.toString());
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void initLayout() {
        listView = fragmentView.findViewById(R.id.listView);
        ((QuestionActivity) fragmentActivity).getSendButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkFeedback();
            }
        });
        initPersonList();
    }

    private void initPersonList() {
        try {
            userParents = new ArrayList<>();
            directUsers = new JSONArray();
            managers = new JSONArray();
            // The "parents" preference must hold a JSON array string; otherwise everything after
            // this line, including the footer and the mode buttons, is skipped.
            JSONArray parents = new JSONArray(utils.getPreferencesValue("parents"));
            if (parents.length() > 0) {
                for (int i = 0; i < parents.length(); i++) {
                    userParents.add(parents.getInt(i));
                }
            }

            // An empty array still seeds the list with the current user's row, since pList is
            // empty at this point.
            handlePersonList(new JSONArray());

            LayoutInflater inflater = fragmentActivity.getLayoutInflater();
            LinearLayout footerLayout = (LinearLayout) inflater.inflate(R.layout.single_texview, null);
            TextView plus = footerLayout.findViewById(R.id.textView);
            utils.initFontAwesomeIconAll(footerLayout);
            plus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens SearchActivity for users; onResume handles the pick it leaves in
                    // TempList.
                    Intent addPersonIntent = new Intent(fragmentActivity, SearchActivity.class);
                    addPersonIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    addPersonIntent.putExtra("type", "user");
                    fragmentActivity.startActivity(addPersonIntent);
                }
            });
            listView.addFooterView(footerLayout);

            allOrg = fragmentView.findViewById(R.id.allOrg);
            allOrgInfo = fragmentView.findViewById(R.id.allOrgInfo);

            allOrg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listView.setVisibility(View.GONE);
                    allOrgInfo.setVisibility(View.VISIBLE);
                    // The count request is asynchronous, so forAllOrg and the cleared selection
                    // are set before the reply arrives; onSuccess then styles the button and shows
                    // the count.
                    getUserList("all/count");
                    forAllOrg = true;
                    // With the selection empty, askFeedback sends no user ids in this mode.
                    clearSelection();
                }
            });

            TextView directReporters = fragmentView.findViewById(R.id.directReporters);
            directReporters.setText("+ " + directReporters.getText());
            directReporters.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listView.setVisibility(View.VISIBLE);
                    allOrgInfo.setVisibility(View.GONE);
                    forAllOrg = false;
                    // Restores the all-organization button to its unselected look.
                    allOrg.setBackground(getResources().getDrawable(R.drawable.black_outline_r50));
                    allOrg.setTextColor(getResources().getColor(R.color.gray));

                    // Fetches only once and later redraws the cached array; because clearSelection
                    // empties pList, handlePersonList puts the current user back on top.
                    if (directUsers.length() == 0) {
                        getUserList("direct?wm=true");
                    } else {
                        clearSelection();
                        handlePersonList(directUsers);
                    }
                }
            });

            TextView onlyManagers = fragmentView.findViewById(R.id.onlyManagers);
            onlyManagers.setText("+ " + getString(R.string.all_organization) + "(" + getString(R.string.only_managers) + ")");
            onlyManagers.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listView.setVisibility(View.VISIBLE);
                    allOrgInfo.setVisibility(View.GONE);
                    forAllOrg = false;
                    allOrg.setBackground(getResources().getDrawable(R.drawable.black_outline_r50));
                    allOrg.setTextColor(getResources().getColor(R.color.gray));

                    // Uses the same caching as direct reports, with the managers array and the
                    // "manager" path.
                    if (managers.length() == 0) {
                        getUserList("manager");
                    } else {
                        clearSelection();
                        handlePersonList(managers);
                    }
                }
            });
        } catch (Exception e) {
            Log.d("exp1", e.toString());
        }
    }

    /**
     * Appends the given users to the selection and rebuilds the adapter over the whole of pList.
     * Each user object supplies "name", "id" and "parents", and missing fields fall back to the
     * opt defaults (empty name, id 0). TempList is cleared only at the end, so a pending pick is
     * consumed only once it is shown.
     */
    private void handlePersonList(JSONArray users) {
        try {
            // The current user always heads the list
            if (pList.size() == 0) {
                HashMap<String, String> person = new HashMap<>();
                person.put("name", utils.getPreferencesValue("name"));
                person.put("label", "");
                pList.add(person);
                selectedUserIds.add(Integer.parseInt(utils.getPreferencesValue("id")));
            }

            for (int i = 0; i < users.length(); i++) {
                JSONObject user = users.getJSONObject(i);
                HashMap<String, String> person = new HashMap<>();
                person.put("name", user.optString("name"));
                // The label comes from utils.getLabel, given the user's parents and id,
                // userParents and the current user's id.
                person.put("label", utils.getLabel(user.optJSONArray("parents"), user.optInt("id"),
                        userParents, Integer.parseInt(utils.getPreferencesValue("id")), false));
                pList.add(person);
                selectedUserIds.add(user.optInt("id"));
            }
            String[] from = {"name", "label"};
            int[] to = {R.id.name, R.id.label};

            // A new adapter is built on every call; its overrides read pList and selectedUserIds
            // live, so later removals show up through notifyDataSetChanged.
            adapter = new SimpleAdapter(getActivity(), pList, R.layout.newfeedback_person_listview, from, to) {
                // One view type per row, so row views are never recycled
                @Override
                public int getViewTypeCount() {
                    return getCount() > 0 ? getCount() : 1;
                }

                @Override
                public int getItemViewType(int position) {
                    return position;
                }

                @Override
                public View getView(final int position, View convertView, ViewGroup parent) {

                    View view = super.getView(position, convertView, parent);

                    TextView icon = view.findViewById(R.id.icon);
                    utils.initFontAwesomeIcon(icon);
                    icon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Both lists are trimmed by index so they stay aligned;
                            // selectedUserIds.remove(int) drops the element at that position, not
                            // a matching value. Every row, including the current user's, gets this
                            // delete action.
                            pList.remove(position);
                            selectedUserIds.remove(position);
                            adapter.notifyDataSetChanged();
                        }
                    });

                    TextView label = view.findViewById(R.id.label);
                    // Hides the label on the current user's row and shows it on all others.
                    if (selectedUserIds.get(position).equals(currentUserId)) {
                        label.setVisibility(View.INVISIBLE);
                    } else {
                        label.setVisibility(View.VISIBLE);
                    }

                    return view;
                }
            };
            listView.setAdapter(adapter);
            clearTempList();
        } catch (Exception e) {
            Log.d("exp2", e.toString());
        }
    }

    /**
     * Fetches people from "user/{currentUserId}/people/" plus the path and shows them. "all/count"
     * returns an object whose "count" fills allOrgInfo, while "manager" and the direct path return
     * arrays stored in managers or directUsers. The layout stays blocked until one of the
     * callbacks runs.
     */
    private void getUserList(final String path) {
        try {
            utils.blockLayout();
            GlobalAsyncTask task = new GlobalAsyncTask(fragmentActivity,
                    new OnEventListener<String>() {
                        @Override
                        public void onSuccess(String result) {
                            try {
                                utils.unblockLayout();
                                // Clearing first makes the response replace the selection instead
                                // of appending to it. A people list is parsed before, so a body
                                // that is no list keeps the selection.
                                JSONArray people = path.equals("all/count") ? new JSONArray() : new JSONArray(result);
                                clearSelection();
                                if (path.equals("all/count")) {
                                    allOrg.setBackground(getResources().getDrawable(R.drawable.blue_bg_r50_np));
                                    allOrg.setTextColor(getResources().getColor(R.color.white));
                                    JSONObject jsonObject = new JSONObject(result);
                                    allOrgInfo.setText(getString(R.string.all_org_info_msg, jsonObject.optString("count")));
                                } else if (path.equals("manager")) {
                                    managers = people;
                                    handlePersonList(managers);
                                } else {
                                    directUsers = people;
                                    handlePersonList(directUsers);
                                }
                            } catch (Exception e) {
                            }
                        }

                        @Override
                        public void onFailure(Exception e) {
                            // On failure only the block is lifted; the selection and the cached
                            // lists stay as they were.
                            utils.unblockLayout();
                        }
                    }, "user/" + currentUserId + "/people/" + path, "GET", "");
            task.execute();
        } catch (Exception e) {
            utils.unblockLayout();
        }
    }

    /**
     * Empties both parallel lists together so their indexes stay aligned; the adapter is not
     * notified here, and the screen changes on the next handlePersonList.
     */
    private void clearSelection() {
        pList.clear();
        selectedUserIds.clear();
    }

    /**
     * Removes every key, including "name", so onResume does not add the same pick again.
     */
    private void clearTempList() {
        SharedPreferences.Editor tempListEditor = tempList.edit();
        tempListEditor.clear();
        tempListEditor.apply();
    }

    private void checkFeedback() {
        // selectedUserIds normally includes the current user, so fewer than 4 means fewer than 3
        // other people; the current user plus 2 picks gives 3 and shows the limit alert.
        if (!forAllOrg && selectedUserIds.size() < 4) {
            utils.alert("", getString(R.string.user_selection_limit, "3"));
        } else {
            confirmationPopUp();
        }
    }

    private void confirmationPopUp() {
        // Both dialog buttons share this listener; only the positive one sends, and the negative
        // one just closes the dialog.
        DialogInterface.OnClickListener confirm = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        askFeedback();
                        break;
                }
            }
        };
        String title = getString(R.string.will_be_sent);
        AlertDialog.Builder builder = new AlertDialog.Builder(fragmentActivity);
        builder.setTitle(title)
                .setMessage(getString(R.string.do_you_approve))
                .setPositiveButton(getString(R.string.yes), confirm)
                .setNegativeButton(getString(R.string.cancel), confirm)
                .show();
    }

    /**
     * Builds the recipient object and posts it with the question id to "feedback/v2". to_who is
     * put into params as a JSON string rather than a nested object, so the body carries it
     * serialized a second time.
     */
    private void askFeedback() {
        try {
            JSONObject toWho = new JSONObject();

            // Department -3 addresses the whole organization
            if (forAllOrg) {
                toWho.put("departments", new JSONArray().put(-3));
            } else {
                toWho.put("departments", new JSONArray());
            }
            // Emails and locations are always sent as empty arrays.
            toWho.put("emails", new JSONArray());
            toWho.put("locations", new JSONArray());
            // Includes the current user's id when it is present; in all-organization mode the list
            // was cleared and goes out empty.
            toWho.put("users", new JSONArray(selectedUserIds));

            JSONObject params = new JSONObject();
            params.put("type", "default");
            params.put("question_id", extra.getString("id"));
            params.put("to_who", toWho.toString());

            Log.d("params", params.toString());

            utils.blockLayout();
            GlobalAsyncTask task = new GlobalAsyncTask(fragmentActivity,
                    new OnEventListener<String>() {
                        @Override
                        public void onSuccess(String result) {
                            utils.unblockLayout();
                            // The result string is compared with "404" and "400" to detect a
                            // rejected request; any other result counts as sent.
                            if (result.equals("404") || result.equals("400")) {
                                utils.alert("", getString(R.string.error));
                            } else {
                                Result fragment = new Result();
                                utils.replaceFragment(fragment, R.id.questionLayout, false);
                            }
                        }

                        @Override
                        public void onFailure(Exception e) {
                            utils.unblockLayout();
                        }
                    }, "feedback/v2", "POST", params.toString());
            task.execute();
        } catch (Exception e) {
        }
    }
}
