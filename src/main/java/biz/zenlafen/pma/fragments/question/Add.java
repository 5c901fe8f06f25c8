/*
 * Builds a form for adding or editing a question whose text and answer options can be written in
 * several languages. The arguments give a "type" that is both the mode and the HTTP method ("POST"
 * by default, "PUT" to edit), plus a "question" JSON. questionModel collects "content", a map from
 * language code to text, and "option_set", which is either an array of {point, code: text} entries
 * or an object that marks free text. The spinner sets selectedKey and initQuestion reloads the
 * fields, while focus-loss listeners write each field back under that key. Save clears focus to
 * store the last field, and then checkBeforeSubmit validates and submit sends.
 */
package biz.zenlafen.pma.fragments.question;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import biz.zenlafen.pma.QuestionActivity;
import biz.zenlafen.pma.R;
import biz.zenlafen.pma.core.GlobalAsyncTask;
import biz.zenlafen.pma.core.OnEventListener;
import biz.zenlafen.pma.core.Utils;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Add extends Fragment {

        FragmentActivity fragmentActivity;

        Utils utils;

        /**
         * Also passed as the HTTP method to GlobalAsyncTask, and it selects the title, the URL and
         * how parent_id is set.
         */
        String type;
        /**
         * Language code currently being edited; every read and write of question text and option
         * text uses it as the key.
         */
        String selectedKey;

        ViewGroup fragmentView;
        Bundle extra;

        /**
         * With POST this is the parent of the new question, and with PUT it is the question being
         * edited; it stays null when the argument does not parse.
         */
        JSONObject question;
        JSONObject questionModel;

        // Layout
        LinearLayout trLayout;
        /**
         * Checked means a free-text question with no options.
         */
        CheckBox trCheckBox;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Relies on onAttach having stored the activity, which happens before onCreateView.
            utils = new Utils(fragmentActivity);
            // Generate Layout
            fragmentView = (ViewGroup)inflater.inflate(R.layout.fragment_question_add, container, false);

            ActionBar actionBar = ((AppCompatActivity) fragmentActivity).getSupportActionBar();
            type = extra.getString("type", "POST");
            String title = getString(R.string.add_new_question);
            title = (type.equals("PUT") ? getString(R.string.edit_question) : title);
            utils.addDefaultActionBar(actionBar, title, R.color.colorPrimary);

            // UI initialization
            ((QuestionActivity) fragmentActivity).showBackButton(true);
            ((QuestionActivity) fragmentActivity).showSendlayout(false);

            initLayout();

            return fragmentView;
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            if (context instanceof Activity){
                this.fragmentActivity = (FragmentActivity) context;
            }
            // Arguments are read here, before onCreateView reads type from them.
            this.extra = getArguments();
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

        private void initLayout(){
            try {
                questionModel = new JSONObject();
            }catch (Exception e){
            }

            trLayout = ((LinearLayout) fragmentView.findViewById(R.id.trLayout));
            Spinner languages = (Spinner) fragmentView.findViewById(R.id.languages);
            try{
                // If the argument is absent or is not a JSON object, the constructor throws and
                // question stays null, so no parent_id is sent later.
                question = new JSONObject(extra.getString("question",""));
            }catch (Exception e){}

            if(type.equals("PUT")){
                try{
                    // For an edit, questionModel is the same object as question, so edits change
                    // it in place and its "id" later forms the URL.
                    questionModel = question;
                }catch (Exception e){}
            }

            // The array order fixes the spinner positions. languageCodes[i] turns a selected
            // position back into its code, with "tr" at position 0. Each name is shown in its own
            // language with the first letter upper-cased, e.g. "français" becomes "Français".
            String[] languageCodes = {"tr","en","ar","bg","bs","el","fr","hy","id","ka","ku","mk","ms","pl","ro","ru", "sq", "uk"};
            String[] languageNames = new String[languageCodes.length];

            for(int i = 0; i < languageNames.length; i++){
                Locale locale = new Locale(languageCodes[i]);
                String name = locale.getDisplayLanguage(locale);
                languageNames[i] = name.substring(0,1).toUpperCase()+name.substring(1);
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(fragmentActivity,android.R.layout.simple_spinner_item, languageNames);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            languages.setAdapter(adapter);
            // Android also reports the spinner's initial selection, so position 0 sets selectedKey
            // to "tr" and fills the fields once the view is laid out.
            languages.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // A field that still has focus stores its text under the old code first.
                    fragmentView.clearFocus();
                    selectedKey = languageCodes[i];
                    // Refills the question and option fields with the texts stored for the new
                    // language.
                    initQuestion();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            final LinearLayout trOptions = ((LinearLayout) fragmentView.findViewById(R.id.trOptions));

            trCheckBox = (CheckBox) fragmentView.findViewById(R.id.trCheckBox);
            trCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if(isChecked){
                        // Free text only hides the option fields; stored options remain in
                        // questionModel, but checkBeforeSubmit sends the free-text marker instead
                        // of them.
                        trOptions.setVisibility(View.GONE);
                    }else {
                        trOptions.setVisibility(View.VISIBLE);
                        // A free-text question holds its option_set as an object; options need an array.
                        try{
                            if(questionModel.get("option_set") instanceof JSONObject) questionModel.put("option_set",new JSONArray());
                        }catch (Exception e){}
                    }
                }
            });

            Button save = (Button) fragmentView.findViewById(R.id.save);

            save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A field that still has focus stores its text before the check.
                    fragmentView.clearFocus();
                    checkBeforeSubmit();
                }
            });

            // Bind focus listeners of the question and option fields
            initEditTexts();

        }

        private void initEditTexts(){
            try{

                // Both keys must exist before any listener or initQuestion calls getJSONObject or
                // getJSONArray, which throw on a missing key; a new question starts with empty
                // ones.
                if(!questionModel.has("content")) questionModel.put("content", new JSONObject());
                if(!questionModel.has("option_set")) questionModel.put("option_set",new JSONArray());

                final EditText trQuestion = (EditText) fragmentView.findViewById(R.id.trQuestion);
                trQuestion.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        // Text is stored when the field loses focus (Save and a language change
                        // clear it). A blank field removes the current language's entry instead of
                        // storing "".
                        if(!hasFocus){
                            try{
                                if(!trQuestion.getText().toString().trim().equals("")){
                                    questionModel.getJSONObject("content").put(selectedKey,trQuestion.getText().toString().trim());
                                }else {
                                    if(questionModel.getJSONObject("content").has(selectedKey)){ questionModel.getJSONObject("content").remove(selectedKey); }
                                }
                            }catch (Exception e){}
                        }
                    }
                });

                // Option fields have ids tr1 to tr6 and are looked up by name; the loop index
                // becomes the option's point, so field tr3 stores into the entry with point 3.
                for(int i = 1; i < 7; i++){
                    final int point = i;
                    int resId = getResources().getIdentifier("tr"+i,"id",fragmentActivity.getPackageName());
                    final EditText optionField = (EditText) fragmentView.findViewById(resId);
                    optionField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View view, boolean hasFocus) {
                            if(!hasFocus){
                                try{
                                    if(!optionField.getText().toString().trim().equals("")){
                                        addOptionSet(point,optionField.getText().toString().trim(),false);
                                    }else {
                                        // A blank field removes this language's text from that
                                        // option rather than storing an empty string.
                                        addOptionSet(point,"", true);
                                    }
                                }catch (Exception e){}
                            }
                        }
                    });
                }
            }catch (Exception e){

            }
        }

        /**
         * Finds the option_set entry whose point matches, then either sets or removes the current
         * language's text in it. An entry left with only its point key is dropped: removing "tr"
         * from {point:2, tr:"x"} leaves {point:2}, whose length is 1, so the entry is removed from
         * the array. When no entry matches, a set appends a new {point, code: value} entry and a
         * remove does nothing.
         */
        private void addOptionSet(int point, String value,boolean remove){
            try{

                boolean exists = false;

                for(int i = 0; i < questionModel.getJSONArray("option_set").length(); i++){
                    JSONObject option = questionModel.getJSONArray("option_set").getJSONObject(i);
                    // optInt gives 0 for a missing point, which matches none of the field points 1
                    // to 6.
                    if(option.optInt("point") == point){
                        if(remove){
                            questionModel.getJSONArray("option_set").getJSONObject(i).remove(selectedKey);

                            if(questionModel.getJSONArray("option_set").getJSONObject(i).length() == 1)
                                questionModel.getJSONArray("option_set").remove(i);
                        }else {
                            questionModel.getJSONArray("option_set").getJSONObject(i).put(selectedKey,value);
                        }

                        exists = true;
                        break;
                    }
                }

                if(!exists && !remove){
                    JSONObject option = new JSONObject();
                    option.put("point",point);
                    option.put(selectedKey,value);
                    questionModel.getJSONArray("option_set").put(option);
                }

                Log.d("questionModel",questionModel.toString());

            }catch (Exception e){}
        }

        private void initQuestion(){
            try {

                EditText trQuestion = (EditText) fragmentView.findViewById(R.id.trQuestion);

                JSONObject content = questionModel.getJSONObject("content");

                if(content.has(selectedKey)){
                    trQuestion.setText(content.optString(selectedKey));
                }else {
                    trQuestion.setText("");
                }

                // An object option_set marks a free-text question, so the box is checked and the
                // option fields are left untouched.
                if(questionModel.get("option_set") instanceof JSONObject){
                    trCheckBox.setChecked(true);
                }else {
                    JSONArray optionSet = questionModel.getJSONArray("option_set");
                    for(int i = 0; i < optionSet.length(); i++){
                        JSONObject option = optionSet.getJSONObject(i);
                        // The point is read as a string to build the field id; for example, point
                        // 4 finds field tr4.
                        String point = option.getString("point");

                        int resId = getResources().getIdentifier("tr"+point,"id",fragmentActivity.getPackageName());
                        EditText optionField = (EditText) fragmentView.findViewById(resId);

                        if(option.has(selectedKey)){
                            optionField.setText(option.optString(selectedKey));
                        }else {
                            optionField.setText("");
                        }
                    }
                }
            }catch (Exception e){}
        }

        private void checkBeforeSubmit(){
            try{
                Boolean freeText = false;
                // The checkbox, not the type of option_set, decides whether the question is sent
                // as free text.
                if(trCheckBox.isChecked()){ freeText = true; }
                JSONObject params = new JSONObject();
                // content and option_set are sent as JSON text inside params, not as nested
                // objects.
                params.put("content",questionModel.getJSONObject("content").toString());
                if(freeText){
                    // Free text is sent as the text {"freeText":true} in place of any options.
                    params.put("option_set",new JSONObject().put("freeText",true).toString());
                }else{
                    params.put("option_set",questionModel.getJSONArray("option_set").toString());
                }

                // A new question made from a loaded one becomes its child through the loaded id;
                // an edit keeps the existing parent_id only when it is above 0.
                if(question != null){
                    if(type.equals("POST")){
                        params.put("parent_id",question.optInt("id"));
                    }else if(type.equals("PUT")){
                        if(question.optInt("parent_id") > 0){
                            params.put("parent_id",question.optInt("parent_id"));
                        }
                    }
                }

                // Submission needs text in at least one language and, unless the question is free
                // text, at least two options; an option counts once it has text in any language.
                if(questionModel.getJSONObject("content").length() == 0){
                    utils.alert(getString(R.string.missing_content), getString(R.string.enter_question_content));
                }else if(!freeText && questionModel.getJSONArray("option_set").length() < 2){
                    utils.alert(getString(R.string.missing_content), getString(R.string.option_set_limit));
                }else {
                    submit(params);
                }
            }catch (Exception e){}
        }

        private void submit(JSONObject params){
            try{
                String url = "question";
                // An edit targets question/<id>, while a new question posts to question.
                if(type.equals("PUT")) url += "/" + questionModel.optString("id");

                // The layout stays blocked until one of the two callbacks unblocks it.
                utils.blockLayout();
                new GlobalAsyncTask(fragmentActivity, new OnEventListener<String>() {
                    @Override
                    public void onSuccess(String object) { utils.unblockLayout(); if(!object.equals("404") && !object.equals("400")) fragmentActivity.onBackPressed(); }

                    @Override
                    public void onFailure(Exception e) { utils.unblockLayout(); }
                }, url,type,params.toString()).execute();

            }catch (Exception e){}
        }


}
