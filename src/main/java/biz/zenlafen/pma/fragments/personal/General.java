/*
 * Draws one horizontal bar for each of five report sections taken from the host PersonalActivity's
 * report object, skipping sections without a positive g_point. onAttach stores the host activity,
 * and onCreateView builds Utils from it before initLayout, which only calls initGraph. Each bar is
 * inflated from a row layout and gets a label, a tinted bar whose width weight is the section's
 * g_point, the point and change values and a change icon. It is then appended to graphResult in
 * key order.
 */
package biz.zenlafen.pma.fragments.personal;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import biz.zenlafen.pma.PersonalActivity;
import biz.zenlafen.pma.R;
import biz.zenlafen.pma.core.Utils;

import org.json.JSONObject;

public class General extends Fragment {
    FragmentActivity fragmentActivity;
    ViewGroup fragmentView;
    Utils utils;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        utils = new Utils(fragmentActivity);
        fragmentView = (ViewGroup) inflater.inflate(R.layout.fragment_personal_general, container, false);
        initLayout();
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

    private void initLayout() {
        initGraph();
    }

    private void initGraph() {
        try {
            LinearLayout graphResult = fragmentView.findViewById(R.id.graphResult);

            // keys and colors are parallel by index, so "m" gets dark_blue, "d" orange, and so on
            // through "s" with dark_orange.
            String keys[] = {"m", "d", "p", "o", "s"};
            // The host must be a PersonalActivity; any other activity makes this cast throw, and
            // then no bars are drawn.
            JSONObject report = ((PersonalActivity)fragmentActivity).reportObj;
            Integer colors[] = {R.color.dark_blue, R.color.orange, R.color.green, R.color.turquoise, R.color.dark_orange};

            for (int i=0; i<keys.length; i++) {
                // Each key is expected to hold an object. A missing one leaves item null, and the
                // exception it causes ends the loop through the catch below, so later keys get no
                // bar.
                JSONObject item = report.optJSONObject(keys[i]);
                // A g_point of 0 or less, or no g_point at all, skips the section; e.g. g_point 0
                // for "p" leaves no bar for it.
                if (!item.has("g_point") || item.optInt("g_point") <= 0) {
                    continue;
                }

                LinearLayout bar = (LinearLayout)fragmentActivity.getLayoutInflater().inflate(R.layout.team_bar, null);

                TextView name = bar.findViewById(R.id.name);
                // The "s" section is labelled with R.string.itself only when the starting intent
                // carries a "title" extra; otherwise the label comes from Utils for the key.
                if (keys[i].equals("s") && fragmentActivity.getIntent().getExtras() != null && fragmentActivity.getIntent().getExtras().containsKey("title")) {
                    name.setText(getString(R.string.itself));
                } else {
                    name.setText(utils.getLabelFromKey(keys[i]));
                }


                TextView point = bar.findViewById(R.id.point);

                TextView changePoint = bar.findViewById(R.id.changePoint);

                TextView changeIcon = bar.findViewById(R.id.changeIcon);

                Drawable drawable = fragmentActivity.getResources().getDrawable(R.drawable.radius_bg);
                drawable.setColorFilter(new PorterDuffColorFilter(getResources().getColor(colors[i]), PorterDuff.Mode.SRC_ATOP));

                View percentage = bar.findViewById(R.id.percentage);
                percentage.setBackground(drawable);
                int height = (int)getResources().getDimension(R.dimen.dp_6);
                // Zero width with weight g_point, so the bar's length follows g_point relative to
                // the other weights in the team_bar row, and its height is the dp_6 dimension.
                percentage.setLayoutParams(new LinearLayout.LayoutParams(0, height, item.optInt("g_point")));

                point.setText(item.optString("g_point"));
                changePoint.setText(item.optString("c_point"));

                changeIcon.setText(item.optString("icon"));
                // "color" is read as a color resource ID and resolved through getColor, so it must
                // name a resource in this app.
                changeIcon.setTextColor(getResources().getColor(item.optInt("color")));

                graphResult.addView(bar);
            }
        } catch (Exception ex) {

        }
    }
}
