/*
 * Shows a forum page: a header with forum info, category tabs, pinned posts as list headers, and a
 * paged post list with pull-to-refresh, load-more and a menu on each post. DataForum does the
 * loading and reports back through one listener; type 12 results fill the header, pinned posts and
 * tabs, and type 11 results fill the post list. Setup runs in order: onCreateView inflates and
 * binds views, onViewCreated builds the two loading managers, then doInit creates DataForum and
 * hooks the activity search. After the first load, onFinished waits 500 ms, reveals the page and
 * reloads from page 1. The flags lvInited and onLoading are shared by the click handlers and the
 * result callbacks, and decide how each result or failure is shown.
 */
package com.cyririo.fgo.fgowiki;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * 论坛Fragment
 */
public class FragmentForum extends BaseFragment {

    /**
     * Root view inflated in onCreateView; bind() and initTabs look up their children from it, so
     * it must be set before either runs.
     */
    private View view;

    /**
     * Covers the whole fragment layout and switches it between loading, retry and content for the
     * first page load.
     */
    private LnrManager lnrManager;              //主页加载管理器
    /**
     * Covers only the threads container, so sort, tab and search reloads put a spinner over the
     * list while the forum header stays visible.
     */
    private LnrManager listLoading;             //列表加载管理器

    private TabLayout tabNavs;
    private RefreshListView listView;

    private RelativeLayout threadsContainer;
    private RelativeLayout forumTitleContainer;
    private UrlImageView forumLogo;
    private TextView forumTitle, forumToday, forumPosts, forumDesc, forumCheckin, forumCast, forumSorts;

    // 帖子列表相关
    private PostAdapter postAdapter;
    /**
     * Created in init(); every handler that reads it assumes init has already run.
     */
    private DataForum dataForum;
    /**
     * False until initData builds the adapter. onSuccess uses it to choose between building the
     * adapter and notifying it. onFailed uses it to choose between the full-page retry and a
     * toast.
     */
    private boolean lvInited = false;
    /**
     * Set to true when sort, a tab or a search restarts the list at page 1. The next successful
     * list result clears it, scrolls to the top and shows the list content again.
     */
    private boolean onLoading = false;

    // 标题栏状态与高度
    private boolean isTitleOpen = true;
    /**
     * Measured in onFinished, with dp fallbacks when the layout is not yet measured; dialogGuide
     * uses them to place its cut-outs.
     */
    private int navHeight, titleHeight;

    // 置顶视图
    private List<View> topViews;

    // 弹出窗口
    private PopupWindow popwinUser;
    /**
     * The popups are created on first use and then reused; their click listeners are rebound on
     * every show so they act on the post that was tapped.
     */
    private PopupWindow popwinThread;
    private PopupWindow popwinAdmin;

    // 延迟处理
    private Handler mHandler = new Handler();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the returned view is attached by the fragment framework.
        view = inflater.inflate(R.layout.fragment_forum, container, false);
        // Binding here ensures threadsContainer is set before onViewCreated builds listLoading
        // around it.
        bind();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Retry layouts created by this manager get their button wired through setRetryEvent.
        lnrManager = LnrManager.generate((RelativeLayout) view.findViewById(R.id.fragment_forum), new LnrListener() {
            @Override
            public void setRetryEvent(View view) {
                FragmentForum.this.setRetryEvent(view);
            }
        });
        // Stays on loading until the delayed runnable in onFinished calls showContent.
        lnrManager.showLoading();

