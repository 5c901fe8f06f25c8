/*
 * Shows the child questions of one question in a list and lets the user edit or delete each one.
 * onCreateView sets up the host's action bar, then getQuestions sends a GET for
 * "question/<id>/childs", using the id from the arguments captured in onAttach. initQuestionList
 * turns the returned JSON array into list rows. Tapping a row opens a dialog that either passes
 * the question to the Add fragment as a "PUT" or sends a DELETE and then reloads the list. The
 * layout is blocked while each request runs and is unblocked in both callbacks.
 */
package biz.zenlafen.pma.fragments.question;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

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
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Related extends Fragment {
    /**
     * Host activity, set in onAttach and cleared in onDetach; Utils, the casts and the async tasks
     * all use it, so they need the fragment to be attached.
     */
    FragmentActivity fragmentActivity;
    Utils utils;
    /**
     * Arguments read once in onAttach; "id" picks whose children are loaded.
     */
    Bundle extra;

    ViewGroup fragmentView;

    ListView listView;

    /**
     * Key used to pick each question's text out of its "content" object.
     */
    String currentLanguage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        utils = new Utils(fragmentActivity);

        fragmentView = (ViewGroup) inflater.inflate(R.layout.fragment_question_related, container, false);

        // The host must be an AppCompatActivity and, for the lines below, a QuestionActivity, or
        // these casts throw ClassCastException.
        ActionBar actionBar = ((AppCompatActivity) fragmentActivity).getSupportActionBar();
        utils.addDefaultActionBar(actionBar, getString(R.string.connected_questions), R.color.colorPrimary);

        ((QuestionActivity)fragmentActivity).showBackButton(true);
        ((QuestionActivity)fragmentActivity).showSendlayout(false);

        // Read before initLayout starts the request, so the language is already set when the rows
        // are built.
        currentLanguage = utils.getPreferencesValue("language");

        initLayout();

        return fragmentView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity) {
            fragmentActivity = (FragmentActivity) context;
        }

        extra = getArguments();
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
        // Find the ListView resource.
        listView = (ListView) fragmentView.findViewById(R.id.listView);

        getQuestions();
    }

    public void getQuestions() {
        // Both callbacks release this block, so a failed request also unblocks the layout.
        utils.blockLayout();

        OnEventListener taskListener = new OnEventListener<String>() {
            @Override
            public void onSuccess(String result) {
                // Each call builds a new adapter from scratch, which is how deleteQuestion
                // refreshes the list after a delete.
                initQuestionList(result);

                utils.unblockLayout();
            }

            @Override
            public void onFailure(Exception e) {
                utils.unblockLayout();
            }
        };

        // For example, id "42" gives the path "question/42/childs"; with no "id" argument the path
        // becomes "question/0/childs".
        GlobalAsyncTask task = new GlobalAsyncTask(fragmentActivity, taskListener, "question/" + extra.getString("id", "0") + "/childs", "GET", "");
        task.execute();
    }

    private void initQuestionList(String data) {
        try {
            // A parse error or an element without a "content" object jumps to the outer catch
            // before setAdapter, so the list keeps whatever it showed before.
            final JSONArray questions = new JSONArray(data);

            // One row per question: its text in the current language and its languages
            List<Map<String, String>> inputList = new ArrayList<Map<String, String>>();

            for (int i = 0; i < questions.length(); i++) {
                JSONObject questionObject = questions.getJSONObject(i);
                JSONObject content = questionObject.getJSONObject("content");

                Map<String, String> question = new HashMap<String, String>();
                // optString gives an empty string when the question has no text in the current
                // language.
                question.put("question", content.optString(currentLanguage));
                question.put("detail", getQuestionDetail(questionObject));
                inputList.add(question);
            }

            String[] from = { "question", "detail" };
            int[] to = { R.id.question, R.id.detail };
            final ListAdapter adapter = new SimpleAdapter(getActivity(), inputList, R.layout.question_listview, from, to) {
                @Override
                public int getViewTypeCount() {
                    // Works with getItemViewType returning the position, so every row is its own
                    // view type and ListView never hands one row's recycled view to another. With
                    // 3 rows there are 3 types; an empty list still reports 1, because ListView
                    // needs at least one type.
                    return getCount() > 0 ? getCount() : 1;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    return super.getView(position, convertView, parent);
                }

                @Override
                public int getItemViewType(int position) {
                    return position;
                }
            };

            listView.setAdapter(adapter);

            // Set the ListView to respond to touchs and handle any selection changes.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                // The position indexes questions directly because rows were added in the same
                // order as the array.
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // Show popup menu
                        questionPopUp(questions.getJSONObject(position));
                    } catch (Exception ex) {

                    }
                }
            });
        } catch (Exception ex) {
        }
    }

    private String getQuestionDetail(JSONObject questionObject) {
        // Joins the keys of "content" with ", ", so keys en and de give for example "en, de".
        // Without a "content" object the result stays empty.
        String detail = "";

        try {
            JSONObject content = questionObject.getJSONObject("content");
            Iterator<String> languages = content.keys();
            int i = 0;

            while(languages.hasNext()) {
                // i marks the first key, so the separator goes only between keys.
                if (i == 0) {
                    detail += languages.next();
                } else {
                    detail += ", " + languages.next();
                }

                i++;
            }
        } catch (Exception ex ) {
            // This object doesn't have the correct structure
        }

        return detail;
    }

    private void questionPopUp(final JSONObject question) {
        // The switch below relies on this order: 0 edit, 1 delete, 2 cancel.
        final CharSequence[] menuItems = {
                getString(R.string.edit),
                getString(R.string.delete),
                getString(R.string.cancel)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(menuItems, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                try {
                    // Cancel (2) falls to default and does nothing more than close the dialog. A
                    // missing "id" makes getString throw, which is swallowed, so nothing is
                    // deleted.
                    switch (item) {
                        // Update this question
                        case 0: openAddFragment("PUT", question); break;

                        // Delete this question
                        case 1: deleteQuestion(question.getString("id")); break;
                        default:
                    }
                } catch (Exception ex) {

                }
            }
        });
        builder.create().show();
    }

    private void openAddFragment(String type, JSONObject question) {
        // "type" carries the HTTP method, "PUT" from the only caller. The question travels as its
        // JSON text and is left out when null.
        Bundle bundle = new Bundle();
        bundle.putString("type", type);

        if (question != null) {
            bundle.putString("question", question.toString());
        }

        Fragment addFragment = new Add();
        addFragment.setArguments(bundle);

        utils.replaceFragment(addFragment, R.id.questionLayout, true);
    }

    private void deleteQuestion(String questionId) {
        try {
            utils.blockLayout();

            OnEventListener taskListener = new OnEventListener<String>() {
                @Override
                public void onSuccess(String result) {
                    utils.unblockLayout();
                    // Unblocks first, then stops if the fragment was detached while the request
                    // ran, because getString needs an attached fragment and getQuestions needs the
                    // host activity.
                    if (!isAdded()) return;

                    // The result "403" shows the forbidden-delete alert; any other result reloads
                    // the list so the deleted row disappears.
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
            };

            GlobalAsyncTask task = new GlobalAsyncTask(fragmentActivity, taskListener, "question/" + questionId, "DELETE", "");
            task.execute();
        } catch (Exception ex) {

        }
    }
}
