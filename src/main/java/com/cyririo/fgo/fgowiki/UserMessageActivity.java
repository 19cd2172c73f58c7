/*
 * Shows a paged, searchable, pull-to-refresh list of people for status "1" or "0", picked by tab,
 * and lets a long press add, block or remove a person. Every request is a JsonTask sent through
 * ExecuteTaskManager: list requests carry unique ID 38 and status changes carry 42, and
 * jsonCallBack routes each result by that ID. The shared fields pn, status and wd decide which
 * page is fetched. onLoading and reloadPending keep one reset load in flight and queue one more
 * behind it. Adapter and list listeners are attached only when the first list result arrives,
 * through initData.
 */
package com.cyririo.fgo.fgowiki;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserMessageActivity extends BaseActivity implements View.OnClickListener {
    private RefreshListView listView;
    private FriendAdapter friendAdapter;
    private List<Friend> friendList;
    private LnrManager lnrManager;
    private TabLayout friendType;
    private TextView btnBack;
    /**
     * Next page number to request. It starts at 1, is set back to 1 by a tab change, a search
     * edit, a pull refresh or a status change, and goes up by one after each non-empty page.
     */
    private int pn = 1;
    /**
     * Page size. A page with fewer items than this marks the end of the list.
     */
    private int ps = 15;
    /**
     * Sent as the status parameter: "1" for the first tab and "0" for any other tab.
     */
    private String status = "1";
    /**
     * Current search text, sent as wd on every list request; it starts empty.
     */
    private String wd = "";
    private EditText textSearch;
    /**
     * Stays false until initData has attached the adapter. Until then a failed request shows the
     * empty view instead of leaving the loading view up.
     */
    private boolean lvInited = false;
    /**
     * Set only by reset loads and cleared once their list result is handled. While it is true,
     * loadData drops or queues new calls.
     */
    private boolean onLoading = false;
    /**
     * Records that a reset load was asked for while another was running, so reloadIfPending can
     * run it afterwards.
     */
    private boolean reloadPending = false;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_message);
        setStatusBarColor();
        // init must run before loadData because loadData uses listView and lnrManager, which init
        // creates.
        init();
        initSearch();
        // The first load is a non-reset load, so it does not set onLoading; init has already shown
        // the loading view.
        loadData(false);
    }

    private void init() {
        friendList = new ArrayList<Friend>();
        listView = (RefreshListView)findViewById(R.id.listview_usermessage);
        btnBack = (TextView) findViewById(R.id.usermessage_back);
        friendType = (TabLayout)findViewById(R.id.usermessage_type);
        btnBack.setOnClickListener(this);
// status类型
        friendType.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Both branches restart at page 1 through a reset load, so a tab switch during a
                // running reset load is queued rather than lost.
                if(tab.getPosition() == 0){
                    status = "1";
                    pn = 1;
                    loadData(true);
                }else{
                    status = "0";
                    pn = 1;
                    loadData(true);
                }
            }
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }
        });

        // LnrManager switches the content frame between loading, empty and content views; wiring
        // the retry view is passed to setRetryEvent.
        lnrManager = LnrManager.generate((FrameLayout) findViewById(R.id.content_usermessage), new LnrListener() {
            @Override
        // 网络出错重试
            public void setRetryEvent(View retryView) {
                UserMessageActivity.this.setRetryEvent(retryView);
            }
        });
        lnrManager.showLoading();
    }

// 初始化搜索内容
    public void initSearch() {
        textSearch = (EditText)findViewById(R.id.usermessage_search);
        textSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged( CharSequence s, int start, int count, int after ) {
            }

            @Override
            public void onTextChanged( CharSequence s, int start, int before, int count ) {
            }

            @Override
            public void afterTextChanged( Editable s ) {
                // Each edit restarts at page 1. While a reset load runs, further keystrokes only
                // update wd and pn, and one more load with the latest text follows when it ends.
                pn = 1;
                wd = s.toString();
                loadData(true);
            }
        });
    }
// 找不到重试
    public void setRetryEvent( View retryView ) {
        retryView.findViewById(R.id.id_btn_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
               UserMessageActivity.this.makeToast("not implemented.");
            }
        });
    }
