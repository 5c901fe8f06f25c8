/*
 * Lists the attendees of the feedback item whose "id" arrives in the launching intent's extras,
 * together with a bar and text showing what share of them have answered. Creation ends in
 * getAttendees, which blocks the layout and requests the list with answer status; its success
 * callback parses the JSON reply into three index-aligned lists and binds a SimpleAdapter. Each
 * row's icon posts a delete for that attendee, and only a "204" reply removes the same index from
 * all three lists. Both request callbacks unblock the layout.
 */
package biz.zenlafen.pma;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import biz.zenlafen.pma.core.GlobalAsyncTask;
import biz.zenlafen.pma.core.OnEventListener;
import biz.zenlafen.pma.core.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AttendeesActivity extends AppCompatActivity {
    Bundle extra;
    Utils utils;
    SimpleAdapter adapter;
    ListView listView;
    TextView resultText;
    View percentage;
    /**
     * pList, ids and labels stay index-aligned: entry i of each describes the same attendee, so
     * every removal must hit all three at one index.
     */
    List<HashMap<String, String>> pList=new ArrayList<>();
    ArrayList<Integer> ids=new ArrayList<>();
    ArrayList<String> labels=new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attendees);
        utils=new Utils(this);
        extra=getIntent().getExtras();
        utils.addDefaultActionBar(getSupportActionBar(),getString(R.string.participants),R.color.colorPrimary);
        initLayout();
    }

    private void initLayout(){
        listView=findViewById(R.id.listView);
        resultText=findViewById(R.id.resultText);
        percentage=findViewById(R.id.percentage);

        TextView close=findViewById(R.id.close);
        utils.initFontAwesomeIcon(close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        getAttendees();
    }

    private void getAttendees(){
        // Every path through the callbacks below unblocks the layout again, whether the request
        // succeeds or fails.
        utils.blockLayout();
        new GlobalAsyncTask(this, new OnEventListener<String>() {
            @Override
            public void onSuccess(String s) {
                Log.d("result",s);
                initAttendeeList(s);
                utils.unblockLayout();
            }
            @Override
            public void onFailure(Exception e) {
                utils.unblockLayout();
            }
        },"feedback/"+extra.getInt("id")+"/attendees?with_answer_status=true","GET","").execute();
    }

    private void initAttendeeList(String result) {
        try {
            ArrayList<Integer> parentIds = new ArrayList<>();
            // The stored "parents" preference must be a JSON array of integers; the ids are
            // collected so getLabel can compare them with each attendee's own parents.
            JSONArray parents = new JSONArray(utils.getPreferencesValue("parents"));

            if (parents.length() > 0)
                for (int k = 0; k < parents.length(); k++) {
                    parentIds.add(parents.getInt(k));
                }
            // The lists are rebuilt from scratch, so a repeated load replaces earlier rows instead
            // of appending duplicates.
            pList = new ArrayList<>();
            ids = new ArrayList<>();
            labels=new ArrayList<>();
            JSONArray data = new JSONArray(result);
            Integer answered=0;
            for (int i = 0; i < data.length(); i++) {
                JSONObject item = data.getJSONObject(i);
                ids.add(item.getInt("id"));
                // The label is stored only in labels, not in the row map, and later decides
                // whether the row's delete icon shows.
                String label=utils.getLabel(item.optJSONArray("parents"),item.optInt("id"), parentIds,Integer.parseInt(utils.getPreferencesValue("id")),true);
                labels.add(label);
                HashMap<String, String> row = new HashMap<>();
                row.put("name", item.optString("user"));
                // A missing "answered" field reads as false and is not counted.
                if(item.optBoolean("answered")){
                    answered++;
                }
                pList.add(row);
            }
            // The first argument is the answered count and the second the total.
            updateProgress(answered, data.length());
            String[] keysList = {"name", "label"};
            int[] idsList = {R.id.name, R.id.label};
            // Giving every position its own view type (count floored at 1, since ListView needs at
            // least one type) keeps ListView from handing one row's recycled view to another; with
            // 5 attendees there are 5 types.
            adapter = new SimpleAdapter(this, pList, R.layout.newfeedback_person_listview, keysList, idsList){
                @Override
                public int getViewTypeCount() {
                    int val=getCount();
                    return val > 0 ? val : 1;
                }
                @Override
                public int getItemViewType(int position) {
                    return position;
                }
                @Override
                public View getView(final int position, View convertView, ViewGroup parent) {
                    View row = super.getView(position, convertView, parent);
                    TextView icon=row.findViewById(R.id.icon);
                    utils.initFontAwesomeIcon(icon);
                    icon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The position is the one current when the row was bound and indexes
                            // ids to find the user to delete.
                            deleteAttendee(ids.get(position), position);
                        }
                    });
                    // The icon shows only when the extra "editRulePassed" is true and the row's
                    // label is neither "s" nor "m"; otherwise it is invisible but keeps its space.
                    if(!extra.getBoolean("editRulePassed")){
                        icon.setVisibility(View.INVISIBLE);
                    }else{
                        if(extra.getBoolean("editRulePassed")) {
                            if (labels.get(position).equals("s") || labels.get(position).equals("m"))
                                icon.setVisibility(View.INVISIBLE);
                            else icon.setVisibility(View.VISIBLE);
                        }
                    }
                    TextView label=row.findViewById(R.id.label);
                    label.setVisibility(View.INVISIBLE);
                    return row;
                }
            };
            listView.setAdapter(adapter);



        } catch (Exception e) {}
    }

    /**
     * Integer arithmetic sets the bar's layout weight: with 3 of 8 answered, 300 / 8 gives 37, so
     * the text reads "37% …". With no attendees the bar keeps its layout and the text shows 0%.
     */
    private void updateProgress(Integer answered, Integer total){
        Integer percentage=0;
        if(total>0) {
            percentage = Math.round((answered * 100) / total);
            int width = (int) getResources().getDimension(R.dimen.dp_6);
            View bar = findViewById(R.id.percentage);
            bar.setLayoutParams(new LinearLayout.LayoutParams(0, width, percentage));
        }
        resultText.setText(percentage+"% "+getString(R.string.completed));
    }

    /**
     * Sends the attendee's id as "user_id"; any reply other than "204" leaves the list unchanged.
     */
    private void deleteAttendee(Integer id, Integer position){
        try{
            JSONObject json=new JSONObject();
            json.put("user_id",id);
            utils.blockLayout();
            new GlobalAsyncTask(this, new OnEventListener<String>() {
                @Override
                public void onSuccess(String s) {
                    if(s.equals("204")){
                        // The int cast makes these calls remove by index instead of looking for an
                        // equal Integer object.
                        pList.remove((int)position);
                        labels.remove((int)position);
                        ids.remove((int)position);
                        adapter.notifyDataSetChanged();
                    }
                    utils.unblockLayout();
                }
                @Override
                public void onFailure(Exception e) {
                    utils.unblockLayout();
                }
            },"feedback/"+extra.getInt("id")+"/attendee/delete","POST",json.toString()).execute();
        }catch (Exception e){}
    }





}
