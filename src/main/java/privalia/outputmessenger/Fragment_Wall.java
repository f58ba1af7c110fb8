/*
 * Shows a wall page inside a full-screen WebView with a centred spinner that is visible while a
 * page loads, on a layout built in code rather than from XML. The host Activity is captured in
 * onAttach and used by onCreate to reach the application object, resources and database adapter,
 * so attach must precede create. onCreateView registers a receiver for the "Refresh Output Wall"
 * action and builds the view tree. onActivityCreated configures the WebView and calls refreshPage,
 * which the receiver also calls on each matching broadcast. refreshPage loads the wall URL and
 * posts the same token as JSON. The toolbar, bar and list builders share the params field and
 * chain their RelativeLayout positions through view ids.
 */
package privalia.outputmessenger;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.makeramen.roundedimageview.RoundedImageView;

import database.DataBaseAdapter;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;

import panel.ParentLayout;

@Deprecated
public class Fragment_Wall extends Fragment{

    private MyApplication myApplication = null;
    private ParentLayout parentLayout = null;
    private DataBaseAdapter dbAdapter = null;
    private Activity activity = null;
    private Resources resources = null;

    private WebView webView = null;
    private ProgressBar progressBar = null;

    private RelativeLayout.LayoutParams params = null;

    /**
     * Newer attach callback; it keeps the context only when it is an Activity, since onCreate and
     * the view builders need an Activity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            this.activity =(Activity) context;
        }
    }

    /**
     * Older Activity-based attach callback; it stores the same reference so activity is set
     * whichever overload the framework delivers.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    /**
     * Reads everything through the activity stored in onAttach, so a null activity here fails with
     * a NullPointerException.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myApplication = (MyApplication) activity.getApplication();
        resources = getResources();
        dbAdapter = myApplication.getDataBaseAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("Refresh Output Wall");
        // The receiver is registered each time the view is created and unregistered in
        // onDestroyView, pairing the two with the view lifecycle.
        myApplication.registerMyReceiver(activity, receiver, intentFilter);

        parentLayout = new ParentLayout(activity);


        webView = new WebView(activity);
        parentLayout.addView(webView, MATCH_PARENT, MATCH_PARENT);

        // The WebView is added first and the spinner second, so the spinner draws on top of the
        // page, centred in the parent.
        params = new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleLarge);
        progressBar.setIndeterminate(true);

        parentLayout.addView(progressBar, params);

        return parentLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The client switches the spinner on at each page start and off at each page finish, so
        // redirects and reloads show it again.
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                showProgress(true);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                showProgress(false);
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(true);

        // Runs after the WebView settings are applied so the first load already has JavaScript and
        // DOM storage enabled.
        refreshPage();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        activity.unregisterReceiver(receiver);
    }

    /**
     * Reacts only to the action string registered in onCreateView, reloading the wall on demand
     * from elsewhere in the app.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        private String action = null;
        @Override
        public void onReceive(Context context, Intent intent) {
            action = intent.getAction();
            if (action.equalsIgnoreCase("Refresh Output Wall")){
                Fragment_Wall.this.refreshPage();
            }
        }
    };

    /**
     * With no stored wall URL nothing is loaded and no request is posted; otherwise the URL is the
     * stored base followed by ?noheader=1&token=<token>&new_window=1&from=android.
     */
    private void refreshPage(){
        String url = myApplication.valueForKeyFromPreference("PreferenceWallUrl");
        if (url != null){
            String token = getToken();
            url = url + "?noheader=1&token="+token+"&new_window=1&from=android";
            webView.loadUrl(url);

            // The same token value used in the query string is also sent in the JSON body, because
            // getToken is called once and passed on.
            jsonPage(token);
        }
    }

