/*
 * Runs a live cast screen with a caster header, two message lists, a viewer list and a comment
 * editor, all fed by one DataCast instance. DataCast reports results through a single listener.
 * Its onSuccess switches on an event code, refreshes a view and then posts the next load on
 * mHandler, so each list keeps polling itself only after a successful load. A sent comment goes
 * from EditorComment to dataCast.submit. Photos chosen in onActivityResult are uploaded by
 * doUpload, one slot per success event. The destroyed flag and clearing mHandler in finish and
 * onDestroy stop the polling chains.
 */
package com.cyririo.fgo.fgowiki;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Clicks on the header avatar, the viewer-count button and the back button all go through the
 * single onClick below, which tells them apart by view id.
 */
public class CastActivity extends AppCompatActivity implements View.OnClickListener {
    private LinearLayout tabContainer;
    private View divider;
    private RelativeLayout castUsers;
    private ListView lvOne;
    private ListView lvTwo;
    private ListView lvUsers;
    private UrlImageView castAvatar;
    private TextView castNickname;
    private TextView castIntro;
    private TextView btnNums;
    private TextView btnBack;
    private LnrManager lnrManager;
    private LinearLayout frame;

    private DataCast dataCast;
    private EditorComment editorComment;
    private CastMsgsAdapter oneAdapter;
    private CastMsgsAdapter twoAdapter;
    private CastUserAdapter userAdapter;

    /**
     * These three flags decide whether a refresh builds the adapter (the first time) or only
     * notifies it (every time after).
     */
    private boolean lvOneInited = false;
    private boolean lvTwoInited = false;
    private boolean lvUserInited = false;

    /**
     * Holds every pending poll and the delayed content reveal, which is why finish and onDestroy
     * clear all its callbacks and messages.
     */
    private Handler mHandler = new Handler();
    /**
     * Set in onDestroy and checked by the polling events, so a load that completes after the
     * screen is gone neither touches views nor schedules another poll.
     */
    private boolean destroyed = false;

    public CastActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // bind must find the views before init starts loading and before initEditor attaches the
        // editor to tabContainer.
        setContentView(R.layout.activity_cast);
        setStatusBarColor();
        overridePendingTransition(R.anim.fade_in, R.anim.hold);

