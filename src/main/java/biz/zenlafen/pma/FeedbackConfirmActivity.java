/*
 * Shows the questions attached to one feedback item and lets the user confirm it, or reject it
 * with a correction note. onCreate reads the extras and calls initLayout, which wires the buttons
 * and then calls getQuestions; initQuestions turns that request's reply into text. Both requests
 * put the int extra "id" (0 when absent) in their path, and each blocks the layout until its
 * callback unblocks it. A confirm or reject sent by confirmFeedback closes the screen only when
 * the reply is neither "404" nor "400".
 */
package biz.zenlafen.pma;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import biz.zenlafen.pma.core.GlobalAsyncTask;
import biz.zenlafen.pma.core.OnEventListener;
import biz.zenlafen.pma.core.Utils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedbackConfirmActivity extends AppCompatActivity {
    /**
     * questionDesc receives the text built by initQuestions; confirm and reject both end in
     * confirmFeedback.
     */
    TextView questionDesc,confirm,reject;
    EditText correctionNote;
    /**
     * Intent extras, read in onCreate before initLayout runs so the request paths can use the "id"
     * entry.
     */
    Bundle extra;
    Utils utils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback_confirm);
        utils=new Utils(this);
        extra=getIntent().getExtras();
        utils.addDefaultActionBar(getSupportActionBar(),getString(R.string.insight_confirmation),R.color.colorPrimary);
        initLayout();
    }

    /**
     * A down-touch outside the visible rectangle of the focused EditText clears its focus and
     * hides the soft keyboard. The event still goes to super, so the tap also reaches the view
     * under it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }

    private void initLayout() {
        questionDesc=findViewById(R.id.questions);
        correctionNote=findViewById(R.id.correctionNote);
        confirm=findViewById(R.id.confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirming sends an empty note; no text is required.
                confirmFeedback(true,"");
            }
        });
        reject=findViewById(R.id.reject);
        reject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rejecting needs a note that is non-blank after trimming; a note of only spaces
                // shows the alert and sends nothing.
                if(correctionNote.getText().toString().trim().length()==0){
                    utils.alert(getString(R.string.info),getString(R.string.correction_note_alert));
                }else{
                    confirmFeedback(false,correctionNote.getText().toString().trim());
                }
            }
        });

        TextView close=findViewById(R.id.close);
        utils.initFontAwesomeIcon(close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        getQuestions();
    }

    /**
     * Issues a GET to feedback/<id>/questions. A reply other than "404" or "400" is rendered; on
     * those two, or on failure, the text view keeps its layout content and only the layout is
     * unblocked.
     */
    private void getQuestions(){
        utils.blockLayout();
        new GlobalAsyncTask(this, new OnEventListener<String>() {

            @Override
            public void onSuccess(String result) {
                utils.unblockLayout();
                if(result.equals("404")||result.equals("400")){

                }else{
                    initQuestions(result);
                }

            }

            @Override
            public void onFailure(Exception e) {
                utils.unblockLayout();
            }
        },"feedback/"+extra.getInt("id",0)+"/questions","GET","").execute();
    }

    /**
     * Builds one string from a JSON array of questions. For each question it adds the question
     * label, one "(key) value" line per content entry, and the options label. It then adds either
     * the free-text label, when option_set is an object, or one "(key) value" line per option
     * entry, skipping "point". E.g. content {"en":"Why?"} and option_set [{"en":"Yes","point":2}]
     * give "<question>: (en) Why?", "<options>: ", "(en) Yes".
     */
    private void initQuestions(String result){
        try{
            String desc = "";
            JSONArray questions=new JSONArray(result);
            for(int i = 0 ; i < questions.length(); i++){
                JSONObject question=questions.getJSONObject(i);
                JSONObject content=question.getJSONObject("content");
                desc+=getString(R.string.question)+ ": ";
                Iterator<String> keys = content.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    desc += "(" + key + ") " + content.optString(key) + "\n";
                }

                desc+=getString(R.string.options)+": \n";

                if(question.get("option_set") instanceof JSONObject){
                    desc+=getString(R.string.free_text_up)+ " \n";
                }else{
                    JSONArray options=question.getJSONArray("option_set");

                    for(int j = 0; j < options.length(); j++){
                        JSONObject option=options.getJSONObject(j);
                        Iterator<String> optionKeys = option.keys();
                        while (optionKeys.hasNext()) {
                            String key = optionKeys.next();
                            if(!key.equals("point")){
                                desc += "(" + key + ") " + option.optString(key) + "\n";
                            }
                        }
                    }
                }
            }

            // The text is set only after the whole array has been read, so an exception anywhere
            // in the loop leaves the view unchanged.
            questionDesc.setText(desc);

        }catch (Exception e){}
    }

    /**
     * Sends {"is_confirmed": confirmed, "correction_note": note} as a PATCH to
     * feedback/<id>/confirm.
     */
    private void confirmFeedback(Boolean confirmed,String note){
        utils.blockLayout();
        try{
            JSONObject params=new JSONObject();
            params.put("is_confirmed",confirmed);
            params.put("correction_note",note);

            new GlobalAsyncTask(this, new OnEventListener<String>() {

                @Override
                public void onSuccess(String result) {
                    utils.unblockLayout();
                    // Only replies other than "404" and "400" close the screen. On those two, and
                    // on failure, the user stays here and can press a button again.
                    if(!result.equals("404") && !result.equals("400")){
                        finish();
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    utils.unblockLayout();
                }
            },"feedback/"+extra.getInt("id",0)+"/confirm","PATCH",params.toString()).execute();

        }catch (Exception e){}
    }
}
