/*
 * Shows one codex entry and its comment thread. onCreate wires the views and asks DataCodex for
 * the entry. Every result comes back through one listener set in init, and its code picks a
 * builder that fills the portrait pager (avatarList, shown by avatarAdapter) and loads a web view
 * section, or builds and refreshes the comment list and its load-more footer. The flags lvInited,
 * htmlInited and loadingMore, shared by those callbacks, stop double builds and overlapping page
 * requests. Pictures picked for a comment come in through onActivityResult, and doUpload sends
 * them one per result after posting. Web pages open an audio dialog through the AndroidJs bridge.
 */
package com.cyririo.fgo.fgowiki;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyririo.fgo.fgowiki.databinding.ActivityCodexBinding;

import java.io.File;
import java.util.ArrayList;

public class CodexActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Data-binding object for the layout; each entry builder hands it the loaded Codex as binding
     * variable 1 so bound fields in the layout fill in.
     */
    private ActivityCodexBinding mBinding;
    private TextView btnBack, btnVideo, btnJump, btnSort, navTitle;
    private ImageView btnFav, btnShare;

    /**
     * Single data source and result hub for the screen; the handlers below read and write its
     * fields (codex, commentList, cPn, cSort, cFloor, cHot, cPc, cTc) directly before asking it to
     * reload.
     */
    private DataCodex dataCodex;
    /**
     * Switches the scroll frame between its loading, retry and content states; created in bind and
     * shown as content by onFinished.
     */
    private LnrManager lnrManager;
    /**
     * lvInited becomes true once initData has built the comment list, and until then a failure
     * shows the retry page instead of a toast. loadingMore is set when a next page is requested
     * and cleared only by completeLoad(1), so at most one page request is in flight. htmlInited
     * keeps a repeated entry result from rebuilding the header and reloading the page.
     */
    private boolean lvInited = false, loadingMore = false, htmlInited = false;
    /**
     * Adapter positions of the visible comment rows, clamped in onScroll to skip header and
     * footer; used to load row pictures when scrolling stops.
     */
    private int firstIndex, lastIndex;

    private ScrollView frame;
    private CustomListView listView;
    private CommentAdapter commentAdapter;
    private EditorComment editorComment;
    private NoScrollWebView webview;
    private LinearLayout listContainer, tabContainer;
    private ViewPager codexAvatar;
    /**
     * Page views for the portrait pager. Each entry builder replaces it with a fresh list before
     * adding pages, and avatarAdapter reads it for both count and content.
     */
    private ArrayList<View> avatarList;
    private TabLayout codexTab, commentNav;
    private View footerView;
    /**
     * Each dialog is created on first use and reused on later opens, with its window content set
     * again every time.
     */
    private AlertDialog dialogVideo, dialogAudio;
    /**
     * Created on the first audio request and reused for every later one; the audio dialog's
     * dismiss listener stops and resets it.
     */
    private UrlMediaPlayer audioPlayer;
    /**
     * Built once on first use; its item listeners are rebound every time it is shown so they act
     * on the comment that was tapped.
     */
    private PopupWindow popwinComment;

    /**
     * Main-thread handler, used to delay showing the content and to post download progress from
     * the Storage callback onto the views.
     */
    private Handler mHandler = new Handler();
    //侧滑返回布局
    private SwipeBackLayout layout;
    /**
     * Sent as the mode query parameter on every page the web view loads, so the page follows the
     * app's night setting.
     */
    private String mode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBinding = DataBindingUtil.setContentView(this, R.layout.activity_codex);
        setStatusBarColor();

        // Fades this screen in over the previous one; finish plays the matching fade out.
        overridePendingTransition(R.anim.fade_in, R.anim.hold);
        // The inflated swipe layout attaches itself around this activity so a sideways drag can
        // close it; initMaster later registers the pager with it.
        layout = (SwipeBackLayout) LayoutInflater.from(this).inflate(R.layout.swiperback, null);
        layout.attachToActivity(this);

        //设置模式
        mode = Constants.nightMode ? "night" : "day";
        // bind must run before init, because the callbacks registered in init use the views, the
        // footer container and the LnrManager that bind sets up.
        bind();
        init();
        initWeb();
        initEditor();
    }

    /**
     * Looks up the header, comment and pager views, sends every header button click to onClick,
     * and puts the scroll frame into its loading state before any request starts.
     */
    private void bind() {
        listView = (CustomListView) findViewById(R.id.listview_comments);
        btnBack = (TextView) findViewById(R.id.codex_back);
        btnFav = (ImageView) findViewById(R.id.codex_fav);
        btnShare = (ImageView) findViewById(R.id.codex_share);
        btnVideo = (TextView) findViewById(R.id.codex_video);
        navTitle = (TextView) findViewById(R.id.codex_nav);
        codexAvatar = (ViewPager) findViewById(R.id.codex_avatar);
        listContainer = (LinearLayout) findViewById(R.id.listview_container);
        tabContainer = (LinearLayout) findViewById(R.id.codex_tab_container);
        commentNav = (TabLayout) findViewById(R.id.codex_comment_nav);
        btnJump = (TextView) findViewById(R.id.codex_comment_jump);
        btnSort = (TextView) findViewById(R.id.codex_comment_sort);

        btnBack.setOnClickListener(this);
        btnFav.setOnClickListener(this);
        btnShare.setOnClickListener(this);
        btnJump.setOnClickListener(this);
        btnSort.setOnClickListener(this);

        btnVideo.setOnClickListener(this);

        // LnrManager.generate wraps this frame; its retry view comes back through setRetryEvent,
        // which is how a retry tap can send the request again.
        frame = (ScrollView) findViewById(R.id.codex_container);
        //初始化状态页
        lnrManager = LnrManager.generate(frame, new LnrListener() {
            @Override
            public void setRetryEvent(View retryView) {
                CodexActivity.this.setRetryEvent(retryView);
            }
        });
        // Turns off the overscroll glow and stretch on the outer scroll frame; the list and web
        // view do the same below.
        frame.setOverScrollMode(View.OVER_SCROLL_NEVER);
        //展示载入中
        lnrManager.showLoading();
    }

    /**
     * 处理重试事件
     *
     * @param view
     */
    public void setRetryEvent(View view) {
        // A retry tap calls initCodex again, the same request init sends at start-up, and its
        // results return through the same listener.
        view.findViewById(R.id.id_btn_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dataCodex.initCodex();
            }
        });
    }

    /**
     * Builds DataCodex from the id and cate extras that openActivity puts in the intent, registers
     * the single listener through which all of its results return, and sends the first request.
     */
    private void init() {
        Intent intent = getIntent();
        dataCodex = new DataCodex();
        dataCodex.codexId = intent.getStringExtra("id");
        dataCodex.cateId = intent.getStringExtra("cate");

        dataCodex.setOnFinishListener(new DataCodex.OnFinishListener() {
            @Override
            public void onSuccess(int comment, int sendId) {
                // The switch key is the task code DataCodex reports; sendId carries a per-task
                // detail that some branches use to choose between two outcomes.
                switch (comment) {
                    // The first comment result builds the list; later ones only refresh it,
                    // because the adapter was given dataCodex.commentList itself and sees its
                    // changes.
                    case 18:
                        if (!lvInited) {
                            initData();
                        } else {
                            commentAdapter.notifyDataSetChanged();
                        }
                        // sendId 2 puts the footer into its no-more state; any other value
                        // re-enables paging through completeLoad(1), which also clears
                        // loadingMore.
                        if (sendId == 2) {
                            completeLoad(0);
                        } else {
                            completeLoad(1);
                        }
                        break;
                    // Codes 500, 501, 504, 505 and 502 each pick one entry kind and its header
                    // builder; htmlInited keeps a repeated result from adding pages or views
                    // twice.
                    case 500:
                        if (!htmlInited) {
                            initCharactor();
                        }
                        break;
                    case 501:
                        if (!htmlInited) {
                            initEquipment();
                        }
                        break;
                    case 504:
                        if (!htmlInited) {
                            initMaster();
                        }
                        break;
                    case 505:
                        if (!htmlInited) {
                            initEmblem();
                        }
                        break;
                    case 502:
                        if (!htmlInited) {
                            initMaterial();
                        }
                        break;
                    case 503:
                        // Reached once per linked item that initCharactor requested with
                        // loadCodex; initCodex draws the icons only after the last one is in.
                        initCodex();
                        break;
                    case 19:
                        // After a comment is posted: with no picture attached, comments reload
                        // from page 1 and the editor closes; otherwise the upload chain starts
                        // with the id of the new comment.
                        makeToast(getResources().getString(R.string.text_comment_success));
                        if (editorComment.bitmapA == null && editorComment.bitmapB == null && editorComment.bitmapC == null && editorComment.bitmapD == null) {
                            dataCodex.cPn = 1;
                            dataCodex.loadComments();

                            editorComment.finish();
                        } else {
                            doUpload(dataCodex.commentId);
                        }
                        break;
                    case 24:
                        makeToast(getResources().getString(R.string.text_comment_reported));
                        break;
                    case 47:
                    case 1015:
                        makeToast(getResources().getString(R.string.text_action_success));
                        break;
                    // Codes 35 and 36 both update the favourite button; sendId 10 marks it
                    // selected and any other value clears it.
                    case 35:
                    case 36:
                        if (sendId == 10) {
                            btnFav.setSelected(true);
                        } else {
                            btnFav.setSelected(false);
                        }
                        break;
                    case 22:
                        // Takes the same path as 19 without the toast. Because doUpload clears
                        // each slot it sends, every pass moves on to the next filled slot, e.g.
                        // with pictures in A and C: first A goes up, then C, then the list reloads
                        // and the editor closes.
                        if (editorComment.bitmapA == null && editorComment.bitmapB == null && editorComment.bitmapC == null && editorComment.bitmapD == null) {
                            dataCodex.cPn = 1;
                            dataCodex.loadComments();

                            editorComment.finish();
                        } else {
                            doUpload(dataCodex.commentId);
                        }
                        break;
                }
            }

            @Override
            public void onFailed(int status, String code, String msg) {
                // Until the comment list has been built, any failure swaps in the retry page.
                // After that the message is toasted and the editor told to abort.
                if (!lvInited) {
                    lnrManager.showRetry();
                } else {
                    makeToast(msg);
                    editorComment.abort();
                    // A failed next-page request (status TASK_COMMENT or 0 while loadingMore is
                    // set) steps cPn back so the same page is asked for next time, e.g. page 3
                    // failing returns cPn to 2; completeLoad(1) then clears loadingMore and resets
                    // the footer.
                    if ((status == Constants.TASK_COMMENT || status == 0) && loadingMore) {
                        dataCodex.cPn -= 1;
                        completeLoad(1);
                    }
                }
            }

            @Override
            public void onFinished() {
                // Content is shown half a second after a request finishes, not at once; mHandler
                // runs it on the main thread.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        lnrManager.showContent();
                    }
                }, 500);
            }
        });
        dataCodex.initCodex();
    }

    /**
     * JavaScript is enabled so loaded pages can call AndroidJs.playAudio through the object named
     * androidAudio; the single-column layout fits page text to the view width, and scroll bars are
     * hidden.
     */
    private void initWeb() {

        webview = (NoScrollWebView) findViewById(R.id.codex_html);
        //set options
        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webview.setHorizontalScrollBarEnabled(false);
        webview.setVerticalScrollBarEnabled(false);
        //overScrollNever
        webview.setOverScrollMode(View.OVER_SCROLL_NEVER);
        //add android js
        webview.addJavascriptInterface(new AndroidJs(), "androidAudio");
    }

    /**
     * Sets up the comment box inside the tab container with emoji and auto height and without
     * audio; sending passes content, floor and reply straight to dataCodex.commentSubmit.
     */
    private void initEditor() {
        //init comment box
        editorComment = new EditorComment(this, tabContainer);
        editorComment.init();
        editorComment.initEmoji();
        editorComment.setEditorStatus();
        editorComment.setAutoHeight();
        editorComment.disableAudio();
        editorComment.setOnSendListener(new EditorComment.OnSendListener() {
            @Override
            public void onSend(String content, String floor, String reply) {
                dataCodex.commentSubmit(content, floor, reply);
            }
        });

        // The hint is replaced only for a logged-in user whose nickAlter flag is false; otherwise
        // the editor keeps its own hint.
        if (UserInfo.shared().user != null && !UserInfo.shared().user.nickAlter) {
            editorComment.editor.setHint(getResources().getString(R.string.text_comment_hint));
        }
    }

    /**
     * init 角色信息
     */
    private void initCharactor() {
        // Builds the header for this entry kind: the title, one portrait page per non-empty
        // picture field, one combat page per non-empty image field, card icons, linked item
        // requests, and the section tabs that reload the web view.
        LinearLayout charactorContainer = (LinearLayout) findViewById(R.id.codex_charactor);
        charactorContainer.setVisibility(View.VISIBLE);

        Codex codex = dataCodex.codex;
        mBinding.setVariable(1, codex);

        String title = CodexActivity.this.getResources().getString(R.string.text_codex_title);
        // Title is R.string.text_codex_title formatted with charid, the name, nameen and an empty
        // fourth argument.
        navTitle.setText(String.format(title, codex.charid, codex.getName(), codex.nameen, ""));

        avatarList = new ArrayList<>();

        // Each picture field that is not empty gets one page with its own ATK and HP pair; pages
        // are added in field order, so that is the swipe order.
        if (!codex.pic1.isEmpty()) {
            addCharactorAvatar(codex.pic1, codex.lv1atk, codex.lv1hp);
        }
        if (!codex.pic2.isEmpty()) {
            addCharactorAvatar(codex.pic2, codex.lvmax4atk, codex.lvmax4hp);
        }
        if (!codex.pic3.isEmpty()) {
            addCharactorAvatar(codex.pic3, codex.lv80atk, codex.lv80hp);
        }
        if (!codex.pic4.isEmpty()) {
            addCharactorAvatar(codex.pic4, codex.lv90atk, codex.lv90hp);
        }
        if (!codex.pic6.isEmpty()) {
            addCharactorAvatar(codex.pic6, codex.lv100atk, codex.lv100hp);
        }
        if (!codex.pic7.isEmpty()) {
            addCharactorAvatar(codex.pic7, codex.lv100atk, codex.lv100hp);
        }
        if (!codex.pic8.isEmpty()) {
            addCharactorAvatar(codex.pic8, codex.lv100atk, codex.lv100hp);
        }

        // Combat images go after the portraits, so the pager shows all portraits first; empty
        // strings are skipped, and every field must be non-null for isEmpty to work.
        String imgs[] = {codex.img1, codex.img2, codex.img3, codex.img4, codex.img5, codex.img6, codex.img7};
        for (int i = 0; i < imgs.length; i++) {
            if (!imgs[i].isEmpty()) {
                addCharactorCombat(imgs[i]);
            }
        }
        // The adapter is set only after avatarList is complete, since getCount reads its size.
        codexAvatar.setAdapter(new avatarAdapter());
        LinearLayout.LayoutParams lprams = (LinearLayout.LayoutParams) codexAvatar.getLayoutParams();
        // Pager height follows the screen width, e.g. a 1080 px wide screen gives (int)(1080 ×
        // 1.4140625) = 1527 px.
        lprams.height = (int) (Constants.screenWidth * 1.4140625f);
        codexAvatar.setLayoutParams(lprams);

        // An empty tname skips cards, linked items and tabs: the character block is hidden, a
        // single char page is loaded and the method returns here.
        if (codex.tname.isEmpty()) {
            charactorContainer.setVisibility(View.GONE);

            webview.loadUrl("http://codex.example/app/html/" + dataCodex.codexId + "?classes=codex&action=char&mode=" + mode);
            return;
        }

        LinearLayout equipsContainer = (LinearLayout) findViewById(R.id.codex_equips);
        LinearLayout cardsContainer = (LinearLayout) findViewById(R.id.codex_cards);
        // Shared 40 × 40 dp parameters with a 5 dp start margin for every card and item icon added
        // below.
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(dp2px(40), dp2px(40));
        lparams.setMarginStart(dp2px(5));


        // Each card count is compared with the strings "3", "2" and "1"; any other value adds no
        // icon of that kind. Quick icons go first, then arts, then buster, e.g. qcards "2", acards
        // "1", bcards "2" adds five icons in that order. Night mode sets each icon to half alpha.
        if (codex.qcards.equals("3")) {

            ImageView quickView1 = new ImageView(this);
            quickView1.setImageResource(R.drawable.im_card_quick);
            if (Constants.nightMode) quickView1.setAlpha(0.5f);
            cardsContainer.addView(quickView1, lparams);
            ImageView quickView2 = new ImageView(this);
            quickView2.setImageResource(R.drawable.im_card_quick);
            if (Constants.nightMode) quickView2.setAlpha(0.5f);
            cardsContainer.addView(quickView2, lparams);
            ImageView quickView3 = new ImageView(this);
            quickView3.setImageResource(R.drawable.im_card_quick);
            if (Constants.nightMode) quickView3.setAlpha(0.5f);
            cardsContainer.addView(quickView3, lparams);
        }

        if (codex.qcards.equals("2")) {

            ImageView quickView1 = new ImageView(this);
            quickView1.setImageResource(R.drawable.im_card_quick);
            if (Constants.nightMode) quickView1.setAlpha(0.5f);
            cardsContainer.addView(quickView1, lparams);
            ImageView quickView2 = new ImageView(this);
            quickView2.setImageResource(R.drawable.im_card_quick);
            if (Constants.nightMode) quickView2.setAlpha(0.5f);
            cardsContainer.addView(quickView2, lparams);
        }

        if (codex.qcards.equals("1")) {

            ImageView quickView1 = new ImageView(this);
            quickView1.setImageResource(R.drawable.im_card_quick);
            if (Constants.nightMode) quickView1.setAlpha(0.5f);
            cardsContainer.addView(quickView1, lparams);
        }

        if (codex.acards.equals("3")) {

            ImageView artView1 = new ImageView(this);
            artView1.setImageResource(R.drawable.im_card_arts);
            if (Constants.nightMode) artView1.setAlpha(0.5f);
            cardsContainer.addView(artView1, lparams);
            ImageView artView2 = new ImageView(this);
            artView2.setImageResource(R.drawable.im_card_arts);
            if (Constants.nightMode) artView2.setAlpha(0.5f);
            cardsContainer.addView(artView2, lparams);
            ImageView artView3 = new ImageView(this);
            artView3.setImageResource(R.drawable.im_card_arts);
            if (Constants.nightMode) artView3.setAlpha(0.5f);
            cardsContainer.addView(artView3, lparams);
        }

        if (codex.acards.equals("2")) {

            ImageView artView1 = new ImageView(this);
            artView1.setImageResource(R.drawable.im_card_arts);
            if (Constants.nightMode) artView1.setAlpha(0.5f);
            cardsContainer.addView(artView1, lparams);
            ImageView artView2 = new ImageView(this);
            artView2.setImageResource(R.drawable.im_card_arts);
            if (Constants.nightMode) artView2.setAlpha(0.5f);
            cardsContainer.addView(artView2, lparams);
        }

        if (codex.acards.equals("1")) {

            ImageView artView1 = new ImageView(this);
            artView1.setImageResource(R.drawable.im_card_arts);
            if (Constants.nightMode) artView1.setAlpha(0.5f);
            cardsContainer.addView(artView1, lparams);
        }

        if (codex.bcards.equals("3")) {

            ImageView busterView1 = new ImageView(this);
            busterView1.setImageResource(R.drawable.im_card_buster);
            if (Constants.nightMode) busterView1.setAlpha(0.5f);
            cardsContainer.addView(busterView1, lparams);
            ImageView busterView2 = new ImageView(this);
            busterView2.setImageResource(R.drawable.im_card_buster);
            if (Constants.nightMode) busterView2.setAlpha(0.5f);
            cardsContainer.addView(busterView2, lparams);
            ImageView busterView3 = new ImageView(this);
            busterView3.setImageResource(R.drawable.im_card_buster);
            if (Constants.nightMode) busterView3.setAlpha(0.5f);
            cardsContainer.addView(busterView3, lparams);

        }

        if (codex.bcards.equals("2")) {

            ImageView busterView1 = new ImageView(this);
            busterView1.setImageResource(R.drawable.im_card_buster);
            if (Constants.nightMode) busterView1.setAlpha(0.5f);
            cardsContainer.addView(busterView1, lparams);
            ImageView busterView2 = new ImageView(this);
            busterView2.setImageResource(R.drawable.im_card_buster);
            if (Constants.nightMode) busterView2.setAlpha(0.5f);
            cardsContainer.addView(busterView2, lparams);
        }

        if (codex.bcards.equals("1")) {

            ImageView busterView1 = new ImageView(this);
            busterView1.setImageResource(R.drawable.im_card_buster);
            if (Constants.nightMode) busterView1.setAlpha(0.5f);
            cardsContainer.addView(busterView1, lparams);
        }

        String equips = codex.equips;
        // With no linked items a single placeholder icon stands in their place.
        if (equips.isEmpty()) {
            ImageView nullView = new ImageView(this);
            nullView.setImageResource(R.drawable.im_empty);
            equipsContainer.addView(nullView, lparams);
        } else {
            // Items are separated by "|"; codexsSize records the number of split pieces, and
            // initCodex compares it with the number of results received.
            String str[] = equips.split("\\|");
            dataCodex.codexsSize = str.length;

            for (int i = 0; i < str.length; i++) {
                if (!str[i].isEmpty()) {
                    dataCodex.loadCodex(str[i]);
                }
            }
        }

        // Without a video URL the video button is greyed and disabled, so onClick never reaches
        // dialogVideo with an empty URL.
        if (codex.tvideo.isEmpty()) {
            btnVideo.setTextColor(getResources().getColor(R.color.textLightGray));
            btnVideo.setEnabled(false);
        }

        codexTab = (TabLayout) findViewById(R.id.codex_tab);
        // Tab positions 0 to 5 each select one section page, loaded with the current mode;
        // unselect and reselect do nothing, so tapping the open tab does not reload it.
        codexTab.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                switch (tab.getPosition()) {
                    case 0:
                        webview.loadUrl("http://codex.example/app/html/" + dataCodex.codexId + "?classes=codex&action=baoju&mode=" + mode);
                        break;
                    case 1:
                        webview.loadUrl("http://codex.example/app/html/" + dataCodex.codexId + "?classes=codex&action=jineng&mode=" + mode);
                        break;
                    case 2:
                        webview.loadUrl("http://codex.example/app/html/" + dataCodex.codexId + "?classes=codex&action=cailiao&mode=" + mode);
                        break;
                    case 3:
                        webview.loadUrl("http://codex.example/app/html/" + dataCodex.codexId + "?classes=codex&action=yuyin&mode=" + mode);
                        break;
                    case 4:
                        webview.loadUrl("http://codex.example/app/html/" + dataCodex.codexId + "?classes=codex&action=gushi&mode=" + mode);
                        break;
                    case 5:
                        webview.loadUrl("http://codex.example/app/html/" + dataCodex.codexId + "?classes=codex&action=pingjia&mode=" + mode);
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // Section 0 is loaded here up front to match the first tab, and htmlInited then blocks a
        // second build.
        webview.loadUrl("http://codex.example/app/html/" + dataCodex.codexId + "?classes=codex&action=baoju&mode=" + mode);
        htmlInited = true;
    }

    /**
     * Runs on every linked item result but draws only when codexs.size() equals codexsSize, then
     * adds one icon per item whose tap opens that item in a new CodexActivity with an empty cate.
     */
    private void initCodex() {

        if (dataCodex.codexs.size() == dataCodex.codexsSize) {

            LinearLayout equipsContainer = (LinearLayout) findViewById(R.id.codex_equips);
            LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(dp2px(40), dp2px(40));
            lparams.setMarginStart(dp2px(5));

            for (int i = 0; i < dataCodex.codexs.size(); i++) {
                UrlImageView ui = new UrlImageView(this);
                ui.setImageURL(dataCodex.codexs.get(i).getIconUrl(), "codex");
                // The item id is kept in the view tag and read back in the click handler, so the
                // same listener code serves every icon.
                ui.setTag(dataCodex.codexs.get(i).getId());
                ui.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String codexId = v.getTag().toString();
                        openActivity(CodexActivity.this, codexId, "");
                    }
                });
                equipsContainer.addView(ui, lparams);
            }
        }
    }

    /**
     * Adds one combat image page framed by border drawables chosen by star rating; tapping it
     * opens the photo viewer with a small and a full-size URL.
     */
    private void addCharactorCombat(final String imgUrl) {

        // By day every "png" in the URL becomes "jpg"; at night the replace starts again from
        // imgUrl and turns ".png" into "_b.jpg". E.g. ".../a.png" loads ".../a.jpg" by day and
        // ".../a_b.jpg" at night.
        String url = imgUrl.replace("png", "jpg");
        //nightMode images
        if (Constants.nightMode) {
            url = imgUrl.replace(".png", "_b.jpg");
        }
        View avatarView = this.getLayoutInflater().inflate(R.layout.codex_combat, null);

        UrlImageView avatar = (UrlImageView) avatarView.findViewById(R.id.codex_combat);
        avatar.setTag(url);
        avatar.setImageURL(url, "codex");
        ImageView borderl = (ImageView) avatarView.findViewById(R.id.border_left);
        ImageView borderr = (ImageView) avatarView.findViewById(R.id.border_right);
        ImageView borderh = (ImageView) avatarView.findViewById(R.id.border_head);
        ImageView borderf = (ImageView) avatarView.findViewById(R.id.border_foot);

        // Head and foot strips are sized to the full screen width through
        // ImageViewUtils.matchHeightR.
        ImageViewUtils.matchHeightR(this, borderh, Constants.screenWidth);
        ImageViewUtils.matchHeightR(this, borderf, Constants.screenWidth);

        // Border drawables are found by name from the star value, e.g. star 5 gives
        // border_s5_start, border_s5_end, border_s5_bottom and border_s5_top; getIdentifier
        // returns 0 when no drawable has that name.
        int resIdSl = this.getResources().getIdentifier("border_s" + dataCodex.codex.star + "_start", "drawable", "com.cyririo.fgo.fgowiki");
        int resIdSr = this.getResources().getIdentifier("border_s" + dataCodex.codex.star + "_end", "drawable", "com.cyririo.fgo.fgowiki");
        int resIdSf = this.getResources().getIdentifier("border_s" + dataCodex.codex.star + "_bottom", "drawable", "com.cyririo.fgo.fgowiki");
        int resIdSh = this.getResources().getIdentifier("border_s" + dataCodex.codex.star + "_top", "drawable", "com.cyririo.fgo.fgowiki");

        borderl.setImageResource(resIdSl);
        borderr.setImageResource(resIdSr);
        borderh.setImageResource(resIdSh);
        borderf.setImageResource(resIdSf);

        if (Constants.nightMode) {
            // Colour matrix that subtracts 130 from red, green and blue, clamped at 0, and leaves
            // alpha alone, so the frame is darkened at night: a pixel (200, 180, 40) becomes (70,
            // 50, 0).
            float[] nightMatrix = {
                    1, 0, 0, 0, -130,
                    0, 1, 0, 0, -130,
                    0, 0, 1, 0, -130,
                    0, 0, 0, 1, 0};
            ColorMatrix colorMatrix = new ColorMatrix();
            colorMatrix.set(nightMatrix);
            ColorMatrixColorFilter nightFilter = new ColorMatrixColorFilter(colorMatrix);
            borderl.setColorFilter(nightFilter);
            borderr.setColorFilter(nightFilter);
            borderf.setColorFilter(nightFilter);
            borderh.setColorFilter(nightFilter);
        }

        // The view tag holds the original png URL rather than the jpg on screen, so the viewer
        // receives smallUrl ("_s.png") first and the full URL second, in "more" mode.
        avatarView.setTag(imgUrl);
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = v.getTag().toString();
                String smallUrl = url.replace(".png", "_s.png");
                String[] images = {smallUrl, url};
                PhotoActivity.openActivity(CodexActivity.this, images, "more");
            }
        });
        avatarList.add(avatarView);
    }

    /**
     * Adds one portrait page: picture, name banner from pic5, ATK and HP drawn as digit images by
     * parseNumber, star and class icons, and side, head and foot borders; tapping it opens only
     * the png URL in "none" mode.
     */
    private void addCharactorAvatar(final String avatarUrl, final String atk, final String hp) {

        // Every "png" in the URL becomes "jpg" for display, while the tag set at the end keeps the
        // png address for the viewer.
        String url = avatarUrl.replace("png", "jpg");
        View avatarView = this.getLayoutInflater().inflate(R.layout.codex_charactor, null);

        UrlImageView avatar = (UrlImageView) avatarView.findViewById(R.id.codex_avatar);
        avatar
                .setTag(url);
        avatar.setImageURL(url, "codex");
        UrlImageView name = (UrlImageView) avatarView.findViewById(R.id.codex_name);
        name.setTag(dataCodex.codex.pic5);
        name.setImageURL(dataCodex.codex.pic5, "codex");
        TextView atkNumber = (TextView) avatarView.findViewById(R.id.codex_atk);
        atkNumber.setText(parseNumber(atk));
        TextView hpNumber = (TextView) avatarView.findViewById(R.id.codex_hp);
        hpNumber.setText(parseNumber(hp));

        ImageView borderl = (ImageView) avatarView.findViewById(R.id.border_left);
        ImageView borderr = (ImageView) avatarView.findViewById(R.id.border_right);
        ImageView borderh = (ImageView) avatarView.findViewById(R.id.border_head);
        ImageView borderf = (ImageView) avatarView.findViewById(R.id.border_foot);
        ImageView starView = (ImageView) avatarView.findViewById(R.id.codex_star);
        ImageView jobView = (ImageView) avatarView.findViewById(R.id.codex_job);

        ImageViewUtils.matchHeightR(this, borderh, Constants.screenWidth);
        ImageViewUtils.matchHeightR(this, borderf, Constants.screenWidth);
        ImageViewUtils.matchHeightR(this, name, Constants.screenWidth);
        // Class icon height is scaled from the screen width by 90/515, e.g. 1080 px gives
        // (int)(1080 / 515 × 90) = 188 px.
        ImageViewUtils.matchHeightR(this, jobView, (int) (Constants.screenWidth / 515f * 90));

        // These border names end in _left, _right, _foot and _head, unlike the combat page's
        // _start, _end, _bottom and _top, so the two page kinds use different frames.
        int resIdNl = this.getResources().getIdentifier("border_s" + dataCodex.codex.star + "_left", "drawable", "com.cyririo.fgo.fgowiki");
        int resIdNr = this.getResources().getIdentifier("border_s" + dataCodex.codex.star + "_right", "drawable", "com.cyririo.fgo.fgowiki");
        int resIdNf = this.getResources().getIdentifier("border_s" + dataCodex.codex.star + "_foot", "drawable", "com.cyririo.fgo.fgowiki");
        int resIdNh = this.getResources().getIdentifier("border_s" + dataCodex.codex.star + "_head", "drawable", "com.cyririo.fgo.fgowiki");

        int resIdStar = this.getResources().getIdentifier("star_" + dataCodex.codex.star + "s", "drawable", "com.cyririo.fgo.fgowiki");
        // Class icon name joins the lower-cased job with the star value, e.g. job "Abc" and star 4
        // give abc_4.
        int resIdJob = this.getResources().getIdentifier(dataCodex.codex.job.toLowerCase() + "_" + dataCodex.codex.star, "drawable", "com.cyririo.fgo.fgowiki");

        borderl.setImageResource(resIdNl);
        borderr.setImageResource(resIdNr);
        borderh.setImageResource(resIdNh);
        borderf.setImageResource(resIdNf);

        starView.setImageResource(resIdStar);
        jobView.setImageResource(resIdJob);

        // Night mode darkens the borders and also the star and class icons, using the same
        // minus-130 matrix as the combat page.
        if (Constants.nightMode) {
            float[] nightMatrix = {
                    1, 0, 0, 0, -130,
                    0, 1, 0, 0, -130,
                    0, 0, 1, 0, -130,
                    0, 0, 0, 1, 0};
            ColorMatrix colorMatrix = new ColorMatrix();
            colorMatrix.set(nightMatrix);
            ColorMatrixColorFilter nightFilter = new ColorMatrixColorFilter(colorMatrix);
            borderl.setColorFilter(nightFilter);
            borderr.setColorFilter(nightFilter);
            borderf.setColorFilter(nightFilter);
            borderh.setColorFilter(nightFilter);
            starView.setColorFilter(nightFilter);
            jobView.setColorFilter(nightFilter);
        }
        avatarView.setTag(avatarUrl);
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = v.getTag().toString();
                String[] images = {url};
                PhotoActivity.openActivity(CodexActivity.this, images, "none");
            }
        });
        avatarList.add(avatarView);
    }

    /**
     * Shows the equipment block with a single page built from pic1, and loads the equip section
     * page; the title's third argument is namejp here, not nameen.
     */
    private void initEquipment() {
        LinearLayout equipmentContainer = (LinearLayout) findViewById(R.id.codex_equipment);
        equipmentContainer.setVisibility(View.VISIBLE);

        Codex codex = dataCodex.codex;
        mBinding.setVariable(1, codex);

        String title = CodexActivity.this.getResources().getString(R.string.text_codex_title);
        navTitle.setText(String.format(title, codex.charid, codex.getName(), codex.namejp, ""));

        avatarList = new ArrayList<>();

        if (!codex.pic1.isEmpty()) {
            addEquipmentAvatar(codex.pic1, codex.lv1atk, codex.lv1hp);
        }
        codexAvatar.setAdapter(new avatarAdapter());
        LinearLayout.LayoutParams lprams = (LinearLayout.LayoutParams) codexAvatar.getLayoutParams();
        // Same width-based pager height as for characters, e.g. 1080 px wide gives 1527 px.
        lprams.height = (int) (Constants.screenWidth * 1.4140625f);
        codexAvatar.setLayoutParams(lprams);

        webview.loadUrl("http://codex.example/app/html/" + dataCodex.codexId + "?classes=codex&action=equip&mode=" + mode);
        htmlInited = true;
    }

    /**
     * Equipment page: name banner from pic2 and flower_s<star> head and foot drawables; it has no
     * side borders and no night filter.
     */
    private void addEquipmentAvatar(final String avatarUrl, final String atk, final String hp) {

        String url = avatarUrl.replace("png", "jpg");
        View avatarView = this.getLayoutInflater().inflate(R.layout.codex_equipment, null);

        UrlImageView avatar = (UrlImageView) avatarView.findViewById(R.id.codex_avatar);
        avatar.setTag(url);
        avatar.setImageURL(url, "codex");
        UrlImageView name = (UrlImageView) avatarView.findViewById(R.id.codex_name);
        name.setTag(dataCodex.codex.pic2);
        name.setImageURL(dataCodex.codex.pic2, "codex");
        TextView atkNumber = (TextView) avatarView.findViewById(R.id.codex_atk);
        atkNumber.setText(parseNumber(atk));
        TextView hpNumber = (TextView) avatarView.findViewById(R.id.codex_hp);
        hpNumber.setText(parseNumber(hp));

        ImageView borderh = (ImageView) avatarView.findViewById(R.id.border_head);
        ImageView borderf = (ImageView) avatarView.findViewById(R.id.border_foot);
        ImageView starView = (ImageView) avatarView.findViewById(R.id.codex_star);

        ImageViewUtils.matchHeightR(this, borderh, Constants.screenWidth);
        ImageViewUtils.matchHeightR(this, borderf, Constants.screenWidth);
        ImageViewUtils.matchHeightR(this, name, Constants.screenWidth);

        int resIdNf = this.getResources().getIdentifier("flower_s" + dataCodex.codex.star + "_foot", "drawable", "com.cyririo.fgo.fgowiki");
        int resIdNh = this.getResources().getIdentifier("flower_s" + dataCodex.codex.star + "_head", "drawable", "com.cyririo.fgo.fgowiki");
        int resIdStar = this.getResources().getIdentifier("star_" + dataCodex.codex.star + "s", "drawable", "com.cyririo.fgo.fgowiki");

        borderh.setImageResource(resIdNh);
        borderf.setImageResource(resIdNf);
        starView.setImageResource(resIdStar);

        avatarView.setTag(avatarUrl);
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = v.getTag().toString();
                String[] images = {url};
                PhotoActivity.openActivity(CodexActivity.this, images, "none");
            }
        });
        avatarList.add(avatarView);
    }

    /**
     * Shows the material block and hides the pager entirely; a single icon from getIconUrl stands
     * in for the portrait pages.
     */
    private void initMaterial() {
        LinearLayout materialContainer = (LinearLayout) findViewById(R.id.codex_material);
        materialContainer.setVisibility(View.VISIBLE);

        Codex codex = dataCodex.codex;
        mBinding.setVariable(1, codex);

        String title = CodexActivity.this.getResources().getString(R.string.text_codex_title);
        navTitle.setText(String.format(title, codex.charid, codex.getName(), codex.namejp, ""));

        codexAvatar.setVisibility(View.GONE);
        UrlImageView iconView = (UrlImageView) findViewById(R.id.material_icon);
        iconView.setTag(codex.getIconUrl());
        iconView.setImageURL(codex.getIconUrl(), "codex");

        webview.loadUrl("http://codex.example/app/html/" + dataCodex.codexId + "?classes=codex&action=material&mode=" + mode);
        htmlInited = true;
    }

    /**
     * Builds two full-width pages from pic1 and pic2 without checking for empty strings; each tap
     * opens its own URL in "none" mode.
     */
    private void initMaster() {

        Codex codex = dataCodex.codex;

        String title = CodexActivity.this.getResources().getString(R.string.text_codex_title);
        navTitle.setText(String.format(title, codex.charid, codex.getName(), codex.namejp, ""));

        avatarList = new ArrayList<>();

        UrlImageView ui = new UrlImageView(this);
        ui.setImageURL(codex.pic1, "codex");
        ui.setScaleType(ImageView.ScaleType.FIT_XY);
        ui.setTag(codex.pic1);
        ui.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = v.getTag().toString();
                String[] images = {url};
                PhotoActivity.openActivity(CodexActivity.this, images, "none");
            }
        });

        avatarList.add(ui);

        UrlImageView ui2 = new UrlImageView(this);
        ui2.setImageURL(codex.pic2, "codex");
        ui2.setScaleType(ImageView.ScaleType.FIT_XY);
        ui2.setTag(codex.pic2);
        ui2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = v.getTag().toString();
                String[] images = {url};
                PhotoActivity.openActivity(CodexActivity.this, images, "none");
            }
        });

        avatarList.add(ui2);

        // Clears the pager background and makes it square, its height equal to the screen width.
        codexAvatar.setBackgroundResource(0);
        codexAvatar.setAdapter(new avatarAdapter());
        LinearLayout.LayoutParams lprams = (LinearLayout.LayoutParams) codexAvatar.getLayoutParams();
        lprams.height = (Constants.screenWidth);
        codexAvatar.setLayoutParams(lprams);

        // Registers the pager with the swipe layout, something only this entry kind does.
        layout.addViewPager(codexAvatar, true);

        webview.loadUrl("http://codex.example/app/html/" + dataCodex.codexId + "?classes=codex&action=master&mode=" + mode);
        htmlInited = true;
    }

    /**
     * Emblem page is drawn 90 dp narrower than the screen; the banner from pic2 and the
     * emblem_s<star> head and foot drawables are sized to that width.
     */
    private void addEmblemAvatar(final String avatarUrl) {

        String url = avatarUrl.replace("png", "jpg");
        View avatarView = this.getLayoutInflater().inflate(R.layout.codex_emblem, null);
        UrlImageView avatar = (UrlImageView) avatarView.findViewById(R.id.codex_avatar);
        avatar.setTag(url);
        avatar.setImageURL(url, "codex");
        UrlImageView name = (UrlImageView) avatarView.findViewById(R.id.codex_name);
        name.setTag(dataCodex.codex.pic2);
        name.setImageURL(dataCodex.codex.pic2, "codex");

        ImageView borderh = (ImageView) avatarView.findViewById(R.id.border_head);
        ImageView borderf = (ImageView) avatarView.findViewById(R.id.border_foot);
        ImageView starView = (ImageView) avatarView.findViewById(R.id.codex_star);

        ImageViewUtils.matchHeightR(this, borderh, Constants.screenWidth - dp2px(90));
        ImageViewUtils.matchHeightR(this, borderf, Constants.screenWidth - dp2px(90));
        ImageViewUtils.matchHeightR(this, name, Constants.screenWidth - dp2px(90));

        int resIdNf = this.getResources().getIdentifier("emblem_s" + dataCodex.codex.star + "_foot", "drawable", "com.cyririo.fgo.fgowiki");
        int resIdNh = this.getResources().getIdentifier("emblem_s" + dataCodex.codex.star + "_head", "drawable", "com.cyririo.fgo.fgowiki");
        int resIdStar = this.getResources().getIdentifier("star_" + dataCodex.codex.star + "s", "drawable", "com.cyririo.fgo.fgowiki");

        borderh.setImageResource(resIdNh);
        borderf.setImageResource(resIdNf);
        starView.setImageResource(resIdStar);

        avatarView.setTag(avatarUrl);
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = v.getTag().toString();
                String[] images = {url};
                PhotoActivity.openActivity(CodexActivity.this, images, "none");
            }
        });

        avatarList.add(avatarView);
    }

    /**
     * Builds at most one emblem page, from pic1 when it is not empty, and loads the emblem section
     * page.
     */
    private void initEmblem() {


        Codex codex = dataCodex.codex;

        String title = CodexActivity.this.getResources().getString(R.string.text_codex_title);
        navTitle.setText(String.format(title, codex.charid, codex.getName(), codex.namejp, ""));

        avatarList = new ArrayList<>();

        if (!codex.pic1.isEmpty()) {
            addEmblemAvatar(codex.pic1);
        }

        codexAvatar.setAdapter(new avatarAdapter());

        LinearLayout.LayoutParams lprams = (LinearLayout.LayoutParams) codexAvatar.getLayoutParams();
        // Height is (width − 90 dp) × 1.7089844, e.g. a 1080 px screen where dp2px(90) returns 270
        // gives (int)(810 × 1.7089844) = 1384 px.
        lprams.height = (int) ((Constants.screenWidth - dp2px(90)) * 1.7089844f);
        codexAvatar.setLayoutParams(lprams);

        webview.loadUrl("http://codex.example/app/html/" + dataCodex.codexId + "?classes=codex&action=emblem&mode=" + mode);
        htmlInited = true;
    }

    /**
     * 初始化数据
     */
    public void initData() {

        // Builds the comment list once. The adapter is bound to dataCodex.commentList itself, a
        // footer shows load-more state, scrolling drives paging and picture loading, and the sort
        // tabs reload from page 1; the container height comes from the current content area.
        commentAdapter = new CommentAdapter(dataCodex.commentList, this);
        commentAdapter.setOnViewClickListener(new CommentAdapter.OnViewClickListener() {
            @Override
            public void onViewClick(View v, int position, int type) {
                // Every row action looks up the comment by its adapter position in the shared
                // list.
                final Comment item = dataCodex.commentList.get(position);
                switch (type) {
                    // Type 5 opens the author's profile, 3 opens the reply screen, 2 shows the
                    // action popup, 1 opens pictures and 6 toggles like.
                    case 5:
                        UserInfoActivity.openActivity(CodexActivity.this, item.getUserId());
                        break;
                    case 3:
                        ReplyActivity.openActivity(CodexActivity.this, item.getId(), "", item.getItemId(), item.getItemClass());
                        break;
                    case 2:
                        popwinComment(v, item);
                        break;
                    case 1:
                        // If the first picture's "id" entry is empty or "0", only the large images
                        // open, in "none" mode. Otherwise large, then original, then id images are
                        // joined in that order and opened in "all" mode, e.g. two pictures give
                        // six entries.
                        String largeImg = item.getImg(0, "id");

                        // The cast requires getImgs to return an ArrayList; the addAll calls below
                        // then append to that same list.
                        ArrayList<String> images = (ArrayList<String>) item.getImgs("large");

                        if (largeImg.isEmpty() || largeImg.equals("0")) {
                            PhotoActivity.openActivity(CodexActivity.this, images.toArray(new String[images.size()]), "none");
                        } else {
                            images.addAll(item.getImgs("original"));
                            images.addAll(item.getImgs("id"));
                            PhotoActivity.openActivity(CodexActivity.this, images.toArray(new String[images.size()]), "all");
                        }
                        break;
                    case 6:
                        // The like icon and selected state flip locally at once, without waiting
                        // for a reply, before like is sent.
                        TextView zanView = (TextView) v;
                        if (zanView.isSelected()) {
                            zanView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_icon_zan), null, null, null);
                            zanView.setSelected(false);
                        } else {
                            zanView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_icon_zan_on), null, null, null);
                            zanView.setSelected(true);
                        }
                        dataCodex.like(item.getId(), "comment", "up");
                        break;
                }
            }
        });

        // The footer is added before setAdapter, which older platforms require for ListView
        // footers.
        footerView = LayoutInflater.from(this).inflate(R.layout.listview_comment_footer, null);
        listView.addFooterView(footerView);
        listView.setAdapter(commentAdapter);
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // When scrolling stops with the last row, the footer, in view and no request
                // pending, the next page is asked for: cPn rises by one, loadingMore blocks
                // repeats, and the footer shows its spinner until a result calls completeLoad.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    if (listView.getLastVisiblePosition() == listView.getCount() - 1 && !loadingMore) {
                        dataCodex.cPn++;
                        loadingMore = true;
                        dataCodex.loadComments();
                        completeLoad(2);
                    }
                }
                switch (scrollState) {
                    // 当不滚动时
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        // 停止滚动，加载可见项的图片
                        commentAdapter.setScroll(false);
                        // Pictures load only for rows firstIndex to lastIndex once scrolling is
                        // idle; during touch scroll and fling the adapter is told to hold off.
                        for (int i = firstIndex; i <= lastIndex; i++) {
                            commentAdapter.updateItemPics(listView, i);
                        }

                        break;
                    // 滚动时
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        // 正在滚动
                        commentAdapter.setScroll(true);
                        break;
                    // 当用户由于之前划动屏幕并抬起手指，屏幕产生惯性滑动时
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        // 正在滚动
                        commentAdapter.setScroll(true);
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                firstIndex = firstVisibleItem;
                // lastIndex starts one past the last visible row and is then clamped to the last
                // data row before the footer. E.g. 1 header, 20 rows and 1 footer (total 22),
                // first 15 and count 7: lastIndex 22 is clamped to 22 − 1 − 1 = 20.
                lastIndex = firstIndex + visibleItemCount;

                if (firstIndex < listView.getHeaderViewsCount()) {
                    firstIndex = listView.getHeaderViewsCount();
                }

                if (lastIndex >= totalItemCount - listView.getFooterViewsCount()) {
                    lastIndex = totalItemCount - listView.getFooterViewsCount() - 1;
                }
            }
        });

        commentNav.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab 0 asks for cHot "0" and tab 1 for cHot "1"; both clear the floor jump and
                // restart at page 1.
                if (tab.getPosition() == 0) {
                    dataCodex.cFloor = "";
                    dataCodex.cHot = "0";
                    dataCodex.cPn = 1;
                    dataCodex.loadComments();
                } else {
                    dataCodex.cFloor = "";
                    dataCodex.cHot = "1";
                    dataCodex.cPn = 1;
                    dataCodex.loadComments();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // 获取内容区域的高
        int screenHeight = this.getWindow().findViewById(Window.ID_ANDROID_CONTENT).getHeight();
        // 设置列表容器的高
        ViewGroup.LayoutParams lprams = listContainer.getLayoutParams();
        // getHeight returns 0 before the first layout pass, so this height is right only if layout
        // has finished when the first comment result arrives; 120 dp is taken off for the bars
        // above and below.
        lprams.height = screenHeight - dp2px(120);
        listContainer.setLayoutParams(lprams);

        // The platform's status_bar_height dimension is looked up by name; if it is absent the
        // offset stays 0. 75 dp is added before it goes to setScrollTop.
        int resourceId = getApplicationContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
        int statusBarHeight = 0;
        if (resourceId > 0) {
            statusBarHeight = getApplicationContext().getResources().getDimensionPixelSize(resourceId);
        }
        listView.setScrollTop(statusBarHeight + dp2px(75));

        // From here on failures are toasted instead of showing retry, and later comment results
        // only refresh the adapter.
        lvInited = true;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.codex_back:
                this.finish();
                break;
            case R.id.codex_comment_jump:
                dialogJump();
                break;
            case R.id.codex_comment_sort:
                TextView sortView = (TextView) v;
                // Sort switches between "asc" and "desc"; the label shows the new order, the floor
                // jump is cleared and comments reload from page 1.
                if (dataCodex.cSort.equals("asc")) {
                    sortView.setText(getResources().getString(R.string.text_sort_desc));
                    dataCodex.cFloor = "";
                    dataCodex.cSort = "desc";
                    dataCodex.cPn = 1;
                    dataCodex.loadComments();
                } else {
                    sortView.setText(getResources().getString(R.string.text_sort_asc));
                    dataCodex.cFloor = "";
                    dataCodex.cSort = "asc";
                    dataCodex.cPn = 1;
                    dataCodex.loadComments();
                }
                break;
            case R.id.codex_fav:
                // The result returns as code 35 or 36, and sendId decides the button's selected
                // state.
                dataCodex.collectionAction();
                break;
            case R.id.codex_share:
                shareText();
                break;
            case R.id.codex_video:
                String videoUrl = dataCodex.codex.tvideo;
                dialogVideo(videoUrl);
                break;
        }
    }

    /**
     * 更新加载更多的状态
     *
     * @param stat
     */
    public void completeLoad(int stat) {
        // Requires footerView, so it only works after initData has run. stat 0 means no more pages
        // and leaves loadingMore as it is, so after a paged request ends here, reaching the bottom
        // sends nothing further. stat 1 allows paging again and clears loadingMore. stat 2 shows
        // the spinner while a page loads.
        TextView moreTxt = (TextView) footerView.findViewById(R.id.loadmore_text);
        ProgressBar spinner = (ProgressBar) footerView.findViewById(R.id.loadmore_spinner);

        switch (stat) {
            case 0:
                spinner.setVisibility(View.GONE);
                moreTxt.setText(getResources().getString(R.string.text_nomore));
                break;
            case 1:
                spinner.setVisibility(View.GONE);
                moreTxt.setText(getResources().getString(R.string.text_more));
                loadingMore = false;
                break;
            case 2:
                spinner.setVisibility(View.VISIBLE);
                moreTxt.setText("");
                break;
        }
    }

    protected void popwinComment(View v, final Comment item) {

        // The popup is built once; an outside tap dismisses it, and the empty ColorDrawable
        // background is what lets such taps close a PopupWindow on older platforms.
        if (popwinComment == null) {
            //加载弹出框界面
            View popwinView = getLayoutInflater().inflate(R.layout.popwin_forum_comment, null);
            //初始化popwin界面参数
            popwinComment = new PopupWindow(popwinView, dp2px(225), dp2px(25));

            popwinComment.setFocusable(false);
            popwinComment.setOutsideTouchable(true);
            popwinComment.setBackgroundDrawable(new ColorDrawable());
            popwinComment.setAnimationStyle(R.style.PopwinAnim);
        }

        //设置popwin的界面元素
        TextView reportView = (TextView) popwinComment.getContentView().findViewById(R.id.popwin_comment_report);
        reportView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dataCodex.actionReport(item.getId(), "comment");
                popwinComment.dismiss();
            }
        });
        TextView replyView = (TextView) popwinComment.getContentView().findViewById(R.id.popwin_comment_reply);
        replyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popwinComment.dismiss();
                ReplyActivity.openActivity(CodexActivity.this, item.getId(), "", item.getItemId(), item.getItemClass());
            }
        });
        TextView deleteView = (TextView) popwinComment.getContentView().findViewById(R.id.popwin_comment_delete);

        // Only a manager (forum.isBms) or the comment's own author gets the 225 dp width with a
        // delete listener; everyone else gets 150 dp.
        if (UserInfo.shared().forum.isBms || (UserInfo.shared().user != null && UserInfo.shared().user.userId.equals(item.getUserId()))) {
            popwinComment.setWidth(dp2px(225));
            deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Delete sends userType "bms" for a manager and "lz" otherwise, then drops the
                    // comment from the shared list and refreshes the adapter at once, without
                    // waiting for a reply.
                    String userType = "";
                    if (UserInfo.shared().forum.isBms) {
                        userType = "bms";
                    } else {
                        userType = "lz";
                    }
                    dataCodex.commentDelete(item.getId(), userType);
                    dataCodex.commentList.remove(item);
                    commentAdapter.notifyDataSetChanged();
                    popwinComment.dismiss();
                }
            });
        } else {
            popwinComment.setWidth(dp2px(150));
        }
        // Shown over the anchor: the y offset of minus the anchor height minus 3 dp lifts it from
        // below the view to just above it.
        popwinComment.showAsDropDown(v, 0, -v.getHeight() - dp2px(3));
    }

    /**
     * 跳转
     */
    private void dialogJump() {
        // Does nothing while cPc is 0 or less. Otherwise the confirm-picker layout is reused with
        // its picker hidden and a text field shown, hinted with cTc; OK sets cFloor to the typed
        // text and reloads from page 1.
        if (dataCodex.cPc <= 0) {
            return;
        } else {
            final android.app.AlertDialog builder = new android.app.AlertDialog.Builder(this).create();
            builder.show();
            final android.view.Window window = builder.getWindow();
            window.setContentView(R.layout.dialog_confirm_picker);
            //去除windowBackground
            window.setBackgroundDrawable(new ColorDrawable(0));
            window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            //填充数据
            TextView info = (TextView) window.findViewById(R.id.confirm_info);
            final TextView cancel = (TextView) window.findViewById(R.id.dialog_cancel);
            final TextView ok = (TextView) window.findViewById(R.id.dialog_ok);
            info.setText(this.getResources().getString(R.string.text_page_jump_title));

            final EditText text = (EditText) window.findViewById(R.id.dialog_text);
            StringScrollPicker picker = (StringScrollPicker) window.findViewById(R.id.dialog_picker);
            picker.setVisibility(View.GONE);
            text.setVisibility(View.VISIBLE);
            text.setHint(dataCodex.cTc);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    builder.dismiss();
                }
            });
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dataCodex.cPn = 1;
                    // Whatever is typed becomes cFloor unchecked; empty input sets it to "", the
                    // same value the sort and tab handlers use to clear a jump.
                    dataCodex.cFloor = text.getText().toString();
                    dataCodex.loadComments();
                    builder.dismiss();
                }
            });

        }
    }

    /**
     * 播放视频
     *
     * @param videoUrl 视频 url
     */
    private void dialogVideo(String videoUrl) {
        if (dialogVideo == null) {
            dialogVideo = new AlertDialog.Builder(this).create();
        }
        dialogVideo.show();
        final Window window = dialogVideo.getWindow();
        window.setContentView(R.layout.dialog_video);
        //去除windowBackground
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // Window is full width with a 640:360 shape, e.g. 1080 px wide gives (int)(1080 / 640 ×
        // 360) = 607 px high.
        window.setLayout(Constants.screenWidth, (int) (Constants.screenWidth / 640f * 360f));
        WindowManager.LayoutParams params = window.getAttributes();
        params.x = 0;
        // A y of minus half the screen height moves the window up from its default centred
        // position toward the top.
        params.y = 0 - Constants.screenHeight / 2;
        window.setAttributes(params);

        final TextView back = (TextView) window.findViewById(R.id.video_back);
        final UrlVideoView videoview = (UrlVideoView) window.findViewById(R.id.video_view);
        videoview.setVideoUrl(videoUrl);
        // The dialog closes by itself when playback completes.
        videoview.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                dialogVideo.dismiss();
            }
        });

        // Storage keeps one download listener; this one writes progress into the back view, and
        // onDestroy clears it.
        Storage.shared().setDownloadListener(new Storage.DownloadListener() {
            @Override
            public void progress(double persent, int fileSize) {
                String filesize;
                // With a known size, persent is a fraction, e.g. 0.42 gives "42.0%(" plus the
                // formatted size; without one, persent is formatted as a byte count instead. The
                // view hides once persent × 100 reaches 100.
                if (fileSize > 0) {
                    filesize = Math.floor(persent * 100) + "%(" + FileSizeUtils.FormetFileSize(fileSize) + ")";
                } else {
                    filesize = FileSizeUtils.FormetFileSize((int) persent);
                }
                final String pc = filesize;
                final boolean isFinish = (persent * 100 >= 100);

                // Progress is posted through mHandler so the views are changed on the main thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (back.getVisibility() == View.GONE) {
                            back.setVisibility(View.VISIBLE);
                        }
                        if (isFinish) {
                            back.setVisibility(View.GONE);
                        }
                        back.setText(pc);
                    }
                });
            }
        });

    }

    /**
     * 分享
     */
    private void shareText() {
        Intent textIntent = new Intent(Intent.ACTION_SEND);
        Codex codex = dataCodex.codex;
        if (!codex.getIconUrl().equals("")) {
            textIntent.setType("image/*");
            textIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(codex.getIconUrl()));
        } else {
            textIntent.setType("text/plain");
        }
        textIntent.putExtra(Intent.EXTRA_SUBJECT, codex.getName());
        textIntent.putExtra(Intent.EXTRA_TEXT, "http://codex.example/app/html/" + codex.getId() + "?classes=codex");
        startActivity(Intent.createChooser(textIntent, this.getResources().getString(R.string.text_share)));
    }

    /**
     * 上传图片
     * 依次上传评论中的图片
     */
    public void doUpload(String id) {
        // Sends at most one picture per call, the first filled slot in A, B, C, D order with its
        // slot number "1" to "4", then clears that slot and hides its preview; later calls come
        // from result code 22.
        if (editorComment.bitmapA != null) {
            dataCodex.uploadPhoto(id, editorComment.bitmapA, "1");
            editorComment.bitmapA = null;
            editorComment.photoViewA.setImageDrawable(null);
            editorComment.photoViewA.setVisibility(View.GONE);
        } else if (editorComment.bitmapB != null) {
            dataCodex.uploadPhoto(id, editorComment.bitmapB, "2");
            editorComment.bitmapB = null;
            editorComment.photoViewB.setImageDrawable(null);
            editorComment.photoViewB.setVisibility(View.GONE);
        } else if (editorComment.bitmapC != null) {
            dataCodex.uploadPhoto(id, editorComment.bitmapC, "3");
            editorComment.bitmapC = null;
            editorComment.photoViewC.setImageDrawable(null);
            editorComment.photoViewC.setVisibility(View.GONE);
        } else if (editorComment.bitmapD != null) {
            dataCodex.uploadPhoto(id, editorComment.bitmapD, "4");
            editorComment.bitmapD = null;
            editorComment.photoViewD.setImageDrawable(null);
            editorComment.photoViewD.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A resultCode of 0 is RESULT_CANCELED, and nothing is changed.
        if (resultCode == 0) {
            return;
        }
        // Request 10 reads a picture file named PhotoUtils.filename from a temp folder on external
        // storage when it is mounted, else from the app's files directory. It is handled before
        // the null-data check because it reads from that file rather than from data.
        if (requestCode == 10) {
            File picture;
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                picture = new File(Environment.getExternalStorageDirectory() + File.separator + "FGOwiki" + File.separator + "temp" + File.separator + PhotoUtils.filename);
            } else {
                picture = new File(this.getFilesDir() + File.separator + PhotoUtils.filename);
            }
            String pic = PhotoUtils.compressBase64(picture.getPath());
            if (pic != null) {
                // compressBase64 returns URL-safe Base64; it is decoded to a Bitmap only for the
                // preview, while the string itself goes to the editor. A null result is ignored.
                byte[] bitmapArray = Base64.decode(pic, Base64.URL_SAFE);
                Bitmap b1 = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
                BitmapDrawable bDraw1 = new BitmapDrawable(getResources(), b1);
                editorComment.setPhoto(pic, bDraw1);
            }
        }
        if (data == null) {
            return;
        }
        // Request 30 takes a content Uri from data and resolves it to a file through PhotoUtils
        // before the same compress-and-preview step.
        if (requestCode == 30) {
            Uri uri = data.getData();
            File imgUrl = PhotoUtils.getFileByUri(this, uri);
            String pic = PhotoUtils.compressBase64(imgUrl.getPath());
            if (pic != null) {
                byte[] bitmapArray = Base64.decode(pic, Base64.URL_SAFE);
                Bitmap b1 = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
                BitmapDrawable bDraw1 = new BitmapDrawable(getResources(), b1);
                editorComment.setPhoto(pic, bDraw1);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Draws each character as the drawable named number_<char>, sized 20 × density wide and 6 px
     * taller, at alpha 130 of 255 at night. A character with no such drawable makes the lookup
     * throw; the catch skips it, so it stays plain text. E.g. "1234" gives four image spans.
     */
    private SpannableStringBuilder parseNumber(String atk) {
        SpannableStringBuilder number = new SpannableStringBuilder(atk);
        for (int i = 0; i < atk.length(); i++) {
            String name = "number_" + atk.charAt(i);
            try {
                int resId = this.getResources().getIdentifier(name, "drawable", "com.cyririo.fgo.fgowiki");
                Drawable drawable = this.getResources().getDrawable(resId);
                int size = (int) (20 * Constants.density);
                drawable.setBounds(0, 0, size, size + 6);
                if (Constants.nightMode) {
                    drawable.setAlpha(130);
                }
                ImageSpan numberSpan = new ImageSpan(drawable);
                number.setSpan(numberSpan, i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (Exception e) {

            }
        }
        return number;
    }

    @Override
    protected void onDestroy() {
        // Clears the shared Storage listener so it no longer holds this activity's views.
        Storage.shared().setDownloadListener(null);
        super.onDestroy();
    }

    @Override
    public void finish() {
        // Fade-out runs after super.finish, pairing with the fade-in from onCreate.
        super.finish();
        this.overridePendingTransition(R.anim.hold, R.anim.fade_out);
    }

    /**
     * 打开图鉴页面
     *
     * @param context
     */
    public static void openActivity(Context context, String id, String cate) {
        // cate may be empty, as when initCodex opens a linked item.
        Intent intent = new Intent(context, CodexActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("cate", cate);
        context.startActivity(intent);
    }

    /**
     * 处理所需使用到的js
     */
    class AndroidJs {

        /**
         * 播放语音
         *
         * @param filename 语音文件名
         */
        @JavascriptInterface
        public void playAudio(final String filename) {
            // The page calls in on the web view's bridge thread, so the dialog and its views are
            // made on the main thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The dialog is reused, but its window settings and listeners are applied
                    // again each time, so the buttons act on the filename of the latest call.
                    if (dialogAudio == null) {
                        dialogAudio = new android.app.AlertDialog.Builder(CodexActivity.this).create();
                    }
                    dialogAudio.show();
                    final Window window = dialogAudio.getWindow();
                    window.setContentView(R.layout.dialog_audio);
                    //去除windowBackground
                    window.setBackgroundDrawable(new ColorDrawable(0));
                    window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                    // 40 dp high bar, shifted up from the centre by half the screen height, like
                    // the video dialog.
                    window.setLayout(Constants.screenWidth, dp2px(40));
                    WindowManager.LayoutParams params = window.getAttributes();
                    params.x = 0;
                    params.y = 0 - Constants.screenHeight / 2;
                    window.setAttributes(params);

                    if (audioPlayer == null) {
                        audioPlayer = new UrlMediaPlayer();
                    }
                    // The same player gets the new URL; once prepared it seeks to the start and
                    // plays.
                    audioPlayer.setMediaUrl(filename);
                    audioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            mp.seekTo(0);
                            mp.start();
                        }
                    });

                    // Closing the dialog stops and resets the player, ready for the next URL.
                    dialogAudio.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            audioPlayer.stop();
                            audioPlayer.reset();
                        }
                    });

                    TextView btnPause = (TextView) window.findViewById(R.id.audio_pause);
                    btnPause.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TextView btnPause = (TextView) v;
                            // One button toggles play and pause, and its label shows the action
                            // the next tap will take.
                            if (audioPlayer.isPlaying()) {
                                audioPlayer.pause();
                                btnPause.setText(getResources().getString(R.string.text_audio_play));
                            } else {
                                audioPlayer.start();
                                btnPause.setText(getResources().getString(R.string.text_audio_pause));
                            }
                        }
                    });
                    TextView btnReplay = (TextView) window.findViewById(R.id.audio_replay);
                    btnReplay.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            audioPlayer.seekTo(0);
                            audioPlayer.start();
                        }
                    });
                    TextView btnDownload = (TextView) window.findViewById(R.id.audio_download);
                    btnDownload.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Saved name is "No." + charid + "_" + name + "_" + the c query
                            // parameter with "-" turned into "_", plus ".mp3", e.g. charid 12,
                            // name X, c "1-2" gives "No.12_X_1_2.mp3". The file Storage already
                            // holds for that URL is copied into its "video" folder.
                            Uri uri = Uri.parse(filename);
                            String c = uri.getQueryParameter("c");
                            String name = "No." + dataCodex.codex.charid + "_" + dataCodex.codex.getName() + "_" + c.replace("-", "_") + ".mp3";
                            String src = Storage.shared().getFileName(filename);
                            String dstPath = Storage.shared().copyFile("video", src, name);
                            if (dstPath != null) {
                                makeToast(getResources().getString(R.string.text_save_success));

                                // A media scan broadcast for the new file lets the system media
                                // library pick it up.
                                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                Uri ruri = Uri.parse("file://" + dstPath);
                                intent.setData(ruri);
                                sendBroadcast(intent);
                            } else {
                                makeToast(getResources().getString(R.string.text_save_fail));
                            }
                        }
                    });
                    TextView btnBell = (TextView) window.findViewById(R.id.audio_bell);
                    btnBell.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Only a logged-in user can set the sound as the bell; every "&" in
                            // the URL is replaced with "and" before it is saved as the bell_track
                            // setting.
                            if (UserInfo.shared().user != null) {
                                String newFilename = filename.replace("&", "and");
                                UserInfo.shared().setConfs("bell_track", newFilename, "", "1");
                                makeToast(getResources().getString(R.string.text_action_success));
                            } else {
                                makeToast(getResources().getString(R.string.text_hint_login));
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Pages are the prebuilt views in avatarList; instantiateItem attaches one to the pager,
     * destroyItem detaches it, and each page view serves as its own key.
     */
    class avatarAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return avatarList.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Since getCount equals the list size, position is always below the size and the
            // modulo leaves it unchanged, e.g. with 3 pages positions 0, 1 and 2 map to 0, 1 and
            // 2; an empty list gives a count of 0, so this is never called.
            int index = position % avatarList.size();
            View child = avatarList.get(index);
            container.addView(child);
            return child;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }
    }
}
