/*
 * Drives a forum screen: a header with the forum's details, pinned threads added as list headers,
 * category tabs, and a paged post list with a sponsored ad added at its end. doInit creates a
 * DataForum and registers one OnFinishListener. Every load result comes back through that
 * listener: a type 12 result fills the header, pinned threads and tabs, and a type 11 result
 * builds or refreshes the list. The sort, tab, search and refresh controls change query fields on
 * dataForum, reset pn, and call loadData. The onLoading flag links each reload to its overlay
 * handling, and popup menus edit the same dataForum.postList the adapter shows.
 */
package com.cyririo.fgo.fgowiki.fragment;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.google.android.material.tabs.TabLayout;
import com.cyririo.fgo.fgowiki.Constants;
import com.cyririo.fgo.fgowiki.R;
import com.cyririo.fgo.fgowiki.activity.AdminActivity;
import com.cyririo.fgo.fgowiki.activity.CastActivity;
import com.cyririo.fgo.fgowiki.activity.CheckinActivity;
import com.cyririo.fgo.fgowiki.activity.LoginActivity;
import com.cyririo.fgo.fgowiki.activity.MainActivity;
import com.cyririo.fgo.fgowiki.activity.PhotoActivity;
import com.cyririo.fgo.fgowiki.activity.ThreadActivity;
import com.cyririo.fgo.fgowiki.activity.UserInfoActivity;
import com.cyririo.fgo.fgowiki.adapter.PostAdapter;
import com.cyririo.fgo.fgowiki.bean.Post;
import com.cyririo.fgo.fgowiki.bean.PostBean;
import com.cyririo.fgo.fgowiki.bean.TabNav;
import com.cyririo.fgo.fgowiki.data.Advertisement;
import com.cyririo.fgo.fgowiki.data.DataForum;
import com.cyririo.fgo.fgowiki.data.UserInfo;
import com.cyririo.fgo.fgowiki.utils.TTAdManagerHolder;
import com.cyririo.fgo.fgowiki.utils.Utils;
import com.cyririo.fgo.fgowiki.widget.CustomDialog;
import com.cyririo.fgo.fgowiki.widget.RefreshListView;
import com.cyririo.fgo.fgowiki.widget.ScrollPickerView;
import com.cyririo.fgo.fgowiki.widget.StringScrollPicker;
import com.cyririo.fgo.fgowiki.widget.UrlImageView;
import com.cyririo.fgo.fgowiki.widget.lnr.LnrListener;
import com.cyririo.fgo.fgowiki.widget.lnr.LnrManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class FragmentForum extends BaseFragment {

    private View view;
    private DataForum dataForum;
    /**
     * lnrManager covers the whole fragment for the first load and its retry screen; listLoading
     * covers only the thread list container and is used for reloads.
     */
    private LnrManager lnrManager, listLoading;
    /**
     * lvInited turns true only at the end of initData, once the adapter exists. onLoading is set
     * before a sort, tab or search reload so the next list result scrolls to the top and swaps the
     * list overlay back to content.
     */
    private boolean lvInited = false, onLoading = false;
    private TabLayout tabNavs;
    private RefreshListView listView;
    /**
     * Header views made for pinned threads are kept here so initTops can remove exactly these
     * before adding a new set.
     */
    private List<View> topViews;
    private PostAdapter postAdapter;
    /**
     * Each popup is built on first use and then reused; its button listeners are rebound on every
     * show so they act on the post that was tapped.
     */
    private PopupWindow popwinAdmin, popwinUser, popwinThread;
    /**
     * Records whether the list last reported onShow or onHide.
     */
    private boolean isTitleOpen = true;
    /**
     * Created on the fragment's thread; used to delay revealing the content by 500 ms after the
     * forum data finishes.
     */
    private Handler mHandler = new Handler();
    private TextView forumSorts, forumDesc, forumPosts, forumToday, forumTitle, forumCast, forumCheckin;
    private UrlImageView forumLogo;
    private RelativeLayout forumTitleContainer, threadsContainer;
    /**
     * Measured in onFinished, with dp fallbacks when the views are not laid out yet; dialogGuide
     * uses them to place the guide over the header.
     */
    private int navHeight, titleHeight;
    private TTAdNative mTTAdNative;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // bind() runs here, before onViewCreated, because onViewCreated needs threadsContainer,
        // which bind looks up.
        view = inflater.inflate(R.layout.fragment_forum, container, false);
        bind();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The root overlay starts in the loading state; its retry view gets its button wired by
        // setRetryEvent.
        lnrManager = LnrManager.generate((RelativeLayout) view.findViewById(R.id.fragment_forum), new LnrListener() {
            @Override
            public void setRetryEvent(View retryView) {
                FragmentForum.this.setRetryEvent(retryView);
            }
        });
        lnrManager.showLoading();
        // The list overlay has no retry action and starts showing content, so it only covers the
        // list while a reload is in flight.
        listLoading = LnrManager.generate(threadsContainer, new LnrListener() {
            @Override
            public void setRetryEvent(View retryView) {

            }
        });
        listLoading.showContent();
    }

    /**
     * Retry restarts the whole load with dataForum.init() and shows the loading overlay again; it
     * relies on init() having already created dataForum.
     */
    public void setRetryEvent(View retryView) {
        retryView.findViewById(R.id.id_btn_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dataForum.init();
                lnrManager.showLoading();
            }
        });
    }

    /**
     * init() creates the data layer and starts loading; doSearch() then registers the search
     * listener with the host activity.
     */
    @Override
    public void doInit() {
        init();
        doSearch();
    }

    public void bind() {
        topViews = new ArrayList<View>();
        forumTitleContainer = (RelativeLayout) view.findViewById(R.id.forum_title_container);
        threadsContainer = (RelativeLayout) view.findViewById(R.id.listthread_container);
        tabNavs = (TabLayout) view.findViewById(R.id.tab_forum_cates);
        listView = (RefreshListView) view.findViewById(R.id.listview_threads);
        forumLogo = (UrlImageView) view.findViewById(R.id.forum_logo);
        forumTitle = (TextView) view.findViewById(R.id.forum_title);
        forumPosts = (TextView) view.findViewById(R.id.forum_posts);
        forumToday = (TextView) view.findViewById(R.id.forum_today);
        forumDesc = (TextView) view.findViewById(R.id.forum_desc);
        forumCheckin = (TextView) view.findViewById(R.id.forum_checkin);
        forumSorts = (TextView) view.findViewById(R.id.forum_sorts);
        forumCast = (TextView) view.findViewById(R.id.forum_cast);
        forumCast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CastActivity.openActivity(getContext());
            }
        });
        forumSorts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sort toggles between "" and "add". From "" the label becomes the add-time
                // text and sort becomes "add"; from "add" it returns to "". Each change reloads
                // page 1 with the overlay shown.
                if (dataForum.sort.equals("")) {
                    forumSorts.setText(getResources().getString(R.string.text_add_time));
                    onLoading = true;
                    listLoading.showLoading();
                    dataForum.sort = "add";
                    dataForum.pn = 1;
                    dataForum.loadData();
                } else {
                    forumSorts.setText(getResources().getString(R.string.text_comment_time));
                    onLoading = true;
                    listLoading.showLoading();
                    dataForum.sort = "";
                    dataForum.pn = 1;
                    dataForum.loadData();
                }
            }
        });
        // The check-in click is only attached if a user is logged in when bind runs; logging in
        // later does not attach it.
        if (UserInfo.shared().user != null) {
            forumCheckin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckinActivity.openActivity(getContext());
                }
            });
        }
        // Created once here so each later loadListAd call can reuse it.
        mTTAdNative = TTAdManagerHolder.get().createAdNative(getContext());
    }

    /**
     * Asks for up to three express ads. An error is only logged, and a null or empty result is
     * ignored. Otherwise one ad is rendered and added through bindAdListener.
     */
    private void loadListAd() {
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId("YOUR_AD_CODE_ID")
                .setSupportDeepLink(true)
                .setImageAcceptedSize(Utils.dip2px(108), Utils.dip2px(68))
                .setExpressViewAcceptedSize(Utils.px2dip(Utils.getScreenWidth()),0)
                .setAdCount(3)
                .build();
        mTTAdNative.loadNativeExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                Log.e("TTad", "loadNativeExpressAd onError code=" + code + " msg=" + message);
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                if (ads != null && ads.size() != 0) {
                    Log.e("TTad", "loadNativeExpressAd onNativeExpressAdLoad =" + ads.size());
                    bindAdListener(ads);
                }
            }
        });
    }

    /**
     * Picks one of the loaded ads at random, then renders it. The listener is set before render()
     * so the render result reaches onRenderSuccess.
     */
    private void bindAdListener(List<TTNativeExpressAd> ads) {
        Random random = new Random();
        TTNativeExpressAd ad = ads.get(random.nextInt(ads.size()));
        ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
            @Override
            public void onAdClicked(View view, int type) {
                Log.e("TTad", "onAdClicked");
            }

            @Override
            public void onAdShow(View view, int type) {
                Log.e("TTad", "onAdShow");
            }

            @Override
            public void onRenderFail(View view, String msg, int code) {
                Log.e("TTad", "onRenderFail");
            }

            @Override
            public void onRenderSuccess(View view, float width, float height) {
                // adIndex is the current item count, so the ad goes at the end. With 20 posts and
                // a normal last item, the ad is inserted at index 20 and the count becomes 21. An
                // empty list gives adIndex 0 and nothing is added.
                int adIndex = postAdapter.getCount();
                Log.e("TTad", "onRenderSuccess adIndex="+adIndex + " postAdapter.getCount()="+postAdapter.getCount());
                // Append the ad at the end unless the last item is already an ad
                if (adIndex <= 0 || adIndex > postAdapter.getCount() ||
                        (postAdapter.getItem(adIndex - 1) != null && postAdapter.getItem(adIndex - 1).getIsTTAd()) ||
                        (postAdapter.getItem(adIndex - 1) != null && postAdapter.getItem(adIndex - 1).getPost() != null && postAdapter.getItem(adIndex - 1).getPost().isAdv())) {
                    return;
                }
                Log.e("TTad", "onRenderSuccess add");
                PostBean adPost = new PostBean();
                adPost.setIsTTAd(true);
                adPost.setAd(ad);
                // The ad bean is put into the adapter's data list and the list is redrawn; clicks
                // on it are ignored by the item click listener.
                postAdapter.getData().add(adIndex , adPost);
                postAdapter.notifyDataSetChanged();
            }
        });
        ad.render();
    }

    /**
     * Builds a fresh DataForum and routes all of its results through this listener before starting
     * the first load with init().
     */
    public void init() {
        dataForum = new DataForum();
        dataForum.setOnFinishListener(new DataForum.OnFinishListener() {
            @Override
            public void onSuccess(int type, int count) {
                switch (type) {
                    case 11:
                        // The lvInited value is captured before initData() sets it to true. The
                        // page that creates the adapter therefore never requests an ad; only later
                        // list results can.
                        boolean isAddAd = lvInited;
                        if (!lvInited) {
                            initData();
                        } else {
                            postAdapter.notifyDataSetChanged();
                        }
                        // A count of 0 clears the list's finished state and, after the first page,
                        // requests an ad. A count of 1 shows the empty overlay and clears
                        // onLoading, so the block below does not replace it with content. A count
                        // of 2 marks the list as finished.
                        switch (count) {
                            case 0:
                                listView.clearFinish();
                                if (isAddAd) {
                                    loadListAd();
                                }
                                break;
                            case 1:
                                onLoading = false;
                                listLoading.showEmpty();
                                break;
                            case 2:
                                listView.setFinish();
                                break;
                        }
                        // After a sort, tab or search reload, the list jumps to the top and the
                        // overlay is removed. completeRefresh then ends any pull-to-refresh or
                        // load-more state in every case.
                        if (onLoading) {
                            onLoading = false;
                            listView.setSelection(0);
                            listLoading.showContent();
                        }
                        listView.completeRefresh();
                        break;
                    case 12:
                        initForum();
                        initTops();
                        initTabs();
                        break;
                }
            }

            @Override
            public void onFailed(int type, String code, String info) {
                // Before the list exists, a failure shows the full-screen retry. Afterwards it
                // only ends the refresh and shows a toast. Type 0 replaces the message with the
                // generic HTTP error text, and a pending reload shows the empty overlay.
                if (!lvInited) {
                    lnrManager.showRetry();
                } else {
                    if (type == 0) {
                        info = getResources().getString(R.string.text_http_error);
                    }
                    if (onLoading) {
                        listLoading.showEmpty();
                    }
                    listView.completeRefresh();
                    makeToast(info);
                }
            }

            @Override
            public void onFinished() {
                // titleHeight is the header container's height minus the tab bar's height; for
                // example 300 px minus 100 px gives 200. A zero value falls back to 35 dp for the
                // tabs or 115 dp for the title.
                navHeight = tabNavs.getHeight();
                titleHeight = forumTitleContainer.getHeight() - navHeight;
                navHeight = navHeight == 0 ? dp2px(35) : navHeight;
                titleHeight = titleHeight == 0 ? dp2px(115) : titleHeight;
                // After 500 ms the content is revealed, pn is reset to 1 and dataForum.init() is
                // called again; the first-run guide is also shown if Constants.firstTime is set.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        lnrManager.showContent();
                        dataForum.pn = 1;
                        dataForum.init();
                        if (Constants.firstTime) {
                            dialogGuide();
                        }
                    }
                }, 500);
            }
        });
        dataForum.init();
    }

    /**
     * Fills the header from dataForum.forum; the check-in count comes from the UserInfo singleton,
     * formatted into a string resource.
     */
    public void initForum() {
        String resCheckinNums = getResources().getString(R.string.text_checkin_nums);
        forumCheckin.setText(String.format(resCheckinNums, UserInfo.shared().checkin));
        forumLogo.setTag(dataForum.forum.logo);
        forumLogo.setImageURL(dataForum.forum.logo, "cover");
        forumTitle.setText(dataForum.forum.title);
        forumPosts.setText(dataForum.forum.postNums);
        forumToday.setText(dataForum.forum.newNums);
        forumDesc.setText(dataForum.forum.description);
    }

    /**
     * Rebuilds every tab from dataForum.tabs. The local list named tabNavs hides the field, so the
     * TabLayout is reached as this.tabNavs.
     */
    private void initTabs() {
        tabNavs.removeAllTabs();
        tabNavs.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabNavs.setSelectedTabIndicatorColor(getResources().getColor(R.color.holoBlue));
        tabNavs.setSelectedTabIndicatorHeight(8);

        List<TabNav> tabNavs = dataForum.tabs;
        for (int i = 0; i < tabNavs.size(); i++) {
            // Inflated against the TabLayout for its layout params but not attached; addTab
            // attaches it through the custom view.
            TextView tabView = (TextView) LayoutInflater.from(view.getContext()).inflate(R.layout.tabview_navs, this.tabNavs, false);
            // Only the first tab starts with the highlighted text colour; clicks change the
            // selection but not the text colours.
            if (i == 0) {
                tabView.setTextColor(getResources().getColor(R.color.textBlue));
            }
            TabNav nav = tabNavs.get(i);
            // The index stored on each TabNav becomes the classic filter on click; for example,
            // the third tab sends classic "2" and reloads page 1.
            nav.setPosition(i);
            tabView.setText(nav.getTitle());
            tabView.setTag(nav);
            tabView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TabNav nav = (TabNav) v.getTag();
                    FragmentForum.this.tabNavs.getTabAt(nav.getPosition()).select();
                    onLoading = true;
                    listLoading.showLoading();
                    dataForum.pn = 1;
                    dataForum.classic = nav.getPosition() + "";
                    dataForum.loadData();
                }
            });
            this.tabNavs.addTab(this.tabNavs.newTab().setCustomView(tabView));
        }
    }

    /**
     * Removes the previous pinned headers before adding new ones, so a repeat forum load does not
     * stack duplicates. Each header stores its Post as the tag for its click.
     */
    private void initTops() {
        for (int i = 0; i < topViews.size(); i++) {
            listView.removeHeaderView(topViews.get(i));
        }
        topViews.clear();
        List<Post> tops = dataForum.topsList;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < tops.size(); i++) {
            Post top = tops.get(i);
            View topView = inflater.inflate(R.layout.listview_threads_tops, null);
            TextView topTitle = (TextView) topView.findViewById(R.id.thread_title_top);
            topTitle.setText(top.getTitle());
            topView.setTag(top);
            topView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Post top = (Post) view.getTag();
                    ThreadActivity.openActivity(getContext(), top.getId(), top.getTitle());
                }
            });
            listView.addHeaderView(topView);
            topViews.add(topView);
        }
    }

    /**
     * Requires the host activity to be MainActivity. A search with "fcat" filters by category and
     * clears the keyword; otherwise the category is cleared and wd takes configs.get("wd"), which
     * is null when that key is absent.
     */
    private void doSearch() {
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.setOnForumSearchListener(new MainActivity.OnSearchListener() {
            @Override
            public void onSearch(Map<String, String> configs) {
                onLoading = true;
                listLoading.showLoading();
                if (configs.get("fcat") != null) {
                    dataForum.fcat = configs.get("fcat");
                    dataForum.wd = "";
                } else {
                    dataForum.fcat = "";
                    dataForum.wd = configs.get("wd");
                }
                dataForum.pn = 1;
                dataForum.loadData();
            }

            @Override
            public void onButtonClick(View v) {
                return;
            }
        });
    }

    /**
     * Creates the adapter over dataForum.postList and wires the click, refresh and scroll
     * listeners. The code passed to onViewClick selects the action: images, profile, menu, like,
     * dislike or open thread.
     */
    private void initData() {
        postAdapter = new PostAdapter(dataForum.postList, view.getContext());
        postAdapter.setOnViewClickListener(new PostAdapter.OnViewClickListener() {
            @Override
            public void onViewClick(View view, int position, int code) {
                // position indexes dataForum.postList directly; beans with no Post, such as
                // inserted ads, are ignored.
                Post post = dataForum.postList.get(position).getPost();
                if (post == null) {
                    return;
                }
                List<String> allImgs = null;
                String img0;
                TextView textView;
                Drawable drawable;
                switch (code) {
                    case 1:
                        // If the first image id is "0" or empty, only the large URLs are passed,
                        // with mode "none". Otherwise the original and id lists are appended after
                        // the large ones, so three images give nine entries, passed with mode
                        // "all".
                        img0 = post.getImg(0, "id");
                        allImgs = post.getImgs("large");
                        if (img0.equals("0") || img0.isEmpty()) {
                            PhotoActivity.openActivity(getContext(), allImgs.toArray(new String[allImgs.size()]), "none");
                        } else {
                            allImgs.addAll(post.getImgs("original"));
                            allImgs.addAll(post.getImgs("id"));
                            PhotoActivity.openActivity(getContext(), allImgs.toArray(new String[allImgs.size()]), "all");
                        }
                        break;
                    case 2:
                        UserInfoActivity.openActivity(getContext(), post.getUserId());
                        break;
                    case 3:
                        // A board manager gets the admin menu, the post's own author gets the
                        // delete menu, and everyone else gets the block menu.
                        if (UserInfo.shared().forum.isBms) {
                            FragmentForum.this.popwinAdmin(view, post);
                        } else if (UserInfo.shared().user != null && UserInfo.shared().user.userId.equals(post.getUserId())) {
                            FragmentForum.this.popwinUser(view, post);
                        } else {
                            FragmentForum.this.popwinThread(view, post);
                        }
                        break;
                    case 4:
                        // The icon and selected state are toggled locally first. The request is
                        // then sent with "up" either way, whether the like was turned on or off.
                        textView = (TextView) view;
                        if (textView.isSelected()) {
                            drawable = FragmentForum.this.getResources().getDrawable(R.drawable.ic_icon_thumbup);
                            textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                            textView.setSelected(false);
                        } else {
                            drawable = FragmentForum.this.getResources().getDrawable(R.drawable.ic_icon_thumbup_on);
                            if (Constants.nightMode) {
                                // In night mode the active icon is drawn at alpha 120 of 255,
                                // dimming it.
                                drawable.setAlpha(120);
                            }
                            textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                            textView.setSelected(true);
                        }
                        dataForum.like(post.getId(), "post", "up");
                        break;
                    case 5:
                        // This mirrors the like case for dislike; the request is sent with "down"
                        // whichever way the state toggled.
                        textView = (TextView) view;
                        if (textView.isSelected()) {
                            drawable = FragmentForum.this.getResources().getDrawable(R.drawable.ic_icon_thumbdown);
                            textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                            textView.setSelected(false);
                        } else {
                            drawable = FragmentForum.this.getResources().getDrawable(R.drawable.ic_icon_thumbdown_on);
                            if (Constants.nightMode) {
                                drawable.setAlpha(120);
                            }
                            textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                            textView.setSelected(true);
                        }
                        dataForum.like(post.getId(), "post", "down");
                        break;
                    case 6:
                        ThreadActivity.openActivity(getContext(), post.getId(), post.getTitle());
                        break;
                }
            }
        });
        listView.setAdapter(postAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition counts the pinned header views, so the position maps to the
                // right bean. Sponsored ad beans do nothing on click, and in-house ad posts show
                // their intro as a toast.
                PostBean postBean = (PostBean) listView.getItemAtPosition(position);
                if(postBean.getIsTTAd()){
                    return;
                }
                Post post = postBean.getPost();
                if (post.isAdv()) {
                    Advertisement advertisement = Advertisement.shared();
                    Advertisement.Adv adv = advertisement.get(post.advId());
                    makeToast(adv.intro);
                } else {
                    ThreadActivity.openActivity(getContext(), post.getId(), post.getTitle());
                }
            }
        });
        listView.setOnRefreshListener(new RefreshListView.OnRefreshListener() {
            @Override
            public void onPullRefresh() {
                // A pull refresh resets to page 1, while load-more calls loadData with pn
                // unchanged.
                dataForum.pn = 1;
                dataForum.loadData();
            }

            @Override
            public void onLoadingMore() {
                dataForum.loadData();
            }

            @Override
            public void onScrolled(boolean isScrolling, int start, int end) {
                // While the list scrolls the adapter is told so; once it stops, pictures are
                // updated for every visible row from start to end inclusive.
                postAdapter.setScroll(isScrolling);
                if (!isScrolling) {
                    for (int i = start; i <= end; i++) {
                        postAdapter.updateItemPics(listView, i);
                    }
                }
            }

            @Override
            public void onShow() {
                if (!isTitleOpen) {
                    isTitleOpen = true;
                }
            }

            @Override
            public void onHide() {
                if (isTitleOpen) {
                    isTitleOpen = false;
                }
            }
        });
        // Set last, so later list results call notifyDataSetChanged instead of building a second
        // adapter.
        lvInited = true;
    }

    /**
     * The popup is not focusable but is outside-touchable, with a background drawable so touches
     * outside can dismiss it. Delete sends the request, drops the post locally and redraws the
     * list.
     */
    protected void popwinUser(final View view, final Post item) {
        if (popwinUser == null) {
            View popView = getLayoutInflater().inflate(R.layout.popwin_forum_user, null);
            popwinUser = new PopupWindow(popView, dp2px(75), dp2px(25));
            popwinUser.setFocusable(false);
            popwinUser.setOutsideTouchable(true);
            popwinUser.setBackgroundDrawable(new ColorDrawable());
            popwinUser.setAnimationStyle(R.style.PopwinAnim);
        }
        TextView deleteBtn = (TextView) popwinUser.getContentView().findViewById(R.id.popwin_thread_delete);
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dataForum.delete(item.getId());
                removePost(item);
                postAdapter.notifyDataSetChanged();
                popwinUser.dismiss();
            }
        });
        // The y offset of minus the anchor height minus 3 dp lifts the popup so it sits over the
        // anchor instead of below it.
        popwinUser.showAsDropDown(view, 0, -view.getHeight() - dp2px(3));
    }

    /**
     * The manage and pin buttons leave the popup open. Delete goes through dialogDelete, which
     * dismisses this popup after confirmation.
     */
    protected void popwinAdmin(final View view, final Post item) {
        if (popwinAdmin == null) {
            View popView = getLayoutInflater().inflate(R.layout.popwin_forum_admin, null);
            popwinAdmin = new PopupWindow(popView, dp2px(225), dp2px(25));
            popwinAdmin.setFocusable(false);
            popwinAdmin.setOutsideTouchable(true);
            popwinAdmin.setBackgroundDrawable(new ColorDrawable());
            popwinAdmin.setAnimationStyle(R.style.PopwinAnim);
        }
        TextView manageBtn = (TextView) popwinAdmin.getContentView().findViewById(R.id.popwin_thread_manage);
        manageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdminActivity.openActivity(getContext(), item.getUserId(), item.getId());
            }
        });
        TextView topBtn = (TextView) popwinAdmin.getContentView().findViewById(R.id.popwin_thread_totop);
        topBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentForum.this.dialogTop(item.getId());
            }
        });
        TextView deleteBtn = (TextView) popwinAdmin.getContentView().findViewById(R.id.popwin_thread_delete);
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentForum.this.dialogDelete(item);
            }
        });
        popwinAdmin.showAsDropDown(view, 0, -view.getHeight() - dp2px(3));
    }

    /**
     * Blocking needs a logged-in user; otherwise the login screen opens. A blocked thread is
     * stored, saved with setConfs and removed from the list. A blocked user is stored and saved,
     * but the list is left unchanged.
     */
    protected void popwinThread(final View view, final Post item) {
        if (popwinThread == null) {
            View popView = getLayoutInflater().inflate(R.layout.popwin_forum_thread, null);
            popwinThread = new PopupWindow(popView, dp2px(150), dp2px(25));
            popwinThread.setFocusable(false);
            popwinThread.setOutsideTouchable(true);
            popwinThread.setBackgroundDrawable(new ColorDrawable());
            popwinThread.setAnimationStyle(R.style.PopwinAnim);
        }
        TextView blockThreadBtn = (TextView) popwinThread.getContentView().findViewById(R.id.popwin_thread_block);
        blockThreadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UserInfo.shared().user == null) {
                    LoginActivity.openActivity(getContext());
                } else {
                    UserInfo.shared().blockThreads.put(item.getId(),
                            UserInfo.shared().new Confs("block_thread", item.getId(), item.getTitle()));
                    UserInfo.shared().setConfs("block_thread", item.getId(), item.getTitle(), "0");
                    removePost(item);
                    postAdapter.notifyDataSetChanged();
                    popwinThread.dismiss();
                }
            }
        });
        TextView blockUserBtn = (TextView) popwinThread.getContentView().findViewById(R.id.popwin_user_block);
        blockUserBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UserInfo.shared().user == null) {
                    LoginActivity.openActivity(getContext());
                } else {
                    UserInfo.shared().blockUsers.put(item.getUserId(),
                            UserInfo.shared().new Confs("block_user", item.getUserId(), item.getNickname()));
                    UserInfo.shared().setConfs("block_user", item.getUserId(), item.getNickname(), "0");
                    makeToast(getResources().getString(R.string.text_action_success));
                    popwinThread.dismiss();
                }
            }
        });
        popwinThread.showAsDropDown(view, 0, -view.getHeight() - dp2px(3));
    }

    /**
     * Shows a confirmation dialog with a three-reason picker. Only the third reason reveals the
     * text field. The dialog is shown before its window content is replaced, and
     * FLAG_ALT_FOCUSABLE_IM is cleared so the text field can raise the soft keyboard.
     */
    private void dialogDelete(final Post item) {
        final AlertDialog setRatingDig = new AlertDialog.Builder(getContext()).create();
        setRatingDig.show();
        Window window = setRatingDig.getWindow();
        window.setContentView(R.layout.dialog_confirm_picker);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        final TextView confirmInfo = (TextView) window.findViewById(R.id.confirm_info);
        final TextView cancelDialog = (TextView) window.findViewById(R.id.dialog_cancel);
        final TextView sureDialog = (TextView) window.findViewById(R.id.dialog_ok);
        confirmInfo.setText(getResources().getString(R.string.text_thread_delete_title));
        final EditText reson = (EditText) window.findViewById(R.id.dialog_text);

        final StringScrollPicker picker = (StringScrollPicker) window.findViewById(R.id.dialog_picker);
        List<String> typeList = new ArrayList<>(Arrays.asList(
                getResources().getString(R.string.text_thread_delete_opa),
                getResources().getString(R.string.text_thread_delete_opb),
                getResources().getString(R.string.text_thread_delete_opc)
        ));
        picker.setData(typeList);
        picker.setOnSelectedListener(new ScrollPickerView.OnSelectedListener() {
            @Override
            public void onSelected(ScrollPickerView scrollPickerView, int position) {
                switch (position) {
                    case 2:
                        reson.setVisibility(View.VISIBLE);
                        break;
                    default:
                        reson.setVisibility(View.GONE);
                        break;
                }
            }
        });
        cancelDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRatingDig.dismiss();
            }
        });
        sureDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reason index 0 sends an empty string, index 1 sends the second option's text,
                // and index 2 sends whatever was typed.
                int select = picker.getSelectedPosition();
                String select_reson = "";
                switch (select) {
                    case 0:
                        break;
                    case 1:
                        select_reson = getResources().getString(R.string.text_thread_delete_opb);
                        break;
                    case 2:
                        select_reson = reson.getText().toString();
                        break;
                }
                dataForum.threadDel(item.getId(), select_reson);
                removePost(item);
                postAdapter.notifyDataSetChanged();
                // This dialog is only opened from the admin popup, so popwinAdmin has already been
                // created when this runs.
                popwinAdmin.dismiss();
                setRatingDig.dismiss();
            }
        });
    }

    /**
     * Pins the thread after confirmation; the list and pinned headers are not reloaded here.
     */
    private void dialogTop(final String threadId) {
        final AlertDialog setRatingDig = new AlertDialog.Builder(getContext()).create();
        setRatingDig.show();
        Window window = setRatingDig.getWindow();
        window.setContentView(R.layout.dialog_confirm);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        final TextView confirmInfo = (TextView) window.findViewById(R.id.confirm_info);
        final TextView cancelDialog = (TextView) window.findViewById(R.id.dialog_cancel);
        final TextView sureDialog = (TextView) window.findViewById(R.id.dialog_ok);

        confirmInfo.setText(getResources().getString(R.string.text_thread_top_title));

        cancelDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRatingDig.dismiss();
            }
        });
        sureDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dataForum.threadTop(threadId);
                setRatingDig.dismiss();
            }
        });
    }

    /**
     * Shows a full-screen transparent guide. The top block is titleHeight plus 40 dp, and the
     * bottom part is pushed down by a further 35 dp per pinned header.
     */
    private void dialogGuide() {
        final CustomDialog dialog = new CustomDialog(getContext(), 1.0f, 1.0f);
        View guideView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_guide, null);
        View guideTop = guideView.findViewById(R.id.guide_top);
        View guideBottm = guideView.findViewById(R.id.guide_bottm);
        TextView guideText = (TextView) guideView.findViewById(R.id.guide_text);

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) guideTop.getLayoutParams();
        lp.height = titleHeight + dp2px(40);
        guideTop.setLayoutParams(lp);
        lp = (RelativeLayout.LayoutParams) guideBottm.getLayoutParams();
        // At density 2 with the 115 dp fallback and two pinned threads, the margin is 230 + 80 + 2
        // × 70 = 450 px.
        lp.setMargins(0, titleHeight + dp2px(40) + topViews.size() * dp2px(35), 0, 0);
        guideBottm.setLayoutParams(lp);

        guideText.setText(getResources().getString(R.string.text_guide_forum));
        guideText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.addContentView(guideView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dialog.getWindow().setDimAmount(0f);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

    /**
     * Matches by reference, not equality, and removes only the first bean holding that Post; a
     * post that is not found leaves the list unchanged.
     */
    private void removePost(Post item) {
        for (int i = 0; i < dataForum.postList.size(); i++) {
            if (dataForum.postList.get(i).getPost() == item) {
                dataForum.postList.remove(i);
                break;
            }
        }
    }

    private void makeToast(String text) {
        Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Converts by truncating the product. At density 2.75, 35 dp gives 96.25, which becomes 96 px.
     */
    private int dp2px(int dp) {
        return (int) (dp * Constants.density);
    }
}
