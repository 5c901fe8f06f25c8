/*
 * Shows the signed-in user's recent assessments as a swipeable list inside MainActivity. When the
 * view is created, the fragment reads the user id from preferences, restyles the action bar and
 * requests "history" through GlobalAsyncTask. The JSON array that comes back becomes ItemData rows
 * in the nested Adapter. Swiping a row left pins it open and reveals three option views; their
 * labels, visibility and actions depend on the row's creator, expiry, status, type and answer
 * state. Option actions either start another activity or call the server to delete a feedback or
 * undo an answer, then update mItems and notify the adapter in place.
 */
package biz.zenlafen.pma.fragments.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import biz.zenlafen.pma.AttendeesActivity;
import biz.zenlafen.pma.EvaluateActivity;
import biz.zenlafen.pma.FeedbackReportActivity;
import biz.zenlafen.pma.MainActivity;
import biz.zenlafen.pma.R;
import biz.zenlafen.pma.SearchActivity;
import biz.zenlafen.pma.core.GlobalAsyncTask;
import biz.zenlafen.pma.core.OnEventListener;
import biz.zenlafen.pma.core.Utils;

import com.h6ah4i.android.widget.advrecyclerview.animator.SwipeDismissItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.decoration.SimpleListDividerDecorator;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultAction;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionDefault;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionMoveToSwipedDirection;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionRemoveItem;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractSwipeableItemViewHolder;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hosts the list; the nested static classes get shared data only through the static currentUserId
 * and the Adapter instance passed to them.
 */
