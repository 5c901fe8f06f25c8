/*
 * Lets the user type a six-character access code and submit it to join a feedback session.
 * onAttach stores the host activity, and onCreateView then builds Utils from it, so onAttach must
 * run first. A tap on the button checks the code's length and passes it to attendMeeting.
 * attendMeeting posts it to "feedback/attend/accesscode" through GlobalAsyncTask. The listener
 * turns the reply strings "404", "403" and "400" into alerts; any other reply is parsed as JSON
 * and replaces this screen with Pending, carrying its feedback_id.
 */
package biz.zenlafen.pma.fragments.main;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import biz.zenlafen.pma.MainActivity;
import biz.zenlafen.pma.R;
import biz.zenlafen.pma.core.GlobalAsyncTask;
import biz.zenlafen.pma.core.OnEventListener;
import biz.zenlafen.pma.core.Utils;

import org.json.JSONObject;

public class AttendeeCode extends Fragment {

    FragmentActivity fragmentActivity;
    ViewGroup fragmentView;
    Utils utils;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the activity stored in onAttach, so it must be non-null here.
        utils = new Utils(fragmentActivity);
        fragmentView = (ViewGroup) inflater.inflate(R.layout.fragment_main_attendee_code, container, false);
        ActionBar actionBar = ((AppCompatActivity) fragmentActivity).getSupportActionBar();
        utils.addDefaultActionBar(actionBar, getString(R.string.evaluation_code), R.color.colorPrimary);
        ((MainActivity) fragmentActivity).activateOtherTab();
        initLayout();
        return fragmentView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A non-Activity context leaves fragmentActivity null.
        if (context instanceof Activity)
            fragmentActivity = (FragmentActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a server reply arriving after detach hits the early return in onSuccess.
        fragmentActivity = null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void initLayout() {
        final EditText accessCode = (EditText) fragmentView.findViewById(R.id.accessCode);
        // AllCaps uppercases letters as they are typed, and LengthFilter stops input at six
        // characters.
        accessCode.setFilters( new InputFilter[] { new InputFilter.AllCaps(), new InputFilter.LengthFilter(6) } );
        Button attendBtn = (Button) fragmentView.findViewById(R.id.attendBtn);
        attendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the length filter, only exactly six characters pass after trimming; for
                // example, "AB12C " trims to five and triggers the alert.
                if (accessCode.getText().toString().trim().length() < 6) {
                    utils.alert("", getString(R.string.evaluation_code_limit));
                } else {
                    attendMeeting(accessCode.getText().toString().trim());
                }
            }
        });
    }

    private void attendMeeting(String code) {
        try {
            JSONObject param = new JSONObject();
            param.put("access_code", code);
            // The layout stays blocked until onSuccess or onFailure unblocks it.
            utils.blockLayout();
            OnEventListener<String> listener = new OnEventListener<String>() {
                @Override
                public void onSuccess(String result) {
                    // Unblocking comes before the null check so the layout is released even when
                    // the fragment has detached.
                    utils.unblockLayout();
                    if (fragmentActivity == null) return;
                    Log.d("result", result);
                    // The reply is compared as a raw string, so status codes arrive as text rather
                    // than JSON.
                    if(result.equals("404")){ // code not found
                        utils.alert("", getString(R.string.evaluation_code_not_found));
                    } else if(result.equals("403")){
                        utils.alert("", getString(R.string.participated_of_this));
                    } else if(result.equals("400")){ // error
                        utils.alert("", getString(R.string.error));
                    } else{
                        try {
                            JSONObject response = new JSONObject(result);
                            Bundle args = new Bundle();
                            // optInt yields 0 when feedback_id is absent, and Pending still opens
                            // with that value.
                            args.putInt("feedback_id", response.optInt("feedback_id"));
                            Pending pending = new Pending();
                            pending.setArguments(args);
                            utils.replaceFragment(pending, R.id.mainLayout, false);
                        } catch (Exception e){
                            Log.d("exection", e.toString());
                            utils.alert("", getString(R.string.error));
                        }
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    // A failure only unblocks the layout and shows no message.
                    utils.unblockLayout();
                }
            };
            // The body is the JSON text, for example {"access_code":"AB12CD"}.
            GlobalAsyncTask asyncTask = new GlobalAsyncTask(fragmentActivity, listener, "feedback/attend/accesscode", "POST", param.toString());
            asyncTask.execute();
        } catch (Exception e) {
        }
    }

}