// 更改好友状态
    public void doCheck(String friendId, String status) {
        // The request is tagged 42. When it succeeds, the callback reloads page 1 with a non-reset
        // load.
        JsonTask jsonTask = new JsonTask();
        jsonTask.setUniqueID(42);
        jsonTask.setUri("/user/friend");
        jsonTask.setParam("action", "status");
        jsonTask.setParam("friend",friendId);
        jsonTask.setParam("status", status);
        // init is called before every getData, here and in loadData.
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(jsonTask, new jsonCallBack());
    }

    public void loadData( boolean reset ) {
        // While a reset load runs, a reset call is remembered for later and a non-reset call is
        // dropped.
        if (onLoading) {
            if (reset) {
                reloadPending = true;
            }
            return;
        }
        // Only reset loads show the loading view and claim onLoading. Non-reset loads (the first
        // load, paging, pull refresh, reload after a status change) skip the guard's flag.
        if (reset) {
            lnrManager.showLoading();
            onLoading = true;
        }
        // Clears the finished flag that a short page set, so paging works again after a reset or
        // refresh.
        listView.clearFinish();

        JsonTask jsonTask = new JsonTask();
        jsonTask.setUniqueID(38);
        jsonTask.setUri("/user/friend");
        // For example, pn=2 and ps=15 ask for the second block of 15 items.
        jsonTask.setParam("ps", "" + ps);
        jsonTask.setParam("pn", "" + pn);
        jsonTask.setParam("status",  status);
        jsonTask.setParam("wd",  wd);
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(jsonTask, new jsonCallBack());
    }

    /**
     * Called after a list result is handled. It restarts from page 1 with the latest status and
     * wd, because those fields were already updated when the load was queued.
     */
    private void reloadIfPending() {
        if (reloadPending && !onLoading) {
            reloadPending = false;
            pn = 1;
            loadData(true);
        }
    }

    private void initData() {
        // The adapter holds the same friendList instance as the activity, so clear, add and remove
        // on friendList followed by notifyDataSetChanged update the rows.
        friendAdapter = new FriendAdapter(friendList, this);
        listView.setAdapter(friendAdapter);
// 打开私聊
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
                Friend friend = (Friend) listView.getItemAtPosition(position);
                MessageActivity.openActivity(
                        UserMessageActivity.this,
                        friend.chatId,
                        friend.friendId,
                        friend.nickname
                );
            }
        });
// 长按删除或添加好友
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Friend friend = (Friend) listView.getItemAtPosition(position);
                // Rows with status "1" offer deletion; any other status offers add or block.
                if(friend.status.equals("1")){
                    delFrind(friend);
                }else{
                    addFriend(friend);
                }
                // Returning true consumes the long press, so the item click that would open the
                // chat does not also fire.
                return true;
            }
        });
// 加载数据
        listView.setOnRefreshListener(new RefreshListView.OnRefreshListener() {
            @Override
            public void onPullRefresh() {
                // Clears onLoading so the loadData guard does not drop the refresh, then restarts
                // at page 1.
                pn = 1;
                onLoading = false;
                loadData(false);
            }
            @Override
            public void onLoadingMore() {
                // Uses the current pn, which the callback already advanced past the last page it
                // received.
                loadData(false);
            }
            @Override
            public void onShow() {
            }
            @Override
            public void onHide() {
            }
            @Override
            public void onScrolled( boolean up, int firstVisibleItem, int visibleItemCount ) {
            }
        });
        // Later list results see this flag and only notify the adapter instead of rebuilding it.
        lvInited = true;
        lnrManager.showContent();
    }
// 加好友或屏蔽
    public void addFriend(final Friend friend) {
        ActionSheet actionSheet = new ActionSheet(this).builder();
        actionSheet.setTitle(getResources().getString(R.string.text_choose));
        actionSheet.setCancelable(false);
        actionSheet.addSheetItem(getResources().getString(R.string.text_add_friend), ActionSheet.SheetItemColor.Blue, new ActionSheet.OnSheetItemClickListener() {
            @Override
            public void onClick(int which) {
                // The row is removed locally at once. The status change sent here later reloads
                // page 1 when the server confirms it.
                doCheck(friend.friendId,"1");
                friendList.remove(friend);
                friendAdapter.notifyDataSetChanged();
            }
        });
        actionSheet.addSheetItem(getResources().getString(R.string.text_user_block), ActionSheet.SheetItemColor.Blue, new ActionSheet.OnSheetItemClickListener() {
            @Override
            public void onClick(int which) {
                // The block is stored in the in-memory blockUsers map, which the callback checks
                // when it builds the list, and is also passed to setConfs. No friend request is
                // sent for this choice.
                UserInfo.shared().blockUsers.put(friend.friendId, UserInfo.shared().new Confs("block_user", friend.friendId, friend.nickname));
                UserInfo.shared().setConfs("block_user",friend.friendId, friend.nickname,"0");
                friendList.remove(friend);
                friendAdapter.notifyDataSetChanged();
            }
        });
        actionSheet.show();
    }
