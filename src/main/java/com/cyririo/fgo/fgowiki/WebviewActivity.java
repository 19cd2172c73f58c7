/*
 * Shows one wiki entry as a web page and lets the user favourite or share it. The entry's classes,
 * id and cover come in as intent extras from openActivity. initWeb builds the page address from
 * them plus the current day/night mode. Page scripts can open other entries through the
 * "androidCodex" JavaScript bridge. The favourite state is checked on start (task 35) and toggled
 * on tap (task 36), and both replies update the favourite button through jsonCallback.
 */
package com.cyririo.fgo.fgowiki;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONObject;

public class WebviewActivity extends BaseActivity implements View.OnClickListener{

    private WebView webview;
    private TextView btnBack;

    private RelativeLayout webSpinner;
    private TextView webViewTitle;
    private ImageView btnFav;
    private ImageView btnShare;

    /**
     * Created on the main thread, so it is bound to the UI looper.
     */
    final Handler myHandler = new Handler();

    /**
     * Identify the entry being shown; filled from the intent in initWeb and reused for the
     * favourite requests and the share link.
     */
    private String classes = "";
    private String id = "";
    private String cover= "";
    private String mode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webview);
        initView();
        initWeb();
        // Runs after initWeb, which fills classes and id from the intent.
        collectionCheck();
        setStatusBarColor();
    }

    private void initView(){
        webSpinner = (RelativeLayout) findViewById(R.id.webview_spinner);
        webview = (WebView) findViewById(R.id.webview_web);
        btnBack = (TextView) findViewById(R.id.webview_back);

        btnFav = (ImageView) findViewById(R.id.webview_fav);
        btnShare = (ImageView) findViewById(R.id.webview_share);
        webViewTitle = (TextView) findViewById(R.id.webview_title);

        btnBack.setOnClickListener(this);
        btnFav.setOnClickListener(this);
        btnShare.setOnClickListener(this);
    }

    private void initWeb(){
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setHorizontalScrollBarEnabled(false);

        webview.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // Makes the AndroidJs methods callable from page scripts as window.androidCodex; this
        // needs the JavaScript setting enabled above.
        webview.addJavascriptInterface(new AndroidJs(),"androidCodex");
        webview.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                if(title!=null){
                    webViewTitle.setText(title);
                }
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The spinner is hidden only when loading reaches 100 percent.
                if(newProgress==100){
                    webSpinner.setVisibility(View.GONE);
                }
            }
        });
        webview.setWebViewClient(new WebViewClient(){
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // On a load error the web view is hidden and a toast is shown.
                view.setVisibility(View.GONE);
                makeToast(getResources().getString(R.string.text_webview_error));
            }
        });

        Intent intent = getIntent();
        classes = intent.getStringExtra("classes");
        id = intent.getStringExtra("id");
        cover = intent.getStringExtra("cover");

        // The page gets a "night" or "day" mode parameter from the app-wide setting at load time;
        // a later change needs a reload.
        mode = Constants.nightMode ? "night" : "day";

        webview.loadUrl("http://wiki-host.example/app/html/"+id+"?classes="+classes+"&mode="+mode);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.webview_back:
                // The title-bar back button first walks back through the page history and closes
                // the activity only when there is none.
                if(webview.canGoBack()){
                    webview.goBack();
                }else{
                    finish();
                }
                break;
            case R.id.webview_fav:
                collectionAction();
                break;
            case R.id.webview_share:
                shareText();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if( keyCode==KeyEvent.KEYCODE_BACK && webview.canGoBack()) {
            webview.goBack(); //goBack()表示返回WebView的上一页面
            // Returning false after goBack keeps the activity open, because super.onKeyDown is not
            // called for this key.
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Sends the toggle request (task 36) with no action parameter; the reply carries the new
     * favourite state.
     */
    private void collectionAction(){
        JsonTask jt = new JsonTask();
        jt.setUniqueID(36);
        jt.setUri("/user/collection");
        jt.setParam("classes",classes);
        jt.setParam("id",id);

        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(jt,new jsonCallback());
    }

    private void collectionCheck(){
        // The favourite check is skipped when no user is signed in, so the button stays
        // unselected.
        if(UserInfo.shared().user==null){
            return;
        }

        JsonTask jt = new JsonTask();
        jt.setUniqueID(35);
        jt.setUri("/user/collection");
        jt.setParam("action","check");
        jt.setParam("classes",classes);
        jt.setParam("id",id);

        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(jt,new jsonCallback());
    }


    private void shareText(){
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        // With a cover, the chooser offers image targets and the cover is parsed as a URI stream;
        // otherwise only plain text is shared. Both carry the page title and link.
        if(!cover.equals("")){
            shareIntent.setType("image/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM,Uri.parse(cover));
        }else{
            shareIntent.setType("text/plain");
        }

        shareIntent.putExtra(Intent.EXTRA_SUBJECT,webViewTitle.getText().toString());
        // The shared link omits the mode parameter, so the receiver's page opens in its default
        // mode.
        shareIntent.putExtra(Intent.EXTRA_TEXT,"http://wiki-host.example/app/html/"+id+"?classes="+classes);

        startActivity(Intent.createChooser(shareIntent,getResources().getString(R.string.text_share)));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public static void openActivity(Context context, String classes, String id, String cover){
        Intent intent = new Intent(context, WebviewActivity.class);
        intent.putExtra("classes",classes);
        intent.putExtra("id",id);
        intent.putExtra("cover",cover);
        context.startActivity(intent);
    }

    class AndroidJs{
        @JavascriptInterface
        public void openActivity(String id, String classes){
            // Arguments arrive from the page in (id, classes) order and are passed to
            // CodexActivity in (classes, id) order.
            CodexActivity.openActivity(WebviewActivity.this, classes, id);
        }
    }

    /**
     * Both favourite replies are read the same way: in the "data" object, "code" equal to "1"
     * means favourited and any other value means not.
     */
    public class jsonCallback implements ExecuteTaskManager.GetExcuteTaskCallback{
        @Override
        public void onDataLoaded(ExecuteTask task) {
            if (task==null) return;

            if(task.getStatus()>=0 && task.getResult()!=null){
                JSONObject obj = (JSONObject) task.getResult();
                try {
                    String code = obj.getString("c");
                    if(!code.equals("1000")){
                        String errMsg = obj.getString("m");
                        makeToast(errMsg);
                        return;
                    }
                    switch (task.getUniqueID()){
                        case 35:
                        case 36:
                            obj = obj.getJSONObject("data");
                            if(obj.getString("code").equals("1")){
                                btnFav.setSelected(true);
                            }else{
                                btnFav.setSelected(false);
                            }
                            break;
                    }

                } catch (Exception e) {
                    makeToast(getResources().getString(R.string.text_json_error));
                }
            }else{
                makeToast(getResources().getString(R.string.text_http_error));
            }
        }
    }
}
