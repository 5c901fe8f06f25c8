/*
 * Shows the fragment_question_result layout with an "ask question" title in the action bar, and
 * hides both the host's back button and its send layout. It loads no data and has no controls of
 * its own. onAttach stores the host activity that onCreateView uses, and onDetach clears it.
 */
package biz.zenlafen.pma.fragments.question;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import biz.zenlafen.pma.QuestionActivity;
import biz.zenlafen.pma.R;
import biz.zenlafen.pma.core.Utils;

public class Result extends Fragment {
    FragmentActivity fragmentActivity;
    Utils utils;

    ViewGroup fragmentView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be a QuestionActivity, and so an AppCompatActivity, or the casts below
        // throw ClassCastException. Unlike Related, this screen hides the back button as well.
        utils = new Utils(fragmentActivity);

        fragmentView = (ViewGroup) inflater.inflate(R.layout.fragment_question_result, container, false);

        ActionBar actionBar = ((AppCompatActivity) fragmentActivity).getSupportActionBar();
        utils.addDefaultActionBar(actionBar, getString(R.string.ask_question), R.color.colorPrimary);

        ((QuestionActivity)fragmentActivity).showBackButton(false);
        ((QuestionActivity)fragmentActivity).showSendlayout(false);

        return fragmentView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity) {
            // Kept only while attached; onCreateView reads it, so it must run after onAttach, as
            // the fragment lifecycle ensures.
            fragmentActivity = (FragmentActivity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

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
}
