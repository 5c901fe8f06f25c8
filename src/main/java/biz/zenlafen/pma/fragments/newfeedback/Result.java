/*
 * Shows a result screen whose description text can be replaced through the fragment's arguments
 * and whose close icon finishes the host activity. The host activity is stored in onAttach and
 * used by onCreateView, which runs after it.
 */
package biz.zenlafen.pma.fragments.newfeedback;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import biz.zenlafen.pma.R;
import biz.zenlafen.pma.core.Utils;

public class Result extends Fragment {
    FragmentActivity fragmentActivity;
    ViewGroup fragmentView;
    Utils utils;
    Bundle extra;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        utils = new Utils(fragmentActivity);
        fragmentView = (ViewGroup) inflater.inflate(R.layout.fragment_newfeedback_result, container, false);
        // getArguments must return a bundle here, so the fragment has to be created with arguments
        // set.
        extra = getArguments();

        TextView desc = fragmentView.findViewById(R.id.desc);
        // An absent "desc" and an empty one both yield "" here, so the layout's own text stays
        // unless a non-empty value was passed.
        if (!extra.getString("desc", "").equals("")) {
           desc.setText(extra.getString("desc"));
        }

        TextView close = fragmentView.findViewById(R.id.close);
        utils.initFontAwesomeIcon(close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes the whole host activity rather than just removing this fragment.
                fragmentActivity.finish();
            }
        });
        return fragmentView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Handle anything that needs to happen onAttach, such as getting a reference to the activity.
        if (context instanceof Activity) {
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
