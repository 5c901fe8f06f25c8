/*
 * Runs the app's main screen: a bottom menu whose buttons swap fragments into mainLayout and move
 * a visible indicator bar under the chosen button, plus an overlay menu that the "other" button
 * opens and closes. onCreate builds Utils first, because every setup step uses it, then wires the
 * views in initLayout before showing Home. The currentInd field holds the indicator now shown, and
 * changeIndicator and activateOtherTab both read and replace it, so neither should run before
 * initLayout. changeLayoutColor and updatePendingBadge are public so that callers outside this
 * activity can recolor the menu and status bar or refresh the pending-task count.
 */
package biz.zenlafen.pma;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import biz.zenlafen.pma.core.Utils;
import biz.zenlafen.pma.fragments.main.AttendeeCode;
import biz.zenlafen.pma.fragments.main.History;
import biz.zenlafen.pma.fragments.main.Home;
import biz.zenlafen.pma.fragments.main.Language;
import biz.zenlafen.pma.fragments.main.New;
import biz.zenlafen.pma.fragments.main.OtherReport;
import biz.zenlafen.pma.fragments.main.Pending;
import biz.zenlafen.pma.fragments.main.Process360;

import me.leolin.shortcutbadger.ShortcutBadger;

public class MainActivity extends AppCompatActivity {

    Utils utils;
    /**
     * Indicator view currently shown under the menu; null only until initLayout makes the home
     * indicator visible.
     */
    View currentInd = null;
    LinearLayout menuLayout, otherLayout;
    FrameLayout mainLayout, transparentBg;
    View otherInd;
    TextView otherBtn, badge;

