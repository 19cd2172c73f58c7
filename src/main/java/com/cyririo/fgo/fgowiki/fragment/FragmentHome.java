/*
 * Builds the home screen: a banner, a row of category tabs and a paged article list, all filled
 * from one DataHome loader. DataHome reports each part through a flag in onSuccess (4 banner, 5
 * tabs, 6 articles), and the fragment builds or refreshes the matching view. Two LnrManager
 * overlays switch between loading, retry, empty and content states: one covers the whole page and
 * one covers only the list. After the first article page has been shown, each later page that
 * loads also requests a feed ad, which is inserted at the end of the list. When the shown version
 * differs from the configured update version, a dialog offers a download link.
 */
package com.cyririo.fgo.fgowiki.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.google.android.material.tabs.TabLayout;
import com.cyririo.fgo.fgowiki.Constants;
import com.cyririo.fgo.fgowiki.R;
import com.cyririo.fgo.fgowiki.activity.ArticleActivity;
import com.cyririo.fgo.fgowiki.activity.MainActivity;
import com.cyririo.fgo.fgowiki.adapter.ArticleAdapter;
import com.cyririo.fgo.fgowiki.bean.Article;
import com.cyririo.fgo.fgowiki.bean.ArticleHomeBean;
import com.cyririo.fgo.fgowiki.bean.TabNav;
import com.cyririo.fgo.fgowiki.data.Advertisement;
import com.cyririo.fgo.fgowiki.data.DataHome;
import com.cyririo.fgo.fgowiki.utils.TTAdManagerHolder;
import com.cyririo.fgo.fgowiki.utils.Utils;
import com.cyririo.fgo.fgowiki.widget.BannerContainer;
import com.cyririo.fgo.fgowiki.widget.RefreshListView;
import com.cyririo.fgo.fgowiki.widget.lnr.LnrListener;
import com.cyririo.fgo.fgowiki.widget.lnr.LnrManager;

import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Expects doInit to run after onViewCreated, because the loader callbacks use both overlay
 * managers created there.
 */
public class FragmentHome extends BaseFragment {
    private TabLayout tabNavs;
    private RefreshListView listView;
    private ArticleAdapter articleAdapter;
    private BannerContainer bannerContainer;
    private DataHome dataHome;
    private LnrManager lnrManager;
    private LnrManager listLoading;
    private View view;
    /**
     * Set when a tab click or a search starts a reload behind the list overlay; the next article
     * callback or failure clears it and the overlay.
     */
    private boolean onLoading = false;
    /**
     * Becomes true once the adapter is attached; it decides whether a later article callback only
     * refreshes the list and whether an early failure shows the full-page retry.
     */
    private boolean lvInited = false;
    /**
     * Measured in onFinished, with fallbacks when the views have not been laid out yet.
     */
    private int navHeight, bannerHeight;
    private RelativeLayout listViewContainer, titleContainer;
    /**
     * Tracks whether the list last reported its header as shown (onShow) or hidden (onHide).
     */
    private boolean bannerIsOpen = true;