    /**
     * Looks up the cached bitmap keyed by the user's jabber id; any exception, including a null
     * bitmap or an image view not yet built by initalizeMyBar, is caught and only printed.
     */
    private void fillMyPhoto(){
        Bitmap bitmap;
        try{
            bitmap = myApplication.getBitmapFromMemCache(dbAdapter.myjabberid);

            roundedImageView.setImageBitmap(bitmap);
            roundedImageView.setScaleType(myApplication.getScaleType(bitmap.getHeight()));

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Posts a JSON body of the form {"auth_token": token, "type": "OM"}.
     */
    private void jsonPage(String token){
        String URL = "http://203.0.113.22:14126/output/index.php/api/v1/wall/token";

        ANRequest.PostRequestBuilder postRequestBuilder =
                AndroidNetworking.post(URL);
        try {
            JSONObject obj = new JSONObject();

            obj.put("auth_token", token);
            obj.put("type", "OM");

            postRequestBuilder.addJSONObjectBody(obj);
        }catch (Exception e){

        }

        // The response and errors are only logged, so this call never changes what the WebView
        // shows.
        postRequestBuilder.build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                Log.v("FragmentWall", "Object "+response.toString());
            }

            @Override
            public void onError(ANError anError) {
                Log.d("FragementWall", "onError errorCode : " + anError.getErrorCode());
                Log.d("FragementWall", "onError errorBody : " + anError.getErrorBody());
                Log.d("FragementWall", "onError errorDetail : " + anError.getErrorDetail());
            }
        });
    }

    /**
     * INVISIBLE rather than GONE keeps the spinner's layout slot; because it is centred in a
     * RelativeLayout this does not shift other views.
     */
    private void showProgress(boolean bool){
        progressBar.setVisibility(bool ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Supplies the value that refreshPage appends to the wall URL and jsonPage sends as
     * auth_token.
     */
    private String getToken(){
        return "";
    }

    /**
     * Builds "UserName=…;UserID=…;ExpireDate=yyyy-MM-dd" where the date is one day after now;
     * Calendar.add rolls over month and year ends, so the last day of a month yields the first of
     * the next.
     */
    private String inputText() {
        DataBaseAdapter databaseAdapter = myApplication.getDataBaseAdapter();

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, 1);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String format = sdf.format(calendar.getTime());
        return "UserName=" + databaseAdapter.username + ";UserID=" + databaseAdapter.myuserid
                + ";ExpireDate=" + format;
    }

    private Toolbar toolbar = null;

    private RelativeLayout layout_mybar = null;
    private RoundedImageView roundedImageView = null;
    /*
    *
    * Tool Bar
    * */
    private void initalizeToolbar(){
        // The toolbar receives id_2 so that initalizeMyBar can place its bar BELOW it.
        params = new RelativeLayout.LayoutParams(MATCH_PARENT, (short)resources.getDimension(R.dimen.value_50));

        toolbar = new Toolbar(activity);
        toolbar.setId(R.id.id_2);
        toolbar.setLayoutParams(params);
        toolbar.setTitle("My Wall");
        toolbar.setBackgroundColor(Color.parseColor("#e8e8e8"));
        toolbar.setTitleTextColor(Color.GRAY);

        parentLayout.addView(toolbar);
    }

    /*
    *
    * My Bar
    * */
    private void initalizeMyBar(){
        short padding_5 = (short)resources.getDimension(R.dimen.value_5);
        short padding_10 = (short)resources.getDimension(R.dimen.value_10);

        // Positioned below id_2, so initalizeToolbar must have added the toolbar first for the
        // rule to resolve.
        params = new RelativeLayout.LayoutParams(MATCH_PARENT, (short)resources.getDimension(R.dimen.value_50));
        params.topMargin = (short)resources.getDimension(R.dimen.value_10);
        params.addRule(RelativeLayout.BELOW, R.id.id_2);

        layout_mybar = new RelativeLayout(activity);
        layout_mybar.setId(R.id.id_3);
        layout_mybar.setLayoutParams(params);
        layout_mybar.setBackgroundColor(Color.WHITE);
        layout_mybar.setPadding(padding_10, padding_5, padding_10, padding_5);

        // The avatar is a square of value_45 and the hint text is laid out RIGHT_OF its id_4,
        // keeping the text beside the picture.
        short size = (short)resources.getDimension(R.dimen.value_45);
        params = new RelativeLayout.LayoutParams(size, size);
        params.addRule(RelativeLayout.CENTER_VERTICAL);

        roundedImageView = new RoundedImageView(activity);
        roundedImageView.setId(R.id.id_4);
        roundedImageView.setLayoutParams(params);
        roundedImageView.setCornerRadiusDimen(R.dimen.value_10);

        layout_mybar.addView(roundedImageView);

        params = new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.addRule(RelativeLayout.RIGHT_OF, R.id.id_4);
        params.leftMargin = (short)resources.getDimension(R.dimen.value_5);

        TextView txtview = new TextView(activity);
        txtview.setId(R.id.id_5);
        txtview.setLayoutParams(params);
        txtview.setText("Write Something ... ");

        layout_mybar.addView(txtview);

        parentLayout.addView(layout_mybar);
    }

    /**
     * Placed BELOW id_3, the bar from initalizeMyBar, and filling the remaining space; the
     * fixed-size flag tells RecyclerView that content changes do not resize it.
     */
    private void initRecyclerview(){
        short padding_5 = (short)resources.getDimension(R.dimen.value_5);

        params = new RelativeLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT);
        params.topMargin = (short)resources.getDimension(R.dimen.value_10);
        params.addRule(RelativeLayout.BELOW, R.id.id_3);

        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutParams(params);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setPadding(padding_5, padding_5,padding_5, padding_5);

        parentLayout.addView(recyclerView);
    }
}
