/*
 * Shows the custom questions fetched from the server and routes each one to asking, editing,
 * adding connected questions or deleting. getQuestions requests "question/custom/all" and hands
 * the body to initQuestionList. That method builds one row per question from its content in the
 * "language" preference, plus a detail line from getQuestionDetail. Tapping a row opens
 * questionPopUp, whose choices open Ask, Related or Add in questionLayout or call deleteQuestion,
 * which reloads the list afterwards. The footer plus opens Add for a new question.
 */
package biz.zenlafen.pma.fragments.question;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import biz.zenlafen.pma.QuestionActivity;
import biz.zenlafen.pma.R;
import biz.zenlafen.pma.core.GlobalAsyncTask;
import biz.zenlafen.pma.core.OnEventListener;
import biz.zenlafen.pma.core.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class List extends Fragment {

    Utils utils;
    ViewGroup fragmentView;
    FragmentActivity fragmentActivity;
    /**
     * Preference value used as the key into each question's "content" object to pick the text
     * shown.
     */
    String currentLanguage;
    ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // fragmentActivity comes from onAttach, which runs before this.
        utils = new Utils(fragmentActivity);
        fragmentView = (ViewGroup) inflater.inflate(R.layout.fragment_question_list, container, false);

        ((QuestionActivity) fragmentActivity).showBackButton(false);
        ((QuestionActivity) fragmentActivity).showSendlayout(false);

        currentLanguage = utils.getPreferencesValue("language");

        initCustomActionBar();
        initLayout();
        return fragmentView;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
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

    /**
     * Turns off the default title and up arrow so only the custom view shows; the view and the bar
     * background share the primary colour, and elevation 0 removes the shadow between them.
     */
    private void initCustomActionBar() {
        ActionBar actionBar = ((AppCompatActivity) fragmentActivity).getSupportActionBar();

        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);

        LayoutInflater inflater = fragmentActivity.getLayoutInflater();
        View customView = inflater.inflate(R.layout.custom_action_bar2, null);
        customView.setBackgroundColor(fragmentActivity.getResources().getColor(R.color.colorPrimary));
        customView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        TextView title = customView.findViewById(R.id.title);
        title.setText(getString(R.string.ask_question));

        TextView rightIcon = customView.findViewById(R.id.rightIcon);
        rightIcon.setText(getString(R.string.fa_question_circle));
        utils.initFontAwesomeIcon(rightIcon);
        rightIcon.setVisibility(View.VISIBLE);

        actionBar.setElevation(0);
        actionBar.setBackgroundDrawable(new ColorDrawable(fragmentActivity.getResources().getColor(R.color.colorPrimary)));
        actionBar.setCustomView(customView);
        actionBar.setDisplayShowCustomEnabled(true);
    }

    private void initLayout() {
        listView = fragmentView.findViewById(R.id.listView);

        LayoutInflater inflater = fragmentActivity.getLayoutInflater();
        LinearLayout footerLayout = (LinearLayout) inflater.inflate(R.layout.single_texview, null);
        TextView plus = footerLayout.findViewById(R.id.textView);
        plus.setText(getString(R.string.fa_plus_circle));
        plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // POST with no question opens Add for a brand-new question.
                openAddFragment("POST", null);
            }
        });
        utils.initFontAwesomeIconAll(footerLayout);
        listView.addFooterView(footerLayout);
        getQuestions();
    }

    /**
     * Public and callable again; deleteQuestion uses it to refresh after a delete.
     */
    public void getQuestions() {
        utils.blockLayout();
        GlobalAsyncTask task = new GlobalAsyncTask(fragmentActivity,
                new OnEventListener<String>() {
                    @Override
                    public void onSuccess(String result) {
                        // The list is built before the layout is unblocked; on failure the
                        // previous list stays.
                        initQuestionList(result);
                        utils.unblockLayout();
                    }

                    @Override
                    public void onFailure(Exception e) {
                        utils.unblockLayout();
                    }
                }, "question/custom/all", "GET", "");
        task.execute();
    }

    private void initQuestionList(String result) {
        try {
            JSONArray questions;
            // A "204" result stands for no content and gives an empty list; any other body that is
            // not an array throws and leaves the adapter unset.
            if (!result.equals("204")) {
                questions = new JSONArray(result);
            } else {
                questions = new JSONArray();
            }

            java.util.List<HashMap<String, String>> qList = new ArrayList<>();

            for (int i = 0; i < questions.length(); i++) {
                JSONObject question = questions.getJSONObject(i);
                // Every question needs a "content" object; one without it aborts the whole list
                // build.
                JSONObject content = question.getJSONObject("content");
                HashMap<String, String> element = new HashMap<>();
                // optString gives an empty string when the question has no text in the current
                // language.
                element.put("question", content.optString(currentLanguage));
                element.put("detail", getQuestionDetail(question));
                qList.add(element);
            }

            String[] from = {"question", "detail"};
            int[] to = {R.id.question, R.id.detail};

            SimpleAdapter adapter = new SimpleAdapter(getActivity(), qList, R.layout.question_listview, from, to) {
                // One view type per row, so row views are never recycled
                @Override
                public int getViewTypeCount() {
                    return getCount() > 0 ? getCount() : 1;
                }

                @Override
                public int getItemViewType(int position) {
                    return position;
                }

                @Override
                public View getView(final int position, View convertView, ViewGroup parent) {

                    return super.getView(position, convertView, parent);
                }
            };
            listView.setAdapter(adapter);

            // Row position i maps straight to questions index i because the list has no header; a
            // position past the last question, such as the footer's, makes getJSONObject throw,
            // and the tap is ignored.
            final JSONArray questionArray = questions;
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    try {
                        questionPopUp(questionArray.getJSONObject(i));
                    } catch (Exception e) {
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Joins the keys of the content object with ", " in the order keys() yields them, so keys en
     * and de give "en, de". When child_count is positive it appends the total number of questions,
     * counting the parent with its children: child_count 2 gives " / 3 soru".
     */
    private String getQuestionDetail(JSONObject question) {
        String detail = "";
        try {
            JSONObject content = question.getJSONObject("content");
            int i = 0;
            for (Iterator<String> iterator = content.keys(); iterator.hasNext(); ) {
                String key = iterator.next();
                if (i == 0) {
                    detail += key;
                } else {
                    detail += ", " + key;
                }
                i++;
            }
            if (question.optInt("child_count") > 0) {
                detail += " / " + (question.optInt("child_count") + 1) + " soru";
            }
        } catch (Exception e) {
        }

        return detail;
    }

    /**
     * Offers the actions for one question in a list dialog, chosen by item index; index 4, cancel,
     * has no case and only closes the dialog.
     */
    private void questionPopUp(final JSONObject question) {

        String[] popUpItems = {
                getString(R.string.ask),
                getString(R.string.edit),
                getString(R.string.add_connected_questions),
                getString(R.string.delete),
                getString(R.string.cancel)
        };

        try {
            if (question.optInt("child_count") > 0) {
                // With connected questions, the second item opens them instead of editing; case 1
                // below checks the same condition.
                popUpItems[1] = getString(R.string.connected_questions);
            }
        } catch (Exception e) {
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(popUpItems, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        try {
                            Bundle bundle = new Bundle();
                            bundle.putString("id", question.getString("id"));
                            Ask askFragment = new Ask();
                            askFragment.setArguments(bundle);
                            // Ask gets the question id in its arguments, where askFeedback reads
                            // it as question_id.
                            utils.loadFragment(askFragment, R.id.questionLayout, true);
                        } catch (Exception e) {
                        }
                        break;
                    case 1:
                        try {
                            if (question.optInt("child_count") > 0) {
                                Bundle bundle = new Bundle();
                                bundle.putString("id", question.getString("id"));
                                Related relatedFragment = new Related();
                                relatedFragment.setArguments(bundle);
                                utils.replaceFragment(relatedFragment, R.id.questionLayout, true);
                            } else {
                                openAddFragment("PUT", question);
                            }
                        } catch (Exception e) {
                        }
                        break;
                    case 2:
                        try {
                            // POST together with the chosen question, unlike the footer's POST
                            // with no question.
                            openAddFragment("POST", question);
                        } catch (Exception e) {
                        }
                        break;
                    case 3:
                        try {
                            deleteQuestion(question.getString("id"));
                        } catch (Exception e) {
                        }
                        break;
                }
            }
        });
        builder.create().show();
    }

    /**
     * Passes the HTTP method as "type" and, when given, the question as JSON text, both in the
     * arguments of the Add fragment.
     */
    private void openAddFragment(String type, JSONObject question) {
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        if (question != null) {
            bundle.putString("question", question.toString());
        }
        Add addFragment = new Add();
        addFragment.setArguments(bundle);
        utils.replaceFragment(addFragment, R.id.questionLayout, true);
    }

    /**
     * Sends DELETE to "question/{id}". A "403" result shows the forbidden-delete message; anything
     * else reloads the list through getQuestions, which blocks the layout again.
     */
    private void deleteQuestion(String id) {
        try {
            utils.blockLayout();
            GlobalAsyncTask task = new GlobalAsyncTask(fragmentActivity,
                    new OnEventListener<String>() {
                        @Override
                        public void onSuccess(String result) {
                            utils.unblockLayout();
                            if (result.equals("403")) {
                                utils.alert(getString(R.string.info), getString(R.string.forbidden_delete_answer));
                            } else {
                                getQuestions();
                            }
                        }

                        @Override
                        public void onFailure(Exception e) {
                            utils.unblockLayout();
                        }
                    }, "question/" + id, "DELETE", "");
            task.execute();
        } catch (Exception e) {
        }
    }
}