    private TTAdNative mTTAdNative;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_home, container, false);
        listViewContainer = (RelativeLayout) view.findViewById(R.id.listview_container);
        titleContainer = (RelativeLayout) view.findViewById(R.id.home_title_container);
        listView = (RefreshListView) view.findViewById(R.id.listview_article);
        tabNavs = (TabLayout) view.findViewById(R.id.tab_home_cates);

        // The ad loader is created with the view so that loadListAd can use it after articles
        // arrive.
        mTTAdNative = TTAdManagerHolder.get().createAdNative(getContext());
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The page overlay starts in the loading state and wires its retry button through
        // setRetryEvent.
        lnrManager = LnrManager.generate((RelativeLayout) view.findViewById(R.id.fragment_home), new LnrListener() {
            @Override
            public void setRetryEvent(View view) {
                FragmentHome.this.setRetryEvent(view);
            }
        });
        lnrManager.showLoading();
        // The list overlay starts showing content; it only covers the list while a tab or search
        // reload runs.
        listLoading = LnrManager.generate(listViewContainer, new LnrListener() {
            @Override
            public void setRetryEvent(View view) {

            }
        });
        listLoading.showContent();

    }

    /**
     * Order matters: init creates dataHome, which doSearch's listener writes to, and update may
     * show its dialog over the page.
     */
    @Override
    public void doInit() {
        init();
        doSearch();
        update();
    }

    /**
     * Requests up to three express feed ads sized to the screen width in dp, with the height left
     * at 0. Errors and empty results are only logged, so the list is unchanged.
     */
    private void loadListAd() {
        //feed广告请求类型参数
        float expressViewWidth = Utils.px2dip(Utils.getScreenWidth());
        float expressViewHeight = 0;
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId("945888955")
                .setSupportDeepLink(true)
                .setImageAcceptedSize(Utils.dip2px(108), Utils.dip2px(68))
                .setExpressViewAcceptedSize(expressViewWidth, expressViewHeight)
                .setAdCount(3)
                .build();
        //调用feed广告异步请求接口
        mTTAdNative.loadNativeExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                Log.e("TTad", "loadNativeExpressAd onError code=" + code + " msg=" + message);
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                if (ads == null || ads.size() == 0) {
                    return;
                }
                Log.e("TTad", "loadNativeExpressAd onNativeExpressAdLoad =" + ads.size());
                bindAdListener(ads);
            }
        });
    }

    private void bindAdListener(List<TTNativeExpressAd> ads) {
        // Only one of the returned ads is rendered, chosen at random; the others are dropped.
        TTNativeExpressAd ad = ads.get(new Random().nextInt(ads.size()));

        ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {

            //广告点击回调
            @Override
            public void onAdClicked(View view, int type) {
                Log.e("TTad", "onAdClicked");
            }

            //广告展示回调
            @Override
            public void onAdShow(View view, int type) {
                Log.e("TTad", "onAdShow");
            }

            //广告渲染失败回调
            @Override
            public void onRenderFail(View view, String msg, int code) {
                Log.e("TTad", "onRenderFail");
            }

            //广告渲染成功回调
            @Override
            public void onRenderSuccess(View view, float width, float height) {
                // The ad goes after the current last row. With 20 rows, it is inserted at index 20
                // and the count becomes 21.
                int articleSize = articleAdapter.getCount();
                Log.e("TTad", "onRenderSuccess adIndex=" + articleSize);
                // The last row is checked first so that two ads never sit side by side. If the
                // last row is already an SDK ad, or an article flagged as an ad, nothing is added.
                if (articleSize > 0 && articleSize <= articleAdapter.getCount()) {
                    if (articleAdapter.getItem(articleSize - 1) != null) {
                        if (articleAdapter.getItem(articleSize - 1).getIsTTAd()) {
                            return;
                        }
                        if (articleAdapter.getItem(articleSize - 1).getArticle() != null
                                && articleAdapter.getItem(articleSize - 1).getArticle().isAdv()) {
                            return;
                        }
                    }
                    Log.e("TTad", "onRenderSuccess add");
                    ArticleHomeBean ah = new ArticleHomeBean();
                    ah.setIsTTAd(true);
                    ah.setAd(ad);
                    // The row is inserted into the adapter's own list, so notifyDataSetChanged is
                    // enough to show it.
                    articleAdapter.getData().add(articleSize, ah);
                    articleAdapter.notifyDataSetChanged();
                }
            }
        });
        //调用render方法后sdk才会开始渲染广告
        ad.render();
    }

    /**
     * Tapping retry restarts the whole load from init and brings the page spinner back; dataHome
     * must already exist by then.
     */
    public void setRetryEvent(View view) {
        view.findViewById(R.id.id_btn_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dataHome.init();
                lnrManager.showLoading();
            }
        });
    }

    /**
     * Creates the loader and its callbacks, then starts the first load. onFinished later resets to
     * page 1 and calls init again.
     */
    private void init() {
        dataHome = new DataHome();
        dataHome.setOnFinishListener(new DataHome.OnFinishListener() {
            @Override
            public void onSuccess(int flag, int status) {
                switch (flag) {
                    // banner
                    case 4:
                        initBanner();
                        break;

                    // tabs
                    case 5:
                        initTabs();
                        break;

                    // article list
                    case 6:

                        // The old value is kept because initData sets lvInited to true. This way
                        // the first page never triggers an ad request, while every later
                        // successful page does.
                        boolean bInited = lvInited;

                        if (!lvInited) {
                            initData();
                        } else {
                            articleAdapter.notifyDataSetChanged();
                        }

                        switch (status) {
                            case 0:
                                listView.clearFinish();

                                if (bInited) {
                                    loadListAd();
                                }
                                break;

                            // An empty result clears onLoading here, so the overlay keeps showing
                            // the empty state instead of being replaced by content below.
                            case 1:
                                onLoading = false;
                                listLoading.showEmpty();
                                break;

                            case 2:
                                listView.setFinish();
                                break;

                            default:
                                break;
                        }

                        // For a tab or search reload, the list jumps back to the top before the
                        // overlay is removed.
                        if (onLoading) {
                            onLoading = false;
                            listView.setSelection(0);
                            listLoading.showContent();
                        }
                        listView.completeRefresh();
                        break;
                }
            }

            @Override
            public void onFailed(int code, String msg, String response) {
                // A failure before the list exists swaps the page for the retry view. After that,
                // failures only end the refresh and show a toast.
                if (!lvInited) {
                    lnrManager.showRetry();
                } else {
                    // Code 0 is replaced by the generic network error string rather than the
                    // response body.
                    if (code == 0) {
                        response = getResources().getString(R.string.text_http_error);
                    }
                    if (onLoading) {
                        listLoading.showEmpty();
                    }
                    listView.completeRefresh();
                    makeToast(response);
                }
            }

            @Override
            public void onFinished() {
                // The banner height is the title container minus the tab row.
                navHeight = tabNavs.getHeight();
                bannerHeight = titleContainer.getHeight() - navHeight;

                // A height of 0 means the view has not been measured yet. With a density of 2.75,
                // 35 dp gives (int) 96.25, so 96 px.
                navHeight = navHeight == 0 ? dp2px(35) : navHeight;
                bannerHeight = bannerHeight == 0 ? dp2px(165) : bannerHeight;

                lnrManager.showContent();
                // The page number is reset before init is called again, so loading starts from the
                // first page.
                dataHome.pn = 1;
                dataHome.init();
            }
        });
        dataHome.init();
    }

    /**
     * Nothing happens unless both the update version and its URL are set.
     */
    private void update() {
        if (Constants.UPDATE_VERSION == null || Constants.UPDATE_URL == null) {
            return;
        }

        String curVersion = Utils.getAppVersionName();

        // Any difference from the installed version name opens the dialog, whether that version is
        // newer or older.
        if (!Constants.UPDATE_VERSION.equals(curVersion)) {
            // show() comes before setContentView so that the window already exists and the custom
            // layout is not overwritten when the dialog builds its own.
            final AlertDialog confirm = new AlertDialog.Builder(getContext()).create();
            confirm.show();
            Window windowConf = confirm.getWindow();
            windowConf.setContentView(R.layout.dialog_confirm);
            windowConf.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            TextView confInfo = (TextView) windowConf.findViewById(R.id.confirm_info);
            TextView cancelBtn = (TextView) windowConf.findViewById(R.id.dialog_cancel);
            TextView okBtn = (TextView) windowConf.findViewById(R.id.dialog_ok);
            String info = String.format(getResources().getString(R.string.text_version_update), Constants.UPDATE_VERSION);
            confInfo.setText(info);
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirm.dismiss();
                }
            });
            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If no app can open the URL, the exception is only printed, and the dialog is
                    // still dismissed.
                    try {
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.VIEW");
                        Uri content_url = Uri.parse(Constants.UPDATE_URL);
                        intent.setData(content_url);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    confirm.dismiss();
                }
            });
        }
    }

    /**
     * Casts the host to MainActivity, so this fragment only works inside that activity.
     */
    private void doSearch() {
        ((MainActivity) getActivity()).setOnHomeSearchListener(new MainActivity.OnSearchListener() {
            @Override
            public void onSearch(Map<String, String> params) {
                // The label is only replaced when the search sends one, so an earlier label stays
                // in effect otherwise.
                if (params.get("label") != null) {
                    dataHome.label = params.get("label");
                }

                onLoading = true;
                listLoading.showLoading();
                // The keyword is always overwritten; a search without "wd" clears it.
                dataHome.wd = params.get("wd");
                dataHome.pn = 1;
                dataHome.loadData();
            }

            @Override
            public void onButtonClick(View view) {
            }
        });
    }

    /**
     * The first call builds the banner from the fragment's root view. Later calls reuse it with
     * the new list.
     */
    private void initBanner() {
        if (bannerContainer == null) {
            bannerContainer = new BannerContainer(view, dataHome.bannerList);
            bannerContainer.init();
        } else {
            bannerContainer.setData(dataHome.bannerList);
            bannerContainer.init();
        }
    }

    /**
     * Rebuilds every tab from dataHome.tabs and puts an index tab at position 0 with empty classes
     * and category id.
     */
    private void initTabs() {

        tabNavs.removeAllTabs();
        tabNavs.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabNavs.setSelectedTabIndicatorColor(getResources().getColor(R.color.holoBlue));
        tabNavs.setSelectedTabIndicatorHeight(8);

        List<TabNav> tabList = dataHome.tabs;
        // This changes the loader's own list, so the index tab stays in dataHome.tabs.
        tabList.add(0, new TabNav(getResources().getString(R.string.tabs_cates_index), "", ""));

        for (int i = 0; i < tabList.size(); i++) {
            View tabViewHolder = LayoutInflater.from(view.getContext()).inflate(R.layout.tabview_navs, tabNavs, false);
            TabNav tabNav = tabList.get(i);
            // Each tab's position is stored on its TabNav so that the click handler can select the
            // matching TabLayout tab.
            tabNav.setPosition(i);
            TextView tabView = (TextView) tabViewHolder;
            tabView.setText(tabNav.getTitle());
            tabView.setTag(tabNav);

            tabView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TabNav tab = (TabNav) v.getTag();
                    // The custom view takes the click, so the tab is selected by hand before the
                    // filters are changed and page 1 is reloaded.
                    tabNavs.getTabAt(tab.getPosition()).select();

                    onLoading = true;
                    listLoading.showLoading();
                    dataHome.pn = 1;

                    dataHome.classes = tab.getClasses();
                    dataHome.catId = tab.getCatId();
                    dataHome.loadData();
                }
            });

            tabNavs.addTab(tabNavs.newTab().setCustomView(tabView));
        }
    }

    private void initData() {
        // The adapter wraps dataHome.articleList directly; pages loaded later change that list,
        // and the adapter only needs a notify.
        articleAdapter = new ArticleAdapter(dataHome.articleList, view.getContext());
        listView.setAdapter(articleAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // SDK ad rows ignore taps. Ad articles show their intro as a toast. Other rows
                // open the article screen with its class, id and cover.
                ArticleHomeBean ah = (ArticleHomeBean) listView.getItemAtPosition(i);
                if (ah.getIsTTAd()) {
                    return;
                }
                Article article = ah.getArticle();
                if (article.isAdv()) {
                    Advertisement.Adv adv = Advertisement.shared().get(article.advId());
                    makeToast(adv.intro);
                } else {
                    ArticleActivity.openActivity(view.getContext(), article.getClasss(), article.getId(), article.getCoverUrl());
                }
            }
        });
        // Pulling down sets the page back to 1 before loading; loading more keeps the current page
        // number.
        listView.setOnRefreshListener(new RefreshListView.OnRefreshListener() {
            @Override
            public void onPullRefresh() {
                dataHome.pn = 1;
                dataHome.loadData();
            }

            @Override
            public void onLoadingMore() {
                dataHome.loadData();
            }

            @Override
            public void onShow() {
                if (!bannerIsOpen) {
                    bannerIsOpen = true;
                }
            }

            @Override
            public void onHide() {
                if (bannerIsOpen) {
                    bannerIsOpen = false;
                }
            }

            @Override
            public void onScrolled(boolean top, int fp, int vc) {
            }
        });

        lvInited = true;
    }

    private void makeToast(String info) {
        Toast.makeText(getContext(), info, Toast.LENGTH_SHORT).show();
    }

    /**
     * Truncates instead of rounding, so the result can be one pixel short.
     */
    private int dp2px(int dp) {
        float scale = getResources().getDisplayMetrics().density;
        return (int) (dp * scale);
    }

    /**
     * Masks the screen size bits; large and xlarge screens return true.
     */
    public static boolean isPad(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

}
