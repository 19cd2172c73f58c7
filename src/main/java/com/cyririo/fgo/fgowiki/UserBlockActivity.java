/*
 * Shows the user's blocked threads or blocked users, read from the blockThreads or blockUsers maps
 * of the UserInfo singleton, and lets each entry be unblocked. onCreate calls init to wire the
 * views, the tab listener and the loading/empty/content switcher, then calls loadData to fill
 * blockList. The first non-empty load calls initData, which attaches an adapter that shares that
 * same list. Switching tabs, pulling to refresh or loading more sets the type and rebuilds the
 * list. delItem removes a confirmed entry from UserInfo and from the list.
 */
package com.cyririo.fgo.fgowiki;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserBlockActivity extends BaseActivity implements View.OnClickListener {

    private RefreshListView listView;
    private TextView btnBack;
    private TabLayout blockType;
    /**
     * Set once initData has attached the adapter and listeners, so later loads only notify the
     * adapter.
     */
    private boolean lvInited = false;
    private List<BlockItem> blockList;
    private BlockAdapter blockAdapter;
    private LnrManager lnrManager;
    /**
     * Holds "thread" or "user". It starts as "thread" to match the first tab.
     */
    private String type = "thread";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_block);
        setStatusBarColor();
        init();
        loadData();
    }

    private void init() {
        blockList = new ArrayList<>();
        listView = (RefreshListView) findViewById(R.id.listview_userblock);
        btnBack = (TextView) findViewById(R.id.userblock_back);
        blockType = (TabLayout) findViewById(R.id.userblock_type);

        btnBack.setOnClickListener(this);
        blockType.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab 0 lists threads and any other tab lists users. Each switch reloads the list.
                if (tab.getPosition() == 0) {
                    type = "thread";
                    loadData();
                } else {
                    type = "user";
                    loadData();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        lnrManager = LnrManager.generate((FrameLayout)findViewById(R.id.content_userblock), new LnrListener() {
            @Override
            public void setRetryEvent(View v) {
                UserBlockActivity.this.setRetryEvent(v);
            }
        });
        lnrManager.showLoading();
    }

    /**
     * Passed to LnrManager, which hands over its retry view. The retry button here only shows a
     * toast.
     */
    public void setRetryEvent(View v)
    {
        View btnRetry = v.findViewById(R.id.id_btn_retry);
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                makeToast("not implemented.");
            }
        });
    }

    public void loadData()
    {
        lnrManager.showLoading();
        // The list is cleared in place rather than replaced, because the adapter holds this same
        // List object.
        blockList.clear();
        Map<String, UserInfo.Confs> blockConfs = new HashMap<>();
        if (type == "user")
            blockConfs = UserInfo.shared().blockUsers;
        else
            blockConfs = UserInfo.shared().blockThreads;

        // An empty map shows the empty state and returns before the adapter is touched. The list
        // view therefore has no adapter until some block entry exists.
        if (blockConfs.size() > 0) {
            for (UserInfo.Confs conf : blockConfs.values()) {
                // Each entry's value becomes the item id, and its remark becomes the displayed
                // name.
                BlockItem item = new BlockItem(conf.value, conf.remark, type);
                blockList.add(item);
            }
        }
        else
        {
            lnrManager.showEmpty();
            return;
        }

        if (!lvInited)
            initData();
        else {
            blockAdapter.notifyDataSetChanged();
            lnrManager.showContent();
        }

        listView.clearFinish();
    }

    private void initData()
    {
        blockAdapter = new BlockAdapter(blockList, this);
        listView.setAdapter(blockAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                UserBlockActivity.BlockItem item = (UserBlockActivity.BlockItem) listView
                        .getItemAtPosition(position);

                delItem(item);
            }
        });

        listView.setOnRefreshListener(new RefreshListView.OnRefreshListener() {
            @Override
            public void onHide() {

            }

            @Override
            public void onShow() {

            }

            // Pull-to-refresh and load-more both rebuild the whole list from UserInfo, with no
            // paging.
            @Override
            public void onPullRefresh() {
                loadData();
            }

            @Override
            public void onLoadingMore() {
                loadData();
            }

            @Override
            public void onScrolled(boolean firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        lvInited = true;
        lnrManager.showContent();
    }

    public void delItem(final BlockItem item)
    {
        // The sheet cannot be cancelled and offers one action. Choosing it removes the entry in
        // three places: through delConfs under "block_user" or "block_thread", from the matching
        // in-memory map by id, and from blockList.
        ActionSheet menu = new ActionSheet(this).builder();
        menu.setTitle(getResources().getString(R.string.text_choose));
        menu.setCancelable(false);
        menu.addSheetItem(getResources().getString(R.string.text_del_block), ActionSheet.SheetItemColor.Blue,
            new ActionSheet.OnSheetItemClickListener() {
                @Override
                public void onClick(int which) {
                    if (item.type == "user") {
                        UserInfo.shared().delConfs("block_user", item.id);
                        UserInfo.shared().blockUsers.remove(item.id);
                    }
                    else {
                        UserInfo.shared().delConfs("block_thread", item.id);
                        UserInfo.shared().blockThreads.remove(item.id);
                    }

                    // Removing the item from blockList and notifying the adapter updates the rows
                    // without a reload. If this empties the list, the empty state does not appear
                    // until the next loadData.
                    blockList.remove(item);
                    blockAdapter.notifyDataSetChanged();
                }
            });
        menu.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.userblock_back:
                finish();
        }
    }

    /**
     * One row. The id is the value used to remove the block, the name is the label shown, and the
     * type is "user" or "thread".
     */
    public class BlockItem {
        public String id;
        public String name;
        public String type;

        public BlockItem(String id, String name, String type) {
            this.id = id;
            this.name = name;
            this.type = type;
        }
    }

    public class BlockAdapter extends BaseAdapter {
        private List<BlockItem> blockList;
        private LayoutInflater inflater;

        public BlockAdapter() {}
        /**
         * Keeps the caller's list by reference. The no-argument constructor leaves the list null,
         * which getCount reports as zero rows.
         */
        public BlockAdapter(List<BlockItem> blockList, Context context) {
            this.blockList = blockList;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return blockList == null ? 0 : blockList.size();
        }

        @Override
        public BlockItem getItem(int position) {
            return blockList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BlockItem item = getItem(position);
            View view = convertView;

            // A recycled row view is reused, and a new row is inflated only when none is supplied.
            if (view == null)
            {
                view = inflater.inflate(R.layout.listview_userblock, null);
            }

            TextView userName  = (TextView) view.findViewById(R.id.userblock_name);
            ImageView user  = (ImageView) view.findViewById(R.id.userblock_user);
            ImageView threds  = (ImageView) view.findViewById(R.id.userblock_thread);

            userName.setText(item.name);

            // Exactly one of the two icons is visible: the user icon for "user" items and the
            // thread icon for every other type.
            if (item.type.equals("user"))
            {
                user.setVisibility(View.VISIBLE);
                threds.setVisibility(View.GONE);
            }
            else
            {
                user.setVisibility(View.GONE);
                threds.setVisibility(View.VISIBLE);
            }

            return view;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Starts this screen from the given Context, with no extras in the Intent.
     */
    public static void openActivity(Context mContext) {
        Intent mIntent = new Intent(mContext, UserBlockActivity.class);
        mContext.startActivity(mIntent);
    }
}
