/*
 * Sends account requests to the server: verification code, login, registration, logout, avatar
 * upload, profile and password changes, and feedback. Each request is a task run by the
 * ExecuteTaskManager singleton with this object as callback. onDataLoaded dispatches on the unique
 * ID, updates the shared UserInfo for login, register, profile, avatar and logout, and then
 * notifies the listener. An avatar upload chains a profile update that carries the new avatar id
 * and URL.
 */
package com.cyririo.fgo.fgowiki;

import org.json.JSONObject;

public class DataUser implements ExecuteTaskManager.GetExcuteTaskCallback {

    private OnFinishListener onFinishListener;

    private boolean loaded = false;
    /**
     * status is passed to every onSuccess and changes only for the profile update with ID 44;
     * tasks counts successful replies.
     */
    private int status = 0, tasks = 0;
    private final int TOTAL_TASKS = 1;

    /**
     * Result codes for the nickname-aware profile update.
     */
    public final int INFO_STATUS_SUCCESS = 9;
    public final int INFO_STATUS_FAIL = 10;


    public void setOnFinishListener(OnFinishListener listener){
        this.onFinishListener = listener;
    }

    /**
     * ID 28 has no case in the handler, so success only reaches onSuccess.
     */
    public void code(String loginName, String type){
        JsonTask jsonTask = new JsonTask();
        jsonTask.setUniqueID(28);
        jsonTask.setUri("/auth/code");
        jsonTask.setParam("username", loginName);
        jsonTask.setParam("type", type);
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(jsonTask, this);
    }

    /**
     * Shares ID 25 with umoLogin, so both logins get the same success handling.
     */
    public void locLogin(String loginName, String pwd, String code){
        JsonTask jsonTask = new JsonTask();
        jsonTask.setUniqueID(25);
        jsonTask.setUri("/auth/login");
        jsonTask.setParam("loginname",loginName);
        jsonTask.setParam("password",pwd);
        jsonTask.setParam("logincode", code);
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(jsonTask, this);
    }

    public void umoLogin(String username, String pwd){
        JsonTask jsonTask = new JsonTask();
        jsonTask.setUniqueID(25);
        jsonTask.setUri("/auth/umologin");
        jsonTask.setParam("username", username);
        jsonTask.setParam("password", pwd);
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(jsonTask, this);
    }

    public void logout(){
        JsonTask jsonTask = new JsonTask();
        jsonTask.setUniqueID(26);
        jsonTask.setUri("/auth/logout");
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(jsonTask, this);
    }

    /**
     * Reads the logged-in user's id, so a user must be present before calling.
     */
    public void uploadPhoto(String imgData) {
        JsonTask jsonTask = new JsonTask();
        jsonTask.setUri("/index/upload");
        jsonTask.setUniqueID(22);
        jsonTask.setParam("vid", UserInfo.shared().user.userId);
        jsonTask.setParam("classes", "avatar");
        jsonTask.setParam("imgdata", imgData);
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(jsonTask, this);
    }

    public void register(String name, String pass, String code){
        JsonTask jsonTask = new JsonTask();
        jsonTask.setUniqueID(29);
        jsonTask.setUri("/auth/register");
        jsonTask.setParam("loginname", name);
        jsonTask.setParam("password", pass);
        jsonTask.setParam("regcode", code);
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(jsonTask, this);
    }

    /**
     * The status argument becomes the task's unique ID, so the reply is handled as a profile
     * update (ID 44) only when 44 is passed; 43 from the avatar chain has no case. Empty fields
     * are left out of the request, and null fields throw.
     */
    public void updateProfile(String nickname, String job, String sex, String photoId, String photoUrl, int status) {
        JsonTask jsonTask = new JsonTask();
        jsonTask.setUri("/user/profile");
        jsonTask.setUniqueID(status);
        if (!nickname.isEmpty()) jsonTask.setParam("nickname",nickname);
        if (!job.isEmpty()) jsonTask.setParam("intro", job);
        if (!sex.isEmpty()) jsonTask.setParam("sex", sex);
        if (!photoId.isEmpty()) jsonTask.setParam("avatarid", photoId);
        if (!photoUrl.isEmpty()) jsonTask.setParam("avatarurl", photoUrl);
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(jsonTask, this);
    }

