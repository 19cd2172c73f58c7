/*
 * Shows a user's profile on two swipeable pages, a forum info page and a user space page, for the
 * user ID passed in the launch intent. Page changes update the header text and the current index,
 * and the note button acts on that index: on the first page it jumps to the space page, and on the
 * space page it opens a visibility menu only when the viewed ID matches the logged-in user in the
 * shared UserInfo. Menu choices are saved to the server through UserInfo.setConfs.
 */
package com.cyririo.fgo.fgowiki;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

/**
 * 用户讨论区信息Acitivity
 */
public class UserInfoActivity extends BaseActivity implements View.OnClickListener, BaseFragment.Callbacks {

    private SwipeBackLayout layout;
    /**
     * Mirrors the selected page, 0 for info and 1 for space; onClick reads it to choose what the
     * note button does.
     */
    private int currentIndex = 0;

    private ViewPager fragmentContainer;
    private TextView btnBack;
    private ImageView btnNote;

    private FragmentUserinfo fragUserinfo;
    private FragmentUserspace fragSpace;

    /**
     * Comes from the userid extra that openActivity sets; it is null if the activity was started
     * without it, and then the owner check in onClick fails.
     */
    private String userId;

    /**
     * Must match the cases in FragmentAdapter.getItem, which returns null for any index other than
     * 0 and 1.
     */
    private int FRAGMENT_COUNT = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userinfo);
        setStatusBarColor();
        // Fade-in on open; finish plays the matching fade-out.
        overridePendingTransition(R.anim.fade_in, R.anim.hold);
        layout = (SwipeBackLayout) LayoutInflater.from(this).inflate(R.layout.swiperback, null);
        layout.attachToActivity(this);
        // init must run first, because initUserInfo uses fragmentContainer and btnBack, which init
        // looks up.
        init();
        initUserInfo();
    }

    private void init() {
        userId = getIntent().getStringExtra("userid");
        fragmentContainer = (ViewPager) findViewById(R.id.fragment_container);
        btnBack = (TextView) findViewById(R.id.userinfo_back);
        btnNote = (ImageView) findViewById(R.id.userinfo_note);

        btnBack.setOnClickListener(this);
        btnNote.setOnClickListener(this);
    }


    /**== 用户讨论区信息  页 ==*/
    private void initUserInfo() {
        // Build adapter
        FragmentAdapter adapter = new FragmentAdapter(getSupportFragmentManager());

        fragmentContainer.setAdapter(adapter);
        fragmentContainer.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Each selected page sets the back button's text to that page's title and records
                // the index for onClick.
                switch (position) {
                    case 0:
                        fragmentContainer.setCurrentItem(position);
                        btnBack.setText(R.string.text_userinfo);
                        currentIndex = 0;
                        break;
                    case 1:
                        fragmentContainer.setCurrentItem(position);
                        btnBack.setText(R.string.text_userspace);
                        currentIndex = 1;
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.userinfo_back:
                finish();
                break;
            case R.id.userinfo_note:
                // On the space page, the menu opens only for the viewer's own space; a logged-out
                // viewer or a different ID gets no response.
                if (currentIndex == 1) {
                    if (UserInfo.shared().user != null && UserInfo.shared().user.userId.equals(userId)) {
                        popmenuSpace(v);
                    }
                } else {
                    // From the info page, the button switches to the space page, and
                    // onPageSelected then updates currentIndex.
                    fragmentContainer.setCurrentItem(1);
                }
                break;
            default: break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.hold, R.anim.fade_out);
    }

    /**
     * Entry point for other screens; init reads the id back from the extra.
     */
    public static void openActivity(Context who, String userid) {
        Intent intent = new Intent(who, UserInfoActivity.class);
        intent.putExtra("userid", userid);
        who.startActivity(intent);
    }

    @Override
    public void onItemSelected(String uri, String id) {

    }

    public class FragmentAdapter extends FragmentPagerAdapter {

        public FragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int index) {
            // Fragments are created once and kept in activity fields, so repeated calls for the
            // same index return the same instance.
            BaseFragment fragment = null;
            switch (index) {
                case 0:
                    if (fragUserinfo == null)
                        fragUserinfo = new FragmentUserinfo();
                    fragment = fragUserinfo;
                    break;
                case 1:
                    if (fragSpace == null)
                        fragSpace = new FragmentUserspace();
                    fragment = fragSpace;
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return FRAGMENT_COUNT;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected void popmenuSpace(View who) {
        PopupMenu menu = new PopupMenu(UserInfoActivity.this, who);
        menu.getMenuInflater().inflate(R.menu.menu_user_space, menu.getMenu());
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Each option stores the space setting with single "1". The reply goes to
                // UserInfo's listener, not to this activity, and returning false reports the click
                // as not consumed.
                switch (item.getItemId()) {
                    case R.id.space_menu_self:
                        UserInfo.shared().setConfs("space", "self", "", "1");
                        break;
                    case R.id.space_menu_friend:
                        UserInfo.shared().setConfs("space", "friend", "", "1");
                        break;
                    case R.id.space_menu_anyone:
                        UserInfo.shared().setConfs("space", "anyone", "", "1");
                        break;
                }
                return false;
            }
        });

        menu.show();
    }
}