    public boolean firstOpen = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Utils must exist before initLayout, which uses it for icon fonts, preference reads and
        // the pending badge.
        utils = new Utils(MainActivity.this);
        initLayout();
        // Home is the first content, matching the home indicator that initLayout has already made
        // visible.
        utils.replaceFragment(new Home(), R.id.mainLayout,false);
        changeLayoutColor(R.color.colorPrimary);
    }

    @Override
    public void onBackPressed() {
        // Pops the platform FragmentManager's back stack, not the support one, and then lets the
        // default back handling run.
        getFragmentManager().popBackStack();
        super.onBackPressed();
    }

    private void initLayout() {
        mainLayout=findViewById(R.id.mainLayout);
        otherLayout=findViewById(R.id.otherLayout);
        transparentBg=findViewById(R.id.transparentBg);
        menuLayout=findViewById(R.id.menuLayout);
        // The badge view must be found before updatePendingBadge writes to it on the next line.
        badge=findViewById(R.id.badge);
        updatePendingBadge();

        TextView homeBtn=findViewById(R.id.homeBtn);
        final View homeInd=findViewById(R.id.homeInd);
        // Showing the home indicator here sets currentInd before any tap, which activateOtherTab
        // relies on.
        changeIndicator(homeInd);
        utils.initFontAwesomeIcon(homeBtn);
        homeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                utils.replaceFragment(new Home(), R.id.mainLayout,false);
                changeIndicator(homeInd);
            }
        });

        TextView pendingBtn=findViewById(R.id.pendingBtn);
        final View pendingInd=findViewById(R.id.pendingInd);
        utils.initFontAwesomeIcon(pendingBtn);
        pendingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                utils.replaceFragment(new Pending(), R.id.mainLayout,false);
                changeIndicator(pendingInd);
            }
        });

        TextView newBtn=findViewById(R.id.newBtn);
        final View newInd=findViewById(R.id.newInd);
        utils.initFontAwesomeIcon(newBtn);
        newBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                utils.replaceFragment(new New(), R.id.mainLayout,false);
                changeIndicator(newInd);
            }
        });

        TextView historyBtn=findViewById(R.id.historyBtn);
        final View historyInd=findViewById(R.id.historyInd);
        utils.initFontAwesomeIcon(historyBtn);
        historyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                utils.replaceFragment(new History(), R.id.mainLayout, false);
                changeIndicator(historyInd);
            }
        });

        // otherBtn and otherInd are fields rather than locals because changeIndicator and
        // activateOtherTab compare against them and change the button glyph.
        otherBtn=findViewById(R.id.otherBtn);
        otherInd=findViewById(R.id.otherInd);
        utils.initFontAwesomeIcon(otherBtn);
        otherBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the other menu buttons, this one loads no fragment; it only toggles the
                // overlay through changeIndicator.
                changeIndicator(otherInd);
            }
        });

        initOtherLayout();
    }

    private void initOtherLayout() {
        ImageView logo=findViewById(R.id.logo);
        // The logo is loaded from the value stored under the "logo" preference.
        utils.DownloadImage(logo,utils.getPreferencesValue("logo"));

        TextView userEmail=findViewById(R.id.userEmail);
        userEmail.setText(utils.getPreferencesValue("email"));

        TextView appVersion=findViewById(R.id.appVersion);
        appVersion.setText("Instases 1.2.26");

        LinearLayout logout=findViewById(R.id.logout);
        TextView logoutIcon=findViewById(R.id.logoutIcon);
        utils.initFontAwesomeIcon(logoutIcon);
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logout();
            }
        });

        LinearLayout changeLanguage=findViewById(R.id.changeLanguage);
        TextView changeLanguageIcon=findViewById(R.id.changeLanguageIcon);
        utils.initFontAwesomeIcon(changeLanguageIcon);
        changeLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Overlay rows replace the content fragment without calling changeIndicator, so
                // the overlay stays open and the other indicator stays shown.
                utils.replaceFragment(new Language(), R.id.mainLayout,false);
            }
        });

        LinearLayout attendeeCode=findViewById(R.id.attendeeCode);
        TextView attendeeCodeIcon=findViewById(R.id.attendeeCodeIcon);
        utils.initFontAwesomeIcon(attendeeCodeIcon);
        attendeeCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                utils.replaceFragment(new AttendeeCode(), R.id.mainLayout,false);
            }
        });

        LinearLayout team=findViewById(R.id.team);
        TextView teamIcon=findViewById(R.id.teamIcon);
        utils.initFontAwesomeIcon(teamIcon);
        team.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The activity is started from the application context, which is why
                // FLAG_ACTIVITY_NEW_TASK is added; the stored user id travels as "userId".
                Intent intent=new Intent(MainActivity.this, SubUserActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("userId",utils.getPreferencesValue("id"));
                getApplicationContext().startActivity(intent);
            }
        });

        LinearLayout process360=findViewById(R.id.process360);
        TextView process360Icon=findViewById(R.id.process360Icon);
        utils.initFontAwesomeIcon(process360Icon);
        process360.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                utils.replaceFragment(new Process360(), R.id.mainLayout,false);
            }
        });

        LinearLayout otherReport=findViewById(R.id.otherReport);
        TextView otherReportIcon=findViewById(R.id.otherReportIcon);
        utils.initFontAwesomeIcon(otherReportIcon);
        otherReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                utils.replaceFragment(new OtherReport(), R.id.mainLayout,false);
            }
        });

        // With "is180" set, each "360" in the row label is rewritten to "180".
        if(utils.getPreferencesBoolValue("is180")) {
            TextView process360Text=findViewById(R.id.process360Text);
            process360Text.setText(process360Text.getText().toString().replace("360","180"));
        }

        // When "showProcess" is false, both the row and its process360Hr view are hidden.
        if(!utils.getPreferencesBoolValue("showProcess")) {
            process360.setVisibility(View.GONE);
            findViewById(R.id.process360Hr).setVisibility(View.GONE);
        }
    }

    private void changeIndicator(View ind) {
        // The "other" tab toggles its overlay menu open and closed
        if(otherInd==ind) {
            // The button glyph doubles as the overlay state: the ellipsis means closed, so this
            // branch opens the overlay and switches to the times glyph; any other glyph closes it.
            if(otherBtn.getText().equals(getString(R.string.fa_ellipsis))) {
                otherLayout.setVisibility(View.VISIBLE);
                transparentBg.setVisibility(View.VISIBLE);
                otherBtn.setText(getString(R.string.fa_times));
            }
            else {
                transparentBg.setVisibility(View.GONE);
                otherLayout.setVisibility(View.GONE);
                otherBtn.setText(getString(R.string.fa_ellipsis));
            }
        }
        else {
            // Moving from the other tab to a regular tab closes the overlay if it was left open;
            // closing an already closed overlay changes nothing.
            if(currentInd!=null && currentInd==otherInd) {
                transparentBg.setVisibility(View.GONE);
                otherLayout.setVisibility(View.GONE);
                otherBtn.setText(getString(R.string.fa_ellipsis));
            }
        }

        // The previous indicator is hidden and the new one shown; tapping other twice keeps its
        // indicator shown even though the overlay closes.
        if(currentInd!=null) {
            currentInd.setVisibility(View.INVISIBLE);
        }
        ind.setVisibility(View.VISIBLE);
        currentInd=ind;
    }

    /**
     * If other is already the current tab, this closes the overlay; otherwise it moves the
     * indicator to other without opening the overlay. It needs currentInd to be set, which
     * initLayout does.
     */
    public void activateOtherTab() {
        if(currentInd==otherInd) {
            transparentBg.setVisibility(View.GONE);
            otherLayout.setVisibility(View.GONE);
            otherBtn.setText(getString(R.string.fa_ellipsis));
        }
        else {
            currentInd.setVisibility(View.INVISIBLE);
            currentInd=otherInd;
            currentInd.setVisibility(View.VISIBLE);
        }
    }

    /**
     * color is a color resource id, not a packed color value; it is resolved here for the menu and
     * handed to Utils for the status bar.
     */
    public void changeLayoutColor(Integer color) {
        utils.changeStatusBarColor(color);
        menuLayout.setBackgroundColor(getResources().getColor(color));
    }

    public void updatePendingBadge() {
        // The count comes from the "pendingTaskCount" preference, so it shows whatever was last
        // stored there.
        Integer taskCount=utils.getPreferencesIntValue("pendingTaskCount");
        if(taskCount > 0) {
            // A positive count is padded with spaces, e.g. 3 shows as " 3 ", and is also set on
            // the launcher icon; zero or less hides the badge and clears the icon count.
            badge.setText(" "+taskCount+" ");
            badge.setVisibility(View.VISIBLE);
            ShortcutBadger.applyCount(getApplicationContext(), taskCount);
        }
        else {
            badge.setVisibility(View.GONE);
            ShortcutBadger.removeCount(getApplicationContext());
        }
    }

    private void logout() {
        // Logging out is fully delegated to Utils.killAll.
        utils.killAll();
    }
}
