/*
 * Shows the assessors already chosen for one 360 process and lets the user confirm them or send
 * them back with a correction note. onCreate builds the views, then getProcess fetches the process
 * and sets mergeProcess from its parameters before it calls getAssessors, so every label is built
 * with that flag already known. initAssessors turns each assessor into a name and label row, and
 * setListViewHeightBasedOnChildren sizes the list to fit all rows. Both buttons post through
 * confirmProcess360, which closes the screen once the server answers with something other than
 * "404" or "400".
 */
package biz.zenlafen.pma;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListAdapter;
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
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every request path is built from the "process360_id" extra, which is read with a default of 0.
 */
public class Process360AssessorConfirmActivity extends AppCompatActivity {
    Utils utils;
    Bundle extra;
    /**
     * Set only in getProcess and read by initAssessors when each label key is turned into text.
     */
    Boolean mergeProcess = false;
    ListView listView;
    TextView desc, confirm, reject;
    EditText correctionNote;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_process360_assessor_confirm);
        utils = new Utils(this);
        extra = getIntent().getExtras();
        utils.addDefaultActionBar(getSupportActionBar(), extra.getString("title", ""), R.color.green);
        utils.changeStatusBarColor(R.color.green);

        initLayout();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A touch that starts outside the focused text field clears its focus and hides the
        // keyboard. The event is still passed to super, so the tap also reaches the view under it.
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            View view = getCurrentFocus();
            if(view instanceof EditText) {
                Rect rect = new Rect();
                view.getGlobalVisibleRect(rect);
                if(!rect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    view.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if(imm != null) {
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }
            }
        }

        return super.dispatchTouchEvent(event);
    }

    private void initLayout() {
        listView = findViewById(R.id.listView);
        desc = findViewById(R.id.desc);
        desc.setText(getString(R.string.approve_assessors_for, extra.getString("evaluated_person_name", "")));
        correctionNote = findViewById(R.id.correctionNote);

        confirm = findViewById(R.id.confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming always sends an empty correction note.
                confirmProcess360(true, "");
            }
        });

        reject = findViewById(R.id.reject);
        reject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reject needs a note that still has text after trimming, so a note of only spaces
                // shows an alert instead of posting.
                if(correctionNote.getText().toString().trim().length() == 0)
                    utils.alert(getString(R.string.info), getString(R.string.correction_note_alert));
                else
                    confirmProcess360(false, correctionNote.getText().toString().trim());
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

    private void getProcess() {
        OnEventListener<String> onEventListener = new OnEventListener<String>() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject process = new JSONObject(response);
                    // Each check guards the next one: attributes must be an object and parameters
                    // a non-empty array, otherwise mergeProcess stays false.
                    if(process.opt("attributes") instanceof JSONObject && process.getJSONObject("attributes").opt("parameters") instanceof JSONArray && process.getJSONObject("attributes").getJSONArray("parameters").length() > 0) {
                        JSONArray params = process.getJSONObject("attributes").getJSONArray("parameters");
                        // parameter "103" marks a merged process
                        for(int i = 0; i < params.length(); i++) {
                            if(params.getString(i).equals("103")) {
                                mergeProcess = true;
                                break;
                            }
                        }
                    }

                    // getAssessors runs only after the process response has parsed. If parsing
                    // throws, the empty catch swallows it and the list is never loaded.
                    getAssessors();
                } catch (Exception e) {}
            }

            @Override
            public void onFailure(Exception e) {}
        };

        GlobalAsyncTask task = new GlobalAsyncTask(this, onEventListener, "process360/" + extra.getInt("process360_id", 0) + "/process", "GET", "");
        task.execute();
    }

    private void getAssessors() {
        // The layout stays blocked until this request either succeeds or fails.
        utils.blockLayout();
        OnEventListener<String> onEventListener = new OnEventListener<String>() {
            @Override
            public void onSuccess(String response) {
                utils.unblockLayout();
                // Error text "404" or "400" leaves the list empty.
                if(!response.equals("404") && !response.equals("400"))
                    initAssessors(response);
            }

            @Override
            public void onFailure(Exception e) {
                utils.unblockLayout();
            }
        };

        GlobalAsyncTask task = new GlobalAsyncTask(this, onEventListener, "process360/" + extra.getInt("process360_id", 0) + "/assessors/selected", "GET", "");
        task.execute();
    }

    private void initAssessors(String response) {
        try {
            ArrayList<Integer> parentIds = new ArrayList<>();
            // The stored "parents" and "id" preferences describe the current user. Together with
            // each assessor's own parents and id they give getLabelKey360 a key, which
            // getLabelFromKey360 then turns into label text.
            JSONArray parents = new JSONArray(utils.getPreferencesValue("parents"));
            if(parents.length() > 0)
                for(int i = 0; i < parents.length(); i++)
                    parentIds.add(parents.getInt(i));

            Integer userId = Integer.parseInt(utils.getPreferencesValue("id"));
            JSONArray assessors = new JSONArray(response);
            List<Map<String, String>> list = new ArrayList<>();
            for(int i = 0; i < assessors.length(); i++) {
                JSONObject assessor = assessors.getJSONObject(i);
                String key = utils.getLabelKey360(assessor.optJSONArray("parents"), assessor.getInt("id"), parentIds, userId);

                // These keys match the from array below, which binds "name" to R.id.name and
                // "label" to R.id.label.
                Map<String, String> datum = new HashMap<>(2);
                datum.put("name", assessor.optString("name"));
                datum.put("label", utils.getLabelFromKey360(key, mergeProcess));
                list.add(datum);
            }

            String[] from = {"name", "label"};
            int[] to = {R.id.name, R.id.label};

            // One drawable is tinted once, and each label gets its own copy of it, since a drawable
            // keeps the bounds and callback of one view.
            Drawable labelBackground = getResources().getDrawable(R.drawable.blue_bg_r50);
            labelBackground.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.green), PorterDuff.Mode.SRC_ATOP));

            // one view type per row, so rows are never recycled
            SimpleAdapter adapter = new SimpleAdapter(this, list, R.layout.newfeedback_person_listview, from, to) {
                @Override
                public int getViewTypeCount() {
                    // ListView needs a type count of at least one, so an empty list reports 1.
                    // With 4 rows it reports 4, one type per position.
                    return getCount() > 0 ? getCount() : 1;
                }

                @Override
                public int getItemViewType(int position) {
                    return position;
                }

                @Override
                public View getView(int pos, View convertView, ViewGroup parent) {
                    View v = super.getView(pos, convertView, parent);
                    // The icon is hidden in every row, so only the name and the label show.
                    TextView icon = v.findViewById(R.id.icon);
                    icon.setVisibility(View.GONE);
                    TextView label = v.findViewById(R.id.label);
                    label.setBackground(labelBackground.getConstantState().newDrawable().mutate());
                    // The copy gets the same green filter as the shared drawable.
                    label.getBackground().setColorFilter(labelBackground.getColorFilter());

                    return v;
                }
            };

            listView.setAdapter(adapter);
            // This runs after setAdapter because the method reads the adapter back from the list.
            setListViewHeightBasedOnChildren(listView);

            Log.d("aseessors", response);
        } catch(Exception e) {}
    }

    /**
     * Sets the list's height to the sum of its row heights so that every row shows at once. For
     * example, three rows of 60 px with a 2 px divider give 180 + 2 × 2 = 184 px. An empty adapter
     * gives 0, and a list with no adapter is left unchanged.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if(listAdapter == null)
            return;

        // The width comes from the list's current width, but the UNSPECIFIED mode does not bind
        // rows to it.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        View view = null;
        for(int i = 0; i < listAdapter.getCount(); i++) {
            // The previous row view is passed back as convertView, so the adapter can reuse one
            // view for all the measuring. Layout params are set on the first view so that measure
            // has params to read.
            view = listAdapter.getView(i, view, listView);
            if(i == 0)
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between rows, hence count − 1, floored at zero for an empty list.
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * Posts is_confirmed and correction_note as JSON. The layout stays blocked until one of the
     * callbacks unblocks it.
     */
    private void confirmProcess360(Boolean isConfirmed, String correctionNote) {
        utils.blockLayout();
        try {
            JSONObject body = new JSONObject();
            body.put("is_confirmed", isConfirmed);
            body.put("correction_note", correctionNote);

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

            GlobalAsyncTask task = new GlobalAsyncTask(this, onEventListener, "process360/" + extra.getInt("process360_id", 0) + "/confirmassessors", "POST", body.toString());
            task.execute();
        } catch (Exception e) {}
    }
}
