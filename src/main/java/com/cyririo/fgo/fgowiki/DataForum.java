/*
 * Loads one forum's page: its details with pinned posts and categories, and pages of posts
 * filtered by category, search word, featured flag and sort order, plus admin and like actions.
 * Request methods build a JsonTask with a unique ID and hand it to the shared ExecuteTaskManager
 * with this object as callback. onDataLoaded parses replies for IDs 11 and 12 into the public
 * lists. The caller sets pn and the filter fields before loadData, and each non-empty page
 * advances pn. Once two load replies have counted, loaded turns true, which switches later
 * requests from the cache parameter to refresh.
 */
package com.cyririo.fgo.fgowiki;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataForum implements ExecuteTaskManager.GetExcuteTaskCallback {
    public List<TabNav> tabs;
    public List<Post> postList, topsList;
    public List<Fcat> fcatList;
    /**
     * pn is the next page to fetch, starting at 1; ps is the page size and also the threshold for
     * a full page.
     */
    public int pn = 1, ps = 20;
    /**
     * Filter values sent with each posts request; an empty value means no filter.
     */
    public String fcat="", wd="", classic="", sort="";
    public String forumId = "40";
    public Forum forum;
    /**
     * tasks counts parsed detail replies and non-empty post pages. Only post replies set status: 0
     * for a full page, 1 for an empty first page, 2 for a short page.
     */
    public int tasks = 0, status=0;
    public boolean loaded = false;
    private OnFinishListener onFinishListener;
    public final int TOTAL_TASKS=2;
    public DataForum(){
        tabs = new ArrayList<>();
        postList = new ArrayList<>();
        topsList = new ArrayList<>();
        fcatList = new ArrayList<>();
    }
    public void setOnFinishListener(OnFinishListener onFinishListener){
        this.onFinishListener = onFinishListener;
    }
    public void init(){
        loadTabs();
        loadForum();
        loadData();
    }

    /**
     * Builds two fixed tabs locally without a request; clearing first keeps repeat calls from
     * duplicating them.
     */
    public void loadTabs(){
        tabs.clear();
        TabNav data;
        data = new TabNav("全部","","");
        tabs.add(data);
        data = new TabNav("精华","","");
        tabs.add(data);
    }

    public void loadForum(){
        JsonTask task = new JsonTask();
        task.setUniqueID(12);
        task.setUri("/topic/forum");
        task.setParam("action","detail");
        task.setParam("forum",forumId);
        // Before the first complete load the request asks for cache, and afterwards for refresh.
        if(loaded) task.setParam("refresh","1");
        else task.setParam("cache","1");
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(task,this);
    }

    public void loadData(){
        JsonTask task = new JsonTask();
        task.setUniqueID(11);
        task.setUri("/topic/forum");
        task.setParam("action","posts");
        task.setParam("forum",forumId);
        task.setParam("wd",wd);
        task.setParam("cat",fcat);
        task.setParam("classic",classic);
        task.setParam("sort",sort);
        task.setParam("ps",""+ps);
        task.setParam("pn",""+pn);
        // Before loaded, cache is always sent. After it, refresh is sent only for page 1 with no
        // search word, featured flag or sort; the category is not checked. For example, pn 1 with
        // wd "x" sends neither.
        if(!loaded) task.setParam("cache","1");
        else if(pn==1&&wd.equals("")&&classic.equals("")&&sort.equals("")) task.setParam("refresh","1");
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(task,this);
    }

    /**
     * The admin, delete and like methods use IDs 1000, 1001, 65 and 48, none of which has a case
     * in onDataLoaded; a success reply only yields onSuccess with the current status.
     */
    public void threadDel(String id, String msgs){
        JsonTask task = new JsonTask();
        task.setUniqueID(1000);
        task.setUri("/admin/thread");
        task.setParam("action","delete");
        task.setParam("post",id);
        task.setParam("msgs",msgs);
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(task,this);
    }
    public void threadTop(String id){
        JsonTask task = new JsonTask();
        task.setUniqueID(1001);
        task.setUri("/admin/thread");
        task.setParam("action","top");
        task.setParam("post",id);
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(task,this);
    }
    public void delete(String id){
        JsonTask task = new JsonTask();
        task.setUniqueID(65);
        task.setUri("/topic/forum");
        task.setParam("action","delete");
        task.setParam("post",id);
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(task,this);
    }

    /**
     * actions is sent as the action parameter, so the caller chooses the verb.
     */
    public void like(String id, String classes, String actions){
        JsonTask task = new JsonTask();
        task.setUniqueID(48);
        task.setUri("/topic/likes");
        task.setParam("action",actions);
        task.setParam("id",id);
        task.setParam("classes",classes);
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(task,this);
    }

    @Override
    public void onDataLoaded(ExecuteTask task) {
        if (task.getStatus() < 0 || task.getResult() == null) {
            if (onFinishListener != null) {
                onFinishListener.onFailed( 0, "", "");
            }
            return;
        }
        JSONObject ret = (JSONObject)task.getResult();
        try {
            if(!ret.getString("c").equals("1000")){
                if (onFinishListener != null) {
                    onFinishListener.onFailed( task.getUniqueID(), ret.getString("c"), ret.getString("m"));
                }
                return;
            }
            switch (task.getUniqueID()){
                case 11:
                    // Page 1 replaces the list; later pages append to it.
                    if(pn==1){
                        postList.clear();
                    }
                    JSONArray list = ((JSONObject)task.getResult()).getJSONArray("list");
                    for(int ix=0;ix<list.length();ix++){
                        JSONObject postObj = list.getJSONObject(ix);
                        JSONArray images = postObj.getJSONArray("imgs");
                        Post post = new Post(
                                postObj.getString("id"),
                                postObj.getString("user_id"),
                                postObj.getString("title"),
                                postObj.getString("nickname"),
                                postObj.getString("update_time"),
                                postObj.getString("avatar"),
                                postObj.getString("comment_nums"),
                                postObj.getString("click_count"),
                                postObj.getString("description"),
                                postObj.getString("is_classic"),
                                postObj.getString("is_up"),
                                postObj.getString("up_nums"),
                                postObj.getString("down_nums"),
                                postObj.getString("forum_level"),
                                postObj.getString("forum_role"),
                                postObj.getString("forum_seal"),
                                images
                        );
                        post.setVote(postObj.getString("is_vote"));
                        // The comment key can hold JSON null. The preview Comment keeps only the
                        // nickname, content and up_nums, with blanks and null for the rest.
                        if(!postObj.isNull("comment")){
                            JSONObject comment_obj = postObj.getJSONObject("comment");
                            Comment comment = new Comment("","",
                                    comment_obj.getString("nickname"),
                                    "","",
                                    comment_obj.getString("content"),
                                    "","","","","",
                                    comment_obj.getString("up_nums"),
                                    "","","","",null);
                            post.setComment(comment);
                        }
                        // A post is built before filtering, then dropped if its id is in
                        // blockThreads or its author is in blockUsers.
                        if (UserInfo.shared().blockThreads.containsKey(post.getId())) {

                        } else if (UserInfo.shared().blockUsers.containsKey(post.getUserId())) {

                        } else {
                            postList.add(post);
                        }
                    }
                    // Worked cases with ps 20: an empty first page sets status 1 and leaves pn and
                    // tasks unchanged; 13 posts set status 2; 20 posts set status 0. In the last
                    // two cases pn goes up by one and tasks counts the reply. The test uses the
                    // reply length, so blocked posts still count toward a full page.
                    if(pn==1&&list.length()<=0){
                        status=1;
                    }else{
                        if(list.length() < ps){
                            status=2;
                        }else{
                            status=0;
                        }
                        pn++;
                        tasks++;
                    }
                    break;
                case 12:
                    // Both lists are rebuilt from this reply alone.
                    topsList.clear();
                    fcatList.clear();
                    JSONObject forumObj = ((JSONObject)task.getResult()).getJSONObject("data");
                    forum = new Forum(
                            forumObj.getString("title"),
                            forumObj.getString("logo_url"),
                            forumObj.getString("post_nums"),
                            forumObj.getString("new_nums"),
                            forumObj.getString("description")
                    );
                    JSONArray tops = forumObj.getJSONArray("tops");
                    for(int ix=0;ix<tops.length();ix++){
                        JSONObject postObj = tops.getJSONObject(ix);
                        JSONArray images = postObj.getJSONArray("imgs");
                        // Pinned posts carry only the core fields; the slots for classic, vote,
                        // level, role and seal are blank.
                        Post post = new Post(
                                postObj.getString("id"),
                                postObj.getString("user_id"),
                                postObj.getString("title"),
                                postObj.getString("nickname"),
                                postObj.getString("update_time"),
                                postObj.getString("avatar"),
                                postObj.getString("comment_nums"),
                                postObj.getString("click_count"),
                                postObj.getString("description"),
                                "",
                                "",
                                "",
                                "",
                                "",
                                "",
                                "",
                                images
                        );
                        topsList.add(post);
                    }
                    JSONArray fcats = forumObj.getJSONArray("fcats");
                    for(int ix=0;ix<fcats.length();ix++) {
                        JSONObject fcatObj = fcats.getJSONObject(ix);
                        Fcat fcat = new Fcat(fcatObj.getString("id"), fcatObj.getString("name"));
                        fcatList.add(fcat);
                    }
                    // The parsed categories are also handed to the shared Storage instance.
                    Storage.shared().setFcats(fcatList);
                    tasks++;
                    break;
            }
            // status goes out with every success reply, so a detail reply reports whatever the
            // last posts reply set. onFinished fires only when tasks equals two; later pages push
            // tasks past two.
            if (onFinishListener != null) {
                onFinishListener.onSuccess( task.getUniqueID(), status);
                if (tasks == TOTAL_TASKS) {
                    loaded = true;
                    onFinishListener.onFinished();
                }
            }
        }catch(Exception e){
            if (onFinishListener != null) {
                onFinishListener.onFailed( task.getUniqueID(), "", e.getMessage());
            }
        }
    }

    /**
     * A post category's id and name from the fcats array.
     */
    class Fcat {
        public String id, name;
        public Fcat(String id,String name){
            this.id = id;
            this.name = name;
        }
    }

    /**
     * Forum header built from the detail reply: title, logo URL, post and new counts, and
     * description, all as strings.
     */
    class Forum {
        public String title, logo, postNums, newNums, description;
        public Forum(String title,String logo,String postNums,String newNums,String description){
            this.title = title;
            this.logo = logo;
            this.postNums = postNums;
            this.newNums = newNums;
            this.description = description;
        }
    }

    /**
     * onSuccess gives the tag ID and status, and onFinished follows when the load count reaches
     * two. onFailed gives tag 0 for transport failures and the task ID otherwise.
     */
    public interface OnFinishListener{
        void onSuccess(int tagId, int status);
        void onFinished();
        void onFailed(int tagId, String code, String msg);
    }
}
