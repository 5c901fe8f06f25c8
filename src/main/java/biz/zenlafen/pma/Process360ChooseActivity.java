/*
 * Lets the user pick the assessors for one 360 process: a fixed list of predefined assessors
 * grouped by label, plus a custom list the user adds to and removes from within minimum and
 * maximum limits. Loading runs as a chain. getProcess starts getAssessors and reads the limits,
 * the predefined response is grouped and drawn, and then getAssessorsSelected adds the assessors
 * saved earlier. On each resume a pending pick is read from the "TempList" preferences ("id" and
 * "name") and checked with the server before initCustomList adds it. choose posts the custom ids
 * and closes on success.
 */
package biz.zenlafen.pma;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import biz.zenlafen.pma.core.GlobalAsyncTask;
import biz.zenlafen.pma.core.OnEventListener;
import biz.zenlafen.pma.core.Utils;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class Process360ChooseActivity extends AppCompatActivity {
    Utils utils;
    Bundle extra;
    /**
     * Holds at most one pending pick under "id" and "name". The whole file is cleared once a pick
     * is added, refused locally, or refused by the server.
     */
    SharedPreferences tempList;
    TextView selectionCount;
    LinearLayout preDefinedList, customList;
    /**
     * currentUserId and userId both hold the "id" preference. selectionRemain starts at
     * assessorMaxLimit and drops by one for each custom assessor. A limit of 0 means no limit, so
     * the count is hidden and may go below zero.
     */
    Integer currentUserId, userId, selectionRemain = 0, assessorMaxLimit = 0, assessorMinLimit = 0;
    /**
     * preDefinedIds and selectedUserIds keep a pick from being added twice or from overlapping the
     * predefined list. Only selectedUserIds is sent.
     */
    ArrayList<Integer> userParents, preDefinedIds, selectedUserIds;
    JSONObject process;
    JSONArray selectedAssessors;
    Boolean mergeProcess = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_process360_choose);
        extra = getIntent().getExtras();
        utils = new Utils(this);
        utils.addDefaultActionBar(getSupportActionBar(), getString(R.string.assessors), R.color.green);
        utils.changeStatusBarColor(R.color.green);
        tempList = getApplicationContext().getSharedPreferences("TempList", MODE_PRIVATE);

        handleContent();
    }

    private void handleContent() {
        try {
            userParents = new ArrayList<>();
            preDefinedIds = new ArrayList<>();
            selectedUserIds = new ArrayList<>();
            selectedAssessors = new JSONArray();

            currentUserId = Integer.parseInt(utils.getPreferencesValue("id"));
            JSONArray parents = new JSONArray(utils.getPreferencesValue("parents"));
            if(parents.length() > 0)
                for(int i = 0; i < parents.length(); i++)
                    userParents.add(parents.getInt(i));

            userId = Integer.parseInt(utils.getPreferencesValue("id"));
        } catch(Exception e) {}

        preDefinedList = findViewById(R.id.preDefinedList);
        customList = findViewById(R.id.customList);

        TextView choose = findViewById(R.id.choose);
        utils.initFontAwesomeIcon(choose);
        choose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picking is blocked only when a maximum exists and is used up, for example a
                // maximum of 5 with 5 custom assessors.
                if(assessorMaxLimit > 0 && selectionRemain == 0)
                    utils.alert("", "Seçim hakkınız doldu.");
                else {
                    Intent intent = new Intent(Process360ChooseActivity.this, SearchActivity.class);
                    // The activity is started from the application context, which Android allows
                    // only with FLAG_ACTIVITY_NEW_TASK.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("type", "user");
                    getApplicationContext().startActivity(intent);
                }
            }
        });

        selectionCount = findViewById(R.id.selectionCount);
        Button sendButton = findViewById(R.id.send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For example, a minimum of 3 with 2 custom assessors shows the alert, while a
                // minimum of 0 never blocks. Predefined assessors are not counted.
                if(assessorMinLimit > 0 && selectedUserIds.size() < assessorMinLimit)
                    utils.alert("", getString(R.string.assessor_limit, assessorMinLimit.toString()));
                else
                    choose();
            }
        });

        TextView close = findViewById(R.id.close);
        utils.initFontAwesomeIcon(close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        getProcess();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on first start and on every return to the screen, so a pending pick is handled
        // whenever the screen comes back.
        checkUserAllowed();
    }

    private void getProcess() {
        OnEventListener<String> onEventListener = new OnEventListener<String>() {
            @Override
            public void onSuccess(String response) {
                try {
                    // getAssessors is started before this response is parsed. The limits and
                    // mergeProcess are set later in this same callback.
                    getAssessors();

                    process = new JSONObject(response);
                    JSONObject attributes = process.optJSONObject("attributes");

                    // If attributes is missing, the exception that follows is swallowed and both
                    // limits stay 0.
                    if(attributes.has("parameters") && attributes.optJSONArray("parameters").length() > 0) {
                        JSONArray params = attributes.getJSONArray("parameters");
                        // parameter "103" marks a merged process
                        for(int i = 0; i < params.length(); i++) {
                            if(params.getString(i).equals("103")) {
                                mergeProcess = true;
                                break;
                            }
                        }
                    }

                    assessorMinLimit = attributes.optInt("assessorMin");
                    assessorMaxLimit = attributes.optInt("assessorMax");

                    if(assessorMaxLimit == 0)
                        selectionCount.setVisibility(View.GONE);

                    // The counter starts from the maximum. Saved and newly picked assessors then
                    // count down from it.
                    selectionRemain = assessorMaxLimit;
                    updateRemainText();
                } catch(Exception e) {}
            }

            @Override
            public void onFailure(Exception e) {}
        };

        GlobalAsyncTask task = new GlobalAsyncTask(this, onEventListener, "process360/" + extra.getInt("process360_id", 0) + "/process", "GET", "");
        task.execute();
    }

    private void getAssessors() {
        utils.blockLayout();
        OnEventListener<String> onEventListener = new OnEventListener<String>() {
            @Override
            public void onSuccess(String response) {
                groupPreDefinedAssessors(response);
            }

            @Override
            public void onFailure(Exception e) {
                utils.unblockLayout();
            }
        };

        GlobalAsyncTask task = new GlobalAsyncTask(this, onEventListener, "process360/" + extra.getInt("process360_id", 0) + "/assessors/predefined", "GET", "");
        task.execute();
    }

    /**
     * Sorts the assessors into four arrays by the key getLabelKey360 returns. A key other than the
     * four names makes getJSONArray throw, and the catch only unblocks the layout, so nothing is
     * drawn.
     */
    private void groupPreDefinedAssessors(String response) {
        try {
            JSONObject groups = new JSONObject();
            groups.put("ma", new JSONArray());
            groups.put("su", new JSONArray());
            groups.put("pe", new JSONArray());
            groups.put("ot", new JSONArray());

            JSONArray assessors = new JSONArray(response);
            if(assessors.length() > 0) {
                for(int i = 0; i < assessors.length(); i++) {
                    JSONObject assessor = assessors.getJSONObject(i);
                    // The call uses the userParents and userId that handleContent read from
                    // preferences.
                    String key = utils.getLabelKey360(assessor.optJSONArray("parents"), assessor.getInt("id"), userParents, userId);

                    groups.getJSONArray(key).put(assessor);
                }
            }
            initPreDefinedAssessors(groups);
        } catch(Exception e) {
            utils.unblockLayout();
        }
    }

    /**
     * Inflates one row per predefined assessor, group by group, and hides its icon. Each id is
     * recorded in preDefinedIds so the same person cannot also be picked as a custom assessor.
     */
    private void initPreDefinedAssessors(JSONObject groups) {
        try {
            final Drawable labelBackground = getResources().getDrawable(R.drawable.blue_bg_r50);
            labelBackground.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.green), PorterDuff.Mode.SRC_ATOP));

            Iterator<String> iterator = groups.keys();
            while(iterator.hasNext()) {
                String key = iterator.next();
                JSONArray array = groups.getJSONArray(key);
                if(array.length() > 0) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject assessor = array.getJSONObject(i);

                        View v = getLayoutInflater().inflate(R.layout.newfeedback_person_listview, null);
                        preDefinedIds.add(assessor.getInt("id"));

                        TextView icon = v.findViewById(R.id.icon);
                        icon.setVisibility(View.GONE);

                        TextView name = v.findViewById(R.id.name);
                        name.setText(assessor.getString("name"));

                        TextView label = v.findViewById(R.id.label);
                        label.setText(utils.getLabelFromKey360(key, mergeProcess));
                        // Each label gets its own copy, since a drawable keeps one view's bounds and callback.
                        label.setBackground(labelBackground.getConstantState().newDrawable().mutate());
                        label.getBackground().setColorFilter(labelBackground.getColorFilter());

                        preDefinedList.addView(v);
                    }
                }
            }
            updateRemainText();
            utils.unblockLayout();


            // The saved selection is fetched only at this point, so preDefinedIds is complete
            // before initCustomList checks a pick against it.
            getAssessorsSelected();
        } catch (Exception e) {
            Log.d("error", e.toString());
        }
    }

    private void getAssessorsSelected() {
        utils.blockLayout();
        OnEventListener<String> onEventListener = new OnEventListener<String>() {
            @Override
            public void onSuccess(String response) {
                utils.unblockLayout();
                try {
                    // initCustomList runs even when the saved selection is empty, so a pending
                    // pick is still handled.
                    selectedAssessors = new JSONArray(response);
                    if(selectedAssessors.length() > 0)
                        addSelectedAssessors(selectedAssessors);

                    initCustomList();
                } catch (Exception e) {}
            }

            @Override
            public void onFailure(Exception e) {
                utils.unblockLayout();
            }
        };

        GlobalAsyncTask task = new GlobalAsyncTask(this, onEventListener, "process360/" + extra.getInt("process360_id", 0) + "/assessors/selected", "GET", "");
        task.execute();
    }

    /**
     * Rebuilds removable rows for the selection the server has saved, counting each one against
     * selectionRemain. For example, a maximum of 5 with 2 saved assessors leaves 3.
     */
    private void addSelectedAssessors(JSONArray assessors) {
        try {
            for(int i = 0; i < assessors.length(); i++) {
                JSONObject assessor = assessors.getJSONObject(i);
                // This local userId shadows the field, and the remove listener below captures it.
                Integer userId = assessor.getInt("id");

                selectedUserIds.add(userId);
                selectionRemain--;
                updateRemainText();

                final View chooseListContent = getLayoutInflater().inflate(R.layout.choose_list_content, null);

                TextView tv = chooseListContent.findViewById(R.id.name);
                tv.setText(assessor.optString("name"));

                TextView remove = chooseListContent.findViewById(R.id.remove);
                utils.initFontAwesomeIcon(remove);
                remove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        customList.removeView(chooseListContent);
                        // userId is an Integer, so remove(Object) drops that id rather than the
                        // element at that index.
                        selectedUserIds.remove(userId);
                        selectionRemain++;
                        updateRemainText();
                    }
                });
                customList.addView(chooseListContent);
            }
        } catch(Exception e) {}
    }

    /**
     * A pending pick that passes the local guard is posted to the evaluation-limit check, and only
     * an "is_allowed" value of true adds it. A refused pick shows an alert and clears TempList. On
     * a request failure or an unparsable answer TempList is kept, so the next resume asks again.
     */
    private void checkUserAllowed() {
        try {
            final Integer userId = tempList.getInt("id", 0);
            // Same guard as initCustomList: a pick that is already chosen, predefined or the
            // current user is cleared without a server check.
            if(tempList.contains("name") && !userId.equals(currentUserId) && !selectedUserIds.contains(userId) && !preDefinedIds.contains(userId)) {
                JSONObject body = new JSONObject();
                // The id is sent as a string.
                body.put("assessor_id", String.valueOf(userId));

                OnEventListener<String> onEventListener = new OnEventListener<String>() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject res = new JSONObject(response);
                            if(res.has("is_allowed") && res.getBoolean("is_allowed"))
                                initCustomList();
                            else {
                                utils.alert("Uyarı", "Seçtiğiniz kişinin seçim limiti dolmuştur. Lütfen başka birini seçin.");
                                SharedPreferences.Editor editor = tempList.edit();
                                editor.clear();
                                editor.apply();
                            }
                        } catch(Exception e) {}
                    }

                    @Override
                    public void onFailure(Exception e) {}
                };

                GlobalAsyncTask task = new GlobalAsyncTask(this, onEventListener, "process360/" + extra.getInt("process360_id", 0) + "/check/evaluationlimit", "POST", body.toString());
                task.execute();
            } else {
                SharedPreferences.Editor editor = tempList.edit();
                editor.clear();
                editor.apply();
            }
        } catch(Exception e) {}
    }

    /**
     * Adds the pending pick as a custom row if it passes the guard, then clears TempList in either
     * case, so one pick is added at most once. A missing id reads as 0.
     */
    private void initCustomList() {
        try {
            final Integer userId = tempList.getInt("id", 0);
            if(tempList.contains("name") && !userId.equals(currentUserId) && !selectedUserIds.contains(userId) && !preDefinedIds.contains(userId)) {
                selectedUserIds.add(userId);
                selectionRemain--;
                updateRemainText();

                final View chooseListContent = getLayoutInflater().inflate(R.layout.choose_list_content, null);

                TextView tv = chooseListContent.findViewById(R.id.name);
                tv.setText(tempList.getString("name", ""));

                TextView remove = chooseListContent.findViewById(R.id.remove);
                utils.initFontAwesomeIcon(remove);
                remove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        customList.removeView(chooseListContent);
                        selectedUserIds.remove(userId);
                        selectionRemain++;
                        updateRemainText();
                    }
                });
                customList.addView(chooseListContent);
            }

            SharedPreferences.Editor editor = tempList.edit();
            editor.clear();
            editor.apply();
        } catch(Exception e) {}
    }

    private void choose() {
        try {
            JSONObject body = new JSONObject();
            // ArrayList.toString sends the ids as text, so ids 12 and 34 go out as "[12, 34]".
            body.put("assessors", selectedUserIds.toString());

            utils.blockLayout();
            OnEventListener<String> onEventListener = new OnEventListener<String>() {
                @Override
                public void onSuccess(String response) {
                    utils.unblockLayout();
                    // "404" and "400" arrive as response text; the screen then stays open.
                    if(!response.equals("404") && !response.equals("400"))
                        finish();
                }

                @Override
                public void onFailure(Exception e) {
                    utils.unblockLayout();
                }
            };

            GlobalAsyncTask task = new GlobalAsyncTask(this, onEventListener, "process360/" + extra.getInt("process360_id", 0) + "/chooseassessors", "POST", body.toString());
            task.execute();
        } catch(Exception e) {
            Log.d("error", e.toString());
        }
    }

    private void updateRemainText() {
        // The count is passed to the selection_remain string as text.
        selectionCount.setText(getString(R.string.selection_remain, String.valueOf(selectionRemain)));
    }
}
