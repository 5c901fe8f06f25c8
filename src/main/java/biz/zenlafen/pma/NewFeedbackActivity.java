/*
 * Hosts the screens for starting a new feedback request inside newFeedbackLayout. The "type" extra
 * chooses the title and the first fragment: "meeting" opens ChooseEvaluator with isCorporate
 * false, and any other value opens ChooseCluster. Fragments can read the same value through
 * getType. Back first walks the support back stack and only then closes the activity.
 */
package biz.zenlafen.pma;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import biz.zenlafen.pma.core.Utils;
import biz.zenlafen.pma.fragments.newfeedback.ChooseCluster;
import biz.zenlafen.pma.fragments.newfeedback.ChooseEvaluator;

public class NewFeedbackActivity extends AppCompatActivity {

    Utils utils;
    Bundle extra;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_feedback);

        utils=new Utils(this);
        extra=getIntent().getExtras();

        String title=getString(R.string.get_insight);
        // "give" only changes the title; the "meeting" check below sets its own title and
        // overrides this.
        if(extra!=null && extra.getString("type","").equals("give")) {
            title=getString(R.string.give_insight);
        }

        if(extra!=null && extra.getString("type","").equals("meeting")) {
            title=getString(R.string.new_meeting_evaluation);

            Bundle bundle=new Bundle();
            bundle.putBoolean("isCorporate",false);

            ChooseEvaluator chooseEvaluator=new ChooseEvaluator();
            chooseEvaluator.setArguments(bundle);
            utils.replaceFragment(chooseEvaluator,R.id.newFeedbackLayout,false);
        }
        else {
            utils.replaceFragment(new ChooseCluster(),R.id.newFeedbackLayout,false);
        }
        utils.addDefaultActionBar(getSupportActionBar(),title,R.color.colorPrimary);
    }

    @Override
    public void onBackPressed() {
        // With an empty back stack, back closes the activity; otherwise it removes one entry and
        // stays open.
        if(getSupportFragmentManager().getBackStackEntryCount()==0) {
            finish();
        }
        else {
            getSupportFragmentManager().popBackStack();
        }
    }

    public String getType() {
        // Expects the launching intent to carry extras; returns "" when "type" is absent.
        return extra.getString("type","");
    }

    /**
     * The View parameter gives this the signature a layout's onClick attribute needs.
     */
    public void closeAct(View view) {
        finish();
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
        return super.dispatchTouchEvent( event );
    }
}
