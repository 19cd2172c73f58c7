/*
 * Sends the user-account requests (verification code, local and forum login, logout, avatar
 * upload, registration, profile update, password reset, feedback) as JsonTask objects through the
 * ExecuteTaskManager singleton, passing this object as the callback for every one. Each request
 * carries a unique ID, and onDataLoaded switches on that ID when the response arrives, treating a
 * "c" field of "1000" as success. A successful login or registration first reloads UserInfo
 * through its init before reporting. An avatar upload chains into a profile update. Results reach
 * the caller only through OnFinishListener, which has to be set before a request is issued for its
 * outcome to be seen.
 */
package com.cyririo.fgo.fgowiki.data;

import com.cyririo.fgo.fgowiki.http.ExecuteTask;
import com.cyririo.fgo.fgowiki.http.ExecuteTaskManager;
import com.cyririo.fgo.fgowiki.http.JsonTask;

import org.json.JSONObject;

/**
 * 用户数据
 *
 */
public class DataUser implements ExecuteTaskManager.GetExcuteTaskCallback {

    /**
     * Set to true once the success counter reaches TOTAL_TASKS; nothing here sets it back to
     * false.
     */
    private boolean loaded = false;
    /**
     * Value handed to onSuccess for every ID, but only the ID 44 branch assigns it, so other IDs
     * report 0 or whatever the last 44 response left.
     */
    private int status = 0;
    /**
     * Counts successful responses across all requests of this instance and is never reset, so with
     * TOTAL_TASKS at 1 every success from the first onward also triggers onFinished.
     */
    private int tasks = 0;
    private final int TOTAL_TASKS = 1;
    private OnFinishListener onFinishListener;

    /**
     * Status values reported through onSuccess after a profile update tagged 44: 9 when accepted,
     * 10 when a pending nickname change got no name back.
     */
    public final int INFO_STATUS_SUCCESS = 9;
    public final int INFO_STATUS_FAIL = 10;

    public DataUser() {
    }

    /**
     * 数据读取完成
     *
     */
    public interface OnFinishListener {
        void onFinished();

        /**
         * Receives the task's unique ID and the current status field.
         */
        void onSuccess(int uniqueID, int status);

        /**
         * Receives the server's "c" code and "m" message, or an empty code and the exception
         * message when parsing failed, or ID 0 with empty strings when the task itself failed.
         */
        void onFailed(int uniqueID, String code, String message);
    }

    /**
     * 数据读取完成回调
     *
     * @param onFinishListener 回调接口
     */
    public void setOnFinishListener(OnFinishListener onFinishListener) {
        // Only one listener is held; setting another replaces the previous one for all later
        // responses.
        this.onFinishListener = onFinishListener;
    }

    /**
     * 验证码
     *
     * @param username 用户名
     * @param type     验证码类型
     */
    public void code(String username, String type) {
        // 新建JsonTask
        JsonTask task = new JsonTask();
        // 设定任务的唯一ID，可用来建立对回调进行识别处理
        task.setUniqueID(28);
        // 设定数据接口地址（相对地址）
        task.setUri("/auth/code");
        // 添加HTTP请求参数
        task.setParam("username", username);
        task.setParam("type", type);
        // 初始化任务管理器
        ExecuteTaskManager.getInstance().init();
        // 传入任务和回调方法
        ExecuteTaskManager.getInstance().getData(task, this);
    }

    /**
     * 本地登录
     *
     * @param loginName 用户名
     * @param password  密码
     * @param loginCode 登录码
     */
    public void locLogin(String loginName, String password, String loginCode) {
        // 新建JsonTask
        JsonTask task = new JsonTask();
        // 设定任务的唯一ID，可用来建立对回调进行识别处理
        task.setUniqueID(25);
        // 设定数据接口地址（相对地址）
        task.setUri("/auth/login");
        // 添加HTTP请求参数
        task.setParam("loginname", loginName);
        task.setParam("password", password);
        task.setParam("logincode", loginCode);
        // 初始化任务管理器
        ExecuteTaskManager.getInstance().init();
        // 传入任务和回调方法
        ExecuteTaskManager.getInstance().getData(task, this);
    }

