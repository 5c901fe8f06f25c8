/*
 * Hosts a question flow: onCreate puts a new List fragment into the questionLayout container and
 * wires the header buttons, and back navigation pops fragments until none are left on the back
 * stack, then finishes. Other code can show or hide the back arrow and the send bar, and can fetch
 * the send layout to attach its own click handling. A tap outside a focused text field clears that
 * field's focus and hides the keyboard.
 */
package biz.zenlafen.pma;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import biz.zenlafen.pma.core.Utils;
import biz.zenlafen.pma.fragments.question.List;

public class QuestionActivity extends AppCompatActivity {

    Utils utils;
    TextView back;
    LinearLayout sendLayout;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question);


        // initialize
        utils = new Utils(this);

        // set layout
        utils.replaceFragment(new List(), R.id.questionLayout, false);

        // Must run after setContentView because it looks up header views; back and sendLayout stay
        // null until it has run, so showBackButton and showSendlayout depend on it.
        initLayout();
    }

    public void onBackPressed() {

        // check if it's the final fragment
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            finish(); // it is, end activity
        }
        else {
            getSupportFragmentManager().popBackStack(); // it's not, pops current fragment
        }
    }

    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN is checked, so one tap is tested once rather than on every move or up
        // event.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                // The touch's raw coordinates are compared with the field's visible rectangle; a
                // tap inside the field keeps the keyboard open.
                if (!outRect.contains((int)event.getRawX(), (int)event.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                }
            }
        }
        // The event is always passed on, so the touched view still receives the tap after the
        // keyboard is hidden.
        return super.dispatchTouchEvent( event );
    }

    private void initLayout() {

        // initialise variables
        back = findViewById(R.id.back);
        utils.initFontAwesomeIcon(back);
        back.setOnClickListener(new View.OnClickListener() {
            // Reuses onBackPressed, so the header arrow follows the same pop-or-finish rule as the
            // system back key.
            public void onClick(View v) {onBackPressed();}
        });

        sendLayout = findViewById(R.id.send);

        // No click listener is set on this icon here.
        TextView next = findViewById(R.id.next);
        utils.initFontAwesomeIcon(next);

        TextView close = findViewById(R.id.close);
        utils.initFontAwesomeIcon(close);
        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Unlike the back arrow, close ends the activity whatever fragments are stacked.
                finish();
            }
        });
    }

    public void showBackButton(Boolean isVisible) {
        if (isVisible) {
            back.setVisibility(View.VISIBLE);
        }
        else {
            // INVISIBLE keeps the arrow's space, so the header layout does not shift when it is
            // hidden.
            back.setVisibility(View.INVISIBLE);
        }
    }

    public void showSendlayout(Boolean isVisible) {
        if (isVisible) {
            sendLayout.setVisibility(View.VISIBLE);
        }
        else {
            sendLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * No listener is set on this layout here, so callers attach their own send action to the
     * returned view.
     */
    public LinearLayout getSendButton() {
        return sendLayout;
    }
}
