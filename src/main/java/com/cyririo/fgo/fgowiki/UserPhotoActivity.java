/*
 * Fetches pages of image records from the /user/images endpoint, shows them in a grid, opens a
 * tapped image full size, and lets the user select several images and delete them. onCreate builds
 * the views and shows the loading state, then loadData sends request 57. jsonCallBack parses each
 * reply into photoList, builds the inner adapter on the first successful reply and only refreshes
 * it after that. When scrolling stops with the last cell visible, the next page is requested,
 * guarded by loadingMore and pn. Select mode is held together by inSelect, the bottom bar, the
 * adapter's checked flag and selectedItems, and the click handlers change all four together.
 */
package com.cyririo.fgo.fgowiki;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserPhotoActivity extends BaseActivity implements View.OnClickListener
{
    private LayoutInflater inflater;

    private GridView gridView;

    private View footerView;

    private UserPhotoAdapter photoAdapter;

    /**
     * The adapter keeps this same list reference, so in-place clear, add and remove calls here
     * show up in the grid after notifyDataSetChanged.
     */
    private List<UserPhoto> photoList;
    /**
     * Holds exactly the items whose isChecked is true, because every handler flips an item's flag
     * and its membership here together.
     */
    private List<UserPhoto> selectedItems;

    private LnrManager lnrManager;

    /**
     * pn is the 1-based page asked for and ps is the page size sent with each list request.
     */
    private int pn = 1;
    private int ps = 15;
    /**
     * Becomes true once initData has built the adapter, and from then on decides that a reply only
     * refreshes the grid.
     */
    private boolean lvInited = false;
    private boolean inSelect = false; //多选状态

    /**
     * True while a next page is pending, and it stays true after a short last page, which stops
     * further load-more requests.
     */
    private boolean loadingMore = false;

    private LinearLayout bottom;
    private TextView btnBack;
    private TextView btnCancel;
    private TextView btnDelete;
    private ImageView btnSelect;
    private TextView textSelected;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_user_photo);

        this.setStatusBarColor();

        this.init();
        this.loadData();
    }

    public void init()
    {
        photoList = new ArrayList<UserPhoto>();
        selectedItems = new ArrayList<UserPhoto>();
        inflater = LayoutInflater.from(this);

        gridView = (GridView) findViewById(R.id.gridview_userphoto);

        btnSelect = (ImageView) findViewById(R.id.userphoto_select);

        textSelected = (TextView) findViewById(R.id.userphoto_selected);
        btnDelete = (TextView) findViewById(R.id.userphoto_delete);
        bottom = (LinearLayout) this.findViewById(R.id.userphoto_bottom);

        btnBack = (TextView) findViewById(R.id.userphoto_back);
        btnCancel = (TextView) findViewById(R.id.userphoto_cancel);
        btnCancel.setOnClickListener(this);

        btnBack.setOnClickListener(this);
        btnDelete.setOnClickListener(this);
        btnSelect.setOnClickListener(this);

        FrameLayout frameLayout = (FrameLayout) this.findViewById(R.id.content_userphoto);

        // The manager wraps the content frame and switches it between the loading, content and
        // empty views, and its retry view gets a listener through setRetryEvent.
        lnrManager = LnrManager.generate(frameLayout, new LnrListener()
        {
            @Override
            public void setRetryEvent(View contentView)
            {
                UserPhotoActivity.this.setRetryEvent(contentView);
            }
        });

        lnrManager.showLoading();
    }

    public void setRetryEvent(View contentView)
    {
        //set your retry click event.
        contentView.findViewById(R.id.id_btn_retry).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                UserPhotoActivity.this.makeToast("not implemented.");
            }
        });
    }

    /**
     * Sends request 57 for page pn of ps items, and the reply comes back through jsonCallBack,
     * which tells list replies from delete replies (58) by unique ID.
     */
    public void loadData()
    {
        JsonTask jsonTask = new JsonTask();
        jsonTask.setUniqueID(57);
        jsonTask.setUri("/user/images");

        jsonTask.setParam("ps", ps + "");
        jsonTask.setParam("pn", pn + "");

        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(jsonTask, new jsonCallBack());
    }

    /**
     * Runs only from the first successful list reply, so the adapter is built after photoList
     * already holds page 1, and it then swaps the loading view for the content.
     */
    public void initData()
    {
        photoAdapter = new UserPhotoAdapter(photoList, this);
        gridView.setAdapter(photoAdapter);
        gridView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                UserPhoto userPhoto = (UserPhoto) gridView.getItemAtPosition(position);
                if (!UserPhotoActivity.this.inSelect)
                {
                    // Outside select mode a tap opens just this image's original URL in
                    // PhotoActivity.
                    String[] paths = new String[1];
                    paths[0] = userPhoto.original;

                    PhotoActivity.openActivity(UserPhotoActivity.this, paths, "none");
                }
                else
                {
                    // The flag and the membership are toggled together, and only the tapped cell
                    // is redrawn instead of the whole grid.
                    userPhoto.setChecked();
                    photoAdapter.updateItemView(gridView, position);

                    if (selectedItems.contains(userPhoto))
                        selectedItems.remove(userPhoto);
                    else
                        selectedItems.add(userPhoto);

                    // When the last checked item is unchecked, select mode ends, the bar hides and
                    // every cell is redrawn without its check mark.
                    if (selectedItems.size() == 0 && inSelect)
                    {
                        inSelect = false;
                        bottom.setVisibility(View.GONE);
                        photoAdapter.setChecked(inSelect);
                        photoAdapter.notifyDataSetChanged();
                    }
                    updateSelectText();
                }
            }
        });

        // A long press toggles the item the same way a tap does in select mode, and it also enters
        // select mode when the first item becomes checked. Returning true marks the press as
        // handled.
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> par, View v, int i, long l)
            {
                UserPhoto userPhoto = (UserPhoto) gridView.getItemAtPosition(i);
                userPhoto.setChecked();
                photoAdapter.updateItemView(gridView, i);

                if (selectedItems.contains(userPhoto))
                    selectedItems.remove(userPhoto);
                else
                    selectedItems.add(userPhoto);

                if (selectedItems.size() == 0 && inSelect)
                {
                    inSelect = false;
                    bottom.setVisibility(View.GONE);
                    photoAdapter.setChecked(inSelect);
                    photoAdapter.notifyDataSetChanged();
                }
                // Entering select mode here redraws every cell, so check marks appear on all of
                // them, not just the pressed one.
                if (selectedItems.size() > 0)
                {
                    if (!inSelect)
                    {
                        inSelect = true;
                        bottom.setVisibility(View.VISIBLE);
                        photoAdapter.setChecked(inSelect);
                        photoAdapter.notifyDataSetChanged();
                    }
                }

                updateSelectText();
                return true;
            }
        });
        gridView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                // This fires only when scrolling has stopped with the final adapter position on
                // screen. For example, with 15 loaded items, position 14 must be visible.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && gridView.getLastVisiblePosition() == gridView.getCount() - 1)
                {
                    if (!loadingMore)
                    {
                        // pn advances before the request. A failed request steps pn back and
                        // clears loadingMore, so a later scroll asks for the same page again.
                        pn += 1;
                        loadingMore = true;
                        loadData();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {

            }
        });
        lvInited = true;
        lnrManager.showContent();
    }

    /**
     * Fills the count into the text_selected format string, for example 3 selected items gives the
     * string formatted with 3. Outside select mode it does nothing.
     */
    public void updateSelectText()
    {
        if (!this.inSelect)
            return;

        String selectedFormat = getResources().getString(R.string.text_selected);

        int selected = selectedItems.size();

        textSelected.setText(String.format(selectedFormat, selected));
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.userphoto_back:
            {
                this.finish();
                break;
            }
            // Each selected item has isChecked set to true, so one flip clears it.
            // updateSelectText runs while inSelect is still true, which resets the label to zero
            // before the mode flag is cleared.
            case R.id.userphoto_cancel:
            {
                for (int i = 0; i < selectedItems.size(); i++)
                {
                    selectedItems.get(i).setChecked();
                }

                bottom.setVisibility(View.GONE);
                selectedItems.clear();

                updateSelectText();

                photoAdapter.setChecked(false);
                photoAdapter.notifyDataSetChanged();

                this.inSelect = false;
                break;
            }
            // Shows a custom confirm dialog whose text holds the selection count. The window gets
            // its layout after show(), with a fully transparent background so only the layout's
            // own drawing shows.
            case R.id.userphoto_delete:
            {
                final AlertDialog dlg = new AlertDialog.Builder(UserPhotoActivity.this).create();
                dlg.show();

                Window window = dlg.getWindow();
                window.setContentView(R.layout.dialog_confirm);

                window.setBackgroundDrawable(new ColorDrawable(0));

                TextView confirmInfo = (TextView) window.findViewById(R.id.confirm_info);
                TextView btnDlgCancel = (TextView) window.findViewById(R.id.dialog_cancel);
                TextView btnDlgOk = (TextView) window.findViewById(R.id.dialog_ok);

                confirmInfo.setText(String.format(getResources().getString(R.string.text_delete_confirm), selectedItems.size()));

                btnDlgCancel.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        dlg.dismiss();
                    }
                });

                // OK deletes and then closes the dialog, while Cancel only closes it and keeps the
                // selection.
                btnDlgOk.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        doDelete();
                        dlg.dismiss();
                    }
                });
                break;
            }
            // The select button toggles select mode. Entering it with nothing selected shows the
            // bar with a count of zero, and leaving it undoes the selection the same way cancel
            // does.
            case R.id.userphoto_select:
            {
                if (!this.inSelect)
                {
                    this.inSelect = true;
                    updateSelectText();
                    bottom.setVisibility(View.VISIBLE);

                    photoAdapter.setChecked(true);
                    photoAdapter.notifyDataSetChanged();
                }
                else
                {
                    for (int i = 0; i < selectedItems.size(); i++)
                    {
                        selectedItems.get(i).setChecked();
                    }

                    bottom.setVisibility(View.GONE);
                    selectedItems.clear();

                    updateSelectText();

                    photoAdapter.setChecked(false);
                    photoAdapter.notifyDataSetChanged();

                    this.inSelect = false;
                }
                break;
            }
        }
    }

    /**
     * Removes each selected item from photoList at once and sends one delete request per item
     * without waiting for any reply, then leaves select mode. The grid change does not depend on
     * the delete replies.
     */
    public void doDelete()
    {
        //删除服务器上的图片.
        for (int i = 0; i < selectedItems.size(); i++)
        {
            UserPhoto userPhoto = selectedItems.get(i);

            photoList.remove(userPhoto);

            this.photoAction(userPhoto);
        }
        bottom.setVisibility(View.GONE);
        selectedItems.clear();
        updateSelectText();

        photoAdapter.setChecked(false);
        photoAdapter.notifyDataSetChanged();

        inSelect = false;
    }

    /**
     * Request 58 goes to the same URI with action=delete and the item's id. Its reply passes the
     * status and "c" checks in jsonCallBack, but no branch handles ID 58 after that.
     */
    private void photoAction(UserPhoto userPhoto)
    {
        JsonTask jsonTask = new JsonTask();
        jsonTask.setUniqueID(58);
        jsonTask.setUri("/user/images");

        jsonTask.setParam("action", "delete");
        jsonTask.setParam("id", userPhoto.id);

        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(jsonTask, new jsonCallBack());
    }

    /**
     * Steps back the page that the scroll listener advanced, but only for the task whose ID equals
     * Constants.TASK_USERIMAGES, while a load-more is pending, and when pn is past 1. For example,
     * a failing pn 3 goes back to 2 and clears loadingMore.
     */
    private void restorePage(ExecuteTask task)
    {
        if (task.getUniqueID() == Constants.TASK_USERIMAGES && loadingMore && pn > 1)
        {
            pn -= 1;
            loadingMore = false;
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void finish()
    {
        super.finish();
    }

    public static void openActivity( Context ctx)
    {
        Intent intent = new Intent(ctx, UserPhotoActivity.class);
        ctx.startActivity(intent);
    }

    /**
     * Grid adapter over the activity's photoList. The checked flag decides whether cells show a
     * check mark, and getView also serves updateItemView, which redraws one visible cell in place.
     */
    public class UserPhotoAdapter extends BaseAdapter
    {
        private List<UserPhoto> photoList;
        private LayoutInflater inflater;
        private boolean checked = false;

        public UserPhotoAdapter()
        {
        }

        public UserPhotoAdapter(List<UserPhoto> photoList, Context ctx)
        {
            this.photoList = photoList;
            this.inflater = LayoutInflater.from(ctx);
        }

        public void setChecked(boolean checked)
        {
            this.checked = checked;
        }

        @Override
        public int getCount()
        {
            return photoList == null ? 0 : photoList.size();
        }

        @Override
        public UserPhoto getItem(int position)
        {
            return photoList.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            UrlImageView userPhotoImage;

            UserPhoto userPhoto = getItem(position);
            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.listview_userphoto, null);

                userPhotoImage = (UrlImageView) convertView.findViewById(R.id.userphoto_image);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) userPhotoImage.getLayoutParams();

                // The height comes from the screen width minus a 30dp margin, divided by 3. For
                // example, if screenWidth is 1080 and dp2px(30) returns 90, the height is (1080 -
                // 90) / 3 = 330.
                params.height = (Constants.screenWidth - UserPhotoActivity.this.dp2px(30)) / 3;
                userPhotoImage.setLayoutParams(params);

                // The image view is stored as the row's tag so that recycled cells skip
                // findViewById.
                convertView.setTag(userPhotoImage);
            }

            userPhotoImage = (UrlImageView) convertView.getTag();
            // The image view's own tag holds the URL it last loaded, so a recycled cell already
            // showing this medium URL is not loaded again.
            if (userPhotoImage.getTag() == null || !userPhotoImage.getTag().toString().equals(userPhoto.medium))
            {
                userPhotoImage.setTag(userPhoto.medium);

                //加载图片.
                userPhotoImage.setImageURL(userPhoto.medium, "temp");
            }

            ImageView checkedView = (ImageView) convertView.findViewById(R.id.userphoto_checked);
            // Check marks show only in select mode, and setSelected switches the mark's view
            // between its checked and unchecked look.
            if (this.checked)
            {
                checkedView.setVisibility(View.VISIBLE);

                if (userPhoto.isChecked)
                    checkedView.setSelected(true);
                else
                    checkedView.setSelected(false);
            }
            else
            {
                checkedView.setVisibility(View.GONE);
            }

            return convertView;
        }

        /**
         * Maps an adapter position to a child index. For example, if the first visible position is
         * 12, position 14 is child 2. Cells off screen are skipped, and getView draws them from
         * isChecked when they scroll in.
         */
        public void updateItemView(GridView gridView, int position)
        {
            int visiblePos = gridView.getFirstVisiblePosition();
            int offset = position - visiblePos;
            if (offset < 0 || offset >= gridView.getChildCount())
                return;

            getView(position, gridView.getChildAt(offset), gridView);
        }
    }

    /**
     * One image record with its medium, large and original URLs. setChecked flips isChecked
     * instead of setting it, so each change must call it exactly once.
     */
    public class UserPhoto
    {
        public String id;
        public String medium;
        public String large;
        public String original;
        public boolean isChecked = false;

        public UserPhoto(String id, String medium, String large, String original)
        {
            this.id = id;
            this.medium = medium;
            this.large = large;
            this.original = original;
        }

        public void setChecked()
        {
            isChecked = !isChecked;
        }
    }

    public class jsonCallBack implements ExecuteTaskManager.GetExcuteTaskCallback
    {
        @Override
        public void onDataLoaded(ExecuteTask excuteTask)
        {
            if (excuteTask == null)
            {
                return;
            }

            // A negative status or a null result is treated as an HTTP failure.
            if (excuteTask.getStatus() >= 0 && excuteTask.getResult() != null)
            {
                JSONObject jsonObject = (JSONObject) excuteTask.getResult();
                try
                {
                    // Any "c" other than "1000" is a server error: its "m" text is shown and a
                    // pending page advance is undone.
                    if (!jsonObject.getString("c").equals("1000"))
                    {
                        UserPhotoActivity.this.makeToast(jsonObject.getString("m"));
                        restorePage(excuteTask);
                        return;
                    }

                    if (excuteTask.getUniqueID() == 57)    //获取图片列表.
                    {
                        // Page 1 replaces the list, and later pages append to it.
                        if (pn == 1)
                            photoList.clear();

                        JSONObject res = (JSONObject) excuteTask.getResult();
                        JSONArray jsonArray = res.getJSONArray("list");

                        for (int i = 0; i < jsonArray.length(); i++)
                        {
                            JSONObject json = jsonArray.getJSONObject(i);

                            String id = json.getString("id");
                            String medium = json.getString("medium");
                            String large = json.getString("large");
                            String original = json.getString("original");
                            UserPhoto userPhoto = new UserPhoto(id, medium, large, original);

                            photoList.add(userPhoto);
                        }
                        if (!lvInited)
                        {
                            initData();
                        }
                        else
                        {
                            photoAdapter.notifyDataSetChanged();
                        }

                        // An empty first page shows the empty state. A short later page, for
                        // example 9 of 15 items, shows "no more" and leaves loadingMore true so
                        // scrolling stops asking. Any other page clears loadingMore so the next
                        // page can load.
                        if (pn == 1 && jsonArray.length() <= 0)
                        {
                            lnrManager.showEmpty();
                        }
                        else if (jsonArray.length() < ps && pn > 1)
                        {
                            UserPhotoActivity.this.makeToast(getResources().getString(R.string.text_nomore));
                        }
                        else
                        {
                            loadingMore = false;
                        }
                    }
                }
                catch (Exception e)
                {
                    // A JSON error, such as a list entry without "medium", lands here after the
                    // entries before it were already added. Before the first success, the empty
                    // state replaces the loading view.
                    if (!lvInited)
                    {
                        lnrManager.showEmpty();
                    }

                    UserPhotoActivity.this.makeToast(getResources().getString(R.string.text_json_error));
                    restorePage(excuteTask);
                }
            }
            else
            {
                // With no grid built yet, the empty state replaces the loading view.
                if (!lvInited)
                {
                    lnrManager.showEmpty();
                }

                UserPhotoActivity.this.makeToast(getResources().getString(R.string.text_http_error));
                restorePage(excuteTask);
            }
        }
    }
}
