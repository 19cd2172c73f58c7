/*
 * Shows the signed-in user's own forum posts in a paged list and lets them select and batch-delete
 * posts. onCreate shows a loading state and requests page 1. The first successful response
 * (jsonCallBack, task 30) builds the list, adapter and listeners in initData, and later pages are
 * appended as the user scrolls to the footer. A long press or the select button enters select
 * mode, in which taps toggle posts into selectedItems. The delete button asks for confirmation,
 * removes the posts locally and sends their IDs as one batch request (task 31).
 */
package com.cyririo.fgo.fgowiki;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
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

public class UserPostActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Switches the content frame between loading, empty and content views; onCreate shows loading
     * and the first page response shows content or empty.
     */
    private LnrManager lnrManager;

    private LayoutInflater inflater;
    private ListView listView;
    private View footerView;
    /**
     * Adapter positions of the first and last visible post rows, with header and footer rows
     * clamped out by onScroll; read when scrolling stops to refresh images.
     */
    private int firstIndex;
    private int lastIndex;

    private TextView btnBack;
    private ImageView btnSelect;
    private TextView textSelected;
    private TextView btnDelete;
    private TextView btnCancel;
    private LinearLayout bottom;

    /**
     * Page number for the next list request, starting at 1; page 1 clears the list before its rows
     * are added, and failed "load more" requests step it back.
     */
    private int pn = 1;
    /**
     * Page size sent with each request; a reply with fewer rows than this marks the end of the
     * list.
     */
    private int ps = 15;

    private String forumId = "40";

    private List<Post> postList;
    private PostAdapter postAdapter;
    /**
     * Set once initData has attached the adapter, so later pages only notify the adapter instead
     * of rebuilding the list.
     */
    private boolean lvInited = false;
    /**
     * True while the list is in multi-select mode: taps toggle selection instead of opening a
     * thread, and the bottom delete bar is shown.
     */
    private boolean inSelect = false;
    /**
     * Stops the scroll listener from requesting another page while one is in flight; cleared only
     * by completeLoad(1).
     */
    private boolean loadingMore = false;

    /**
     * Posts currently marked for deletion, kept in the order they were selected and passed to
     * doDelete.
     */
    private List<Post> selectedItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_post);

        setStatusBarColor();
        init();
        loadData();
    }

    public void init(){
        postList = new ArrayList<>();
        selectedItems = new ArrayList<>();
        inflater = LayoutInflater.from(this);

        listView = (ListView) findViewById(R.id.listview_userpost);
        btnSelect = (ImageView) findViewById(R.id.userpost_select);
        textSelected = (TextView) findViewById(R.id.userpost_selected);
        btnDelete = (TextView) findViewById(R.id.userpost_delete);
        bottom = (LinearLayout) findViewById(R.id.userpost_bottom);
        btnBack = (TextView) findViewById(R.id.userpost_back);
        btnCancel = (TextView) findViewById(R.id.userpost_cancel);

        btnCancel.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        btnDelete.setOnClickListener(this);
        btnSelect.setOnClickListener(this);

        FrameLayout content = (FrameLayout) findViewById(R.id.content_userpost);

        // The retry view is handed back so its button can be wired by setRetryEvent.
        lnrManager = LnrManager.generate(content, new LnrListener() {
            @Override
            public void setRetryEvent(View view) {
                UserPostActivity.this.setRetryEvent(view);
            }
        });
        lnrManager.showLoading();
    }

    public void setRetryEvent(View view){
        View btn = view.findViewById(R.id.id_btn_retry);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                makeToast("not implemented.");
            }
        });

    }

    /**
     * Requests one page of the user's posts with the current pn and ps; the reply comes back to
     * jsonCallBack under task ID 30.
     */
    public void loadData(){
        JsonTask jt = new JsonTask();
        jt.setUniqueID(30);
        jt.setUri("/user/forum");
        jt.setParam("action","list");
        jt.setParam("forum",forumId);
        jt.setParam("ps",ps+"");
        jt.setParam("pn",pn+"");

        // The manager is initialised before each request, so any entry point can send a task
        // without depending on earlier setup.
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(jt,new jsonCallBack());
    }

    /**
     * Sends a batch delete for a comma-joined ID string under task ID 31; the callback has no
     * success case for this ID, so only an error code from the server produces a toast.
     */
    public void deleteAction(String ids){
        JsonTask jt = new JsonTask();
        jt.setUniqueID(31);
        jt.setUri("/user/forum");
        jt.setParam("action","batch");
        jt.setParam("ids",ids);

        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(jt,new jsonCallBack());
    }

    /**
     * Runs once, on the first successful page, because the footer must be added before setAdapter
     * and the listeners need a filled adapter.
     */
    public void initData(){
        footerView = inflater.inflate(R.layout.listview_comment_footer,null);
        // The footer is added as not selectable, so tapping it does not trigger the item
        // listeners.
        listView.addFooterView(footerView,null,false);
        postAdapter = new PostAdapter(postList,this);
        listView.setAdapter(postAdapter);
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Post item = (Post) listView.getItemAtPosition(position);
                // Outside select mode a tap opens the post's thread instead of toggling it.
                if(!inSelect){
                    ThreadActivity.openActivity(UserPostActivity.this,item.getId(),item.getTitle());
                    return;
                }

                // Toggles the row's checked state and redraws only that row rather than the whole
                // list.
                item.setChecked();
                postAdapter.updateItemView(listView,position);

                if(selectedItems.contains(item)){
                    selectedItems.remove(item);
                }else{
                    selectedItems.add(item);
                }
                // Unchecking the last selected post leaves select mode, hides the delete bar and
                // redraws all rows without checkboxes.
                if(selectedItems.size()==0 && inSelect){
                    inSelect = false;
                    bottom.setVisibility(View.GONE);
                    postAdapter.setChecked(inSelect);
                    postAdapter.notifyDataSetChanged();
                }
                updateSelectText();
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final Post item = (Post) listView.getItemAtPosition(position);
                item.setChecked();
                postAdapter.updateItemView(listView,position);
                if(selectedItems.contains(item)){
                    selectedItems.remove(item);
                }else{
                    selectedItems.add(item);
                }

                if(selectedItems.size()==0 && inSelect){
                    inSelect = false;
                    bottom.setVisibility(View.GONE);
                    postAdapter.setChecked(inSelect);
                    postAdapter.notifyDataSetChanged();
                }

                if(selectedItems.size()>0 && !inSelect){
                    inSelect = true;
                    bottom.setVisibility(View.VISIBLE);
                    postAdapter.setChecked(inSelect);
                    postAdapter.notifyDataSetChanged();
                }

                updateSelectText();
                return true;
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Load more only when scrolling stops with the footer (the last adapter position)
                // in view, for example getCount() 16 with 15 posts and a footer, and last visible
                // position 15.
                if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
                    if(listView.getLastVisiblePosition()==listView.getCount()-1){
                        if(!loadingMore){
                            pn++;
                            loadingMore = true;
                            loadData();
                            // Code 2 shows the footer spinner while the next page is in flight.
                            completeLoad(2);
                        }
                    }
                }
                switch (scrollState) {
                    // 当不滚动时
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        // Rows skip loading pictures while scrolling; once idle, only the rows
                        // between firstIndex and lastIndex load them.
                        postAdapter.setScroll(false);
                        for (int i = firstIndex; i <= lastIndex; i++) {
                            postAdapter.updateItemPics(listView, i);
                        }
                        break;
                    // 滚动时
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        // 是当用户由于之前已经停止滚动，这时去触摸屏幕的时候
                        postAdapter.setScroll(true);
                        break;
                    // 由于用户的操作，屏幕产生惯性滑动
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        // 当用户迅速移动屏幕的时候
                        postAdapter.setScroll(true);
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                firstIndex = firstVisibleItem;
                // This sum is one past the last visible row, so it is clamped below: with 15 posts
                // plus one footer (total 16), first 11 and 5 visible give 16, which becomes 14,
                // the last post.
                lastIndex = firstIndex + visibleItemCount;

                if(firstIndex<listView.getHeaderViewsCount()){
                    firstIndex = listView.getHeaderViewsCount();
                }
                if(lastIndex>=totalItemCount-listView.getFooterViewsCount()){
                    lastIndex = totalItemCount-listView.getFooterViewsCount()-1;
                }
            }
        });

        lvInited = true;
        lnrManager.showContent();
    }

    /**
     * Writes the selected count into the localized pattern; does nothing outside select mode, so
     * callers that clear the selection call it before inSelect is set false, which resets the
     * label to zero.
     */
    public void updateSelectText(){
        if(!inSelect){
            return;
        }

        String pattern = getResources().getString(R.string.text_selected);
        int count = selectedItems.size();
        textSelected.setText(String.format(pattern,count));
    }

    @Override
    public void onClick(View v) {
        Window window;
        switch (v.getId()){
            case R.id.userpost_back:
                finish();
                break;
            case R.id.userpost_select:
                // The adapter exists only after the first page loaded, so the select button does
                // nothing before then.
                if(postAdapter==null){
                    break;
                }
                if(!inSelect){
                    inSelect = true;
                    updateSelectText();
                    bottom.setVisibility(View.VISIBLE);
                    postAdapter.setChecked(true);
                    postAdapter.notifyDataSetChanged();
                }else{
                    // Calls setChecked() once on each selected post, the same call that marked it,
                    // before the list is cleared and the checkboxes are hidden.
                    for(int i=0;i<selectedItems.size();i++){
                        Post post = selectedItems.get(i);
                        post.setChecked();
                    }
                    bottom.setVisibility(View.GONE);
                    selectedItems.clear();
                    updateSelectText();
                    postAdapter.setChecked(false);
                    postAdapter.notifyDataSetChanged();
                    inSelect = false;
                }
                break;
            // Same exit from select mode as the select button's second press, but it runs even
            // when not in select mode.
            case R.id.userpost_cancel:
                for(int i=0;i<selectedItems.size();i++){
                    Post post = selectedItems.get(i);
                    post.setChecked();
                }
                bottom.setVisibility(View.GONE);
                selectedItems.clear();
                updateSelectText();
                postAdapter.setChecked(false);
                postAdapter.notifyDataSetChanged();
                inSelect = false;
                break;
            case R.id.userpost_delete:
                final AlertDialog confirm = new AlertDialog.Builder(this).create();
                // The dialog is shown before its window content is replaced, because the window's
                // views exist only after show().
                confirm.show();
                window = confirm.getWindow();
                window.setContentView(R.layout.dialog_confirm);
                // A fully transparent window background lets the custom confirm layout draw its
                // own shape.
                window.setBackgroundDrawable(new ColorDrawable(0x00000000));

                TextView text = (TextView) window.findViewById(R.id.confirm_info);
                TextView cancel = (TextView) window.findViewById(R.id.dialog_cancel);
                TextView ok = (TextView) window.findViewById(R.id.dialog_ok);

                String text_base = getResources().getString(R.string.text_delete_confirm);
                // The prompt is formatted with the number of posts that will be deleted.
                text.setText(String.format(text_base,selectedItems.size()));

                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirm.dismiss();
                    }
                });

                ok.setOnClickListener(new View.OnClickListener() {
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
     * Removes the selected posts from the list first, then joins their IDs with commas, e.g. 12
     * and 15 give "12,15," and then "12,15". An empty selection sends no request but still leaves
     * select mode.
     */
    public void doDelete(){
        String ids = "";
        for(int i=0; i<selectedItems.size();i++){
            Post post = selectedItems.get(i);
            postList.remove(post);
            ids += post.getId()+",";
        }
        if(!ids.isEmpty()){
            // drop the trailing comma
            ids = ids.substring(0,ids.length()-1);
            deleteAction(ids);
        }

        bottom.setVisibility(View.GONE);
        selectedItems.clear();
        updateSelectText();
        postAdapter.setChecked(false);
        postAdapter.notifyDataSetChanged();
        inSelect = false;
    }

    /**
     * Sets the footer state: 1 is "more" and clears loadingMore, 2 shows the spinner, 0 is "no
     * more". Code 0 leaves loadingMore set, so no further pages are requested. It does nothing
     * before initData has created the footer.
     */
    public void completeLoad(int code){
        if(footerView==null){
            return;
        }
        TextView textView = (TextView) footerView.findViewById(R.id.loadmore_text);
        ProgressBar spinner = (ProgressBar) footerView.findViewById(R.id.loadmore_spinner);
        switch (code){
            case 1:
                spinner.setVisibility(View.GONE);
                textView.setText(getResources().getString(R.string.text_more));
                loadingMore = false;
                break;
            case 2:
                spinner.setVisibility(View.VISIBLE);
                textView.setText("");
                break;
            case 0:
                spinner.setVisibility(View.GONE);
                textView.setText(getResources().getString(R.string.text_nomore));
                break;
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
     * Starts the activity with no extras; it always shows the forum set in forumId.
     */
    public static void openActivity(Context context){
        Intent intent = new Intent(context,UserPostActivity.class);
        context.startActivity(intent);
    }

    /**
     * Handles replies for both the page request (30) and the batch delete (31); a "c" code other
     * than "1000" is a server error whose "m" message is shown.
     */
    public class jsonCallBack implements ExecuteTaskManager.GetExcuteTaskCallback{
        @Override
        public void onDataLoaded(ExecuteTask task) {
            if(task==null) return;

            if(task.getStatus()>=0 && task.getResult()!=null){
                JSONObject obj = (JSONObject) task.getResult();
                try {
                    String code = obj.getString("c");
                    if(!code.equals("1000")){
                        String errMsg = obj.getString("m");
                        makeToast(errMsg);
                        if(task.getUniqueID()==Constants.TASK_USERPOST){
                            // A failed load-more steps pn back so the next scroll asks for the
                            // same page again.
                            if(loadingMore) pn--;
                            completeLoad(1);
                        }
                        return;
                    }
                    switch (task.getUniqueID()){
                        case 30:
                            // Page 1 replaces the list, so a reload does not duplicate rows; later
                            // pages append.
                            if(pn==1){
                                postList.clear();
                            }

                            // Each "imgs" array is passed to the Post as JSON; fields with no
                            // value in this reply are filled with empty strings.
                            JSONArray list = ((JSONObject) task.getResult()).getJSONArray("list");
                            for(int i=0;i<list.length();i++){
                                JSONObject item = list.getJSONObject(i);
                                JSONArray imgs = item.getJSONArray("imgs");
                                Post post = new Post(item.getString("id"), item.getString("user_id"),
                                        item.getString("title"), item.getString("nickname"),
                                        item.getString("add_time"), item.getString("avatar"),
                                        item.getString("comment_nums"), item.getString("click_count"),
                                        item.getString("description"),"","",
                                        item.getString("up_nums"), item.getString("down_nums"),
                                        "", "", "", imgs);
                                postList.add(post);
                            }

                            if(!lvInited){
                                initData();
                            }else{
                                postAdapter.notifyDataSetChanged();
                            }

                            // An empty first page shows the empty view; otherwise a short page
                            // (fewer than ps rows) ends paging and a full page re-enables load
                            // more.
                            if(pn==1 && list.length()<=0){
                                lnrManager.showEmpty();
                            }else{
                                if(list.length() < ps){
                                    completeLoad(0);
                                }else{
                                    completeLoad(1);
                                }
                            }
                            break;
                    }
                } catch (Exception e) {
                    if(task.getUniqueID()==30){
                        if(loadingMore) pn--;
                        completeLoad(1);
                    }
                    if(!lvInited)
                        lnrManager.showEmpty();
                    makeToast(getResources().getString(R.string.text_json_error));
                }
            }else{
                if(task.getUniqueID()==30){
                    if(loadingMore) pn--;
                    completeLoad(1);
                }
                if(!lvInited)
                    lnrManager.showEmpty();
                makeToast(getResources().getString(R.string.text_http_error));
            }
        }
    }
}
