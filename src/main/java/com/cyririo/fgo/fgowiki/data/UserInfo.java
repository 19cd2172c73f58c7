/*
 * A single shared instance holds the signed-in user's session, profile, forum rank, check-in count
 * and configuration entries, and refreshes them from the server through ExecuteTaskManager with
 * itself as the callback. init sends the check request (ID 2). Its response stores the session and
 * user, then requests check-in, forum info and configs when a user is present, and always requests
 * the version config. A counter of loader responses reaches TOTAL_TASKS when that round is done;
 * onFinished then fires once and the listener is dropped. Messages, setConfs, delConfs and
 * addImage share the callback and report onSuccess but do not count toward the total.
 */
package com.cyririo.fgo.fgowiki.data;

import com.cyririo.fgo.fgowiki.Constants;
import com.cyririo.fgo.fgowiki.http.ExecuteTask;
import com.cyririo.fgo.fgowiki.http.ExecuteTaskManager;
import com.cyririo.fgo.fgowiki.http.JsonTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserInfo implements ExecuteTaskManager.GetExcuteTaskCallback {

    /**
     * Cleared after onFinished fires, so it must be set again before each init for the caller to
     * hear the result.
     */
    private OnFinishListener onFinishListener;
    /**
     * Created lazily by shared(); every caller in this code reaches the data through that one
     * instance.
     */
    static UserInfo instance;

    /**
     * Reset by init and after onFinished; only responses to IDs 1, 2, 27, 37 and 49 raise it.
     */
    private int tasks = 0;
    private final int TOTAL_TASKS = 5;
    /**
     * Updated only by the messages response (ID 66); it is separate from User.messges, which is
     * filled from the check response.
     */
    public int messges;

    /**
     * Taken from the "u" field of the check response and kept when "u" is empty; logout leaves it
     * as it is.
     */
    public String session;
    public User user;
    /**
     * Default rank: role "0" gives isBms false, and the empty level fails to parse, so isVip is
     * false.
     */
    public Forum forum = new Forum("", "", "", "0");
    public String checkin = "0";

    /**
     * Holds config entries whose names are not routed to the block maps or to Constants, keyed by
     * config name.
     */
    private Map<String, Confs> confs = new HashMap<>();
    /**
     * Both block maps are keyed by the entry's config_value, not its name, so several block
     * entries can coexist.
     */
    public Map<String, Confs> blockThreads = new HashMap<>();
    public Map<String, Confs> blockUsers = new HashMap<>();

    public class User {
        /**
         * blockTime "" becomes null, nickAlter is true only for "1", and an unparsable messages
         * string such as "" becomes 0; a null blockTime or nickAlter throws.
         */
        public User(String  userId, String nickname, String avatarUrl, String gender, String intro, String nickAlter, String blockTime, String messages) {
            this.userId = userId;
            this.nickname = nickname;
            this.avatarUrl = avatarUrl;
            this.gender = gender;
            this.intro = intro;
            this.blockTime = blockTime.equals("") ? null : blockTime;
            this.nickAlter = nickAlter.equals("1");
            try {
                this.messges = Integer.parseInt(messages);
            } catch (Exception e) {
                this.messges = 0;
            }

        }

        public String userId, nickname, avatarUrl, gender, intro, blockTime;
        public boolean nickAlter;
        public int messges;
    }

    public class Forum {
        /**
         * isBms is true only for role "1"; isVip needs a numeric level of at least 5. Example: "5"
         * is true, "4" is false, "" is false.
         */
        public Forum(String level, String title, String exp, String role) {
            this.level = level;
            this.title = title;
            this.exp = exp;
            this.isBms = role.equals("1");
            try {
                isVip = Integer.parseInt(level) >= 5;
            } catch (Exception e) {
                isVip = false;
            }
        }

        public String level, title, exp;
        public boolean isBms, isVip;
    }

    public class Confs {
        public Confs(String name, String value, String remark) {
            this.name = name;
            this.value = value;
            this.remark = remark;
        }

        public String name, value, remark;
    }

    public UserInfo() {
    }

    public static UserInfo shared() {
        if (instance == null)
            instance = new UserInfo();

        return instance;
    }

    /**
     * 数据读取完成
     *
     */
    public interface OnFinishListener {
        void onFinished();

        void onSuccess(int uniqueID);

        void onFailed(int uniqueID, String code, String message);
    }

    /**
     * 数据读取完成回调
     *
     * @param onFinishListener 回调接口
     */
    public void setOnFinishListener(OnFinishListener onFinishListener) {
        this.onFinishListener = onFinishListener;
    }

    /**
     * On a hit it returns the cached entry. On a miss with a user loaded, it asks the server to
     * create the entry, with key as the config name and the name argument as its value, and still
     * returns null. The new entry appears in confs only after a later loadConfs response.
     */
    public Confs getConfs(String key, String name) {
        if (confs.containsKey(key))
            return confs.get(key);
        else if (user != null)
            setConfs(key, name, "", "1");
        return null;
    }

    public void init() {
        // Starts a fresh counting round, since onFinished compares the counter for exact equality.
        tasks = 0;
        // 新建JsonTask
        JsonTask task = new JsonTask();
        // 设定任务的唯一ID，可用来建立对回调进行识别处理
        task.setUniqueID(2);
        // 设定数据接口地址（相对地址）
        task.setUri("/index/check");
        // 初始化任务管理器
        ExecuteTaskManager.getInstance().init();
        // 传入任务和回调方法
        ExecuteTaskManager.getInstance().getData(task, this);
    }

    /**
     * 获取消息结果
     *
     */
    public void messages() {
        // 新建JsonTask
        JsonTask task = new JsonTask();
        // 设定任务的唯一ID，可用来建立对回调进行识别处理
        task.setUniqueID(66);
        // 设定数据接口地址（相对地址）
        task.setUri("/index/messages");
        // 初始化任务管理器
        ExecuteTaskManager.getInstance().init();
        // 传入任务和回调方法
        ExecuteTaskManager.getInstance().getData(task, this);
    }

    /**
     * 获取配置
     *
     */
    public void version() {
        // 新建JsonTask
        JsonTask task = new JsonTask();
        // 设定任务的唯一ID，可用来建立对回调进行识别处理
        task.setUniqueID(1);
        // 设定数据接口地址（相对地址）
        task.setUri("/topic/custom");
        // 添加HTTP请求参数
        task.setParam("name", "confs");
        // 初始化任务管理器
        ExecuteTaskManager.getInstance().init();
        // 传入任务和回调方法
        ExecuteTaskManager.getInstance().getData(task, this);
    }

    /**
     * 签到
     *
     */
    public void checkin() {
        // 新建JsonTask
        JsonTask task = new JsonTask();
        // 设定任务的唯一ID，可用来建立对回调进行识别处理
        task.setUniqueID(37);
        // 设定数据接口地址（相对地址）
        task.setUri("/user/checkin");
        // 初始化任务管理器
        ExecuteTaskManager.getInstance().init();
        // 传入任务和回调方法
        ExecuteTaskManager.getInstance().getData(task, this);
    }

    /**
     * 获取用户论坛信息
     *
     */
    public void userForum() {
        // 新建JsonTask
        JsonTask task = new JsonTask();
        // 设定任务的唯一ID，可用来建立对回调进行识别处理
        task.setUniqueID(27);
        // 设定数据接口地址（相对地址）
        task.setUri("/user");
        // 添加HTTP请求参数
        task.setParam("action", "info");
        // 初始化任务管理器
        ExecuteTaskManager.getInstance().init();
        // 传入任务和回调方法
        ExecuteTaskManager.getInstance().getData(task, this);
    }

    /**
     * 获取用户配置列表
     */
    public void loadConfs() {
        // 新建JsonTask
        JsonTask task = new JsonTask();
        // 设定任务的唯一ID，可用来建立对回调进行识别处理
        task.setUniqueID(49);
        // 设定数据接口地址（相对地址）
        task.setUri("/user");
        // 添加HTTP请求参数
        task.setParam("action", "confs");
        // 初始化任务管理器
        ExecuteTaskManager.getInstance().init();
        // 传入任务和回调方法
        ExecuteTaskManager.getInstance().getData(task, this);
    }

    /**
     * 设置用户配置
     *
     * @param name   配置名
     * @param value  配置值
     * @param remark 备注
     * @param single 单条配置
     */
    public void setConfs(String name, String value, String remark, String single) {
        // 新建JsonTask
        JsonTask task = new JsonTask();
        // 设定任务的唯一ID，可用来建立对回调进行识别处理
        task.setUniqueID(50);
        // 设定数据接口地址（相对地址）
        task.setUri("/user");
        // 添加HTTP请求参数
        task.setParam("action", "sets");
        task.setParam("name", name);
        task.setParam("value", value);
        task.setParam("remark", remark);
        // getConfs passes "1" here when creating a missing entry.
        task.setParam("single", single);
        // 初始化任务管理器
        ExecuteTaskManager.getInstance().init();
        // 传入任务和回调方法
        ExecuteTaskManager.getInstance().getData(task, this);
    }

    /**
     * 删除设置配置
     *
     * @param name  配置名
     * @param value 配置值
     */
    public void delConfs(String name, String value) {
        // 新建JsonTask
        JsonTask task = new JsonTask();
        // 设定任务的唯一ID，可用来建立对回调进行识别处理
        task.setUniqueID(50);
        // 设定数据接口地址（相对地址）
        task.setUri("/user");
        // 添加HTTP请求参数
        task.setParam("action", "dels");
        // Shares ID 50 with setConfs, and neither has a case in onDataLoaded, so both only produce
        // a generic onSuccess.
        task.setParam("name", name);
        task.setParam("value", value);
        // 初始化任务管理器
        ExecuteTaskManager.getInstance().init();
        // 传入任务和回调方法
        ExecuteTaskManager.getInstance().getData(task, this);
    }

    /**
     * 添加用户图片
     *
     * @param id 图片ID
     */
    public void addImage(String id) {
        // 新建JsonTask
        JsonTask task = new JsonTask();
        // 设定任务的唯一ID，可用来建立对回调进行识别处理
        task.setUniqueID(59);
        // 设定数据接口地址（相对地址）
        task.setUri("/user/images");
        // 添加HTTP请求参数
        task.setParam("action", "add");
        task.setParam("id", id);
        // 初始化任务管理器
        ExecuteTaskManager.getInstance().init();
        // 传入任务和回调方法
        ExecuteTaskManager.getInstance().getData(task, this);
    }


    /**
     * 清除用户数据
     */
    public void logout() {
        // confs, blockUsers and blockThreads are emptied; session keeps its contents.
        user = null;
        // Restores the same default rank as the field initializer.
        forum = new Forum("", "", "", "0");
        checkin = "0";
        confs.clear();
        blockUsers.clear();
        blockThreads.clear();
    }


    @Override
    public void onDataLoaded(ExecuteTask task) {
        // 根据任务状态执行不同方法
        if (task.getStatus() >= 0 && task.getResult() != null) {
            // 根据task的唯一ID识别是哪个任务的回调
            // 获取（转换为需要的对象）task保存的回调结果
            JSONObject json = (JSONObject) task.getResult();
            try {
                if (json.getString("c").equals("1000")) {
                    switch (task.getUniqueID()) {
                        case 1:
                            // Only entries whose key is "android" are read; their "version" and
                            // "download" values are written into Constants.
                            JSONArray array1 = json.getJSONArray("data");
                            for (int i = 0; i < array1.length(); i++) {
                                JSONObject obj1 = array1.getJSONObject(i);
                                if (obj1.getString("key").equals("android")) {
                                    if (obj1.getString("name").equals("version")) {
                                        Constants.UPDATE_VERSION = obj1.getString("value");
                                    }
                                    if (obj1.getString("name").equals("download")) {
                                        Constants.UPDATE_URL = obj1.getString("value");
                                    }
                                }
                            }
                            tasks++;
                            break;
                        case 2:
                            // The session is replaced only when the response carries a non-empty
                            // "u".
                            if (!json.getString("u").equals(""))
                                session = json.getString("u");
                            JSONObject data = json.getJSONObject("data");
                            if (!data.isNull("user")) {
                                JSONObject user = data.getJSONObject("user");
                                this.user = new User(user.getString("user_id"), user.getString("nickname"), user.getString("avatar_url"), user.getString("gender"), user.getString("intro"), user.getString("nick_alter"), user.getString("block_time"), user.getString("messages"));
                                // These three requests run only with a user present, and each of
                                // their responses adds one to the counter.
                                checkin();
                                userForum();
                                loadConfs();
                            } else
                                // 未登录时不会请求签到、论坛信息和配置，直接计入
                                tasks += 3;
                            // Requested in both branches; the increment below counts the check
                            // response itself. Logged in: check, version, 27, 37 and 49 make 5.
                            // Logged out: 3 + 1 + version make 5.
                            version();
                            tasks++;
                            break;
                        case 27:
                            JSONObject fData = json.getJSONObject("data");
                            Object forum = fData.get("forum");
                            // When "forum" is not an object, the previous rank is kept.
                            if (forum instanceof JSONObject) {
                                JSONObject obj = (JSONObject) forum;
                                this.forum = new Forum(obj.getString("level"), obj.getString("level_title"), obj.getString("rmexp"), obj.getString("role"));
                            }
                            tasks++;
                            break;
                        case 37:
                            checkin = json.getJSONObject("data").getString("checkin_nums");
                            tasks++;
                            break;
                        case 49:
                            // Entries are routed by config_name. block_user and block_thread go
                            // into the maps keyed by value. The switch names set Constants flags
                            // that are true only for "1". bell_track has "and" replaced by "&".
                            // Every other name goes into confs, where a repeated name overwrites.
                            // The maps are not cleared first, so earlier entries remain until
                            // logout.
                            JSONArray confsList = json.getJSONArray("data");
                            for (int i = 0; i < confsList.length(); i++) {
                                JSONObject objC = confsList.getJSONObject(i);
                                String name = objC.getString("config_name");
                                Confs conf = new Confs(name, objC.getString("config_value"), objC.getString("config_remark"));
                                if (name.equals("block_user"))
                                    blockUsers.put(conf.value, conf);
                                else if (name.equals("block_thread"))
                                    blockThreads.put(conf.value, conf);
                                else if (name.equals("no_picture"))
                                    Constants.noPicture = conf.value.equals("1");
                                else if (name.equals("night_mode"))
                                    Constants.nightMode = conf.value.equals("1");
                                else if (name.equals("status_bar"))
                                    Constants.statusBar = conf.value.equals("1");
                                else if (name.equals("ring_bell"))
                                    Constants.ringBell = conf.value.equals("1");
                                else if (name.equals("bell_track"))
                                    Constants.bellTrack = conf.value.replace("and", "&");
                                else if (name.equals("audio_mic"))
                                    Constants.enableRecord = conf.value.equals("1");
                                else
                                    confs.put(name, conf);
                            }
                            tasks++;
                            break;
                        case 66:
                            JSONObject data1 = json.getJSONObject("data");
                            // A non-numeric value throws and is reported through onFailed; this
                            // response does not touch the counter.
                            messges = Integer.parseInt(data1.getString("messages"));
                            break;
                    }
                    if (onFinishListener != null) {
                        onFinishListener.onSuccess(task.getUniqueID());
                        // Exact equality, then the counter is reset and the listener dropped, so
                        // later responses in the same session do not fire onFinished again.
                        if (tasks == TOTAL_TASKS) {
                            onFinishListener.onFinished();
                            tasks = 0;
                            onFinishListener = null;
                        }
                    }
                } else {
                    // A failed response does not raise the counter, so onFinished does not fire
                    // for that round while the listener stays set.
                    if (onFinishListener != null)
                        onFinishListener.onFailed(task.getUniqueID(), json.getString("c"), json.getString("m"));
                }
            } catch (Exception e) {
                // Parsing errors are reported with the task's ID and an empty code and message,
                // unlike DataUser, which passes the exception message.
                if (onFinishListener != null)
                    onFinishListener.onFailed(task.getUniqueID(), "", "");
            }
        } else {
            // 失败，处理错误
            if (onFinishListener != null)
                onFinishListener.onFailed(0, "", "");
        }
    }
}
