/*
 * Loads one forum thread from the server and sends its actions: commenting, deleting, collecting,
 * pinning, liking, voting, reporting and uploads. Every request is a task passed to the
 * ExecuteTaskManager singleton with this object as its callback. onDataLoaded dispatches on the
 * task's unique ID and parses the JSON into the public fields, then reports to the listener. init
 * starts the moderator and post loads. The post response sets lzId and chains the comment list,
 * and the moderator response chains the friend list. onFinished fires once both the post and the
 * first comment list have arrived. postId must be set before init.
 */
package com.cyririo.fgo.fgowiki;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataThread implements ExecuteTaskManager.GetExcuteTaskCallback {

    /**
     * postId is sent by most requests and must be set first; commentId is filled from the data.id
     * of a successful comment submit (ID 19).
     */
    public String postId, commentId;

    /**
     * pn and ps are the page number and page size for loadData, and ps also decides the last-page
     * status; pc comes from the list response; lastId is the highest floor_id seen so far and only
     * grows; votesTotal comes from votes_nums.
     */
    public int pn = 1, ps = 20, pc = 1, lastId = 0, votesTotal = 0;
    /**
     * tc is copied from each list response; floor is sent by loadData; lastIds holds the highest
     * floor seen plus one, as a string, and is the floor cursor for loadMore.
     */
    public String tc, sort = "asc", lastIds = "", floor = "";
    /**
     * When sLz is true, list requests add lz=lzId; loaded becomes true on the response that
     * completes the initial loads.
     */
    public boolean sLz = false, loaded = false;
    /**
     * Tells the shared comment-list handler (ID 18) whether the reply belongs to loadMore, so that
     * it appends instead of clearing.
     */
    private boolean loadmore = false;

    private OnFinishListener onFinishListener;

    /**
     * status is shared by all responses and passed to every onSuccess, so it keeps its last
     * written value: 0 or 2 from a comment list, or one of the THREAD_ codes; tasks counts post
     * and comment-list responses.
     */
    public int status = 0, tasks = 0;
    public final int TOTAL_TASKS = 2;

    /**
     * These codes are distinct from the 0 and 2 that the comment list writes into status, so a
     * listener can tell a thread state from a page state.
     */
    public final int THREAD_LOCKED = 9;
    public final int THREAD_COLLECTED = 10;
    public final int THREAD_UNCOLLECTED = 11;
    public final int THREAD_TOTOP = 12;
    public final int THREAD_UNTOP = 13;

    public Post post;
    /**
     * bms collects moderators (ID 17), the post author inserted at index 0 (ID 13) and friends (ID
     * 38); these lists and records/votes are appended to without being cleared, so repeated loads
     * add entries again.
     */
    public List<Bms> bms = new ArrayList<Bms>();
    public List<Vote> votes = new ArrayList<Vote>();
    public List<Record> records = new ArrayList<Record>();
    public List<Comment> commentList = new ArrayList<Comment>();
    /**
     * Set from the post's user_id and used to mark author comments and as the lz filter; it is
     * null until the post response arrives.
     */
    public String lzId;


    public void setOnFinishListener(OnFinishListener listener){
        this.onFinishListener = listener;
    }

    /**
     * Both requests are in flight together; the author still ends up at index 0 of bms whichever
     * reply arrives first, because it is inserted at the front.
     */
    public void init(){
        loadBms();
        loadPost();
    }

    public void loadBms(){
        JsonTask jsonTask = new JsonTask();
        jsonTask.setUniqueID(17);
        jsonTask.setUri("/topic/forum");
        jsonTask.setParam("action","bms");
        jsonTask.setParam("cache","1");
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(jsonTask, this);
    }

    /**
     * Does nothing without a logged-in user, so in that case no friend response (ID 38) ever
     * arrives.
     */
    public void loadFriends(){
        if (UserInfo.shared().user == null) return;
        JsonTask jsonTask = new JsonTask();
        jsonTask.setUniqueID(38);
        jsonTask.setUri("/user/friend");
        jsonTask.setParam("ps","50");
        jsonTask.setParam("status","1");
        jsonTask.setParam("cache","1");
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(jsonTask, this);
    }

    /**
     * The reply (ID 13) fills post, records and votes, sets lzId, and then starts loadData.
     */
    public void loadPost(){
        JsonTask jsonTask = new JsonTask();
        jsonTask.setUniqueID(13);
        jsonTask.setUri("/topic/forum");
        jsonTask.setParam("action","post");
        jsonTask.setParam("post",postId);
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(jsonTask, this);
    }

    /**
     * Page-based fetch using pn, ps and floor; with pn 1 the handler replaces commentList, and
     * with a higher pn it appends.
     */
    public void loadData(){
        loadmore = false;
        JsonTask jsonTask = new JsonTask();
        jsonTask.setUniqueID(18);
        jsonTask.setUri("/topic/comment");
        jsonTask.setParam("action","list");
        jsonTask.setParam("classes","post");
        jsonTask.setParam("id",postId);
        jsonTask.setParam("ps",""+ps);
        jsonTask.setParam("pn",""+pn);
        jsonTask.setParam("sort",sort);
        jsonTask.setParam("floor",floor);
        if (sLz) jsonTask.setParam("lz",lzId);
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(jsonTask, this);
    }

    /**
     * Cursor-based fetch that sends lastIds as floor and no page fields; the reply is always
     * appended and then advances lastIds again.
     */
    public void loadMore(){
        loadmore = true;
        JsonTask jsonTask = new JsonTask();
        jsonTask.setUniqueID(18);
        jsonTask.setUri("/topic/comment");
        jsonTask.setParam("action","list");
        jsonTask.setParam("classes","post");
        jsonTask.setParam("id",postId);
        jsonTask.setParam("floor",lastIds);
        jsonTask.setParam("sort",sort);
        if (sLz) jsonTask.setParam("lz",lzId);
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(jsonTask, this);
    }

    /**
     * The reply (ID 1001) sets status to THREAD_TOTOP or THREAD_UNTOP from data.code.
     */
    public void threadTop(){
        JsonTask jsonTask = new JsonTask();
        jsonTask.setUniqueID(1001);
        jsonTask.setUri("/admin/thread");
        jsonTask.setParam("action","top");
        jsonTask.setParam("post",postId);
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(jsonTask, this);
    }

    /**
     * Uses its own postId parameter, not the field; the reply (ID 1000) has no case of its own and
     * only reaches onSuccess.
     */
    public void threadDelete(String postId, String msgs){
        JsonTask jsonTask = new JsonTask();
        jsonTask.setUniqueID(1000);
        jsonTask.setUri("/admin/thread");
        jsonTask.setParam("action","delete");
        jsonTask.setParam("post",postId);
        jsonTask.setParam("msgs",msgs);
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(jsonTask, this);
    }

    /**
     * Sends no action parameter; the reply (ID 36) is handled like the check, with data.code "1"
     * meaning collected.
     */
    public void collectionAction(){
        JsonTask jsonTask = new JsonTask();
        jsonTask.setUniqueID(36);
        jsonTask.setUri("/user/collection");
        jsonTask.setParam("classes","post");
        jsonTask.setParam("id",postId);
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(jsonTask, this);
    }

    /**
     * Skipped without a logged-in user, leaving status unchanged.
     */
    public void collectionCheck(){
        if (UserInfo.shared().user == null) return;
        JsonTask jsonTask = new JsonTask();
        jsonTask.setUniqueID(35);
        jsonTask.setUri("/user/collection");
        jsonTask.setParam("action","check");
        jsonTask.setParam("classes","post");
        jsonTask.setParam("id",postId);
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(jsonTask, this);
    }

    /**
     * On success the new comment's id is stored in commentId.
     */
    public void commentSubmit(String content, String bmsId, String imgsList){
        JsonTask jsonTask = new JsonTask();
        jsonTask.setUniqueID(19);
        jsonTask.setUri("/topic/comment");
        jsonTask.setParam("action","submit");
        jsonTask.setParam("classes","post");
        jsonTask.setParam("bms",bmsId);
        jsonTask.setParam("images",imgsList);
        jsonTask.setParam("id",postId);
        jsonTask.setParam("content",content);
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(jsonTask, this);
    }

    /**
     * from "lz" deletes through the comment endpoint (ID 47), and "bms" deletes through the admin
     * endpoint (ID 1015); any other value sends a task with only the comment parameter set, and a
     * null from throws NullPointerException.
     */
    public void commentDelete(String commentId, String from){
        JsonTask jsonTask = new JsonTask();
        if (from.equals("lz")) {
            jsonTask.setUniqueID(47);
            jsonTask.setUri("/topic/comment");
            jsonTask.setParam("action","delete");
        }
        if (from.equals("bms")) {
            jsonTask.setUniqueID(1015);
            jsonTask.setUri("/admin/thread");
            jsonTask.setParam("action","comment");
        }
        jsonTask.setParam("comment",commentId);
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(jsonTask, this);
    }

    /**
     * Multipart upload with the image in the slot field; ID 22 has no case, so the caller only
     * gets onSuccess with the current status.
     */
    public void uploadPhoto(String postId, String filename, String imgData) {
        UploadTask uploadTask = new UploadTask();
        uploadTask.setUniqueID(22);
        uploadTask.setFilename(filename);
        uploadTask.setParam("id",postId);
        uploadTask.setParam("a","bases");
        uploadTask.setParam("b","comment");
        uploadTask.setParam("from","app");
        uploadTask.setParam("slot",imgData);
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(uploadTask, this);
    }

    /**
     * Same as uploadPhoto but with a=attach and ID 67.
     */
    public void uploadAudio(String postId, String filename, String audioData) {
        UploadTask jsonTask = new UploadTask();
        jsonTask.setUniqueID(67);
        jsonTask.setFilename(filename);
        jsonTask.setParam("id",postId);
        jsonTask.setParam("a","attach");
        jsonTask.setParam("b","comment");
        jsonTask.setParam("from","app");
        jsonTask.setParam("slot",audioData);
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(jsonTask, this);
    }

    /**
     * ID 24 has no case in the handler, so success only reaches onSuccess.
     */
    public void actionReport(String postId, String type){
        JsonTask jsonTask = new JsonTask();
        jsonTask.setUri("/topic/report");
        jsonTask.setUniqueID(24);
        jsonTask.setParam("id",postId);
        jsonTask.setParam("classes",type);
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(jsonTask, this);
    }

    /**
     * ID 48 has no case; action, id and classes are passed through unchanged.
     */
    public void like(String id, String classes, String action){
        JsonTask jsonTask = new JsonTask();
        jsonTask.setUniqueID(48);
        jsonTask.setUri("/topic/likes");
        jsonTask.setParam("action",action);
        jsonTask.setParam("id",id);
        jsonTask.setParam("classes",classes);
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(jsonTask, this);
    }

    /**
     * ID 74 has no case, so votes and votesTotal are not refreshed by this call.
     */
    public void vote(String voteId){
        JsonTask jsonTask = new JsonTask();
        jsonTask.setUniqueID(74);
        jsonTask.setUri("/topic/forum");
        jsonTask.setParam("action","vote");
        jsonTask.setParam("id",voteId);
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(jsonTask, this);
    }

    @Override
    public void onDataLoaded(ExecuteTask executeTask) {
        // A negative task status or a null result is reported as onFailed with ID 0, not the
        // task's own ID.
        if (executeTask.getStatus() >= 0 && executeTask.getResult() != null) {
            JSONObject ret = (JSONObject) executeTask.getResult();

            try {
                // "1000" is the success code; any other c is forwarded to onFailed together with
                // the server's m text.
                if (ret.getString("c").equals("1000")) {

                    switch (executeTask.getUniqueID()) {
                        case 17: // moderator list

                            JSONObject item = (JSONObject) executeTask.getResult();
                            JSONArray bmss = item.getJSONArray("data");
                            for(int i = 0;i < bmss.length(); i++){
                                JSONObject bms = bmss.getJSONObject(i);
                                // Moderators are built with flags true, false; friends use false,
                                // false and the post author false, true.
                                Bms it = new Bms(bms.getString("id"), bms.getString("name"), bms.getString("avatar"), bms.getString("intro"), true, false);
                                this.bms.add(it);
                            }
                            // Chained here, so friend entries land in bms after the moderators.
                            loadFriends();
                            break;

                        case 19: // comment submitted
                            JSONObject cObj = (JSONObject) executeTask.getResult();
                            JSONObject cData = cObj.getJSONObject("data");
                            commentId = cData.getString("id");
                            break;

                        case 18: // comment list

                            // The list is cleared only for the first page of a loadData reply; pn
                            // > 1 or a loadMore reply appends.
                            if (pn == 1 && !loadmore) commentList.clear();

                            JSONObject result = (JSONObject) executeTask.getResult();
                            JSONArray list = result.getJSONArray("list");
                            for (int i = 0; i < list.length(); i++) {

                                JSONObject commObject = list.getJSONObject(i);
                                JSONArray imgs = commObject.getJSONArray("imgs");
                                JSONArray subs = commObject.getJSONArray("subs");
                                Comment comment = new Comment(commObject.getString("id"), commObject.getString("user_id"), commObject.getString("nickname"), commObject.getString("add_time"),
                                                              commObject.getString("avatar"), commObject.getString("content"), commObject.getString("at_id"), commObject.getString("at_name"),
                                                              commObject.getString("floor_id"), commObject.getString("item_id"), commObject.getString("item_class"), commObject.getString("up_nums"),
                                                              commObject.getString("forum_level"), commObject.getString("forum_role"), commObject.getString("attachment"), commObject.getString("forum_seal"), imgs);
                                // Marks comments by the thread author; before the post loads lzId
                                // is null and equals(null) is false, so nothing is marked.
                                if (commObject.getString("user_id").equals(lzId)) comment.setLz();
                                // A non-numeric sub_nums throws; the outer catch reports onFailed,
                                // and comments already added from this reply stay in the list.
                                comment.setSubNums(Integer.parseInt(commObject.getString("sub_nums")));
                                for (int j = 0; j < subs.length(); j++) {
                                    JSONObject subObject = subs.getJSONObject(j);
                                    // Sub-comments carry no floor, level, role, attachment, seal
                                    // or images, so those arguments are empty strings or null.
                                    Comment subComment = new Comment(subObject.getString("id"), subObject.getString("user_id"), subObject.getString("nickname"), subObject.getString("add_time"),
                                                                     subObject.getString("avatar"), subObject.getString("content"), subObject.getString("at_id"), subObject.getString("at_name"),
                                                                     "", subObject.getString("item_id"), subObject.getString("item_class"), subObject.getString("up_nums"),
                                                                     "", "", "", "", null);
                                    if (subObject.getString("user_id").equals(lzId)) subComment.setLz();
                                    comment.setSubs(subComment);
                                }
                                // Example: floors 5, 6 and 7 with lastId 0 leave lastId 7 and
                                // lastIds "8", which the next loadMore sends as its floor.
                                int floorId = Integer.parseInt(commObject.getString("floor_id"));
                                if (floorId > lastId) {
                                    lastId = floorId;
                                    lastIds = String.valueOf(floorId+1);
                                }

                                // Blocked users are dropped here but still advance lastId and
                                // count toward list.length().
                                if (!UserInfo.shared().blockUsers.containsKey(comment.getUserId())) commentList.add(comment);
                            }
                            // A short page marks the end: with ps 20 and 13 items, status becomes
                            // 2. loadMore also compares against ps even though it does not send
                            // ps.
                            if (list.length() < ps) status = 2;
                            else status = 0;
                            pc = Integer.parseInt(result.getString("pc"));
                            tc = result.getString("tc");

                            if (loadmore) loadmore = false;
                            
                            // Counted on every comment-list reply, including later pages and
                            // loadMore.
                            tasks++;
                            break;
                        
                        case 13: // post detail
                            
                            JSONObject pObj = (JSONObject) executeTask.getResult();
                            JSONObject pData = pObj.getJSONObject("data");
                            JSONArray images = pData.getJSONArray("imgs");

                            post = new Post(pData.getString("id"), pData.getString("user_id"), pData.getString("title"), pData.getString("nickname"), pData.getString("add_time"),
                                            pData.getString("avatar"), pData.getString("comment_nums"), pData.getString("click_count"), pData.getString("description"), pData.getString("is_classic"), "",
                                            pData.getString("up_nums"), pData.getString("down_nums"), pData.getString("forum_level"), pData.getString("forum_role"), pData.getString("forum_seal"), images);
                            post.setContent(pData.getString("content"));
                            // Set before loadData is called below, so the first comment list can
                            // already mark the author's comments.
                            lzId = pData.getString("user_id");
                            JSONArray records = pData.getJSONArray("records");
                            for (int i = 0; i < records.length(); i++) {
                                JSONObject record = records.getJSONObject(i);
                                Record it = new Record(record.getString("nickname"), record.getString("add_time"), record.getString("remark"), record.getString("single"));
                                this.records.add(it);
                            }
                            JSONArray votes = pData.getJSONArray("votes");
                            for (int i = 0; i < votes.length(); i++) {
                                JSONObject vote = votes.getJSONObject(i);
                                Vote it = new Vote(vote.getString("id"), vote.getString("option_title"), vote.getString("vote_nums"));
                                this.votes.add(it);
                            }
                            votesTotal = Integer.parseInt(pData.getString("votes_nums"));
                            // Only a locked thread changes status here; otherwise status keeps its
                            // previous value.
                            if (pData.getString("is_locked").equals("1")) status = THREAD_LOCKED;

                            // The author goes to the front of bms even if moderators were already
                            // added.
                            this.bms.add(0, new Bms(pData.getString("user_id"), pData.getString("nickname"), pData.getString("avatar"), pData.getString("description"), false, true));
                            // Chained so that comments are requested only after lzId is known.
                            loadData();
                            tasks++;
                            break;

                        // Check and toggle share one handler: data.code "1" gives
                        // THREAD_COLLECTED, and anything else gives THREAD_UNCOLLECTED.
                        case 35: // collection check
                        case 36: // collection toggle
                            JSONObject colObj = (JSONObject) executeTask.getResult();
                            JSONObject colData = colObj.getJSONObject("data");
                            if (colData.getString("code").equals("1")) status = THREAD_COLLECTED;
                            else status = THREAD_UNCOLLECTED;
                            break;

                        case 1001: // pin thread
                            JSONObject topObj = (JSONObject) executeTask.getResult();
                            JSONObject topData = topObj.getJSONObject("data");
                            if (topData.getString("code").equals("1")) status = THREAD_TOTOP;
                            else status = THREAD_UNTOP;
                            break;

                        case 38: // friend list
                            JSONObject friends = (JSONObject) executeTask.getResult();
                            JSONArray friendList = friends.getJSONArray("list");
                            for(int i = 0;i < friendList.length(); i++){
                                JSONObject friend = friendList.getJSONObject(i);
                                Bms it = new Bms(friend.getString("friend_id"), friend.getString("nickname"), friend.getString("avatar"), friend.getString("intro"), false, false);
                                bms.add(it);
                            }
                            break;
                    }

                    // onSuccess runs for every successful reply, including IDs without a case, and
                    // always carries the current shared status.
                    if (onFinishListener != null) {
                        onFinishListener.onSuccess(executeTask.getUniqueID(), status);
                        // Uses ==, so onFinished fires only on the reply that brings tasks to
                        // exactly 2; later list replies push tasks past 2 and do not fire it
                        // again.
                        if (tasks == TOTAL_TASKS) {
                            loaded = true;
                            onFinishListener.onFinished();
                        }
                    }
                } else {
                    if (onFinishListener != null)
                        onFinishListener.onFailed(executeTask.getUniqueID(),ret.getString("c"),ret.getString("m"));
                }
            } catch (Exception e) {
                // A missing JSON key or a bad number during parsing ends up here, reported with
                // the task's ID and the exception message.
                if (onFinishListener != null) onFinishListener.onFailed(executeTask.getUniqueID(),"", e.getMessage());
            }
        } else {
            if (onFinishListener != null) onFinishListener.onFailed(0,"", "");
        }
    }


    /**
     * onSuccess gets the task ID and current status, onFailed gets the ID with the server code and
     * message (empty code on exceptions), and onFinished marks completion of the initial load.
     */
    public interface OnFinishListener{
        void onSuccess(int uniqueID, int status);
        void onFailed(int uniqueID, String code, String msg);
        void onFinished();
    }

    /**
     * single is true only when the server sends "1".
     */
    class Record {

        public String nickname, addTime, remark;
        public boolean single;

        public Record (String nickname, String addTime, String remark, String single){
            this.nickname = nickname;
            this.addTime = addTime;
            this.remark = remark;
            this.single = single.equals("1");
        }

    }

    class Vote {

        /**
         * nums keeps the vote count as the raw string from vote_nums.
         */
        public String id, title, nums;

        public Vote (String id, String title, String nums){
            this.id = id;
            this.title = title;
            this.nums = nums;
        }

    }

}
