/*
 * Holds the app-wide login state and user settings in one lazily created shared instance, filled
 * from JSON replies to server requests. Each request method builds a JsonTask with a numeric ID
 * and URI and hands it to ExecuteTaskManager with this object as the callback, so every reply
 * arrives in onDataLoaded, which checks the reply code and then branches on the ID. Calling init
 * starts the sequence: its login-check reply chains the check-in, forum info and config requests
 * when a user comes back, and then requests version info. A counter of finished startup replies
 * reaches five on either path, and at that point the registered listener gets onFinished once and
 * is dropped.
 */
package com.cyririo.fgo.fgowiki;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * UserInfo user中应当是获取到的用户信息，包括头像、个性签名、UID、性别。
 * forum中包含讨论区等级、经验(提升权限)、是否运营(显示运营icon)、是否是proud(是否vip)。
 *
 */

public class UserInfo implements ExecuteTaskManager.GetExcuteTaskCallback {
    /**
     * Backing field for shared(); it is created on the first call and reused afterwards, so every
     * screen reads the same login state.
     */
    static UserInfo instance = null;
    public User user;
    /**
     * Starts as an empty record with role "0", so isBms and isVip are false before the forum reply
     * arrives and again after logout.
     */
    public Forum forum = new Forum("", "", "", "0");    // 用户在讨论区等级、称号、经验
    public String session;
    /**
     * Check-in count as text from the check-in reply; it is "0" until then and after logout.
     */
    public String checkin = "0";
    /**
     * Holds settings whose names are not among the special names handled in the config reply,
     * keyed by config name, so a later entry with the same name replaces an earlier one.
     */
    private Map<String, Confs> confs = new HashMap<>();
    /**
     * Blocked threads and blocked users from the config reply, keyed by the config value, so a
     * repeated value collapses to one entry.
     */
    public Map<String, Confs> blockThreads = new HashMap<>();
    public Map<String, Confs> blockUsers = new HashMap<>();
    /**
     * Unread message count from the message request; unlike the other fields, logout does not
     * reset it.
     */
    public int messges;

    /**
     * Counts finished startup replies and is compared against TOTAL_TASKS in onDataLoaded; this
     * class only ever increments it.
     */
    private int tasks = 0;
    /**
     * Five startup replies: login check, version, forum info, check-in and configs. When nobody is
     * logged in, the login-check branch adds three to cover the three requests it skips.
     */
    private final int TOTAL_TASKS = 5;

    /**
     * Receives success and failure calls for each reply; it is cleared after onFinished, so that
     * call happens once per registered listener.
     */
    private OnFinishListener onFinishListener;

    public UserInfo() {
    }

    /**
     * @return 默认instance为null, 初始化instance为new UserInfo()
     */
    public static UserInfo shared() {
        if (instance == null) {
            instance = new UserInfo();
        }
        return instance;
    }

    public void setOnFinishListener(OnFinishListener onFinishListener) {
        this.onFinishListener = onFinishListener;
    }

    /**
     * 如果已经登录, 刷新config. (setConfs方法)
     * @return 返回已经保存在confs中的值. 如果confs中没有, 并且user已登录, 通过setConfs提交name和defaultVal, 返回null
     */
    public Confs getConfs(String name, String defaultVal) {
        // A cache hit returns the stored setting. On a miss with a logged-in user, the default is
        // sent to the server as a single-valued setting but is not put into confs, so the caller
        // still gets null and later calls miss again until a config reply adds the name.
        if (confs.containsKey(name)) {
            return confs.get(name);
        }
        if (null != user) {
            setConfs(name, defaultVal, "", "1");
        }
        return null;
    }

    /**
     * Login check with ID 2. Its reply decides which follow-up startup requests are sent, so this
     * is the entry point of the startup sequence.
     */
    public void init() {
        JsonTask task = new JsonTask();
        task.setUniqueID(2);
        task.setUri("/index/check");
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(task, this);
    }
    // 获取新消息数
    public void messages() {
        // ID 66; its reply updates messges but does not count toward startup completion.
        JsonTask task = new JsonTask();
        task.setUniqueID(66);
        task.setUri("/index/messages");
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(task, this);
    }
    //查看版本信息
    public void version() {
        // ID 1 asks the custom topic for its "confs" entries; the reply sets the update version
        // and the download URL in Constants.
        JsonTask task = new JsonTask();
        task.setUniqueID(1);
        task.setUri("/topic/custom");
        task.setParam("name", "confs");
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(task, this);
    }

    /**
     * ID 37; the reply stores checkin_nums into checkin and counts as one startup reply.
     */
    public void checkin() {
        JsonTask task = new JsonTask();
        task.setUniqueID(37);
        task.setUri("/user/checkin");
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(task, this);
    }

    /**
     * ID 27; the reply may replace forum and counts as one startup reply.
     */
    public void userForum() {
        JsonTask task = new JsonTask();
        task.setUniqueID(27);
        task.setUri("/user");
        task.setParam("action", "info");
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(task, this);
    }

