/*
 * Shows the signed-in user's saved items as a paged list, lets them open an item, and lets them
 * select several and delete them. onCreate shows a loading view and requests page one;
 * jsonCallBack parses each response into Collection objects and builds the list on the first
 * successful page. Scrolling to the footer requests the next page, and pn, loadingMore and the
 * footer text move together through completeLoad. A long press or the select button enters
 * selection mode, with inSelect, selectedItems, each item's isChecked and the adapter's checked
 * flag kept in step. Deleting removes items locally and sends one request per item.
 */
package com.cyririo.fgo.fgowiki;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserCollectionActivity extends BaseActivity implements View.OnClickListener {

    /**
     * One-based number of the page to request next. It is raised before a page request and lowered
     * again when that request fails, so the same page is asked for on the next scroll.
     */
    private int pn = 1;

    /**
     * Page size sent as ps. A page shorter than this is taken to be the last one.
     */
    private int ps = 15;

    /**
     * Switches the content frame between the loading, empty and content views. The retry button on
     * those views is wired through setRetryEvent.
     */
    private LnrManager lnrManager;

    /**
     * Becomes true once initData has attached the footer, adapter and listeners, so later pages
     * only refresh the adapter instead of building the list again.
     */
    private boolean lvInited = false;

    /**
     * True while selection mode is on. It decides whether a tap opens an item or toggles it, and
     * whether updateSelectText writes anything.
     */
    private boolean inSelect = false;

    /**
     * Blocks a second page request while one is pending. Only completeLoad(1) clears it, so after
     * a short last page it stays true and scrolling requests nothing more.
     */
    private boolean loadingMore = false;

    private List<Collection> collectionList;

    /**
     * Items currently checked, in the order they were picked. Lookups use object identity, since
     * Collection does not override equals.
     */
    private List<Collection> selectedItems;

    private View footerView;

    private ListView listView;

    private LayoutInflater inflater;

    private CollectionAdapter collectionAdapter;

    private ImageView btnSelect;

    private TextView textSelected;

    private TextView btnDelete;

    private LinearLayout bottom;

    private TextView btnBack;

    private TextView btnCancel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_collection);

        setStatusBarColor();

        init();

        loadData();
    }

    /**
     * Must run before loadData, because the callback uses lnrManager, collectionList and the views
     * found here. The list itself is not set up until the first page arrives.
     */
    public void init(){
        collectionList = new ArrayList<>();
        selectedItems = new ArrayList<>();

        inflater = LayoutInflater.from(this);

        listView = (ListView) findViewById(R.id.listview_usercollection);

        btnSelect = (ImageView) findViewById(R.id.usercollection_select);
        textSelected = (TextView) findViewById(R.id.usercollection_selected);
        btnDelete = (TextView) findViewById(R.id.usercollection_delete);
        bottom = (LinearLayout) findViewById(R.id.usercollection_bottom);
        btnBack = (TextView) findViewById(R.id.usercollection_back);
        btnCancel = (TextView) findViewById(R.id.usercollection_cancel);

        btnCancel.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        btnDelete.setOnClickListener(this);
        btnSelect.setOnClickListener(this);



        lnrManager = LnrManager.generate((FrameLayout) findViewById(R.id.content_usercollection),
                new LnrListener() {
                    @Override
                    public void setRetryEvent(View parentview) {
                        UserCollectionActivity.this.setRetryEvent(parentview);
                    }
                });

        lnrManager.showLoading();
    }

    /**
     * The retry button on the loading-state layout only shows a toast and does not reload.
     */
    public void setRetryEvent(View parentview) {
        parentview.findViewById(R.id.id_btn_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                makeToast("not implemented.");
            }
        });
    }

    /**
     * Requests page pn with ps items under task id 34. The callback tells list responses from
     * delete responses (id 36) by this id.
     */
    public void loadData(){
        JsonTask jsonTask = new JsonTask();
        jsonTask.setUniqueID(34);
        jsonTask.setUri("/user/collection");
        jsonTask.setParam("action","list");
        jsonTask.setParam("ps",ps + "");
        jsonTask.setParam("pn",pn + "");
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(jsonTask, new jsonCallBack());

    }

    /**
     * Runs once, on the first successful page, and ends by swapping the loading view for the list.
     * The footer is added as non-selectable, so clicks on it never reach the item listeners. It is
     * attached before setAdapter, the order older ListView versions require.
     */
    public void initData() {
        footerView = inflater.inflate(R.layout.listview_comment_footer,null);
        listView.addFooterView(footerView,null,false);
        collectionAdapter = new CollectionAdapter(collectionList,this);
        listView.setAdapter(collectionAdapter);

        listView.setOverScrollMode(ListView.OVER_SCROLL_NEVER);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Outside selection mode a tap opens the item by its class: posts open a thread,
                // codex entries open the codex page, and any other class opens an article.
                Collection collection = (Collection) listView.getItemAtPosition(position);

                if (!inSelect) {
                    if (collection.itemClass.equals("post")) {
                        ThreadActivity.openActivity(UserCollectionActivity.this,collection.itemId,collection.itemName);
                    } else if (collection.itemClass.equals("codex")) {
                        CodexActivity.openActivity(UserCollectionActivity.this,collection.itemId,"");
                    } else {
                        ArticleActivity.openActivity(UserCollectionActivity.this,
                                collection.itemClass,collection.itemId,"");
                    }
                    return;
                }

                // In selection mode a tap flips the item's check and redraws only that row. If
                // this leaves nothing selected, selection mode ends and every row hides its check
                // indicator.
                collection.setChecked();
                collectionAdapter.updateItemView(listView,position);

                if (selectedItems.contains(collection)) {
                    selectedItems.remove(collection);
                } else {
                    selectedItems.add(collection);
                }

                if (selectedItems.size() == 0 && inSelect) {
                    inSelect = false;
                    bottom.setVisibility(View.GONE);
                    collectionAdapter.setChecked(inSelect);
                    collectionAdapter.notifyDataSetChanged();
                }

                updateSelectText();

            }
        });

        // Long press toggles the item the same way, and also turns selection mode on when the
        // first item gets selected. Returning true stops the press from also firing as a click.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Collection collection = (Collection) listView.getItemAtPosition(position);

                collection.setChecked();
                collectionAdapter.updateItemView(listView,position);

                if (selectedItems.contains(collection)) {
                    selectedItems.remove(collection);
                } else {
                    selectedItems.add(collection);
                }

                if (selectedItems.size() == 0 && inSelect) {
                    inSelect = false;
                    bottom.setVisibility(View.GONE);
                    collectionAdapter.setChecked(inSelect);
                    collectionAdapter.notifyDataSetChanged();
                }

                if (selectedItems.size() > 0 && !inSelect) {
                    inSelect = true;
                    bottom.setVisibility(View.VISIBLE);
                    collectionAdapter.setChecked(inSelect);
                    collectionAdapter.notifyDataSetChanged();
                }

                updateSelectText();

                return true;
            }
        });

        //设置滑动监听器
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                // getCount includes the footer, so the last visible position equals getCount()-1
                // only when the footer row is on screen. For example, with 15 items the footer
                // sits at 15 and count is 16.
                if (i == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                        && listView.getLastVisiblePosition() == listView.getCount()-1 )
                {
                    if (!loadingMore) {
                        pn++;
                        loadingMore = true;
                        loadData();
                        // Shows the footer spinner while the next page is requested. The callback
                        // later replaces it with completeLoad(0) or completeLoad(1).
                        completeLoad(2);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }
        });

        lvInited = true;
        lnrManager.showContent();
    }

    /**
     * Fills the selected-count label from a format string. It does nothing outside selection mode,
     * so callers that clear the selection call it before setting inSelect to false.
     */
    public void updateSelectText() {
        if (!inSelect) return;
        String textFormat = getResources().getString(R.string.text_selected);
        int count = selectedItems.size();
        textSelected.setText(String.format(textFormat,count));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.usercollection_back:
                finish();
                break;
            // If selection mode is already on, there is no break, so pressing select again falls
            // through and acts like cancel.
            case R.id.usercollection_select:
                if (!inSelect) {
                    inSelect = true;
                    updateSelectText();
                    bottom.setVisibility(View.VISIBLE);
                    collectionAdapter.setChecked(true);
                    collectionAdapter.notifyDataSetChanged();
                    break;
                }
            case R.id.usercollection_cancel:
                // Each selected item is checked, so one toggle per item unchecks all of them
                // before the list is cleared. updateSelectText runs while inSelect is still true,
                // so the label reads zero.
                for (int i = 0; i < selectedItems.size(); i++) {
                    selectedItems.get(i).setChecked();
                }
                bottom.setVisibility(View.GONE);
                selectedItems.clear();
                updateSelectText();
                collectionAdapter.setChecked(false);
                collectionAdapter.notifyDataSetChanged();
                inSelect = false;
                break;
            case R.id.usercollection_delete:
                // The dialog is shown before its window is set up, so the window exists when the
                // custom layout replaces the default content. The message shows how many items
                // will be deleted.
                final AlertDialog confirm = new AlertDialog.Builder(this).create();

                confirm.show();
                Window window = confirm.getWindow();
                window.setContentView(R.layout.dialog_confirm);
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                TextView confirmInfo = (TextView) window.findViewById(R.id.confirm_info);
                TextView dialogCancel = (TextView) window.findViewById(R.id.dialog_cancel);
                TextView dialogOK = (TextView) window.findViewById(R.id.dialog_ok);

                confirmInfo.setText(String.format(
                        getResources().getString(R.string.text_delete_confirm),
                        selectedItems.size()));

                dialogCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirm.dismiss();
                    }
                });

                dialogOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        doDelete();
                        confirm.dismiss();
                    }
                });
                break;
        }
    }

    /**
     * Removes each selected item from the shown list at once and sends a delete request for it,
     * without waiting for the server's answer. It then leaves selection mode in the same order
     * cancel uses.
     */
    public void doDelete() {
        for (int i = 0; i < selectedItems.size(); i++) {
            Collection current = selectedItems.get(i);
            collectionList.remove(current);
            collectionAction(current);
        }
        bottom.setVisibility(View.GONE);
        selectedItems.clear();
        updateSelectText();
        collectionAdapter.setChecked(false);
        collectionAdapter.notifyDataSetChanged();
        inSelect = false;
    }

    /**
     * Sends one item's class and id under task id 36. The callback handles a success for this id
     * by doing nothing more, and a failure by only showing a toast.
     */
    private void collectionAction(Collection collection) {
        JsonTask jsonTask = new JsonTask();
        jsonTask.setUniqueID(36);
        jsonTask.setUri("/user/collection");
        jsonTask.setParam("classes",collection.itemClass);
        jsonTask.setParam("id", collection.itemId);
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(jsonTask, new jsonCallBack());
    }

    //设置加载的状态，根据参数自动更新界面
    public void completeLoad(int i) {
        if (footerView == null) return;
        TextView loadMoreText = (TextView) footerView.findViewById(R.id.loadmore_text);
        ProgressBar spinner = (ProgressBar) footerView.findViewById(R.id.loadmore_spinner);

        switch (i) {
            case 0:
                spinner.setVisibility(ListView.GONE);
                loadMoreText.setText(getResources().getString(R.string.text_nomore));
                break;
            case 1:
                spinner.setVisibility(ListView.GONE);
                loadMoreText.setText(getResources().getString(R.string.text_more));
                loadingMore = false;
                break;
            case 2:
                spinner.setVisibility(ListView.VISIBLE);
                loadMoreText.setText("");
                break;
            default: break;
        }
    }

    /**
     * One saved entry as parsed from a list response. itemClass picks which screen opens it, and
     * isChecked holds its selection state across row redraws.
     */
    public class Collection{
        public String itemName;
        public String itemClass;
        public String addTime;
        public String itemData;
        public String itemId;
        public boolean isChecked = false;

        public Collection(String itemId,String itemClass, String itemName, String itemData, String addTime) {
            this.itemId = itemId;
            this.itemClass = itemClass;
            this.itemName = itemName;
            this.itemData = itemData;
            this.addTime = addTime;
        }

        /**
         * Toggles rather than sets, so callers must flip each item exactly once per selection
         * change.
         */
        public void setChecked() {
            isChecked = !isChecked;
        }

    }

    /**
     * Wraps the activity's own collectionList, so removals and added pages show up after
     * notifyDataSetChanged. checked controls whether any row shows its check indicator.
     */
    public class CollectionAdapter extends BaseAdapter {
        private List<Collection> collectionList;
        private LayoutInflater inflater;
        private boolean checked = false;

        public CollectionAdapter(){
        }

        public CollectionAdapter(List<Collection> collectionList, Context context){
            this.collectionList = collectionList;
            this.inflater = LayoutInflater.from(context);
        }

        public void setChecked(boolean bool) {
            checked = bool;
        }

        @Override

        public int getCount() {
            return collectionList == null ? 0 : collectionList.size();
        }

        @Override
        public Collection getItem(int position) {
            //返回当前项
            return collectionList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is just the position, so ids shift when items are deleted.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            //绘制并返回当前项的view
            Collection collection = getItem(position);
            if( convertView == null ) {
                convertView = inflater.inflate(R.layout.listview_collection, null);
            }

            TextView title = (TextView) convertView.findViewById(R.id.collection_title);
            TextView desc = (TextView) convertView.findViewById(R.id.collection_desc);
            TextView time = (TextView) convertView.findViewById(R.id.collection_time);
            ImageView count = (ImageView) convertView.findViewById(R.id.collection_checked);


            title.setText(collection.itemName);
            desc.setText(collection.itemData);
            time.setText(collection.addTime);

            // Both branches set visibility and selected state, so a recycled row never keeps the
            // previous item's check.
            if (checked) {
                count.setVisibility(View.VISIBLE);
                if (collection.isChecked) {
                    count.setSelected(true);
                } else {
                    count.setSelected(false);
                }
            } else {
                count.setVisibility(View.GONE);
            }
            return convertView;
        }

        // Rebinds a single visible row without refreshing the whole list
        public void updateItemView(ListView listView,int position) {
            // Turns the list position into a child index. For example, position 7 with the first
            // visible position 5 gives child 2. Rows off screen are skipped, because getView draws
            // their current isChecked when they scroll back in.
            int childIndex = position - listView.getFirstVisiblePosition();
            if (childIndex >= 0 && childIndex < listView.getChildCount()) {
                getView(position,listView.getChildAt(childIndex),listView);
            }
        }
    }

    public class jsonCallBack implements ExecuteTaskManager.GetExcuteTaskCallback {
        @Override
        public void onDataLoaded(ExecuteTask executeTask) {
            // A transport failure or empty result on a page request undoes the pn increment and
            // resets the footer. Before the list exists, it shows the empty view instead.
            if (executeTask == null) return;
            if (executeTask.getStatus() < 0 || executeTask.getResult() == null) {
                if (executeTask.getUniqueID() == 34) {
                    if (pn > 1) pn--;
                    completeLoad(1);
                }
                if (!lvInited) {
                    lnrManager.showEmpty();
                }

                makeToast(getResources().getString(R.string.text_http_error));
                return;
            }
            JSONObject resObj = (JSONObject) executeTask.getResult();
            try{
                // Field c holds the server status, and only "1000" counts as success. Otherwise
                // field m holds the message shown to the user.
                String res = resObj.getString("c");
                if (!res.equals("1000")) {
                    if (executeTask.getUniqueID() == Constants.TASK_USERCOLLECTION) {
                        if (pn > 1) pn--;
                        completeLoad(1);
                        if (!lvInited) {
                            lnrManager.showEmpty();
                        }
                    }
                    makeToast(resObj.getString("m"));
                    return;
                }
                if (executeTask.getUniqueID() == 34) {
                    // Page one replaces the list contents, while later pages are appended to what
                    // is already shown.
                    if (pn == 1) {
                        collectionList.clear();
                    }

                    JSONArray array = ((JSONObject) executeTask.getResult()).getJSONArray("list");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        Collection collection = new Collection(
                                obj.getString("item_id"),
                                obj.getString("item_class"),
                                obj.getString("item_name"),
                                obj.getString("item_data"),
                                obj.getString("add_time")
                        );

                        collectionList.add(collection);
                    }

                    if (!lvInited) {
                        initData();
                    } else {
                        collectionAdapter.notifyDataSetChanged();
                    }

                    // With ps 15, an empty first page shows the empty view, a page of 10 marks the
                    // end with completeLoad(0), and a full page of 15 allows another load with
                    // completeLoad(1).
                    if (pn == 1 && array.length() <= 0) {
                        lnrManager.showEmpty();
                    } else if (array.length() < ps) {
                        completeLoad(0);
                    } else {
                        completeLoad(1);
                    }

                }
            } catch (Exception e) {
                // A missing field or a malformed response ends here and is handled like a failed
                // request: the page number is stepped back and the footer is reset.
                if (executeTask.getUniqueID() == 34) {
                    if (pn > 1) pn--;
                    completeLoad(1);
                }

                if (!lvInited) {
                    lnrManager.showEmpty();
                }

                makeToast(getResources().getString(R.string.text_json_error));
            }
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
     * Starts this screen from any context. It needs no extras, because the list is fetched on
     * creation.
     */
    public static void openActivity(Context context) {
        Intent intent = new Intent(context,UserCollectionActivity.class);
        context.startActivity(intent);
    }
}
