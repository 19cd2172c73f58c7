/*
 * Shows a user's space as a paged comment list with a comment editor, driven by one DataSpace
 * instance that holds the paging state and reports each request through a single OnFinishListener.
 * doInit must run bind, then init, then initEditor: bind wires the views and listeners, init
 * creates DataSpace from the activity's "userid" extra and starts it, and initEditor builds the
 * composer. Results arrive in onSuccess or onFailed keyed by a purpose code; the first list result
 * builds the adapter and later ones refresh it. The footer, the scroll listener and completeLoad
 * share the loadingMore flag, so scrolling cannot start a second page fetch while one is pending,
 * and editor attachments are uploaded one per call after a send succeeds.
 */
package com.cyririo.fgo.fgowiki;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class FragmentUserspace extends BaseFragment implements OnClickListener {

    /**
     * Root view inflated in onCreateView; bind looks up every child from it, so bind must not run
     * before the view exists.
     */
    private View view;
    private DataSpace dataSpace;
    private ListView listView;
    private LnrManager lnrManager;
    private LinearLayout listContainer;
    /**
     * Adapter positions of the first and last visible comment rows, kept by onScroll with header
     * and footer rows excluded, and used on idle to refresh item images.
     */
    private int firstIndex;
    private int lastIndex;
    private TabLayout commentNav;
    private TextView btnJump;
    private TextView btnSort;
    /**
     * Set at the end of initData; until then a purpose 18 result builds the list instead of
     * refreshing it, and failures show the empty state instead of a toast.
     */
    private boolean lvInited = false;
    private View footerView;
    private CommentAdapter commentAdapter;
    /**
     * True while a page fetch is pending; only completeLoad(1) clears it, so once the footer shows
     * no-more, further scroll-triggered loads stay off.
     */
    private boolean loadingMore = false;
    private int currentPage = 0;

    private EditorComment editorComment;
    private RelativeLayout tabContainer;
    /**
     * Built on first use by popwinComment and reused for every later comment.
     */
    private PopupWindow popwinComment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes, so dataSpace and the paging fields
        // survive while onCreateView inflates a fresh view.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_userspace, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The loading, retry and empty states are drawn inside content_userspace; the listener
        // lets LnrManager hand over its retry layout so this fragment can wire the button.
        lnrManager = LnrManager.generate((RelativeLayout) view.findViewById(R.id.content_userspace), new LnrListener() {
            @Override
            public void setRetryEvent(View l) {
                FragmentUserspace.this.setRetryEvent(l);
            }
        });
        // Stays on the loading state until onFinished shows content or onFailed shows empty.
        lnrManager.showLoading();
    }


    public void setRetryEvent(View l) {
        // The click reloads from the current DataSpace fields, so a retry refetches with the same
        // page, floor and sort; dataSpace must already exist from init.
        View setR = l.findViewById(R.id.id_btn_retry);
        setR.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                lnrManager.showLoading();
                dataSpace.loadData();
            }
        });
    }

    @Override
    public void doInit() {
        // Order matters: the callbacks registered in init use listView and footerView from bind,
        // and initEditor needs tabContainer from bind.
        bind();
        init();

        initEditor();
    }

    public void bind() {
        listView = (ListView) view.findViewById(R.id.listview_comments);
        listContainer = (LinearLayout) view.findViewById(R.id.listview_container);

        tabContainer = (RelativeLayout) view.findViewById(R.id.space_tab_container);

        commentNav = (TabLayout) view.findViewById(R.id.space_comment_nav);

        btnJump = (TextView) view.findViewById(R.id.space_comment_jump);
        btnSort = (TextView) view.findViewById(R.id.space_comment_sort);
        btnJump.setOnClickListener(this);
        btnSort.setOnClickListener(this);

        // Inflated once and added as a footer, so it is the last adapter position; the scroll
        // listener treats reaching it as the signal to fetch the next page.
        footerView = LayoutInflater.from(getContext()).inflate(R.layout.listview_comment_footer, null);
        listView.addFooterView(footerView);
        footerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Tapping the footer requests more, sets the page counter to 2, then marks a load
                // pending and shows the spinner so scrolling cannot start another fetch until
                // completeLoad(1).
                dataSpace.loadMore();
                dataSpace.pn = 2;
                loadingMore = true;
                completeLoad(2);
            }
        });

        commentNav.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab 0 clears sLz and any other tab sets it; both clear a floor jump and restart
                // at page 1.
                if (tab.getPosition() == 0) {
                    dataSpace.floor = "";
                    dataSpace.sLz = false;
                    dataSpace.pn = 1;
                    dataSpace.loadData();
                } else {
                    dataSpace.floor = "";
                    dataSpace.sLz = true;
                    dataSpace.pn = 1;
                    dataSpace.loadData();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

    }

    public void init() {
        Intent i = getActivity().getIntent();
        dataSpace = new DataSpace();
        // userId and lzId take the same extra, so the space owner is also the owner checked in
        // popwinComment and passed to ReplyActivity.
        dataSpace.userId = i.getStringExtra("userid");
        dataSpace.lzId = i.getStringExtra("userid");
        dataSpace.setOnFinishListener(new DataSpace.OnFinishListener() {

            @Override
            public void onSuccess(int purpose, int code) {
                // Each case is keyed by the purpose code DataSpace reports; codes not listed here
                // do nothing.
                switch (purpose) {
                    case 24:
                        makeToast(getResources().getString(R.string.text_comment_reported));
                        break;

                    case 19:
                        makeToast(getResources().getString(R.string.text_comment_success));
                        // With any attachment still held by the editor, the new comment id goes to
                        // doUpload; without one, the footer spinner shows, pn is set to 2,
                        // loadMore runs and the editor finishes.
                        if (editorComment.bitmapA != null || editorComment.bitmapB != null || editorComment.bitmapC != null || editorComment.bitmapD != null || editorComment.audioFile != null) {
                            doUpload(dataSpace.commentId);
                        } else {
                            completeLoad(2);
                            loadingMore = true;
                            dataSpace.pn = 2 ;
                            dataSpace.loadMore();
                            editorComment.finish();
                        }
                        break;
                    case 22:
                    case 67:
                        // Same branch as purpose 19 without the toast. Since doUpload sends one
                        // attachment per call, each success with 22 or 67 sends the next: with
                        // bitmapA and audioFile set, one call sends slot "1", the next sends "5",
                        // and the following success takes the else branch.
                        if (editorComment.bitmapA != null || editorComment.bitmapB != null || editorComment.bitmapC != null || editorComment.bitmapD != null || editorComment.audioFile != null) {
                            doUpload(dataSpace.commentId);
                        } else {
                            completeLoad(2);
                            loadingMore = true;
                            dataSpace.pn = 2;
                            dataSpace.loadMore();
                            editorComment.finish();
                        }
                        break;
                    case 47:
                        makeToast(getResources().getString(R.string.text_action_success));
                        break;
                    case 18:
                        // The first list result creates the adapter and scroll listener; later
                        // ones only notify the adapter, which was built on dataSpace.commentList.
                        if (!lvInited) {
                            initData();
                        } else {
                            commentAdapter.notifyDataSetChanged();
                            // On page 1 the list jumps to position 1, as after a tab, sort or
                            // floor change resets pn.
                            if (dataSpace.pn == 1) {
                                listView.setSelection(1);
                            }
                        }

                        // Code 2 marks the footer as no-more and leaves loadingMore set, which
                        // blocks further scroll loads; any other code re-enables loading.
                        if (code == 2) {
                            completeLoad(0);
                        } else {
                            completeLoad(1);
                        }
                        break;
                    case 70:
                        // Only code 9 locks the editor and the space; other codes leave them as
                        // they are.
                        if (code == 9) {
                            editorComment.setEditorLocked();
                            // 封贴动画
                            editorComment.setSpaceLocked();
                        }
                        break;

                }
            }

            @Override
            public void onFailed(int purpose, String status, String info) {
                // Before the list exists there is nothing to keep, so the empty state replaces the
                // loading view.
                if (!lvInited) {
                    lnrManager.showEmpty();
                    makeToast(getResources().getString(R.string.text_thread_empty));
                } else {
                    makeToast(info);
                    editorComment.abort();
                    // A failed page fetch rolls pn back so the next scroll asks for the same page
                    // again: if pn 3 fails it becomes 2, and the next idle at the footer raises it
                    // to 3. completeLoad(1) clears loadingMore to allow that.
                    if ((purpose == Constants.TASK_COMMENT || purpose == 0) && loadingMore) {
                        dataSpace.pn -= 1;
                        completeLoad(1);
                    }
                }
            }

            @Override
            public void onFinished() {
                // Runs once the space check and a comment page have loaded. The empty state set in
                // onFailed must not be overwritten here while no list exists.
                if (lvInited) {
                    lnrManager.showContent();
                }
            }
        });
        dataSpace.init();
    }


    private void initEditor(){
        // The editor is attached to tabContainer and gets this fragment as host; picked photos
        // come back through onActivityResult into setPhoto.
        editorComment = new EditorComment(getActivity(), tabContainer, this);
        editorComment.init();
        editorComment.initEmoji();
        editorComment.setEditorStatus();
        editorComment.setAutoHeight();

        // Sending only submits; the editor is finished later from onSuccess, or aborted in
        // onFailed once the list exists.
        editorComment.setOnSendListener(new EditorComment.OnSendListener() {
            @Override
            public void onSend(String main, String purpose, String extra) {
                dataSpace.commentSubmit(main, purpose, extra);
            }
        });
    }

    public void initData() {
        // The adapter is built on dataSpace.commentList itself, so the local removal in
        // dialogConfirm shows after notifyDataSetChanged.
        commentAdapter = new CommentAdapter(dataSpace.commentList, getContext());
        commentAdapter.setOnViewClickListener(new CommentAdapter.OnViewClickListener() {
            @Override
            public void onViewClick(View view, final int index, int type) {
                final Comment item = dataSpace.commentList.get(index);
                switch (type) {
                    case 6:
                        final TextView tv = (TextView) view;
                        // The icon flips locally from the selected state, but the request always
                        // sends "up" whichever way it flipped.
                        if (tv.isSelected()) {
                            tv.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_icon_zan), null, null, null);
                            tv.setSelected(false);
                        } else {
                            tv.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_icon_zan_on), null, null, null);
                            tv.setSelected(true);
                        }
                        dataSpace.like(item.getId(), "comment", "up");
                        break;
                    case 1:
                        // A cover id other than empty or "0" opens the viewer in "all" mode with
                        // large, original and id URLs in that order; otherwise only the large URLs
                        // go, in "none" mode. The cast throws unless getImgs returns an ArrayList.
                        String cover = item.getImg(0, "id");
                        ArrayList<String> urls = (ArrayList<String>) item.getImgs("large");
                        if (!cover.isEmpty() && !cover.equals("0")) {
                            urls.addAll(item.getImgs("original"));
                            urls.addAll(item.getImgs("id"));
                            PhotoActivity.openActivity(getContext(), urls.toArray(new String[urls.size()]), "all");
                        } else {
                            PhotoActivity.openActivity(getContext(), urls.toArray(new String[urls.size()]), "none");
                        }
                        break;
                    case 5:
                        UserInfoActivity.openActivity(getContext(), item.getUserId());
                        break;
                    case 3:
                        ReplyActivity.openActivity(getContext(), item.getId(), dataSpace.lzId, item.getItemId(), item.getItemClass());

                        break;
                    case 2:
                        popwinComment(view, item);

                        break;
                    case 7:
                        final ImageView animView = (ImageView) view;
                        // The voice icon's drawable must be an AnimationDrawable; it animates
                        // until the sound completes, then stops and returns to frame 0 before the
                        // player is released.
                        AnimationDrawable voiceAnim = (AnimationDrawable) animView.getDrawable();
                        voiceAnim.start();

                        MediaPlayUtil.initNet();
                        MediaPlayUtil.playSoundNet(item.getAttachment(),
                                new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mp) {
                                        ((AnimationDrawable) animView
                                                .getDrawable()).stop();
                                        ((AnimationDrawable) animView
                                                .getDrawable()).selectDrawable(0);
                                        MediaPlayUtil.release();
                                    }
                                });
                        break;
                }
            }

        });
        listView.setAdapter(commentAdapter);

        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Scroll state 0 is idle; a page is fetched only when the footer, the last
                // position, is visible and no fetch is pending, and the spinner shows until
                // completeLoad runs.
                if (scrollState == 0 && listView.getLastVisiblePosition() == listView.getCount() - 1 && loadingMore == false) {
                    dataSpace.pn++;
                    loadingMore = true;
                    dataSpace.loadData();
                    completeLoad(2);
                }

                // 优化ListView滑动
                switch (scrollState) {
                    case SCROLL_STATE_IDLE:
                        commentAdapter.setScroll(false);
                        // While scrolling the adapter skips images; on idle each comment row from
                        // firstIndex to lastIndex, both inclusive, is refreshed.
                        for (int i = firstIndex; i <= lastIndex; i++) {
                            commentAdapter.updateItemPics(listView, i);
                        }
                        break;
                    case SCROLL_STATE_TOUCH_SCROLL:
                    case SCROLL_STATE_FLING:
                        commentAdapter.setScroll(true);
                        break;
                }

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                firstIndex = firstVisibleItem;
                // firstIndex + visibleItemCount is one past the last visible row, so both ends are
                // clamped into the comment rows. With no headers, one footer, 21 items, first 15
                // and 6 visible, lastIndex is 21, clamped to 21 - 1 - 1 = 19, the last comment.
                lastIndex = firstIndex + visibleItemCount;

                if (firstIndex < listView.getHeaderViewsCount()) firstIndex = listView.getHeaderViewsCount();
                if (lastIndex >= totalItemCount - listView.getFooterViewsCount())
                    lastIndex = totalItemCount - listView.getFooterViewsCount() - 1;
            }
        });

        // Set only once the adapter and listeners exist, so later list results take the refresh
        // branch.
        lvInited = true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.space_comment_jump:
                dialogJump();
                break;

            case R.id.space_comment_sort:
                TextView tv = (TextView) v;
                // The label shows the new order, and the list restarts at page 1 with any floor
                // jump cleared.
                if (dataSpace.sort.equals("asc")) {
                    tv.setText(getResources().getString(R.string.text_sort_desc));
                    dataSpace.floor = "";
                    dataSpace.sort = "desc";
                    dataSpace.pn = 1;
                    dataSpace.loadData();
                } else {
                    tv.setText(getResources().getString(R.string.text_sort_asc));
                    dataSpace.floor = "";
                    dataSpace.sort = "asc";
                    dataSpace.pn = 1;
                    dataSpace.loadData();
                }
                break;
            default:
                break;
        }
    }


    /**
     * Footer states: 0 hides the spinner and shows no-more, 2 shows the spinner with blank text, 1
     * shows the load-more text and is the only state that clears loadingMore. Other values change
     * nothing.
     */
    public void completeLoad(int status) {
        TextView loadFooter = (TextView) footerView.findViewById(R.id.loadmore_text);
        ProgressBar loadProgress = (ProgressBar) footerView.findViewById(R.id.loadmore_spinner);
        switch (status) {
            case 0:
                loadProgress.setVisibility(View.GONE);
                loadFooter.setText(getResources().getString(R.string.text_nomore));
                break;

            case 2:

                loadProgress.setVisibility(View.VISIBLE);
                loadFooter.setText("");
                break;

            case 1:

                loadProgress.setVisibility(View.GONE);
                loadFooter.setText(getResources().getString(R.string.text_more));
                loadingMore = false;
                break;
        }
    }


    /**
     * Sends at most one attachment per call, chosen in the order A, B, C, D, then audio, with slot
     * tags "1" to "5"; each is cleared from the editor, and its photo preview hidden, right after
     * its upload starts so the next call moves on.
     */
    public void doUpload(String id) {


        if (editorComment.bitmapA != null) {
            dataSpace.uploadPhoto(id, editorComment.bitmapA, "1");
            editorComment.bitmapA = null;
            editorComment.photoViewA.setImageDrawable(null);
            editorComment.photoViewA.setVisibility(View.GONE);
        } else if (editorComment.bitmapB != null) {
            dataSpace.uploadPhoto(id, editorComment.bitmapB, "2");
            editorComment.bitmapB = null;
            editorComment.photoViewB.setImageDrawable(null);
            editorComment.photoViewB.setVisibility(View.GONE);
        } else if (editorComment.bitmapC != null) {
            dataSpace.uploadPhoto(id, editorComment.bitmapC, "3");
            editorComment.bitmapC = null;
            editorComment.photoViewC.setImageDrawable(null);
            editorComment.photoViewC.setVisibility(View.GONE);
        } else if (editorComment.bitmapD != null) {
            dataSpace.uploadPhoto(id, editorComment.bitmapD, "4");
            editorComment.bitmapD = null;
            editorComment.photoViewD.setImageDrawable(null);
            editorComment.photoViewD.setVisibility(View.GONE);
        } else if (editorComment.audioFile != null) {
            dataSpace.uploadAudio(id, editorComment.audioFile, "5");
            editorComment.audioFile = null;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result ends here for both requests; request 10 is handled before the
        // null-data check because it reads a file, not the returned Intent.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }

        switch (requestCode) {
            case 10:
                File tempFile = null;
                // The image is read from PhotoUtils.filename under FGOwiki/temp on external
                // storage when it is mounted, else under the app's files directory.
                if (android.os.Environment.getExternalStorageState().equals(
                        android.os.Environment.MEDIA_MOUNTED)) {
                    tempFile = new File(Environment
                            .getExternalStorageDirectory()
                            + File.separator + "FGOwiki" + File.separator + "temp" + File.separator + PhotoUtils.filename);
                } else {
                    tempFile = new File(getActivity().getFilesDir()
                            + File.separator
                            + PhotoUtils.filename);
                }
                // The image is compressed to a new path, then to a Base64 string decoded with the
                // URL_SAFE flag to build the preview; a null string skips the preview and
                // setPhoto.
                String path = PhotoUtils.compressBitmap(tempFile.getPath());
                String base64 = PhotoUtils.compressBase64(path);
                if (base64 != null) {
                    byte[] buffer = Base64.decode(base64, Base64.URL_SAFE);
                    Bitmap bm = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
                    BitmapDrawable drawable = new BitmapDrawable(getResources(), bm);
                    editorComment.setPhoto(path, drawable);
                }
                break;
        }

        if (data == null) {
            return;
        }

        switch (requestCode) {
            case 20:

                // Request 20 takes the picked image from the returned Uri and goes through the
                // same compression and preview steps as request 10.
                File file = PhotoUtils.getFileByUri(getActivity(), data.getData());
                String path = PhotoUtils.compressBitmap(file.getPath());
                String base64 = PhotoUtils.compressBase64(path);
                if (base64 != null) {
                    byte[] buffer = Base64.decode(base64, Base64.URL_SAFE);
                    Bitmap bm = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
                    BitmapDrawable drawable = new BitmapDrawable(getResources(), bm);
                    editorComment.setPhoto(path, drawable);
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    protected void popwinComment(View view, final Comment item) {
        // Content and style are set once; the listeners below are rebound on every call so they
        // act on the tapped comment.
        if (popwinComment == null) {
            View popMenu = getLayoutInflater().inflate(
                    R.layout.popwin_forum_comment, null);
            popwinComment = new PopupWindow(popMenu, dp2px(225), dp2px(25));
            popwinComment.setFocusable(false);
            popwinComment.setOutsideTouchable(true);
            popwinComment.setBackgroundDrawable(new ColorDrawable());
            popwinComment.setAnimationStyle(R.style.PopwinAnim);
        }

        TextView btnR = (TextView) popwinComment.getContentView().findViewById(R.id.popwin_comment_report);
        TextView btnY = (TextView) popwinComment.getContentView().findViewById(R.id.popwin_comment_reply);
        TextView btnD = (TextView) popwinComment.getContentView().findViewById(R.id.popwin_comment_delete);
        btnR.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogConfirm(item, "report");
                popwinComment.dismiss();
            }
        });
        btnY.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                popwinComment.dismiss();
                ReplyActivity.openActivity(getContext(), item.getId(), dataSpace.lzId, item.getItemId(), item.getItemClass());
            }
        });

        // Delete is offered, at 225dp width, to a signed-in user who owns the space or the
        // comment, or when forum.isBms is set; otherwise the window narrows to 150dp.
        if ((UserInfo.shared().user != null && UserInfo.shared().user.userId.equals(dataSpace.lzId)) ||
                (UserInfo.shared().user != null && UserInfo.shared().user.userId.equals(item.getUserId())) || UserInfo.shared().forum.isBms) {
            popwinComment.setWidth(dp2px(225));
            btnD.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogConfirm(item, "delete");
                    popwinComment.dismiss();
                }
            });
        } else {
            popwinComment.setWidth(dp2px(150));
        }

        // showAsDropDown anchors below the view; the y offset of minus its height and 3dp lifts
        // the popup so its top sits 3dp above the view's top.
        popwinComment.showAsDropDown(view,
                0,
                -view.getHeight() - dp2px(3));
    }

    private void dialogConfirm(final Comment item, final String q) {
        final AlertDialog confirm = new AlertDialog.Builder(getContext()).create();
        // show() runs before setContentView so the window exists and its content can be replaced
        // with the custom layout.
        confirm.show();
        Window window = confirm.getWindow();
        window.setContentView(R.layout.dialog_confirm);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView info = (TextView) window.findViewById(R.id.confirm_info);
        TextView cancel = (TextView) window.findViewById(R.id.dialog_cancel);
        TextView ok = (TextView) window.findViewById(R.id.dialog_ok);
        if (q.equals("delete")) {
            info.setText(String.format(getResources().getString(R.string.text_comment_delete_confirm), item.getFloor()));
            ok.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The role sent is "bms" when forum.isBms is set, else "lz". The comment is
                    // removed locally and the list refreshed without waiting for the server's
                    // reply.
                    String user = "lz";
                    if (UserInfo.shared().forum.isBms) user = "bms";
                    dataSpace.commentDelete(item.getId(), user);
                    dataSpace.commentList.remove(item);
                    commentAdapter.notifyDataSetChanged();

                    confirm.dismiss();
                }
            });
        }

        if (q.equals("report")) {
            info.setText(String.format(getResources().getString(R.string.text_comment_report_confirm), item.getFloor()));
            ok.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dataSpace.actionReport(item.getId(), "comment");
                    confirm.dismiss();
                }
            });
        }

        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm.dismiss();
            }
        });
    }

    private void dialogJump() {
        // No dialog opens while pc is zero or less. OK restarts at page 1 with floor set to the
        // entered text as is, so an empty entry clears the floor.
        if (dataSpace.pc <= 0) return;
        final AlertDialog confirm = new AlertDialog.Builder(getContext()).create();
        confirm.show();
        Window window = confirm.getWindow();
        window.setContentView(R.layout.dialog_confirm_picker);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Clearing FLAG_ALT_FOCUSABLE_IM lets the EditText in this AlertDialog bring up the soft
        // keyboard.
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        TextView info = (TextView) window.findViewById(R.id.confirm_info);
        TextView cancel = (TextView) window.findViewById(R.id.dialog_cancel);
        TextView ok = (TextView) window.findViewById(R.id.dialog_ok);
        info.setText(getResources().getString(R.string.text_page_jump_title));
        final EditText text = (EditText) window.findViewById(R.id.dialog_text);
        StringScrollPicker p = (StringScrollPicker) window.findViewById(R.id.dialog_picker);
        p.setVisibility(View.GONE);
        text.setVisibility(View.VISIBLE);
        text.setHint(dataSpace.tc);

        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm.dismiss();
            }
        });
        ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dataSpace.pn = 1;
                dataSpace.floor = text.getText().toString();
                dataSpace.loadData();
                confirm.dismiss();
            }
        });
    }


    private int dp2px(int dp) {
        // The cast truncates toward zero: at density 2.75, 3dp gives 8.25 and returns 8.
        return (int) (dp * Constants.density);
    }

    private void makeToast(String desc) {
        Toast.makeText(getContext(), desc, Toast.LENGTH_SHORT).show();
    }

}
