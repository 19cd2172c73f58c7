/*
 * Loads and sends chat messages with one friend through JsonTask and UploadTask requests on the
 * shared ExecuteTaskManager, with every reply handled by onDataLoaded according to its task ID: 39
 * for message pages, 41 for the friend check and 40 for a submitted message. Each attached image
 * on a message page becomes its own Message. The page is then reversed and either appended to
 * messageList or inserted at its front for older history. startTime and endTime are shared between
 * the request methods and the callback: endTime holds the smallest unix_time seen and bounds later
 * page requests, while loadMore sends startTime and then moves it to the current time. tasks grows
 * with every successful reply, and onFinished fires when it first equals TOTAL_TASKS.
 */
package com.cyririo.fgo.fgowiki;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataMessage implements ExecuteTaskManager.GetExcuteTaskCallback{
    public String chatId;
    public String userId;
    /**
     * Unix time in seconds, as a string, set by refreshData and loadMore. While it is null,
     * loadData asks for cached data.
     */
    public String startTime;
    /**
     * Holds the smallest unix_time found in any message page. Once set, loadData sends it as
     * "end".
     */
    public String endTime;
    public int pn = 1;
    public int ps = 15;
    public boolean isPrivate = false;
    public boolean loaded = false;

    /**
     * When true, a message page is appended to messageList. When false, the page is inserted at
     * the front and advances pn, or sets status 2 if it was empty.
     */
    public boolean insertAfter = true;

    /**
     * Makes the next message page clear messageList first. It resets once that page has been
     * handled.
     */
    private boolean onRefresh = false;

    public List<Message> messageList = new ArrayList<>();

    private OnFinishListener onFinishListener;
    private int status = 0;

    private int tasks = 0;
    /**
     * Every successful reply of any ID increments tasks, so with a total of 1, onFinished fires on
     * the first success only. After init, whichever of the check and the first page succeeds first
     * triggers it.
     */
    private final int TOTAL_TASKS = 1;

    public String messageId;

    public interface OnFinishListener{
        void onSuccess(int tag, int status);
        void onFailed(int status, String c, String msg);
        void onFinished();
    }

    public void setOnFinishListener(OnFinishListener onFinishListener){
        this.onFinishListener = onFinishListener;
    }

    /**
     * loadData reads chatId when it is called, so it sees a chat ID from the check reply only if
     * that reply has already been handled.
     */
    public void init(){

        doCheck();
        loadData();
    }

    /**
     * The reply, handled under ID 41, may set chatId and mark the chat private.
     */
    public void doCheck(){
        JsonTask task = new JsonTask();
        task.setUniqueID(41);
        task.setUri("/user/friend");
        task.setParam("action", "check");
        task.setParam("friend", userId);
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(task, this);
    }

    public void loadData(){
        JsonTask task = new JsonTask();
        task.setUniqueID(39);
        task.setUri("/user/friend");
        task.setParam("ps", ""+ps);
        task.setParam("pn", ""+pn);
        task.setParam("chat", chatId);
        task.setParam("friend", userId);
        task.setParam("action", "chat");
        // end is sent once a page has set endTime, and cache is requested only while startTime is
        // still unset.
        if (endTime != null) task.setParam("end", endTime);
        if (startTime == null) task.setParam("cache", "1");
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(task, this);
    }

    /**
     * Requests up to 999 messages on page one, starting from startTime, and handles them like any
     * other page with ID 39.
     */
    public void loadMore(){
        JsonTask task = new JsonTask();
        task.setUniqueID(39);
        task.setUri("/user/friend");
        task.setParam("ps", "999");
        task.setParam("pn", "1");
        task.setParam("chat", chatId);
        task.setParam("friend", userId);
        task.setParam("action", "chat");
        task.setParam("start", startTime);
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(task, this);
        // Set after the task has been built, so this request carries the previous startTime and
        // the next loadMore starts from now.
        startTime = String.valueOf(System.currentTimeMillis()/1000);
    }

    /**
     * Resets paging to page one, stamps startTime and sets onRefresh so the reply replaces
     * messageList. It sends refresh and no end value.
     */
    public void refreshData(){
        pn = 1;
        startTime = String.valueOf(System.currentTimeMillis()/1000);
        onRefresh = true;
        JsonTask task = new JsonTask();
        task.setUniqueID(39);
        task.setUri("/user/friend");
        task.setParam("ps", ""+ps);
        task.setParam("pn", ""+pn);
        task.setParam("chat", chatId);
        task.setParam("friend", userId);
        task.setParam("action", "chat");
        task.setParam("refresh", "1");
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(task, this);

    }

    /**
     * The reply, handled under ID 40, stores the new message's id in messageId and sets chatId
     * when the reply carries a non-null chat.
     */
    public void messageSubmit(String content, String images){
        JsonTask task = new JsonTask();
        task.setUniqueID(40);
        task.setUri("/user/friend");
        task.setParam("action", "submit");
        task.setParam("content", content);
        task.setParam("chat", chatId);
        task.setParam("friend", userId);
        task.setParam("images", images);
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(task, this);
    }

    /**
     * The photo and audio uploads differ only in their ID (22 or 67) and the "a" parameter. Their
     * replies reach the default branch but still count toward tasks and are passed to onSuccess.
     */
    public void uploadPhoto(String userId, String filename, String slot){
        UploadTask task = new UploadTask();
        task.setUniqueID(22);
        task.setFilename(filename);
        task.setParam("id", userId);
        task.setParam("a", "bases");
        task.setParam("b", "chat");
        task.setParam("from", "app");
        task.setParam("slot", slot);
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(task, this);
    }

    public void uploadAudio(String userId, String filename, String slot){
        UploadTask task = new UploadTask();
        task.setUniqueID(67);
        task.setFilename(filename);
        task.setParam("id", userId);
        task.setParam("a", "attach");
        task.setParam("b", "chat");
        task.setParam("from", "app");
        task.setParam("slot", slot);
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(task, this);
    }

    @Override
    public void onDataLoaded(ExecuteTask task) {
        // Failures without a result are reported with tag 0, whichever request was sent.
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
                case 39:
                    if (onRefresh) messageList.clear();
                    JSONArray list = ((JSONObject) task.getResult()).getJSONArray("list");
                    // Counts every Message built from the page, image entries included. For
                    // example, one entry with two images gives 3.
                    int readLength = 0;
                    List<Message> tempList = new ArrayList<>();
                    for (int i=0;i<list.length();i++){
                        JSONObject jsonObject = list.getJSONObject(i);
                        // Each image becomes a separate Message with empty content and that
                        // image's medium and large URLs, built before the entry's text message.
                        JSONArray imgList = jsonObject.getJSONArray("imgs");
                        for (int ii=0; ii< imgList.length(); ii++){
                            JSONObject imgObject = imgList.getJSONObject(ii);
                            Message message = new Message(
                                    jsonObject.getString("user_id"),
                                    jsonObject.getString("nickname"),
                                    jsonObject.getString("avatar"),
                                    "",
                                    jsonObject.getString("item_data"),
                                    jsonObject.getString("add_time"),
                                    jsonObject.getString("unix_time"),
                                    jsonObject.getString("classes"),
                                    jsonObject.getString("attachment")
                            );
                            message.setIsMe(UserInfo.shared().user.userId);
                            message.imaUrl = imgObject.getString("medium");
                            message.imoUrl = imgObject.getString("large");
                            // Adds a random offset of 1 to 1000 to each image message's unixTime,
                            // since the random value in [1, 1001) is truncated to an int.
                            message.unixTime += (int)(Math.random()*1000+1);
                            tempList.add(message);
                            readLength++;
                        }
                        Message message = new Message(
                                jsonObject.getString("user_id"),
                                jsonObject.getString("nickname"),
                                jsonObject.getString("avatar"),
                                jsonObject.getString("content"),
                                jsonObject.getString("item_data"),
                                jsonObject.getString("add_time"),
                                jsonObject.getString("unix_time"),
                                jsonObject.getString("classes"),
                                jsonObject.getString("attachment")
                        );
                        message.setIsMe(UserInfo.shared().user.userId);
                        // A unix_time that is not an integer string throws here, and the catch
                        // reports it through onFailed.
                        int unixTime = Integer.parseInt(jsonObject.getString("unix_time"));
                        // Keeps endTime at the minimum seen. For example, entries with unix_time
                        // 1700 and then 1650, starting from a null endTime, leave it at 1650.
                        if (endTime == null || (Integer.parseInt(endTime)) > unixTime) {
                            endTime = jsonObject.getString("unix_time");
                        }
                        readLength++;
                        tempList.add(message);
                    }

                    // Reversing the whole page flips the order of the entries and puts each
                    // entry's text message ahead of its images.
                    Collections.reverse(tempList);
                    if (insertAfter) messageList.addAll(tempList);
                    else{
                        messageList.addAll(0, tempList);
                        if (readLength > 0) pn++;
                        else status = 2;
                    }
                    if (onRefresh) onRefresh = false;
                    break;
                case 41:
                    JSONObject data = ((JSONObject) task.getResult()).getJSONObject("data");
                    String cid = data.getString("chat");
                    // A chat value of "0" leaves the current chatId unchanged.
                    if (!cid.equals("0")){
                        chatId = cid;
                    }
                    // Any value other than "0" sets isPrivate, and nothing in this class resets it
                    // to false.
                    if (!data.getString("private").equals("0")) isPrivate = true;
                    break;
                case 40:
                    JSONObject data2 = ((JSONObject) task.getResult()).getJSONObject("data");
                    // When chat is absent or JSON null, the existing chatId is kept.
                    if (!data2.isNull("chat")){
                        chatId = data2.getString("chat");
                    }
                    messageId = data2.getString("id");
                    break;
                default:
                    break;
            }

            // Counted for every ID, including uploads and the default branch.
            tasks++;
            if (onFinishListener!=null) {
                onFinishListener.onSuccess(task.getUniqueID(), status);
                if (tasks == TOTAL_TASKS){
                    loaded = true;
                    onFinishListener.onFinished();
                }
            }

        } catch (Exception e){
            if (onFinishListener!=null) onFinishListener.onFailed(task.getUniqueID(), "", e.getMessage());
        }
    }
}
