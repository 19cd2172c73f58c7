/*
 * Hosts four tab pages (home, codex, forum, user) in a ViewPager and keeps the tab icons, title
 * bars and currentIndex in step, whether the user taps a tab or swipes. Taps on the search text
 * views open SearchActivity with the current tab index as the request code. onActivityResult uses
 * that code to show the keyword with a tappable delete icon and to pass a key/value map to the
 * OnSearchListener that tab's fragment registered. Fragments report category and forum choices
 * through onItemSelected, which feeds later searches and new posts, while mHandler both resets the
 * double-back exit flag and delays the unread-message check that rings the bell.
 */
package com.cyririo.fgo.fgowiki;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends BaseActivity
        implements View.OnClickListener, BaseFragment.Callbacks {
    /**
     * Page positions of the four tabs. They are compile-time constants, so the adapter can use
     * them as switch labels, and they double as the startActivityForResult request codes for
     * search.
     */
    private final int homeIndex  = 0;
    private final int codexIndex = 1;
    private final int forumIndex = 2;
    private final int userIndex  = 3;
    private int currentIndex = homeIndex;
    /**
     * Page count reported by the adapter; it must cover every index constant above, or getItem is
     * never asked for the missing pages.
     */
    private int FRAGMENT_COUNT = 4;

    private ImageView tabHome,tabCodex,tabForum,tabUser;
    private RelativeLayout tabHomeTitle,tabCodexTitle,tabForumTitle,tabUserTitle;
    private ViewPager fragmentContainer;
    private TextView homeSearch, codexSearch, forumSearch;
    private FragmentHome    fragHome;
    private FragmentCodex   fragCodex;
    private FragmentForum   fragForum;
    private FragmentUser    fragUser;


    /**
     * Category passed as "cate" when searching from the codex tab; onItemSelected replaces it when
     * the codex fragment picks a category.
     */
    private String codexCate = "78";
    /**
     * Forum id sent with forum searches and with new posts; onItemSelected sets it from the part
     * of the value before "|".
     */
    private String forumId = "40";
    private String forumTitle = "";

    private ImageView btnMsgs;
    private TextView btnNewPost;
    private ImageView btnBell;
    private ImageView btnCodexCates;

    private UrlMediaPlayer audioPlayer;

    /**
     * Registered by the fragments through the setters below and null until then, so every use
     * checks for null first.
     */
    private OnSearchListener onHomeSearchListener;
    private OnSearchListener onCodexSearchListener;
    private OnSearchListener onForumSearchListener;

    /**
     * fragment adapter
     */
    public class FragmentAdapter extends FragmentPagerAdapter {
        public FragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Creates each page lazily and caches it in the activity's fields, so repeated calls for
         * the same position return the same instance; a position outside 0–3 matches no case and
         * returns null.
         */
        @Override
        public Fragment getItem(int i) {
            BaseFragment fragment = null;
            switch (i) {
                case homeIndex:
                    if (fragHome == null) {
                        fragHome = new FragmentHome();
                    }
                    fragment = fragHome;
                    break;
                case codexIndex:
                    if (fragCodex == null) {
                        fragCodex = new FragmentCodex();
                    }
                    fragment = fragCodex;
                    break;
                case forumIndex:
                    if (fragForum == null) {
                        fragForum = new FragmentForum();
                    }
                    fragment = fragForum;
                    break;
                case userIndex:
                    if (fragUser == null) {
                        fragUser = new FragmentUser();
                    }
                    fragment = fragUser;
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return FRAGMENT_COUNT;
        }
    }

    /**
     * The LnrManager layout ids and Constants.isPad are set before any view is inflated, and bind
     * must run before initHome because initHome uses fragmentContainer and the tab views it looks
     * up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LnrManager.BASE_RETRY_LAYOUT_ID = R.layout.base_retry;
        LnrManager.BASE_LOADING_LAYOUT_ID = R.layout.base_loading;
        LnrManager.BASE_EMPTY_LAYOUT_ID = R.layout.base_empty;
        Constants.isPad = isPad();
        setContentView(R.layout.activity_main);
        overridePendingTransition(R.anim.fade_in, R.anim.hold);
        bind();
        initHome();
        setStatusBarColor();
    }

    private void initHome() {
        FragmentAdapter adapter = new FragmentAdapter(getSupportFragmentManager());
        // With four pages, a limit of 3 keeps every other page within range of the current one, so
        // once created no page fragment is torn down when switching tabs.
        fragmentContainer.setOffscreenPageLimit(3);
        fragmentContainer.setAdapter(adapter);
        fragmentContainer.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageSelected(int i) {
                clearTabs();
                hideAllTitles();
                switch (i) {
                    case 0:
                        fragmentContainer.setCurrentItem(i);
                        tabHome.setSelected(true);
                        tabHomeTitle.setVisibility(View.VISIBLE);
                        currentIndex = homeIndex;
                        break;
                    case 1:
                        fragmentContainer.setCurrentItem(i);
                        tabCodex.setSelected(true);
                        tabCodexTitle.setVisibility(View.VISIBLE);
                        currentIndex = codexIndex;
                        break;
                    case 2:
                        fragmentContainer.setCurrentItem(i);
                        tabForum.setSelected(true);
                        tabForumTitle.setVisibility(View.VISIBLE);
                        currentIndex = forumIndex;
                        break;
                    case 3:
                        fragmentContainer.setCurrentItem(i);
                        tabUser.setSelected(true);
                        tabUserTitle.setVisibility(View.VISIBLE);
                        currentIndex = userIndex;
                        break;
                }
            }
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        tabHome.setSelected(true);
        // Shows the unread indicator at startup when a logged-in user already has messages.
        if (UserInfo.shared().user != null && UserInfo.shared().user.messges > 0)
            ringBell();
        // Starting the timer here means an onResume within the next 30 seconds does not poll for
        // messages again.
        timeMillis = System.currentTimeMillis();
    }

    /**
     * Looks up every view and makes the activity their click listener; it ends with linkSearch
     * because that needs the three search views to exist.
     */
    private void bind() {
        fragmentContainer = (ViewPager) findViewById(R.id.fragment_container);

        homeSearch = (TextView)findViewById(R.id.txt_home_search);
        codexSearch = (TextView)findViewById(R.id.txt_codex_search);
        forumSearch = (TextView)findViewById(R.id.txt_forum_search);

        tabHome = (ImageView)findViewById(R.id.txt_home);
        tabCodex = (ImageView)findViewById(R.id.txt_codex);
        tabForum = (ImageView)findViewById(R.id.txt_bbs);
        tabUser = (ImageView)findViewById(R.id.txt_profile);

        btnMsgs = (ImageView)findViewById(R.id.btn_msgs);
        btnNewPost = (TextView)findViewById(R.id.btn_new_post);
        btnBell = (ImageView)findViewById(R.id.bell);
        btnCodexCates = (ImageView)findViewById(R.id.btn_codex_cate);

        tabHomeTitle  =  (RelativeLayout)findViewById(R.id.tab_title_index);
        tabCodexTitle =  (RelativeLayout)findViewById(R.id.tab_title_codex);
        tabForumTitle =  (RelativeLayout)findViewById(R.id.tab_title_forum);
        tabUserTitle  =  (RelativeLayout)findViewById(R.id.tab_title_user);

        tabHome.setOnClickListener(this);
        tabCodex.setOnClickListener(this);
        tabForum.setOnClickListener(this);
        tabUser.setOnClickListener(this);

        btnMsgs.setOnClickListener(this);
        btnCodexCates.setOnClickListener(this);
        btnNewPost.setOnClickListener(this);
        btnBell.setOnClickListener(this);

        linkSearch();
    }

    /**
     * Gives the instance returned by getInstance a listener that opens SearchActivity, with extras
     * that depend on the active tab. For example, on the codex tab it sends from="codex" and
     * cate=codexCate. On the user tab no "from" is sent. The request code is currentIndex (0–3),
     * which onActivityResult accepts because it is below 10.
     */
    public void linkSearch() {
        CustomLinkMovementMethod m = (CustomLinkMovementMethod)CustomLinkMovementMethod.getInstance();
        m.setOnTextClickListener(new CustomLinkMovementMethod.TextClickedListener() {
            @Override
            public void onTextClicked() {
                Intent searchIntent = new Intent(MainActivity.this, SearchActivity.class);
                if (currentIndex == homeIndex)
                    searchIntent.putExtra("from", "home");
                if (currentIndex == codexIndex) {
                    searchIntent.putExtra("from", "codex");
                    searchIntent.putExtra("cate", codexCate);
                }
                if (currentIndex == forumIndex) {
                    searchIntent.putExtra("from", "forum");
                    searchIntent.putExtra("forum", forumId);
                }
                startActivityForResult(searchIntent, currentIndex);
            }
        });
        homeSearch.setMovementMethod(m);
        codexSearch.setMovementMethod(m);
        forumSearch.setMovementMethod(m);
    }

    public void clearTabs() {
        tabHome.setSelected(false);
        tabCodex.setSelected(false);
        tabForum.setSelected(false);
        tabUser.setSelected(false);
    }

    public void hideAllTitles() {
        tabCodexTitle.setVisibility(View.GONE);
        tabHomeTitle.setVisibility(View.GONE);
        tabForumTitle.setVisibility(View.GONE);
        tabUserTitle.setVisibility(View.GONE);
    }

    /**
     * view click callback
     * @param view
     */
    @Override
    public void onClick(View view) {
        // Tapping the tab that is already active does nothing. Otherwise it resets all tabs and
        // titles and selects the tapped one. setCurrentItem also triggers onPageSelected, which
        // repeats the same updates for the new page.
        switch (view.getId()) {
            case R.id.txt_home:
                if (currentIndex == homeIndex) break;
                clearTabs();
                hideAllTitles();
                tabHome.setSelected(true);
                tabHomeTitle.setVisibility(View.VISIBLE);
                fragmentContainer.setCurrentItem(homeIndex);
                currentIndex = homeIndex;
                break;
            case R.id.txt_codex:
                if (currentIndex == codexIndex) break;
                clearTabs();
                hideAllTitles();
                tabCodex.setSelected(true);
                tabCodexTitle.setVisibility(View.VISIBLE);
                fragmentContainer.setCurrentItem(codexIndex);
                currentIndex = codexIndex;
                break;
            case R.id.txt_bbs:
                if (currentIndex == forumIndex) break;
                clearTabs();
                hideAllTitles();
                tabForum.setSelected(true);
                tabForumTitle.setVisibility(View.VISIBLE);
                fragmentContainer.setCurrentItem(forumIndex);
                currentIndex = forumIndex;
                break;
            case R.id.txt_profile:
                if (currentIndex == userIndex) break;
                clearTabs();
                hideAllTitles();
                tabUser.setSelected(true);
                tabUserTitle.setVisibility(View.VISIBLE);
                fragmentContainer.setCurrentItem(userIndex);
                currentIndex = userIndex;
                break;
            case R.id.btn_codex_cate:
                if (onCodexSearchListener != null) {
                    onCodexSearchListener.onButtonClick(btnCodexCates);
                    // Flips the category button's selected state on each tap; onItemSelected
                    // clears it once the codex fragment reports a choice.
                    btnCodexCates.setSelected(!btnCodexCates.isSelected()? true: false);
                }
                break;
            case R.id.btn_new_post:
                if (UserInfo.shared().user == null) {
                    LoginActivity.openActivity(this);
                } else {
                    // Posting needs a logged-in user; otherwise the login screen opens instead.
                    PostActivity.openActivity(this, forumId, forumTitle);
                }
                break;
            // The message button and the bell both lead here; a logged-in user has the unread
            // indicator cleared before the message list opens.
            case R.id.btn_msgs:
            case R.id.bell:
                if (UserInfo.shared().user == null) {
                    LoginActivity.openActivity(this);
                } else {
                    btnMsgs.setSelected(false);
                    btnBell.setVisibility(View.GONE);
                    UserMessageActivity.openActivity(this);
                }
        }
    }

    /**
     * For the forum tag the value is "id|title", so "40|General" gives forumId "40" and forumTitle
     * "General". A value without "|" makes indexOf return -1, and substring(0, -1) throws. The
     * "user" tag changes nothing.
     */
    @Override
    public void onItemSelected(String tag, String value) {
        if (tag.equals("codex")) {
            btnCodexCates.setSelected(false);
            codexCate = value;
        }

        if (tag.equals("forum")) {
            forumId = value.substring(0, value.indexOf("|"));
            forumTitle = value.substring(value.indexOf("|") + 1, value.length());
        }

        if (tag.equals("user")) {

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes below 10 are the tab indices sent by linkSearch; any other code, or a null
        // intent, goes straight to super. A blank keyword returns before anything is shown or
        // searched.
        if (requestCode < 10 && data != null) {
            Map<String,String> pairs = new HashMap<>();
            String keyword = data.getStringExtra("wd");
            if (keyword.trim().isEmpty()) return;
            final float scale = getResources().getDisplayMetrics().density;
            // Builds the delete marker. Its first character is drawn as a 16dp remove icon, so at
            // density 2.0 the icon is 32 px square.
            SpannableString deleteSpan = new SpannableString(getString(R.string.text_smp_delete));
            Drawable drawable = getResources().getDrawable(R.drawable.ic_icon_remove);
            int size = (int)(16 * scale);
            drawable.setBounds(0, 0, size, size);
            ImageSpan imageSpan = new ImageSpan(drawable);
            deleteSpan.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Tapping the icon resets that search view to its placeholder text and sends the tab's
            // listener a map whose values are all empty, which clears the search. The span can
            // receive taps because linkSearch gave these views a link movement method.
            deleteSpan.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    TextView tv = (TextView)view;
                    Map<String,String> pairs = new HashMap<>();
                    if (view.getId() == R.id.txt_home_search) {
                        tv.setText(getResources().getString(R.string.txt_home_search));
                        if (onHomeSearchListener != null) {
                            pairs.put("wd", "");
                            pairs.put("label", "");
                            onHomeSearchListener.onSearch(pairs);
                        }
                    }
                    if (view.getId() == R.id.txt_codex_search) {
                        tv.setText(getResources().getString(R.string.txt_codex_search));
                        if (onCodexSearchListener != null) {
                            pairs.put("wd", "");
                            pairs.put("ids", "");
                            onCodexSearchListener.onSearch(pairs);
                        }
                    }
                    if (view.getId() == R.id.txt_forum_search) {
                        tv.setText(getResources().getString(R.string.txt_forum_search));
                        if (onForumSearchListener != null) {
                            pairs.put("wd", "");
                            pairs.put("fcat", "");
                            onForumSearchListener.onSearch(pairs);
                        }
                    }
                }
            }, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Shows "keyword ␣ icon" in the active tab's search view and forwards "wd" plus that
            // tab's extra key (label, ids or fcat), copied from the result. The user tab has no
            // case, so its results are ignored.
            switch (requestCode) {
                case homeIndex:
                    homeSearch.setText(keyword);
                    homeSearch.append(" ");
                    homeSearch.append(deleteSpan);
                    if (onHomeSearchListener != null) {
                        pairs.put("wd", keyword);
                        pairs.put("label", data.getStringExtra("label"));
                        onHomeSearchListener.onSearch(pairs);
                    }
                    break;
                case codexIndex:
                    codexSearch.setText(keyword);
                    codexSearch.append(" ");
                    codexSearch.append(deleteSpan);
                    if (onCodexSearchListener != null) {
                        pairs.put("wd", keyword);
                        pairs.put("ids", data.getStringExtra("ids"));
                        onCodexSearchListener.onSearch(pairs);
                    }
                    break;
                case forumIndex:
                    forumSearch.setText(keyword);
                    forumSearch.append(" ");
                    forumSearch.append(deleteSpan);
                    if (onForumSearchListener != null) {
                        pairs.put("wd", keyword);
                        pairs.put("fcat", data.getStringExtra("fcat"));
                        onForumSearchListener.onSearch(pairs);
                    }
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private long timeMillis;
    /**
     * Polls for messages at most once every 30 seconds (1000 * 15 * 2 = 30000 ms), only for a
     * logged-in user with Constants.ringBell on. The count is read 2 s after messages() is called,
     * and the bell rings if it is above zero. timeMillis moves forward only when a poll actually
     * runs.
     */
    @Override
    public void onResume() {
        super.onResume();
        long currentTime = System.currentTimeMillis();
        if (currentTime - timeMillis > 1000 * 15 * 2) {
            if (UserInfo.shared().user != null && Constants.ringBell) {
                UserInfo.shared().messages();
                timeMillis = currentTime;
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (UserInfo.shared().messges > 0) {
                            ringBell();
                        }
                    }
                }, 2000);
            }
        }
    }

    public void setOnHomeSearchListener(OnSearchListener listener) {
        onHomeSearchListener = listener;
    }

    public void setOnCodexSearchListener(OnSearchListener listener) {
        onCodexSearchListener = listener;
    }

    public void setOnForumSearchListener(OnSearchListener listener) {
        onForumSearchListener = listener;
    }


    private boolean isExit;
    /**
     * Its only message, the one queued by exit, clears isExit. The postDelayed runnables also use
     * this handler but do not pass through handleMessage.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            isExit = false;
        }
    };
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The first press sets isExit, shows a toast and clears the flag again after 2 s. A second
     * press inside that window finishes the activity and ends the process 500 ms later.
     */
    public void exit() {
        if (!isExit) {
            isExit = true;
            makeToast(getResources().getString(R.string.back_to_exit));
            mHandler.sendEmptyMessageDelayed(0, 2000);

        } else {
            finish();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    System.exit(0);
                }
            }, 500);

        }
    }

    /**
     * Marks the message button, shows the bell and spins it 200 ms per run, repeated 4 times (5
     * runs, about 1 s in total), then plays the bell sound.
     */
    public void ringBell() {
        btnMsgs.setSelected(true);
        btnBell.setVisibility(View.VISIBLE);
        CustomAnimation bellAnimation = CustomAnimation.getRotateAnim();
        bellAnimation.setDuration(200);
        bellAnimation.setRepeatCount(4);
        bellAnimation.setInterpolator(new LinearInterpolator());
        btnBell.startAnimation(bellAnimation);
        bellTrack();
    }

    /**
     * Without a bell URL the bell stays silent. The first call creates the player, which starts
     * from the beginning once prepared. Later calls rewind and replay that same player, so the URL
     * is read only once.
     */
    public void bellTrack() {
        if (Constants.bellTrack == null || Constants.bellTrack.isEmpty()) return;
        if (audioPlayer == null) {
            audioPlayer = new UrlMediaPlayer();
            audioPlayer.setMediaUrl(Constants.bellTrack);
            audioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mediaPlayer.seekTo(0);
                    mediaPlayer.start();
                }
            });

        } else {
            audioPlayer.seekTo(0);
            audioPlayer.start();
        }
    }

    /**
     * onButtonClick receives the codex category button. onSearch receives "wd" plus one
     * tab-specific key, and empty values mean the search was cleared.
     */
    public interface OnSearchListener {
        void onButtonClick(View button);
        void onSearch(Map<String,String> pairs);
    }

}