    /**
     * 论坛登录
     *
     * @param username 用户名
     * @param password 密码
     */
    public void umoLogin(String username, String password) {
        // 新建JsonTask
        JsonTask task = new JsonTask();
        // 设定任务的唯一ID，可用来建立对回调进行识别处理
        task.setUniqueID(25);
        // 设定数据接口地址（相对地址）
        task.setUri("/auth/umologin");
        // 添加HTTP请求参数
        task.setParam("username", username);
        // Uses the same ID 25 as locLogin, so both logins take the same path in onDataLoaded and
        // the listener cannot tell them apart.
        task.setParam("password", password);
        // 初始化任务管理器
        ExecuteTaskManager.getInstance().init();
        // 传入任务和回调方法
        ExecuteTaskManager.getInstance().getData(task, this);
    }

    /**
     * 注销
     *
     */
    public void logout() {
        // 新建JsonTask
        JsonTask task = new JsonTask();
        // 设定任务的唯一ID，可用来建立对回调进行识别处理
        task.setUniqueID(26);
        // 设定数据接口地址（相对地址）
        task.setUri("/auth/logout");
        // 初始化任务管理器
        ExecuteTaskManager.getInstance().init();
        // 传入任务和回调方法
        ExecuteTaskManager.getInstance().getData(task, this);
    }

    /**
     * 上传图片
     *
     * @param imgData 图片数据
     */
    public void uploadPhoto(String imgData) {
        // 新建JsonTask
        JsonTask task = new JsonTask();
        // 设定数据接口地址（相对地址）
        task.setUri("/index/upload");
        // 设定任务的唯一ID，可用来建立对回调进行识别处理
        task.setUniqueID(22);
        // Dereferences UserInfo.shared().user, so a user must be loaded; user is null after
        // UserInfo.logout and when the check response had no user.
        task.setParam("vid", UserInfo.shared().user.userId);
        task.setParam("classes", "avatar");
        task.setParam("imgdata", imgData);

        // 初始化任务管理器
        ExecuteTaskManager.getInstance().init();
        // 传入任务和回调方法
        ExecuteTaskManager.getInstance().getData(task, this);
    }

    /**
     * 用户注册
     *
     * @param loginName 用户名
     * @param password  密码
     * @param regCode   注册码
     */
    public void register(String loginName, String password, String regCode) {
        // 新建JsonTask
        JsonTask task = new JsonTask();
        // 设定任务的唯一ID，可用来建立对回调进行识别处理
        task.setUniqueID(29);
        // 设定数据接口地址（相对地址）
        task.setUri("/auth/register");
        // 添加HTTP请求参数
        task.setParam("loginname", loginName);
        task.setParam("password", password);
        task.setParam("regcode", regCode);
        // 初始化任务管理器
        ExecuteTaskManager.getInstance().init();
        // 传入任务和回调方法
        ExecuteTaskManager.getInstance().getData(task, this);
    }

    /**
     * 更新用户资料
     *
     * @param nickname  用户昵称
     * @param intro     个人简介
     * @param sex       性别
     * @param avatarId  头像图片ID
     * @param avatarUrl 头像链接
     * @param uniqueId  回调唯一标识
     */
    public void updateProfile(String nickname, String intro, String sex, String avatarId, String avatarUrl, int uniqueId) {
        JsonTask task = new JsonTask();
        task.setUri("/user/profile");
        task.setUniqueID(uniqueId);
        // Each field is sent only when non-empty, so "" leaves that parameter out of the request,
        // while null throws on isEmpty. Example: the upload callback calls
        // updateProfile("","","",id,url,43), which sends only avatarid and avatarurl.
        if (!nickname.isEmpty())
            task.setParam("nickname", nickname);
        if (!intro.isEmpty())
            task.setParam("intro", intro);
        if (!sex.isEmpty())
            task.setParam("sex", sex);
        if (!avatarId.isEmpty())
            task.setParam("avatarid", avatarId);
        if (!avatarUrl.isEmpty())
            task.setParam("avatarurl", avatarUrl);
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(task, this);
    }

    /**
     * 重置密码
     *
     * @param newPass 新密码
     */
    public void updatePassword(String newPass) {
        JsonTask task = new JsonTask();
        task.setUri("/user/resetpwd");
        // ID 45 has no case in onDataLoaded, so a success only goes through the generic onSuccess
        // path.
        task.setUniqueID(45);
        task.setParam("newpass", newPass);
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(task, this);
    }


