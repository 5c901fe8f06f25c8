/*
 * Shows a questionnaire fetched from the server, lets the user answer each question with the
 * control its option-set type calls for, and posts the answers back. onCreate sets the colour and
 * action bar, then initLayout adds the header, save footer and close button and calls
 * getQuestions. That request leads to checkClientOptionSets, which may refresh cached option sets
 * before initHeaderText and initQuestionList build per-question lists and an adapter. Click and
 * focus handlers fill questionsAnswers, which updateStatistic counts into the action-bar counter
 * and saveAnswers checks before posting. With the showAnswer extra, stored answers from answers
 * are highlighted and no selection handlers are attached.
 */
package biz.zenlafen.pma;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import biz.zenlafen.pma.core.ClientDataListener;
import biz.zenlafen.pma.core.GlobalAsyncTask;
import biz.zenlafen.pma.core.OnEventListener;
import biz.zenlafen.pma.core.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Row controls are created lazily inside the adapter's getView, so every handler below reads the
 * per-question lists built in initQuestionList by list position.
 */
public class EvaluateActivity extends AppCompatActivity {
    /**
     * Intent extras that drive every mode switch: type 7 selects the green 360 variant, showAnswer
     * selects display of stored answers, and id and title identify the form.
     */
    Bundle extra;
    Utils utils;
    /**
     * Question objects from the response, in display order; its length is the total used by the
     * counter and by the completeness check in saveAnswers.
     */
    JSONArray questionList;
    /**
     * Answers given in this session, keyed by question id; the value is an option point, an emoji
     * slot index or free text. Re-answering overwrites the key, so length() counts distinct
     * answered questions.
     */
    JSONObject questionsAnswers;
    /**
     * Answers already stored on the server, keyed by question id; only read when showAnswer is
     * set.
     */
    JSONObject answers;
    /**
     * Question ids by list position, parallel to the local lists in initQuestionList, so the
     * adapter position indexes all of them.
     */
    ArrayList<String> questionIds;
    ListView listView;
    JSONObject result;
    TextView headerTextView;
    /**
     * Intro text from the response; when empty, initHeaderText removes the list header instead of
     * showing it.
     */
    String headerText;
    LinearLayout listviewHeader;
    LayoutInflater inflater;
    String currentLocale;
    /**
     * Despite its name, this action-bar view shows the "answered/total" counter written by
     * updateStatistic; it is hidden when only stored answers are shown.
     */
    TextView rightIcon;
    /**
     * Holds a colour resource id, not a colour value, so callers resolve it through
     * getResources().getColor and compare it with R.color ids.
     */
    Integer layoutColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_evaluate);

        utils = new Utils(this);
        extra = getIntent().getExtras();

        // getLayoutColor reads extra and calls utils, so both must be assigned before this line,
        // and initCustomActionBar needs layoutColor in turn.
        layoutColor = getLayoutColor();
        initCustomActionBar();

        // Must be set before any row is built, because custom and yes/no options look up their
        // label under this locale key.
        currentLocale = utils.getPreferencesValue("language");

        initLayout();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only the initial press is checked, so a touch outside a focused text field drops focus
        // once per gesture.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View view = getCurrentFocus();
            if (view instanceof EditText) {
                Rect r = new Rect();
                view.getGlobalVisibleRect(r);
                int rawX = (int)event.getRawX();
                int rawY = (int)event.getRawY();
                // The field's on-screen bounds are in screen coordinates, matching the raw event
                // coordinates; a tap inside the field keeps focus and the keyboard.
                if (!r.contains(rawX, rawY)) {
                    // Losing focus fires the listener set in handleFreeText, which is how typed
                    // text reaches questionsAnswers before the user taps save.
                    view.clearFocus();
                    InputMethodManager inputManager =
                            (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputManager != null) {
                        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }
            }
        }

        // The event is always passed on, so the tap still reaches whatever view was touched.
        return super.dispatchTouchEvent(event);
    }

    private void initCustomActionBar() {
        // Replaces the standard title with a custom view coloured like the rest of the screen.
        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayHomeAsUpEnabled(false);

        LayoutInflater mInflater = getLayoutInflater();
        View mCustomView = mInflater.inflate(R.layout.custom_action_bar2, null);
        mCustomView.setBackgroundColor(getResources().getColor(layoutColor));
        mCustomView.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        TextView mTitleTextView = mCustomView.findViewById(R.id.title);

        // A missing title extra yields an empty title rather than null.
        mTitleTextView.setText(extra.getString("title", ""));
        // Starts empty; updateStatistic fills it once questions are loaded.
        rightIcon = mCustomView.findViewById(R.id.rightIcon);
        rightIcon.setText("");
        rightIcon.setVisibility(View.VISIBLE);
        // The dimension resource is already converted to pixels, so the size is applied in pixel
        // units to avoid scaling it twice.
        rightIcon.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.sp_7));

        mActionBar.setElevation(0f);
        mActionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(layoutColor)));
        mActionBar.setCustomView(mCustomView);
        mActionBar.setDisplayShowCustomEnabled(true);
    }

    private Integer getLayoutColor() {
        // Defaults to the primary colour; only type 7 switches to green.
        Integer layoutColor = R.color.colorPrimary;

        if (extra.getInt("type", 1) == 7) {
            layoutColor = R.color.green;
            // The status bar is recoloured only in the green case, as a side effect of choosing
            // the colour.
            utils.changeStatusBarColor(layoutColor);
        }

        return layoutColor;
    }

    private void initLayout() {
        listView = findViewById(R.id.listView);
        inflater = getLayoutInflater();
        LinearLayout footer = findViewById(R.id.footer);

        // Inflated without a parent, so the list supplies layout parameters when the header is
        // added.
        listviewHeader = (LinearLayout) inflater.inflate(R.layout.evaluate_listview_header, null);
        headerTextView = listviewHeader.findViewById(R.id.evaluate_header);

        // Header and footer are attached here, before initQuestionList sets the adapter.
        listView.addHeaderView(listviewHeader);

        // Compares resource ids after unboxing layoutColor, so it is true exactly when
        // getLayoutColor chose green.
        if (layoutColor == R.color.green) {
            footer.setBackgroundColor(getResources().getColor(R.color.light_green));
        }

        // The save footer exists only when answering; in the other branch the counter is hidden,
        // with INVISIBLE keeping its space in the action bar.
        if (!extra.getBoolean("showAnswer", false)) {
            LinearLayout listviewFooter = (LinearLayout) inflater.inflate(R.layout.evaluate_listview_footer, null);
            Button saveButton = listviewFooter.findViewById(R.id.save);

            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveAnswers();
                }
            });

            if (extra.getInt("type", 1) == 7) {
                saveButton.setBackground(getResources().getDrawable(R.drawable.button_green_outline));
                saveButton.setTextColor(getResources().getColorStateList(R.color.green_state));
            }

            listView.addFooterView(listviewFooter);
        } else {
            rightIcon.setVisibility(View.INVISIBLE);
        }

        TextView closeButton = findViewById(R.id.close);
        utils.initFontAwesomeIcon(closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While answering, closing asks for confirmation so unsent answers are not
                // silently discarded; when only viewing, it closes at once.
                if (!extra.getBoolean("showAnswer", false)) {
                    showAlert();
                } else {
                    finish();
                }
            }
        });

        // Runs last so that listView, the header and rightIcon all exist before the response
        // handlers use them.
        getQuestions();
    }

    private void getQuestions() {
        // Builds the path from the form id and type; for example id 42 with type 7 gives
        // "answer/42/questions360/v4", and any other type gives "answer/42/questions/v4".
        String serviceId = "questions/v4";

        if (extra.getInt("type", 1) == 7) { // 360 Questions
            serviceId = "questions360/v4";
        }

        serviceId = "answer/" + extra.getInt("id") + "/" + serviceId;
        // The screen stays blocked until initQuestionList finishes or a failure path unblocks it.
        utils.blockLayout();

        GlobalAsyncTask task = new GlobalAsyncTask(
                this,
                new OnEventListener<String>() {
                    @Override
                    public void onSuccess(String response) {
                        checkClientOptionSets(response);
                    }

                    @Override
                    public void onFailure(Exception e) {
                        // On a failed request the screen is only unblocked; the list stays empty.
                        utils.unblockLayout();
                    }
                },
                serviceId,
                "GET",
                ""
        );

        task.execute();
    }

    private void checkClientOptionSets(String response) {
        try {
            // A missing questions array or introText throws here, and the catch below unblocks the
            // screen without building the list.
            result = new JSONObject(response);
            questionList = result.getJSONArray("questions");
            headerText = result.getString("introText");
            // The cached sets are keyed by option_set_id as a string. None cached yet reads as
            // an empty map, so the refresh below runs.
            String cached = utils.getPreferencesValue("optionSets");
            JSONObject optionSets = new JSONObject(cached.equals("") ? "{}" : cached);
            Boolean isUpdate = false;

            for (int i = 0; i < questionList.length(); i++) {
                JSONObject question = questionList.getJSONObject(i);

                // optInt yields 0 for a missing id, so questions without an option set never
                // trigger a refresh; one unknown positive id is enough to refresh all sets.
                if (question.optInt("option_set_id") > 0 && !optionSets.has(question.optString("option_set_id"))) {
                    isUpdate = true;
                }
            }

            // Both branches end in the same two calls; the refresh only delays them until the
            // option-set cache is reloaded.
            if (isUpdate) {
                utils.getClusterAll(new ClientDataListener() {
                    @Override
                    public void onSuccess() {
                        initHeaderText();
                        initQuestionList();
                    }
                });
            } else {
                initHeaderText();
                initQuestionList();
            }
        } catch (Exception ex) {
            utils.unblockLayout();
        }
    }

    private void initHeaderText() {
        // An empty intro removes the header row entirely instead of showing a blank header.
        if (headerText.equals("") || headerText.equals(null)) {
            listView.removeHeaderView(listviewHeader);
        } else {
            headerTextView.setText(headerText);
        }
    }

    private void initQuestionList() {
        try {
            // Rebuilt from scratch on each call, so session answers always start empty.
            questionIds = new ArrayList();
            questionsAnswers = new JSONObject();
            answers = new JSONObject();

            ArrayList<String> optionSetTypes = new ArrayList();
            ArrayList<JSONArray> optionSets = new ArrayList();
            ArrayList<Integer> freeTexts = new ArrayList();
            ArrayList<String> optionSetIds = new ArrayList();

            // Runs after questionsAnswers is reset and questionList is set, so the counter starts
            // at 0/N, for example 0/12 for twelve questions.
            updateStatistic();

            List<Map<String, String>> listItem = new ArrayList();
            HashMap<String, String> map;

            for (int i = 0; i < questionList.length(); i++) {
                JSONObject question = questionList.getJSONObject(i);
                answers.put(question.getString("id"), question.optString("answer")); // Stored answers, shown when showAnswer is set

                questionIds.add(question.getString("id"));

                // A custom set whose option_set is an object with freeText true is shown as a text
                // field; a custom set given as an array gets one button per entry.
                if (question.getString("option_set_type").equals("custom")) {
                    if (question.get("option_set") instanceof JSONObject &&
                        question.getJSONObject("option_set").optBoolean("freeText")) {
                        freeTexts.add(1);
                    } else {
                        freeTexts.add(0);
                    }
                } else {
                    freeTexts.add(0);
                }

                // optJSONArray gives null when option_set is an object or absent; only the custom
                // button branch reads this entry.
                optionSets.add(question.optJSONArray("option_set"));
                optionSetTypes.add(question.optString("option_set_type"));
                optionSetIds.add(question.optString("option_set_id"));

                map = new HashMap<>();
                map.put("content", question.optString("content"));
                listItem.add(map);
            }

            String[] from = {"content"};
            int[] views = {R.id.content};
             SimpleAdapter adapter = new SimpleAdapter(
                     this,
                     listItem,
                     R.layout.evaluate_listview,
                     from,
                     views
             ){
                 // The adapter contract requires at least one view type, hence 1 for an empty
                 // list.
                 @Override
                 public int getViewTypeCount() {
                     return getCount() > 0 ? getCount() : 1;
                 }

                 @Override
                 public int getItemViewType(int position) {
                     // Giving each row its own type means a recycled view only ever returns to its
                     // own position, so the controls built for a row, with their selection state
                     // and typed text, survive scrolling.
                     return position;
                 }

                 @Override
                 public View getView(int position, View convertView, ViewGroup parent) {
                     View view = super.getView(position, convertView, parent);

                     LinearLayout optionSetLayout = view.findViewById(R.id.optionSetLayout);

                     // Together with the per-row view type, controls are built only on the first
                     // getView for a position; later calls reuse them unchanged.
                     if (optionSetLayout.getChildCount() == 0) {
                         LinearLayout optionLayout;

                         // Adapter positions exclude the list header, so they index the
                         // per-question lists directly; an unknown type leaves the row without
                         // controls.
                         switch (optionSetTypes.get(position)) {
                             case "L8_360":
                                 optionLayout = (LinearLayout) inflater.inflate(R.layout.opt_l8_360_yildiz, null);
                                 handleLayout(optionLayout, questionIds.get(position), optionSetIds.get(position));
                                 optionSetLayout.addView(optionLayout);
                                 break;
                             case "L7_CC":
                                 optionLayout = (LinearLayout) inflater.inflate(R.layout.opt_l7_cc, null);
                                 handleLayout(optionLayout, questionIds.get(position), optionSetIds.get(position));
                                 optionSetLayout.addView(optionLayout);
                                 break;
                             case "L6_360":
                                 if (extra.getInt("type", 1) == 7) { // 360 Questions
                                     optionLayout = (LinearLayout) inflater.inflate(R.layout.opt_l6_360_geen, null);
                                 } else {
                                     optionLayout = (LinearLayout) inflater.inflate(R.layout.opt_l6_360, null);
                                 }
                                 handleLayout(optionLayout, questionIds.get(position), optionSetIds.get(position));
                                 optionSetLayout.addView(optionLayout);
                                 break;
                             case "L5":
                                 optionLayout = (LinearLayout) inflater.inflate(R.layout.opt_l5_360, null);
                                 handleLayout(optionLayout, questionIds.get(position), optionSetIds.get(position));
                                 optionSetLayout.addView(optionLayout);
                                 break;
                             case "L4":
                                 optionLayout = (LinearLayout) inflater.inflate(R.layout.opt_l4, null);
                                 handleLayout(optionLayout, questionIds.get(position), optionSetIds.get(position));
                                 optionSetLayout.addView(optionLayout);
                                 break;
                             // Free-text custom sets reuse the plain free-text layout; other
                             // custom sets get buttons built from the option array.
                             case "custom":
                                 if (freeTexts.get(position) == 1) {
                                     optionLayout = (LinearLayout) inflater.inflate(R.layout.opt_free_text, null);
                                     handleFreeText(optionLayout, questionIds.get(position));
                                     optionSetLayout.addView(optionLayout);
                                 } else {
                                     handleCustomLayout(optionSetLayout, questionIds.get(position), optionSets.get(position));
                                 }
                                 break;
                             case "freeText":
                                 optionLayout = (LinearLayout) inflater.inflate(R.layout.opt_free_text, null);
                                 handleFreeText(optionLayout, questionIds.get(position));
                                 optionSetLayout.addView(optionLayout);
                                 break;
                             case "emoji5":
                                 optionLayout = (LinearLayout) inflater.inflate(R.layout.opt_emoji5, null);
                                 handleEmojiLayout(optionLayout, questionIds.get(position));
                                 optionSetLayout.addView(optionLayout);
                                 break;
                             case "emoji5n":
                                 optionLayout = (LinearLayout) inflater.inflate(R.layout.opt_emoji5n, null);
                                 handleEmojiLayout(optionLayout, questionIds.get(position));
                                 optionSetLayout.addView(optionLayout);
                                 break;
                             case "emoji4":
                                 optionLayout = (LinearLayout) inflater.inflate(R.layout.opt_emoji4, null);
                                 handleEmojiLayout(optionLayout, questionIds.get(position));
                                 optionSetLayout.addView(optionLayout);
                                 break;
                             case "potential":
                                 optionLayout = (LinearLayout) inflater.inflate(R.layout.opt_potential, null);
                                 handleLayout(optionLayout, questionIds.get(position), optionSetIds.get(position));
                                 optionSetLayout.addView(optionLayout);
                                 break;
                             // Yes/no questions have no option array of their own and are rendered
                             // as custom buttons from a fixed two-entry set.
                             case "yesno":
                                 handleCustomLayout(optionSetLayout,
                                         questionIds.get(position),
                                         getYesNoOptionSet());
                                 break;
                         }
                     }
                     return view;
                 }
             };
             // An exception while building the lists is swallowed and leaves the list without an
             // adapter; the unblock below still runs either way.
             listView.setAdapter(adapter);
        } catch (Exception ex) {
            // Ignore error
        }
        utils.unblockLayout();
    }

    /**
     * Builds the two yes/no options with labels stored under the current locale key, so
     * handleCustomLayout finds them through its first lookup.
     */
    private JSONArray getYesNoOptionSet() {
        try {
            JSONArray jsonArray = new JSONArray();
            JSONObject jsonObject = new JSONObject();
            // Yes is worth 100 points and No 1, and these points become the button ids and the
            // stored answers.
            jsonObject.put(currentLocale, getString(R.string.yes));
            jsonObject.put("point", 100);
            jsonArray.put(jsonObject);
            jsonObject = new JSONObject();
            jsonObject.put(currentLocale, getString(R.string.no));
            jsonObject.put("point", 1);
            jsonArray.put(jsonObject);

            return jsonArray;
        } catch (Exception ex) {
            // Ignore error
        }
        // Reached only if building the JSON throws; a null array makes handleCustomLayout leave
        // the row without buttons.
        return null;
    }

    private void handleLayout(View view, final String qId, String optionSetId) {
        // The option set comes from the cache that checkClientOptionSets refreshed, keyed by the
        // question's option_set_id.
        JSONObject optionSet = utils.getClientObject(optionSetId, "o");
        JSONArray options = optionSet.optJSONArray("options");

        for (int i = 0; i < options.length(); i++) {
            try {
                JSONObject option = options.getJSONObject(i);
                // Label views are found by the name p_<i>_text; when the layout has no such id,
                // getIdentifier returns 0, findViewById returns null, and that option gets no
                // label.
                TextView optionView = (TextView) view.findViewById(getResources().getIdentifier("p_" + i + "_text", "id", getPackageName()));

                if (optionView != null) {
                    optionView.setText(option.getString("title"));
                }
            } catch (Exception ex) {
                // Ignore error
            }
        }

        // Clickable slots are named p_<i>, matching the option index; options beyond the slots in
        // the layout are skipped.
        if (!extra.getBoolean("showAnswer", false)) {
            for (int i = 0; i < options.length(); i++) {
                try {
                    final JSONObject option = options.getJSONObject(i);

                    TextView optionView = (TextView) view.findViewById(getResources().getIdentifier("p_" + i, "id", getPackageName()));
                    if (optionView != null) {
                        final View v = view;
                        optionView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    // Stores the option's point, not its index, so
                                    // chooseLayoutAnswer and the server both work with points.
                                    questionsAnswers.put(qId, option.optInt("point"));

                                    updateStatistic();
                                    chooseLayoutAnswer(option.optInt("point"), v, options);
                                } catch (Exception ex) {
                                    // Ignore error
                                }
                            }
                        });
                    }
                } catch (Exception ex) {
                    // Ignore error
                }
            }
        } else {
            // Stored answers are matched by point; optInt yields 0 when the question has no stored
            // numeric answer.
            chooseLayoutAnswer(answers.optInt(qId), view, options);
        }
    }

    private void chooseLayoutAnswer(Integer answer, View view, JSONArray options) {
        // Redraws every slot on each selection, so only the chosen point stays filled.
        for (int i = 0; i < options.length(); i++) {
            int drawableId;
            TextView optionView = (TextView) view.findViewById(getResources().getIdentifier("p_" + i, "id", getPackageName()));

            try {
                JSONObject option = options.getJSONObject(i);

                if (optionView != null) {
                    // Both sides unbox to int; for example with points 0, 1, 2, 3 and answer 3,
                    // slot p_3 is filled, p_1 and p_2 get the outline, and p_0 gets the gray
                    // outline.
                    if (answer == option.optInt("point")) {
                        if (extra.getInt("type", 1) == 7) {
                            drawableId = R.drawable.green_bar_selected;
                        } else {
                            drawableId = R.drawable.blue_bar;
                        }
                        optionView.setBackground(getResources().getDrawable(drawableId));
                    } else {
                        if (extra.getInt("type", 1) == 7) {
                            drawableId = R.drawable.opt_outline_green;
                        } else {
                            drawableId = R.drawable.opt_outline;
                        }

                        // A zero-point option always gets the gray outline when it is not the
                        // selected one, overriding the type colour.
                        if (option.optInt("point") == 0) {
                            drawableId = R.drawable.opt_outline_gray;
                        }

                        optionView.setBackground(getResources().getDrawable(drawableId));
                    }
                }
            } catch (Exception ex) {
                // Ignore error
            }
        }
    }

    private void handleEmojiLayout(View view, final String qId) {
        // Emoji layouts have at most eight slots, p_0 to p_7; slots missing from a layout are
        // skipped.
        int numberOfOptions = 8;

        if (!extra.getBoolean("showAnswer", false)) {
            for (int i = 0; i < numberOfOptions; i++) {
                ImageView image = (ImageView) view.findViewById(getResources().getIdentifier("p_" + i, "id", getPackageName()));
                if (image != null) {
                    final Integer index = i;
                    final View v = view;
                    image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                // Emoji answers store the slot index, not a point; tapping the
                                // third image stores 2.
                                questionsAnswers.put(qId, index);

                                updateStatistic();
                                chooseEmojiAnswer(index, v);
                            } catch (Exception ex) {
                                // Ignore error
                            }
                        }
                    });
                }
            }
        } else {
            // The stored value is read as a slot index, the same scale the click handler writes.
            chooseEmojiAnswer(answers.optInt(qId), view);
        }
    }

    private void chooseEmojiAnswer(Integer selected, View v) {
        // Uses the same eight-slot limit as handleEmojiLayout, dimming every slot except the
        // selected one to 40 percent opacity.
        for (int i = 0; i < 8; i++) {
            ImageView image = (ImageView) v.findViewById(getResources().getIdentifier("p_" + i, "id", getPackageName()));

            if (image != null) {
                if (selected == i) {
                    image.setAlpha(1.0f);
                } else {
                    image.setAlpha(0.4f);
                }
            }
        }
    }

    private void handleFreeText(final View view, final String qId) {
        final EditText editText = view.findViewById(R.id.freeText);

        if (!extra.getBoolean("showAnswer", false)) {
            try {
                // The empty entry makes a free-text question count as answered as soon as its row
                // is first built, so it never blocks the completeness check in saveAnswers; the
                // counter shows it on the next update.
                questionsAnswers.put(qId, "");
            } catch (Exception ex) {
                // Ignore error
            }

            // Text is captured only when the field loses focus, which dispatchTouchEvent forces
            // when the user taps outside it.
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    try {
                        if (!hasFocus) {
                            if (!editText.getText().toString().trim().equals("")) {
                                // Only non-blank text replaces the stored value; a field cleared
                                // back to blank keeps whatever was stored before.
                                questionsAnswers.put(qId, editText.getText());
                            }
                            updateStatistic();
                        }
                    } catch (Exception ex) {
                        // Ignore error
                    }
                }
            });
        } else {
            // Shows the stored text; no focus listener is set, so edits here are never recorded.
            editText.setText(answers.optString(qId));
        }
    }

    private void handleCustomLayout(LinearLayout view, final String qId, JSONArray options) {
        try {
            int numberOfOptions = options.length();
            final List<Button> buttons = new ArrayList();

            for (int i = 0; i < numberOfOptions; i++) {
                final JSONObject option = options.getJSONObject(i);
                // Each button's view id is set to the option's point, which is how
                // chooseCustomAnswer and the stored-answer check find the selected one; two
                // options sharing a point would both be highlighted.
                final int btnId = option.optInt("point");
                View optionView = getLayoutInflater().inflate(R.layout.opt_custom, null);
                Button button = optionView.findViewById(R.id.customBtn);
                button.setId(btnId);

                // Prefers the label for the current locale and falls back to the "tr" key when
                // that label is missing or empty.
                if (!option.optString(currentLocale).equals("")) {
                    button.setText(option.optString(currentLocale));
                } else {
                    button.setText(option.optString("tr"));
                }

                buttons.add(button);

                if (!extra.getBoolean("showAnswer", false)) {
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                questionsAnswers.put(qId, option.optInt("point"));

                                updateStatistic();
                                chooseCustomAnswer(btnId, buttons);
                            } catch (Exception ex) {
                                // Ignore error
                            }
                        }
                    });
                } else {
                    // Stored answers are compared with the point used as the button id; only the
                    // match is restyled, the rest keep the inflated style.
                    if (answers.optInt(qId) == btnId) {
                        button.setBackground(getResources().getDrawable(R.drawable.blue_bar));
                        button.setTextColor(getResources().getColor(R.color.white));
                    }
                }
                // The whole inflated item is added directly to the row's option container, one per
                // option in array order.
                view.addView(optionView);
            }
        } catch (Exception ex) {
            // Ignore error
        }
    }

    private void chooseCustomAnswer(Integer selectedId, List<Button> buttons) {
        try {
            for (Button b: buttons) {
                // getId is compared with the unboxed point, so exactly the buttons whose id equals
                // the chosen point are styled as selected.
                if (b.getId() == selectedId) {
                    b.setBackground(getResources().getDrawable(R.drawable.blue_bar));
                    b.setTextColor(getResources().getColor(R.color.white));
                } else {
                    b.setBackground(getResources().getDrawable(R.drawable.outline_bg));
                    b.setTextColor(getResources().getColor(R.color.dark_blue));
                }
            }
        } catch (Exception ex) {
            // Ignore error
        }
    }

    private void saveAnswers() {
        // Because questionsAnswers is keyed by question id, this requires every question to have
        // at least one stored answer, with free-text rows counting once built.
        if (questionsAnswers.length() == questionList.length()) {
            try {
                utils.blockLayout();
                JSONObject body = new JSONObject();
                // The answers go as a JSON string nested inside the body, not as a nested object.
                body.put("questions_answers", questionsAnswers.toString());
                body.put("answer_id", extra.getInt("id"));

                GlobalAsyncTask task = new GlobalAsyncTask(
                        this,
                        new OnEventListener<String>() {
                            @Override
                            public void onSuccess(String response) {
                                // Success closes the screen; on failure the user stays on the form
                                // with answers intact and can save again.
                                utils.unblockLayout();
                                finish();
                            }
                            @Override
                            public void onFailure(Exception e) {
                                utils.unblockLayout();
                            }
                        },
                        "answer/process360",
                        "POST",
                        body.toString()
                );

                task.execute();
            } catch (Exception ex) {
                // Ignore error
            }
        } else {
            // Shown when any question is still unanswered; nothing is sent.
            utils.alert(getString(R.string.answer_all_items), "");
        }
    }

    private void showAlert() {
        // Confirms leaving a form that has not been sent; only the positive button closes the
        // screen.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.did_not_send_form));
        dialog.setMessage(getString(R.string.are_you_sure_leave));
        dialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        });
        // The handler is empty because the dialog dismisses itself, leaving the form as it was.
        dialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        AlertDialog alertDialog = dialog.create();
        alertDialog.show();
    }

    private void updateStatistic() {
        // Shows distinct answered questions over the total, for example "3/12"; it must not run
        // before questionsAnswers and questionList exist.
        rightIcon.setText("" + questionsAnswers.length() + "/" + questionList.length());
    }
}