        //绑定控件
        bind();
        //初始化请求
        init();
        //初始化编辑器
        initEditor();
    }

    private void bind() {
        tabContainer = (LinearLayout) findViewById(R.id.cast_tab_container);
        divider = (View) findViewById(R.id.cast_devider);
        castUsers = (RelativeLayout) findViewById(R.id.cast_users);

        lvOne = (ListView) findViewById(R.id.cast_lvmsgs_one);
        lvTwo = (ListView) findViewById(R.id.cast_lvmsgs_two);
        lvUsers = (ListView) findViewById(R.id.cast_lvusers);
        castAvatar = (UrlImageView) findViewById(R.id.cast_avatar);
        castNickname = (TextView) findViewById(R.id.cast_nickname);
        castIntro = (TextView) findViewById(R.id.cast_intro);
        btnNums = (TextView) findViewById(R.id.cast_nums);
        btnBack = (TextView) findViewById(R.id.cast_back);
        castAvatar.setOnClickListener(this);
        btnNums.setOnClickListener(this);
        btnBack.setOnClickListener(this);

        frame = (LinearLayout) findViewById(R.id.content_cast);
        // The manager switches frame between loading, retry and content states, and its retry view
        // is wired back to this activity through setRetryEvent.
        lnrManager = LnrManager.generate(frame, new LnrListener() {
            @Override
            public void setRetryEvent(View retryView) {
                CastActivity.this.setRetryEvent(retryView);
            }
        });
        //禁止滑动到最顶端或最底端时发光
        frame.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
        // Loading stays visible until DataCast calls onFinished, which reveals the content.
        lnrManager.showLoading();
    }

    /**
     * Called by the LnrManager with its retry view. Pressing retry reruns dataCast.init, the same
     * full load started in init.
     */
    public void setRetryEvent(View retryView) {
        View retry = retryView.findViewById(R.id.id_btn_retry);
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dataCast.init();
            }
        });
    }

    private void init() {
        dataCast = new DataCast();
        dataCast.setOnFinishListener(new DataCast.OnFinishListener() {
            @Override
            public void onSuccess(int event, int position) {
                // Event codes come from DataCast. For 60, 61 and 62 the next load is scheduled
                // only here, after a success, and onFailed is empty, so a failed load ends that
                // polling chain until something calls the load again.
                switch (event) {
                    // Each doUpload call sends only the first filled slot. Calling it again on
                    // every event 22 while any slot is filled walks the slots A to D one at a
                    // time.
                    case 22://有图片则继续上传
                        if (editorComment.bitmapA != null || editorComment.bitmapB != null
                                || editorComment.bitmapC != null || editorComment.bitmapD != null) {
                            doUpload(dataCast.recordId);
                        }
                        break;
                    case 60://刷新用户列表
                        if (destroyed) break;
                        // After the viewer list is refreshed, the next user load is posted 20000
                        // ms later, so viewers reload about every 20 seconds while loads keep
                        // succeeding.
                        initUsers();
                        //然后20秒自动刷新用户列表
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dataCast.loadUser();
                            }
                        }, 20000);
                        break;
                    case 61://刷新弹幕列表
                        // Both message lists refresh from the same load, each checking its own
                        // changed flag. The next load follows after 5000 ms, the shortest interval
                        // here, which keeps messages close to live.
                        if (destroyed) break;
                        initlvOne();
                        initLvTwo();
                        //然后5秒自动刷新弹幕列表
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dataCast.loadData();
                            }
                        }, 5000);
                        break;
                    case 62://更新主播信息
                        if (destroyed) break;
                        // Caster info reloads every 30000 ms, the longest of the three polling
                        // intervals.
                        initCaster();
                        //然后30秒自动刷新主播信息
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dataCast.loadCaster();
                            }
                        }, 30000);
                        break;
                    // Uses the same test as event 22. If any of the four photo slots holds a
                    // bitmap, the first upload starts with the record id DataCast has just stored.
                    // The editor is finished in either case.
                    case 63://提交成功，有图片则上传
                        if (editorComment.bitmapA != null || editorComment.bitmapB != null
                                || editorComment.bitmapC != null || editorComment.bitmapD != null) {
                            doUpload(dataCast.recordId);
                        }
                        editorComment.finish();
                        break;
                    case 64://操作成功提示
                        makeToast(getResources().getString(R.string.text_action_success));
                        break;
                }
            }

            @Override
            public void onFailed(int event, String data, String message) {
            }

            // When loading finishes, content is shown 500 ms later through mHandler, so that
            // reveal is also cancelled if the screen closes first.
            @Override
            public void onFinished() {
                //加载结束，显示内容
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        lnrManager.showContent();
                    }
                }, 500);
            }
        });
        dataCast.init();
    }

    private void initEditor() {
        editorComment = new EditorComment(this, tabContainer);
        editorComment.init();
        editorComment.initEmoji();
        editorComment.setEditorStatus();
        editorComment.setAutoHeight();
        editorComment.setOnSendListener(new EditorComment.OnSendListener() {
            @Override
            public void onSend(String text, String photo, String option) {
                //判断是否主播
                String isCaster = "0";
                // isCaster becomes "1" only when a user is logged in, a caster exists and their
                // userIds match. In every other case, including a guest or no caster, "0" is sent.
                if (UserInfo.shared().user != null && dataCast.caster != null && UserInfo.shared().user.userId.equals(dataCast.caster.userId)) {
                    isCaster = "1";
                }
                dataCast.submit(text, isCaster, option);
            }
        });
        // Logged-in users get a different hint, while guests keep the editor's default one.
        if (UserInfo.shared().user != null) {
            editorComment.editor.setHint(getResources().getString(R.string.text_comment_more));
        }
    }

    /**
     * The avatar's tag also records what the header shows: null means the default caster
     * placeholder, and otherwise it holds the caster avatar URL now loaded.
     */
    public void initCaster() {
        // With no caster, the first list and its divider are hidden. The header is reset to the
        // placeholder texts and icon only while the tag is still set, so the reset happens once.
        if (dataCast.caster == null) {
            if (lvOne.getVisibility() == View.VISIBLE) {
                lvOne.setVisibility(View.GONE);
                divider.setVisibility(View.GONE);
            }
            //更新主播信息
            if (castAvatar.getTag() != null) {
                castAvatar.setTag(null);
                castAvatar.setImageResource(R.drawable.ic_icon_caster);
                castNickname.setText(getResources().getString(R.string.text_caster));
                castIntro.setText(getResources().getString(R.string.text_cast_intro));
            }
        } else {
            // With a caster, the first list comes back. The header is rewritten only when the
            // avatar URL differs from the tag, so repeated 30-second polls for the same caster
            // don't reload the image.
            if (lvOne.getVisibility() == View.GONE) {
                lvOne.setVisibility(View.VISIBLE);
                divider.setVisibility(View.VISIBLE);
            }
            //更新主播信息
            if (castAvatar.getTag() == null || !castAvatar.getTag().toString().equals(dataCast.caster.avatar)) {
                castAvatar.setTag(dataCast.caster.avatar);
                castAvatar.setImageURL(dataCast.caster.avatar, "avatar");
                castNickname.setText(dataCast.caster.nickname);
                castIntro.setText(dataCast.caster.intro);
            }
        }

    }

    /**
     * The adapter wraps dataCast.oneList directly, so later refreshes only need
     * notifyDataSetChanged, and only when DataCast flags the list as changed.
     */
    public void initlvOne() {
        if (!lvOneInited) {
            oneAdapter = new CastMsgsAdapter(dataCast.oneList, this);
            lvOne.setAdapter(oneAdapter);
            // On first show this jumps without animation to the last, newest row. Later updates
            // smooth-scroll there instead.
            lvOne.setSelection(oneAdapter.getCount() - 1);
            lvOne.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
            lvOneInited = true;
        } else {
            if (dataCast.oneChanged) {
                oneAdapter.notifyDataSetChanged();
                lvOne.smoothScrollToPosition(oneAdapter.getCount() - 1);
            }
        }
    }

    public void initLvTwo() {
        if (!lvTwoInited) {
            twoAdapter = new CastMsgsAdapter(dataCast.twoList, this);
            lvTwo.setAdapter(twoAdapter);
            lvTwo.setSelection(twoAdapter.getCount() - 1);
            lvTwo.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
            lvTwoInited = true;
        } else {
            if (dataCast.twoChanged) {
                twoAdapter.notifyDataSetChanged();
                lvTwo.smoothScrollToPosition(twoAdapter.getCount() - 1);
            }
        }
    }

    /**
     * Unlike the message lists there is no changed flag here, so every successful user poll
     * notifies the adapter.
     */
    public void initUsers() {
        if (!lvUserInited) {
            userAdapter = new CastUserAdapter(dataCast.userList, this);
            lvUsers.setAdapter(userAdapter);
            lvUsers.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
            lvUserInited = true;
        } else {
            userAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cast_avatar:
                // With no caster, tapping the placeholder avatar calls dataCast.begin. Otherwise
                // it opens the caster's profile.
                if (dataCast.caster == null) dataCast.begin();
                else UserInfoActivity.openActivity(this, dataCast.caster.userId);
                break;
            case R.id.cast_back:
                finish();
                break;
            case R.id.cast_nums:
                // Each tap flips the viewer panel between GONE and VISIBLE.
                if (castUsers.getVisibility() == View.GONE) {
                    castUsers.setVisibility(View.VISIBLE);
                } else {
                    castUsers.setVisibility(View.GONE);
                }
                break;
        }
    }

    //上传图片
    public void doUpload(String recordId) {
        if (editorComment.bitmapA != null) {
            dataCast.uploadPhoto(recordId, editorComment.bitmapA, "1");
            editorComment.bitmapA = null;
            editorComment.photoViewA.setImageDrawable(null);
            editorComment.photoViewA.setVisibility(View.GONE);
        } else if (editorComment.bitmapB != null) {
            dataCast.uploadPhoto(recordId, editorComment.bitmapB, "2");
            editorComment.bitmapB = null;
            editorComment.photoViewB.setImageDrawable(null);
            editorComment.photoViewB.setVisibility(View.GONE);
        } else if (editorComment.bitmapC != null) {
            dataCast.uploadPhoto(recordId, editorComment.bitmapC, "3");
            editorComment.bitmapC = null;
            editorComment.photoViewC.setImageDrawable(null);
            editorComment.photoViewC.setVisibility(View.GONE);
        } else if (editorComment.bitmapD != null) {
            dataCast.uploadPhoto(recordId, editorComment.bitmapD, "4");
            editorComment.bitmapD = null;
            editorComment.photoViewD.setImageDrawable(null);
            editorComment.photoViewD.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 0 is Activity.RESULT_CANCELED, so a cancelled camera or gallery pick changes nothing.
        if (resultCode == 0) //Cancel
            return;
        // Request 10 reads a file at a fixed path rather than the returned data, so it is handled
        // before the null-data check that request 30 depends on.
        if (requestCode == 10) {
            //获取文件
            String cameraPath;
            // The camera file, named by PhotoUtils.filename, is looked for under FGOwiki/temp on
            // external storage when that is mounted, and in the app's files directory otherwise.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                File file = new File(Environment.getExternalStorageDirectory() + File.separator + "FGOwiki" + File.separator + "temp" + File.separator + PhotoUtils.filename);
                cameraPath = PhotoUtils.compressBase64(file.getPath());//压缩图片
            } else {
                File file = new File(getFilesDir() + File.separator + PhotoUtils.filename);
                cameraPath = PhotoUtils.compressBase64(file.getPath());//压缩图片
            }
            //显示预览
            if (cameraPath != null) {
                byte[] bitmapArray;
                // compressBase64 returns the compressed image as URL-safe Base64 text, or null,
                // which skips the preview. The text is decoded back to bytes only to build the
                // preview drawable, and the Base64 string itself is what the editor keeps.
                bitmapArray = Base64.decode(cameraPath, Base64.URL_SAFE);
                Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
                BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
                //设置界面
                editorComment.setPhoto(cameraPath, drawable);
            }
        }
        //没有回传data，直接返回
        if (data == null) {
            return;
        }
        // Request 30 carries a content URI in data, which PhotoUtils resolves to a file before the
        // same compress, decode and preview steps.
        if (requestCode == 30) {
            Uri uri = data.getData();
            File file = PhotoUtils.getFileByUri(this, uri);
            //获取压缩文件
            String filePath = PhotoUtils.compressBase64(file.getPath());
            //显示预览
            if (filePath != null) {
                byte[] bitmapArray;
                bitmapArray = Base64.decode(filePath, Base64.URL_SAFE);
                Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
                BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
                //设置界面
                editorComment.setPhoto(filePath, drawable);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        // Drops every pending poll and the delayed reveal, so no runnable from this handler runs
        // after the activity is destroyed.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        // Clearing here stops polling as soon as the screen is closed, before onDestroy. The
        // transition call after super.finish sets the exit animation.
        mHandler.removeCallbacksAndMessages(null);
        overridePendingTransition(R.anim.hold, R.anim.fade_out);
    }

    //6.0以上修改状态栏颜色
    public void setStatusBarColor() {
        // Only API 23 and later get the purple status bar; older versions return with the theme's
        // bar unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(R.color.colorPurple));
    }

    /**
     * Converts dp to pixels by the display density and drops the fraction. For example, 10 dp at
     * density 2.75 gives 27.5, returned as 27 px.
     */
    private int dp2px(int dip) {
        final float density = getResources().getDisplayMetrics().density;
        return (int) (dip * density);
    }

    //提示消息
    private void makeToast(String msg) {
        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        toast.show();
    }

    public static void openActivity(Context context) {
        Intent intent = new Intent(context, CastActivity.class);
        context.startActivity(intent);
    }

    /**
     * Turns each emoji token in a message into an inline image span. The text itself is unchanged,
     * so a token with no matching drawable simply stays as text.
     */
    private SpannableStringBuilder parseMessage(String str) {
        SpannableStringBuilder sb = new SpannableStringBuilder(str);
        // Matches tokens such as [em_face12]: an opening bracket, em_face, one or more digits and
        // a closing bracket.
        String regex = "\\[em_face[\\d]+\\]";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(str);
        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            String resId = matcher.group();
            // Stripping the brackets leaves the drawable name, for example em_face12, which
            // getIdentifier looks up in the app package. A result of 0 means there is no such
            // drawable.
            resId = resId.substring(1, resId.length() - 1);
            int imgResId = getResources().getIdentifier(resId, "drawable", "com.cyririo.fgo.fgowiki");
            if (imgResId == 0) continue;
            Drawable drawable = getResources().getDrawable(imgResId);
            // Faces are 20 dp scaled by Constants.density, and numbers above 34 get 50 dp. For
            // example, at density 3 em_face35 is 150 px square and em_face34 is 60 px.
            int size = (int) (20 * Constants.density);
            if (Integer.parseInt(resId.replace("em_face", "")) > 34) {
                size = (int) (50 * Constants.density);
            }
            drawable.setBounds(0, 0, size, size);
            ImageSpan imageSpan = new ImageSpan(drawable);
            // The span covers exactly the token's range, so the token's characters are drawn as
            // the image.
            sb.setSpan(imageSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sb;
    }

    /**
     * Backs both message lists. It keeps the list reference DataCast passed in, so
     * notifyDataSetChanged shows whatever DataCast has put into that list.
     */
    public class CastMsgsAdapter extends BaseAdapter {
        private List<DataCast.CastMsgs> msgsList;
        private LayoutInflater inflater;

        public CastMsgsAdapter() {
        }

        public CastMsgsAdapter(List<DataCast.CastMsgs> msgsList, Context context) {
            this.msgsList = msgsList;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // A null list shows as empty instead of failing.
            return msgsList == null ? 0 : msgsList.size();
        }

        @Override
        public DataCast.CastMsgs getItem(int position) {
            return msgsList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final DataCast.CastMsgs castMsgs = getItem(position);
            UrlImageView avatar;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.listview_castmsgs, null);
                avatar = (UrlImageView) convertView.findViewById(R.id.msg_avatar);
                // The row tag caches the avatar view. The avatar's own tag caches its URL, so a
                // recycled row reloads the image only when the URL changes; the click is always rebound.
                convertView.setTag(avatar);
            } else {
                avatar = (UrlImageView) convertView.getTag();
            }
            if (avatar.getTag() == null || !avatar.getTag().toString().equals(castMsgs.avatar)) {
                avatar.setTag(castMsgs.avatar);
                avatar.setImageURL(castMsgs.avatar, "avatar");
            }
            avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UserInfoActivity.openActivity(CastActivity.this, castMsgs.userId);
                }
            });
            TextView nickname = (TextView) convertView.findViewById(R.id.msg_nickname);
            nickname.setText(castMsgs.nickname);
            TextView addtime = (TextView) convertView.findViewById(R.id.msg_addtime);
            addtime.setText(castMsgs.addTime);
            TextView content = (TextView) convertView.findViewById(R.id.msg_content);
            UrlImageView image = (UrlImageView) convertView.findViewById(R.id.msg_image);
            // A message is either text or an image. Non-null content shows the parsed text and
            // hides the image view; otherwise the image view shows imMurl and the text is hidden.
            if (castMsgs.content != null) {
                SpannableStringBuilder sb = parseMessage(castMsgs.content);
                content.setText(sb);
                content.setVisibility(View.VISIBLE);
                image.setVisibility(View.GONE);
            } else {
                // The image is reloaded, and its click is rebound, only when imMurl differs from
                // the URL cached in the image's tag.
                if (image.getTag() == null || !image.getTag().toString().equals(castMsgs.imMurl)) {
                    image.setTag(castMsgs.imMurl);
                    image.setImageURL(castMsgs.imMurl, "temp");
                    image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The photo screen receives imLurl, imOurl and imId in that order,
                            // with the mode "all".
                            String[] photoUrl = new String[]{castMsgs.imLurl, castMsgs.imOurl, castMsgs.imId};
                            PhotoActivity.openActivity(CastActivity.this, photoUrl, "all");
                        }
                    });
                }
                image.setVisibility(View.VISIBLE);
                content.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    /**
     * Backs the viewer panel over dataCast.userList and follows the same pattern as
     * CastMsgsAdapter, with one avatar and a nickname per row.
     */
    public class CastUserAdapter extends BaseAdapter {
        private List<DataCast.CastUser> userList;
        private LayoutInflater inflater;

        public CastUserAdapter() {
        }

        public CastUserAdapter(List<DataCast.CastUser> userList, Context context) {
            this.userList = userList;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return userList == null ? 0 : userList.size();
        }

        @Override
        public DataCast.CastUser getItem(int position) {
            return userList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final DataCast.CastUser castUser = getItem(position);
            UrlImageView avatar;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.listview_castavatar, null);
                avatar = (UrlImageView) convertView.findViewById(R.id.cast_avatar);
                convertView.setTag(avatar);
            } else {
                avatar = (UrlImageView) convertView.getTag();
            }
            // Same recycling rule as the message rows: the image is only reset when the avatar
            // URL changes, while the click target is rebound every time.
            if (avatar.getTag() == null || !avatar.getTag().toString().equals(castUser.avatar)) {
                avatar.setTag(castUser.avatar);
                avatar.setImageURL(castUser.avatar, "avatar");
            }
            avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UserInfoActivity.openActivity(CastActivity.this, castUser.userId);
                }
            });
            TextView nickname = (TextView) convertView.findViewById(R.id.cast_nickname);
            nickname.setText(castUser.nickname);
            return convertView;
        }
    }

}
