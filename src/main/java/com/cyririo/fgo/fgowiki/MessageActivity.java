/*
 * Shows one chat thread between the current user and another user, with a message list above an
 * editor for text, emoji, up to four photos and one audio clip. The chat id, user id and nickname
 * come from the launching Intent into a DataMessage, which loads and sends messages and reports
 * back through one OnFinishListener keyed by integer action codes. The first successful load
 * builds the list adapter and its refresh listeners, and later loads only notify that adapter.
 * After a send, attachments still held by the editor are uploaded one per matching success
 * callback until none remain, and then the list reloads from the end.
 */
package com.cyririo.fgo.fgowiki;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import org.json.JSONObject;

public class MessageActivity extends BaseActivity implements View.OnClickListener {
    private SwipeBackLayout layout;
    private LinearLayout tabContainer;
    private TextView btnBack;
    private ImageView btnInfo;

    // 列表
    private RefreshListView listView;
    /**
     * Stays false until initData has built the adapter. Callbacks use it to choose between
     * building the list and notifying it, and between a retry screen and a toast on failure.
     */
    private boolean lvInited = false;
    private MessageAdapter messageAdapter;

    // 编辑器
    private EditorComment editorComment;

    private DataMessage dataMessage;

    /**
     * Overlay over the content frame that switches between the loading, retry and content views.
     */
    private LnrManager lnrManager;

    /**
     * Built when the activity is constructed, so it posts to that thread's looper. It is used only
     * for the delayed refresh in initData.
     */
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        setStatusBarColor();
        // Enter animation, paired with the hold/fade_out exit set in finish.
        overridePendingTransition(R.anim.fade_in, R.anim.hold);
        // The swipe-back layout is inflated without a parent and attached to the activity, so a
        // swipe can close the screen.
        layout = (SwipeBackLayout) LayoutInflater.from(this).inflate(R.layout.swiperback, null);
        layout.attachToActivity(this);

