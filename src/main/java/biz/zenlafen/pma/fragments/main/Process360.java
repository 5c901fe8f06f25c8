/*
 * Shows the user's 360 processes either as a step wizard for one unfinished process or as a list
 * of all of them. onAttach must run first, since every method casts the stored activity to
 * MainActivity or AppCompatActivity. onCreateView builds the green action bar, and initLayout then
 * fetches process360/list/all in the background. handleList stores the array in list and picks
 * activeProcess360, the first row whose process_status is below 4, then calls initWizard or
 * initReport. The action bar icon and the list rows switch between the two views, and both open
 * detail or report screens through openProcess360Activity.
 */
package biz.zenlafen.pma.fragments.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import biz.zenlafen.pma.MainActivity;
import biz.zenlafen.pma.Process360Activity;
import biz.zenlafen.pma.Process360ChooseActivity;
import biz.zenlafen.pma.R;
import biz.zenlafen.pma.core.GlobalAsyncTask;
import biz.zenlafen.pma.core.OnEventListener;
import biz.zenlafen.pma.core.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class Process360 extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach; onCreateView and the helpers it triggers read it,
     * so they need the fragment to be attached.
     */
    FragmentActivity fragmentActivity;
    ViewGroup fragmentView;
    LinearLayout wizardLayout, reportLayout;
    Utils utils;
    TextView rightIcon;
    /**
     * Holds the last array parsed by handleList; initReport builds its rows from it and reads no
     * other source.
     */
    JSONArray list;
    /**
     * The process the wizard shows; handleList sets it from the fetched list, and a tap on a
     * report row with status below 4 replaces it.
     */
    JSONObject activeProcess360;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Fragment lifecycle runs onAttach before onCreateView, so fragmentActivity is already set
        // when Utils is built here.
        utils               =   new Utils(fragmentActivity);
        fragmentView        =   (ViewGroup) inflater.inflate(R.layout.fragment_main_process360, container, false);

        // The action bar must exist before initLayout starts the request, because initReport and
        // initWizard both change rightIcon's visibility.
        initCustomActionBar();
        ((MainActivity)fragmentActivity).changeLayoutColor(R.color.green);
        ((MainActivity)fragmentActivity).activateOtherTab();

        // init fragment layout
        initLayout();

        return fragmentView;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        if (context instanceof Activity){
            this.fragmentActivity = (FragmentActivity) context;
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        this.fragmentActivity = null;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Replaces the plain title bar with a green custom view whose right icon switches to the
     * report list.
     */
    private void initCustomActionBar()
    {
        ActionBar actionBar = ((AppCompatActivity)fragmentActivity).getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);

        LayoutInflater layoutInflater   =   fragmentActivity.getLayoutInflater();
        View customView                 =   layoutInflater.inflate(R.layout.custom_action_bar2, null);
        customView.setBackgroundColor(fragmentActivity.getResources().getColor(R.color.green));
        customView.setLayoutParams(
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // init title
        TextView title  =   (TextView) customView.findViewById(R.id.title);
        String process360_title =   getString(R.string.assessment_process360);
        // Removes the "360° " prefix from the localized title; a translation without that exact
        // text is shown unchanged.
        process360_title = process360_title.replace("360° ", "");
        title.setText(process360_title);

        rightIcon  =   (TextView) customView.findViewById(R.id.rightIcon);
        rightIcon.setText(getString(R.string.fa_bars));
        utils.initFontAwesomeIcon(rightIcon);

        // initReport hides this icon itself, and initWizard shows it again, so the icon only
        // appears while the wizard is visible.
        rightIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                initReport();
            }
        });

        // Zero elevation drops the bar's shadow, so the green bar and the green content below it
        // read as one surface.
        actionBar.setElevation(0);
        actionBar.setBackgroundDrawable(new ColorDrawable(fragmentActivity.getResources().getColor(R.color.green)));
        actionBar.setCustomView(customView);
        actionBar.setDisplayShowCustomEnabled(true);

    }

    private void initLayout(){

        wizardLayout            =   (LinearLayout) fragmentView.findViewById(R.id.wizardLayout);
        reportLayout            =   (LinearLayout) fragmentView.findViewById(R.id.reportLayout);
        getProcessListAll();
    }

    /**
     * The layout is blocked for the whole request and unblocked in both callbacks. On failure
     * nothing else happens, so neither the wizard nor the list appears.
     */
    private void getProcessListAll()
    {
        utils.blockLayout();
        new GlobalAsyncTask(fragmentActivity, new OnEventListener<String>() {
            @Override
            public void onSuccess(String result) {
                utils.unblockLayout();
                Log.d("result", result);
                handleList(result);
            }

            @Override
            public void onFailure(Exception e) {
                utils.unblockLayout();
            }

        }, "process360/list/all", "GET", "").execute();

    }

    /**
     * Parses the server array and chooses the first view. For example, process_status values [5,
     * 3, 2] make row 1 (status 3) active and open the wizard. [5, 5] gives no active row and opens
     * the list. An empty array only reveals emptyLayout. A parse error is logged and leaves the
     * screen as it was.
     */
    private void handleList(String result){
        try{
            list = new JSONArray(result);
            // A process kept from an earlier view of this fragment must not open the wizard.
            activeProcess360 = null;
            if(list.length() != 0){
                // The loop stops at the first match, so the server's row order decides which
                // unfinished process the wizard shows.
                for(int i = 0; i <list.length();i++){
                    JSONObject row = list.getJSONObject(i);
                    if(row.optInt("process_status") < 4){
                        activeProcess360 = row;
                        break;
                    }
                }

                if(activeProcess360!=null){
                    // show wizard layout
                    initWizard();

                }
                else{
                    initReport();
                }
            }
            else{
                TextView emptyLayout = (TextView) fragmentView.findViewById(R.id.emptyLayout);
                emptyLayout.setVisibility(View.VISIBLE);
            }
        }
        catch (Exception e){
            Log.d("error", e.toString());
        }
    }

    /**
     * Shows the list and hides the wizard. Rows are inflated only while reportLayout has no
     * children, so toggling back and forth does not add the same rows twice.
     */
    private void initReport(){
        try{
            rightIcon.setVisibility(View.INVISIBLE);
            reportLayout.setVisibility(View.VISIBLE);
            wizardLayout.setVisibility(View.GONE);

            if(reportLayout.getChildCount() == 0) {
                for (int i = 0; i < list.length(); i++) {
                    // Declared final so each row's click listener captures its own process object.
                    final JSONObject process360 = list.getJSONObject(i);

                    LinearLayout item = (LinearLayout) fragmentActivity.getLayoutInflater().inflate(R.layout.title_with_gray_bg, null);
                    TextView title = (TextView) item.findViewById(R.id.title);
                    title.setText(process360.optString("name"));

                    TextView desc = (TextView) item.findViewById(R.id.desc);
                    // getString throws when date_created is missing; the outer catch then logs the
                    // error and stops the loop, so the rows after it are not added.
                    desc.setText(utils.getDate(process360.getString("date_created")));

                    item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // A status below 4 makes this row the active process and returns
                                // to the wizard. Status 5 opens the report screen. Any other
                                // status leaves the tap without effect.
                                if (process360.optInt("process_status") < 4) {
                                    activeProcess360 = process360;
                                    initWizard();
                                } else if (process360.optInt("process_status") == 5) {
                                    openProcess360Activity("report", process360.optString("process_id"), process360.optString("id"));
                                }
                            } catch (Exception e) {

                            }
                        }
                    });

                    reportLayout.addView(item);
                }
            }
        }
        catch (Exception e){
            Log.d("error", e.toString());
        }
    }

    /**
     * Shows the wizard, hides the list, then styles the choose and evaluate steps from
     * activeProcess360. Only status 2 and status 3 restyle the steps; any other value keeps
     * whatever styling the views already have.
     */
    private void initWizard(){

        rightIcon.setVisibility(View.VISIBLE);
        wizardLayout.setVisibility(View.VISIBLE);
        reportLayout.setVisibility(View.GONE);

        TextView chooseCheck        =  (TextView) fragmentView.findViewById(R.id.chooseCheck);
        utils.initFontAwesomeIcon(chooseCheck);
        TextView chooseInfo        =  (TextView) fragmentView.findViewById(R.id.chooseInfo);
        utils.initFontAwesomeIcon(chooseInfo);
        TextView evaluateCheck        =  (TextView) fragmentView.findViewById(R.id.evaluateCheck);
        utils.initFontAwesomeIcon(evaluateCheck);
        TextView evaluateInfo        =  (TextView) fragmentView.findViewById(R.id.evaluateInfo);
        utils.initFontAwesomeIcon(evaluateInfo);


        final LinearLayout chooseLayout     =   (LinearLayout) fragmentView.findViewById(R.id.chooseLayout);
        TextView chooseTitle                =   (TextView) fragmentView.findViewById(R.id.chooseTitle);

        TextView reportCheck        =  (TextView) fragmentView.findViewById(R.id.reportCheck);
        utils.initFontAwesomeIcon(reportCheck);

        // optInt yields 0 when process_status is absent, so such a process matches neither branch
        // below.
        Integer status  =   activeProcess360.optInt("process_status");
        Log.d("status", status.toString());
        if(status == 2){
            // choose selected
            chooseLayout.setBackground(getResources().getDrawable(R.drawable.green_outline_r50_bold));
            // Status 2 marks the choose step as current: a bold green outline and green text, with
            // its info icon as the action.
            chooseTitle.setTextColor(getResources().getColor(R.color.green));
            chooseInfo.setTextColor(getResources().getColor(R.color.green));


            // check
            evaluateInfo.setVisibility(View.INVISIBLE);
            chooseCheck.setVisibility(View.INVISIBLE);
            // A status-3 process shown before may have hidden or styled these.
            chooseInfo.setVisibility(View.VISIBLE);
            evaluateCheck.setVisibility(View.VISIBLE);
            fragmentView.findViewById(R.id.evaluateLayout).setBackground(getResources().getDrawable(R.drawable.black_outline_r50));
            ((TextView) fragmentView.findViewById(R.id.evaluateTitle)).setTextColor(getResources().getColor(R.color.gray));

            // action for __readonly__ or __create__
            chooseInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This reads the separate status field, not process_status. The value "1"
                    // opens the chooser for a new selection and passes the numeric id; any other
                    // value opens the read-only detail screen.
                    if(activeProcess360.optString("status").equals("1")){
                        // new process
                        Intent intent   =	new Intent(fragmentActivity, Process360ChooseActivity.class);
                        // FLAG_ACTIVITY_NEW_TASK is added alongside any flags already on the
                        // intent.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("process360_id", activeProcess360.optInt("id"));
                        fragmentActivity.startActivity(intent);
                    }
                    else{
                        // readonly
                        openProcess360Activity("detail", activeProcess360.optString("process_id"), activeProcess360.optString("id"));

                    }

                }
            });

        }
        else if(status == 3){

            // Status 3 marks evaluate as current with a bold outline, and shows choose as done
            // with a thin green outline and a visible check.
            LinearLayout evaluateLayout     =   (LinearLayout) fragmentView.findViewById(R.id.evaluateLayout);
            evaluateLayout.setBackground(getResources().getDrawable(R.drawable.green_outline_r50_bold));

            TextView evaluateTitle                =   (TextView) fragmentView.findViewById(R.id.evaluateTitle);
            evaluateTitle.setTextColor(getResources().getColor(R.color.green));
            evaluateInfo.setTextColor(getResources().getColor(R.color.green));


            // choose selected
            chooseLayout.setBackground(getResources().getDrawable(R.drawable.green_outline_r50));
            chooseTitle.setTextColor(getResources().getColor(R.color.green));
            chooseCheck.setTextColor(getResources().getColor(R.color.green));


            // check
            chooseInfo.setVisibility(View.INVISIBLE);
            evaluateCheck.setVisibility(View.INVISIBLE);
            // A status-2 process shown before may have hidden these.
            evaluateInfo.setVisibility(View.VISIBLE);
            chooseCheck.setVisibility(View.VISIBLE);

            // setOnClickListener replaces any earlier listener on each call. The listener reads
            // activeProcess360 when tapped, so it follows whichever process is active at that
            // moment.
            evaluateInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        openProcess360Activity("detail", activeProcess360.optString("process_id"), activeProcess360.optString("id"));
                }
            });
        }

        // The arrow icons between steps are set up for every status, including ones that match
        // neither branch.
        TextView arrow1        =  (TextView) fragmentView.findViewById(R.id.arrow1);
        utils.initFontAwesomeIcon(arrow1);
        TextView arrow2        =  (TextView) fragmentView.findViewById(R.id.arrow2);
        utils.initFontAwesomeIcon(arrow2);


    }

    // helpers
    private void openProcess360Activity(String type, String processId, String process360Id){
        // Opens Process360Activity with the screen type ("detail" or "report" from the callers),
        // both ids as strings, and the signed-in user's id and name from preferences.
        Intent intent   =	new Intent(fragmentActivity, Process360Activity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("type", type);
        intent.putExtra("processId", processId);
        intent.putExtra("process360Id", process360Id);
        intent.putExtra("userId", utils.getPreferencesValue("id"));
        intent.putExtra("name", utils.getPreferencesValue("name"));
        fragmentActivity.startActivity(intent);
    }

}
