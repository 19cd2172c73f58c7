/*
 * Shows one comment's replies in a paged list and lets the user reply with text or audio, report
 * or delete a reply, and jump to the item the comment belongs to. onCreate binds the views and a
 * wrapper that switches between loading, empty and content states. It then builds a DataReply from
 * the intent extras, starts its load and sets up the reply editor. DataReply reports back through
 * one listener: the first successful list load runs initData to build the adapter, footer and
 * scroll paging, and later loads only refresh the adapter. The loadingMore flag and the footer
 * state set by completeLoad keep scrolling from requesting a page while one is in flight.
 */
package com.cyririo.fgo.fgowiki;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ReplyActivity extends BaseActivity implements View.OnClickListener {

    private LayoutInflater inflater;

    private TextView replyBack;

    private TextView replyTitle;

    private ListView listView;

    private ReplyAdapter commentAdapter;

    private ImageView btnJump;

    private View footerView;

    private DataReply dataReply;

    private EditorComment editorComment;

    private LinearLayout tabContainer;

    private LnrManager lnrManager;

    private SwipeBackLayout layout;

    private PopupWindow popwinComment;

    /**
     * Set once initData has built the list. Before that, a success in the listener means initData
     * must run, and a failure means the first page failed.
     */
    private boolean lvInited = false;

    /**
     * True from the moment scrolling requests a page until completeLoad(1) clears it. The scroll
     * listener checks it so page requests never overlap.
     */
    private boolean loadingMore = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reply);
        setStatusBarColor();
        this.overridePendingTransition(R.anim.fade_in, R.anim.hold);

        // The swipe-back layout is inflated on its own and attached to this activity. It must
        // exist before initEditor runs, because initEditor registers the emoji pager with it.
        layout = (SwipeBackLayout) LayoutInflater.from(this)
                .inflate(R.layout.swiperback, null);
        layout.attachToActivity(this);

        // The order matters. bind creates tabContainer and the state wrapper, init creates
        // dataReply, and initEditor needs tabContainer and layout.
        bind();
        init();
        initEditor();
    }

    public void bind(){
        inflater = LayoutInflater.from(this);

        tabContainer = (LinearLayout) findViewById(R.id.reply_tab_container);

        listView = (ListView) findViewById(R.id.listview_replies);

        btnJump = (ImageView) findViewById(R.id.reply_jump);

        replyBack = (TextView) findViewById(R.id.reply_back);

        replyTitle = (TextView) findViewById(R.id.reply_title);

        replyBack.setOnClickListener(this);

        replyTitle.setOnClickListener(this);

        btnJump.setOnClickListener(this);

        FrameLayout lnrWrapper = (FrameLayout) findViewById(R.id.content_reply);

        // The view passed to setRetryEvent is searched for the retry button, so the wrapper's
        // retry view must contain id_btn_retry.
        lnrManager = LnrManager.generate(lnrWrapper, new LnrListener(){
            @Override
            public void setRetryEvent(View view) {
                ReplyActivity.this.setRetryEvent(view);
            }
        });
        // Loading stays visible until the listener's onFinished switches the wrapper to content.
        lnrManager.showLoading();
    }

    public void setRetryEvent(View inflate) {
        View view= inflate.findViewById(R.id.id_btn_retry);
        view.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Retry reruns the initial load, and its result goes through the listener
                // registered in init.
                dataReply.init();
            }
        });
    }

    public void init(){
        Intent reply = getIntent();
        dataReply = new DataReply();
        // The keys match those written by openActivity. onClick calls equals on itemClass, so the
        // intent must carry an itemclass extra.
        dataReply.commentId = reply.getStringExtra("id");
        dataReply.lzId = reply.getStringExtra("lzid");
        dataReply.itemId = reply.getStringExtra("itemid");
        dataReply.itemClass = reply.getStringExtra("itemclass");
        dataReply.setOnFinishListener(new DataReply.OnFinishListener() {
            @Override
            public void onSuccess(int direction, int condition) {
                switch (direction) {
                    case 21://reply list loaded
                        // The adapter holds dataReply.commentList itself rather than a copy, so
                        // once it exists a refresh is enough to show newly loaded replies.
                        if (!lvInited) {
                            initData();
                        } else {
                            commentAdapter.notifyDataSetChanged();
                        }
                        // A condition of 2 marks the last page, and the footer then shows no-more.
                        // Only completeLoad(1) clears loadingMore, so when the final page came
                        // from scrolling the flag stays set and no further pages are requested.
                        if (condition == 2) {
                            completeLoad(0);
                        } else {
                            completeLoad(1);
                        }
                        break;
                    // Both codes only show the generic action-success toast.
                    case 47:
                    case 1015:
                        makeToast(getResources().getString(R.string.text_action_success));
                        break;
                    case 19://reply submitted
                        makeToast(getResources().getString(R.string.text_comment_success));
                        // Recorded audio is uploaded only after the text reply succeeds, using
                        // dataReply.replyId to attach it to that reply.
                        if (editorComment.audioFile != null) {
                            doUpload(dataReply.replyId);
                        }
                        editorComment.finish();
                        break;
                    case 24://reported
                        makeToast(getResources().getString(R.string.text_comment_reported));
                        break;
                }
            }

            @Override
            public void onFailed(int direction, String resId, String response) {
                // A failure before the list exists means the first page failed, so the empty view
                // is shown. Later failures come from paging or sending, so a toast is shown, the
                // editor is aborted and a failed page load steps the page back.
                if (!lvInited) {
                    lnrManager.showEmpty();
                    makeToast(getResources().getString(R.string.text_comment_empty));
                } else {
                    makeToast(response);
                    editorComment.abort();
                    // Only a failed page request that scrolling started steps pn back and
                    // re-enables paging, so the next scroll asks for the same page again.
                    if ((direction == Constants.TASK_COMMENT_REPLIES || direction == 0) && loadingMore) {
                        dataReply.pn--;
                        completeLoad(1);
                    }
                }
            }

            @Override
            public void onFinished() {
                lnrManager.showContent();
            }
        });
        dataReply.init();
    }

    private void initEditor() {
        // The editor is placed in tabContainer with pictures disabled, and its height adjusts
        // automatically.
        editorComment = new EditorComment(this, tabContainer);
        editorComment.init();
        editorComment.initEmoji();
        editorComment.setEditorStatus();
        editorComment.disablePic();
        editorComment.setAutoHeight();
        editorComment.setOnSendListener(new EditorComment.OnSendListener() {
            @Override
            public void onSend(String content, String duration, String type) {
                // atDetect holds the reply-to prefix inserted by the popup's reply button. If the
                // user deleted the prefix, the at-target is dropped. If the prefix is still there,
                // it is stripped from the content. For example, with prefix P and content P+"hi",
                // "hi" is sent with atId kept. An audio-only reply left empty after stripping
                // sends audioLenth as its text.
                if (dataReply.atDetect != null) {
                    if (!content.contains(dataReply.atDetect)) {
                        dataReply.atId = dataReply.atName = null;
                    } else {
                        content = content.replace(dataReply.atDetect, "");
                        if (content.isEmpty() && editorComment.audioFile != null) {
                            content = editorComment.audioLenth;
                        }
                    }
                }
                dataReply.commentSubmit(content, duration);
            }
        });
        // This call needs layout, which onCreate sets before initEditor runs.
        layout.addViewPager(editorComment.mEmojiViewPager);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.reply_back:
            case R.id.reply_title:
                finish();
                break;
            case R.id.reply_jump:
                // itemClass picks the destination: post, codex and user each open their own
                // screen. Any other value opens an article screen, with itemClass passed through.
                if (dataReply.itemClass.equals("post")) {
                    ThreadActivity.openActivity(ReplyActivity.this, dataReply.itemId, "");
                } else if (dataReply.itemClass.equals("codex")) {
                    CodexActivity.openActivity(ReplyActivity.this, dataReply.itemId, "");
                } else if (dataReply.itemClass.equals("user")) {
                    UserInfoActivity.openActivity(ReplyActivity.this, dataReply.itemId);
                } else {
                    ArticleActivity.openActivity(ReplyActivity.this,
                            dataReply.itemClass, dataReply.itemId, "");
                }
                break;
        }

    }

    /**
     * Runs once, after the first successful load. It titles the screen with the comment's floor
     * and adds the paging footer. It then attaches the adapter and the scroll listener that loads
     * further pages.
     */
    public void initData() {
        String floor = getResources().getString(R.string.text_comment_floor);
        replyTitle.setText(String.format(floor, dataReply.comment.getFloor()));

        footerView = inflater.inflate(R.layout.listview_comment_footer, null);
        // The footer cannot be selected, but it still counts in getCount, so the last list
        // position is always the footer.
        listView.addFooterView(footerView, null, false);

        commentAdapter = new ReplyAdapter(dataReply.commentList, ReplyActivity.this);
        commentAdapter.setOnViewClickListener(new ReplyAdapter.OnViewClickListener(){
            @Override
            public void onViewClick(View view, int position, int type) {
                // The position indexes commentList directly. This works because the adapter tags
                // views with row positions and the list has no header.
                final Comment rep = dataReply.commentList.get(position);
                switch (type) {
                    case 1://audio
                        final ImageView audioIcon = (ImageView) view;
                        ((AnimationDrawable) audioIcon.getDrawable()).start();
                        MediaPlayUtil.initNet();
                        MediaPlayUtil.playSoundNet(rep.getAttachment(), new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                ((AnimationDrawable) audioIcon.getDrawable()).stop();
                                ((AnimationDrawable) audioIcon.getDrawable()).selectDrawable(0);
                                MediaPlayUtil.release();
                            }
                        });
                        break;
                    case 2://comment
                        popwinComment(view, rep);
                        break;
                    case 5://nickname
                        UserInfoActivity.openActivity(ReplyActivity.this, rep.getUserId());
                        break;
                }
            }
        });
        listView.setAdapter(commentAdapter);
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    // getCount includes the footer, so this check passes when the footer is
                    // visible and the list is at rest. For example, 20 replies plus the footer
                    // give a count of 21, so a last visible position of 20 triggers the next page.
                    if (listView.getLastVisiblePosition() == (listView.getCount() - 1)) {
                        if(!loadingMore){
                            // pn is advanced before loadData runs, and onFailed steps it back if
                            // that request fails.
                            dataReply.pn++;
                            loadingMore = true;
                            dataReply.loadData();
                            // Shows the spinner, which the success callback replaces with the more
                            // or no-more text.
                            completeLoad(2);
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {

            }

        });
        lvInited = true;
    }

    /**
     * Sets the footer state: 0 means no more pages, 1 means more are available and paging is
     * re-enabled, and 2 means a load is in progress. footerView must already have been created by
     * initData.
     */
    public void completeLoad(int status) {
        TextView tx = (TextView) footerView.findViewById(R.id.loadmore_text);
        ProgressBar pg = (ProgressBar) footerView.findViewById(R.id.loadmore_spinner);
        switch (status) {
            case 0:
                pg.setVisibility(View.GONE);
                tx.setText(getResources().getString(R.string.text_nomore));
                break;
            case 1:
                pg.setVisibility(View.GONE);
                tx.setText(getResources().getString(R.string.text_more));
                loadingMore = false;
                break;
            case 2:
                pg.setVisibility(View.VISIBLE);
                tx.setText("");
                break;
        }
    }

    public void doUpload(String replyId) {
        dataReply.uploadAudio(replyId, editorComment.audioFile, "5");
        // audioFile is cleared after the hand-off so that a later text-only reply does not upload
        // it again.
        editorComment.audioFile = null;
    }

    protected void popwinComment(View view, final Comment item) {
        // The popup is built once and reused. Each call rebinds its buttons to the tapped reply
        // and resizes it.
        if (popwinComment == null) {
            View v = getLayoutInflater().inflate(
                    R.layout.popwin_forum_comment, null);
            popwinComment = new PopupWindow(v, dp2px(225), dp2px(25));
            popwinComment.setFocusable(false);
            popwinComment.setOutsideTouchable(true);
            popwinComment.setAnimationStyle(R.style.PopwinAnim);
        }
        View v = popwinComment.getContentView();
        TextView popwinReport = (TextView) v
                .findViewById(R.id.popwin_comment_report);
        popwinReport.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialogConfirm(item, "report");
                popwinComment.dismiss();
            }
        });

        TextView popwinReply = (TextView) v
                .findViewById(R.id.popwin_comment_reply);
        popwinReply.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Ignored while the editor is disabled. Otherwise it stores the reply target in
                // dataReply, fills the editor with a prefix built from the nickname and puts the
                // cursor after it, and onSend later checks whether that prefix was kept.
                if (editorComment.editor.isEnabled()) {
                    dataReply.atId = item.getUserId();
                    dataReply.atName = item.getNickname();
                    dataReply.atDetect = String.format(getResources().getString(R.string
                            .text_comment_reply), item.getNickname());
                    editorComment.editor.setText(dataReply.atDetect.toCharArray(), 0,
                            dataReply.atDetect.length());
                    editorComment.editor.requestFocus();
                    editorComment.editor.setSelection(dataReply.atDetect.length());
                    popwinComment.dismiss();
                }
            }
        });

        TextView popwinDel = (TextView) v.findViewById(R.id.popwin_comment_delete);
        // Delete is offered in three cases: the signed-in user is the reply's author; the user's
        // id matches lzId and forum.isVip is set; or forum.isBms is set.
        if (UserInfo.shared().user != null &&
                (UserInfo.shared().user.userId.equals(dataReply.lzId) && UserInfo.shared().forum.isVip)
                ||
                (UserInfo.shared().user != null && UserInfo.shared().user.userId.equals(item.getUserId()))
                || UserInfo.shared().forum.isBms) {

            popwinComment.setWidth(dp2px(225));
            popwinDel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialogConfirm(item, "delete");
                    popwinComment.dismiss();
                }
            });
        } else {
            // Without delete rights the popup is narrowed to 150dp instead of 225dp.
            popwinComment.setWidth(dp2px(150));
        }
        // The negative y offset lifts the popup above the anchor by the anchor's height plus 3dp.
        popwinComment.showAsDropDown(view, 0, -view.getHeight() - dp2px(3));

    }

    /**
     * The dialog is shown first, and then its window content is replaced with dialog_confirm. The
     * action "delete" or "report" sets the message and the OK handler; any other action leaves OK
     * without a listener.
     */
    private void dialogConfirm(final Comment comment, String action) {
        final AlertDialog dialog = new AlertDialog.Builder(ReplyActivity.this)
                .create();
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.dialog_confirm);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView confirmInfo = (TextView) window.findViewById(R.id.confirm_info);
        TextView cancelBtn = (TextView) window.findViewById(R.id.dialog_cancel);
        TextView okBtn = (TextView) window.findViewById(R.id.dialog_ok);
        if (action.equals("delete")) {
            confirmInfo.setText(String.format(getResources().getString(R.string.text_reply_delete_confirm),
                    comment.getNickname()));
            okBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The delete type is "bms" when forum.isBms is set, and "lz" otherwise.
                    String type = UserInfo.shared().forum.isBms?"bms":"lz";
                    dataReply.commentDelete(comment.getId(), type);
                    // The reply is removed from the shared list right away, without waiting for
                    // the delete request to return.
                    dataReply.commentList.remove(comment);
                    commentAdapter.notifyDataSetChanged();
                    dialog.dismiss();
                }
            });
        }
        if (action.equals("report")) {
            confirmInfo.setText(String.format(getResources().getString(R.string.text_reply_report_confirm),
                    comment.getNickname()));
            okBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dataReply.actionReport(comment.getId(), "comment");
                    dialog.dismiss();
                }
            });
        }
        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        // Stops any reply audio and sets the exit animation on every exit, including taps on the
        // back and title views.
        MediaPlayUtil.release();
        this.overridePendingTransition(R.anim.hold, R.anim.fade_out);
    }

    /**
     * Writes the four values under the keys that init reads. userId becomes lzId, which
     * popwinComment checks when deciding delete rights.
     */
    public static void openActivity(Context cxt, String commentId, String userId, String sourceId, String sourceType) {
        Intent reply = new Intent(cxt, ReplyActivity.class);
        reply.putExtra("id", commentId);
        reply.putExtra("lzid", userId);
        reply.putExtra("itemid", sourceId);
        reply.putExtra("itemclass", sourceType);
        cxt.startActivity(reply);
    }
}