public class History extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach; onCreateView, the action bar setup and the list
     * setup all read it.
     */
    FragmentActivity fragmentActivity;
    ViewGroup fragmentView;
    Utils utils;
    /**
     * Static so that the static Adapter can compare each row's creatorId against it;
     * Integer.equals compares by value, so rows match by number.
     */
    static Integer currentUserId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // onAttach runs before onCreateView in the fragment lifecycle, so fragmentActivity is
        // already set when Utils is built here.
        utils = new Utils(fragmentActivity);

        fragmentView = (ViewGroup) inflater.inflate(R.layout.fragment_main_history, container, false);

        // Must run before any row is bound, because binding reads currentUserId. Integer.parseInt
        // throws NumberFormatException if the stored value is not a decimal integer.
        currentUserId = Integer.parseInt(utils.getPreferencesValue("id"));

        /*change layout color*/
        ((MainActivity) fragmentActivity).changeLayoutColor(R.color.colorPrimary);

        /*custom action bar for fragment view*/
        initCustomActionBar();

        // The request is asynchronous, so the view is returned empty here and the list is filled
        // later in the success callback.
        getHistory();

        return fragmentView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity){
            // The cast requires the host to be a FragmentActivity; any other Activity subclass
            // would throw ClassCastException here.
            this.fragmentActivity = (FragmentActivity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Dropping the reference keeps the detached fragment from holding on to its former
        // activity.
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


    /*init custom ActionBar for fragment view*/
    private void initCustomActionBar(){

        /*set up ActionBar*/
        final ActionBar actionBar = ((AppCompatActivity) fragmentActivity).getSupportActionBar();
        /*hide title*/
        actionBar.setDisplayShowTitleEnabled(false);
        /*hide back button*/
        actionBar.setDisplayHomeAsUpEnabled(false);

        /*custom view*/
        LayoutInflater layoutInflater = fragmentActivity.getLayoutInflater();
        // Inflating with a null root means no layout params come from the XML, which is why
        // explicit MATCH_PARENT/WRAP_CONTENT params are set right after.
        View customActionBarView = layoutInflater.inflate(R.layout.custom_action_bar2, null);

        customActionBarView.setBackgroundColor(fragmentActivity.getResources().getColor(R.color.colorPrimary));
        customActionBarView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        /*use the 'title' of the customView as the fragment title*/
        TextView actionBarTitle = customActionBarView.findViewById(R.id.title);
        // The custom layout's title view replaces the native title, which was hidden above.
        actionBarTitle.setText(getString(R.string.recent_assessments));

        /*use the 'rightIcon' of the customView as the fragment button*/
        TextView actionBarRightIcon = customActionBarView.findViewById(R.id.rightIcon);
        actionBarRightIcon.setText(getString(R.string.fa_question_circle));
        // The right slot shows the fa_question_circle string; a click opens the history info
        // layout in the primary colour with no extra data.
        utils.initFontAwesomeIcon(actionBarRightIcon);
        actionBarRightIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                utils.openInfoActivity(R.color.colorPrimary, R.layout.info_history, null);
            }
        });

        /*remove ActionBar shadow view*/
        actionBar.setElevation(0);

        /*apply custom view and display*/
        actionBar.setBackgroundDrawable(
                new ColorDrawable(fragmentActivity.getResources().getColor(R.color.colorPrimary)));
        // The custom view only appears once setDisplayShowCustomEnabled(true) is called on the
        // next line.
        actionBar.setCustomView(customActionBarView);
        actionBar.setDisplayShowCustomEnabled(true);

    }


    /*get history*/
    public void getHistory() {
        // The layout is blocked before the request. Both callbacks unblock it, so it is released
        // whether the request succeeds or fails.
        utils.blockLayout();
        // The trailing constructor arguments pass the path "history", the GET method and an empty
        // string.
        GlobalAsyncTask getData = new GlobalAsyncTask(fragmentActivity, new OnEventListener<String>() {
            @Override
            public void onSuccess(String result) {
                // initList runs before unblocking. It swallows its own exceptions, so the unblock
                // call is always reached.
                initList(result);
                utils.unblockLayout();
            }
            @Override
            public void onFailure(Exception e) {
                utils.unblockLayout();
            }
        }, "history", "GET", "");
        getData.execute();
    }


    /*initialize list*/
    private void initList(String result){

        try{

            // The response must be a JSON array. A parse failure jumps to the empty catch, and the
            // RecyclerView then gets no adapter at all.
            JSONArray jsonArray = new JSONArray(result);

            /*init RecyclerView*/
            RecyclerView mRecyclerView = fragmentView.findViewById(R.id.recycler_view);

        /*Swipe Manager*/
            RecyclerViewSwipeManager mRecyclerViewSwipeManager = new RecyclerViewSwipeManager();

        /*set up RecyclerView*/
            mRecyclerView.setLayoutManager(new LinearLayoutManager(fragmentActivity,
                    LinearLayoutManager.VERTICAL, false));
            // The swipe manager wraps the adapter so that it can intercept touches, and the
            // RecyclerView must receive the wrapped one. The wrapped adapter is set before
            // attachRecyclerView is called.
            RecyclerView.Adapter mAdapter = mRecyclerViewSwipeManager.createWrappedAdapter(new History.Adapter(
                    utils, fragmentActivity, jsonArray));
            mRecyclerView.setAdapter(mAdapter);
            // SwipeDismissItemAnimator animates the swipe results that onSwipeItem returns.
            mRecyclerView.setItemAnimator(new SwipeDismissItemAnimator());
            mRecyclerViewSwipeManager.attachRecyclerView(mRecyclerView);

        /*add divider*/
            mRecyclerView.addItemDecoration(new SimpleListDividerDecorator(
                    ContextCompat.getDrawable(fragmentActivity, R.drawable.list_divider), true));

        }catch (Exception e){}
    }


    /**
     * Binds ItemData rows to ViewHolders and answers the swipe callbacks. mItems is the single
     * list that the swipe actions and the server callbacks edit by position.
     */
    static class Adapter extends RecyclerView.Adapter<History.ViewHolder> implements SwipeableItemAdapter<History.ViewHolder> {
        Activity _activity;
        Utils _utils;
        ArrayList<ItemData> mItems;

        public Adapter(Utils utils, Activity activity, JSONArray array) {
            // The swipe manager relies on stable ids; getItemId below returns the position itself
            // as the id.
            setHasStableIds(true); //this is required pinning

            _utils = utils;
            _activity = activity;
            mItems = new ArrayList<>();

            try{
                // getJSONObject throws on the first element that is not an object. The empty catch
                // then ends the loop, so that element and everything after it are dropped.
                for (int i = 0; i < array.length(); i++) {
                    mItems.add(new ItemData(array.getJSONObject(i)));
                }
            }catch (Exception e){}
        }

        @Override
        public History.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Passing the parent with attachToRoot false lets RecyclerView attach the view itself
            // while keeping the XML layout params.
            View v = inflater.inflate(R.layout.main_history_listview, parent, false);

            /*init fontawesome icons*/
            TextView opt1Icon = v.findViewById(R.id.opt1Icon);
            // The icon views are set up once per created view, not on every bind, because recycled
            // views keep their setup.
            _utils.initFontAwesomeIcon(opt1Icon);
            TextView opt2Icon = v.findViewById(R.id.opt2Icon);
            _utils.initFontAwesomeIcon(opt2Icon);
            TextView opt3Icon = v.findViewById(R.id.opt3Icon);
            _utils.initFontAwesomeIcon(opt3Icon);

            return new History.ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final History.ViewHolder holder, int position) {

            final ItemData item = mItems.get(position);

            /*set name of creator*/
            holder.name.setText(item.creatorName);
            /*set date of assessment send*/
            holder.date.setText(_utils.getDate(item.sendDate));
            /*set short description*/
            String description;
            // Type 3 rows show the training label with its name if present, otherwise the meeting
            // label, adding the meeting name when it is non-empty. Other rows try, in order,
            // questionContent, cluster plus evaluated person, cluster plus department, then the
            // cluster alone. Example: type 1, empty question and person, department "Sales" gives
            // clusterName + ":\nSales".
            if(item.type == 3){
                if(!item.trainingName.equals("")) description = _activity.getString(R.string.evaluate_training) + ":\n" + item.trainingName;
                else{
                    description = _activity.getString(R.string.evaluate_meeting);
                    if(!item.meetingName.equals("")) description += ":\n" + item.meetingName;
                }
            }else{
                if(!item.questionContent.equals("")) description = item.questionContent;
                else if(!item.evaluatedPersonName.equals("")) description = item.clusterName + ":\n" + item.evaluatedPersonName;
                else if(!item.departmentName.equals("")) description = item.clusterName + ":\n" + item.departmentName;
                else description = item.clusterName;
            }
            holder.desc.setText(description);

            /*set left swipe bench*/
            Drawable bench = _activity.getResources().getDrawable(R.drawable.triangle);
            // expired overrides status. Otherwise status 1 is red, 5 is light black and any other
            // value is orange.
            int benchColor = item.expired ? R.color.dark_green : item.status == 1 ? R.color.red : item.status == 5 ? R.color.light_black : R.color.orange;
            // The colour resource is resolved to an ARGB int before it is used as a filter colour.
            int newColor = _activity.getResources().getColor(benchColor);
            // SRC_ATOP paints the colour only where the triangle drawable is opaque, so the shape
            // keeps its outline.
            bench.setColorFilter(new PorterDuffColorFilter(newColor, PorterDuff.Mode.SRC_ATOP));
            holder.colorBench.setBackground(bench);
            // The self marker is visible only on rows the current user created. Both branches are
            // set because recycled views keep their last visibility.
            if(!item.creatorId.equals(currentUserId)){
                holder.selfBench.setVisibility(View.INVISIBLE);
            }else{
                holder.selfBench.setVisibility(View.VISIBLE);
            }
            // Status 6 hides the colour bench even though its colour is set above.
            if(item.status == 6) holder.colorBench.setVisibility(View.INVISIBLE);
            else holder.colorBench.setVisibility(View.VISIBLE);

            /*set edit button*/
            holder.optionView2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    /*new activity*/
                    Intent intent = new Intent(_activity, EvaluateActivity.class);
                    // NEW_TASK is added because the intent is started from the stored Activity
                    // reference outside the fragment.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // answerId identifies the answer to show; type 1 and showAnswer true go with
                    // it to EvaluateActivity.
                    intent.putExtra("id", item.answerId);
                    intent.putExtra("title", _activity.getString(R.string.my_answers));
                    intent.putExtra("type", 1);
                    intent.putExtra("showAnswer", true);
                    _activity.startActivity(intent);
                }
            });
            // opt2Block is shown only when answerDate is empty, that is, when the row has no
            // recorded answer.
            if(item.answerDate.equals("")) holder.opt2Block.setVisibility(View.VISIBLE);
            else holder.opt2Block.setVisibility(View.GONE);

            /*set detail opt*/
            final ArrayList<String> sharedIndexes = new ArrayList<>();
            // Builds the menu keys in display order. "cancel" is always added last, so a size of 1
            // means no real action applies and opt1Block is shown. Example: an expired row created
            // by the current user gets only "list" and "cancel", so opt1Block is hidden.
            if(!item.expired && item.creatorId.equals(currentUserId)) sharedIndexes.add("delete");
            if(!item.expired && item.answerId > 0 && !item.answerDate.equals("")) sharedIndexes.add("undo");
            if(!item.expired && item.creatorId.equals(currentUserId) && item.editRulePassed && !item.isGive) sharedIndexes.add("add");
            if(item.creatorId.equals(currentUserId)) sharedIndexes.add("list");
            sharedIndexes.add("cancel");
            if(sharedIndexes.size() == 1) holder.opt1Block.setVisibility(View.VISIBLE);
            else holder.opt1Block.setVisibility(View.GONE);

            // Labels are kept parallel to sharedIndexes so a dialog click index maps back to its
            // key; "cancel" keeps the default cancel label because the switch has no case for it.
            String[] sharedItems = new String[sharedIndexes.size()];
            for(int i = 0; i < sharedIndexes.size(); i++){
                String name = _activity.getString(R.string.cancel);
                switch (sharedIndexes.get(i)){
                    case "delete":
                        name = _activity.getString(R.string.delete);
                        break;
                    case "add":
                        name = _activity.getString(R.string.add_participant);
                        break;
                    case "undo":
                        name = _activity.getString(R.string.undo);
                        break;
                    case "list":
                        name = _activity.getString(R.string.participants);
                        break;
                }
                sharedItems[i] = name;
            }
            holder.optionView1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time with getAdapterPosition, not captured at
                    // bind time, so it follows later inserts and removals.
                    detailPopUp(holder.getAdapterPosition(), sharedItems, sharedIndexes);
                }
            });

            /*set evaluation report button*/
            if(item.type == 3 || item.creatorId.equals(currentUserId) || item.evaluatedPersonName.equals(_utils.getPreferencesValue("name")) || !item.questionContent.equals(""))
                holder.opt3Block.setVisibility(View.GONE);
            else holder.opt3Block.setVisibility(View.VISIBLE);
            // Just above, opt3Block is hidden for type 3 rows, the user's own rows, rows whose
            // evaluated person matches the stored name, and question rows. A click opens the
            // report only for type 3 rows, rows whose edit rule has not passed, or expired rows;
            // any other row shows an availability alert instead.
            holder.optionView3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item.type == 3 || (!item.editRulePassed || item.expired)) {
                        /*new activity*/
                        Intent intent = new Intent(_activity, FeedbackReportActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // The report receives the raw id and type plus display strings; the date
                        // is already formatted through getDate.
                        intent.putExtra("id", item.id);
                        intent.putExtra("type", item.type);
                        intent.putExtra("evaluatedPersonName", item.evaluatedPersonName);
                        intent.putExtra("date", _utils.getDate(item.sendDate));
                        intent.putExtra("trainingName", item.trainingName);
                        intent.putExtra("meetingName", item.meetingName);
                        // Rows without question content get the assessment-result title; question
                        // rows get the generic results title.
                        if (item.questionContent.equals(""))
                            intent.putExtra("title", _activity.getString(R.string.assessment_result));
                        else intent.putExtra("title", _activity.getString(R.string.results));

                        _activity.startActivity(intent);
                    } else {
                        _utils.alert("", _activity.getString(R.string.feedback_report_available_msg));
                    }
                }
            });

            /*init option view*/
            holder.setMaxLeftSwipeAmount(-History.OPTIONS_AREA_PROPORTION);
            // Rows can slide left by up to 0.6 of their width and not at all to the right. Pinned
            // rows are restored at the full left offset on rebind, so their options stay open
            // after recycling.
            holder.setMaxRightSwipeAmount(0);
            holder.setSwipeItemHorizontalSlideAmount(
                    item.pinned ? -History.OPTIONS_AREA_PROPORTION : 0);
        }

        /**
         * Exists only so the SwipeableItemConstants result codes can be named through a short type
         * in onSwipeItem.
         */
        interface Swipeable extends SwipeableItemConstants {
        }


        @Override
        public int getItemCount() {
            return mItems.size();
        }

        @Override
        public long getItemId(int position) {
            // Ids equal positions, so the id at a given index stays the same even after a row is
            // removed.
            return position;
        }

        @Override
        public int onGetSwipeReactionType(History.ViewHolder holder, int position, int x, int y) {
            // Only left swipes are allowed, which matches the zero right-swipe amount set in
            // onBindViewHolder.
            return RecyclerViewSwipeManager.REACTION_CAN_SWIPE_LEFT;
        }

        /**
         * Left empty; the swipe interface requires it, and no extra work is done when a swipe
         * starts.
         */
        @Override
        public void onSwipeItemStarted(History.ViewHolder holder, int position) {
        }

        /**
         * Left empty; no background is drawn behind the swiping row.
         */
        @Override
        public void onSetSwipeBackground(History.ViewHolder holder, int position, int type) {
        }

        @Override
        public SwipeResultAction onSwipeItem(History.ViewHolder holder, int position, int result) {
            // A completed left swipe pins the row open. Every other result, including a swipe that
            // falls back, unpins it through SwipeCancelAction.
            switch (result) {
                case Swipeable.RESULT_SWIPED_LEFT:
                    return new History.SwipeLeftPinningAction(this, position);
                default:
                    return new History.SwipeCancelAction(this, position);
            }
        }

        /**
         * The labels parameter holds the dialog labels. The item data is read through
         * this.mItems.
         */
        private void detailPopUp(final Integer position, String[] labels,final ArrayList<String> sharedIndexes){
            // The item is looked up once when the dialog opens, and the click handlers below use
            // that captured item and position.
            final ItemData item = this.mItems.get(position);
            final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(_activity);
            dialogBuilder.setItems(labels, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // which indexes sharedIndexes, which runs parallel to the labels. "cancel" has
                    // no case, so choosing it only closes the dialog.
                    switch (sharedIndexes.get(which)){
                        case "delete":
                            //Delete Feedback
                            deleteFeedback(item.id, position);
                            break;
                        case "add":
                            //open group add
                            Intent addIntent = new Intent(_activity, SearchActivity.class);
                            addIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            addIntent.putExtra("type", "user");
                            addIntent.putExtra("feedback_id", item.id);
                            _activity.startActivity(addIntent);
                            break;
                        case "undo":
                            //Undo Answer
                            undoAnswer(item.answerId, position);
                            break;
                        case "list":
                            //opens list of people who received assessments
                            openAttendees(item.id, true);
                            break;
                    }
                }
            });
            final AlertDialog dialog = dialogBuilder.create();
            dialog.show();
        }

        private void openAttendees(Integer feedback_id, Boolean editRulePassed) {
            // Passes the feedback id and the given flag to AttendeesActivity in a new task.
            Intent intent = new Intent(_activity, AttendeesActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("id", feedback_id);
            intent.putExtra("editRulePassed", editRulePassed);
            _activity.startActivity(intent);
        }

        private void undoAnswer(Integer answer_id, final int position){
            _utils.blockLayout();
            GlobalAsyncTask task = new GlobalAsyncTask(_activity, new OnEventListener<String>() {
                @Override
                public void onSuccess(String result) {
                    // Only a result string equal to "204" counts as success; any other string
                    // shows the generic error alert.
                    if(result.equals("204")){
                        // Clearing answerDate and answerId makes the next bind show opt2Block and
                        // leave "undo" out of the menu.
                        mItems.get(position).answerDate = "";
                        mItems.get(position).answerId = 0;
                        notifyItemChanged(position);
                        // Rebinds from this position to the end, so every affected row rebuilds
                        // its option state.
                        notifyItemRangeChanged(position, mItems.size());
                        _utils.alert("", _activity.getString(R.string.reset_answer_msg));
                    }else{
                        _utils.alert("", _activity.getString(R.string.error));
                    }
                    _utils.unblockLayout();
                }
                @Override
                public void onFailure(Exception e) {
                    _utils.unblockLayout();
                }
            }, "answer/" + answer_id + "/undo", "GET", "");
            task.execute();
        }

        /**
         * Sends a DELETE for "feedback/" plus the id; on success the row is removed locally, so no
         * new history request is needed.
         */
        private void deleteFeedback(Integer feedback_id, final int position){
            _utils.blockLayout();
            GlobalAsyncTask task = new GlobalAsyncTask(_activity, new OnEventListener<String>() {
                @Override
                public void onSuccess(String result) {
                    if(result.equals("204")){
                        _utils.alert("", _activity.getString(R.string.feedback_deleted));
                        // Removal comes before notifyItemRemoved, and the range change then
                        // rebinds the rows that moved up so their listeners and pinned state match
                        // their new positions.
                        mItems.remove(position);
                        notifyItemRemoved(position);
                        notifyItemRangeChanged(position, mItems.size());
                    }else{
                        _utils.alert("", _activity.getString(R.string.error));
                    }
                    _utils.unblockLayout();
                }
                @Override
                public void onFailure(Exception e) {
                    _utils.unblockLayout();
                }
            }, "feedback/" + feedback_id, "DELETE", "");
            task.execute();
        }
    }

    /**
     * Marks the swiped row as pinned; onBindViewHolder reads the flag and slides the row open.
     */
    static class SwipeLeftPinningAction extends SwipeResultActionMoveToSwipedDirection {
        Adapter adapter;
        int position;

        public SwipeLeftPinningAction(Adapter adapter, int position) {
            this.adapter = adapter;
            this.position = position;
        }

        @Override
        protected void onPerformAction() {
            // Uses the position captured when onSwipeItem created the action.
            ItemData item = adapter.mItems.get(position);
            item.pinned = true;
            adapter.notifyItemChanged(position);
        }
    }

    /**
     * Removes the row at the captured position from mItems and tells the adapter.
     */
    static class SwipeLeftRemoveAction extends SwipeResultActionRemoveItem {
        Adapter adapter;
        int position;

        public SwipeLeftRemoveAction(Adapter adapter, int position) {
            this.adapter = adapter;
            this.position = position;
        }

        @Override
        protected void onPerformAction() {
            adapter.mItems.remove(position);
            adapter.notifyItemRemoved(position);
        }
    }

    /**
     * Resets the pinned flag so the rebind slides the row back to zero.
     */
    static class SwipeCancelAction extends SwipeResultActionDefault {
        Adapter adapter;
        int position;

        public SwipeCancelAction(Adapter adapter, int position) {
            this.adapter = adapter;
            this.position = position;
        }

        @Override
        protected void onPerformAction() {
            ItemData item = adapter.mItems.get(position);
            item.pinned = false;
            adapter.notifyItemChanged(position);
        }
    }

    /**
     * Holds one parsed history entry. Fields stay null when parsing stops early, because the
     * constructor swallows exceptions.
     */
    static class ItemData {
        Integer id, creatorId;
        String sendDate, creatorName, answerDate, expireDate;
        Integer type, status, answerId;
        Boolean isGive, expired, editRulePassed;
        String clusterName, evaluatedPersonName, departmentName, questionContent, meetingName, trainingName;
        /**
         * Client-only state that is not read from JSON; it starts as false and is toggled by the
         * swipe actions.
         */
        boolean pinned;

        /**
         * id and status use getInt, which throws when the key is missing or not numeric. Every
         * field after the failing one then stays null. The optional fields default to "" , 0 or
         * false.
         */
        public ItemData(JSONObject json) {
            try{
                id = json.getInt("id");
                sendDate = json.optString("send_date");
                expireDate = json.optString("expire_date");
                answerDate = json.optString("answer_date");
                expired = json.optBoolean("expired");
                editRulePassed = json.optBoolean("edit_rule_passed");
                // Read from the "statu" key with getInt, so this field and every field after it
                // stay null if the key is absent.
                status = json.getInt("statu");
                creatorId = json.optInt("creator_id");

                clusterName = json.optString("cluster_name");
                questionContent = json.optString("question_content");

                creatorName = json.optString("creator_name");
                evaluatedPersonName = json.optString("evaluated_person_name");
                meetingName = json.optString("meeting_name");
                trainingName = json.optString("training_name");
                departmentName = json.optString("department_name");
                // optInt yields 0 for a missing key, so a missing type never takes the type 3
                // branches in binding.
                type = json.optInt("type");
                answerId = json.optInt("answer_id");
                isGive = json.optBoolean("is_give");
            }catch (Exception e){}
        }
    }

    /**
     * Holds the row's views and moves the three option views as the row slides.
     */
    static class ViewHolder extends AbstractSwipeableItemViewHolder {
        float lastSwipeAmount;
        TextView desc, date, name;
        View opt1Block, opt2Block, opt3Block, selfBench, colorBench;
        View swipeableContainer, optionView1, optionView2, optionView3;

        public ViewHolder(View v) {
            super(v);
            swipeableContainer = v.findViewById(R.id.swipeable_container);
            optionView1 = v.findViewById(R.id.option_view_1);
            optionView2 = v.findViewById(R.id.option_view_2);
            optionView3 = v.findViewById(R.id.option_view_3);

            name = v.findViewById(R.id.name);
            desc = v.findViewById(R.id.desc);
            date = v.findViewById(R.id.date);
            selfBench = v.findViewById(R.id.selfBench);
            colorBench = v.findViewById(R.id.colorBench);


            opt1Block = v.findViewById(R.id.opt1Block);
            opt2Block = v.findViewById(R.id.opt2Block);
            opt3Block = v.findViewById(R.id.opt3Block);
        }

        @Override
        public void onSlideAmountUpdated(float horizontalAmount, float verticalAmount, boolean isSwiping) {
            // Example with a 1000 px row: option area 600, each option 200 wide, emphasis distance
            // 200. At horizontalAmount -0.3, rate is 0.5 and the translations are -100, 0 and 100.
            // At -0.6, rate is 1 and they become -400, -200 and 0.
            float optionAreaSize = itemView.getWidth() * History.OPTIONS_AREA_PROPORTION;
            int width = (int) (optionAreaSize / 3 + 0.5f);
            float distanceToRemoveEmphasis = optionAreaSize / 3;
            // Clamps the left slide into 0 to 0.6 and turns it positive, so any rightward amount
            // counts as 0.
            float maxSlide = Math.max(0, Math.min(History.OPTIONS_AREA_PROPORTION, -horizontalAmount));
            float rate = maxSlide / History.OPTIONS_AREA_PROPORTION;
            // The option widths are set only while optionView1 is still unmeasured, which avoids
            // resetting layout params on every slide update.
            if (optionView1.getWidth() == 0) {
                setLayoutWidth(optionView1, width);
                setLayoutWidth(optionView2, width);
                setLayoutWidth(optionView3, width);
            }
            optionView1.setTranslationX(-(int) (3 * (rate * distanceToRemoveEmphasis) + 0.5f) + width);
            optionView2.setTranslationX(-(int) (2 * (rate * distanceToRemoveEmphasis) + 0.5f) + width);
            optionView3.setTranslationX(-(int) (1 * (rate * distanceToRemoveEmphasis) + 0.5f) + width);

            /*hide the row once swiped past the remove threshold*/
            if(horizontalAmount < -History.REMOVE_ITEM_THRESHOLD){
                // Past the remove threshold, the row content and all three options are hidden;
                // otherwise all four are made visible again.
                swipeableContainer.setVisibility(View.INVISIBLE);
                optionView1.setVisibility(View.INVISIBLE);
                optionView2.setVisibility(View.INVISIBLE);
                optionView3.setVisibility(View.INVISIBLE);
            }else{
                swipeableContainer.setVisibility(View.VISIBLE);
                optionView1.setVisibility(View.VISIBLE);
                optionView2.setVisibility(View.VISIBLE);
                optionView3.setVisibility(View.VISIBLE);
            }

            // Stored on every update.
            lastSwipeAmount = horizontalAmount;
        }

        private static void setLayoutWidth(View v, int newWidth) {
            // Reassigning the params with setLayoutParams requests a new layout, so the new width
            // takes effect.
            ViewGroup.LayoutParams params = v.getLayoutParams();
            params.width = newWidth;
            v.setLayoutParams(params);
        }

        @Override
        public View getSwipeableContainerView() {
            // The swipe manager slides this container; views outside it, such as the options, stay
            // in place unless moved in onSlideAmountUpdated.
            return swipeableContainer;
        }
    }

    /**
     * Both values are fractions of the row width: 0.6 is the open width of the option area, and
     * 0.7 is the slide distance beyond which the row is hidden.
     */
    static final float OPTIONS_AREA_PROPORTION = 0.6f;
    static final float REMOVE_ITEM_THRESHOLD = 0.7f;

}