    /**
     * ID 49; the reply fills the block maps, confs and several Constants flags.
     */
    public void loadConfs() {
        JsonTask task = new JsonTask();
        task.setUniqueID(49);
        task.setUri("/user");
        task.setParam("action", "confs");
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(task, this);
    }

    /**
     * 设置config.
     */
    public void setConfs(String name,String value,String remark,String single) {
        // ID 50 has no branch in onDataLoaded, so this reply only triggers onSuccess or onFailed
        // and leaves the local maps unchanged.
        JsonTask task = new JsonTask();
        task.setUniqueID(50);
        task.setUri("/user");
        task.setParam("action", "sets");
        task.setParam("name",name);
        task.setParam("value",value);
        task.setParam("remark",remark);
        task.setParam("single",single);
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(task, this);
    }

    public void delConfs(String name,String value) {
        // Shares ID 50 with setConfs, so a listener cannot tell the two replies apart by ID.
        JsonTask task = new JsonTask();
        task.setUniqueID(50);
        task.setUri("/user");
        task.setParam("action", "dels");
        task.setParam("name",name);
        task.setParam("value",value);
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(task, this);
    }

    public void addImage(String url) {
        // ID 59 also has no branch in onDataLoaded; the url is sent as the id parameter.
        JsonTask task = new JsonTask();
        task.setUniqueID(59);
        task.setUri("/user/images");
        task.setParam("action", "add");
        task.setParam("id", url);
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(task, this);
    }

    /**
     * logout之后的操作, 修改全局变量值, 清空confs.
     */
    public void logout() {
        // Resets user, forum, check-in and all setting maps to their starting values; session,
        // messges, the startup counter and flags already copied into Constants keep their values.
        user = null;
        forum = new Forum("", "", "", "0");
        checkin = "0";
        confs.clear();
        blockThreads.clear();
        blockUsers.clear();
    }

    @Override
    public void onDataLoaded(ExecuteTask task) {
        // A negative status or a null result means the request itself failed; that path reports
        // task ID 0 rather than the real ID.
        if (task.getStatus() >= 0 && task.getResult() != null) {
            try {
                JSONObject resObj = (JSONObject) task.getResult();

                // Any code other than "1000" is reported with the server message m, and the early
                // return skips the counter, so a failed startup reply keeps onFinished from ever
                // firing.
                String code = resObj.getString("c");
                if (!code.equals("1000")) {
                    if (onFinishListener != null)
                        onFinishListener.onFailed(task.getUniqueID(), code, resObj.getString("m"));
                    return;
                }

                switch (task.getUniqueID()) {
                    case 1:  //版本信息
                        // Only entries whose key is android are read; every other key is skipped.
                        JSONArray jayaArr = resObj.getJSONArray("data");
                        for (int i = 0; i < jayaArr.length(); i++) {
                            JSONObject jayaObj = jayaArr.getJSONObject(i);

                            if (jayaObj.getString("key").equals("android")) {
                                if (jayaObj.getString("name").equals("version")) {
                                    //填充版本名字
                                    Constants.UPDATE_VERSION = jayaObj.getString("value");
                                }
                                if (jayaObj.getString("name").equals("download")) {
                                    //设置版本下载地址
                                    Constants.UPDATE_URL = jayaObj.getString("value");
                                }
                            }
                        }
                        ++tasks;
                        break;
                    case 2:  // 初始化
                        //保存u session
                        if (!resObj.getString("u").equals("")) {
                            session = resObj.getString("u");
                        }
                        //信息填充
                        JSONObject initObj = resObj.getJSONObject("data");
                        // isNull is true for both a missing key and JSON null, and either one is
                        // treated as not logged in.
                        if (!initObj.isNull("user")) {
                            JSONObject userObj = initObj.getJSONObject("user");
                            String userId = userObj.getString("user_id");
                            String nickname = userObj.getString("nickname");
                            String url = userObj.getString("avatar_url");
                            String gender = userObj.getString("gender");
                            String intro = userObj.getString("intro");
                            String nickAlter = userObj.getString("nick_alter");
                            String blockTime = userObj.getString("block_time");
                            String messages = userObj.getString("messages");
                            user = new User(userId, nickname, url, gender, intro, nickAlter, blockTime, messages);

                            //log in and then check in
                            checkin();
                            userForum();
                            loadConfs();
                        } else {
                            // Adds the three counts the skipped requests would have added, so the
                            // total still reaches 5: 3 here, 1 just below and 1 from the version
                            // reply.
                            tasks += 3;
                        }

                        // Version is requested on both paths, and this login-check reply counts
                        // itself once.
                        version();
                        ++tasks;
                        break;
                    case 66:  // 获取新消息数
                        JSONObject msgObj = resObj.getJSONObject("data");
                        // parseInt throws on a non-numeric string; the outer catch then reports
                        // onFailed, and onSuccess is not sent.
                        messges = Integer.parseInt(msgObj.getString("messages"));
                        break;
                    case 27:  // 用户信息
                        //讨论区信息
                        Object forumObj = resObj.getJSONObject("data").get("forum");
                        if (forumObj instanceof JSONObject) {
                            JSONObject _forumObj = (JSONObject) forumObj;
                            String level = _forumObj.getString("level");
                            String level_title = _forumObj.getString("level_title");
                            String rmexp = _forumObj.getString("rmexp");
                            String role = _forumObj.getString("role");
                            forum = new Forum(level, level_title, rmexp, role);
                        }
                        ++tasks;

                        break;

                    case 37:  // checkin
                        //用户在讨论区签到情况
                        JSONObject checkinObj = resObj.getJSONObject("data");
                        checkin = checkinObj.getString("checkin_nums");
                        ++tasks;
                        break;
                    case 49:  // confs
                        //相关配置
                        JSONArray confsArr = resObj.getJSONArray("data");
                        for (int i = 0; i < confsArr.length(); i++) {
                            JSONObject conf = confsArr.getJSONObject(i);
                            String confName = conf.getString("config_name");
                            Confs conf1 = new Confs(confName, conf.getString("config_value"), conf.getString("config_remark"));
                            // block_user and block_thread can repeat, with one entry per blocked
                            // value. The next six names are copied into global Constants, and the
                            // boolean flags are true only for "1". Every other name goes to confs.
                            if (confName.equals("block_user")) {
                                blockUsers.put(conf1.value, conf1);
                            } else if (confName.equals("block_thread")) {
                                blockThreads.put(conf1.value, conf1);
                            } else if (confName.equals("no_picture")) {
                                Constants.noPicture = conf1.value.equals("1");
                            } else if (confName.equals("night_mode")) {
                                Constants.nightMode = conf1.value.equals("1");
                            } else if (confName.equals("status_bar")) {
                                Constants.statusBar = conf1.value.equals("1");
                            } else if (confName.equals("ring_bell")) {
                                Constants.ringBell = conf1.value.equals("1");
                            } else if (confName.equals("bell_track")) {
                                // Every occurrence is replaced, for example "AandB" becomes "A&B".
                                Constants.bellTrack = conf1.value.replace("and", "&");
                            } else if (confName.equals("audio_mic")) {
                                Constants.enableRecord = conf1.value.equals("1");
                            } else {
                                confs.put(confName, conf1);
                            }
                        }
                        ++tasks;
                        break;
                }
                // onSuccess fires for every reply that gets here, including IDs with no branch.
                // onFinished follows only on the reply that brings the counter to exactly five.
                if (onFinishListener != null) {
                    onFinishListener.onSuccess(task.getUniqueID());
                    if (tasks == TOTAL_TASKS) {
                        onFinishListener.onFinished();
                        onFinishListener = null;
                    }
                }
            } catch (Exception e) {
                // JSON parse errors and missing keys end up here and are reported with the real ID
                // but an empty code and message.
                if (onFinishListener != null) {
                    onFinishListener.onFailed(task.getUniqueID(), "", "");
                }
            }
        } else {
            //数据获取失败,任务执行错误
            if (onFinishListener != null) {
                onFinishListener.onFailed(0, "", "");
            }
        }
    }