        // bind must run before init, because init writes the nickname into btnBack and its
        // callbacks use lnrManager.
        bind();
        init();
        initEditor();
    }

    private void bind() {
        tabContainer = findViewById(R.id.message_tab_container);
        listView = findViewById(R.id.listview_message);
        btnBack = findViewById(R.id.message_back);
        btnInfo = findViewById(R.id.message_info);

        btnBack.setOnClickListener(this);
        btnInfo.setOnClickListener(this);

        FrameLayout frameTop = findViewById(R.id.content_message);
        lnrManager = LnrManager.generate(frameTop, new LnrListener() {
            @Override
            public void setRetryEvent(View view) {
                MessageActivity.this.setRetryEvent(view);
            }
        });
        // Loading stays visible until onFinished, or a retry screen shows if the first load fails.
        lnrManager.showLoading();
    }

    private void init() {
        Intent i = getIntent();
        dataMessage = new DataMessage();

        String nickname = i.getStringExtra("nickname");
        dataMessage.chatId = i.getStringExtra("chatid");
        dataMessage.userId = i.getStringExtra("userid");
        btnBack.setText(nickname);

        dataMessage.setOnFinishListener(new DataMessage.OnFinishListener() {
            @Override
            public void onSuccess(int action, int pullAction) {
                switch (action) {
                    case 39:
                        if (!lvInited) {
                            initData();
                        } else {
                            messageAdapter.notifyDataSetChanged();
                        }
                        // Loading more appends, so the list jumps to the last row.
                        if (dataMessage.insertAfter) {
                            listView.setSelection(messageAdapter.getCount() - 1);
                        } else {
                            // Example: with 60 items, ps 20 and pn 3, the selection is 60 - 20*2 =
                            // 20. With 10 items, ps 20 and pn 2, the result is -10, which Math.max
                            // clamps to 0.
                            int position = Math.max(0,
                                    messageAdapter.getCount() - dataMessage.ps * (dataMessage.pn - 1));
                            // pullAction 2 overrides the computed position and goes to the top.
                            position = pullAction == 2 ? 0 : position;
                            listView.setSelection(position);
                        }
                        listView.completeRefresh();
                        break;

                    // message sent: reload when nothing is attached, otherwise upload the attachments
                    case 22:
                    case 40:
                    case 67:
                        // All five attachment slots are checked. doUpload clears one slot per
                        // call, so this test only passes after every attachment has been sent.
                        if (editorComment.bitmapA == null && editorComment.bitmapB == null && editorComment.bitmapC == null
                                && editorComment.bitmapD == null && editorComment.audioFile == null) {
                            dataMessage.insertAfter = true;
                            dataMessage.loadMore();
                            editorComment.finish();
                        } else {
                            doUpload(dataMessage.messageId);
                        }
                        break;

                    case 41:
                        // In a non-private chat, audio and picture input are turned off in the
                        // editor.
                        if (!dataMessage.isPrivate) {
                            editorComment.disableAudio();
                            editorComment.disablePic();
                        }
                        break;
                }
            }

            @Override
            public void onFailed(int action, String type, String error) {
                // Before the list exists, a failure shows the retry view. Afterwards it shows a
                // toast and aborts the editor's send.
                if (!lvInited) {
                    lnrManager.showRetry();
                } else {
                    makeToast(error);
                    editorComment.abort();
                }
            }

            @Override
            public void onFinished() {
                lnrManager.showContent();
            }
        });
        dataMessage.init();
    }

    private void initEditor() {
        editorComment = new EditorComment(this, tabContainer);
        editorComment.init();
        editorComment.initEmoji();
        editorComment.setEditorStatus();
        editorComment.setAutoHeight();
        editorComment.setOnSendListener(new EditorComment.OnSendListener() {

            @Override
            public void onSend(String content, String emoji, String audioLenth) {
                // When no text was typed but an audio file is recorded, the editor's recorded
                // length string becomes the message content.
                content = content.isEmpty() && editorComment.audioFile != null ? editorComment.audioLenth : content;
                dataMessage.messageSubmit(content, audioLenth);
            }
        });

        // Registers the emoji pager with the swipe-back layout.
        layout.addViewPager(editorComment.mEmojiViewPager);
        // The send-PM hint is set only when a user is logged in and nickAlter is false.
        if (UserInfo.shared().user != null) {
            if (UserInfo.shared().user.nickAlter == false) {
                editorComment.editor.setHint(getResources().getString(R.string.text_send_pm));
            }
        }
    }

    public void setRetryEvent(View view) {
        // Retry runs the whole first load again through dataMessage.init, which reaches initData
        // again only while lvInited is false.
        view.findViewById(R.id.id_btn_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dataMessage.init();
            }
        });
    }

    private void initData() {
        // Click handlers index dataMessage.messageList by the adapter position, so both must
        // describe the same rows.
        messageAdapter = new MessageAdapter(dataMessage.messageList, this);
        messageAdapter.setOnViewClickListener(new MessageAdapter.OnViewClickListener() {
            @Override
            public void onViewClick(View view, int position, int type) {
                Message message = dataMessage.messageList.get(position);
                switch (type) {
                    // itemData is parsed as JSON. An "item" of comment opens ReplyActivity and an
                    // "item" of post opens ThreadActivity. Missing keys or bad JSON are swallowed,
                    // so the click does nothing.
                    case 1:
                        try {
                            JSONObject o = new JSONObject(message.itemData);
                            if (o.getString("item").equals("comment")) {
                                ReplyActivity.openActivity(MessageActivity.this,
                                        o.getString("id"), "",
                                        o.getString("item_id"),
                                        o.getString("item_class"));
                            } else if (o.getString("item").equals("post")) {
                                ThreadActivity.openActivity(MessageActivity.this,
                                        o.getString("item_id"), "");
                            }
                        } catch (Exception e) {
                            // nothing
                        }
                        break;
                    case 2:
                        // PhotoActivity takes an array, so the single image URL is wrapped in a
                        // one-element array.
                        final String[] urls = { message.imoUrl };
                        PhotoActivity.openActivity(MessageActivity.this, urls, "none");
                        break;

                    case 3:
                        // Assumes the clicked view is an ImageView whose drawable is an
                        // AnimationDrawable. The animation runs while the audio plays.
                        final ImageView imageView = (ImageView) view;
                        ((AnimationDrawable) imageView.getDrawable()).start();
                        MediaPlayUtil.initNet();
                        MediaPlayUtil.playSoundNet(message.attachment, new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                ((AnimationDrawable) imageView.getDrawable()).stop();
                                ((AnimationDrawable) imageView.getDrawable()).selectDrawable(0);
                                MediaPlayUtil.release();
                            }
                        });
                        break;
                }
            }
        });
        listView.setAdapter(messageAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

            }
        });
        listView.setOnRefreshListener(new RefreshListView.OnRefreshListener() {
            @Override
            public void onPullRefresh() {
                // Pull-to-refresh sets insertAfter to false so that onSuccess uses the page-based
                // position. Loading more sets it to true so that onSuccess scrolls to the end.
                dataMessage.insertAfter = false;
                dataMessage.loadData();
            }

            @Override
            public void onLoadingMore() {
                dataMessage.insertAfter = true;
                dataMessage.loadMore();
            }

            @Override
            public void onHide() {
            }

            @Override
            public void onShow() {
            }

            @Override
            public void onScrolled(boolean ins, int firstlv, int visiblelv) {
            }
        });

        // Set only after the adapter and listeners exist, so later action-39 callbacks only notify
        // the adapter.
        lvInited = true;
        // The first display starts at the newest, last row.
        listView.setSelection(messageAdapter.getCount() - 1);
        lnrManager.showContent();
        // Half a second after the first display, a refreshData call is queued.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dataMessage.refreshData();
            }
        }, 500);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.message_back:
                finish();
                break;

            case R.id.message_info:
                UserInfoActivity.openActivity(this, dataMessage.userId);
                break;
        }
    }

    public void doUpload(String messageId) {
        // Only the first non-null slot is uploaded and cleared on each call. Example: if A is
        // empty and B holds a bitmap, B goes up tagged "2" and its preview is hidden, while C and
        // D wait for later calls.
        if (editorComment.bitmapA != null) {
            dataMessage.uploadPhoto(messageId, editorComment.bitmapA, "1");
            editorComment.bitmapA = null;
            editorComment.photoViewA.setImageDrawable(null);
            editorComment.photoViewA.setVisibility(View.GONE);

        } else if (editorComment.bitmapB != null) {
            dataMessage.uploadPhoto(messageId, editorComment.bitmapB, "2");
            editorComment.bitmapB = null;
            editorComment.photoViewB.setImageDrawable(null);
            editorComment.photoViewB.setVisibility(View.GONE);

        } else if (editorComment.bitmapC != null) {
            dataMessage.uploadPhoto(messageId, editorComment.bitmapC, "3");
            editorComment.bitmapC = null;
            editorComment.photoViewC.setImageDrawable(null);
            editorComment.photoViewC.setVisibility(View.GONE);

        } else if (editorComment.bitmapD != null) {
            dataMessage.uploadPhoto(messageId, editorComment.bitmapD, "4");
            editorComment.bitmapD = null;
            editorComment.photoViewD.setImageDrawable(null);
            editorComment.photoViewD.setVisibility(View.GONE);

        } else if (editorComment.audioFile != null) {
            // The audio file is tagged "5". Unlike the photos, it has no preview view to clear.
            dataMessage.uploadAudio(messageId, editorComment.audioFile, "5");
            editorComment.audioFile = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Zero is Activity.RESULT_CANCELED, so a cancelled pick or capture does nothing.
        if (resultCode == 0) {
            return;
        }
        // Request 10 reads a file at a fixed path and never reads the result Intent, so it is
        // handled before the null-data check. The path uses the external FGOwiki/temp folder when
        // storage is mounted, and otherwise the app's files dir.
        if (requestCode == 10) {
            File tempFile = null;
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                tempFile = new File(
                        Environment.getExternalStorageDirectory() + File.separator +
                                "FGOwiki" + File.separator + "temp" + File.separator + PhotoUtils.filename);
            } else {
                tempFile = new File(getFilesDir() + File.separator + PhotoUtils.filename);
            }
            String imagePath = PhotoUtils.compressBitmap(tempFile.getPath());
            String base64 = PhotoUtils.compressBase64(imagePath);
            // If compression yields no Base64 data, no photo is added to the editor.
            if (base64 != null) {
                byte[] bytes = Base64.decode(base64, Base64.URL_SAFE);
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                BitmapDrawable bd = new BitmapDrawable(getResources(), bitmap);
                editorComment.setPhoto(imagePath, bd);
            }
        }

        // From here on, the handlers need the result Intent.
        if (data == null) {
            return;
        }

        if (requestCode == 30) {
            Uri uri = data.getData();
            // Request 30 takes the picked file from the result Uri and then compresses and
            // previews it the same way as request 10.
            File file = PhotoUtils.getFileByUri(this, uri);
            String imagePath = PhotoUtils.compressBitmap(file.getPath());
            String base64 = PhotoUtils.compressBase64(imagePath);
            if (base64 != null) {
                byte[] bytes = Base64.decode(base64, Base64.URL_SAFE);
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                BitmapDrawable bd = new BitmapDrawable(getResources(), bitmap);
                editorComment.setPhoto(imagePath, bd);
            }
        }
        // Reached only when the result was not cancelled and data is non-null. Both early returns
        // skip the super call.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void finish() {
        // The media player is released so that voice playback stops when the screen closes. The
        // exit animation mirrors the one set in onCreate.
        super.finish();
        MediaPlayUtil.release();
        overridePendingTransition(R.anim.hold, R.anim.fade_out);
    }

    /**
     * The extra keys must match those read in init. The nickname becomes the back button's text.
     */
    public static void openActivity(Context context, String chatId, String userId, String nickname) {
        Intent i = new Intent(context, MessageActivity.class);
        i.putExtra("chatid", chatId);
        i.putExtra("userid", userId);
        i.putExtra("nickname", nickname);
        context.startActivity(i);
    }
}
