/*
 * Serves as the entry screen: it checks the app version with the server and then routes the user
 * to a password change for a token link, into the app for a stored access token, or to the login
 * button. The chain runs from onResume (first time only) through checkAppVersion, getState,
 * getUserData and storeUserInfo. storeUserInfo saves the profile into preferences and calls
 * redirect to open MainActivity. The layout is blocked while these requests run. Failures of the
 * version, state and user requests show the login button.
 */
package biz.zenlafen.pma;

import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import biz.zenlafen.pma.core.GlobalAsyncTask;
import biz.zenlafen.pma.core.OnEventListener;
import biz.zenlafen.pma.core.Utils;
import biz.zenlafen.pma.fragments.login.Welcome;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    /**
     * Makes onResume start the welcome fragment and the version check only on the first resume,
     * not when returning from other screens.
     */
    Boolean firstOpen=true;
    Utils utils;
    String action;
    /**
     * When false, showLoginBtn does nothing, so the login button stays hidden.
     */
    public Boolean autoLogin=true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide(); // hide the title bar
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); //enable full screen
        setContentView(R.layout.activity_login);
        action=getIntent().getAction();
        utils=new Utils(this);

    }

    @Override
    protected void onResume() {
        super.onResume();

        if(firstOpen){
            utils.replaceFragment(new Welcome(),R.id.loginLayout,true);
            firstOpen=false;
            checkAppVersion();
        }
    }

    @Override
    public void onBackPressed() {
        // Pops the framework FragmentManager's back stack, then lets the default back handling
        // run.
        FragmentManager fm = getFragmentManager();
        fm.popBackStack();
        super.onBackPressed();
    }

    /**
     * Hides the keyboard when a touch lands outside the focused EditText, then passes the event on
     * as usual.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * POSTs {"device":"android","version":...}, with the hard-coded version string, to
     * login/check/version.
     */
    private void checkAppVersion(){
        try{
            utils.blockLayout();
            JSONObject body=new JSONObject();
            body.put("device","android");
            String version="1.2.26";
            body.put("version",version);

            new GlobalAsyncTask(this, new OnEventListener<String>() {
                @Override
                public void onSuccess(String result) {
                    utils.unblockLayout();
                    // Boolean.valueOf is true only for "true" in any letter case. Any other reply,
                    // including an error body, is treated as outdated and shows the update dialog.
                    Boolean res=Boolean.valueOf(result);

                    if(res==true){
                        // For a VIEW link whose URI contains "token", the last path segment goes
                        // to ChangePasswordActivity as the token, and the login button waits
                        // behind it. Other links start nothing and show no login button.
                        if(action!=null&&action.equals(Intent.ACTION_VIEW)){
                            Uri data=getIntent().getData();

                            if(data!=null&&String.valueOf(data).contains("token")){
                                Intent intent=new Intent(LoginActivity.this, ChangePasswordActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("token",data.getLastPathSegment());
                                getApplicationContext().startActivity(intent);
                                showLoginBtn();
                            }
                        }else{
                            // An empty stored token means there was no earlier login, so the
                            // button is shown instead of loading state.
                            String accessToken=utils.getPreferencesValue("accessToken");
                            if(!(accessToken.equals(""))){
                                getState();
                            }else{
                                showLoginBtn();
                            }
                        }
                    }else{
                        updateAlert();
                    }


                }

                @Override
                public void onFailure(Exception e) {
                    Log.d("Error",e.toString());
                    showLoginBtn();
                    utils.unblockLayout();
                }
            },"login/check/version","POST",body.toString()).execute();
        }catch (Exception e){
            showLoginBtn();
            utils.unblockLayout();
        }
    }

    /**
     * The dialog cannot be dismissed by back or by outside taps. Its only button opens the app's
     * store listing through ACTION_VIEW in a new task.
     */
    private void updateAlert(){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(LoginActivity.this);
        alertDialog.setCancelable(false);

        alertDialog.setTitle(getString(R.string.update_required));
        alertDialog.setMessage(R.string.app_update_alert);

        alertDialog.setPositiveButton(getString(R.string.update), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=biz.zenlafen.pma"));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(intent);
            }
        });

        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    public void getUserData(){
        new GlobalAsyncTask(this, new OnEventListener<String>() {
            @Override
            public void onSuccess(String result) {
                storeUserInfo(result);
            }

            @Override
            public void onFailure(Exception e) {
                showLoginBtn();
                utils.unblockLayout();
            }
        },"autz","GET","").execute();
    }

    /**
     * Parses the user JSON from autz. Required fields (id, name, email, parents, roles, language)
     * are read with getString, so a missing one throws into the catch, which shows the login
     * button instead of redirecting. A missing company_object ends in the same catch.
     */
    public void storeUserInfo(String result){
        try{
            utils.unblockLayout();

            JSONObject user=new JSONObject(result);

            Boolean isPowerEmployee=false;
            JSONArray roles=user.getJSONArray("roles");
            // The user is a power employee if any role equals ROLE_POWER_EMPLOYEE; the loop stops
            // at the first match.
            for(int i=0; i < roles.length(); i++) {
                String role=roles.getString(i);
                if(role.equals("ROLE_POWER_EMPLOYEE")){
                    isPowerEmployee=true;
                    break;
                }

            }

            utils.putPreferencesValue("id",user.getString("id"),"string");
            utils.putPreferencesValue("name",user.getString("name"),"string");
            utils.putPreferencesValue("email",user.getString("email"),"string");
            // parents and roles are stored as their JSON text, not as parsed structures.
            utils.putPreferencesValue("parents",user.getString("parents"),"string");
            utils.putPreferencesValue("department_id",user.optString("department_id"),"string");
            utils.putPreferencesValue("department_name",user.optString("department_name"),"string");
            utils.putPreferencesValue("company_name",user.optJSONObject("company_object").optString("name"),"string");
            utils.putPreferencesValue("roles",user.getString("roles"),"string");
            utils.putPreferencesValue("is_power_employee",isPowerEmployee.toString(),"boolean");
            utils.changeLanguage(user.getString("language"));

            // The department subtree is fetched only for power employees with a non-empty
            // department_id. The request is asynchronous and redirect follows at once, so the
            // "departments" preference may be written after MainActivity starts.
            if(isPowerEmployee&& !user.optString("department_id").equals("")){
                refreshDepartments(user.getString("department_id"));
            }

            redirect();
        }catch (Exception e){
            Log.d("Error",e.toString());
            showLoginBtn();
        }

    }

    /**
     * Loads state flags into preferences, then chains to getUserData. The layout blocked here is
     * unblocked in storeUserInfo or in a failure handler.
     */
    public void getState(){
        utils.blockLayout();
        new GlobalAsyncTask(this, new OnEventListener<String>() {
            @Override
            public void onSuccess(String result) {

                // Called before parsing, so it runs even when the state body is not valid JSON.
                utils.getClusterAll(null);

                try{
                    JSONObject state=new JSONObject(result);
                    // optString stores "" for a missing key. A parse error skips all four values,
                    // but getUserData still runs.
                    utils.putPreferencesValue("openProcess",state.optString("openProcess"),"boolean");
                    utils.putPreferencesValue("is180",state.optString("is180"),"boolean");
                    utils.putPreferencesValue("showProcess",state.optString("showProcess"),"boolean");
                    utils.putPreferencesValue("pendingTaskCount",state.optString("pendingTaskCount"),"int");
                }catch (Exception e){}

                getUserData();
            }

            @Override
            public void onFailure(Exception e) {
                showLoginBtn();
                utils.unblockLayout();
            }
        },"autz/v2/state","GET","").execute();
    }

    private void refreshDepartments(String departmentId){
        new GlobalAsyncTask(this, new OnEventListener<String>() {
            @Override
            public void onSuccess(String result) {
                utils.putPreferencesValue("departments",result,"string");
            }

            @Override
            public void onFailure(Exception e) {}
        },"department/"+departmentId +"/subs","GET","").execute();
    }



    private void redirect(){
        Intent intent=new Intent(this, MainActivity.class);
        // finish() removes the login screen, so pressing back in MainActivity does not return
        // here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    private void showLoginBtn(){
        if(autoLogin){
            Button loginBtn=findViewById(R.id.loginBtn);
            loginBtn.setVisibility(View.VISIBLE);
        }
    }

}
