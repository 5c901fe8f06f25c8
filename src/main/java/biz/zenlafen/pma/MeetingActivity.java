/*
 * Lets the user create an access code for either a meeting evaluation or a training. The "type"
 * extra chooses the mode, and that mode sets the title, the name hint and the JSON fields sent.
 * Tapping create runs createAccessCode, which builds a JSON body and POSTs it to "feedback/v2"
 * through GlobalAsyncTask. A reply that parses as JSON hides the create form and shows the result
 * layout with the returned code.
 */
package biz.zenlafen.pma;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import biz.zenlafen.pma.core.GlobalAsyncTask;
import biz.zenlafen.pma.core.OnEventListener;
import biz.zenlafen.pma.core.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class MeetingActivity extends AppCompatActivity {

    Utils utils;
    Bundle extra;
    /**
     * The "meeting" default holds only when the intent has no extras at all.
     */
    String type="meeting";
    TextView meetingNameText, accessCode;
    EditText meetingName;
    RelativeLayout createLayout, resultLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meeting);

        utils=new Utils(this);
        extra=getIntent().getExtras();
        if(extra!=null) {
            // With extras but no "type", type becomes "", which every check below treats as a
            // training.
            type=extra.getString("type","");
        }

        String title=getString(R.string.new_meeting_evaluation);
        if(!type.equals("meeting")) {
            title=getString(R.string.new_training_code);
        }

        utils.addDefaultActionBar(getSupportActionBar(),title,R.color.colorPrimary);
        initLayout();
    }

    // Hides the keyboard when touching outside the focused EditText
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if ( v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int)event.getRawX(), (int)event.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                }
            }
        }
        // The event is always passed on, so the tap still reaches its target after the keyboard is
        // hidden.
        return super.dispatchTouchEvent( event );
    }

    private void initLayout() {
        TextView closeBtn=findViewById(R.id.close);
        utils.initFontAwesomeIcon(closeBtn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        createLayout=findViewById(R.id.createLayout);
        resultLayout=findViewById(R.id.resultLayout);

        accessCode=findViewById(R.id.accessCode);
        meetingNameText=findViewById(R.id.meetingNameText);
        meetingName=findViewById(R.id.meetingName);

        if(!type.equals("meeting")) {
            meetingName.setHint(getString(R.string.type_the_name_of_training));
        }

        TextView createBtn=findViewById(R.id.createBtn);
        createBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createAccessCode();
            }
        });
    }

    private void createAccessCode() {
        try {
            // Trimming makes a name of only spaces count as empty.
            final String name=meetingName.getText().toString().trim();
            boolean valid=true;

            // Every recipient list is empty; the object is sent as a JSON string under "to_who",
            // not as a nested object.
            JSONObject toWho=new JSONObject();
            toWho.put("emails", new JSONArray());
            toWho.put("locations", new JSONArray());
            toWho.put("users", new JSONArray());
            toWho.put("departments", new JSONArray());

            JSONObject dataJson=new JSONObject();
            dataJson.put("access_code",true);

            if(type.equals("meeting")) {
                dataJson.put("type","meeting");
                // A meeting name may be empty; only trainings are checked.
                dataJson.put("meeting_name",name);
            }
            else {
                dataJson.put("type","training");
                dataJson.put("training_name",name);
                // A training requires a name
                valid=!name.equals("");
            }

            dataJson.put("to_who",toWho.toString());

            if(valid) {
                // The layout stays blocked while the request runs; both callbacks unblock it.
                utils.blockLayout();

                GlobalAsyncTask task=new GlobalAsyncTask(MeetingActivity.this, new OnEventListener<String>() {
                    @Override
                    public void onSuccess(String object) {
                        utils.unblockLayout();
                        Log.d("result",object);

                        // "404" and "400" arrive as the body text in place of JSON. Any other
                        // reply is parsed, and a parse error leaves the create form showing with
                        // the same error alert.
                        if(!object.equals("404") && !object.equals("400")) {
                            try {
                                JSONObject response = new JSONObject(object);
                                // optString yields "" when the reply has no "access_code" key, so
                                // the result layout still shows, with an empty code.
                                accessCode.setText(response.optString("access_code"));

                                createLayout.setVisibility(View.GONE);
                                resultLayout.setVisibility(View.VISIBLE);

                                // With an empty name, meetingNameText keeps the text it already
                                // has.
                                if(!name.equals("")) {
                                    meetingNameText.setText(name);
                                }
                            }
                            catch (Exception e) {
                                utils.alert("", getString(R.string.error));
                            }
                        }
                        else {
                            utils.alert("", getString(R.string.error));
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        // A failed request only unblocks the layout; no alert is shown.
                        utils.unblockLayout();
                    }
                },"feedback/v2", "POST", dataJson.toString());
                task.execute();
            }
            else {
                // The training-name hint text is reused as the alert message.
                utils.alert("",getString(R.string.type_the_name_of_training));
            }
        }
        catch (Exception e) {}
    }
}
