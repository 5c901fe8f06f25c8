/*
 * Shows a full-screen help screen whose content is the layout resource passed in the "layout"
 * extra. The layout is inflated into infoLayout, and the color resource from the "color" extra
 * tints the status bar and footer. initLayout then switches on that layout id to fill in the
 * data-dependent parts: a centered icon for the two email layouts, cluster styling, a cluster's
 * dimensions and questions, or a language-specific history image. Cluster detail reads the "data"
 * extra as JSON and joins it with the "dimensions" and "questions" preferences through
 * getClusterDetails and getDimensionQuestions.
 */
package biz.zenlafen.pma;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import biz.zenlafen.pma.core.Utils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class InfoActivity extends AppCompatActivity {
    String title;
    Bundle extra;
    Utils utils;

    /**
     * Both hold resource ids taken from the extras, not views or resolved colors; color is
     * resolved through getResources().getColor where it is applied.
     */
    Integer layout,color;

    LinearLayout infoLayout;
    View customView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        getSupportActionBar().hide();

        utils=new Utils(this);
        extra=getIntent().getExtras();
        initLayout();

    }

    public void initLayout() {
        color=extra.getInt("color",R.color.colorPrimary);
        layout=extra.getInt("layout",0);

        infoLayout=findViewById(R.id.infoLayout);

        // The layout is inflated without a parent, so it is attached to infoLayout explicitly on
        // the next line.
        customView=getLayoutInflater().inflate(layout,null);
        infoLayout.addView(customView);

        // Status bar coloring needs API 21 or later. The flag lets the window draw the bar
        // background, so setStatusBarColor takes effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(color));
        }

        LinearLayout footer=findViewById(R.id.footer);
        footer.setBackgroundColor(getResources().getColor(color));



        TextView close=findViewById(R.id.close);
        utils.initFontAwesomeIcon(close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Layouts not listed here are shown as inflated, with no further setup.
        switch (layout){
            case R.layout.info_check_email:
                loginInfo();
                break;
            case R.layout.info_wrong_email:
                loginInfo();
                break;
            case R.layout.info_cluster:
                infoCluster();
                break;
            case R.layout.info_cluster_detail:
                infoClusterDetail();
                break;
            case R.layout.info_history:
                infoHistory();
                break;
        }
    }

    private void loginInfo(){
        infoLayout.setGravity(Gravity.CENTER);

        TextView icon=customView.findViewById(R.id.icon);
        utils.initFontAwesomeIcon(icon);
    }

    private void infoCluster(){
        try{
            JSONObject jsonObject=new JSONObject(extra.getString("data",null));
            TextView t1=customView.findViewById(R.id.t1);
            TextView t2=customView.findViewById(R.id.t2);
            TextView t3=customView.findViewById(R.id.t3);
            LinearLayout departmentDesc=customView.findViewById(R.id.departmentDesc);

            // For type "department" the three text views turn dark blue and departmentDesc is
            // shown; any other type keeps the layout's defaults. Unparsable data also leaves the
            // layout untouched.
            if(jsonObject.optString("type").equals("department")){
                t1.setTextColor(getResources().getColor(R.color.dark_blue));
                t2.setTextColor(getResources().getColor(R.color.dark_blue));
                t3.setTextColor(getResources().getColor(R.color.dark_blue));
                departmentDesc.setVisibility(View.VISIBLE);
            }
        }catch (Exception e){}
    }
    private void infoHistory(){
        ImageView img=customView.findViewById(R.id.imageView);
        // Only the language "tr" swaps the image; any other value keeps the one set in the layout.
        if(utils.getPreferencesValue("language").equals("tr")){
            img.setImageResource(R.drawable.history_help_tr);
        }

    }
    /**
     * Fills the cluster detail layout. The title comes from the client object looked up by the
     * data's "id". Then, for each dimension of that cluster, it adds a bold heading followed by
     * one regular line per question name.
     */
    private void infoClusterDetail(){
        try{
            JSONObject jsonObject=new JSONObject(extra.getString("data",null));
            JSONObject client=utils.getClientObject(jsonObject.getString("id"),"c");

            // Dark green is used for 360 clusters and dark blue otherwise. The title is recolored
            // only in the non-360 case, while the dimension headings always take this color.
            int color=getResources().getColor(R.color.dark_green);
            TextView title=customView.findViewById(R.id.title);
            title.setText(client.optString("name"));
            if(!jsonObject.optBoolean("is360")){
                color=getResources().getColor(R.color.dark_blue);
                title.setTextColor(color);
            }

            LinearLayout clusterDetail=customView.findViewById(R.id.clusterDetail);
            LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // lp1 gives each heading a top margin from dp_8 to separate groups; lp2 places
            // question lines directly below with no margin. Each object is shared by all views of
            // its kind.
            lp1.setMargins(0, (int)getResources().getDimension(R.dimen.dp_8), 0, 0);
            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            JSONArray dimensions=getClusterDetails(jsonObject.getString("id"));

                for(int j = 0; j < dimensions.length(); j++){
                    JSONObject dimension=dimensions.getJSONObject(j);
                    TextView dimensionView=new TextView(this);
                    dimensionView.setText(dimension.getString("name"));
                    dimensionView.setTextColor(color);
                    dimensionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.sp_8));
                    dimensionView.setLayoutParams(lp1);
                    dimensionView.setTypeface(ResourcesCompat.getFont(this,R.font.quicksand_bold));
                    clusterDetail.addView(dimensionView);

                    // getClusterDetails always stores a JSONArray under "questions", so this
                    // lookup returns an array for every dimension it produced.
                    for(int k = 0; k < dimension.optJSONArray("questions").length(); k++){
                        String question=dimension.optJSONArray("questions").optString(k);
                        TextView questionView=new TextView(this);
                        questionView.setText(question);
                        questionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.sp_8));
                        questionView.setLayoutParams(lp2);
                        questionView.setTypeface(ResourcesCompat.getFont(this,R.font.quicksand));
                        clusterDetail.addView(questionView);
                    }
                }

            Log.d("details",jsonObject.toString());
        }catch (Exception e){}
    }

    /**
     * Scans the "dimensions" preference, an object keyed by dimension id, for entries whose
     * cluster_id equals clusterId, and returns one {name, questions} per match. E.g. dimensions
     * {"d1":{"cluster_id":"5","name":"Focus"}} and questions
     * {"q1":{"dimension_id":"d1","name":"Q"}} with clusterId "5" give
     * [{"name":"Focus","questions":["Q"]}]. An exception returns what was collected before it,
     * which is empty when a preference is not JSON.
     */
    private JSONArray getClusterDetails(String clusterId){
        JSONArray details=new JSONArray();
        try{
            JSONObject dimensions=new JSONObject(utils.getPreferencesValue("dimensions"));
            JSONObject questions=new JSONObject(utils.getPreferencesValue("questions"));

            Iterator<String> iter = dimensions.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                JSONObject dimension=dimensions.getJSONObject(key);
               // optString turns a numeric cluster_id into text, so a number 5 matches the string
               // "5".
               if(dimension.optString("cluster_id").equals(clusterId)){
                  JSONArray dimensionQuestions= getDimensionQuestions(key,questions);

                   JSONObject detail=new JSONObject();
                   detail.put("name",dimensions.getJSONObject(key).optString("name"));
                   detail.put("questions",dimensionQuestions);
                   details.put(detail);
               }
            }
        }catch (Exception e){}
        Log.d("details1",details.toString());
        return details;
    }

    /**
     * Collects the names of questions whose dimension_id equals dimensionId. Every question is
     * scanned for each dimension, so the cost grows with dimensions times questions. The order
     * follows the key iteration of the questions object.
     */
    private JSONArray getDimensionQuestions(String dimensionId,JSONObject questions){
        JSONArray names=new JSONArray();
        try{

            Iterator<String> iter = questions.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                JSONObject question=questions.getJSONObject(key);
                if(question.optString("dimension_id").equals(dimensionId)){
                    names.put(questions.getJSONObject(key).optString("name"));
                }
            }

        }catch (Exception e){}

        return names;
    }
}
