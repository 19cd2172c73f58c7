/*
 * Loads one comment and its replies, posts new replies, and sends report and delete requests, all
 * through JsonTask and UploadTask on the shared ExecuteTaskManager, with onDataLoaded dispatching
 * on the task ID. Loading is chained: init fetches the comment detail (ID 20), and that reply
 * stores comment and then requests the first page of replies (ID 21). Page one places the stored
 * comment at the head of commentList ahead of the replies. A successful submit (ID 19) clears the
 * mention fields, resets to page one and reloads the replies. tasks counts the detail and each
 * reply page, and onFinished fires when the count reaches TOTAL_TASKS.
 */
package com.cyririo.fgo.fgowiki;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataReply implements ExecuteTaskManager.GetExcuteTaskCallback{
    public int ps = 10;
    public int pn = 1;
    public String itemClass, itemId;
    public String commentId;
    /**
     * lzId is compared with each comment's user_id to call setLz. atId and atName are sent with a
     * submit only when both are set, and all three mention fields are cleared after a successful
     * submit.
     */
    public String lzId, atId, atName, atDetect;
    /**
     * Must be assigned a list before the reply to loadBms is handled. Otherwise the add in that
     * branch throws, and the catch reports onFailed.
     */
    public List<Bms> bms;
    public List<Comment> commentList = new ArrayList<>();
    private boolean loaded = false;
    private OnFinishListener onFinishListener;
    public String replyId;
    /**
     * Becomes 2 when a reply page returns fewer than ps items. Nothing in this class sets it back
     * to 0.
     */
    private int status = 0;
    private int tasks = 0;
    public Comment comment;
    private final int TOTAL_TASKS = 2;

    public void setOnFinishListener(OnFinishListener onFinishListener){
        this.onFinishListener = onFinishListener;
    }

    public interface OnFinishListener{
        void onSuccess(int tag, int status);
        void onFailed(int status, String c, String msg);
        void onFinished();
    }

    /**
     * Only the detail is requested here. The first reply page is requested from the detail's
     * reply, so comment is already set when page one inserts it.
     */
    public void init(){
        loadComment();
    }

    public void loadBms(){
        JsonTask task = new JsonTask();
        task.setUniqueID(17);
        task.setUri("/topic/forum");
        task.setParam("action", "bms");
        task.setParam("cache", "1");
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(task, this);
    }

    public void loadComment(){
        JsonTask task = new JsonTask();
        task.setUniqueID(20);
        task.setUri("/topic/comment");
        task.setParam("action", "detail");
        task.setParam("id", commentId);
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(task, this);
    }

    /**
     * Sends the current pn. This class never increments pn, so the caller must advance it for
     * later pages.
     */
    public void loadData(){
        JsonTask task = new JsonTask();
        task.setUniqueID(21);
        task.setUri("/topic/comment");
        task.setParam("action", "replies");
        task.setParam("id", commentId);
        task.setParam("ps", ""+ps);
        task.setParam("pn", ""+pn);
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(task, this);
    }

    public void uploadAudio(String userId, String filename, String slot){
        UploadTask task = new UploadTask();
        task.setUniqueID(67);
        task.setFilename(filename);
        task.setParam("id", userId);
        task.setParam("a", "attach");
        task.setParam("b", "comment");
        task.setParam("from", "app");
        task.setParam("slot", slot);
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(task, this);
    }

    /**
     * commentId is sent as pid, and itemId and itemClass identify the item. The reply is handled
     * under ID 19.
     */
    public void commentSubmit(String content, String bmChannel){
        JsonTask task = new JsonTask();
        task.setUniqueID(19);
        task.setUri("/topic/comment");
        task.setParam("action", "submit");
        task.setParam("classes", itemClass);
        task.setParam("bms", bmChannel);
        task.setParam("id", itemId);
        task.setParam("pid", commentId);
        // The mention is attached only when both the ID and the name are present.
        if (atId!=null && atName!=null) {
            task.setParam("atid", atId);
            task.setParam("atname", atName);
        }
        task.setParam("content", content);
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(task, this);
    }

    public void actionReport(String id, String classes){
        JsonTask task = new JsonTask();
        task.setUri("/topic/report");
        task.setUniqueID(24);
        task.setParam("id", id);
        task.setParam("classes", classes);
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(task, this);
    }

    /**
     * "lz" sends the delete as ID 47 to the topic comment endpoint, and "bms" sends it as ID 1015
     * to the admin endpoint. Any other type sends a task with only the comment parameter, with no
     * URI or ID set here.
     */
    public void commentDelete(String id, String type){
        JsonTask task = new JsonTask();
        if (type.equals("lz")){
            task.setUniqueID(47);
            task.setUri("/topic/comment");
            task.setParam("action", "delete");
        }
        if (type.equals("bms")){
            task.setUniqueID(1015);
            task.setUri("/admin/thread");
            task.setParam("action", "comment");
        }
        task.setParam("comment", id);
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(task, this);
    }


    @Override
    public void onDataLoaded(ExecuteTask task) {
        // Failures without a result are reported with tag 0.
        if (task.getStatus() < 0 || task.getResult() == null){
            if (onFinishListener!=null) onFinishListener.onFailed(0, "", "");
            return;
        }

        JSONObject json = (JSONObject) task.getResult();

        try{
            if (!json.getString("c").equals("1000")){
                if (onFinishListener!=null) onFinishListener.onFailed(task.getUniqueID(), json.getString("c"), json.getString("m"));
                return;
            }

            switch (task.getUniqueID()){
                case 17:
                    JSONArray mal = ((JSONObject) task.getResult()).getJSONArray("data");
                    for (int i=0; i<mal.length();i++){
                        JSONObject jsonObject = mal.getJSONObject(i);
                        Bms bms = new Bms(
                                jsonObject.getString("id"),
                                jsonObject.getString("name"));
                        this.bms.add(bms);
                    }
                    break;
                case 20:
                    JSONObject jsonComment = ((JSONObject) task.getResult()).getJSONObject("data");
                    // Only the main comment receives its images array. Replies are built with
                    // null.
                    JSONArray imgs = jsonComment.getJSONArray("imgs");
                    comment = new Comment(
                            jsonComment.getString("id"),
                            jsonComment.getString("user_id"),
                            jsonComment.getString("nickname"),
                            jsonComment.getString("add_time"),
                            jsonComment.getString("avatar"),
                            jsonComment.getString("content"),
                            jsonComment.getString("at_id"),
                            jsonComment.getString("at_name"),
                            jsonComment.getString("floor_id"),
                            jsonComment.getString("item_id"),
                            jsonComment.getString("item_class"),
                            jsonComment.getString("up_nums"),
                            "",
                            "",
                            jsonComment.getString("attachment"),
                            "",
                            imgs);
                    if (jsonComment.getString("user_id").equals(lzId)) comment.setLz();
                    // The reply page is requested only after comment has been built, so page one
                    // can place it first.
                    loadData();
                    tasks++;
                    break;
                case 21:
                    // Page one rebuilds the list with the stored comment first. For example, a
                    // detail followed by three replies leaves four entries.
                    if (pn == 1){
                        commentList.clear();
                        commentList.add(comment);
                    }
                    JSONArray list = ((JSONObject) task.getResult()).getJSONArray("list");
                    for (int i=0;i<list.length();i++){
                        JSONObject jsonObject = list.getJSONObject(i);
                        Comment cm = new Comment(
                                jsonObject.getString("id"),
                                jsonObject.getString("user_id"),
                                jsonObject.getString("nickname"),
                                jsonObject.getString("add_time"),
                                jsonObject.getString("avatar"),
                                jsonObject.getString("content"),
                                jsonObject.getString("at_id"),
                                jsonObject.getString("at_name"),
                                jsonObject.getString("floor_id"),
                                jsonObject.getString("item_id"),
                                jsonObject.getString("item_class"),
                                jsonObject.getString("up_nums"),
                                "",
                                "",
                                jsonObject.getString("attachment"),
                                "",
                                null);
                        if (jsonObject.getString("user_id").equals(lzId)) cm.setLz();
                        cm.setSubNums(0);
                        // Replies from blocked users are skipped, but the status check below uses
                        // the raw list length. For example, with ps 10, ten returned replies of
                        // which one is blocked add nine entries and leave status unchanged.
                        if (!UserInfo.shared().blockUsers.containsKey(cm.getUserId())){
                            commentList.add(cm);
                        }
                    }
                    if (list.length() < ps){
                        status = 2;
                    }
                    // The first reply page after the detail brings tasks to 2. Later pages push it
                    // past TOTAL_TASKS and do not fire onFinished again.
                    tasks++;
                    break;
                case 19:
                    atName  = null;
                    atId  = null;
                    atDetect  = null;
                    JSONObject data = ((JSONObject) task.getResult()).getJSONObject("data");
                    replyId = data.getString("id");
                    // The list is cleared and page one reloaded. onSuccess for ID 19 is called
                    // below before that reload's reply arrives.
                    pn = 1;
                    commentList.clear();
                    loadData();
                    break;
                default:
                    break;
            }

            if (onFinishListener!=null) {
                onFinishListener.onSuccess(task.getUniqueID(), status);
                // Equality means onFinished fires once, on the reply that brings the count to 2.
                if (tasks == TOTAL_TASKS){
                    loaded = true;
                    onFinishListener.onFinished();
                }
            }

        } catch (Exception e){
            if (onFinishListener!=null) onFinishListener.onFailed(task.getUniqueID(), "", e.getMessage());
        }
    }

    /**
     * Holds one id and name pair parsed from the "data" array of the forum request with ID 17.
     */
    class Bms{
        public String id;
        public String name;

        public Bms(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }
}
