/*
 * Shows one forum user's profile. It reads the user id from the host activity's intent, requests
 * "/index/userinfo" through ExecuteTaskManager, and fills the avatar, level title, counters and a
 * list of recent threads from the JSON reply. A loading manager set up in onViewCreated covers the
 * content until the callback succeeds. init has to run before loadInfo, because the callback
 * writes into the views and the inflater that init looks up. Contact and block send signed-out
 * users to login. Block toggles an entry both in the shared blockUsers map and through
 * setConfs/delConfs.
 */
package com.cyririo.fgo.fgowiki;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentUserinfo extends BaseFragment implements View.OnClickListener {
    private View view;
    private LayoutInflater inflater;
    private UrlImageView userAvatar;
    private TextView userNickname;
    private TextView userTitle;
    private TextView userIntro;
    private TextView userPosts;
    private TextView userComments;
    private TextView userCheckins;
    private LinearLayout userRecent;
    private ImageView btnBlock;
    private ImageView btnContact;
    private ImageView btnAdmin;
    /**
     * Taken from the "userid" intent extra, which is null when the extra is absent; it is sent as
     * the "id" request parameter and used as the key in blockUsers.
     */
    private String userId;

    private LnrManager lnrManager; // 加载动画管理器

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and so its fields, across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_userinfo, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Wraps the content_userinfo layout; the listener hands the manager's retry view to
        // setRetryEvent so its retry button can reload.
        lnrManager = LnrManager.generate((RelativeLayout) view.findViewById(R.id.content_userinfo), new LnrListener() {
            @Override
            public void setRetryEvent(View loadingAndRetryManager) {
                FragmentUserinfo.this.setRetryEvent(loadingAndRetryManager);
            }
        });
        // The loading view stays up until a successful response reaches showContent in the
        // callback; a failed request shows the retry view, other error paths only toast.
        lnrManager.showLoading();
    }

    @Override
    public void doInit(){
        // Views and userId must be bound first, since jsonCallBack writes into them once the
        // request returns.
        init();
        loadInfo();
    }

    public void init(){
        Intent intent = getActivity().getIntent();
        userId = intent.getStringExtra("userid");
        inflater = LayoutInflater.from(getActivity());
        userAvatar = (UrlImageView) view.findViewById(R.id.userinfo_avatar);
        userNickname = (TextView) view.findViewById(R.id.userinfo_nickname);
        userTitle = (TextView) view.findViewById(R.id.userinfo_title);
        userIntro = (TextView) view.findViewById(R.id.userinfo_intro);
        userPosts = (TextView) view.findViewById(R.id.userinfo_posts);
        userComments = (TextView) view.findViewById(R.id.userinfo_comments);
        userCheckins = (TextView) view.findViewById(R.id.userinfo_checkins);
        userRecent = (LinearLayout) view.findViewById(R.id.userinfo_recent);
        btnContact = (ImageView) view.findViewById(R.id.userinfo_contact);
        btnBlock = (ImageView) view.findViewById(R.id.userinfo_block);

        btnBlock.setOnClickListener(this);
        btnContact.setOnClickListener(this);
        // The admin button is only looked up and shown for isBms forums; otherwise btnAdmin stays
        // null and gets no listener, so the userinfo_admin case in onClick is only reached for
        // those users.
        if(UserInfo.shared().forum.isBms){
            btnAdmin = (ImageView) view.findViewById(R.id.userinfo_admin);
            btnAdmin.setVisibility(View.VISIBLE);
            btnAdmin.setOnClickListener(this);
        }

        // The block button's selected state doubles as the blocked flag that onClick toggles on.
        if(UserInfo.shared().blockUsers.containsKey(userId))
            btnBlock.setSelected(true);

        userTitle.setLayerType(View.LAYER_TYPE_SOFTWARE, null); // For RoundSpan
    }

    private void loadInfo() {
        JsonTask task = new JsonTask();
        // The callback checks for this id 3 before parsing the profile payload.
        task.setUniqueID(3);
        task.setUri("/index/userinfo");
        task.setParam("id", userId);

        // init is called again before every request, including retries.
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(task, new jsonCallBack());
    }

    public void setRetryEvent(View loadingAndRetryManager) {
        View btnReloading = loadingAndRetryManager
                .findViewById(R.id.id_btn_retry);
        btnReloading.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                loadInfo();
                // Puts the loading view back over the content while the repeated request runs.
                lnrManager.showLoading();
            }

        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.userinfo_contact:
                // A null user means nobody is signed in, so contacting and blocking both redirect
                // to login instead.
                if(UserInfo.shared().user == null) {
                    LoginActivity.openActivity(getContext());
                    break;
                }
                MessageActivity.openActivity(getContext(), "0", userId, userNickname.getText().toString());
                break;
            case R.id.userinfo_block:
                if(UserInfo.shared().user == null) {
                    LoginActivity.openActivity(getContext());
                    break;
                }
                // Not selected means not yet blocked: the user is stored locally and saved under
                // the "block_user" key. Otherwise both the saved entry and the map entry are
                // removed.
                if(!view.isSelected()){
                    UserInfo.shared().blockUsers.put(userId, UserInfo.shared().new Confs("block_user", userId, userNickname.getText().toString()));
                    UserInfo.shared().setConfs("block_user", userId, userNickname.getText().toString(), "0");
                    view.setSelected(true);
                } else {
                    UserInfo.shared().delConfs("block_user", userId);
                    UserInfo.shared().blockUsers.remove(userId);
                    view.setSelected(false);
                }
                break;
            case R.id.userinfo_admin:
                AdminActivity.openActivity(getContext(), userId, "");
                break;
        }
    }

    private void makeToast(String message){
        Toast.makeText(getContext(),message,Toast.LENGTH_SHORT).show();
    }

    public class jsonCallBack implements ExecuteTaskManager.GetExcuteTaskCallback {

        @Override
        public void onDataLoaded(ExecuteTask task) {
            if (task == null)
                return;
            // A negative status or missing result counts as a network failure and switches to the
            // retry view.
            if (task.getStatus() < 0 || task.getResult() == null) {
                lnrManager.showRetry();
                makeToast(getResources().getString(R.string.text_http_error));
                return;
            }
            JSONObject result = (JSONObject) task.getResult();
            try {
                // Only code "1000" is success; for any other code the server's "m" message is
                // toasted and the loading view stays up.
                if (!result.getString("c").equals("1000")) {
                    makeToast(result.getString("m"));
                    return;
                }
                if (task.getUniqueID() == 3) {
                    JSONObject jsonResult = (JSONObject) task.getResult();
                    JSONObject jsonData = jsonResult.getJSONObject("data");
                    JSONArray jsonList = jsonResult.getJSONArray("list");

                    userNickname.setText(jsonData.getString("nickname"));

                    // With an empty avatar_url no image or click handler is set. The URL is kept
                    // in the view's tag so the click handler can read it back and open it as a
                    // one-photo array.
                    if(!jsonData.getString("avatar_url").isEmpty()){
                        userAvatar.setTag(jsonData.getString("avatar_url"));
                        userAvatar.setImageURL(jsonData.getString("avatar_url"), "avatar");
                        userAvatar.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String[] photoUrls = new String[1];
                                photoUrls[0] = v.getTag().toString();
                                PhotoActivity.openActivity(getContext(), photoUrls, "none");
                            }
                        });
                    }
                    // Fills the text_usertitle pattern with forum_level and forum_title. RoundSpan
                    // then covers the whole formatted string, from 0 to its length, drawn with the
                    // two colours and 10.
                    String level = String.format(getResources().getString(R.string.text_usertitle), jsonData.getString("forum_level"), jsonData.getString("forum_title"));
                    SpannableString title = new SpannableString(level);
                    title.setSpan(new RoundSpan(getResources().getColor(R.color.colorMainDark),getResources().getColor(R.color.textGray), 10), 0, title.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    userTitle.setText(title);
                    userTitle.append("");

                    userIntro.setText(jsonData.getString("intro"));
                    userPosts.setText(jsonData.getString("post_nums"));
                    userComments.setText(jsonData.getString("comment_nums"));
                    userCheckins.setText(jsonData.getString("checkin_nums"));

                    // One row is inflated per "list" entry. The thread id goes into the row's tag,
                    // and the click handler reads the title back from the row's own recent_title
                    // view.
                    for(int i = 0; i < jsonList.length(); i++) {
                        JSONObject jsonTemp = jsonList.getJSONObject(i);
                        // Inflated with no parent, so the row's root layout params from XML are
                        // not applied before addView.
                        View recent = inflater.inflate(R.layout.listview_recent, null);
                        TextView titleText = (TextView) recent.findViewById(R.id.recent_title);
                        TextView descText = (TextView) recent.findViewById(R.id.recent_desc);
                        TextView timeText = (TextView) recent.findViewById(R.id.recent_time);
                        TextView commentsText = (TextView) recent.findViewById(R.id.recent_commeents);

                        titleText.setText(jsonTemp.getString("title"));
                        descText.setText(jsonTemp.getString("description"));
                        timeText.setText(jsonTemp.getString("add_time"));
                        commentsText.setText(jsonTemp.getString("comments"));
                        recent.setTag(jsonTemp.getString("id"));
                        recent.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                TextView titleText = (TextView) v.findViewById(R.id.recent_title);
                                String title = titleText.getText().toString();
                                String id = v.getTag().toString();

                                ThreadActivity.openActivity(v.getContext(), id, title);
                            }
                        });
                        userRecent.addView(recent);
                    }
                    // Reached only after every field and row parsed; a missing key throws
                    // part-way, leaving earlier fields filled and the loading view still shown.
                    lnrManager.showContent();
                }

            } catch (Exception e) {
                // Any JSON error, such as a missing key or wrong type, only toasts; the retry view
                // is not shown on this path.
                makeToast(getResources().getString(R.string.text_json_error));
            }

        }
    }
}
