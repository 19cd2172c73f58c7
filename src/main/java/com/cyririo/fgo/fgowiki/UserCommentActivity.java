/*
 * Lists comments fetched page by page from the /user/comments endpoint and lets the user select
 * and batch-delete them. onCreate builds the views and requests page one; jsonCallBack parses each
 * list response into commentList, and the first successful response runs initData to attach the
 * adapter, footer and listeners. Stopping a scroll on the footer requests the next page, so pn,
 * loadingMore and the footer state set by completeLoad must change together. Selection mode is
 * shared by the click, long-click and button handlers, which switch inSelect, selectedItems, the
 * bottom bar and the adapter's checked flag as one set.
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

public class UserCommentActivity extends BaseActivity
    implements View.OnClickListener
{
	
	/**
	 * Swaps the content frame between loading, content and empty layouts; it stays on loading
	 * until the first response arrives.
	 */
	private LnrManager lnrManager;
	private ListView listView;
	private LayoutInflater inflater;
	
	
	/**
	 * Backing list of the adapter; a pn of 1 in a response replaces it, while later pages append
	 * to it.
	 */
	private List<Comment> commentList;
	/**
	 * Comments currently marked in selection mode; kept alongside each item's setChecked() flag so
	 * both can be undone together.
	 */
	private List<Comment> selectedItems;
	private View footerView;
	
	private CommentAdapter commentAdapter;
	
	/**
	 * One-based page number sent as "pn", raised before each load-more request and lowered again
	 * if that request fails.
	 */
	private int pn = 1;
	/**
	 * Page size sent as "ps"; a page shorter than this marks the end of the list.
	 */
	private int ps = 15;
	/**
	 * Set once initData has built the footer and adapter; completeLoad and notifyDataSetChanged
	 * need them, so the callback checks this first.
	 */
	private boolean lvInited = false;
	private boolean inSelect = false;
	/**
	 * Blocks overlapping page requests; only completeLoad(1) clears it, so after an end-of-list
	 * page it stays true and scrolling sends no more requests.
	 */
	private boolean loadingMore = false;
	/**
	 * Range of visible data rows from onScroll, clamped past header and footer views, used to
	 * refresh images once scrolling stops.
	 */
	private int firstIndex;
	private int lastIndex;
	
	private TextView btnBack;
	private TextView btnCancel;
	private TextView textSelected;
	private TextView btnDelete;
	private ImageView btnSelect;
	private LinearLayout bottom;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_comment);
		setStatusBarColor();
		init();
		// The request is sent after init so lnrManager is already showing the loading layout and
		// the views are bound when the callback runs.
		loadData();
	}
	
	public void init(){
		commentList = new ArrayList<Comment>();
		selectedItems = new ArrayList<Comment>();
		inflater = LayoutInflater.from(this);
		
		listView = (ListView) findViewById(R.id.listview_usercomment);
		
		btnSelect = (ImageView) findViewById(R.id.usercomment_select);
		textSelected = (TextView) findViewById(R.id.usercomment_selected);
		btnDelete = (TextView) findViewById(R.id.usercomment_delete);
		bottom = (LinearLayout) findViewById(R.id.usercomment_bottom);
		
		btnBack = (TextView) findViewById(R.id.usercomment_back);
		btnCancel = (TextView) findViewById(R.id.usercomment_cancel);
		btnCancel.setOnClickListener(this);
		
		btnBack.setOnClickListener(this);
		btnDelete.setOnClickListener(this);
		btnSelect.setOnClickListener(this);
		
		// The retry callback runs when LnrManager inflates a layout with a retry button, letting
		// this activity attach its handler.
		lnrManager = LnrManager.generate((FrameLayout)findViewById(R.id.content_usercomment)
			, new LnrListener(){

				@Override
				public void setRetryEvent(View view)
				{
					UserCommentActivity.this.setRetryEvent(view);
				}
			});
		lnrManager.showLoading();
	}
	
	public void setRetryEvent(View view){
		View btn_retry = view.findViewById(R.id.id_btn_retry);
		btn_retry.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View arg0)
				{
					makeToast("not implemented.");
				}
			});
	}

	/**
	 * Both list and delete requests use the same callback, which tells them apart by the unique
	 * ID: 32 for a list page, 33 for a batch delete.
	 */
	public void loadData(){
		JsonTask task = new JsonTask();
		task.setUniqueID(32);
		task.setUri("/user/comments");
		task.setParam("action", "list");
		task.setParam("ps", ps + "");
		task.setParam("pn", pn + "");
		
		ExecuteTaskManager.getInstance().init();
		ExecuteTaskManager.getInstance().getData(task
												 , new jsonCallBack());
	}
	
	/**
	 * ids is a comma-joined list built by doDelete; the callback only acts on a reply of this kind
	 * to show a server message or an error.
	 */
	public void deleteAction(String ids){
		JsonTask task = new JsonTask();
		task.setUniqueID(33);
		task.setUri("/user/comments");
		task.setParam("action", "batch");
		task.setParam("ids", ids);
		
		ExecuteTaskManager.getInstance().init();
		ExecuteTaskManager.getInstance().getData(task
												 , new jsonCallBack());
	}
	
	public void initData(){
		// The footer is not selectable and shows the load-more state; it must exist before any
		// completeLoad call.
		footerView = inflater.inflate(R.layout.listview_comment_footer, null);
		listView.addFooterView(footerView, null, false);
		
		commentAdapter = new CommentAdapter(commentList, UserCommentActivity.this);
		commentAdapter.setOnViewClickListener(new CommentAdapter.OnViewClickListener(){

				@Override
				public void onViewClick(View view, int position, int action)
				{
					// position indexes commentList directly here, unlike the item listeners below,
					// which go through the ListView.
					Comment comment = commentList.get(position);
					switch(action){
						// title clicked: open the commented item
						case 4:
							if(comment.getItemClass().equals("post")){
								ThreadActivity.openActivity(UserCommentActivity.this, comment.getItemId(), comment.getItemTitle());
							}
							else if(comment.getItemClass().equals("codex")){
								CodexActivity.openActivity(UserCommentActivity.this, comment.getItemId(), "");
							}else{
								ArticleActivity.openActivity(UserCommentActivity.this, comment.getItemClass(), comment.getItemId(), "");
							}
							
							break;
						default:
					}
				}
			});
		listView.setAdapter(commentAdapter);
		listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					// getItemAtPosition accounts for headers, so position maps to the right
					// comment even with header views present.
					Comment item = (Comment) listView.getItemAtPosition(position);
					if(!inSelect){
						ReplyActivity.openActivity(UserCommentActivity.this, item.getId(), "0", item.getItemId(), item.getItemClass());
					}else{
						// Flag and list membership flip together: an item already in selectedItems
						// is removed, otherwise it is added.
						item.setChecked();
						commentAdapter.updateItemView(listView, position);
						if (selectedItems.contains(item))
						{
							selectedItems.remove(item);
						}
						else
						{
							selectedItems.add(item);
						}
						// Deselecting the last item leaves selection mode; inSelect is cleared
						// before updateSelectText, so the label is not refreshed.
						if(selectedItems.size() == 0 && inSelect){
							inSelect = false;
							bottom.setVisibility(View.GONE);
							commentAdapter.setChecked(inSelect);
							commentAdapter.notifyDataSetChanged();
						}
						updateSelectText();
					}
				}
			});
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
				{
					Comment item = (Comment) listView.getItemAtPosition(position);
					
					// Long-press toggles the item like a click in selection mode, and it is also
					// the way into selection mode once the first item is selected.
					item.setChecked();
					commentAdapter.updateItemView(listView, position);
					
					if (selectedItems.contains(item))
					{
						selectedItems.remove(item);
					}
					else
					{
						selectedItems.add(item);
					}
					if(selectedItems.size() == 0 && inSelect){
							inSelect = false;
							bottom.setVisibility(View.GONE);
							commentAdapter.setChecked(inSelect);
							commentAdapter.notifyDataSetChanged();
						}
					if(selectedItems.size() > 0 && !inSelect){
						inSelect = true;
						bottom.setVisibility(View.VISIBLE);
						commentAdapter.setChecked(inSelect);
						commentAdapter.notifyDataSetChanged();
					}
					updateSelectText();
					
					// Returning true consumes the long press, so the item click listener does not
					// also fire.
					return true;
				}
			});
			
		listView.setOnScrollListener(new AbsListView.OnScrollListener(){

				@Override
				public void onScrollStateChanged(AbsListView view, int state)
				{
					// The footer is the last ListView position, so this fires when scrolling stops
					// with the footer visible.
					if (state == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& listView.getLastVisiblePosition() == listView.getCount() - 1)
					{
						if (!loadingMore)
						{
							// pn is raised before loadData reads it; a failed reply lowers it
							// again so the same page can be retried.
							pn++;
							loadingMore = true;
							loadData();
							completeLoad(2);
						}
					}
					switch (state)
					{
						case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
							// Image updates run only for the clamped visible range once the list
							// is idle; during a fling or touch scroll the adapter is only flagged
							// as scrolling.
							commentAdapter.setScroll(false);
							for (int i=firstIndex; i <= lastIndex; i++)
							{
								commentAdapter.updateItemPics(listView, i);
							}
							break;
						case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
						case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
							commentAdapter.setScroll(true);
							break;
					}

				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
				{
					firstIndex = firstVisibleItem;
					// Example with no header and one footer over 15 comments (total 16): first 12
					// with 4 visible gives 16, which is at least 15, so lastIndex becomes 14.
					lastIndex = firstIndex + visibleItemCount;
					if (firstIndex < listView.getHeaderViewsCount())
					{
						firstIndex = listView.getHeaderViewsCount();
					}
					if (lastIndex >= totalItemCount - listView.getFooterViewsCount())
					{
						lastIndex = totalItemCount - listView.getFooterViewsCount() - 1;
					}
				}
			});
		lvInited = true;
		lnrManager.showContent();
	}
	
	/**
	 * Fills the string resource's format argument with the selection count; does nothing outside
	 * selection mode.
	 */
	public void updateSelectText(){
		if(!inSelect){
			return;
		}
		String text = getResources().getString(R.string.text_selected);
		int nums = selectedItems.size();
		textSelected.setText(String.format(text, nums));
	}

	@Override
	public void onClick(View view)
	{
		switch(view.getId()){
			case R.id.usercomment_back:
				finish();
				break;
			case R.id.usercomment_select:
				// The select button toggles the mode: entering shows the bottom bar with a count
				// of 0, and leaving unmarks every selected item first.
				if(!inSelect){
					inSelect = true;
					updateSelectText();
					bottom.setVisibility(View.VISIBLE);
					commentAdapter.setChecked(inSelect);
					commentAdapter.notifyDataSetChanged();
				}else{
					for (int i=0; i < selectedItems.size(); i++)
					{
						Comment comment = selectedItems.get(i);
						comment.setChecked();
					}
					bottom.setVisibility(View.GONE);
					selectedItems.clear();
					// Called while inSelect is still true, so the label is reset to the cleared
					// count before the mode ends.
					updateSelectText();
					commentAdapter.setChecked(false);
					commentAdapter.notifyDataSetChanged();
					inSelect = false;
				}
				break;
			case R.id.usercomment_delete:
				// The dialog is shown before its window gets the custom layout, which then
				// replaces the default content; ColorDrawable(0) makes the background transparent.
				final AlertDialog confirm = new AlertDialog.Builder(this).create();
				confirm.show();
				Window window = confirm.getWindow();
				window.setContentView(R.layout.dialog_confirm);
				window.setBackgroundDrawable(new ColorDrawable(0));				
				
				TextView info = (TextView) window.findViewById(R.id.confirm_info);
				TextView cancel = (TextView) window.findViewById(R.id.dialog_cancel);
				TextView ok = (TextView) window.findViewById(R.id.dialog_ok);
				
				// The confirm text is formatted with the selection count at the moment the dialog
				// opens.
				info.setText(String.format(getResources().getString(R.string.text_delete_confirm), selectedItems.size()));
				cancel.setOnClickListener(new View.OnClickListener(){

						@Override
						public void onClick(View view)
						{
							confirm.dismiss();
						}
					});
				ok.setOnClickListener(new View.OnClickListener(){

						@Override
						public void onClick(View view)
						{
							doDelete();
							confirm.dismiss();
						}
					});
				break;
			case R.id.usercomment_cancel:
				// Same reset as leaving selection through the select button.
				for (int i=0; i < selectedItems.size(); i++)
				{
					Comment comment = selectedItems.get(i);
					comment.setChecked();
				}
				bottom.setVisibility(View.GONE);
				selectedItems.clear();
				updateSelectText();
				commentAdapter.setChecked(false);
				commentAdapter.notifyDataSetChanged();
				inSelect = false;
				break;
		}
	}
	
	/**
	 * Selected comments are removed from commentList at once, before any server reply. The ids are
	 * joined and the trailing comma cut, e.g. ids 12 and 40 give "12,40,", then "12,40". With
	 * nothing selected, no request is sent.
	 */
	public void doDelete(){
		String batch = "";
		for (int i=0; i < selectedItems.size(); i++)
		{
			Comment comment = selectedItems.get(i);
			commentList.remove(comment);
			batch += comment.getId() + ",";
		}
		if (batch.length() > 0)
		{
			deleteAction(batch.substring(0, batch.length() - 1));
		}
		bottom.setVisibility(View.GONE);
		selectedItems.clear();
		updateSelectText();
		commentAdapter.setChecked(false);
		commentAdapter.notifyDataSetChanged();
		inSelect = false;
	}
	
	public class jsonCallBack implements ExecuteTaskManager.GetExcuteTaskCallback{

		@Override
		public void onDataLoaded(ExecuteTask task)
		{
			// handle task
			if(task == null){
				return;
			}
			// A negative status or null result counts as an HTTP failure and takes the else
			// branch.
			if(task.getStatus() >= 0 && task.getResult() != null){
				JSONObject result = (JSONObject) task.getResult();
				try{
					// Any code other than "1000" shows the server's "m" message; a missing key
					// throws and is handled as a JSON error.
					if(result.getString("c").equals("1000")){
						if(task.getUniqueID() == 32){
							if(pn == 1){
								//a new list here, clear old list anyway
								commentList.clear();
							}
							// A missing field or a non-numeric sub_nums throws and goes to the
							// catch below, dropping the rest of the page.
							JSONArray list = ((JSONObject) task.getResult()).getJSONArray("list");
							JSONArray imgs;
							JSONArray subs;
							for (int i=0; i < list.length(); i++)
							{
								JSONObject obj = list.getJSONObject(i);
								imgs = obj.getJSONArray("imgs");
								subs = obj.getJSONArray("subs");
								
								Comment c= new Comment(obj.getString("id")
													   , obj.getString("user_id")
													   , obj.getString("nickname")
													   , obj.getString("add_time")
													   , obj.getString("avatar")
													   , obj.getString("content")
													   , obj.getString("at_id")
													   , obj.getString("at_name")
													   , obj.getString("floor_id")
													   , obj.getString("item_id")
													   , obj.getString("item_class")
													   , obj.getString("up_nums")
													   , ""
													   , ""
													   , ""
													   , ""
													   , imgs);
								c.setSubNums(Integer.parseInt(obj.getString("sub_nums")));
								c.setTitle(obj.getString("title"));
								
								// Replies in "subs" become child comments with no floor ID and no
								// images.
								for(int j=0; j < subs.length(); j++){
									JSONObject item = subs.getJSONObject(j);
									c.setSubs(new Comment(item.getString("id")
														   , item.getString("user_id")
														   , item.getString("nickname")
														   , item.getString("add_time")
														   , item.getString("avatar")
														   , item.getString("content")
														   , item.getString("at_id")
														   , item.getString("at_name")
														   , ""
														   , item.getString("item_id")
														   , item.getString("item_class")
														   , item.getString("up_nums")
														   , ""
														   , ""
														   , ""
														   , ""
														   , null));
								}
								
								commentList.add(c);
							}
							// The first successful page builds the adapter over commentList; later
							// pages only notify it.
							if(!lvInited){
								initData();
							}else{
								commentAdapter.notifyDataSetChanged();
							}
							// Example with ps 15: a page of 15 keeps load-more open, 9 shows the
							// end of the list, and 0 on page one shows the empty layout.
							if(pn == 1 && list.length() <= 0){
								// empty, show empty layout
								lnrManager.showEmpty();
							}else if(list.length() < ps){
								completeLoad(0);
							}else{
								completeLoad(1);
								
							}
						}
					}else{
						makeToast(result.getString("m"));
					}
				}catch(Exception e){
					// A failed list load steps pn back, resets the footer to "more" and clears
					// loadingMore, so scrolling can trigger another load of the same page.
					if(task.getUniqueID() == Constants.TASK_USERCOMMENT && lvInited){
						if(pn > 1){
							pn--;
						}
						completeLoad(1);
					}
					// Before the list exists there is no footer, so a failed first load falls back
					// to the empty layout.
					if(!lvInited){
						lnrManager.showEmpty();
					}
					makeToast(UserCommentActivity.this.getResources().getString(R.string.text_json_error));
				}
			}else{
				// Same recovery as a parse failure, but it reports an HTTP error instead.
				if(task.getUniqueID() == Constants.TASK_USERCOMMENT && lvInited){
					if(pn > 1){
						pn--;
					}
					completeLoad(1);
				}
				if(!lvInited){
					lnrManager.showEmpty();
				}
				makeToast(UserCommentActivity.this.getResources().getString(R.string.text_http_error));
			}
		}
	}
	
	/**
	 * Needs footerView from initData. Status 0 leaves loadingMore set, so the end of the list
	 * stops further page requests.
	 */
	public void completeLoad(int status) {
		// 0: no more 1: can load more 2: loading more
		TextView loadmoreText = (TextView) footerView.findViewById(R.id.loadmore_text);
		ProgressBar loadmoreBar = (ProgressBar) footerView.findViewById(R.id.loadmore_spinner);
		switch (status) {
			case 0:
				loadmoreBar.setVisibility(View.GONE);
				loadmoreText.setText(getResources().getString(R.string.text_nomore));
				break;
			case 1:
				loadmoreBar.setVisibility(View.GONE);
				loadmoreText.setText(getResources().getString(R.string.text_more));
				loadingMore = false;
				break;
			case 2:
				loadmoreBar.setVisibility(View.VISIBLE);
				loadmoreText.setText("");
				break;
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
	
	/**
	 * Opens this screen with no extras; it loads page one in onCreate.
	 */
	public static void openActivity(Context context){
		Intent intent = new Intent(context, UserCommentActivity.class);
		context.startActivity(intent);
	}
}
