/*
 * Lets the user search by text and then acts on the picked result in one of two ways. A query of
 * at least three characters is POSTed as {"q": query} to "search/" plus the "type" extra, with the
 * layout blocked until either callback runs, and the JSON array reply fills a list of name and
 * department rows. Tapping a row either adds that person to the feedback named by a positive
 * "feedback_id" extra, then shows a dialog whose OK closes the activity, or writes the row's name,
 * id and parents into the "TempList" preferences and finishes, so the caller reads the choice back
 * from there.
 */
package biz.zenlafen.pma;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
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

public class SearchActivity extends AppCompatActivity {

    Utils utils;
    Bundle extra;
    ListView listView;
    /**
     * Private "TempList" preferences carry the selected row back to whoever opened this screen.
     */
    SharedPreferences tempList;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        getSupportActionBar().hide(); // hide action bar

        // temp preferences
        tempList = getApplicationContext().getSharedPreferences("TempList", Context.MODE_PRIVATE);

        // get extras
        extra = getIntent().getExtras();

        // initialize
        utils = new Utils(this);

        initLayout();
    }

    private void initLayout() {

        // initialize
        listView = findViewById(R.id.listView);
        SearchView searchView = findViewById(R.id.searchView);
        // Expands the search field at once so the user can type without tapping the icon first.
        searchView.setIconified(false); // show searchView by default

        // search on query submit
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextSubmit(String query) {

                checkSearchField(query);
                // Returning true marks the submit as handled here.
                return true;
            }
            public boolean onQueryTextChange(String newText) {
                // Typing alone never searches; only a submit or the search button does.
                return true;
            }
        });

        // search button
        TextView searchButton = findViewById(R.id.searchButton);
        utils.initFontAwesomeIcon(searchButton);
        searchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Reads the field's current text so the button behaves exactly like a keyboard
                // submit.
                checkSearchField(searchView.getQuery().toString());
            }
        });
    }

    private void checkSearchField(String query) {
        // do rule check
        if (query.length() >= 3) {
            search(query);
        }
        else {
            utils.alert("", getString(R.string.search_char_limit));
        }
    }

    private void search(String query) {
        try {

            // Blocked before the request starts; both onSuccess and onFailure unblock it.
            utils.blockLayout(); // block layout

            // build post data
            JSONObject postData = new JSONObject();
            postData.put("q", query);

            new GlobalAsyncTask(this, new OnEventListener<String>() {
                public void onSuccess(String result) {

                    // unblock layout
                    utils.unblockLayout();

                    // A "404" reply leaves the list untouched, so any earlier results stay on
                    // screen.
                    if (!result.equals("404")) {
                        initList(result); // init list
                    }
                }
                public void onFailure(Exception e) {
                    // unblock layout
                    utils.unblockLayout();
                }
            }, "search/" + extra.getString("type"), "POST", postData.toString()).execute();
        }
        catch (Exception ignored) {}

    }

    private void initList(String result) {
        try {

            // initialize
            JSONArray jsonArray = new JSONArray(result);
            // data holds display rows, while names, ids and parents are parallel lists sharing the
            // same index, so a click position maps straight into them.
            List<HashMap<String, String>> data = new ArrayList<>();
            final ArrayList<String> names = new ArrayList<>();
            final ArrayList<JSONArray> parents = new ArrayList<>();
            final ArrayList<Integer> ids = new ArrayList<>();

            for (int i=0; i<jsonArray.length(); i++) {

                JSONObject jsonObject = jsonArray.getJSONObject(i);
                HashMap<String, String> row = new HashMap<>();
                row.put("name", jsonObject.optString("name"));
                row.put("info", jsonObject.optString("department_name"));

                // add content to hashmap
                data.add(row);

                // add temp variables to global list
                names.add(jsonObject.optString("name"));
                // optInt yields 0 when "id" is missing or not a number, so such a row carries id
                // 0.
                ids.add(jsonObject.optInt("id"));
                // optJSONArray yields null when "parents" is missing or not an array; the click
                // handler turns that null into "[]".
                parents.add(jsonObject.optJSONArray("parents"));
            }

            String[] from = {"name", "info"}; //string array
            int[] to = {R.id.name, R.id.info}; // int array of views
            SimpleAdapter adapter = new SimpleAdapter(SearchActivity.this, data, R.layout.search_layout, from, to) {

                public int getViewTypeCount(){
                    // Returning the row count, together with getItemViewType returning the
                    // position, makes each row its own view type so a convertView is never reused
                    // for another row; an empty list still reports 1 because an adapter needs at
                    // least one type.
                    return getCount()>0 ? getCount() : 1;
                }
                public View getView(int position, View convertView, ViewGroup parent){

                    // inflate the view
                    View row =  super.getView(position, convertView,parent);

                    // hide icon layout so text can move to the left
                    LinearLayout iconLayout = row.findViewById(R.id.iconLayout);
                    // Every search row hides its icon so the text starts at the left edge.
                    iconLayout.setVisibility(View.GONE);

                    return row;
                }

                public int getItemViewType(int position) {
                    // set different convertview for each layout
                    return position;
                }
            };

            // perform action depending on the action
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // A missing "feedback_id" reads as 0, which selects the temp-list path instead
                    // of adding an attendee.
                    if (extra.getInt("feedback_id", 0) > 0) {
                        addAttendee(ids.get(position)); // add as attendee
                    }
                    else {
                        // save temp data
                        SharedPreferences.Editor editor = tempList.edit();
                        editor.putString("name", names.get(position));
                        editor.putInt("id", ids.get(position));
                        // Storing "[]" for a null parents entry means a reader always finds a JSON
                        // array string.
                        editor.putString("parents", parents.get(position) != null ? parents.get(position).toString() : "[]");
                        // apply updates the in-memory preferences at once and writes to disk in
                        // the background, so the caller can read the values after finish.
                        editor.apply();

                        finish();
                    }
                }
            });
            listView.setAdapter(adapter);
        }
        catch (Exception ignored) {}
    }

    private void addAttendee(final Integer attendeeId) {
        try {

            // post attendees
            JSONObject postData = new JSONObject();
            JSONArray jsonSubmitArray = new JSONArray();
            jsonSubmitArray.put(attendeeId);
            // The array is stored as its string form, so id 42 gives the body {"users":"[42]"}
            // rather than a nested array.
            postData.put("users", jsonSubmitArray.toString());

            new GlobalAsyncTask(this, new OnEventListener<String>() {
                public void onSuccess(String result) {

                    // check response
                    if (result.equals("204")) {
                        // Only a "204" reply shows the confirmation; any other reply or a failure
                        // leaves the screen open with no message.
                        customAlert("", getString(R.string.participation_added));
                    }
                }
                public void onFailure(Exception e) {}
            }, "feedback/" + extra.getInt("feedback_id") + "/add/user", "POST", postData.toString()).execute();
        }
        catch (Exception ignored) {}
    }

    // method to only display message and open previous activity when hit "okay"
    public void customAlert(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // With cancel disabled, OK is the only way out of the dialog, and it also finishes the
        // activity.
        builder.setCancelable(false); // prevent the user from accidentally closing the dialog.
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                // finish activity
                finish();
            }
        });
        builder.create().show();
    }
}
