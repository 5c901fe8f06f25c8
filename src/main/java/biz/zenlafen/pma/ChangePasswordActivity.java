/*
 * Sets a new password for the account identified by a "token" passed in the intent extras. Tapping
 * save copies both fields into the activity, rejects them if they differ, then applies
 * checkPassword's length and character-mix rule. Only input that passes both checks is posted with
 * the token to "login/pw/refresh". A "204" reply confirms the change and closes the screen; any
 * other reply shows an error.
 */
package biz.zenlafen.pma;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import biz.zenlafen.pma.core.GlobalAsyncTask;
import biz.zenlafen.pma.core.OnEventListener;
import biz.zenlafen.pma.core.Utils;

import org.json.JSONObject;

public class ChangePasswordActivity extends AppCompatActivity {
    /**
     * Set by the save click before checkPassword and changePassword read them, so both methods
     * rely on that order.
     */
    String newPassword, newPasswordRepeat;
    Bundle extra;
    Utils utils;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        getSupportActionBar().hide();
        utils=new Utils(this);
        extra=getIntent().getExtras();
        initLayout();
    }
    private void initLayout(){
        TextView close=findViewById(R.id.close);
        utils.initFontAwesomeIcon(close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        TextView icon=findViewById(R.id.icon);
        utils.initFontAwesomeIcon(icon);

        final EditText password=findViewById(R.id.password);
        final EditText passwordRpt=findViewById(R.id.passwordRpt);
        Button save=findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                newPassword=password.getText().toString();
                newPasswordRepeat=passwordRpt.getText().toString();
                // The match check runs first, so two different inputs get the mismatch message
                // even if each would break the rule.
                if(!newPassword.equals(newPasswordRepeat)) {
                    utils.alert("", getString(R.string.password_not_match));
                    return;
                }
                else {
                    if(checkPassword()) {
                        changePassword();
                    }else{
                        utils.alert("", getString(R.string.password_change_rule));
                    }
                }
            }
        });

    }

    /**
     * Every character that is not an ASCII digit counts toward alpha, including symbols and
     * spaces. The rule is at least 6 characters with at least 2 digits and 2 non-digits: "ab1234"
     * passes, while "abcde1" fails with only one digit.
     */
    private Boolean checkPassword(){
        int len=newPassword.length();
        int alpha=0;
        int num=0;
        for(int i=0;i<newPassword.length();i++){
            char ch = newPassword.charAt(i);
            if (ch >= '0' && ch <= '9')
                num++;
            else
                alpha++;
        }
        if(len>=6){
            if(alpha>=2){
                if(num>=2){
                    return true;
                }else {
                    return false;
                }
            }else {
                return false;
            }
        }else{
            return false;
        }
    }

    private void changePassword(){
        try{
            utils.blockLayout();
            JSONObject body=new JSONObject();
            body.put("pw",newPassword);
            // The token from the extras goes in the request body beside the new password.
            body.put("token",extra.getString("token"));

            new GlobalAsyncTask(ChangePasswordActivity.this, new OnEventListener<String>() {
                @Override
                public void onSuccess(String result) {
                    utils.unblockLayout();
                    // Only the reply string "204" counts as success; on it the confirmation alert
                    // is shown and the activity finishes.
                    if(result.equals("204")){
                        utils.alert("",getString(R.string.password_changed_msg));
                        finish();
                    }else{
                        utils.alert("",getString(R.string.error));
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    // Failure unblocks the layout and shows the same error as a refused change.
                    utils.unblockLayout();
                    utils.alert("",getString(R.string.error));
                }
            },"login/pw/refresh","POST",body.toString()).execute();

        }catch (Exception e){}
    }
}
