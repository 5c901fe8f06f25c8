/*
 * Shows a menu of buttons that each launch an activity: asking for or giving feedback, asking a
 * question, setting up a meeting and opening training. The feedback flows share openNewFeedback,
 * which passes the flow name as the "type" extra to NewFeedbackActivity, while meeting and
 * training open MeetingActivity with a matching "type". Two preferences gate buttons: while
 * "openProcess" is true, ask-feedback shows an alert instead, and the question button is shown
 * only when "is_power_employee" is true.
 */
package biz.zenlafen.pma.fragments.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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
import biz.zenlafen.pma.MeetingActivity;
import biz.zenlafen.pma.NewFeedbackActivity;
import biz.zenlafen.pma.QuestionActivity;
import biz.zenlafen.pma.R;
import biz.zenlafen.pma.core.Utils;

public class New extends Fragment {
    Utils utils;
    FragmentActivity fragmentActivity;

    ViewGroup fragmentView;

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Relies on the activity captured in onAttach, which runs before onCreateView.
        utils = new Utils(fragmentActivity);
        fragmentView = (ViewGroup) inflater.inflate(R.layout.fragment_main_new, container, false);

        ((MainActivity) fragmentActivity).changeLayoutColor(R.color.colorPrimary);

        ActionBar actionBar = ((AppCompatActivity) fragmentActivity).getSupportActionBar();
        // Sets the new_t title on the default action bar in the primary color.
        utils.addDefaultActionBar(actionBar, getString(R.string.new_t), R.color.colorPrimary);

        initLayout();

        return fragmentView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            this.fragmentActivity =(FragmentActivity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.fragmentActivity = null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Each button pairs a LinearLayout with a TextView icon that initFontAwesomeIcon prepares
     * before the click handler is attached.
     */
    private void initLayout() {

        LinearLayout askFeedbackBtn = fragmentView.findViewById(R.id.askFeedbackBtn);
        TextView askFeedbackIcon = fragmentView.findViewById(R.id.askFeedbackIcon);
        utils.initFontAwesomeIcon(askFeedbackIcon);
        askFeedbackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While "openProcess" is true, asking for feedback is blocked by an alert; when
                // "is180" is also true, every "360" in the message becomes "180", so "the 360
                // process" reads "the 180 process".
                if (utils.getPreferencesBoolValue("openProcess")) {
                    String msg = getString(R.string.open_process_msg);
                    if (utils.getPreferencesBoolValue("is180"))
                        msg = msg.replace("360", "180");
                    utils.alert("", msg);
                } else {
                    openNewFeedback("ask");
                }
            }
        });

        LinearLayout giveFeedbackBtn = fragmentView.findViewById(R.id.giveFeedbackBtn);
        TextView giveFeedbackIcon = fragmentView.findViewById(R.id.giveFeedbackIcon);
        utils.initFontAwesomeIcon(giveFeedbackIcon);
        giveFeedbackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Giving feedback has no preference gate, unlike asking.
                openNewFeedback("give");
            }
        });

        LinearLayout askQuestionBtn = fragmentView.findViewById(R.id.askQuestionBtn);
        TextView askQuestionIcon = fragmentView.findViewById(R.id.askQuestionIcon);
        utils.initFontAwesomeIcon(askQuestionIcon);
        askQuestionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(fragmentActivity, QuestionActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                fragmentActivity.startActivity(intent);
            }
        });

        LinearLayout meetingBtn = fragmentView.findViewById(R.id.meetingBtn);
        TextView meetingIcon = fragmentView.findViewById(R.id.meetingIcon);
        utils.initFontAwesomeIcon(meetingIcon);
        meetingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                meetingPopUp();
            }
        });

        // INVISIBLE rather than GONE keeps the question button's slot, so the other buttons hold
        // their positions.
        if (!utils.getPreferencesBoolValue("is_power_employee"))
            askQuestionBtn.setVisibility(View.INVISIBLE);

        LinearLayout trainingBtn = fragmentView.findViewById(R.id.trainingBtn);
        TextView trainingIcon = fragmentView.findViewById(R.id.trainingIcon);
        utils.initFontAwesomeIcon(trainingIcon);
        trainingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Training reuses MeetingActivity, told apart from meetings only by the "training"
                // type extra.
                Intent intent = new Intent(fragmentActivity, MeetingActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("type", "training");
                fragmentActivity.startActivity(intent);
            }
        });
    }

    /**
     * feedbackType is "ask", "give" or "meeting" in this fragment and reaches NewFeedbackActivity
     * as the "type" extra.
     */
    private void openNewFeedback(String feedbackType) {
        Intent intent = new Intent(fragmentActivity, NewFeedbackActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("type", feedbackType);
        fragmentActivity.startActivity(intent);
    }

    /**
     * Offers three choices in a list dialog: index 0 opens participant selection as a "meeting"
     * feedback, index 1 opens MeetingActivity to create an attendee code, and index 2, cancel,
     * matches neither branch, so tapping it only closes the dialog, as tapping any list item does.
     */
    private void meetingPopUp() {
        final CharSequence[] options = {getString(R.string.select_participant),
                getString(R.string.attendee_code_create), getString(R.string.cancel)};

        AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
        mBuilder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {

                if (item == 0) {

                    openNewFeedback("meeting");

                }

                // A separate if rather than else-if is harmless here, since an index can match at
                // most one of the two checks.
                if (item == 1) {

                    Intent intent = new Intent(fragmentActivity, MeetingActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("type", "meeting");
                    fragmentActivity.startActivity(intent);

                }
            }
        });

        AlertDialog alert = mBuilder.create();
        alert.show();
    }
}
