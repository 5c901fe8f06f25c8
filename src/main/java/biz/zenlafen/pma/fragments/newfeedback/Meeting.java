/*
 * Builds a screen with two person lists and a send button, filling both lists from fixed name
 * arrays through SimpleAdapter rows. onAttach stores the host activity, and onCreateView, which
 * runs after it, uses that activity to build the Utils helper before inflating the layout and
 * calling initLayout. initLayout styles the icon views, wires the send button to a confirmation
 * dialog, then fills the first list and then the second. Rows in the second list differ only by a
 * plus-circle icon. onDetach clears the stored activity, so the helpers below work only while the
 * fragment is attached.
 */
package biz.zenlafen.pma.fragments.newfeedback;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import biz.zenlafen.pma.R;
import biz.zenlafen.pma.core.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Meeting extends Fragment {
    /**
     * Set in onAttach and nulled in onDetach; the footer inflater, the dialog builder and Utils
     * all need it to be non-null.
     */
    FragmentActivity fragmentActivity;
    ViewGroup fragmentView;
    Utils utils;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // fragmentActivity is already set here because onAttach runs before onCreateView.
        utils = new Utils(fragmentActivity);
        // Inflated with attachToRoot false; the container only supplies layout parameters, and the
        // fragment manager adds the view itself.
        fragmentView = (ViewGroup) inflater.inflate(R.layout.fragment_newfeedback_meeting, container, false);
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
        TextView close = fragmentView.findViewById(R.id.close);
        utils.initFontAwesomeIcon(close);

        TextView next = fragmentView.findViewById(R.id.next);
        utils.initFontAwesomeIcon(next);

        LinearLayout send = fragmentView.findViewById(R.id.send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createFeedback();
            }
        });

        initMeetingList();
        initMostMeetingList();
    }

    private void initMeetingList() {
        final ListView meetingList = fragmentView.findViewById(R.id.meetingList);

        // Inflated with no parent, so the footer's root layout parameters are not applied until
        // the ListView adds it.
        LinearLayout listFooter = (LinearLayout)fragmentActivity.getLayoutInflater().inflate(R.layout.single_texview, null);
        utils.initFontAwesomeIconAll(listFooter);
        // Added before setAdapter, the order older ListView versions need for a footer to be
        // wrapped into the adapter.
        meetingList.addFooterView(listFooter);

        try {
            // Rows come from this fixed array, and each name becomes one map under the key "name".
            String meetingName[] = {"Kerem Tan", "Selin Ak", "Burak Er"};

            List<Map<String, String>> listItems = new ArrayList<Map<String, String>>();

            for (int i=0; i<meetingName.length; i++) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("name", meetingName[i]);

                listItems.add(map);
            }

            // keys and ids are parallel, so the value under "name" is bound to the TextView
            // R.id.name in each row.
            String[] keys = new String[] { "name" };
            int[] ids = new int[] { R.id.name };

            SimpleAdapter adapter = new SimpleAdapter(getActivity(), listItems,
                    R.layout.newfeedback_person_listview, keys, ids) {

                // Reports one view type per row, e.g. three names give types 0 to 2, so the
                // ListView reuses a row's view only for that same position; with no rows it still
                // reports one type, since the count must be at least one.
                @Override
                public int getViewTypeCount() {
                    if (getCount() > 0) {
                        return getCount();
                    }
                    return 1;
                }

                @Override
                public int getItemViewType(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // super binds the name text, and the icon styling and hidden label are applied
                    // on top each time a view is produced.
                    View view = super.getView(position, convertView, parent);

                    TextView icon = view.findViewById(R.id.icon);
                    utils.initFontAwesomeIcon(icon);

                    TextView label = view.findViewById(R.id.label);
                    // INVISIBLE rather than GONE, so the label still takes up its space in the
                    // row.
                    label.setVisibility(View.INVISIBLE);
                    return view;
                }
            };
            meetingList.setAdapter(adapter);
        } catch (Exception e) {

        }
    }

    private void initMostMeetingList() {
        final ListView mostMeetingList = fragmentView.findViewById(R.id.mostMeetingList);

        try {
            String popularName[] = {"Kerem Tan", "Selin Ak", "Burak Er"};

            List<Map<String, String>> listItems = new ArrayList<Map<String, String>>();

            for (int i=0; i<popularName.length; i++) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("name", popularName[i]);

                listItems.add(map);
            }

            String[] keys = new String[] { "name" };
            int[] ids = new int[] { R.id.name };

            SimpleAdapter adapter = new SimpleAdapter(getActivity(), listItems,
                    R.layout.newfeedback_person_listview, keys, ids) {

                @Override
                public int getViewTypeCount() {
                    if (getCount() > 0) {
                        return getCount();
                    }
                    return 1;
                }

                @Override
                public int getItemViewType(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);

                    TextView icon = view.findViewById(R.id.icon);
                    // Puts the plus-circle glyph on each row's icon, the only way these rows
                    // differ from the first list's.
                    icon.setText(getString(R.string.fa_plus_circle));
                    utils.initFontAwesomeIcon(icon);

                    TextView label = view.findViewById(R.id.label);
                    label.setVisibility(View.INVISIBLE);
                    return view;
                }
            };
            mostMeetingList.setAdapter(adapter);
        } catch (Exception e) {

        }
    }

    private void createFeedback() {
        // One listener serves both buttons, and AlertDialog closes itself after either one is
        // pressed.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };

        // Uses the stored activity as the dialog's context, and that activity is set only while
        // the fragment is attached.
        AlertDialog.Builder builder = new AlertDialog.Builder(fragmentActivity);
        builder.setTitle("Gönderilecek")
                .setMessage("Onaylıyor musunuz?")
                .setPositiveButton("Evet", dialogClickListener)
                .setNegativeButton("İptal", dialogClickListener).show();
    }
}