// 删好友
    public void delFrind(final Friend friend) {
        ActionSheet actionSheet = new ActionSheet(this).builder();
        actionSheet.setTitle(getResources().getString(R.string.text_choose));
        actionSheet.setCancelable(false);
        actionSheet.addSheetItem(getResources().getString(R.string.text_del_friend), ActionSheet.SheetItemColor.Blue, new ActionSheet.OnSheetItemClickListener() {
            @Override
            public void onClick(int which) {
                // Status "0" is sent for removal, the opposite of the "1" sent by addFriend.
                doCheck(friend.friendId,"0");
                friendList.remove(friend);
                friendAdapter.notifyDataSetChanged();
            }
        });
        actionSheet.show();
    }

    @Override
    public void onClick(View v) {
        // The back button is the only view registered with this listener.
        switch ( v.getId() ) {
            case R.id.usermessage_back: this.finish();break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void finish ()
    {
        super .finish();
    }
// 打开页面
    public static void openActivity( Context context ) {
        // Takes no extras; the screen always starts on the first tab, page 1, with an empty
        // search.
        Intent intent = new Intent(context, UserMessageActivity.class);
        context.startActivity( intent );
    }

    /**
     * All fields are strings copied from one JSON list item. status picks the long-press choices,
     * and msgNums "0" hides the red dot.
     */
    public class Friend {
        public String userId;
        public String friendId;
        public String nickname;
        public String avatar;
        public String intro;
        public String msgNums;
        public String updateTime;
        public String lastTime;
        public String chatId;
        public String status;

        public Friend( String userId_, String friendId_, String nickname_, String avatar_, String intro_ , String msgNums_, String updateTime_, String lastTime_, String chatId_, String status_) {
            this.userId = userId_;
            this.friendId = friendId_;
            this.nickname = nickname_;
            this.avatar = avatar_;
            this.intro = intro_;
            this.msgNums = msgNums_;
            this.updateTime = updateTime_;
            this.lastTime = lastTime_;
            this.chatId = chatId_;
            this.status = status_;
        }
    }
//加载列表
    public class FriendAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<Friend> friendList;

        public FriendAdapter() {
        }

        public FriendAdapter( List<Friend> friendList_, Context context ) {
            this.friendList = friendList_;
            inflater = LayoutInflater.from( context );
        }

        @Override
        public int getCount() {
            return( friendList == null ) ? 0: friendList.size();
        }

        @Override
        public Friend getItem( int position ) {
            return friendList.get( position );
        }

        @Override
        public long getItemId( int position ) {
            return position;
        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent ) {
            Friend friend = getItem( position );

            // The row's tag holds its avatar view, so a recycled row skips the findViewById
            // lookup.
            if (convertView == null ) {
                convertView = inflater.inflate( R.layout.listview_friend, null);
                UrlImageView avatar = (UrlImageView) convertView.findViewById( R.id.friend_avatar );
                convertView.setTag( avatar );
            }

            UrlImageView avatar = (UrlImageView) convertView.getTag();
            // The avatar's own tag holds the URL it last showed, so a recycled row reloads the
            // image only when the URL changes. The placeholder is shown first, and an empty URL
            // keeps it.
            if (avatar.getTag() == null || !avatar.getTag().toString().equals(friend.avatar)) {
                avatar.setTag( friend.avatar );
                avatar.setImageResource( R.drawable.im_blackman );
                if(!friend.avatar.isEmpty()){
                    avatar.setImageURL( friend.avatar, "avatar" );
                }
            }
            TextView nickname = (TextView) convertView.findViewById( R.id.friend_nickname );
            nickname.setText( friend.nickname );
            TextView lastTime = (TextView) convertView.findViewById( R.id.freind_updatetime );
            lastTime.setText( friend.updateTime );
            TextView intro = (TextView) convertView.findViewById( R.id.friend_intro );
            // Turns literal backslash-n sequences in the intro into real line breaks.
            intro.setText( friend.intro.replace("\\n", "\n") );
            // Any count other than "0" shows the red dot to the left of the update time. The else
            // branch clears it so a recycled row does not keep an old dot.
            if( !friend.msgNums.equals("0") ) {
                Drawable drawable= convertView.getResources().getDrawable(R.drawable.ic_icon_redot);
                // The bounds run from -1dp to 19dp vertically and 0 to 20dp horizontally: a 20dp
                // square raised by 1dp.
                drawable.setBounds(0, -dp2px(1), dp2px(20), dp2px(19));
                lastTime.setCompoundDrawables(drawable, null, null, null);
            }else{
                lastTime.setCompoundDrawables(null, null, null, null);
            }

            return convertView;
        }

        public void updateItemView( ListView listView, int position ) {
            // Maps an adapter position to a visible child. For example, position 12 with first
            // visible 10 gives child 2; positions off screen are skipped.
            int index = position - listView.getFirstVisiblePosition();
            if( (index >= 0) && (index < listView.getChildCount()) ) {
                View view = listView.getChildAt( index );
                getView( position, view, listView );
            }
        }
    }

// 网络请求回调
    public class jsonCallBack implements ExecuteTaskManager.GetExcuteTaskCallback {
        @Override
        public void onDataLoaded(ExecuteTask task) {
            // A null task is ignored, and no queued reload runs for it.
            if (task == null) {
                return;
            }
            // A negative status or a null result counts as a network failure and goes to the outer
            // else branch.
            if (task.getStatus() >= 0 && task.getResult() != null ) {
                JSONObject json = (JSONObject)task.getResult();
                try {
                    // Any code other than "1000" is a server error. Its message "m" is shown, and
                    // only list tasks matching Constants.TASK_USERFRIEND release the loading state
                    // here.
                    if (!json.getString("c").equals("1000")) {
                        makeToast(json.getString("m"));
                        if (task.getUniqueID() == Constants.TASK_USERFRIEND) {
                            listView.completeRefresh();
                            onLoading = false;
                            if (!lvInited) {
                                lnrManager.showEmpty();
                            }
                            reloadIfPending();
                        }
                        return;
                    }
                    // friend status changed, reload list
                    if(task.getUniqueID() == 42){
                        pn = 1;
                        loadData(false);
                        return;
                    }
                    // Results tagged with any other ID are ignored.
                    if(task.getUniqueID() != 38){
                        return;
                    }
                    // get friend list
                    if(pn == 1){
                        friendList.clear();
                    }
                    JSONArray array = ((JSONObject)task.getResult()).getJSONArray("list");
                    for ( int i = 0; i < array.length(); i++ ) {
                        JSONObject object = array.getJSONObject(i);
                        Friend friend = new Friend(
                                object.getString("user_id"),
                                object.getString("friend_id"),
                                object.getString("nickname"),
                                object.getString("avatar"),
                                object.getString("intro"),
                                object.getString("msg_nums"),
                                object.getString("update_time"),
                                object.getString("last_time"),
                                object.getString("chat_id"),
                                object.getString("status")
                        );
                        // skip blocked users
                        if(!UserInfo.shared().blockUsers.containsKey(friend.friendId)){
                            friendList.add(friend);
                        }
                    }
                    // The first successful list result attaches the adapter and listeners; after
                    // that only a notify is needed.
                    if(!lvInited){
                        initData();
                    }else{
                        friendAdapter.notifyDataSetChanged();
                    }
                    // An empty first page shows the empty view. An empty later page goes to the
                    // else branch and still advances pn.
                    if (pn == 1 && array.length() <= 0) {
                        lnrManager.showEmpty();
                        if (onLoading) {
                            onLoading = false;
                        }
                        listView.completeRefresh();
                    } else {
                        // Scrolls back to the top only when a reset load returns page 1.
                        if (pn == 1 && onLoading ) {
                            listView.setSelection( 0 );
                        }
                        if (onLoading ) {
                            lnrManager.showContent();
                        }
                        // A short page, for example 9 items with ps 15, marks the list finished so
                        // load-more stops.
                        if (array.length() < ps) {
                            listView.completeRefresh();
                            listView.setFinish( true );
                            onLoading = (onLoading) ? false: true;
                        }
                        // Advancing pn here is what lets onLoadingMore request the following page.
                        pn++;
                        if (onLoading ) {
                            onLoading = false;
                        }
                        listView.completeRefresh();
                    }
                } catch (Exception e) {
                    // A malformed response, such as one missing a key, ends up here; list tasks
                    // stop the refresh indicator and release onLoading.
                    if (task.getUniqueID() == 38) {
                        listView.completeRefresh();

                        if (onLoading ) {
                            onLoading = false;
                        }
                    }
                    if (!lvInited) {
                        lnrManager.showEmpty();
                    }
                    makeToast(getResources().getString( R.string.text_json_error));
                }
            } else {
                // The network-failure path cleans up the same way as the parse-error path.
                if (task.getUniqueID() == 38) {
                    listView.completeRefresh();
                    if (onLoading ) {
                        onLoading = false;
                    }
                }
                if (!lvInited) {
                    lnrManager.showEmpty();
                }
                makeToast(getResources().getString( R.string.text_http_error));
            }
            // Runs any queued reset load once this result has cleared onLoading.
            if (task.getUniqueID() == Constants.TASK_USERFRIEND) {
                reloadIfPending();
            }
        }
    }

}