    /**
     * User record from the login check. Every field arrives as a string and is converted in the
     * constructor.
     */
    class User {
        public String userId;
        public String nickname;
        public String avatarUrl;
        public String gender;
        public String intro;
        public String blockTime;
        public boolean nickAlter;
        public int messges;

        public User(String userId, String nickname, String avatar, String gender, String intro, String nickAlter,
                    String blockTime, String messages) {
            this.userId = userId;
            this.nickname = nickname;
            this.avatarUrl = avatar;
            this.gender = gender;
            this.intro = intro;
            // An empty block time becomes null, so callers test for null rather than for an empty
            // string.
            this.blockTime = blockTime.equals("") ? null : blockTime;
            this.nickAlter = nickAlter.equals("1");
            try {
                // Set to 0 before parsing, so a non-numeric count leaves 0 instead of failing
                // construction: "12" gives 12 and "" gives 0.
                messges = 0;
                this.messges = Integer.parseInt(messages);
            } catch (Exception e) {
            }
        }
    }

    class Forum {
        public String level;
        public String title;
        public String exp;
        public boolean isBms;
        public boolean isVip;

        public Forum(String level, String title, String exp, String role) {
            this.level = level;
            this.title = title;
            this.exp = exp;
            // role "1" sets isBms. isVip is true when level parses to 5 or more: "5" gives true,
            // "4" gives false, and "" gives false through the catch.
            this.isBms = role.equals("1");
            try {
                this.isVip = Integer.parseInt(level)>=5;
            } catch (Exception e) {
                this.isVip = false;
            }
        }
    }

    class Confs {
        public String name;
        public String value;
        public String remark;

        public Confs(String name, String value, String remark) {
            this.name = name;
            this.value = value;
            this.remark = remark;
        }
    }

    /**
     * Called from onDataLoaded: onSuccess for each handled reply, onFailed with the ID (or 0 for a
     * failed request), and onFinished once after five startup replies.
     */
    public interface OnFinishListener {
        void onSuccess(int taskId);
        void onFailed(int taskId, String code, String msg);
        void onFinished();
    }
}