        // No retry handler is given; failed list reloads end on the empty view instead.
        listLoading = LnrManager.generate(threadsContainer, new LnrListener() {
            @Override
            public void setRetryEvent(View view) {
            }
        });
        // Starts on content because only the page-level manager should show a spinner during the
        // first load.
        listLoading.showContent();
    }

    public void setRetryEvent(View view) {
        view.findViewById(R.id.id_btn_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restarts the whole load; the result comes back through the listener attached in
                // init().
                dataForum.init();
                lnrManager.showLoading();
            }
        });
    }

    @Override
    public void doInit() {
        // init must run first, because the search listener writes straight into dataForum fields.
        init();

        doSearch();
    }

    // 控件绑定
    public void bind() {
        // Created before any initTops call, since initTops walks this list to remove old headers.
        topViews = new ArrayList<>();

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

        // 排序按钮
        forumSorts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between two orders. An empty sort becomes "add" with the add-time label,
                // and any other value goes back to "" with the comment-time label.
                if (dataForum.sort.equals("")) {
                    forumSorts.setText(getResources().getString(R.string.text_add_time));
                    onLoading = true;
                    listLoading.showLoading();
                    dataForum.sort = "add";
                    // Resetting pn to 1 makes the new order load from the first page instead of
                    // continuing from the current page.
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

        // The check-in handler is attached only if a user is logged in when bind runs; otherwise
        // the text has no click action.
        if (UserInfo.shared().user != null) {
            forumCheckin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckinActivity.openActivity(getContext());
                }
            });
        }
    }

    public void init() {
        dataForum = new DataForum();

        dataForum.setOnFinishListener(new DataForum.OnFinishListener() {
            @Override
            public void onSuccess(int type, int code) {
                // Type 12 carries forum data: the header fields, then the pinned headers, then the
                // category tabs.
                switch (type) {
                    case 12:
                        initForum();
                        initTops();
                        initTabs();
                        break;
                    case 11:
                        // The first list result builds the adapter. Later results only notify it,
                        // because the adapter was given dataForum.postList and reads the same list
                        // object.
                        if(!lvInited){
                            initData();
                        } else {
                            postAdapter.notifyDataSetChanged();
                        }
                        // Code 2 marks the list finished with setFinish, code 0 clears that with
                        // clearFinish, and code 1 shows the empty view.
                        switch (code) {
                            case 0:
                                listView.clearFinish();
                                break;
                            case 1:
                                // Clearing the flag here keeps the block below from replacing the
                                // empty view with the content view.
                                onLoading = false;
                                listLoading.showEmpty();
                                break;
                            case 2:
                                listView.setFinish();
                                break;
                        }

                        // Only user-started reloads jump back to the top; pull-refresh and
                        // load-more keep the scroll position.
                        if (onLoading) {
                            onLoading = false;
                            listView.setSelection(0);
                            listLoading.showContent();
                        }
                        // Ends the pull or load-more indicator after every list result, whatever
                        // its code.
                        listView.completeRefresh();

                        break;
                }
            }

            @Override
            public void onFailed(int type, String callback, String errMsg) {
                // Before the adapter exists, any failure, including the header load, shows the
                // page-level retry; afterwards failures only show a toast.
                if (!lvInited) {
                    lnrManager.showRetry();
                } else {
                    // Type 0 failures show the generic HTTP error string; other types show the
                    // message DataForum supplied.
                    if (type == 0) {
                        errMsg = getResources().getString(R.string.text_http_error);
                    }

                    // A failed user reload leaves the list area empty. onLoading stays true, so
                    // the next successful list result still scrolls to the top and shows content.
                    if (onLoading) {
                        listLoading.showEmpty();
                    }

                    listView.completeRefresh();

                    makeToast(errMsg);
                }
            }

            @Override
            public void onFinished() {

                // 获取tab与标题栏高度
                navHeight = tabNavs.getHeight();
                // The title container height includes the tab bar, so the tab height is
                // subtracted; a 150px container with 35px tabs gives titleHeight 115px.
                titleHeight = forumTitleContainer.getHeight() - navHeight;

                // A zero height means the view has not been laid out yet. At density 3 the
                // fallbacks are 105px for the tabs and 345px for the title.
                navHeight = (navHeight == 0) ? dp2px(35) : navHeight;
                titleHeight = (titleHeight == 0) ? dp2px(115) : titleHeight;

                // After 500 ms on the main thread the page is revealed and a fresh init runs with
                // pn reset to 1.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        lnrManager.showContent();

                        dataForum.pn = 1;
                        dataForum.init();

                        // The guide needs titleHeight and the pinned header count, and both are
                        // set by this point.
                        if (Constants.firstTime) {
                            dialogGuide();
                        }
                    }
                }, 500);
            }
        });

        dataForum.init();
    }

    // 设置吧信息
    public void initForum() {
        String str = getResources().getString(R.string.text_checkin_nums);
        // The check-in count comes from UserInfo, not from the forum data.
        forumCheckin.setText(String.format(str, UserInfo.shared().checkin));
        forumLogo.setTag(dataForum.forum.logo);
        forumLogo.setImageURL(dataForum.forum.logo, "cover");
        forumTitle.setText(dataForum.forum.title);
        forumPosts.setText(dataForum.forum.postNums);
        forumToday.setText(dataForum.forum.newNums);
        forumDesc.setText(dataForum.forum.description);
    }

    // 设置帖吧分类选项
    private void initTabs() {
        // Clearing first keeps repeated type 12 results from stacking duplicate tabs.
        tabNavs.removeAllTabs();
        tabNavs.setTabMode(TabLayout.MODE_SCROLLABLE);

        tabNavs.setSelectedTabIndicatorColor(getResources().getColor(R.color.holoBlue));
        // TabLayout reads this height in pixels.
        tabNavs.setSelectedTabIndicatorHeight(8);

        List<TabNav> tabs = dataForum.tabs;
        for (int i = 0; i < tabs.size(); i++) {
            TextView tabNav = (TextView) LayoutInflater.from(view.getContext()).inflate(R.layout.tabview_navs, tabNavs, false);
            // The first tab is coloured as the selected one; nothing in this class changes tab
            // text colours on later clicks.
            if (i == 0) {
                tabNav.setTextColor(getResources().getColor(R.color.textBlue));
            }

            TabNav tab = tabs.get(i);
            // The index stored in TabNav lets the click handler select its own tab and send that
            // index as the category.
            tab.setPosition(i);                     // 设置tab索引

            tabNav.setText(tab.getTitle());
            tabNav.setTag(tab);

            tabNav.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TabNav tab = (TabNav) v.getTag();
                    // The custom view takes the click, so the tab is selected by hand. The index
                    // becomes classic as a string, so the third tab sends "2".
                    tabNavs.getTabAt(tab.getPosition()).select();

                    onLoading = true;
                    listLoading.showLoading();
                    dataForum.pn = 1;
                    dataForum.classic = "" + tab.getPosition();
                    dataForum.loadData();
                }
            });

            tabNavs.addTab(tabNavs.newTab().setCustomView(tabNav));
        }
    }

    private void initTops() {
        // 先去除旧置顶
        for (int i = 0; i < topViews.size(); i++) {
            listView.removeHeaderView(topViews.get(i));
        }
        topViews.clear();

        List<Post> topsList = dataForum.topsList;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < topsList.size(); i++) {
            final Post post = topsList.get(i);

            // Inflated with no parent; the ListView sets the header's layout params when it is
            // added.
            View tops = inflater.inflate(R.layout.listview_threads_tops, null);
            ((TextView) tops.findViewById(R.id.thread_title_top)).setText(post.getTitle());
            tops.setTag(post);

            tops.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Post post = (Post) v.getTag();
                    ThreadActivity.openActivity(getContext(), post.getId(), post.getTitle());
                }
            });

            // Headers are added in topsList order, so pinned posts appear above the list in that
            // order.
            listView.addHeaderView(tops);
            topViews.add(tops);
        }
    }

    // 搜索事件
    private void doSearch() {
        // The cast assumes the host is MainActivity, and this call replaces any forum search
        // listener already set there.
        MainActivity mainActivity = ((MainActivity) getActivity());
        mainActivity.setOnForumSearchListener(new MainActivity.OnSearchListener() {
            @Override
            public void onSearch(Map<String, String> params) {
                onLoading = true;
                listLoading.showLoading();
                // fcat takes priority: a category search clears the keyword, and otherwise the
                // keyword from "wd" is used with the category cleared.
                if (params.get("fcat") != null) {
                    dataForum.fcat = params.get("fcat");
                    dataForum.wd = "";
                } else {
                    dataForum.fcat = "";
                    dataForum.wd = params.get("wd");
                }
                dataForum.pn = 1;
                dataForum.loadData();
            }

            @Override
            public void onButtonClick(View v) {
            }
        });
    }

    // 贴子列表
    private void initData() {
        // The adapter shares dataForum.postList, so removing a post from that list followed by
        // notifyDataSetChanged updates the rows.
        postAdapter = new PostAdapter(dataForum.postList, view.getContext());

        postAdapter.setOnViewClickListener(new PostAdapter.OnViewClickListener() {
            @Override
            public void onViewClick(View view, int position, int type) {
                // position is an index into postList, not the ListView position, so pinned headers
                // do not shift it. Types: 1 image, 2 author, 3 menu, 4 like, 5 dislike, 6 open.
                final Post post = dataForum.postList.get(position);
                TextView bar;

                switch (type) {
                    case 1:
                        String pid = post.getImg(0, "id");
                        ArrayList<String> imglist = (ArrayList<String>) post.getImgs("large");

                        // If the first image id is "0" or empty, only the large URLs are sent with
                        // mode "none". Otherwise large, original and id lists are joined in that
                        // order with mode "all", so two images give six entries.
                        if (pid.equals("0") || pid.isEmpty()) {
                            PhotoActivity.openActivity(getContext(), imglist.toArray(new String[imglist.size()]), "none");
                        } else {
                            imglist.addAll(post.getImgs("original"));
                            imglist.addAll(post.getImgs("id"));
                            PhotoActivity.openActivity(getContext(), imglist.toArray(new String[imglist.size()]), "all");
                        }
                        break;
                    case 2:
                        UserInfoActivity.openActivity(getContext(), post.getUserId());
                        break;
                    case 3:
                        // Admin rights win over ownership: admins get the admin menu, authors get
                        // the delete menu, and everyone else gets the block menu.
                        if (UserInfo.shared().forum.isBms) {
                            popwinAdmin(view, post);
                        } else if (UserInfo.shared().user != null && UserInfo.shared().user.userId.equals(post.getUserId())) {
                            popwinUser(view, post);
                        } else {
                            popwinThread(view, post);
                        }
                        break;
                    case 4:
                        bar = (TextView) view;

                        // The icon and selected state flip locally. The same like call with "up"
                        // is sent on both select and deselect.
                        if (bar.isSelected()) {
                            bar.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_icon_thumbup), null, null, null);
                            bar.setSelected(false);
                        } else {
                            Drawable darwable = getResources().getDrawable(R.drawable.ic_icon_thumbup_on);
                            if (Constants.nightMode) {
                                // The highlighted icon is dimmed to alpha 120 out of 255 in night
                                // mode.
                                darwable.setAlpha(120);
                            }

                            bar.setCompoundDrawablesWithIntrinsicBounds(darwable, null, null, null);
                            bar.setSelected(true);
                        }
                        dataForum.like(post.getId(), "post", "up");
                        break;
                    case 5:
                        bar = (TextView) view;

                        if (bar.isSelected()) {
                            bar.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_icon_thumbdown), null, null, null);
                            bar.setSelected(false);
                        } else {
                            Drawable darwable = getResources().getDrawable(R.drawable.ic_icon_thumbdown_on);
                            if (Constants.nightMode) {
                                darwable.setAlpha(120);
                            }
                            bar.setCompoundDrawablesWithIntrinsicBounds(darwable, null, null, null);
                            bar.setSelected(true);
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
                // getItemAtPosition goes through the ListView's header-aware adapter, so a
                // position that counts pinned headers still resolves to the right post.
                Post post = (Post) listView.getItemAtPosition(position);
                // Ad rows show their intro text as a toast instead of opening a thread.
                if (post.isAdv()) {
                    Advertisement.Adv adv = Advertisement.shared().get(post.advId());
                    makeToast(adv.intro);
                } else {
                    ThreadActivity.openActivity(getContext(), post.getId(), post.getTitle());
                }
            }
        });

        listView.setOnRefreshListener(new RefreshListView.OnRefreshListener() {
            @Override
            public void onPullRefresh() {
                // Pull-refresh restarts from page 1, while load-more calls loadData with whatever
                // pn DataForum currently holds.
                dataForum.pn = 1;
                dataForum.loadData();
            }

            @Override
            public void onLoadingMore() {
                dataForum.loadData();
            }

            @Override
            public void onScrolled(boolean isIdle, int first, int end) {
                postAdapter.setScroll(isIdle);
                if (!isIdle) {
                    // While the list scrolls, pictures are refreshed for each visible row from
                    // first to end inclusive.
                    for (int i = first; i <= end; i++) {
                        postAdapter.updateItemPics(listView, i);
                    }
                }
            }

            @Override
            public void onShow() {
                // Only records whether the title area counts as shown; no view is changed here.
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

        // Set last, so every later list result only notifies the adapter.
        lvInited = true;
    }

    protected void popwinUser(View anchor, final Post post) {
        if (popwinUser == null) {
            final View popwinThreadLayout = getLayoutInflater().inflate(R.layout.popwin_forum_user, null);
            // 75x25 dp. The y offset of minus the anchor height minus 3dp puts the popup's top 3dp
            // above the anchor's top instead of below it.
            popwinUser = new PopupWindow(popwinThreadLayout, dp2px(75), dp2px(25));
            popwinUser.setFocusable(false);
            popwinUser.setOutsideTouchable(true);
            // A background drawable together with outside touch lets a touch outside the popup
            // close it.
            popwinUser.setBackgroundDrawable(new ColorDrawable());
            popwinUser.setAnimationStyle(R.style.PopwinAnim);
        }

        TextView delete = (TextView) popwinUser.getContentView().findViewById(R.id.popwin_thread_delete);

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The delete request is sent and the post is removed locally at once, without
                // waiting for the result.
                dataForum.delete(post.getId());
                dataForum.postList.remove(post);

                postAdapter.notifyDataSetChanged();
                popwinUser.dismiss();
            }
        });

        popwinUser.showAsDropDown(anchor, 0, -anchor.getHeight() - dp2px(3));
    }

    protected void popwinAdmin(View anchor, final Post post) {
        if (popwinAdmin == null) {
            final View popwinThreadLayout = getLayoutInflater().inflate(R.layout.popwin_forum_admin, null);
            // Wider than the other popups because it holds three actions: manage, pin and delete.
            popwinAdmin = new PopupWindow(popwinThreadLayout, dp2px(225), dp2px(25));
            popwinAdmin.setFocusable(false);
            popwinAdmin.setOutsideTouchable(true);
            popwinAdmin.setBackgroundDrawable(new ColorDrawable());
            popwinAdmin.setAnimationStyle(R.style.PopwinAnim);
        }

        TextView manage = (TextView) popwinAdmin.getContentView().findViewById(R.id.popwin_thread_manage);
        manage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdminActivity.openActivity(getContext(), post.getUserId(), post.getId());
            }
        });

        TextView totop = (TextView) popwinAdmin.getContentView().findViewById(R.id.popwin_thread_totop);
        totop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pinning asks for confirmation first; deleting asks for a reason.
                dialogTop(post.getId());
            }
        });

        TextView delete = (TextView) popwinAdmin.getContentView().findViewById(R.id.popwin_thread_delete);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogDelete(post);
            }
        });

        popwinAdmin.showAsDropDown(anchor, 0, -anchor.getHeight() - dp2px(3));
    }

    protected void popwinThread(View anchor, final Post post) {
        if (popwinThread == null) {
            final View popwinThreadLayout = getLayoutInflater().inflate(R.layout.popwin_forum_thread, null);
            popwinThread = new PopupWindow(popwinThreadLayout, dp2px(150), dp2px(25));
            popwinThread.setFocusable(false);
            popwinThread.setOutsideTouchable(true);
            popwinThread.setBackgroundDrawable(new ColorDrawable());
            popwinThread.setAnimationStyle(R.style.PopwinAnim);
        }

        TextView blockThread = (TextView) popwinThread.getContentView().findViewById(R.id.popwin_thread_block);
        blockThread.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blocking needs a login; a logged-out user is sent to the login screen and the
                // popup stays open.
                if (UserInfo.shared().user == null) {
                    LoginActivity.openActivity(getContext());
                } else {
                    // The block is kept in the in-memory map keyed by post id and also saved
                    // through setConfs with "0". Only a thread block removes the post from the
                    // list.
                    UserInfo.shared().blockThreads
                            .put(post.getId(), UserInfo.shared().new Confs("block_thread", post.getId(), post.getTitle()));
                    UserInfo.shared().setConfs("block_thread", post.getId(), post.getTitle(), "0");

                    dataForum.postList.remove(post);
                    postAdapter.notifyDataSetChanged();
                    popwinThread.dismiss();
                }
            }
        });

        TextView blockUser = (TextView) popwinThread.getContentView().findViewById(R.id.popwin_user_block);
        blockUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UserInfo.shared().user == null) {
                    LoginActivity.openActivity(getContext());
                } else {
                    // A user block is stored keyed by user id; posts already listed stay, and only
                    // a success toast is shown.
                    UserInfo.shared().blockUsers
                            .put(post.getUserId(), UserInfo.shared().new Confs("block_user", post.getUserId(), post.getNickname()));
                    UserInfo.shared().setConfs("block_user", post.getUserId(), post.getNickname(), "0");

                    makeToast(getResources().getString(R.string.text_action_success));
                    popwinThread.dismiss();
                }
            }
        });

        popwinThread.showAsDropDown(anchor, 0, -anchor.getHeight() - dp2px(3));
    }

    /* 删除贴子确定对话框 */
    private void dialogDelete(final Post post) {
        final AlertDialog dialog = new AlertDialog.Builder(getContext()).create();
        // show() comes before setContentView because the dialog's window only takes the custom
        // layout after it has been shown.
        dialog.show();
        Window window = dialog.getWindow();

        window.setContentView(R.layout.dialog_confirm_picker);
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // Clearing this flag lets the EditText in the custom layout bring up the soft keyboard.
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        TextView confirmInfo = (TextView) window.findViewById(R.id.confirm_info);
        TextView dialogCancel = (TextView) window.findViewById(R.id.dialog_cancel);
        TextView dialogOk = (TextView) window.findViewById(R.id.dialog_ok);
        confirmInfo.setText(getResources().getString(R.string.text_thread_delete_title));

        final EditText customEdit = (EditText) window.findViewById(R.id.dialog_text);
        final StringScrollPicker scrollPicker = (StringScrollPicker) window.findViewById(R.id.dialog_picker);
        scrollPicker.setData(new ArrayList<>(Arrays.asList(
                getResources().getString(R.string.text_thread_delete_opa),
                getResources().getString(R.string.text_thread_delete_opb),
                getResources().getString(R.string.text_thread_delete_opc)
        )));
        scrollPicker.setOnSelectedListener(new ScrollPickerView.OnSelectedListener() {
            @Override
            public void onSelected(ScrollPickerView scrollPickerView, int position) {
                // Only the third reason, index 2, shows the free-text field.
                if (position == 2) {
                    customEdit.setVisibility(View.VISIBLE);
                } else {
                    customEdit.setVisibility(View.GONE);
                }
            }
        });

        dialogCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialogOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String reason = "";

                // Position 0 leaves reason as "", position 1 sends the second reason's text, and
                // position 2 sends whatever was typed.
                switch (scrollPicker.getSelectedPosition()) {
                    case 1:
                        reason = getResources().getString(R.string.text_thread_delete_opb);
                        break;
                    case 2:
                        reason = customEdit.getText().toString();
                        break;
                }

                dataForum.threadDel(post.getId(), reason);
                dataForum.postList.remove(post);
                postAdapter.notifyDataSetChanged();

                // The admin popup that opened this dialog is closed too.
                popwinAdmin.dismiss();
                dialog.dismiss();
            }
        });
    }

    /* 贴子置顶确定对话框 */
    private void dialogTop(final String threadId) {
        final AlertDialog dialog = new AlertDialog.Builder(getContext()).create();
        dialog.show();
        Window window = dialog.getWindow();

        window.setContentView(R.layout.dialog_confirm);
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        TextView confirmInfo = (TextView) window.findViewById(R.id.confirm_info);
        TextView dialogCancel = (TextView) window.findViewById(R.id.dialog_cancel);
        TextView dialogOk = (TextView) window.findViewById(R.id.dialog_ok);
        confirmInfo.setText(getResources().getString(R.string.text_thread_top_title));

        dialogCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialogOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the request is sent; the list and headers are not updated locally.
                dataForum.threadTop(threadId);
                dialog.dismiss();
            }
        });
    }

    private void dialogGuide() {
        // Full-screen dialog with no dimming, so the forum stays visible around the guide areas.
        final CustomDialog dialog = new CustomDialog(getContext(), 1f, 1f);

        View guide = LayoutInflater.from(getContext()).inflate(R.layout.dialog_guide, null);
        View guideTop = guide.findViewById(R.id.guide_top);
        View guideBottom = guide.findViewById(R.id.guide_bottm);
        TextView guideText = (TextView) guide.findViewById(R.id.guide_text);

        RelativeLayout.LayoutParams topParams = (RelativeLayout.LayoutParams) guideTop.getLayoutParams();
        // Top area is titleHeight plus 40dp; at density 3 with titleHeight 345px this gives 465px.
        topParams.height = titleHeight + dp2px(40);
        guideTop.setLayoutParams(topParams);


        RelativeLayout.LayoutParams bottomParams = (RelativeLayout.LayoutParams) guideBottom.getLayoutParams();
        // Adds 35dp for each pinned header; with two pinned posts at density 3 this is 465 + 210 =
        // 675px.
        int bottomMargin = titleHeight + dp2px(40) + topViews.size() * dp2px(35);
        bottomParams.setMargins(0, bottomMargin, 0, 0);
        guideBottom.setLayoutParams(bottomParams);

        guideText.setText(getResources().getString(R.string.text_guide_forum));
        guideText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.addContentView(guide, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dialog.getWindow().setDimAmount(0f);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        dialog.show();
    }

    private void makeToast(String msg) {
        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
    }

    private int dp2px(int dp) {
        // The cast truncates, so 35dp at density 2.75 gives 96.25, which becomes 96px.
        return (int) (dp * Constants.density);
    }
}
