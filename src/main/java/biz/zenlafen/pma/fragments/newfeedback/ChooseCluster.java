/*
 * Lets the user pick feedback clusters from a single group and then hands them to ChooseEvaluator.
 * onCreateView reads the host NewFeedbackActivity's type, and initLayout wires the next button and
 * fetches cluster/wizard/all. initClusters sorts each cluster into group 1 (competence), 2
 * (corporate), 3 (skill) or 4 (mentor); non-360 clusters are skipped when type is "give". Each tap
 * goes through handleSelection, which toggles a cluster only while the other three groups have no
 * selection, restyles it, and lets handleNextAction show next and set isCorporate. next sends the
 * one non-empty list as clusterIds.
 */
package biz.zenlafen.pma.fragments.newfeedback;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import biz.zenlafen.pma.NewFeedbackActivity;
import biz.zenlafen.pma.R;
import biz.zenlafen.pma.core.GlobalAsyncTask;
import biz.zenlafen.pma.core.OnEventListener;
import biz.zenlafen.pma.core.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChooseCluster extends Fragment {

    FragmentActivity    fragmentActivity;
    ViewGroup           fragmentView;
    /**
     * type starts as an empty string and is replaced by the host's type in onCreateView;
     * initClusters compares it with "give".
     */
    String language, type = "";
    Utils utils;
    ScrollView askLayout;
    /**
     * One id list per group: 1 is selected360Clusters, 2 is selectedDepClusters, 3 is
     * selectedSkillClusters and 4 is selectedMentorClusters. checkGroupSelectionLimit lets only
     * one of them be non-empty at a time.
     */
    ArrayList<Integer> selected360Clusters, selectedDepClusters, selectedSkillClusters, selectedMentorClusters;
    JSONArray clusters;
    /**
     * Stays null until handleNextAction runs with a selection. The next button is visible only
     * after that point, so the putBoolean unboxing in its listener always gets a value.
     */
    Boolean isCorporate;
    LinearLayout competenceTitle, corporateTitle, skillTitle, mentorTitle;
    TextView next;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        utils   =   new Utils(fragmentActivity);
        fragmentView       =   (ViewGroup) inflater.inflate(R.layout.fragment_newfeedback_choose_cluster, container, false);

        // get language
        language    =   utils.getPreferencesValue("language");
        // init arrays
        selected360Clusters             =   new ArrayList<>();
        // The lists are recreated on each onCreateView, so a rebuilt view starts with no
        // selection.
        selectedDepClusters             =   new ArrayList<>();
        selectedSkillClusters           =   new ArrayList<>();
        selectedMentorClusters          =   new ArrayList<>();

        // init type
        type     =   ((NewFeedbackActivity)fragmentActivity).getType();
        // init fragment layout
        initLayout();

        // The host activity must be a NewFeedbackActivity; the cast above fails for any other
        // host.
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

    private void initLayout(){
        competenceTitle          =   (LinearLayout) fragmentView.findViewById(R.id.competenceTitle);
        corporateTitle          =   (LinearLayout) fragmentView.findViewById(R.id.corporateTitle);


        skillTitle   =   (LinearLayout) fragmentView.findViewById(R.id.skillTitle);
        mentorTitle   =   (LinearLayout) fragmentView.findViewById(R.id.mentorTitle);

        askLayout            =   (ScrollView) fragmentView.findViewById(R.id.askLayout);

        // init footer icons
        LinearLayout footer     =   (LinearLayout)fragmentView.findViewById(R.id.footer);
        utils.initFontAwesomeIconAll(footer);

        next =   (TextView) fragmentView.findViewById(R.id.next);
        next.setVisibility(View.INVISIBLE);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args =   new Bundle();
                // Only one list can be non-empty, so the chain picks the selected group. The final
                // branch also covers the case where every list is empty, which cannot be reached
                // by a tap because next is hidden then.
                args.putBoolean("isCorporate", isCorporate);

                if(selected360Clusters.size()>0){
                    args.putIntegerArrayList("clusterIds", selected360Clusters);
                }
                else if(selectedDepClusters.size()>0){
                    args.putIntegerArrayList("clusterIds", selectedDepClusters);
                }
                else if(selectedMentorClusters.size()>0){
                    args.putIntegerArrayList("clusterIds", selectedMentorClusters);
                    // mentorBased is put only for the mentor group, so ChooseEvaluator finds it
                    // absent for the other three.
                    args.putBoolean("mentorBased",true);
                }
                else{
                    args.putIntegerArrayList("clusterIds", selectedSkillClusters);
                }

                ChooseEvaluator fragment = new ChooseEvaluator();
                fragment.setArguments(args);
                utils.loadFragment(fragment,R.id.newFeedbackLayout, true);
            }
        });



        getClusters();

    }

    /**
     * Fetches all wizard clusters with the layout blocked. A response that is not a JSON array is
     * silently ignored, which leaves every section empty.
     */
    private void getClusters(){
        utils.blockLayout();
        new GlobalAsyncTask(fragmentActivity, new OnEventListener<String>() {
            @Override
            public void onSuccess(String result) {
                utils.unblockLayout();

                try{
                    clusters = new JSONArray(result);
                    initClusters();
                }
                catch (Exception e ){

                }



            }

            @Override
            public void onFailure(Exception e) {
                utils.unblockLayout();
            }

        }, "cluster/wizard/all", "GET", "").execute();

    }

    /**
     * Inflates one button per cluster into its group's section. Any exception, such as a cluster
     * without id or name, ends the loop silently, so the clusters after it are not drawn.
     */
    private void initClusters(){
        try{
            final LinearLayout corporateClusters          =   (LinearLayout) fragmentView.findViewById(R.id.corporateClusters);
            final LinearLayout competenceClusters          =   (LinearLayout) fragmentView.findViewById(R.id.competenceClusters);

            final LinearLayout skillClusters          =   (LinearLayout) fragmentView.findViewById(R.id.skillClusters);

            final LinearLayout mentorClusters          =   (LinearLayout) fragmentView.findViewById(R.id.mentorClusters);


            for (int i=0; i<clusters.length(); i++){
                final JSONObject cluster  =   clusters.getJSONObject(i);
                if(!cluster.optBoolean("is360") && type.equals("give")){
                    continue;
                }
                else{
                    // draw cluster
                    LinearLayout clusterButton  =   (LinearLayout) fragmentActivity.getLayoutInflater().inflate(R.layout.cluster_button, null);

                    final RelativeLayout clusterLayout         =   (RelativeLayout) clusterButton.findViewById(R.id.clusterLayout);
                    // The button's view id becomes the server's cluster id. The listener below
                    // reads the id from the JSON again instead of from the view.
                    clusterLayout.setId(cluster.getInt("id"));
                    final TextView clusterName      =   (TextView)clusterButton.findViewById(R.id.clusterName);
                    clusterName.setText(cluster.getString("name"));

                    final TextView infoIcon     =   (TextView)clusterButton.findViewById(R.id.infoIcon);
                    utils.initFontAwesomeIcon(infoIcon);

                    infoIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try{
                                JSONObject arg  =   new JSONObject();
                                arg.put("id", cluster.optString("id"));
                                arg.put("is360", cluster.optBoolean("is360"));

                                // Passes the cluster id and is360 flag so the info screen can load
                                // that cluster's details.
                                utils.openInfoActivity(R.color.colorPrimary, R.layout.info_cluster_detail, arg);
                            }
                            catch (Exception e){

                            }
                        }
                    });


                    // set group type
                    // default competence
                    Integer groupType  =   1;
                    // Starts from group 1 (competence) and is changed only for skill, mentor or
                    // corporate clusters.
                    if(cluster.optBoolean("is360")){
                        if(cluster.optBoolean("is360")){
                            clusterLayout.setBackground(ContextCompat.getDrawable(fragmentActivity, R.drawable.outline_green_bg));
                            // skill or competence
                            if(cluster.opt("attribute") instanceof JSONObject
                                    && cluster.getJSONObject("attribute").optString("wizardCat").equals("skill") ){

                                // A 360 cluster is a skill cluster only when attribute is a
                                // JSONObject whose wizardCat is "skill". The instanceof test keeps
                                // getJSONObject from throwing on a missing or non-object
                                // attribute; such a cluster goes to competence.
                                groupType  =   3;
                                clusterLayout.setBackground(ContextCompat.getDrawable(fragmentActivity, R.drawable.outline_orange_bg));
                                clusterName.setTextColor(getResources().getColor(R.color.dark_orange));
                                infoIcon.setTextColor(getResources().getColor(R.color.dark_orange));
                                skillClusters.addView(clusterButton);
                                // Each section and its title are revealed when their first button
                                // arrives, so a group with no clusters stays hidden.
                                if(skillClusters.getVisibility() == View.GONE) {
                                    skillClusters.setVisibility(View.VISIBLE);
                                    skillTitle.setVisibility(View.VISIBLE);
                                }

                            }
                            else{

                                clusterLayout.setBackground(ContextCompat.getDrawable(fragmentActivity, R.drawable.outline_green_bg));

                                clusterName.setTextColor(getResources().getColor(R.color.dark_green));
                                infoIcon.setTextColor(getResources().getColor(R.color.dark_green));

                                competenceClusters.addView(clusterButton);
                                if(competenceClusters.getVisibility() == View.GONE) {
                                    competenceClusters.setVisibility(View.VISIBLE);
                                    competenceTitle.setVisibility(View.VISIBLE);
                                }
                            }

                        }
                    }
                    else{
                        // A non-360 cluster goes to mentor (4) only when wizardCat is
                        // "mentorBased"; everything else goes to corporate (2). These buttons keep
                        // the layout's default styling, which getGroupStyle's blue outline
                        // restores on deselect.
                        if(cluster.opt("attribute") instanceof JSONObject && cluster.getJSONObject("attribute").optString("wizardCat").equals("mentorBased") ){
                            groupType  =   4;
                            mentorClusters.addView(clusterButton);
                            if(mentorClusters.getVisibility() == View.GONE) {
                                mentorClusters.setVisibility(View.VISIBLE);
                                mentorTitle.setVisibility(View.VISIBLE);
                            }
                        }
                        else{
                            groupType  =   2;
                            corporateClusters.addView(clusterButton);
                            if(corporateClusters.getVisibility() == View.GONE) {
                                corporateClusters.setVisibility(View.VISIBLE);
                                corporateTitle.setVisibility(View.VISIBLE);
                            }
                        }

                    }

                    // A final copy so the click listener can capture the group number.
                    final Integer clusterType  =   groupType;

                    // toggle selection on click
                    clusterLayout.setOnClickListener(new View.OnClickListener() {
                        // The button's own name and icon views are passed so handleSelection can
                        // restyle only this button.
                        @Override
                        public void onClick(View v) {
                            handleSelection(clusterLayout, clusterName, infoIcon, cluster.optInt("id"), clusterType);

                        }
                    });

                }
            }

        }
        catch (Exception e){

        }
    }

    /**
     * Toggles one cluster within its group. For example, with competence holding [7], tapping a
     * skill cluster fails the limit and shows the alert, while tapping cluster 7 again deselects
     * it. Because selectedId is an Integer, clusterIds.remove uses remove(Object) and drops the
     * value 7, not the item at index 7.
     */
    private void handleSelection(RelativeLayout cluster, TextView title, TextView info, Integer selectedId, Integer type ){
        try{
            // check selection limit
            if(checkGroupSelectionLimit(type)){

                // The group's color and outline drawable are used both to restore the unselected
                // look and to tint the selected fill.
                JSONObject colors               =   getGroupStyle(type);
                ArrayList<Integer> clusterIds   =   getCurrentClusterList(type);

                if(clusterIds.contains(selectedId)){
                    // un select
                    title.setTextColor(getResources().getColor(colors.optInt("color")));
                    info.setTextColor(getResources().getColor(colors.optInt("color")));
                    cluster.setBackground(getResources().getDrawable(colors.optInt("drawable")));
                    clusterIds.remove(selectedId);
                }
                else{
                    // select
                    title.setTextColor(getResources().getColor(R.color.white));
                    info.setTextColor(getResources().getColor(R.color.white));

                    Drawable background     =   fragmentActivity.getResources().getDrawable(R.drawable.radius_bg);
                    // SRC_ATOP paints the group color over the rounded background's opaque pixels,
                    // giving a solid fill that matches the white text.
                    background.setColorFilter(new PorterDuffColorFilter(getResources().getColor(colors.optInt("color")), PorterDuff.Mode.SRC_ATOP));

                    cluster.setBackground(background);
                    clusterIds.add(selectedId);
                }

                // show/hide next buttons
                handleNextAction();
            }
            else{
                // show error message
                utils.alert("", getString(R.string.cluster_choose_limit));
            }


        }
        catch (Exception e){

        }
    }

    // helper
    private ArrayList<Integer> getCurrentClusterList(Integer type){
        // Maps a group number to its list; 1 and any number outside 2 to 4 fall back to
        // selected360Clusters.
        ArrayList<Integer> list     =   selected360Clusters;
        switch(type){
            case 2:
                list    =   selectedDepClusters;
                break;

            case 3:
                list    =   selectedSkillClusters;
                break;
            case 4:
                list    =   selectedMentorClusters;
                break;
        }

        return list;
    }
    /**
     * Returns resource ids in a JSONObject under "color" and "drawable": groups 2 and 4 share dark
     * blue with outline_bg, group 3 uses orange, and anything else uses green. Callers read the
     * values back with optInt.
     */
    private JSONObject getGroupStyle(Integer type){
        Integer color           =   R.color.dark_green;
        Integer background      =   R.drawable.outline_green_bg;

        switch(type){
            case 2:
            case 4:
                color           =   R.color.dark_blue;
                background      =   R.drawable.outline_bg;

                break;

            case 3:
                color           =   R.color.dark_orange;
                background      =   R.drawable.outline_orange_bg;

                break;
        }

        JSONObject colors   =   new JSONObject();

        try{
            colors.put("color", color);
            colors.put("drawable", background);
        }
        catch(Exception e){

        }

        return colors;
    }
    /**
     * Allows a tap only when the three other groups are all empty, so picks inside the current
     * group are not capped here. A group number outside 1 to 4 is refused and shows the alert.
     */
    private boolean checkGroupSelectionLimit(Integer type){
        boolean allowed   =   false;

        switch(type){
            case 1:
                if(selectedMentorClusters.size() == 0 && selectedDepClusters.size()   == 0 && selectedSkillClusters.size() == 0 ){
                    allowed   =   true;
                }
                break;
            case 2:
                if(selectedMentorClusters.size() == 0 && selected360Clusters.size()   == 0 && selectedSkillClusters.size() == 0 ){
                    allowed   =   true;
                }
                break;
            case 3:
                if(selectedMentorClusters.size() == 0 && selected360Clusters.size()   == 0 && selectedDepClusters.size() == 0 ){
                    allowed   =   true;
                }
                break;
            case 4:
                if(selectedSkillClusters.size() == 0 && selected360Clusters.size()   == 0 && selectedDepClusters.size() == 0 ){
                    allowed   =   true;
                }
                break;

        }

        return allowed;
    }
    /**
     * Called after every toggle. Removing the last selection hides next and leaves isCorporate at
     * its previous value. Otherwise isCorporate becomes true when corporate or mentor clusters are
     * selected, and false for competence or skill.
     */
    private void handleNextAction(){
        if(selectedMentorClusters.size()>0 || selectedDepClusters.size() > 0 || selected360Clusters.size() > 0 ||
                selectedSkillClusters.size()   > 0 ){
            // show next button
            next.setVisibility(View.VISIBLE);
            isCorporate     =   selectedDepClusters.size()>0 || selectedMentorClusters.size() > 0;

        }
        else{
            next.setVisibility(View.INVISIBLE);
        }
    }


}