    /**
     * 提交意见反馈
     *
     * @param content 反馈内容
     */
    public void feedback(String content) {
        JsonTask task = new JsonTask();
        task.setUri("/index/feedback");
        // ID 46 likewise has no case and is reported only through the generic success path.
        task.setUniqueID(46);
        task.setParam("content", content);
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(task, this);
    }

    @Override
    public void onDataLoaded(ExecuteTask task) {
        // 根据任务状态执行不同方法
        if (task.getStatus() >= 0 && task.getResult() != null) {
            // 根据task的唯一ID识别是哪个任务的回调
            // 获取（转换为需要的对象）task保存的回调结果
            JSONObject json = (JSONObject) task.getResult();
            try {
                // Only "1000" in the "c" field counts as success; any other code goes to onFailed
                // with the server's "c" and "m".
                if (json.getString("c").equals("1000")) {
                    switch (task.getUniqueID()) {
                        // The upload response supplies the stored image's id and url. These are
                        // sent on as a profile update tagged 43, and the local avatarUrl is set at
                        // once without waiting for that second response. The upload itself then
                        // reports success, and the 43 response later produces another onSuccess.
                        case 22: {
                            JSONObject data = json.getJSONObject("data");
                            String id = data.getString("id");
                            String url = data.getString("url");
                            updateProfile("","","",id,url,43);
                            UserInfo.shared().user.avatarUrl = url;
                            break;
                        }
                        case 25:case 29:
                            // 登录或注册成功后重新读取用户信息，完成后再回调
                            UserInfo.shared().setOnFinishListener(new UserInfo.OnFinishListener() {
                                @Override
                                public void onFinished() {
                                    if (onFinishListener != null) {
                                        onFinishListener.onSuccess(task.getUniqueID(), status);
                                        // Shares the same counter as the generic success path
                                        // below.
                                        if (++tasks >= TOTAL_TASKS) {
                                            loaded = true;
                                            onFinishListener.onFinished();
                                        }
                                    }
                                }
                                @Override
                                public void onSuccess(int uniqueId) {
                                }

                                @Override
                                public void onFailed(int uniqueId, String code, String message) {
                                }
                            });
                            // Called after the listener is set, so no UserInfo response can arrive
                            // before the listener is in place.
                            UserInfo.shared().init();
                            // Returning skips the generic success block, so this ID is reported
                            // only from UserInfo's onFinished and not twice.
                            return;
                        case 26:
                            // Local user data is cleared only after the server confirms the
                            // logout.
                            UserInfo.shared().logout();
                            break;
                        case 44:
                            // When a nickname change is pending (nickAlter), the new name comes
                            // back in "m". Example: nickAlter true and m "" gives status 10; m
                            // "abc" stores "abc", clears nickAlter and gives 9; nickAlter false
                            // gives 9 whatever m holds.
                            if (UserInfo.shared().user.nickAlter && json.getString("m").isEmpty())
                                status = INFO_STATUS_FAIL;
                            else if (UserInfo.shared().user.nickAlter) {
                                UserInfo.shared().user.nickname = json.getString("m");
                                UserInfo.shared().user.nickAlter = false;
                                status = INFO_STATUS_SUCCESS;
                            } else
                                status = INFO_STATUS_SUCCESS;
                            break;
                    }
                    // Every success except 25 and 29 reaches here, including IDs with no case,
                    // such as 28, 43, 45 and 46.
                    if (onFinishListener != null) {
                        onFinishListener.onSuccess(task.getUniqueID(), status);
                        if (++tasks >= TOTAL_TASKS) {
                            loaded = true;
                            onFinishListener.onFinished();
                        }
                    }
                } else {
                    if (onFinishListener != null)
                        onFinishListener.onFailed(task.getUniqueID(), json.getString("c"), json.getString("m"));
                }
            } catch (Exception e) {
                // Missing JSON keys or a result that is not a JSONObject land here, reported with
                // an empty code and the exception message.
                if (onFinishListener != null)
                    onFinishListener.onFailed(task.getUniqueID(), "", e.getMessage());
            }
        } else {
            // 失败，处理错误
            if (onFinishListener != null)
                onFinishListener.onFailed(0, "", "");
        }
    }
}
