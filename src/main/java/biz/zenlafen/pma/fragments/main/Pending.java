/*
 * Shows the user's pending tasks, reloading them on each onResume and on a swipe, and keeps
 * MainActivity's pending-count badge in step with the list. getPendingList fetches
 * "answer/pending/all", and initList turns each JSON task into a row whose text, title and button
 * label depend on its numeric type. Per-row values sit in parallel lists that the adapter and
 * click handler read by position. Rows of types 1 and 6 run a countdown on their button; these
 * timers are kept in timers and cancelled on rebind, when a new list arrives and in onDestroy. A
 * type-6 task whose feedback_id matches the fragment's "feedback_id" argument is opened
 * automatically once.
 */
package biz.zenlafen.pma.fragments.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import biz.zenlafen.pma.EvaluateActivity;
import biz.zenlafen.pma.FeedbackConfirmActivity;
import biz.zenlafen.pma.MainActivity;
import biz.zenlafen.pma.Process360AssessorConfirmActivity;
import biz.zenlafen.pma.Process360ChooseActivity;
import biz.zenlafen.pma.R;
import biz.zenlafen.pma.core.GlobalAsyncTask;
import biz.zenlafen.pma.core.OnEventListener;
import biz.zenlafen.pma.core.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Pending extends Fragment {

    Utils utils;
    ViewGroup fragmentView;
    FragmentActivity fragmentActivity;
    /**
     * Fragment arguments; its "feedback_id" is set to 0 after the matching task has been opened,
     * so later reloads do not open it again.
     */
    Bundle extra;
    ListView listView;
    SwipeRefreshLayout refreshLayout;
    TextView emptyLayout;
    // The running countdown of each row's button, so a rebound row or a closed tab stops it.
    HashMap<View, CountDownTimer> timers = new HashMap<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // fragmentActivity is already set here, because onAttach runs before onCreateView.
        utils = new Utils(fragmentActivity);
        fragmentView = (ViewGroup) inflater.inflate(R.layout.fragment_main_pending, container, false);
        extra = getArguments();

        ((MainActivity) fragmentActivity).changeLayoutColor(R.color.colorPrimary);

        ActionBar actionBar = ((AppCompatActivity) fragmentActivity).getSupportActionBar();
        utils.addDefaultActionBar(actionBar, getString(R.string.pending_tasks), R.color.colorPrimary);

        initLayout();

        return fragmentView;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        if (context instanceof Activity) {
            fragmentActivity = (FragmentActivity) context;
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        fragmentActivity = null;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Reloading on every resume means that coming back from a launched activity refreshes the
        // list.
        getPendingList();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Stops every countdown so none keeps updating a button after the fragment is gone.
        for (CountDownTimer timer : timers.values()) timer.cancel();
    }


    private void initLayout()
    {
        listView = fragmentView.findViewById(R.id.pendingList);
        emptyLayout = fragmentView.findViewById(R.id.emptyLayout);

        refreshLayout = fragmentView.findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            @Override
            public void onRefresh()
            {
                getPendingList();
            }
        });
    }

    private void getPendingList(){

        // The spinner is stopped on each path: the "204" branch, onFailure and the start of
        // initList.
        refreshLayout.setRefreshing(true);

        OnEventListener<String> pendingListener = new OnEventListener<String>() {
            @Override
            public void onSuccess(String result) {

                // "204" means no tasks; any other result is passed to initList to be parsed as a
                // JSON array.
                if(result.equals("204"))
                {
                    emptyLayout.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    refreshLayout.setRefreshing(false);
                    changePendingBadge(0);
                }
                else{
                    emptyLayout.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    initList(result);
                }
            }

            @Override
            public void onFailure(Exception e) {
                // A failed request only stops the spinner, so the previous list stays on screen.
                refreshLayout.setRefreshing(false);
            }
        };

        new GlobalAsyncTask(fragmentActivity, pendingListener, "answer/pending/all", "GET", "").execute();

    }

    /**
     * Saves the count as an "int" preference and then asks MainActivity to redraw the badge; if
     * detached, only the preference changes, and any exception is ignored.
     */
    private void changePendingBadge(Integer count)
    {
        try{
            utils.putPreferencesValue("pendingTaskCount", String.valueOf(count), "int");
            if(fragmentActivity != null)
            {
                ((MainActivity) fragmentActivity).updatePendingBadge();
            }
        }
        catch (Exception e){}
    }

    private void initList(String result)
    {
        // Stopped before parsing, so a parse error further down still leaves the spinner off.
        refreshLayout.setRefreshing(false);
        // task types whose button gets the green outline
        final Integer[] processTypes = new Integer[]{2, 3, 7};
        try {
            // Each list is filled at the row's index i, and the adapter and click handler read
            // them by position.
            final  ArrayList ids = new ArrayList();
            final  ArrayList feedbackIds = new ArrayList();
            final ArrayList expireIns = new ArrayList();
            final ArrayList types = new ArrayList();
            final ArrayList btnText = new ArrayList();
            final ArrayList titles = new ArrayList();
            final ArrayList evaluatedPersons = new ArrayList();

            JSONArray jsonArray = new JSONArray(result);

            Log.d("pendingList", jsonArray.toString());

            List<Map<String, String>> arrayList = new ArrayList<>();
            if(jsonArray.length() > 0) {

                // The badge shows the number of tasks in the reply.
                changePendingBadge(jsonArray.length());

                for (int i=0; i<jsonArray.length(); i++)
                {

                    JSONObject object = jsonArray.getJSONObject(i);
                    Map<String, String> row = new HashMap<String, String>();

                    // Missing optional fields become 0 or "", but a task without "type" makes
                    // getInt throw, and the catch below then leaves the old list in place.
                    ids.add(object.optInt("id"));
                    feedbackIds.add(object.optInt("feedback_id"));
                    expireIns.add(object.optInt("expire_in"));
                    types.add(object.getInt("type"));
                    evaluatedPersons.add(object.optString("evaluated_person_name"));

                    // Default texts: info names the creator, title is the cluster name and the
                    // button reads "evaluate"; the type switch below may replace them.
                    String info = object.optString("creator_name") + " " + getString(R.string.asked);

                    String title = object.optString("cluster_name");
                    String btnTextValue = getString(R.string.evaluate);

                    String question = object.optString("cluster_name");

                    // The first non-empty field wins: question, then evaluated person, then
                    // department. With no question and an evaluated person named P, question
                    // becomes "cluster:\nP" and title becomes "P".
                    if(!object.optString("question").equals(""))
                    {
                        question=object.getString("question");
                        title=getString(R.string.answer);
                    }
                    else if(!object.optString("evaluated_person_name").equals(""))
                    {
                        question = question+":\n"+object.optString("evaluated_person_name");
                        title = object.getString("evaluated_person_name");
                    }
                    else if(!object.optString("department_name").equals(""))
                    {
                        question = question+":\n"+object.optString("department_name");
                    }

                    // Types not listed here keep the defaults built above.
                    switch (object.getInt("type"))
                    {
                        // Type 6 is either training feedback or a meeting evaluation; a training
                        // name takes precedence.
                        case 6:
                            if(!object.optString("training_name").equals(""))
                            {
                                question = getString(R.string.training_feedback) + ":\n" + object.getString("training_name");
                                title = object.getString("training_name");
                            }
                            else {
                                question = getString(R.string.meeting_evaluation);
                                if(!object.optString("meeting_name").equals(""))
                                {
                                    question = question + ":\n" + object.getString("meeting_name");
                                    title = object.getString("meeting_name");
                                }
                                else {
                                    title = getString(R.string.evaluate_meeting);
                                }
                            }

                            if(!object.optString("access_code").equals(""))
                            {
                                // For example, access code AB1 turns "question" into "question
                                // (AB1)".
                                question = question +  " (" + object.getString("access_code") + ")";
                            }

                            if(extra != null && extra.getInt("feedback_id", 0) > 0 && extra.getInt("feedback_id", 0) == object.optInt("feedback_id"))
                            {
                                // The argument is zeroed before the activity starts, so the resume
                                // on return does not reopen the same task.
                                extra.putInt("feedback_id", 0);
                                Intent intent = new Intent(fragmentActivity, EvaluateActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // ids.get(i) is this task's id, because it was added at index i
                                // earlier in this loop pass.
                                intent.putExtra("id", (Serializable) ids.get(i));
                                intent.putExtra("title", title);
                                intent.putExtra("type", 6);
                                fragmentActivity.startActivity(intent);
                            }

                            break;

                        case 5:
                            btnTextValue = getString(R.string.approve);
                            break;

                        case 3:
                            btnTextValue = getString(R.string.approve);
                            question = getString(R.string.approve_the_assessors)+"\n"+object.optString("evaluated_person_name");
                            title = getString(R.string.approve_assessors);
                            info = "";
                            break;

                        case 2:
                            btnTextValue = getString(R.string.select);
                            // The "360° " prefix is removed from the resource text before display.
                            question = getString(R.string.choose_assessor_msg).replace("360° ", "");
                            title = getString(R.string.assessor_selection);
                            info = "";
                            break;

                        case 7:
                            question = (getString(R.string.evaluate_360_msg) + "\n" + object.optString("evaluated_person_name")).replace("360° ", "");
                            info = "";
                            break;


                    }

                    btnText.add(btnTextValue);
                    titles.add(title);
                    row.put("desc", question);
                    row.put("actionBtn", btnTextValue);
                    row.put("info", info);
                    // send_date is turned into display text by utils.getDate.
                    row.put("date", utils.getDate(object.optString("send_date")));
                    arrayList.add(row);
                }
            } else {
                // An empty array clears the badge and shows the empty text, as "204" does.
                emptyLayout.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                changePendingBadge(0);
                return;
            }


            // Four row keys fill the four matching views of pending_listview.
            String[] from={"desc", "actionBtn", "info", "date"};
            int[] to={R.id.desc, R.id.actionBtn, R.id.info, R.id.date};

            SimpleAdapter adapter = new SimpleAdapter(getActivity(), arrayList, R.layout.pending_listview, from, to) {
                @Override
                public int getViewTypeCount() {
                    // Combined with getItemViewType returning the position, each row has its own
                    // view type, so a recycled view, and the button key in timers, is only reused
                    // for the same row.
                    return getCount() > 0 ? getCount() : 1;
                }

                @Override
                public View getView(final int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);

                    final Button actionBtn = view.findViewById(R.id.actionBtn);

                    // types holds boxed Integers, so indexOf matches 2, 3 and 7 by equals.
                    if(Arrays.asList(processTypes).indexOf(types.get(position)) > -1)
                    {
                        actionBtn.setBackground(getResources().getDrawable(R.drawable.button_green_outline));
                        actionBtn.setTextColor(getResources().getColorStateList(R.color.green_state));
                    }

                    // Only types 1 and 6 show a countdown under the button label.
                    if(types.get(position).equals(1) || types.get(position).equals(6))
                    {

                        // shows the remaining time as hh:mm:ss under the button text
                        CountDownTimer old = timers.put(actionBtn, new CountDownTimer((Integer) expireIns.get(position)*1000L, 1000){

                            public void onTick(long millisUntilFinished) {
                                // For 3725000 ms left: seconds 3725, minutes 62, hours 1,
                                // newMinutes 2, newSeconds 5, shown as "01:02:05".
                                int seconds = (int) (millisUntilFinished / 1000);
                                int minutes = seconds / 60;
                                int hours = minutes / 60;
                                int newMinutes = minutes % 60;
                                int newSeconds = seconds % 60;

                                String text = btnText.get(position)+"\n"+String.format("%02d", hours)+":"+String.format("%02d", newMinutes)+":"+String.format("%02d", newSeconds);
                                actionBtn.setText(text);
                            }

                            public void onFinish() {
                                actionBtn.setText(btnText.get(position).toString());
                            }

                        }.start());
                        // When a row is bound again, the earlier timer for the same button is
                        // stopped, so two timers never write to one button.
                        if (old != null) old.cancel();

                    }

                    TextView info = view.findViewById(R.id.info);
                    TextView date = view.findViewById(R.id.date);

                    // Types 2 and 3 hide info and date; their info text is already empty.
                    if(types.get(position).equals(2) || types.get(position).equals(3))
                    {
                        info.setVisibility(View.GONE);
                        date.setVisibility(View.GONE);
                    }


                    actionBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Types 1, 6 and 7 open EvaluateActivity, 2 and 3 open the 360
                            // activities, 5 opens feedback approval, and any other type does
                            // nothing on click.
                            if(types.get(position).equals(1) || types.get(position).equals(6) || types.get(position).equals(7))
                            {
                                Intent intent = new Intent(fragmentActivity, EvaluateActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("id", (Serializable) ids.get(position));
                                intent.putExtra("title", (String) titles.get(position));
                                intent.putExtra("type", (Serializable) types.get(position));
                                fragmentActivity.startActivity(intent);
                            }
                            else if(types.get(position).equals(2))
                            {
                                Intent i = new Intent(fragmentActivity, Process360ChooseActivity.class);
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                i.putExtra("process360_id", (Serializable) ids.get(position));
                                fragmentActivity.startActivity(i);
                            }
                            else if(types.get(position).equals(3))
                            {
                                Intent i = new Intent(fragmentActivity, Process360AssessorConfirmActivity.class);
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                i.putExtra("process360_id", (Serializable) ids.get(position));
                                i.putExtra("title", (String) titles.get(position));
                                i.putExtra("evaluated_person_name", (String) evaluatedPersons.get(position));
                                fragmentActivity.startActivity(i);
                            }
                            else if(types.get(position).equals(5))
                            {
                                Intent i = new Intent(fragmentActivity, FeedbackConfirmActivity.class);
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // Type 5 passes its feedback_id rather than the task id.
                                i.putExtra("id", (Serializable) feedbackIds.get(position));
                                fragmentActivity.startActivity(i);
                            }


                        }
                    });

                    return view;
                }
                @Override
                public int getItemViewType(int position) {
                    return  position;
                }
            };
            // The old rows are about to be replaced, so all their timers are stopped and forgotten
            // before the new adapter's getView calls start new ones.
            for (CountDownTimer timer : timers.values()) timer.cancel();
            timers.clear();
            listView.setAdapter(adapter);
        } catch (Exception e) {
            // A parse error is only logged; the previous adapter stays, and the spinner was
            // already stopped at the start of this method.
            Log.d("exexption", e.toString());
        }
    }

}
