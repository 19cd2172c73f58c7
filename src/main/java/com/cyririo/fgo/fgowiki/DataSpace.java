/*
 * Holds the paged comment wall of one user's space and turns each request on it into a task handed
 * to ExecuteTaskManager, with itself as the callback. init checks the space first; when that check
 * succeeds, onDataLoaded starts the first comment page, and each of those two successes raises the
 * tasks counter. Comment responses are parsed into Comment objects, merged into commentList, and
 * advance the floor cursor lastIds that loadMore sends. Each response is reported to the
 * OnFinishListener, when one is set, as onSuccess or onFailed, and onFinished follows once both
 * startup steps have succeeded.
 */
package com.cyririo.fgo.fgowiki;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataSpace implements ExecuteTaskManager.GetExcuteTaskCallback {

    public String userId;
    public int pn = 1;
    public int ps = 20;
    /**
     * Page count, taken from the pc field of the latest comment-list response.
     */
    public int pc = 1;
    /**
     * Highest floor_id seen so far; it starts at 0, so the first parsed comment with a floor above
     * 0 sets it.
     */
    public int lastId = 0;
    public String tc;
    public List<Comment> commentList;
    public String lzId;
    public String sort = "asc";
    /**
     * Floor cursor sent by loadMore: lastId plus one as a string, e.g. after floors 3, 7 and 5 it
     * is "8". It stays empty until a comment with a floor above 0 has been parsed.
     */
    public String lastIds = "";
    public String commentId;
    public String floor = "";
    public boolean sLz = false;
    public boolean loaded = false;
    /**
     * True while a loadMore response is pending, so the handler appends instead of clearing
     * commentList; reset once that response is parsed.
     */
    private boolean loadmore = false;
    /**
     * Value passed to onSuccess: SPACE_LOCKED after a space check answering status "0", then 2 or
     * 0 after each comment page, depending on whether the page came back short.
     */
    public int status = 0;
    /**
     * Counts successful space checks and comment pages; compared with TOTAL_TASKS to decide when
     * onFinished fires.
     */
    public int tasks = 0;
    public final int TOTAL_TASKS = 2;
    public final int SPACE_LOCKED = 9;

    private DataSpace.OnFinishListener onFinishListener;

    public interface OnFinishListener {
        void onSuccess(int uniqueId, int status);
        void onFailed(int uniqueId, String c, String msg);
        void onFinished();
    }

    public void setOnFinishListener(DataSpace.OnFinishListener l) {
        this.onFinishListener = l;
    }

    public DataSpace() {
        this.commentList = new ArrayList<>();
    }

    public void init() {
        this.checkSpace();
    }

    /**
     * Asks the server for the state of userId's space under id 70; a successful response to it
     * triggers loadData.
     */
    public void checkSpace() {
        JsonTask task = new JsonTask();
        task.setUri("/index/space");
        task.setUniqueID(70);
        task.setParam("user" ,this.userId);
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(task, this);
    }

    /**
     * Requests page pn of size ps for userId; with sLz set it also passes lzId. Clearing loadmore
     * makes a first-page response replace commentList instead of appending to it.
     */
    public void loadData() {
        loadmore = false;
        JsonTask task = new JsonTask();
        task.setUniqueID(18);
        task.setUri("/topic/comment");
        task.setParam("action", "list");
        task.setParam("classes", "user");
        task.setParam("id", this.userId);
        task.setParam("ps", ""+ps);
        task.setParam("pn", ""+pn);
        task.setParam("sort", this.sort);
        task.setParam("floor", this.floor);
        if (sLz) {
            task.setParam("lz", lzId);
        }
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(task, this);
    }

    /**
     * Sends the floor cursor with the sort order and author filter, without ps or pn, so the
     * server defaults apply to those.
     */
    public void loadMore() {
        loadmore = true;
        JsonTask task = new JsonTask();
        task.setUniqueID(18);
        task.setUri("/topic/comment");
        task.setParam("action", "list");
        task.setParam("classes", "user");
        task.setParam("id", this.userId);
        task.setParam("floor", this.lastIds);
        task.setParam("sort", this.sort);
        if (sLz) {
            task.setParam("lz", lzId);
        }
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(task, this);
    }

    /**
     * Posts new content to userId's wall under id 19; on success the new comment's id is stored in
     * commentId.
     */
    public void commentSubmit(String content, String replyId, String images) {
        JsonTask task = new JsonTask();
        task.setUniqueID(19);
        task.setUri("/topic/comment");
        task.setParam("action", "submit");
        task.setParam("classes","user");
        task.setParam("images",images);
        task.setParam("id", this.userId);
        task.setParam("content",content);
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(task, this);
    }

    /**
     * Only the types "lz" and "bms" choose an endpoint: "lz" uses the topic delete action under id
     * 47, "bms" the admin thread route under id 1015; both then send the comment id.
     */
    public void commentDelete(String commentId, String type) {
        JsonTask task = new JsonTask();
        if (type.equals("lz")) {
            task.setUniqueID(47);
            task.setUri("/topic/comment");
            task.setParam("action", "delete");
        }
        if (type.equals("bms")) {
            task.setUniqueID(1015);
            task.setUri("/admin/thread");
            task.setParam("action", "comment");
        }
        task.setParam("comment", commentId);
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(task, this);
    }

    /**
     * Uploads a local file as an image for the given comment and slot under id 22; the a, b and
     * from fields are fixed.
     */
    public void uploadPhoto(String commentId, String filename, String slot) {
        UploadTask task = new UploadTask();
        task.setUniqueID(22);
        task.setFilename(filename);
        task.setParam("id", commentId);
        task.setParam("a", "bases");
        task.setParam("b", "comment");
        task.setParam("from","app");
        task.setParam("slot",slot);
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(task, this);
    }

    /**
     * Same upload form as uploadPhoto, but with a set to "attach" and id 67.
     */
    public void uploadAudio(String commentId, String filename, String slot) {
        UploadTask task = new UploadTask();
        task.setUniqueID(67);
        task.setFilename(filename);
        task.setParam("id", commentId);
        task.setParam("a", "attach");
        task.setParam("b", "comment");
        task.setParam("from","app");
        task.setParam("slot",slot);
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(task, this);
    }

    public void actionReport(String commentId, String itemClass) {
        JsonTask task = new JsonTask();
        task.setUri("/topic/report");
        task.setUniqueID(24);
        task.setParam("id", commentId);
        task.setParam("classes", itemClass);
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(task, this);
    }

    /**
     * The like argument is sent as the action, so the caller chooses the verb.
     */
    public void like(String commentId, String classes, String like) {
        JsonTask task = new JsonTask();
        task.setUniqueID(48);
        task.setUri("/topic/likes");
        task.setParam("action", like);
        task.setParam("id", commentId);
        task.setParam("classes", classes);
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(task, this);
    }

    /**
     * Single callback for every task sent above; the switch does extra work only for ids 70, 18
     * and 19, and any other id goes straight to onSuccess with the current status.
     */
    @Override
    public void onDataLoaded(ExecuteTask task) {

        // A negative task status or a null result reports a failure with id 0 and an empty code
        // and message, so the listener cannot tell which request failed.
        if (task.getStatus() >= 0 && task.getResult() != null) {

            JSONObject data = (JSONObject) task.getResult();
            try {

                // Only code "1000" counts as success; any other code is passed on together with
                // the server message m.
                if (data.getString("c").equals("1000")) {

                    switch (task.getUniqueID()) {

                        case 70:
                            JSONObject spaceData = ((JSONObject) task.getResult()).getJSONObject("data");
                            // A space status of "0" sets SPACE_LOCKED, but the comment page is
                            // still requested.
                            if (spaceData.getString("status").equals("0")) {
                                status = SPACE_LOCKED;
                            }
                            // Chains the first comment page; tasks is raised right after that
                            // request is handed off, not when its reply arrives.
                            loadData();
                            tasks++;
                            break;

                        case 18:
                            // Only a fresh first page replaces the list; later pages and loadMore
                            // replies append to it.
                            if (pn == 1 && !loadmore) {
                                commentList.clear();
                            }
                            data = (JSONObject) task.getResult();
                            JSONArray comments = data.getJSONArray("list");
                            for (int i = 0; i < comments.length(); i++) {
                                JSONObject comment = comments.getJSONObject(i);
                                // getJSONArray and getString throw if a key is missing, which
                                // lands in the catch and reports onFailed for the whole page,
                                // while comments already added from it stay in the list.
                                JSONArray comment_imgs =  comment.getJSONArray("imgs");
                                JSONArray comment_subs = comment.getJSONArray("subs");
                                Comment mComment = new Comment(
                                        comment.getString("id"),
                                        comment.getString("user_id"),
                                        comment.getString("nickname"),
                                        comment.getString("add_time"),
                                        comment.getString("avatar"),
                                        comment.getString("content"),
                                        comment.getString("at_id"),
                                        comment.getString("at_name"),
                                        comment.getString("floor_id"),
                                        comment.getString("item_id"),
                                        comment.getString("item_class"),
                                        comment.getString("up_nums"),
                                        comment.getString("forum_level"),
                                        comment.getString("forum_role"),
                                        comment.getString("attachment"),
                                        comment.getString("forum_seal"),
                                        comment_imgs
                                );
                                if (comment.getString("user_id").equals(lzId)) {
                                    mComment.setLz();
                                }
                                // sub_nums is the reply count given by the server, kept apart from
                                // the sub comments built from the subs array below.
                                mComment.setSubNums(Integer.parseInt(comment.getString("sub_nums")));
                                for (int t = 0; t < comment_subs.length(); t++) {
                                    JSONObject comment_sub = comment_subs.getJSONObject(t);
                                    // Replies carry no floor, level, role, attachment, seal or
                                    // images, so those are passed as empty strings and null.
                                    Comment sub_Comment = new Comment(
                                            comment_sub.getString("id"),
                                            comment_sub.getString("user_id"),
                                            comment_sub.getString("nickname"),
                                            comment_sub.getString("add_time"),
                                            comment_sub.getString("avatar"),
                                            comment_sub.getString("content"),
                                            comment_sub.getString("at_id"),
                                            comment_sub.getString("at_name"),
                                            "",
                                            comment_sub.getString("item_id"),
                                            comment_sub.getString("item_class"),
                                            comment_sub.getString("up_nums"),
                                            "",
                                            "",
                                            "",
                                            "",
                                            null
                                    );
                                    if (comment_sub.getString("user_id").equals(lzId)) {
                                        sub_Comment.setLz();
                                    }
                                    mComment.setSubs(sub_Comment);
                                }
                                // The cursor moves before the block-list check, so a comment from
                                // a blocked user still advances lastIds though it is not added.
                                int floorId = Integer.parseInt(comment.getString("floor_id"));
                                if (floorId > this.lastId) {
                                    this.lastId = floorId;
                                    this.lastIds = String.valueOf(floorId+1);
                                }
                                if (!UserInfo.shared().blockUsers.containsKey(mComment.getUserId())) {
                                    this.commentList.add(mComment);
                                }
                            }
                            // A page shorter than ps means no more data: with ps 20, 15 comments
                            // give status 2 and 20 give 0. loadMore sends no ps, so its reply is
                            // still checked against this object's ps.
                            if (comments.length() < ps) {
                                status = 2;
                            } else {
                                status = 0;
                            }
                            // parseInt throws on a non-numeric pc, which goes to the catch as a
                            // failure.
                            pc = Integer.parseInt(data.getString("pc"));
                            tc = data.getString("tc");
                            if (loadmore) {
                                loadmore = false;
                            }
                            tasks++;

                            break;

                        case 19:
                            commentId = ((JSONObject) task.getResult()).getJSONObject("data").getString("id");
                            break;
                    }

                    // loaded and onFinished are only reached while a listener is attached.
                    if (this.onFinishListener != null) {
                        this.onFinishListener.onSuccess(task.getUniqueID(), status);
                        // Equality, not at least: onFinished fires when the counter reaches
                        // exactly 2 after the space check and first page, and further pages push
                        // it past 2 without firing it again.
                        if (this.tasks == TOTAL_TASKS) {
                            this.loaded = true;
                            this.onFinishListener.onFinished();
                        }
                    }

                } else {
                    if (this.onFinishListener != null) {
                        this.onFinishListener.onFailed(task.getUniqueID(), data.getString("c"), data.getString("m"));
                    }
                }
            } catch (Exception e) {
                // Parsing errors report an empty code and the exception message.
                if (this.onFinishListener != null) {
                    this.onFinishListener.onFailed(task.getUniqueID(), "", e.getMessage());
                }
            }
        } else {
            if (this.onFinishListener != null) {
                this.onFinishListener.onFailed(0, "", "");
            }
        }
    }
}
