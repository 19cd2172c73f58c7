/*
 * Loads and posts data for a live cast feed through the /topic/cast endpoint: the current caster,
 * the list of users and the messages, plus submitting a message and uploading an image. Each
 * request method builds a JsonTask with its own unique ID and hands it to the shared
 * ExecuteTaskManager with this object as callback. onDataLoaded switches on that ID to parse the
 * JSON reply into the public fields. The caster, users and messages replies each add one to a
 * counter, and the listener's onFinished runs on the reply that brings it to three. The lastIds
 * value from one messages reply is sent as the last parameter of the next loadData call.
 */
package com.cyririo.fgo.fgowiki;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataCast implements ExecuteTaskManager.GetExcuteTaskCallback {
    /**
     * Set from data.id of a successful submit reply; it stays null until such a reply arrives.
     */
    public String recordId;
    /**
     * Largest numeric message id seen so far among non-blocked messages, starting at 0. Kept as an
     * int so ids compare by value: 100 beats 99, which a string comparison would not.
     */
    public int lastId=0;
    /**
     * String form of the id that set lastId, sent as the last parameter by loadData; empty before
     * any message has been read.
     */
    public String lastIds="";
    private boolean loaded = false;
    /**
     * Both flags reset on each messages reply and turn true only when that reply appended entries
     * to their list, so a listener can tell which list grew.
     */
    public boolean oneChanged = false;
    public boolean twoChanged = false;
    private int status;
    /**
     * Counts the caster, users and messages replies that parsed; compared with TOTAL_TASKS after
     * each success reply.
     */
    private int tasks = 0;
    private final int TOTAL_TASKS = 3;
    private OnFinishListener onFinishListener;
    public CastUser caster;
    public List<CastUser> userList = new ArrayList<>();
    /**
     * Messages whose caster_id is "1" go to oneList and all others to twoList. Nothing in this
     * class clears either list; entries are only appended.
     */
    public List<CastMsgs> oneList = new ArrayList<>();
    public List<CastMsgs> twoList = new ArrayList<>();
    public DataCast(){
    }
    public void setOnFinishListener(OnFinishListener onFinishListener){
        this.onFinishListener = onFinishListener;
    }

    /**
     * Sends the three requests whose replies make up the first load; onDataLoaded routes each
     * reply by its unique ID, so nothing here depends on reply order.
     */
    public void init(){
        loadCaster();
        loadUser();
        loadData();
    }

    /**
     * Each request method takes the same steps: set the unique ID that onDataLoaded switches on,
     * set the endpoint and action, call init on the manager, then call getData with this object as
     * callback. Here ID 62 fetches the caster.
     */
    public void loadCaster(){
        JsonTask task = new JsonTask();
        task.setUniqueID(62);
        task.setUri("/topic/cast");
        task.setParam("action","caster");
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(task,this);
    }

    public void loadUser(){
        JsonTask task = new JsonTask();
        task.setUniqueID(60);
        task.setUri("/topic/cast");
        task.setParam("action","users");
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(task,this);
    }

    public void loadData(){
        JsonTask task = new JsonTask();
        task.setUniqueID(61);
        task.setUri("/topic/cast");
        task.setParam("action","msgs");
        // Sends the highest message id seen so far, or the empty string on the first call.
        task.setParam("last",lastIds);
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(task,this);
    }

    /**
     * The reply to ID 63 stores data.id in recordId; caster_id travels as the caster parameter and
     * imgs as images.
     */
    public void submit(String content,String caster_id,String imgs){
        JsonTask task = new JsonTask();
        task.setUniqueID(63);
        task.setUri("/topic/cast");
        task.setParam("action","submit");
        task.setParam("content",content);
        task.setParam("caster",caster_id);
        task.setParam("images",imgs);
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(task,this);
    }

    /**
     * ID 64 has no case in onDataLoaded, so a success reply only produces onSuccess.
     */
    public void begin(){
        JsonTask task = new JsonTask();
        task.setUniqueID(64);
        task.setUri("/topic/cast");
        task.setParam("action","begin");
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(task,this);
    }

    /**
     * Goes to /index/upload rather than the cast endpoint; recordId is sent as vid with classes
     * set to live. Reply ID 22 likewise has no case and only yields onSuccess.
     */
    public void uploadPhoto(String recordId,String imgdata,String slot){
        JsonTask task = new JsonTask();
        task.setUri("/index/upload");
        task.setUniqueID(22);
        task.setParam("vid",recordId);
        task.setParam("classes","live");
        task.setParam("imgdata",imgdata);
        task.setParam("slot",slot);
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(task,this);
    }

    @Override
    public void onDataLoaded(ExecuteTask task) {
        // A negative status or a missing result reports failure with tag 0 and empty strings, so
        // the arguments do not say which request failed.
        if (task.getStatus() < 0 || task.getResult() == null) {
            if (onFinishListener != null) {
                onFinishListener.onFailed( 0, "", "");
            }
            return;
        }
        JSONObject ret = (JSONObject)task.getResult();
        try {
            // Code "1000" marks success. Any other code is forwarded with the reply's m message
            // and the task ID, and no field changes.
            if(!ret.getString("c").equals("1000")){
                if (onFinishListener != null) {
                    onFinishListener.onFailed( task.getUniqueID(), ret.getString("c"), ret.getString("m"));
                }
                return;
            }
            switch (task.getUniqueID()){
                case 62:
                    JSONObject casterObj = ((JSONObject)task.getResult()).getJSONObject("data");
                    // An empty user_id means there is no caster, so caster becomes null instead of
                    // holding a blank user.
                    if(casterObj.getString("user_id").isEmpty()){
                        caster = null;
                    }else{
                        caster = new CastUser(
                                casterObj.getString("user_id"),
                                casterObj.getString("nickname"),
                                casterObj.getString("avatar"),
                                casterObj.getString("intro")
                        );
                    }
                    tasks++;
                    break;
                case 60:
                    // Cleared first so the list holds only this reply's users. Users whose user_id
                    // is a key in UserInfo's blockUsers map are skipped.
                    userList.clear();
                    JSONArray users = ((JSONObject)task.getResult()).getJSONArray("data");
                    for(int ix=0;ix<users.length();ix++){
                        JSONObject user = users.getJSONObject(ix);
                        if (UserInfo.shared().blockUsers.containsKey(user.getString("user_id"))) {

                        } else {
                            userList.add(new CastUser(
                                    user.getString("user_id"),
                                    user.getString("nickname"),
                                    user.getString("avatar"),
                                    user.getString("intro")
                            ));
                        }
                    }
                    tasks++;
                    break;
                case 61:
                    JSONArray list = ((JSONObject)task.getResult()).getJSONArray("data");
                    // Entries collect in temporary lists so oneList and twoList change only after
                    // the whole array parses. An exception partway through leaves them untouched,
                    // and lastId and lastIds untouched as well.
                    int newLastId = lastId;
                    String newLastIds = lastIds;
                    List<CastMsgs> oneTmpList = new ArrayList<>();
                    List<CastMsgs> twoTmpList = new ArrayList<>();
                    for(int ix=0;ix<list.length();ix++){
                        JSONObject content = list.getJSONObject(ix);
                        JSONArray images = content.getJSONArray("imgs");
                        CastMsgs newMsgs = new CastMsgs(
                                content.getString("user_id"),
                                content.getString("nickname"),
                                content.getString("avatar"),
                                content.getString("content"),
                                content.getString("add_time")
                        );
                        if (UserInfo.shared().blockUsers.containsKey(newMsgs.userId)) {

                        } else {
                            // A caster_id of "1" routes the entry to the first list; any other
                            // value goes to the second.
                            if (content.getString("caster_id").equals("1")) {
                                oneTmpList.add(newMsgs);
                            } else {
                                twoTmpList.add(newMsgs);
                            }
                            // Each image becomes its own entry after the text entry. It carries
                            // the poster's id, name, avatar and time, with the image id and its
                            // medium, large and original URLs.
                            for(int jx=0;jx<images.length();jx++){
                                JSONObject img = images.getJSONObject(jx);
                                CastMsgs imgMsg = new CastMsgs(
                                        newMsgs.userId, newMsgs.nickname, newMsgs.avatar, newMsgs.addTime,
                                        img.getString("id"), img.getString("medium"), img.getString("large"),
                                        img.getString("original")
                                );
                                if (content.getString("caster_id").equals("1")) {
                                    oneTmpList.add(imgMsg);
                                } else {
                                    twoTmpList.add(imgMsg);
                                }
                            }
                            // Only non-blocked messages can raise lastId. A non-numeric id throws
                            // NumberFormatException, which the catch below reports through
                            // onFailed.
                            int tmpLast = Integer.parseInt(content.getString("id"));
                            if(tmpLast > newLastId){
                                newLastId = tmpLast;
                                newLastIds = content.getString("id");
                            }
                        }
                    }
                    lastId = newLastId;
                    lastIds = newLastIds;
                    oneChanged = false;
                    twoChanged = false;
                    // Reversing flips the reply's order before appending. For a reply [A with
                    // image a1, B], the temporary list is [A, a1, B], and oneList gains B, a1, A,
                    // so an image now sits before its text.
                    if(!oneTmpList.isEmpty()){
                        Collections.reverse(oneTmpList);
                        oneList.addAll(oneTmpList);
                        oneChanged = true;
                    }
                    if(!twoTmpList.isEmpty()) {
                        Collections.reverse(twoTmpList);
                        twoList.addAll(twoTmpList);
                        twoChanged = true;
                    }
                    tasks++;
                    break;
                case 63:
                    JSONObject recordObj = ((JSONObject)task.getResult()).getJSONObject("data");
                    recordId = recordObj.getString("id");
                    break;
            }
            // Every success reply reaches onSuccess, including those for submit, begin and upload.
            // It passes status, which nothing in this class assigns. The equality test fires
            // onFinished only on the reply that brings tasks to three; later reloads push tasks
            // above three.
            if (onFinishListener != null) {
                onFinishListener.onSuccess( task.getUniqueID(), status);
                if (tasks == TOTAL_TASKS) {
                    loaded = true;
                    onFinishListener.onFinished();
                }
            }
        }catch(Exception e){
            // Missing JSON keys or a bad id land here and are reported with the task ID, an empty
            // code and the exception message.
            if (onFinishListener != null) {
                onFinishListener.onFailed( task.getUniqueID(), "", e.getMessage());
            }
        }
    }

    /**
     * One participant as read from the caster or users reply; every field is a string taken
     * straight from the JSON.
     */
    class CastUser {
        public String userId;
        public String nickname;
        public String avatar;
        public String intro;
        public CastUser(
                String userId, String nickname, String avatar, String intro
        ) {
            this.userId = userId;
            this.nickname = nickname;
            this.avatar = avatar;
            this.intro = intro;
        }
    }


    /**
     * One row in the message feed. The first constructor makes a text entry with the image fields
     * null; the second makes an image entry with content null.
     */
    class CastMsgs {
        public String userId, nickname, avatar;
        public String addTime, content;
        public String imId, imMurl, imLurl, imOurl;
        public CastMsgs(
                String userId, String nickname, String avatar, String content, String addTime
        ) {
            this.userId = userId;
            this.nickname = nickname;
            this.avatar = avatar;
            this.content = content;
            this.addTime = addTime;
        }
        public CastMsgs(
                String userId, String nickname, String avatar,
                String addTime,
                String imId, String imMurl, String imLurl, String imOurl
        ) {
            this.userId = userId;
            this.nickname = nickname;
            this.avatar = avatar;

            this.addTime = addTime;
            this.imId = imId;
            this.imMurl = imMurl;
            this.imLurl = imLurl;
            this.imOurl = imOurl;
        }
    }

    /**
     * onSuccess carries the task's unique ID and status, and onFinished follows once three load
     * replies have counted. onFailed carries the task ID (0 for transport failures), the server
     * code and the message.
     */
    public interface OnFinishListener{
        void onSuccess(int tagId, int status);
        void onFinished();
        void onFailed(int tagId, String code, String msg);
    }
}
