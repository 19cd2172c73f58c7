/*
 * Shows one forum thread: the post header, its vote and remark blocks, a paged comment list and an
 * editor for writing replies. Control starts in onCreate (bind, then init, then initEditor). After
 * that, almost all UI work happens in the single DataThread finish listener, which switches on a
 * result code and a count. List state lives in DataThread fields (pn, sort, floor, sLz) that
 * callers set before calling loadData or loadMore, and the loadingMore flag keeps the scroll
 * listener from asking for the same page twice. Comment attachments go up one at a time, each
 * after the previous request reports back, and the comment list reloads when no attachment is
 * left.
 */
package com.cyririo.fgo.fgowiki;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements View.OnClickListener so the title-bar buttons, the header's share and thumb buttons,
 * and the jump and sort buttons in both nav bars share one click handler keyed by view id.
 */
public class ThreadActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout navContainer;
    private LinearLayout tabContainer;
    private ListView listView;
    private LayoutInflater inflater;
    private EditorComment editorComment;
    private DataThread dataThread;
    private CommentAdapter commentAdapter;
    /**
     * Becomes true only at the end of initData. The first comment page builds the adapter, later
     * pages just notify it, and onFailed uses this flag to choose between the empty screen and a
     * toast.
     */
    private boolean lvInited = false;
    /**
     * Set true whenever a page request starts and cleared only by completeLoad(1). The scroll
     * listener asks for a new page only while it is false, and onFailed rolls pn back only while
     * it is true.
     */
    private boolean loadingMore = false;
    /**
     * Tracks whether the pinned copy of the nav bar in navContainer is showing. onScroll flips it
     * when the first visible list position crosses zero, and the sort handler uses it to pick
     * which bar's label to update.
     */
    private boolean isFixViewVisible = false;
    /**
     * Filled from the result of codes 35 and 36 (count 10 means true). popmenuThread reads it to
     * relabel the collect item.
     */
    private boolean isCollected = false;

    private Handler mHandler = new Handler();
    private SwipeBackLayout layout;
    private LnrManager lnrManager;
    private View headerView;
    /**
     * navView and fixView are two inflations of the same nav layout. navView scrolls as a list
     * header, while fixView sits in navContainer above the list. Their tab listeners mirror each
     * other's selection.
     */
    private View navView, fixView;
    /**
     * Created lazily on first use and then reused for every comment, so its listeners are
     * reassigned on each call.
     */
    private PopupWindow popwinComment;
    private View footerView;
    private View adsView;
    /**
     * firstIndex and lastIndex hold the visible range of comment rows, with header and footer
     * positions excluded. onScroll computes them, and the idle branch of onScrollStateChanged uses
     * them to refresh pictures.
     */
    private int firstIndex;
    private int lastIndex;

    private TextView threadBack;
    private TextView threadTitle;
    private ImageView threadMore;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order of steps matters. bind must run before init because init writes to
        // threadTitle. init starts the first requests. initEditor runs last because it registers
        // the emoji pager on the swipe layout built here.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thread);
        setStatusBarColor();
        overridePendingTransition(R.anim.fade_in, R.anim.hold);

        // The swipe-back layout is inflated with no parent and then attached to this activity's
        // window, which wraps the content view that was just set.
        layout = (SwipeBackLayout) LayoutInflater.from(this).inflate(R.layout.swiperback, null);
        layout.attachToActivity(this);
        bind();
        init();
        initEditor();
    }

    /**
     * Looks up the containers and title-bar views and wires their clicks to onClick. It leaves the
     * content frame in its loading state until the first onFinished callback.
     */
    public void bind() {
        inflater = LayoutInflater.from(this);

        // container
        tabContainer = (LinearLayout) findViewById(R.id.thread_tab_container);
        navContainer = (LinearLayout) findViewById(R.id.thread_nav_container);
        listView = (ListView) findViewById(R.id.listview_comments);

        // ui nav
        threadBack = (TextView) findViewById(R.id.thread_back);
        threadTitle = (TextView) findViewById(R.id.thread_title);
        threadMore = (ImageView) findViewById(R.id.thread_more);
        threadBack.setOnClickListener(this);
        threadTitle.setOnClickListener(this);
        threadMore.setOnClickListener(this);

        // loader n retry
        lnrManager = LnrManager.generate((FrameLayout) findViewById(R.id.content_thread), new LnrListener() {
            @Override
            public void setRetryEvent(View retryView) {
                ThreadActivity.this.setRetryEvent(retryView);
            }
        });
        // The loading state lasts until onFinished calls showContent, or until a failure before
        // the list exists calls showEmpty.
        lnrManager.showLoading();
    }

    /**
     * The retry button calls only dataThread.init again, so the collection check made in init is
     * not repeated.
     */
    public void setRetryEvent(View retryView) {
        retryView.findViewById(R.id.id_btn_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dataThread.init();
            }
        });
    }

    /**
     * Reads the "id" and "title" extras that openActivity puts in. The title is a placeholder that
     * initPost later replaces with the post's own title.
     */
    public void init() {
        Intent intent = getIntent();
        dataThread = new DataThread();
        dataThread.postId = intent.getStringExtra("id");
        threadTitle.setText(intent.getStringExtra("title"));
        // Every request result comes back through this listener. The code selects the action, and
        // count carries an extra flag whose meaning depends on the code.
        dataThread.setOnFinishListener(new DataThread.OnFinishListener() {
            @Override
            public void onSuccess(int code, int count) {
                switch (code) {
                    // Code 13 builds the whole header from dataThread.post. A count of 9 also
                    // locks the editor.
                    case 13:
                        initPost();
                        if (count == 9) {
                            editorComment.setEditorLocked();
                        }
                        break;

                    // Code 18 is a comment page. The first one creates the adapter through
                    // initData, and later ones only refresh it.
                    case 18:
                        if (!lvInited) {
                            initData();
                        } else {
                            commentAdapter.notifyDataSetChanged();
                            // On a reload back to page 1 while the pinned bar is showing,
                            // selection 1 scrolls the list so the nav header sits at the top.
                            // Index 0 is headerView and index 1 is navView, because initPost adds
                            // them in that order.
                            if (dataThread.pn == 1 && isFixViewVisible) {
                                listView.setSelection(1);
                            }
                        }
                        // A count of 2 puts the footer into its "no more" state, which leaves
                        // loadingMore unchanged, so scrolling to the end asks for nothing further.
                        // Any other count shows "more" and clears loadingMore.
                        if (count == 2) {
                            completeLoad(0);
                        } else {
                            completeLoad(1);
                        }
                        break;

                    // Code 19 follows a comment submit. With no photo or audio pending, it reloads
                    // from page 2 with the spinner showing and closes the editor. Otherwise it
                    // starts sending the first pending attachment for the new commentId.
                    case 19:
                        makeToast(getResources().getString(R.string.text_comment_success));
                        if (editorComment.bitmapA == null && editorComment.bitmapB == null &&
                                editorComment.bitmapC == null && editorComment.bitmapD == null
                                && editorComment.audioFile == null) {
                            completeLoad(2);
                            // Both branches that reload set loadingMore first, so the scroll
                            // listener cannot start a second request before the page arrives.
                            loadingMore = true;
                            dataThread.pn = 2;
                            dataThread.loadMore();
                            editorComment.finish();
                        } else {
                            doUpload(dataThread.commentId);
                        }
                        break;

                    // Codes 22 and 67 repeat the branch of code 19 without the toast. Because
                    // doUpload sends one attachment and clears its slot, each pass here sends the
                    // next one. For example, with photos in slots A and C: code 19 sends A, the
                    // next pass sends C, and the pass after that finds every slot null and
                    // reloads.
                    case 22:
                    case 67:

                        if (editorComment.bitmapA == null && editorComment.bitmapB == null &&
                                editorComment.bitmapC == null && editorComment.bitmapD == null
                                && editorComment.audioFile == null) {
                            completeLoad(2);
                            loadingMore = true;
                            dataThread.pn = 2;
                            dataThread.loadMore();
                            editorComment.finish();
                        } else {
                            doUpload(dataThread.commentId);
                        }
                        break;

                    case 74:
                        makeToast(getResources().getString(R.string.text_vote_success));
                        break;

                    // Codes 35 and 36 both only record the collected state, which is true when
                    // count is 10. popmenuThread shows it the next time the menu opens.
                    case 35:
                    case 36:
                        if (count == 10) {
                            isCollected = true;
                        } else {
                            isCollected = false;
                        }


                        break;

                    case 47:
                    case 1000:
                        makeToast(getResources().getString(R.string.text_action_success));
                        break;

                    // Code 1001 toasts a pinned or unpinned message depending on whether count is
                    // 12.
                    case 1001:
                        if (count == 12) {
                            makeToast(getResources().getString(R.string.text_thread_totop));
                        } else {
                            makeToast(getResources().getString(R.string.text_thread_untop));
                        }
                        break;

                    case 1015:
                        makeToast(getResources().getString(R.string.text_action_success));
                        break;

                    case 24:
                        makeToast(getResources().getString(R.string.text_comment_reported));
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onFailed(int code, String what, String msg) {
                if (!lvInited) {
                    lnrManager.showEmpty();
                    makeToast(getResources().getString(R.string.text_thread_empty));
                } else {
                    makeToast(msg);
                    editorComment.abort();
                    if ((code == Constants.TASK_COMMENT || code == 0) && loadingMore) {
                        dataThread.pn -= 1;
                        completeLoad(1);
                    }
                }
            }

            @Override
            public void onFinished() {
                lnrManager.showContent();

                if (Constants.firstTime) {
                    dialogGuide();
                    Constants.firstTime = false;
                }
            }
        });
        // Starts the post load and, separately, the collected-state check. Their results come back
        // as codes handled above.
        dataThread.init();
        dataThread.collectionCheck();
    }

    /**
     * Builds the reply editor inside tabContainer. Typing the @ character opens the moderator
     * picker. Sending hands the three editor strings to commentSubmit, whose result comes back as
     * code 19.
     */
    private void initEditor() {
        editorComment = new EditorComment(this, tabContainer);
        editorComment.init();
        editorComment.initEmoji();
        editorComment.setEditorStatus();
        editorComment.setAutoHeight();
        editorComment.setAtListener(new AtEditText.OnAtInputListener() {
            @Override
            public void OnAtCharacterInput() {
                dialogAdmins();
            }
        });
        editorComment.setOnSendListener(new EditorComment.OnSendListener() {
            @Override
            public void onSend(String s, String s1, String s2) {
                dataThread.commentSubmit(s, s1, s2);
            }
        });
        layout.addViewPager(editorComment.mEmojiViewPager);

    }

    /**
     * Builds the list header from the loaded post and adds it and the footer to the list.
     * completeLoad looks views up inside footerView, so this method must have run before any
     * completeLoad call.
     */
    public void initPost() {
        final Post post = dataThread.post;
        threadTitle.setText(post.getTitle());

        headerView = inflater.inflate(R.layout.listview_comment_header, null);
        footerView = inflater.inflate(R.layout.listview_comment_footer, null);
        listView.addHeaderView(headerView);
        listView.addFooterView(footerView);

        // Clicking the footer asks for more comments, sets pn to 2, marks a load in progress and
        // shows the spinner. Unlike the scroll path, it does not check loadingMore first.
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dataThread.loadMore();
                dataThread.pn = 2;
                loadingMore = true;
                completeLoad(2);
            }
        });

        // A "thread owner" badge drawn by RoundSpan across the whole string. It is appended after
        // the nickname and level icon.
        SpannableString ss = new SpannableString(
                getResources().getString(R.string.text_thread_owner));
        RoundSpan mRoundSpan = new RoundSpan(getResources().getColor(R.color.colorMainDark),
                getResources().getColor(R.color.textGray), 10);
        ss.setSpan(mRoundSpan, 0, ss.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        UrlImageView avatar = (UrlImageView) headerView.findViewById(R.id.thread_avatar);
        String avatarStr = post.getAvatar();
        // The avatar is loaded only when the post has a URL, so an empty string leaves the
        // layout's default image.
        if (!avatarStr.isEmpty()) {
            avatar.setTag(avatarStr);
            avatar.setImageURL(avatarStr, "avatar");
        }

        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserInfoActivity.openActivity(ThreadActivity.this, post.getUserId());
            }
        });

        TextView nickname = (TextView) headerView.findViewById(R.id.thread_nickname);
        nickname.setText(post.getNickname() + " ");
        String level = post.getLevel();
        // An empty or "0" level is shown as 1, and role "1" overrides any level with "s". For
        // example, level "0" with role "2" becomes "1" and uses the drawable umo_lv_1, while role
        // "1" uses umo_lv_s.
        if (level.isEmpty() || level.equals("0")) {
            level = "1";
        }
        if (post.getRole().equals("1")) {
            level = "s";
        }

        SpannableStringBuilder levelSpan = parseLevel(level);
        nickname.append(levelSpan);
        nickname.append(" ");
        nickname.append(ss);

        TextView addTime = (TextView) headerView.findViewById(R.id.thread_addtime);
        // The post always counts as floor 1, so the floor label is formatted with "1" and then
        // followed by a separator and the post time.
        String floor = String.format(getResources().getString(R.string.text_comment_floor), "1");
        floor += " " + getResources().getString(R.string.text_seprator);

        addTime.setText(floor + " " + post.getAddTime());

        TextView comments = (TextView) headerView.findViewById(R.id.thread_comments);
        comments.setText(post.getComments());
        TextView clicks = (TextView) headerView.findViewById(R.id.thread_clicks);
        clicks.setText(post.getClicks());

        TextView content = (TextView) headerView.findViewById(R.id.thread_content);
        SpannableStringBuilder ssb = parseMessage(post.getContent());
        content.setText(ssb, TextView.BufferType.SPANNABLE);
        content.setTextIsSelectable(true);

        TextView comments1 = (TextView) headerView.findViewById(R.id.thread_share);
        comments1.setOnClickListener(this);

        TextView thupNums = (TextView) headerView.findViewById(R.id.thread_ups);
        // Counts are written only when they are not "0", so a zero leaves the layout's default
        // text next to the icon.
        if (!post.getUpNums().equals("0")) {
            thupNums.setText(post.getUpNums());
        }
        thupNums.setOnClickListener(this);

        TextView thupDown = (TextView) headerView.findViewById(R.id.thread_downs);
        if (!post.getDownNums().equals("0")) {
            thupDown.setText(post.getDownNums());
        }
        thupDown.setOnClickListener(this);

        // img load
        final int size = post.getSize();
        if (size > 0) {
            final ArrayList<String> list = (ArrayList<String>) post.getImgs("large");
            final ArrayList<String> originalList = (ArrayList<String>) post.getImgs("original");
            final ArrayList<String> idList = (ArrayList<String>) post.getImgs("id");

            LinearLayout llPics = (LinearLayout) headerView.findViewById(R.id.thread_imgs);
            float density = Constants.density;
            int dp10 = (int) (density * 10);

            for (int i = 0; i < size; i++) {
                final String url = post.getImg(i, "large");
                final String noUrl = url.replace("/large", "");

                if (url.indexOf("gif") > 0) {
                    GifWebView gifWebView = new GifWebView(headerView.getContext());
                    // With Constants.noPicture set, the views are still added but nothing is
                    // loaded into them.
                    if (!Constants.noPicture) {
                        gifWebView.setCover(url, noUrl);
                    }
                    llPics.addView(gifWebView);
                } else {
                    final UrlImageView imgItem = new UrlImageView(headerView.getContext());
                    imgItem.setMinimumHeight(dp2px(180));
                    imgItem.setBackgroundColor(getResources().getColor(R.color.textLight));
                    imgItem.setTag(url);
                    if (!Constants.noPicture) {
                        imgItem.setImageURL(url, "temp");
                    }

                    imgItem.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    LinearLayout.LayoutParams imgLnrLayout = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    imgLnrLayout.setMargins(dp10, dp10, dp10, 0);
                    imgItem.setAdjustViewBounds(true);
                    // The clicked image opens the same viewer list whichever image it is. If the
                    // first image's id is "0" or empty, only the large URLs are passed with
                    // "none". Otherwise the large, original and id lists are concatenated and
                    // passed with "all". With 3 images, entries 0 to 2 are large, 3 to 5 original
                    // and 6 to 8 ids.
                    imgItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ArrayList<String> imgs = new ArrayList<String>();
                            String thumb = post.getImg(0, "id");
                            imgs.addAll(list);
                            if (thumb.equals("0") || thumb.isEmpty()) {
                                PhotoActivity.openActivity(
                                        ThreadActivity.this,
                                        imgs.toArray(new String[imgs.size()]), "none");
                            } else {
                                imgs.addAll(originalList);
                                imgs.addAll(idList);
                                PhotoActivity.openActivity(
                                        ThreadActivity.this,
                                        imgs.toArray(new String[imgs.size()]), "all");
                            }
                        }
                    });

                    llPics.addView(imgItem, imgLnrLayout);
                }
            }
        }

        // vote
        List<DataThread.Vote> votes = dataThread.votes;
        if (votes.size() > 0) {
            LinearLayout llVotes = (LinearLayout) headerView.findViewById(R.id.thread_votes);
            TextView votesTotal = (TextView) headerView.findViewById(R.id.thread_votes_total);
            votesTotal.setText(String.format(
                    getResources().getString(R.string.text_votes_total), dataThread.votesTotal + ""));

            int votesMaxWidth = Constants.screenWidth - dp2px(60);
            for (int i = 0; i < votes.size(); i++) {
                DataThread.Vote vote = votes.get(i);
                View voteItem = inflater.inflate(R.layout.vote_item, null);
                View rate = voteItem.findViewById(R.id.vote_rate);
                float width = 0;
                int nums = dataThread.votesTotal;
                if (nums > 0) {
                    float ratio = Integer.parseInt(vote.nums) / (float) nums;
                    width = votesMaxWidth * ratio;
                }

                RelativeLayout.LayoutParams lnrLayoutParams
                        = (RelativeLayout.LayoutParams) rate.getLayoutParams();
                lnrLayoutParams.width = (int) width;
                rate.setLayoutParams(lnrLayoutParams);

                TextView title = (TextView) voteItem.findViewById(R.id.vote_title);
                TextView numsView = (TextView) voteItem.findViewById(R.id.vote_nums);

                title.setText((i + 1) + ". " + vote.title);
                numsView.setText(String.format(getResources().getString(R.string.text_vote), vote.nums));
                // The option id travels in the view tag, and the click reads it back to cast the
                // vote. Success comes back as code 74.
                title.setTag(vote.id);
                title.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String id = v.getTag().toString();
                        dataThread.vote(id);
                    }
                });

                LinearLayout.LayoutParams voteItemLayout = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        dp2px(20));
                voteItemLayout.topMargin = dp2px(5);
                llVotes.addView(voteItem, voteItemLayout);
            }
            llVotes.setVisibility(View.VISIBLE);
        }

        // remarks
        List<DataThread.Record> remarks = dataThread.records;
        if (remarks.size() > 0) {
            LinearLayout remark = (LinearLayout) headerView.findViewById(R.id.thread_remark);
            TextView tvRecord = (TextView) headerView.findViewById(R.id.thread_record);
            if (remarks.size() >= 2) {
                remark.setVisibility(View.VISIBLE);
            }

            for (int i = 0; i < remarks.size(); i++) {
                DataThread.Record record = remarks.get(i);
                if (!record.single) {
                    TextView item = new TextView(this);

                    item.setTextSize(14);
                    // Each remark line is the nickname in blue, a separator string and the remark.
                    // Two spaces then precede the time, drawn in light gray at 0.8 of the text
                    // size.
                    SpannableString spannableString = new SpannableString(record.nickname);
                    ForegroundColorSpan colorSpan = new ForegroundColorSpan(
                            getResources().getColor(R.color.textBlue));
                    spannableString.setSpan(colorSpan, 0, record.nickname.length(),
                            Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    item.setText(spannableString);
                    item.append(getResources().getString(R.string.text_comment_cooma));
                    item.append(record.remark);

                    String siteTime = record.addTime;

                    SpannableString timeSpan = new SpannableString(siteTime);
                    colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.textLightGray));
                    timeSpan.setSpan(colorSpan, 0, siteTime.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    timeSpan.setSpan(new RelativeSizeSpan(0.8f), 0, siteTime.length(),
                            Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    item.append("  ");
                    item.append(timeSpan);

                    remark.addView(item);
                }
            }
        }
        // initNav must follow the header, so the nav bar becomes header index 1, which the page-1
        // setSelection(1) relies on. initNavs then builds the pinned copy.
        initAds();
        initNav();
        initNavs();
    }

    public void initAds() {
    }

    /**
     * Adds the scrolling copy of the nav bar as a second list header. Tab 0 shows all comments,
     * and any other tab sets sLz. Either way the floor is cleared, pn goes back to 1 and the list
     * reloads.
     */
    public void initNav() {

        navView = inflater.inflate(R.layout.listview_comment_nav, null);
        listView.addHeaderView(navView);
        TabLayout tabLayout = (TabLayout) navView.findViewById(R.id.thread_comment_nav);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                if (position == 0) {
                    dataThread.floor = "";
                    dataThread.sLz = false;
                    dataThread.pn = 1;
                    dataThread.loadData();
                } else {
                    dataThread.floor = "";
                    dataThread.sLz = true;
                    dataThread.pn = 1;
                    dataThread.loadData();
                }

                // Mirrors the selection into the pinned bar. That bar's listener then runs the
                // same load and selects this tab again, which is already selected. TabLayout
                // therefore calls the empty onTabReselected, and the loop stops there.
                TabLayout tab2 = (TabLayout) fixView.findViewById(R.id.thread_comment_nav);
                TabLayout.Tab tabAt = tab2.getTabAt(position);
                tabAt.select();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // The jump and sort buttons in both bars go to the shared onClick, where they are told
        // apart only by view id.
        TextView jump = (TextView) navView.findViewById(R.id.thread_comment_jump);
        TextView sort = (TextView) navView.findViewById(R.id.thread_comment_sort);
        jump.setOnClickListener(this);
        sort.setOnClickListener(this);
    }

    /**
     * Builds the pinned copy of the nav bar in navContainer. onScroll shows it once the list's
     * first item scrolls away. Its tab listener is the mirror image of initNav's.
     */
    public void initNavs() {
        fixView = inflater.inflate(R.layout.listview_comment_nav, null);
        navContainer.addView(fixView);
        TabLayout tabLayout = (TabLayout) fixView.findViewById(R.id.thread_comment_nav);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                if (position == 0) {
                    dataThread.floor = "";
                    dataThread.sLz = false;
                    dataThread.pn = 1;
                    dataThread.loadData();
                } else {
                    dataThread.floor = "";
                    dataThread.sLz = true;
                    dataThread.pn = 1;
                    dataThread.loadData();
                }

                TabLayout tab2 = (TabLayout) navView.findViewById(R.id.thread_comment_nav);
                TabLayout.Tab tabAt = tab2.getTabAt(position);
                tabAt.select();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        TextView jump = (TextView) fixView.findViewById(R.id.thread_comment_jump);
        TextView sort = (TextView) fixView.findViewById(R.id.thread_comment_sort);
        jump.setOnClickListener(this);
        sort.setOnClickListener(this);
    }

    /**
     * Attaches the adapter over dataThread.commentList, the same list that dialogConfirm removes
     * from. It then installs the scroll listener that drives paging and the pinned bar, and
     * finally sets lvInited.
     */
    public void initData() {
        commentAdapter = new CommentAdapter(dataThread.commentList, this);
        commentAdapter.setOnViewClickListener(new CommentAdapter.OnViewClickListener() {
            @Override
            public void onViewClick(View v, int position, int code) {
                // The adapter reports a position within commentList, not a list position that
                // includes headers.
                final Comment data = dataThread.commentList.get(position);
                // code
                // 1: on image click
                // 2: on menu popup click
                // 3: on content click
                // 5：on name click
                // 6：on zan click
                // 7: on audio play click
                switch (code) {
                    // The viewer list follows the rule of the header images. If the first image's
                    // id is empty or "0", only the large URLs are passed with "none". Otherwise
                    // the original and id lists are appended to the large list and passed with
                    // "all".
                    case 1:
                        String url = data.getImg(0, "id");
                        ArrayList<String> list = (ArrayList<String>) data.getImgs("large");
                        if (url.isEmpty() || url.equals("0")) {
                            PhotoActivity.openActivity(
                                    ThreadActivity.this,
                                    list.toArray(new String[list.size()]), "none");
                        } else {
                            list.addAll(data.getImgs("original"));
                            list.addAll(data.getImgs("id"));
                            PhotoActivity.openActivity(
                                    ThreadActivity.this,
                                    list.toArray(new String[list.size()]), "all");
                        }
                        break;
                    case 2:
                        popwinComment(v, data);
                        break;
                    case 3:
                        ReplyActivity.openActivity(
                                ThreadActivity.this, data.getId(), dataThread.lzId,
                                data.getItemId(), data.getItemClass());
                        break;
                    case 5:
                        UserInfoActivity.openActivity(ThreadActivity.this, data.getUserId());
                        break;
                    // The thumb icon flips locally before the request. The request always sends
                    // "up", whether the icon was just turned on or off.
                    case 6:
                        TextView zan = (TextView) v;
                        Drawable leftOn = getResources().getDrawable(R.drawable.ic_icon_zan_on);
                        Drawable leftOff = getResources().getDrawable(R.drawable.ic_icon_zan);
                        if (zan.isSelected()) {
                            zan.setCompoundDrawablesWithIntrinsicBounds(leftOff, null, null, null);
                            zan.setSelected(false);
                        } else {
                            zan.setCompoundDrawablesWithIntrinsicBounds(leftOn, null, null, null);
                            zan.setSelected(true);
                        }
                        dataThread.like(data.getId(), "comment", "up");
                        break;
                    // Starts the speaker frame animation and streams the comment's attachment. On
                    // completion, the animation stops, goes back to frame 0 and the player is
                    // released.
                    case 7:
                        final ImageView animView = (ImageView) v;
                        AnimationDrawable drawable = (AnimationDrawable) animView.getDrawable();
                        drawable.start();
                        MediaPlayUtil.initNet();
                        String path = data.getAttachment();
                        MediaPlayUtil.playSoundNet(path, new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                ((AnimationDrawable) animView.getDrawable()).stop();
                                ((AnimationDrawable) animView.getDrawable()).selectDrawable(0);
                                MediaPlayUtil.release();
                            }
                        });
                        break;
                    default:
                        break;
                }
            }
        });
        listView.setAdapter(commentAdapter);
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // When scrolling stops with the last position visible (the footer) and no load
                // running, the next page is requested. For example, 2 headers, 22 comments and 1
                // footer give 25 items, so a last visible position of 24 bumps pn and loads.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    if (listView.getLastVisiblePosition() == listView.getCount() - 1) {
                        if (!loadingMore) {
                            dataThread.pn += 1;
                            loadingMore = true;
                            dataThread.loadData();
                            completeLoad(2);
                        }
                    }
                }

                // The adapter is told about scrolling so it can hold off on pictures while moving.
                // Once idle, every visible comment row from firstIndex to lastIndex has its
                // pictures refreshed.
                switch (scrollState) {
                    // onto stop
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        commentAdapter.setScroll(false);
                        for (int i = firstIndex; i <= lastIndex; i++) {
                            commentAdapter.updateItemPics(listView, i);
                        }
                        break;
                    // onto drag
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        commentAdapter.setScroll(true);
                        break;
                    // onto inertia move
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        commentAdapter.setScroll(true);
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The range is clamped to comment rows. With 2 headers, 1 footer and 25 items,
                // first 0 with 8 visible gives firstIndex 2 and lastIndex 8. First 20 with 5
                // visible gives 25, which is clamped to 23.
                firstIndex = firstVisibleItem;
                lastIndex = firstIndex + visibleItemCount;
                if (firstIndex < listView.getHeaderViewsCount()) {
                    firstIndex = listView.getHeaderViewsCount();
                }
                if (lastIndex >= totalItemCount - listView.getFooterViewsCount()) {
                    lastIndex = totalItemCount - listView.getFooterViewsCount() - 1;
                }
                // The pinned bar appears as soon as the main header is no longer the first visible
                // item and hides again when it is. The flag keeps setVisibility from being called
                // on every scroll event.
                if (firstVisibleItem > 0 && !isFixViewVisible) {
                    isFixViewVisible = true;
                    navContainer.setVisibility(View.VISIBLE);
                } else if (firstVisibleItem <= 0 && isFixViewVisible) {
                    isFixViewVisible = false;
                    navContainer.setVisibility(View.GONE);
                }
            }
        });

        lvInited = true;
    }

    // 0 for no more
    // 1 for more available
    // 2 for loading
    public void completeLoad(int code) {
        TextView more = (TextView) footerView.findViewById(R.id.loadmore_text);
        ProgressBar pb = (ProgressBar) footerView.findViewById(R.id.loadmore_spinner);
        switch (code) {
            case 0:
                pb.setVisibility(View.GONE);
                more.setText(getResources().getString(R.string.text_nomore));
                break;
            case 1:
                pb.setVisibility(View.GONE);
                more.setText(getResources().getString(R.string.text_more));
                loadingMore = false;
                break;
            case 2:
                pb.setVisibility(View.VISIBLE);
                more.setText("");
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.thread_comment_jump:
                dialogJump();
                break;

            // Any sort value other than "asc" counts as descending and switches to "asc". The
            // tapped label is updated, and so is a second one: navView's when the pinned bar is
            // visible, otherwise fixView's. The change also clears the floor jump and reloads from
            // page 1.
            case R.id.thread_comment_sort:
                TextView sort = (TextView) view;
                if (dataThread.sort.equals("asc")) {
                    if (isFixViewVisible) {
                        TextView sort1 = (TextView) navView.findViewById(R.id.thread_comment_sort);
                        sort1.setText(getResources().getString(R.string.text_sort_desc));
                    } else {
                        TextView sort1 = (TextView) fixView.findViewById(R.id.thread_comment_sort);
                        sort1.setText(getResources().getString(R.string.text_sort_desc));

                    }
                    sort.setText(getResources().getString(R.string.text_sort_desc));
                    dataThread.floor = "";
                    dataThread.sort = "desc";
                    dataThread.pn = 1;
                    dataThread.loadData();
                } else {
                    if (isFixViewVisible) {
                        TextView sort1 = (TextView) navView.findViewById(R.id.thread_comment_sort);
                        sort1.setText(getResources().getString(R.string.text_sort_asc));
                    } else {
                        TextView sort1 = (TextView) fixView.findViewById(R.id.thread_comment_sort);
                        sort1.setText(getResources().getString(R.string.text_sort_asc));
                    }
                    sort.setText(getResources().getString(R.string.text_sort_asc));
                    dataThread.floor = "";
                    dataThread.sort = "asc";
                    dataThread.pn = 1;
                    dataThread.loadData();
                }
                break;

            // The post thumb-up and thumb-down only flip their icon and selected state locally.
            // They always send "up" or "down" respectively, whichever way the icon just flipped.
            case R.id.thread_ups:
                TextView votesUp = (TextView) view;
                if (votesUp.isSelected()) {
                    Drawable drawableOff = getResources().getDrawable(R.drawable.ic_icon_thumbup);
                    votesUp.setCompoundDrawablesWithIntrinsicBounds(drawableOff, null, null, null);
                    votesUp.setSelected(false);
                } else {
                    Drawable drawableOn = getResources().getDrawable(R.drawable.ic_icon_thumbup_on);
                    votesUp.setCompoundDrawablesWithIntrinsicBounds(drawableOn, null, null, null);
                    votesUp.setSelected(true);
                }
                dataThread.like(dataThread.postId, "post", "up");
                break;

            case R.id.thread_downs:
                TextView votesDown = (TextView) view;
                if (votesDown.isSelected()) {
                    Drawable drawableOff = getResources().getDrawable(R.drawable.ic_icon_thumbdown);
                    votesDown.setCompoundDrawablesWithIntrinsicBounds(drawableOff, null, null, null);
                    votesDown.setSelected(false);
                } else {
                    Drawable drawableOn = getResources().getDrawable(R.drawable.ic_icon_thumbdown_on);
                    votesDown.setCompoundDrawablesWithIntrinsicBounds(drawableOn, null, null, null);
                    votesDown.setSelected(true);
                }
                dataThread.like(dataThread.postId, "post", "down");
                break;

            case R.id.thread_share:
                shareText();
                break;

            case R.id.thread_more:
                popmenuThread(view);
                break;

            // Both the back arrow and the title close the screen, which runs the overridden finish
            // below.
            case R.id.thread_back:
            case R.id.thread_title:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Sends at most one attachment per call, taking the first non-null of photo slots A, B, C and
     * D and then audio, with slot numbers "1" to "5". The chosen slot is cleared and its preview
     * hidden, so the next call from the code 22 or 67 callback picks the following attachment.
     */
    public void doUpload(String id) {
        if (editorComment.bitmapA != null) {
            dataThread.uploadPhoto(id, editorComment.bitmapA, "1");
            editorComment.bitmapA = null;
            editorComment.photoViewA.setImageDrawable(null);
            editorComment.photoViewA.setVisibility(View.GONE);
        } else if (editorComment.bitmapB != null) {
            dataThread.uploadPhoto(id, editorComment.bitmapB, "2");
            editorComment.bitmapB = null;
            editorComment.photoViewB.setImageDrawable(null);
            editorComment.photoViewB.setVisibility(View.GONE);
        } else if (editorComment.bitmapC != null) {
            dataThread.uploadPhoto(id, editorComment.bitmapC, "3");
            editorComment.bitmapC = null;
            editorComment.photoViewC.setImageDrawable(null);
            editorComment.photoViewC.setVisibility(View.GONE);
        } else if (editorComment.bitmapD != null) {
            dataThread.uploadPhoto(id, editorComment.bitmapD, "4");
            editorComment.bitmapD = null;
            editorComment.photoViewD.setImageDrawable(null);
            editorComment.photoViewD.setVisibility(View.GONE);
        } else if (editorComment.audioFile != null) {
            dataThread.uploadAudio(id, editorComment.audioFile, "5");
            editorComment.audioFile = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_CANCELED)
            return;
        if (requestCode == 10) {
            File picture;
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                picture = new File(Environment.getExternalStorageDirectory() + File.separator
                        + "FGOwiki" + File.separator + "temp" + File.separator + PhotoUtils.filename);
            } else {
                picture = new File(this.getFilesDir() + File.separator + PhotoUtils.filename);
            }
            // The picture is compressed to a file and then to Base64, and decoded back into a
            // bitmap only for the editor preview. The URL_SAFE flag must match the encoding that
            // compressBase64 produces. When compressBase64 returns null, nothing is attached.
            String filePath = PhotoUtils.compressBitmap(picture.getPath());
            String base64 = PhotoUtils.compressBase64(filePath);

            if (base64 != null) {
                byte[] imgbytes = Base64.decode(base64, Base64.URL_SAFE);
                Bitmap bitmap = BitmapFactory.decodeByteArray(imgbytes, 0, imgbytes.length);
                Drawable drawable = new BitmapDrawable(getResources(), bitmap);
                editorComment.setPhoto(filePath, drawable);
            }
        }
        if (data == null)
            return;
        if (requestCode == 30) {
            Uri selectedImage = data.getData();
            File file = PhotoUtils.getFileByUri(this, selectedImage);
            String filePath = PhotoUtils.compressBitmap(file.getPath());
            String base64 = PhotoUtils.compressBase64(filePath);

            if (base64 != null) {
                byte[] imgbytes = Base64.decode(base64, Base64.URL_SAFE);
                Bitmap bitmap = BitmapFactory.decodeByteArray(imgbytes, 0, imgbytes.length);
                Drawable drawable = new BitmapDrawable(getResources(), bitmap);
                editorComment.setPhoto(filePath, drawable);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the thread's overflow menu. When the thread is collected, the collect item is
     * relabelled. Users who are not moderators (isBms false) have delete, pin and manage hidden;
     * the variable named report holds the delete item. Returning false leaves the click
     * unconsumed.
     */
    protected void popmenuThread(View about) {
        PopupMenu popup = new PopupMenu(this, about);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_forum_threads, popup.getMenu());
        if (isCollected) {
            MenuItem menuItemOld = popup.getMenu().findItem(R.id.thread_menu_collect);
            menuItemOld.setTitle(getResources().getString(R.string.text_favrite_off));
        }
        if (!UserInfo.shared().forum.isBms) {
            MenuItem report = popup.getMenu().findItem(R.id.thread_menu_delete);
            report.setVisible(false);
            MenuItem totop = popup.getMenu().findItem(R.id.thread_menu_totop);
            totop.setVisible(false);
            MenuItem manage = popup.getMenu().findItem(R.id.thread_menu_manage);
            manage.setVisible(false);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.thread_menu_collect:
                        dataThread.collectionAction();
                        break;
                    case R.id.thread_menu_report:
                        dataThread.actionReport(dataThread.postId, "post");
                        break;
                    case R.id.thread_menu_delete:
                        dialogDelete(dataThread.postId);
                        break;
                    case R.id.thread_menu_totop:
                        dataThread.threadTop();
                        break;
                    case R.id.thread_menu_manage:
                        AdminActivity.openActivity(ThreadActivity.this, dataThread.lzId, dataThread.postId);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        popup.show();
    }

    /**
     * Builds a small action popup for one comment. Its listeners are reset on every call so they
     * capture the current item.
     */
    protected void popwinComment(View v, final Comment item) {
        if (popwinComment == null) {
            View view = getLayoutInflater().inflate(R.layout.popwin_forum_comment, null);
            popwinComment = new PopupWindow(view,
                    dp2px(225),
                    dp2px(25));
            // A non-focusable popup with a background drawable and outside touch enabled dismisses
            // when touched outside without taking focus from the editor.
            popwinComment.setFocusable(false);
            popwinComment.setOutsideTouchable(true);
            popwinComment.setBackgroundDrawable(new ColorDrawable());
            popwinComment.setAnimationStyle(R.style.PopwinAnim);
        }
        TextView report = (TextView) popwinComment.getContentView().findViewById(R.id.popwin_comment_report);
        report.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialogConfirm(item, "report");
                popwinComment.dismiss();
            }
        });
        TextView reply = (TextView) popwinComment.getContentView().findViewById(R.id.popwin_comment_reply);
        reply.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                popwinComment.dismiss();
                ReplyActivity.openActivity(ThreadActivity.this, item.getId(), dataThread.lzId,
                        item.getItemId(), item.getItemClass());
            }
        });
        TextView delete = (TextView) popwinComment.getContentView().findViewById(R.id.popwin_comment_delete);
        // Delete is offered when the viewer wrote the thread and has isVip, or wrote this comment,
        // or is a moderator. User id comparisons happen only when a user is logged in. The popup
        // is 225dp wide when delete is offered and 150dp otherwise.
        if (((UserInfo.shared().user != null &&
                UserInfo.shared().user.userId.equals(dataThread.lzId)) &&
                UserInfo.shared().forum.isVip) ||
                (UserInfo.shared().user != null &&
                        UserInfo.shared().user.userId.equals(item.getUserId())) ||
                UserInfo.shared().forum.isBms) {
            popwinComment.setWidth(dp2px(225));
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialogConfirm(item, "delete");
                    popwinComment.dismiss();
                }
            });
        } else {
            popwinComment.setWidth(dp2px(150));
        }

        // A drop-down normally opens below its anchor. The y offset of minus the anchor height,
        // less another 3dp, lifts it to sit just over the comment's menu button.
        popwinComment.showAsDropDown(v, 0, -v.getHeight() - dp2px(3));
    }

    /**
     * show() comes before setContentView because an AlertDialog builds its own layout when shown.
     * Replacing the window content afterward is what puts dialog_confirm on screen.
     */
    private void dialogConfirm(final Comment model, String code) {
        final AlertDialog confirm = new AlertDialog.Builder(this).create();
        confirm.show();
        Window window = confirm.getWindow();
        window.setContentView(R.layout.dialog_confirm);
        window.setBackgroundDrawable(new ColorDrawable(0x00000000));

        TextView confirmInfo = (TextView) window.findViewById(R.id.confirm_info);
        TextView cancel = (TextView) window.findViewById(R.id.dialog_cancel);
        TextView submit = (TextView) window.findViewById(R.id.dialog_ok);
        if (code.equals("delete")) {
            confirmInfo.setText(String.format(
                    getResources().getString(R.string.text_comment_delete_confirm), model.getFloor()));
            submit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The delete request carries "bms" for moderators and "lz" for everyone else.
                    // The comment is removed from the local list at once, without waiting for the
                    // server's reply.
                    String role = "";
                    if (UserInfo.shared().forum.isBms) {
                        role = "bms";
                    } else {
                        role = "lz";
                    }
                    dataThread.commentDelete(model.getId(), role);
                    dataThread.commentList.remove(model);
                    commentAdapter.notifyDataSetChanged();
                    confirm.dismiss();
                }
            });
        }
        if (code.equals("report")) {
            confirmInfo.setText(String.format(
                    getResources().getString(R.string.text_comment_report_confirm), model.getFloor()));
            submit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dataThread.actionReport(model.getId(), "comment");
                    confirm.dismiss();
                }
            });
        }

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirm.dismiss();
            }
        });
    }

    /**
     * Hides the keyboard and lists dataThread.bms in a full-size transparent dialog. Picking an
     * entry inserts an @ mention with that entry's id and name into the editor.
     */
    private void dialogAdmins() {
        editorComment.hideSoftInput();
        final CustomDialog customDialog = new CustomDialog(this, 1, 1);
        View dialogview = LayoutInflater.from(this).inflate(R.layout.dialog_friends, null);

        TextView back = (TextView) dialogview.findViewById(R.id.dialog_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                customDialog.dismiss();
            }
        });
        ListView bms = (ListView) dialogview.findViewById(R.id.listview_friends);
        bms.setAdapter(new BmsAdapter(dataThread.bms, this));
        bms.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListView listView = (ListView) parent;
                Bms bms = (Bms) listView.getItemAtPosition(position);
                editorComment.editor.addAtContent(bms.id, bms.name);
                customDialog.dismiss();
            }
        });

        customDialog.addContentView(dialogview, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        customDialog.getWindow().setDimAmount(0);
        customDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        customDialog.show();
    }

    private void dialogJump() {
        // Does nothing while pc is 0 or less, so the page-jump dialog opens only when the thread
        // reports pages.
        if (dataThread.pc <= 0) {
            return;
        }
        final AlertDialog confirm = new AlertDialog.Builder(this).create();
        confirm.show();
        Window window = confirm.getWindow();
        window.setContentView(R.layout.dialog_confirm_picker);
        window.setBackgroundDrawable(new ColorDrawable(0x00000000));
        // Clearing FLAG_ALT_FOCUSABLE_IM lets the soft keyboard appear for the EditText inside
        // this AlertDialog.
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        TextView confirmInfo = (TextView) window.findViewById(R.id.confirm_info);
        TextView cancel = (TextView) window.findViewById(R.id.dialog_cancel);
        TextView submit = (TextView) window.findViewById(R.id.dialog_ok);
        confirmInfo.setText(getResources().getString(R.string.text_page_jump_title));
        final EditText floor = (EditText) window.findViewById(R.id.dialog_text);
        StringScrollPicker picker = (StringScrollPicker) window.findViewById(R.id.dialog_picker);
        // Reuses the picker dialog layout with the picker hidden. The text field's hint is
        // dataThread.tc.
        picker.setVisibility(View.GONE);
        floor.setVisibility(View.VISIBLE);
        floor.setHint(dataThread.tc);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirm.dismiss();
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The typed floor becomes dataThread.floor and the list reloads from page 1. An
                // empty field sets floor to "", which is the same value the tabs and sort use for
                // no jump.
                dataThread.pn = 1;
                dataThread.floor = floor.getText().toString();
                dataThread.loadData();
                confirm.dismiss();
            }
        });

    }

    /**
     * Asks for a delete reason from three options. Only the third option reveals the text field.
     */
    private void dialogDelete(final String id) {
        final AlertDialog confirm = new AlertDialog.Builder(this).create();
        confirm.show();
        Window window = confirm.getWindow();
        window.setContentView(R.layout.dialog_confirm_picker);
        window.setBackgroundDrawable(new ColorDrawable(0x00000000));
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        TextView confirmInfo = (TextView) window.findViewById(R.id.confirm_info);
        TextView cancel = (TextView) window.findViewById(R.id.dialog_cancel);
        TextView submit = (TextView) window.findViewById(R.id.dialog_ok);
        confirmInfo.setText(getResources().getString(R.string.text_thread_delete_title));
        final EditText floor = (EditText) window.findViewById(R.id.dialog_text);
        final StringScrollPicker picker = (StringScrollPicker) window.findViewById(R.id.dialog_picker);
        List<String> provinceList = new ArrayList<>(Arrays.asList(
                getResources().getString(R.string.text_thread_delete_opa),
                getResources().getString(R.string.text_thread_delete_opb),
                getResources().getString(R.string.text_thread_delete_opc)));
        picker.setData(provinceList);

        picker.setOnSelectedListener(new ScrollPickerView.OnSelectedListener() {
            @Override
            public void onSelected(ScrollPickerView scrollPickerView, int position) {
                if (position == 2) {
                    floor.setVisibility(View.VISIBLE);
                } else {
                    floor.setVisibility(View.GONE);
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirm.dismiss();
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The reason sent depends on the selected position. Position 0 sends an empty
                // string, position 1 sends option b's own text and position 2 sends what was
                // typed.
                int pos = picker.getSelectedPosition();
                String param = "";
                switch (pos) {
                    case 1:
                        param = getResources().getString(R.string.text_thread_delete_opb);
                        break;
                    case 2:
                        param = floor.getText().toString();
                        break;
                    default:
                        break;
                }
                dataThread.threadDelete(id, param);
                confirm.dismiss();
            }
        });
    }

    /**
     * Shows a full-screen, undimmed guide overlay that closes when its text is tapped. onFinished
     * calls it only while Constants.firstTime is set.
     */
    private void dialogGuide() {
        final CustomDialog customDialog = new CustomDialog(this, 1, 1);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_guide, null);
        TextView guideText = (TextView) dialogView.findViewById(R.id.guide_text);
        guideText.setText(getResources().getString(R.string.text_guide_thread));
        guideText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                customDialog.dismiss();
            }
        });

        customDialog.addContentView(dialogView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        customDialog.getWindow().setDimAmount(0);
        customDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        customDialog.show();
    }

    /**
     * When the post has a first large image, the share is typed as an image with that URL as the
     * stream. Otherwise it is plain text. Both carry the title as subject and a link built from
     * the post id as text.
     */
    private void shareText() {
        Intent textIntent = new Intent(Intent.ACTION_SEND);
        Post post = dataThread.post;
        if (!post.getImg(0, "large").equals("")) {
            textIntent.setType("image/*");
            textIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(post.getImg(0, "large")));
        } else {
            textIntent.setType("text/plain");
        }
        textIntent.putExtra(Intent.EXTRA_SUBJECT, post.getTitle());
        textIntent.putExtra(Intent.EXTRA_TEXT, "http://fgowiki.example/app/html/" + post.getId() + "?classes=post");
        startActivity(Intent.createChooser(textIntent,
                getResources().getString(R.string.text_share)));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Releases any playing comment audio when the screen closes. The transition override must come
     * after super.finish to replace the exit animation.
     */
    @Override
    public void finish() {
        super.finish();
        MediaPlayUtil.release();
        overridePendingTransition(R.anim.hold, R.anim.fade_out);
    }

    /**
     * Starts this screen with the extras that init reads back: "id" is required for loading, and
     * "title" is shown until the post arrives.
     */
    public static void openActivity(Context context, String id, String title) {
        Intent intent = new Intent(context, ThreadActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    /**
     * Returns the level text with an 11 by 16dp icon drawn over it. The icon's drawable name is
     * "umo_lv_" plus the level. An unknown name gives id 0, getDrawable throws, the exception is
     * caught and the plain level text is returned. Night mode draws the icon at alpha 130 of 255.
     */
    private SpannableStringBuilder parseLevel(String level) {
        String drawableId = "umo_lv_" + level;
        SpannableStringBuilder spanBuilder = new SpannableStringBuilder(level);
        Drawable drawable;

        try {
            int id = inflater.getContext().getResources().getIdentifier(
                    drawableId, "drawable", "com.cyririo.fgo.fgowiki");
            drawable = inflater.getContext().getResources().getDrawable(id);
            drawable.setBounds(0, 0, (int) (11 * Constants.density), (int) (16 * Constants.density));
            if (Constants.nightMode) {
                drawable.setAlpha(130);
            }
            ImageSpan span = new ImageSpan(drawable);
            spanBuilder.setSpan(span, 0, level.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return spanBuilder;
    }

    /**
     * Converts the HTML body to spans and then draws an icon over each [em_faceN] token. The regex
     * runs over html.toString(), and the builder was created from that same Spanned, so match
     * offsets line up with builder offsets.
     */
    private SpannableStringBuilder parseMessage(String msg) {
        Spanned html = Html.fromHtml(msg);
        SpannableStringBuilder spanBuilder = new SpannableStringBuilder(html);
        String regex = "\\[em_face[\\d]+\\]";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(html.toString());

        Drawable drawable;

        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            String match = matcher.group();
            // The brackets are stripped to get the drawable name. For example, "[em_face12]"
            // becomes "em_face12" at 20dp, while "em_face40" has a number above 34 and is drawn at
            // 50dp. A token with no matching drawable throws inside the try and stays as plain
            // text.
            match = match.substring(1, match.length() - 1);

            try {
                int id = inflater.getContext().getResources().getIdentifier(
                        match, "drawable", "com.cyririo.fgo.fgowiki");
                drawable = inflater.getContext().getResources().getDrawable(id);
                int faceSize = (int) (20 * Constants.density);
                if (Integer.parseInt(match.replace("em_face", "")) > 34) {
                    faceSize = (int) (50 * Constants.density);
                }
                drawable.setBounds(0, 0, faceSize, faceSize);

                if (Constants.nightMode) {
                    drawable.setAlpha(130);
                }

                ImageSpan span = new ImageSpan(drawable);
                spanBuilder.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return spanBuilder;
    }
}
