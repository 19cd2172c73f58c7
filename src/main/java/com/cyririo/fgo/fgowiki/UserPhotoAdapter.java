/*
 * A grid adapter that fetches its own pages of image records from /user/images and lets the user
 * pick up to four of them. It records the picked ids in the images list that the caller passes in
 * and changes that list in place. The constructor sends the first request and then attaches click
 * and scroll listeners to the given grid. Replies come back to onDataLoaded, which appends the
 * parsed items and refreshes the grid. Failed replies add nothing and show nothing.
 */
package com.cyririo.fgo.fgowiki;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserPhotoAdapter extends BaseAdapter implements ExecuteTaskManager.GetExcuteTaskCallback
{
    private GridView gridView;
    private List<String> images;
    private List<UserPhoto> photoList;
    private LayoutInflater inflater;

    /**
     * Starts true, so every cell shows its check mark unless setChecked(false) is called.
     */
    private boolean checked = true;

    /**
     * pn is the 1-based page number, and the page size here is 8 items.
     */
    private int pn = 1;
    private int ps = 8;
    /**
     * Blocks new page requests while one is pending, and it stays set when a reply is short or
     * fails.
     */
    private boolean loadingMore = false;

    public UserPhotoAdapter(List<String> images, GridView gridView, Context ctx)
    {
        this.images = images;
        this.gridView = gridView;
        photoList = new ArrayList<UserPhoto>();
        inflater = LayoutInflater.from(ctx);

        // loadData sends the first request, then initData attaches the listeners to the grid.
        loadData();
        initData();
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

            // The height is fixed at 100 density units. For example, a density of 3 gives 300 px.
            params.height = (int) (Constants.density * 100);
            userPhotoImage.setLayoutParams(params);

            convertView.setTag(userPhotoImage);
        }

        userPhotoImage = (UrlImageView) convertView.getTag();
        // The URL stored in the image view's tag prevents reloading when a recycled cell already
        // shows this image.
        if (userPhotoImage.getTag() == null || !userPhotoImage.getTag().toString().equals(userPhoto.medium))
        {
            userPhotoImage.setTag(userPhoto.medium);

            //加载图片.
            userPhotoImage.setImageURL(userPhoto.medium, "temp");
        }

        ImageView checkedView = (ImageView) convertView.findViewById(R.id.userphoto_checked);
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
     * Redraws only the visible child for this position. For example, with the first visible
     * position at 4, position 6 is child 2, and positions off screen are skipped.
     */
    public void updateItemView(GridView gridView, int position)
    {
        int visiblePos = gridView.getFirstVisiblePosition();
        int offset = position - visiblePos;
        if (offset < 0 || offset >= gridView.getChildCount())
            return;

        getView(position, gridView.getChildAt(offset), gridView);
    }

    public void loadData()
    {
        JsonTask jsonTask = new JsonTask();
        jsonTask.setUniqueID(57);
        jsonTask.setUri("/user/images");

        jsonTask.setParam("ps", ps + "");
        jsonTask.setParam("pn", pn + "");

        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(jsonTask, this);
    }

    public void initData()
    {
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                UserPhoto userPhoto = (UserPhoto) gridView.getItemAtPosition(position);
                // Tapping a picked image removes its id. A new pick is refused once 4 ids are
                // held, so a fifth tap changes neither the list nor the check mark.
                if (images.contains(userPhoto.id))
                    images.remove(userPhoto.id);
                else
                {
                    if (images.size() >= 4)
                        return;

                    images.add(userPhoto.id);
                }
                // isChecked flips only after the images list has changed, which keeps the check
                // mark matched to the list.
                userPhoto.setChecked();
                updateItemView(gridView, position);
            }
        });
        gridView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                // Asks for the next page when scrolling stops with the last position visible,
                // unless a request is already pending.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && gridView.getLastVisiblePosition() == gridView.getCount() - 1)
                {
                    if (!loadingMore)
                    {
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
    }

    /**
     * A failed status, a null result, a code other than "1000" or a parse error returns without
     * changing anything. After a load-more, this leaves loadingMore set, so scrolling sends no
     * further request.
     */
    @Override
    public void onDataLoaded(ExecuteTask excuteTask)
    {
        if (excuteTask == null)
        {
            return;
        }

        if (excuteTask.getStatus() >= 0)
        {
            if (excuteTask.getResult() != null)
            {
                JSONObject jsonObject = (JSONObject) excuteTask.getResult();
                try
                {
                    if (!jsonObject.getString("c").equals("1000"))
                    {
                        return;
                    }

                    if (excuteTask.getUniqueID() == 57)    //获取图片列表.
                    {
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
                        // New items are appended to photoList, and a full page of 8 then clears
                        // loadingMore so the next page can load.
                        notifyDataSetChanged();

                        // a full page means more may follow
                        if (jsonArray.length() == ps)
                        {
                            loadingMore = false;
                        }
                    }
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    /**
     * Same shape as the activity's inner record, with isChecked flipped by setChecked on each pick
     * or unpick.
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
}