    public void updatePassword(String newPwd) {
        JsonTask jsonTask = new JsonTask();
        jsonTask.setUri("/user/resetpwd");
        jsonTask.setUniqueID(45);
        jsonTask.setParam("newpass", newPwd);
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(jsonTask, this);
    }

    public void feedback(String content) {
        JsonTask jsonTask = new JsonTask();
        jsonTask.setUri("/index/feedback");
        jsonTask.setUniqueID(46);
        jsonTask.setParam("content",content);
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(jsonTask, this);
    }

    @Override
    public void onDataLoaded(ExecuteTask executeTask) {
        if (executeTask.getStatus() >= 0 && executeTask.getResult() != null) {
            JSONObject ret = (JSONObject) executeTask.getResult();

            try {
                // "1000" is the success code; any other code is passed to onFailed with the server
                // message.
                if (ret.getString("c").equals("1000")) {

                    switch (executeTask.getUniqueID()) {


                        case 25: // login
                            // Login and register both re-initialise the shared UserInfo before the
                            // listener is told of success.
                            UserInfo.shared().init();
                            break;

                        case 29: // register
                            UserInfo.shared().init();
                            break;

                        case 44: // profile update
                            // While a nickname change is pending, the server's m carries the new
                            // nickname. An empty m gives INFO_STATUS_FAIL; a non-empty m is stored
                            // as the nickname, clears nickAlter and gives INFO_STATUS_SUCCESS.
                            if (UserInfo.shared().user.nickAlter && ret.getString("m").isEmpty()) status = INFO_STATUS_FAIL;
                            else if (UserInfo.shared().user.nickAlter) {
                                UserInfo.shared().user.nickname = ret.getString("m");
                                UserInfo.shared().user.nickAlter = false;
                                status = INFO_STATUS_SUCCESS;
                            } else status = INFO_STATUS_SUCCESS;
                            break;

                        case 22: // avatar upload
                            JSONObject object = ret.getJSONObject("data");
                            String id = object.getString("id");
                            String avatar = object.getString("url");
                            // Sends the uploaded id and url as avatar fields under ID 43; that
                            // reply reaches onSuccess(43, ...) separately.
                            updateProfile("","","",id,avatar,43);
                            // The local avatar URL is updated right away, without waiting for the
                            // profile update's reply.
                            UserInfo.shared().user.avatarUrl = avatar;
                            break;

                        case 26: // logout
                            UserInfo.shared().logout();
                            break;

                    }

                    if (onFinishListener != null) {
                        onFinishListener.onSuccess(executeTask.getUniqueID(), status);
                        // Pre-increment against TOTAL_TASKS of 1, so onFinished fires only on the
                        // first successful reply of this object.
                        if (++tasks == TOTAL_TASKS) {
                            loaded = true;
                            onFinishListener.onFinished();
                        }
                    }
                } else {
                    if (onFinishListener != null)
                        onFinishListener.onFailed(executeTask.getUniqueID(),ret.getString("c"),ret.getString("m"));
                }
            } catch (Exception e) {
                if (onFinishListener != null) onFinishListener.onFailed(executeTask.getUniqueID(),"", e.getMessage());
            }
        } else {
            // A negative task status or null result is reported with ID 0 and empty code and
            // message.
            if (onFinishListener != null) onFinishListener.onFailed(0,"", "");
        }
    }


    public interface OnFinishListener {
        void onSuccess(int uniqueID, int status);
        void onFailed(int uniqueID, String code, String msg);
        void onFinished();
    }

}
