/*
 * Shows one wiki item: its HTML body, optional extra pages, comic or novel volume lists, and a
 * paged comment list with a reply editor. Loading and user actions go through one DataArticle
 * instance, whose OnFinishListener switches on an integer action code, so most of the screen is
 * built in that callback rather than in onCreate. The first body result calls initArticle and
 * later page results call appendHtml. The first comment result calls initData and later ones only
 * refresh the adapter. Comment paging state lives in dataArticle.pn, floor, hot and sort, which
 * the tabs, sort button, jump dialog and scroll listener reset or advance before calling loadData.
 */
package com.cyririo.fgo.fgowiki;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class ArticleActivity extends BaseActivity
        implements OnClickListener {

    /**
     * Scroll container for the whole page; it is also the view LnrManager swaps between loading,
     * retry and content states, and the target of every smoothScrollTo jump.
     */
    private ScrollView frame;
    private SwipeBackLayout layout;
    private View footerView;
    
    private TextView articleTitle, nickname, addTime,
            upNums, downNums, btnSort, btnJump, navTitle;
    private ImageView btnFav, btnShare, btnView;
    private TextView btnBack;
    private TabLayout commentNav;
    private LinearLayout listContainer;
    private LinearLayout articleScroller, articlePager;
    private WrapLayout articleVols;
    
    /**
     * Number of extra pages opened from the pager; once it reaches pages.size() the pager is
     * hidden, and each value tags the jump button created for that page.
     */
    private int currentPage = 0;
    
    /**
     * Holds one NoScrollWebView per appendHtml call, so its height grows each time a page is
     * added.
     */
    private LinearLayout webview;
    
    private CustomListView listView;
    private CommentAdapter commentAdapter;
    
    private EditorComment editorComment;
    private LinearLayout tabContainer;
    
    private DataArticle dataArticle;
    /**
     * Adapter positions of the visible comment rows, clamped in onScroll so header and footer rows
     * are left out; used to refresh pictures once scrolling stops.
     */
    private int firstIndex, lastIndex;
    /**
     * Once-only flags that decide whether a result builds the list or article views, or only
     * refreshes them.
     */
    private boolean lvInited = false, htmlInited = false;
    
    private LinearLayout articleComic;
    private WrapLayout comicVols;
    
    private Handler mHandler = new Handler();
    private PopupWindow popwinComment;
    
    /**
     * True from the moment a load-more request starts until completeLoad(1) runs; while true, the
     * scroll listener sends no second request.
     */
    private boolean loadingMore = false;
    private LnrManager lnrManager;
    
    /**
     * For each page opened from the pager, the webview height taken just before that page was
     * requested; index n-1 belongs to jump button n.
     */
    private ArrayList<Integer> locations;
 
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article);
        setStatusBarColor(); //沉浸式状态栏支持
        overridePendingTransition(R.anim.fade_in, R.anim.hold);
        
        LayoutInflater inflater = LayoutInflater.from(this);
        // The swipe-back layout is inflated without a parent and attaches itself to this activity.
        layout = (SwipeBackLayout)inflater.inflate(R.layout.swiperback, null);
        layout.attachToActivity(this);
        
        // bind must run before init, because the callbacks registered in init write to the views
        // found in bind, and bind already shows the loading state before any data arrives.
        bind();
        init();
        initEditor();
    }
    
    private void bind(){
        webview = (LinearLayout)findViewById(R.id.article_html);
        listView = (CustomListView)findViewById(R.id.listview_comments);
        
        btnBack = (TextView)findViewById(R.id.article_back);
        btnFav = (ImageView)findViewById(R.id.article_fav);
        btnShare = (ImageView)findViewById(R.id.article_share);
        btnView = (ImageView)findViewById(R.id.article_view);
        navTitle = (TextView)findViewById(R.id.article_nav);
        
        listContainer = (LinearLayout)findViewById(R.id.listview_container);
        tabContainer = (LinearLayout)findViewById(R.id.article_tab_container);
        
        articleTitle = (TextView)findViewById(R.id.article_titles);
        nickname = (TextView)findViewById(R.id.article_nickname);
        addTime = (TextView)findViewById(R.id.article_addtime);
        upNums = (TextView)findViewById(R.id.article_upnums);
        downNums = (TextView)findViewById(R.id.article_downnums);
        
        commentNav = (TabLayout)findViewById(R.id.article_comment_nav);
        
        btnJump = (TextView)findViewById(R.id.article_comment_jump);
        btnSort = (TextView)findViewById(R.id.article_comment_sort);
        
        articlePager = (LinearLayout)findViewById(R.id.article_pager);
        articleVols = (WrapLayout)findViewById(R.id.article_vols);

        articleScroller  = (LinearLayout)findViewById(R.id.article_scroll);
        
        downNums.setOnClickListener(this);
        upNums.setOnClickListener(this);
        
        btnBack.setOnClickListener(this);
        btnFav.setOnClickListener(this);
        btnShare.setOnClickListener(this);
        btnJump.setOnClickListener(this);
        btnSort.setOnClickListener(this);
        btnView.setOnClickListener(this);
        navTitle.setOnClickListener(this);

        // Switching comment tabs restarts paging: floor is cleared and pn is reset to 1 before
        // reloading. hot is "0" for the first tab and "1" for any other tab.
        commentNav.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int index = tab.getPosition();
                if(index == 0){
                    dataArticle.floor = "";
                    dataArticle.hot = "0";
                    dataArticle.pn = 1;
                    dataArticle.loadData();
                }else{
                    dataArticle.floor = "";
                    dataArticle.hot = "1";
                    dataArticle.pn = 1;
                    dataArticle.loadData();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        frame = (ScrollView) findViewById(R.id.article_container);
        // LnrManager wraps frame with loading, retry and content states and passes its retry view
        // back here so setRetryEvent can wire the button.
        lnrManager = LnrManager.generate(frame, new LnrListener() {
            @Override
            public void setRetryEvent(View retry) {
                ArticleActivity.this.setRetryEvent(retry);
            }
        });
        frame.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Loading stays visible until onFinished switches to the content.
        lnrManager.showLoading();
    }
    
    /**
     * The retry button reruns dataArticle.init(), which restarts the whole load rather than just
     * one comment page.
     */
    public void setRetryEvent(View retry) {
        retry.findViewById(R.id.id_btn_retry).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dataArticle.init();
            }
        });
    }
    
    /**
     * Copies the "classes" and "id" extras into a new DataArticle and registers the listener
     * before starting the load, so no result can arrive without a handler.
     */
    private void init(){
        Intent intent = getIntent();

        dataArticle = new DataArticle();
        dataArticle.itemClass = intent.getStringExtra("classes");
        dataArticle.itemId = intent.getStringExtra("id");

        dataArticle.setOnFinishListener(new DataArticle.OnFinishListener() {
            @Override
            public void onSuccess(int action, int result) {
                // Each result is routed by its action code; the codes are used here only as
                // DataArticle reports them.
                switch(action){
                    case 52:
                    case 53:
                        // The first body result builds the header and pager; any later one, such
                        // as a page opened from the pager, only appends another web view.
                        if(!htmlInited) {
                            initArticle();
                        }else{
                            appendHtml();
                        }
                        break;
                    case 35:
                    case 36:
                        // 10 means the article is in the favourites
                        if(result == 10){
                            btnFav.setSelected(true);
                        }else{
                            btnFav.setSelected(false);
                        }
                        break;
                    case 18:
                        // The first comment result creates the adapter and list; later ones call
                        // notifyDataSetChanged. A result of 2 sets the footer to the no-more hint
                        // and leaves loadingMore unchanged. Any other result restores the more
                        // hint and clears loadingMore.
                        if(!lvInited){
                            initData();
                        }else{
                            commentAdapter.notifyDataSetChanged();
                        }
                        if(result == 2) {
                        	completeLoad(0);
                        } else {
                        	completeLoad(1);
                        }
                        break;
                    case 19:
                        makeToast(getResources().getString(R.string.text_comment_success));
                        // falls through
                    case 22:
                    	
                    	// 上传照片操作
                        if(editorComment.bitmapA != null || editorComment.bitmapB != null || editorComment.bitmapC != null || editorComment.bitmapD != null) {
                        	// doUpload sends only the first filled picture slot and clears it.
                        	// Each later success with 19 or 22 comes back to this check and sends
                        	// the next slot. Only when slots A to D are all empty is the list
                        	// reloaded from page 1 and the editor finished.
                        	doUpload(dataArticle.commentId);
                        } else {
                        	dataArticle.pn = 1;
                            dataArticle.loadData();

                            editorComment.finish();
                        }
                        break;
                    case 24:
                        makeToast(getResources().getString(R.string.text_comment_reported));
                        break;
                    case 68:
                    	// Code 68 and code 54 build the body once and then add a volume list,
                    	// novel or comic respectively; later results only append HTML.
                    	if(!htmlInited) {
                    		initArticle();
                    		initNovel();
                    	} else {
                    		appendHtml();
                    	}
                    	break;
                    case 54:
                    	if(!htmlInited) {
                    		initArticle();
                    		initComic();
                    	} else {
                    		appendHtml();
                    	}
                    	break;
                    case 47:
                    case 1015:
                    	makeToast(getResources().getString(R.string.text_action_success));
                    	break;
                    case 55:
                    	// The comic image list is copied into an array and opened in the photo
                    	// viewer in "none" mode.
                    	String[] gallery = dataArticle.comics.toArray(new String[dataArticle.comics.size()]);
                    	PhotoActivity.openActivity(ArticleActivity.this, gallery, "none");
                    	break;
                }
            }

            @Override
            public void onFailed(int action, String code, String msg) {
                // 加载操作
                if(!lvInited) {
                    lnrManager.showRetry();
                }else {
                    makeToast(msg);
                    editorComment.abort();
                    if((action == Constants.TASK_COMMENT || action == 0) && loadingMore) {
                        dataArticle.pn -= 1;
                        completeLoad(1);
                    }
                }
            }

            @Override
            public void onFinished() {
                // Content is shown 500 ms after every finished request, not only the first one.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        lnrManager.showContent();
                    }
                }, 500);
            }
        });

        dataArticle.init();
    }
    
    /**
     * Each call returns a fresh web view with JavaScript on, single-column layout, and no
     * scrollbars or overscroll glow.
     */
    private NoScrollWebView initWeb(){
        NoScrollWebView web = new NoScrollWebView(this);

        WebSettings webSettings = web.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLayoutAlgorithm(
            WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        web.setHorizontalScrollBarEnabled(false); 
        web.setVerticalScrollBarEnabled(false);
        web.setOverScrollMode(View.OVER_SCROLL_NEVER);

        return web;
    }
        
    /**
     * The editor is placed inside tabContainer; its send callback passes action, content and
     * comment straight to commentSubmit.
     */
    private void initEditor() {
        editorComment = new EditorComment(this, tabContainer);
        editorComment.init();
        editorComment.initEmoji();
        editorComment.setEditorStatus();
        editorComment.setAutoHeight();
        editorComment.disableAudio();
        editorComment.setOnSendListener(new EditorComment.OnSendListener() {
            @Override
            public void onSend(String action, String content, String comment) {
            	
            	dataArticle.commentSubmit(action, content, comment);
            }
        });
        // The comment hint is set only when a user is logged in and that user's nickAlter is
        // false.
        if(UserInfo.shared().user != null && !UserInfo.shared().user.nickAlter) {
            editorComment.editor.setHint(getResources().getString(R.string.text_comment_hint));
        }
    }
    
    private void initArticle(){
        Article data = this.dataArticle.article;
        // The image-viewer button appears only when the article reports a size above 0.
        if(data.getSize() > 0){
            btnView.setVisibility(View.VISIBLE);
        }

        navTitle.setText(data.getTitle());
        articleTitle.setText(data.getTitle());
        nickname.setText(data.getNickname());
        addTime.setText(data.getDateTime());
        upNums.setText(data.getUpNums());

        // Counts of 10000 and up are shown in units of ten thousand with two decimals through
        // text_unit_m: 12345 becomes "1.23". A count of 9999 is shown as is.
        int count = Integer.parseInt(data.getClickCount());
        if(count >= 10000){
            DecimalFormat df = new DecimalFormat("0.00");
            downNums.setText(String.format(getResources().getString(R.string.text_unit_m), df.format((float)count/10000).toString()));
        }else{
            downNums.setText(data.getClickCount());
        }

        // The first body is appended before any pager buttons exist, so it is always the first web
        // view in webview.
        this.appendHtml();
        
        if(dataArticle.pages.size() > 0) {
        	
        	locations = new ArrayList<Integer>();

            articlePager.setVisibility(View.VISIBLE);
        	
        	// One button per extra page, tagged with that page's id. A click records the height,
        	// loads the page, hides the button and adds a numbered jump button.
        	for(int i = 0; i < dataArticle.pages.size(); i++) {
        		TextView text = new TextView(this);
                WrapLayout.LayoutParams textParams = new WrapLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp2px(25));
                text.setTextColor(getResources().getColor(R.color.textDark));
                text.setGravity(Gravity.CENTER_VERTICAL);
                text.setTextSize(14);
                text.setSingleLine(true);
                text.setEllipsize(TextUtils.TruncateAt.END);
                text.setPadding(dp2px(5), 0, dp2px(5), 0);
                text.setText(dataArticle.pages.get(i).getTitle());
                text.setTag(dataArticle.pages.get(i).getId());
                text.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
                        // The height is taken before loadPage, so it marks where the new page's
                        // web view will start. For example, a first click at height 2000 stores
                        // 2000 and currentPage becomes 1, so jump button "1" scrolls frame to
                        // locations.get(0), which is 2000.
                        locations.add(webview.getHeight());

						TextView btn = (TextView)v;
						dataArticle.loadPage(btn.getTag().toString());

                        btn.setVisibility(View.GONE);

                        currentPage++;
                        if(currentPage >= dataArticle.pages.size()) {
                        	articlePager.setVisibility(View.GONE);
                        }

                        if(articleScroller.getVisibility() == View.GONE) {
                            articleScroller.setVisibility(View.VISIBLE);
                        }

                        TextView scroller = new TextView(ArticleActivity.this);
                        LinearLayout.LayoutParams scrollerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp2px(25));
                        scroller.setTextColor(getResources().getColor(R.color.textDark));
                        scroller.setGravity(Gravity.CENTER);
                        scroller.setTextSize(12);
                        scroller.setTag(currentPage);
                        scroller.setText(currentPage + "");
                        scroller.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
                                int location = (Integer) v.getTag();
                                frame.smoothScrollTo(0, locations.get(location-1));
							}
						});

                        articleScroller.addView(scroller, scrollerParams);
					}
				});
        		articleVols.addView(text, textParams);        		
       		}
        }
        
        // Set last, so later body results for codes 52, 53, 54 and 68 go to appendHtml instead of
        // rebuilding.
        htmlInited = true;
    }
    
    private void initComic() {
        articleComic = (LinearLayout)findViewById(R.id.article_comic);
        articleComic.setVisibility(View.VISIBLE);

        comicVols = (WrapLayout)findViewById(R.id.comic_vols);

        List<DataArticle.Vol> vols = dataArticle.vols;
        
        // hs is the number of 80 dp columns that fit in the screen width minus 10 dp, and
        // fullWidth is each column's share. At density 3 and 1080 px: (1080-30)/240 = 4 columns
        // and 1050/4 = 262 px, so each button is set to 261 px.
        int hs = (Constants.screenWidth - dp2px(10))/dp2px(80);
        int fullWidth = (Constants.screenWidth - dp2px(10))/hs;
        
        DataArticle.Vol data = null;
        for(int i = 0; i < vols.size(); i++) {
        	data = vols.get(i);
            TextView text = new TextView(this);
            WrapLayout.LayoutParams textParams = new WrapLayout.LayoutParams(fullWidth-1, dp2px(25));
            text.setBackgroundResource(R.drawable.text_background_selector);
            text.setTextColor(getResources().getColor(R.color.textDark));
            text.setGravity(Gravity.CENTER);
            text.setTextSize(14);
            text.setPadding(dp2px(5), 0, dp2px(5), 0);
            text.setText(data.name);
            text.setTag(data);
            text.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The volume is read back from the tag, because the loop variable is
					// reassigned on every pass.
					DataArticle.Vol data = (DataArticle.Vol) ((TextView)v).getTag();
                    ComicActivity.openActivity(ArticleActivity.this, dataArticle.itemId, data.id);
				}
			});
            comicVols.addView(text, textParams);
        }
    }

    /**
     * Same grid and containers as initComic; only the target of the click differs, opening
     * NovelActivity.
     */
    private void initNovel() {
        articleComic = (LinearLayout)findViewById(R.id.article_comic);
        articleComic.setVisibility(View.VISIBLE);

        comicVols = (WrapLayout)findViewById(R.id.comic_vols);

        List<DataArticle.Vol> vols = dataArticle.vols;

        int hs = (Constants.screenWidth - dp2px(10))/dp2px(80);
        int fullWidth = (Constants.screenWidth - dp2px(10))/hs;

        DataArticle.Vol data = null;
        for(int i = 0; i < vols.size(); i++) {
            data = vols.get(i);
            TextView text = new TextView(this);
            WrapLayout.LayoutParams textParams = new WrapLayout.LayoutParams(fullWidth-1, dp2px(25));
            text.setBackgroundResource(R.drawable.text_background_selector);
            text.setTextColor(getResources().getColor(R.color.textDark));
            text.setGravity(Gravity.CENTER);
            text.setTextSize(14);
            text.setPadding(dp2px(5), 0, dp2px(5), 0);
            text.setText(data.name);
            text.setTag(data);
            text.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    DataArticle.Vol data = (DataArticle.Vol) ((TextView)v).getTag();
                    NovelActivity.openActivity(ArticleActivity.this, dataArticle.itemId, data.id);
                }
            });
            comicVols.addView(text, textParams);
        }
    }

    // 设置文章HTML部分
    private void appendHtml(){
        // The night CSS darkens the page, halves image opacity and mutes the pen colour classes;
        // the day CSS keeps red, blue and green pens. Both force images to full width.
        String nightCss = "<style>html{font-size:14px}body{padding:0;margin:0;background:#000;color:#444;}img{opacity:.5;}a{color:#555;}figure{margin:0;padding:0;}img{ max-width:100%;width:100%;max-height:100%;height:100%;}.pen-red,.pen-blue,.pen-green{background-color:transparent;}.pen-red{color:#555;}.pen-blue{color:#555;}.pen-green{color:#555;}</style>";
        String dayCss = "<style>html{font-size:14px}body{padding:0;margin:0;}figure{margin:0;padding:0;}img{ max-width:100%;width:100%;max-height:100%;height:100%;}.pen-red,.pen-blue,.pen-green{background-color:transparent;}.pen-red{color:#e91313;}.pen-blue{color:#0000ff;}.pen-green{color:#039803;}</style>";
        
        String cssWrapper = "";
        if(Constants.nightMode){
        	cssWrapper = nightCss;
        } else {
        	cssWrapper = dayCss;
        }
        
        // articleHtml is inserted raw between the body tags, using whatever DataArticle holds when
        // this runs.
        final String HTML = "<!DOCTYPE HTML><html><head>" + cssWrapper + "</head><body>" + 
        dataArticle.articleHtml + 
        "</body></html>";

        // A new web view is added on every call, so pages stack vertically in the order they were
        // loaded.
        NoScrollWebView web = initWeb();
        
        web.loadDataWithBaseURL("about:blank",HTML,"text/html", "utf-8",null);
        webview.addView(web);
    }
    
    public void initData() {
        // Builds the adapter on dataArticle.commentList, so removals and additions on that list
        // show after notifyDataSetChanged.
        commentAdapter = new CommentAdapter(dataArticle.commentList, this);
        commentAdapter.setOnViewClickListener(new CommentAdapter.OnViewClickListener(){
            @Override
            public void onViewClick(View v, int position, int event) {
                Comment data = dataArticle.commentList.get(position);
                // The event code from the adapter picks the action: reply screen, user profile,
                // like, popup menu or picture viewer.
                switch(event){
                    case 3:
                        ReplyActivity.openActivity(ArticleActivity.this, data.getId(), "", data.getItemId(), data.getItemClass());
                        break;
                    case 5:
                        UserInfoActivity.openActivity(ArticleActivity.this, data.getUserId());
                        break;
                    case 6:
                        TextView likeNums = (TextView)v;
                        // The like icon is toggled locally before the request is sent; the toggle
                        // does not wait on the result.
                        if(likeNums.isSelected()){
                            likeNums.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_icon_zan), null, null, null);
                            likeNums.setSelected(false);
                        }else{
                            likeNums.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_icon_zan_on), null, null, null);
                            likeNums.setSelected(true);
                        }
                        dataArticle.like(data.getId(), "comment", "up");
                        break;
                    case 2:
                        popwinComment(v, data);
                        break;
                    case 1:
                        String img = data.getImg(0, "id");
                        ArrayList<String> list = (ArrayList<String>) data.getImgs("large");
                        // When the first image id is empty or "0", only the large URLs are shown
                        // in "none" mode. Otherwise the large, original and id lists are joined in
                        // that order and shown in "all" mode.
                        if(img.isEmpty() || img.equals("0")) {
                        	String[] gallery = list.toArray(new String[list.size()]);
                        	PhotoActivity.openActivity(ArticleActivity.this, gallery, "none");
                        } else {
                        	list.addAll(data.getImgs("original"));
                        	list.addAll(data.getImgs("id"));
                        	String[] gallery = list.toArray(new String[list.size()]);
                        	PhotoActivity.openActivity(ArticleActivity.this, gallery, "all");
                        }
                        break;
                }
            }
        });

        footerView = LayoutInflater.from(this).inflate(R.layout.listview_comment_footer, null);
        // The footer is added before setAdapter, because ListView on older Android versions
        // accepts footers only before an adapter is set.
        listView.addFooterView(footerView);

        listView.setAdapter(commentAdapter);
        listView.setOverScrollMode(CustomListView.OVER_SCROLL_NEVER);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            	if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // The last visible position equals getCount()-1 only when the footer row is on
                    // screen, since the footer is the last item.
                    if (listView.getLastVisiblePosition() == (listView.getCount() - 1)) {
                        if(!loadingMore) {
                        	// pn is advanced before loadData; onFailed subtracts it again if this
                        	// load fails.
                        	dataArticle.pn += 1;
                            loadingMore = true;
                            dataArticle.loadData();

                            // The spinner is shown at once, before the result arrives.
                            completeLoad(2);
                        }
                    }
                }

                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            		commentAdapter.setScroll(false);

            		// Pictures are refreshed only for visible rows and only once scrolling stops.
            		// During a touch scroll or fling, setScroll(true) is passed to the adapter
            		// instead.
            		for (int i = firstIndex; i <= lastIndex; i++) {
                       commentAdapter.updateItemPics(listView, i);
                    }
                } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                	commentAdapter.setScroll(true);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                firstIndex = firstVisibleItem;
                // first+visible points one past the last visible row, and it is clamped to the
                // last non-footer position. Example: first 17, visible 4, total 21 with one footer
                // gives 21, which is at least 20, so lastIndex becomes 19.
                lastIndex = firstVisibleItem + visibleItemCount;
                if(firstIndex < listView.getHeaderViewsCount()){
                    firstIndex = listView.getHeaderViewsCount();
                }
                if(lastIndex >= totalItemCount - listView.getFooterViewsCount()){
                    lastIndex = totalItemCount - listView.getFooterViewsCount() - 1;
                }
            }
        });

        Window window = getWindow();
        View contentView = window.findViewById(Window.ID_ANDROID_CONTENT);
        int height = contentView.getHeight();
        ViewGroup.LayoutParams layoutParams = listContainer.getLayoutParams();
        // The list container is sized to the window content height minus 120 dp.
        layoutParams.height = height - dp2px(120);
        listContainer.setLayoutParams(layoutParams);  
        
        int statusBarHeight = 0;
        // The status bar height is read from the system "status_bar_height" dimension and stays 0
        // if that resource is not found.
        int resourceId = getApplicationContext().getResources().getIdentifier("status_bar_height","dimen","android");
        if (resourceId > 0) {
        	statusBarHeight = getApplicationContext().getResources().getDimensionPixelSize(resourceId);
        }
        listView.setScrollTop(statusBarHeight + dp2px(75));

        lvInited = true;
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.article_downnums:
                TextView hotNums = (TextView)v;
                // Thumb-down and thumb-up each toggle their own icon locally, then send a like
                // request for the item itself with "down" or "up".
                if(hotNums.isSelected()){
                    hotNums.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_icon_thumbdown), null, null, null);
                    hotNums.setSelected(false);
                }else{
                    hotNums.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_icon_thumbdown_on), null, null, null);
                    hotNums.setSelected(true);
                }
                dataArticle.like(dataArticle.itemId, dataArticle.itemClass, "down");
                break;
            case R.id.article_upnums:
                TextView likesNums = (TextView)v;
                if(likesNums.isSelected()){
                    likesNums.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_icon_thumbup), null, null, null);
                    likesNums.setSelected(false);
                }else{
                    likesNums.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_icon_thumbup_on), null, null, null);
                    likesNums.setSelected(true);
                }
                dataArticle.like(dataArticle.itemId, dataArticle.itemClass, "up");
                break;
            case R.id.article_back:
                finish();
                break;
            case R.id.article_fav:
                // The favourite icon's selected state is changed only when the listener later
                // receives action 35 or 36.
                dataArticle.collectionAction();
                break;
            case R.id.article_share:
                shareText();
                break;
            case R.id.article_view:
            	// All three image lists of the article are joined in the order large, original, id
            	// and shown in "all" mode.
            	ArrayList<String> list = (ArrayList<String>) dataArticle.article.getImgs("large");
            	list.addAll(dataArticle.article.getImgs("original"));
            	list.addAll(dataArticle.article.getImgs("id"));
            	String[] gallery = list.toArray(new String[list.size()]);
            	PhotoActivity.openActivity(ArticleActivity.this, gallery, "all");
                break;
            case R.id.article_comment_jump:
            	dialogJump();
            	break;
			case R.id.article_comment_sort:
            	TextView sort = (TextView)v;
                // Toggles between "asc" and "desc" and shows the label of the new order. Like a
                // tab change, it clears floor and restarts at page 1.
                if(dataArticle.sort.equals("asc")) {
                    sort.setText(getResources().getString(R.string.text_sort_desc));

                    dataArticle.floor = "";
                    dataArticle.sort = "desc";
                    dataArticle.pn = 1;
                    dataArticle.loadData();
                } else {
                    sort.setText(getResources().getString(R.string.text_sort_asc));

                    dataArticle.floor = "";
                    dataArticle.sort = "asc";
                    dataArticle.pn = 1;
                    dataArticle.loadData();
                }
            	break;
            case R.id.article_nav:
            	// Tapping the title scrolls the whole page back to the top.
            	frame.smoothScrollTo(0, 0);
            	break;
            default:
            break;
        }
    }
    
    /**
     * Uses footerView, which is only created in initData, so calls are valid only once the list
     * exists. Action 0 shows the no-more hint, 1 shows the more hint and clears loadingMore, 2
     * shows the spinner, and other values change nothing.
     */
    public void completeLoad(int action) {
    	TextView hint = (TextView)footerView.findViewById(R.id.loadmore_text);
        ProgressBar spinner = (ProgressBar)footerView.findViewById(R.id.loadmore_spinner);

        switch (action) {
        case 0:
            spinner.setVisibility(View.GONE);
            hint.setText(getResources().getString(R.string.text_nomore));
            break;
        case 1:
            spinner.setVisibility(View.GONE);
            hint.setText(getResources().getString(R.string.text_more));
            loadingMore = false;
            break;
        case 2:
            spinner.setVisibility(View.VISIBLE);
            hint.setText("");
        }
    }
    
    protected void popwinComment(View v, final Comment data) {
        // The popup is created once, at 225 by 25 dp, not focusable and dismissed on outside
        // touch; later calls reuse it.
        if (popwinComment == null) {
            View view = getLayoutInflater()
                    .inflate(R.layout.popwin_forum_comment, null);
            popwinComment = new PopupWindow(view, dp2px(225), dp2px(25));
            popwinComment.setFocusable(false);
            popwinComment.setOutsideTouchable(true);
            // PopupWindow needs a background drawable for outside touches to dismiss it on older
            // Android versions.
            popwinComment.setBackgroundDrawable(new ColorDrawable());
            popwinComment.setAnimationStyle(R.style.PopwinAnim);
        }

        TextView reportBtn = (TextView)popwinComment.getContentView().findViewById(R.id.popwin_comment_report);
        // Listeners are set again on every call, so they act on the comment passed this time, not
        // an earlier one.
        reportBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	
            	dataArticle.actionReport(data.getId(), "comment");
            	
            	popwinComment.dismiss();
            }
        });
        TextView replyBtn = (TextView)popwinComment.getContentView().findViewById(R.id.popwin_comment_reply);
        replyBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	
            	popwinComment.dismiss();
            	
            	ReplyActivity.openActivity(ArticleActivity.this, data.getId(), "", data.getItemId(), data.getItemClass());
            }
        });

        TextView deleteBtn = (TextView)popwinComment.getContentView().findViewById(R.id.popwin_comment_delete);

        // The popup is narrowed to 150 dp when the user is not a moderator (isBms) and is not the
        // comment's author. Otherwise it keeps 225 dp and the delete handler is attached.
        if(!UserInfo.shared().forum.isBms && (UserInfo.shared().user == null || !UserInfo.shared().user.userId.equals(data.getUserId()))) {
            popwinComment.setWidth(dp2px(150));
        }else {
            popwinComment.setWidth(dp2px(225));
            deleteBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String source = "";
                    // A moderator deletes with source "bms"; the comment author deletes with "lz".
                    if(UserInfo.shared().forum.isBms) {
                        source = "bms";
                    }else {
                        source = "lz";
                    }
                    dataArticle.commentDelete(data.getId(), source);

                    // The comment is removed from the local list right after the request is sent,
                    // without waiting for its result.
                    dataArticle.commentList.remove(data);
                    commentAdapter.notifyDataSetChanged();

                    popwinComment.dismiss();
                }
            });
        }

        // A y offset of minus (anchor height + 3 dp) puts the popup's top 3 dp above the anchor's
        // top, so it covers the row instead of hanging below it.
        popwinComment.showAsDropDown(v, 0, -v.getHeight()-dp2px(3));
    }
    
    private void dialogJump(){
    	// Does nothing when pc is 0 or less.
    	if(dataArticle.pc <= 0) {
    		return;
    	}
    	
    	final AlertDialog confirm = new AlertDialog.Builder(this).create();
        confirm.show();
        
        Window dialogWindow = confirm.getWindow();
        dialogWindow.setContentView(R.layout.dialog_confirm_picker);
        // A transparent background lets the layout's own shape show instead of the dialog frame.
        dialogWindow.setBackgroundDrawable(new ColorDrawable(0));
        // Clearing FLAG_ALT_FOCUSABLE_IM lets the soft keyboard open for the EditText placed in an
        // AlertDialog.
        dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        TextView title = (TextView)dialogWindow.findViewById(R.id.confirm_info);
        TextView cancel = (TextView)dialogWindow.findViewById(R.id.dialog_cancel);
        TextView ok = (TextView)dialogWindow.findViewById(R.id.dialog_ok);
        title.setText(getResources().getString(R.string.text_page_jump_title));
        final EditText text = (EditText)dialogWindow.findViewById(R.id.dialog_text);
        StringScrollPicker picker = (StringScrollPicker)dialogWindow.findViewById(R.id.dialog_picker);
        picker.setVisibility(View.GONE);
        text.setVisibility(View.VISIBLE);
        // The shared confirm-picker layout is reused, with the picker hidden and the text field
        // shown, and tc as its hint.
        text.setHint(dataArticle.tc);

        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	confirm.dismiss();
            }
        });
        
        ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	dataArticle.pn = 1;
            	// The typed text becomes floor as is; empty input clears floor the same way a tab
            	// change does.
            	dataArticle.floor = text.getText().toString();
                dataArticle.loadData();
                
                confirm.dismiss();
            }
        });
    }
    
    private void shareText(){
        Intent intent=new Intent(Intent.ACTION_SEND);
        Article data = dataArticle.article;

        if(data.getCoverUrl().equals("")) {
            intent.setType("text/plain");
        }else {
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(data.getCoverUrl()));
        }

        intent.putExtra(Intent.EXTRA_SUBJECT, data.getTitle());
        // The shared text is a fixed web address followed by the article id and item class.
        intent.putExtra(Intent.EXTRA_TEXT,
            "http://wiki.example/app/html/" +
            data.getId() + "?classes=" + dataArticle.itemClass);

        startActivity(Intent.createChooser(intent, getResources().getString(R.string.text_share)));
    }
    
    public void doUpload(String id) {
    	// Only the first filled slot is uploaded per call, with slot numbers "1" to "4". Its
    	// bitmap is cleared and its preview hidden, so the next call moves on to the following
    	// slot.
    	if(editorComment.bitmapA != null) {
    		dataArticle.uploadPhoto(id, editorComment.bitmapA, "1");
    		
    		editorComment.bitmapA = null;
    		editorComment.photoViewA.setImageDrawable(null);
    		editorComment.photoViewA.setVisibility(View.GONE);
    	} else if(editorComment.bitmapB != null) {
    		dataArticle.uploadPhoto(id, editorComment.bitmapB, "2");
    		
    		editorComment.bitmapB = null;
    		editorComment.photoViewB.setImageDrawable(null);
    		editorComment.photoViewB.setVisibility(View.GONE);
    	} else if(editorComment.bitmapC != null) {
    		dataArticle.uploadPhoto(id, editorComment.bitmapC, "3");
    		
    		editorComment.bitmapC = null;
    		editorComment.photoViewC.setImageDrawable(null);
    		editorComment.photoViewC.setVisibility(View.GONE);
    	} else if(editorComment.bitmapD != null) {
    		dataArticle.uploadPhoto(id, editorComment.bitmapD, "4");
    		
    		editorComment.bitmapD = null;
    		editorComment.photoViewD.setImageDrawable(null);
    		editorComment.photoViewD.setVisibility(View.GONE);
    	}
    }

    @Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 如果拍照完成
        if (resultCode == RESULT_CANCELED)
            return;
        
        // 10: photo taken with the camera
        if (requestCode == 10) {
	        File temp = null;
	        // The camera result is read from a fixed temp file: under FGOwiki/temp on external
	        // storage when it is mounted, otherwise in the app's files directory.
	        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {  
	            temp = new File(Environment.getExternalStorageDirectory()  
	                    + File.separator + "FGOwiki" + File.separator + "temp" + File.separator + PhotoUtils.filename);  
	        } else {  
	            temp = new File(getFilesDir() + File.separator + PhotoUtils.filename);  
	        }
	        
	        // A null from compressBase64 adds nothing. Otherwise the same URL_SAFE base64 string
	        // is decoded into a preview bitmap, and both are passed to the editor.
	        String base64 = PhotoUtils.compressBase64(temp.getPath());
	        if(base64 != null) {
		        byte[] imageffer = Base64.decode(base64, Base64.URL_SAFE);  
		        Bitmap bm = BitmapFactory.decodeByteArray(imageffer, 0, imageffer.length);
		        
	            BitmapDrawable bd = new BitmapDrawable(getResources(), bm);
	            
	            editorComment.setPhoto(base64, bd);
	        }
        }
        
        // The null check comes after the camera branch, since that branch reads a file rather than
        // the intent, while the gallery branch needs data.getData().
        if(data == null)
            return; 
        
        // 30: photo picked from the gallery
        if (requestCode == 30) {
			File temp = PhotoUtils.getFileByUri(ArticleActivity.this, data.getData());
	        String base64 = PhotoUtils.compressBase64(temp.getPath());
	        if(base64 != null) {
		        byte[] imageffer = Base64.decode(base64, Base64.URL_SAFE);  
		        Bitmap bm = BitmapFactory.decodeByteArray(imageffer, 0, imageffer.length);
		        
	            BitmapDrawable bd = new BitmapDrawable(getResources(), bm);
	            
	            editorComment.setPhoto(base64, bd);
	        }
        }
        
        super.onActivityResult(requestCode, resultCode, data);  
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        // The exit animation is set after super.finish() and pairs with the fade_in and hold
        // transition set in onCreate.
        overridePendingTransition(R.anim.hold, R.anim.fade_out);
    }

    /**
     * Puts the classes, id and cover extras on the intent; init reads classes and id from it.
     */
    public static void openActivity(Context context, String classes, String id, String cover) {
        Intent starter = new Intent(context, ArticleActivity.class);
        starter.putExtra("classes",classes);
        starter.putExtra("id", id);
        starter.putExtra("cover", cover);

        context.startActivity(starter);
    }
}
