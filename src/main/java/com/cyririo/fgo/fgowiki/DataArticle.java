/*
 * Holds the state of one wiki item (raider, article, comic or novel) and its comment thread. It
 * sends each request as a JsonTask through the ExecuteTaskManager singleton, with itself as the
 * callback. Every response returns through onDataLoaded, which checks the response code, switches
 * on the task's unique ID to fill the public fields, then notifies the registered
 * OnFinishListener. itemClass and itemId must be set before init or any load call. The first
 * raider or article detail response chains a comment list load, and the tasks counter marks the
 * page loaded once both have arrived.
 */
package com.cyririo.fgo.fgowiki;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataArticle implements ExecuteTaskManager.GetExcuteTaskCallback{
    /**
     * Board entries from the ID 17 response; the handler appends to this list without clearing it
     * first.
     */
    public List<Bms> bms = new ArrayList<>();
    /**
     * Detail of the current item. For raiders and articles only the first detail response sets it.
     * Later detail responses see it non-null and only rewrite articleHtml.
     */
    public Article article;
    /**
     * Current novel section, replaced on each ID 69 response.
     */
    public Section section;
    /**
     * Current volume, replaced by both the novel section (69) and comic volume (55) responses.
     */
    public Vol vol;
    /**
     * Sibling pages listed in a raider or article detail response, filled only on the first detail
     * response.
     */
    public List<Article> pages = new ArrayList<>();
    /**
     * Volumes of a comic or novel, appended from each ID 54 or 68 response.
     */
    public List<Vol> vols = new ArrayList<>();
    /**
     * Image URLs of the current comic volume, cleared and refilled on each ID 55 response.
     */
    public List<String> comics = new ArrayList<>();
    /**
     * Comment page number sent by loadData; when it is 1 the response replaces commentList instead
     * of appending to it.
     */
    public int pn = 1;
    /**
     * Comments requested per page, also the threshold the handler uses to decide whether more
     * pages remain.
     */
    public int ps = 15;
    /**
     * Page count reported by the last comment list response, parsed from a string.
     */
    public int pc = 1;
    /**
     * Total comment count from the same response, kept as the received string.
     */
    public String tc;
    public List<Comment> commentList = new ArrayList<>();
    public String itemClass;
    public String itemId;
    /**
     * Comment list filters sent by loadData exactly as stored: floor starts empty, sort as asc and
     * hot as 0.
     */
    public String floor = "";
    public String sort = "asc";
    public String hot = "0";
    /**
     * ID the server returns for the last submitted comment.
     */
    public String commentId;

    public DataArticle(){
    }

    /**
     * Requests the item detail and, when a user is logged in, its collection state; both answers
     * arrive through onDataLoaded.
     */
    public void init(){
        loadArticle();
        collectionCheck();
    }

    /****************************
     * page load
     *****************************/
    public void loadBms(){
        JsonTask task = new JsonTask();
        task.setUniqueID(17);
        task.setUri("/topic/forum");
        task.setParam("action","bms");
        task.setParam("cache","1");

        // Each request in this class calls init on the shared manager before getData and passes
        // this object as callback, so every result lands in onDataLoaded keyed by the unique ID
        // set on the task.
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(task,this);
    }

    public void loadArticle(){
        // Endpoint and unique ID follow itemClass: raider 53, article 52, comic 54, novel 68.
        // itemClass must be non-null here, since equals is called on it.
        JsonTask task = null;
        if (itemClass.equals("raider")){
            task = new JsonTask();
            task.setUniqueID(53);
            task.setUri("/topic/raider");
            task.setParam("action","detail");
            task.setParam("raider",itemId);
        }
        else if (itemClass.equals("article")){
            task = new JsonTask();
            task.setUniqueID(52);
            task.setUri("/topic/article");
            task.setParam("action","detail");
            task.setParam("article",itemId);
        }
        else if (itemClass.equals("comic")){
            task = new JsonTask();
            task.setUniqueID(54);
            task.setUri("/topic/comic");
            task.setParam("action","detail");
            task.setParam("comic",itemId);
        }
        else if (itemClass.equals("novel")){
            task = new JsonTask();
            task.setUniqueID(68);
            task.setUri("/topic/novel");
            task.setParam("action","detail");
            task.setParam("novel",itemId);
        }

        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(task,this);
    }

    public void loadPage(String pid){
        // Reuses the raider and article detail requests with another page ID. Because article is
        // already set by then, the response replaces articleHtml with that page's title heading
        // and content.
        JsonTask task = null;
        if (itemClass.equals("raider")){
            task = new JsonTask();
            task.setUniqueID(53);
            task.setUri("/topic/raider");
            task.setParam("action","detail");
            task.setParam("raider",pid);
        }
        else if (itemClass.equals("article")){
            task = new JsonTask();
            task.setUniqueID(52);
            task.setUri("/topic/article");
            task.setParam("action","detail");
            task.setParam("article",pid);
        }

        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(task,this);
    }

    public void loadNovel(String vid, String sid){
        // Requests one section of a novel volume; the ID 69 response replaces vol and section
        // together.
        JsonTask task = new JsonTask();
        task.setUniqueID(69);
        task.setUri("/topic/novel");
        task.setParam("action","vol");
        task.setParam("vol",vid);
        task.setParam("section",sid);

        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(task,this);
    }

    public void loadComic(String vid){
        // Requests one comic volume; the ID 55 response refills comics and sets vol with its
        // previous and next links.
        JsonTask task = new JsonTask();
        task.setUniqueID(55);
        task.setUri("/topic/comic");
        task.setParam("action","vol");
        task.setParam("vol",vid);

        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(task,this);
    }

    public void loadData(){
        // Requests one page of comments using pn, ps and the filters. Set pn back to 1 to start
        // over, since the response only clears commentList on page 1.
        JsonTask task = new JsonTask();
        task.setUniqueID(18);
        task.setUri("/topic/comment");
        task.setParam("action","list");

        //params list
        task.setParam("classes",itemClass);
        task.setParam("id",itemId);
        task.setParam("ps",""+ps);
        task.setParam("pn",""+pn);
        task.setParam("floor",floor);
        task.setParam("sort",sort);
        task.setParam("hot",hot);

        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(task,this);
    }

    public void collectionAction(){
        // Sends no action param and shares its response handling with the check (ID 35), so status
        // becomes ITEM_COLLECTED or ITEM_UNCOLLECTED from the returned code.
        JsonTask task = new JsonTask();
        task.setUniqueID(36);
        task.setUri("/user/collection");

        //params list
        task.setParam("classes",itemClass);
        task.setParam("id",itemId);
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(task,this);
    }

    public void collectionCheck(){
        // With no user in UserInfo no request is sent and status keeps its previous value.
        if(UserInfo.shared().user == null)
            return;

        JsonTask task = new JsonTask();
        task.setUniqueID(35);
        task.setUri("/user/collection");

        //params list
        task.setParam("action","check");
        task.setParam("classes",itemClass);
        task.setParam("id",itemId);
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(task,this);
    }

    /****************************
     * comments functions
     *****************************/
    public void commentSubmit(String content, String bmsId, String images){
        // Posts a comment for the current item; on success the ID 19 handler stores the new
        // comment's ID in commentId.
        JsonTask task = new JsonTask();
        task.setUniqueID(19);
        task.setUri("/topic/comment");
        task.setParam("action","submit");
        task.setParam("classes",itemClass);
        task.setParam("bms",bmsId);
        task.setParam("images",images);
        task.setParam("id",itemId);
        task.setParam("content",content);

        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(task,this);
    }

    public void commentDelete(String commentId, String action){
        JsonTask task = new JsonTask();
        // lz deletes through the comment endpoint with ID 47, bms through the admin thread
        // endpoint with ID 1015. The comment param is added either way. Neither ID has a case in
        // onDataLoaded, so success only reaches onSuccess with the current status.
        if(action.equals("lz")) {
            task.setUniqueID(47);
            task.setUri("/topic/comment");
            task.setParam("action", "delete");
        }
        if(action.equals("bms")) {
            task.setUniqueID(1015);
            task.setUri("/admin/thread");
            task.setParam("action", "comment");
        }
        task.setParam("comment",commentId);

        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(task,this);
    }

    /****************************
     * general functions
     *****************************/
    public void uploadPhoto(String imgvarid, String imgdata, String slot){
        // Uploads image data under class comment with ID 22; no case parses the reply, so success
        // only triggers onSuccess.
        JsonTask task = new JsonTask();

        task.setUri("/index/upload");  // set api
        task.setUniqueID(22);

        task.setParam("vid", imgvarid);
        task.setParam("classes","comment");
        task.setParam("imgdata",imgdata);
        task.setParam("slot",slot);

        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(task,this);
    }

    public void actionReport(String comment, String classes){
        // Reports the given ID under the given class; the ID 24 reply is only checked for its
        // code.
        JsonTask task = new JsonTask();
        task.setUri("/topic/report");
        task.setUniqueID(24);
        task.setParam("id",comment);
        task.setParam("classes",classes);
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(task,this);
    }

    public void like(String id, String classes, String action){
        // The caller chooses the action and class; the ID 48 reply is only checked for its code.
        JsonTask task = new JsonTask();
        task.setUniqueID(48);
        task.setUri("/topic/likes");
        task.setParam("action",action);
        task.setParam("id",id);
        task.setParam("classes",classes);

        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(task,this);
    }

    /**************************
     * Callback after data returned
     * **********************/
    private OnFinishListener onFinishListener;

    /**
     * Only one listener is kept, and every callback is skipped while it is null, so set it before
     * starting loads.
     */
    public void setOnFinishListener(OnFinishListener listener) {
        this.onFinishListener = listener;
    }

    /**
     * onSuccess fires after every accepted response with the task ID and the shared status.
     * onFailed gets the server code and message, an empty code with an exception message, or ID 0
     * with empty strings when the task itself failed. onFinished fires when tasks reaches
     * TOTAL_TASKS.
     */
    public interface OnFinishListener {
        public void onFinished();
        public void onSuccess(int apiId, int status);
        public void onFailed(int apiId, String code, String message);
    }

    public String articleHtml = "";   //html of selected data
    /**
     * Set true only on the response that brings tasks to TOTAL_TASKS.
     */
    public boolean loaded = false;
    /**
     * Shared by two flows. Comment pages set 0 (more may follow) or 2 (last page), and collection
     * responses set ITEM_COLLECTED or ITEM_UNCOLLECTED. Whatever it holds is passed to onSuccess
     * for every response.
     */
    public int status = 0;
    /**
     * Counts the detail response and each comment list response. onFinished fires only when the
     * count equals 2, so later comment pages push it past TOTAL_TASKS without firing it again.
     */
    public int tasks = 0;
    public final int TOTAL_TASKS = 2;

    public final int ITEM_COLLECTED = 10;
    public final int ITEM_UNCOLLECTED = 11;

    @Override
    public void onDataLoaded(ExecuteTask task) {

        // A negative task status or a null result goes straight to onFailed with ID 0 and empty
        // code and message.
        if (task.getStatus() >= 0 && task.getResult() != null) {
            JSONObject results = (JSONObject) task.getResult();
            try {
                // The server signals success with code 1000 in field c. Any other code is reported
                // with message m, and no field changes.
                if (!results.getString("c").equals("1000")) {
                    if (onFinishListener != null)
                        onFinishListener.onFailed(task.getUniqueID(), results.getString("c"), results.getString("m"));
                    return;
                }

                switch (task.getUniqueID()) {
                    case 52:
                    case 53:
                        JSONObject rst = (JSONObject) task.getResult();
                        JSONObject dt = rst.getJSONObject("data");
                        // Only the first detail response builds article and pages and starts the
                        // comment load. Later ones come from loadPage and replace the text
                        // instead.
                        if (article == null) {
                            article = new Article(dt.getString("id")
                                    , dt.getString("title")
                                    , dt.getString("description")
                                    , dt.getString("cover_url")
                                    , dt.getString("add_time")
                                    , dt.getString("comment_nums")
                                    , itemClass
                                    , dt.getString("up_nums")
                                    , dt.getString("down_nums")
                                    , dt.getString("click_count")
                                    , dt.getString("nickname"));
                            article.setImgs(dt.getJSONArray("imgs"));

                            JSONArray JList = rst.getJSONArray("list");
                            for (int i = 0; i < JList.length(); i++) {
                                JSONObject sub = JList.getJSONObject(i);
                                pages.add(new Article(sub.getString("id")
                                        , sub.getString("title")
                                        , sub.getString("description")
                                        , sub.getString("cover_url")
                                        , sub.getString("add_time")
                                        , sub.getString("comment_nums")
                                        , itemClass
                                        , sub.getString("up_nums")
                                        , sub.getString("down_nums")
                                        , sub.getString("click_count")
                                        , sub.getString("nickname")));
                            }
                            // Chaining the comment list here makes tasks reach TOTAL_TASKS when
                            // that list arrives: the detail counts 1, the first comment page 2.
                            loadData();
                            tasks++;
                        } else {
                            // Assigning here drops the previous page, so articleHtml holds only
                            // this page's title heading and content.
                            articleHtml = "<h4>" + dt.getString("title") + "</h4>";
                        }
                        articleHtml += dt.getString("content");
                        break;

                    case 54:
                    case 68:
                        JSONObject rst_n = (JSONObject) task.getResult();
                        JSONObject dt_n = rst_n.getJSONObject("data");

                        // Comic and novel details always rebuild article with an empty image list,
                        // and they append their volumes to vols.
                        article = new Article(dt_n.getString("id")
                                , dt_n.getString("title")
                                , dt_n.getString("description")
                                , dt_n.getString("cover_url")
                                , dt_n.getString("add_time")
                                , dt_n.getString("comment_nums")
                                , itemClass
                                , dt_n.getString("up_nums")
                                , dt_n.getString("down_nums")
                                , dt_n.getString("click_count")
                                , dt_n.getString("nickname"));
                        articleHtml += dt_n.getString("content");
                        article.setImgs(new JSONArray());
                        JSONArray JList = dt_n.getJSONArray("vols");
                        for (int i = 0; i < JList.length(); i++) {
                            JSONObject sub = JList.getJSONObject(i);
                            vols.add(new Vol(sub.getString("id")
                                    , sub.getString("title")
                                    , sub.getString("tags")
                                    , sub.getString("description")));
                        }
                        loadData();
                        tasks++;
                        break;

                    case 69:
                        JSONObject rst_novel = (JSONObject) task.getResult();
                        JSONObject dt_novel = rst_novel.getJSONObject("data");

                        JSONObject sec = dt_novel.getJSONObject("section");
                        JSONObject v = dt_novel.getJSONObject("vol");

                        vol = new Vol(v.getString("id"), v.getString("title"), v.getString("tags"), v.getString("description"));
                        section = new Section(sec.getString("id"), sec.getString("title"), sec.getString("content"), sec.getString("next"), sec.getString("previous"));
                        break;

                    case 55:
                        JSONObject rst_vol = (JSONObject) task.getResult();
                        JSONObject dt_vol = rst_vol.getJSONObject("data");
                        JSONArray items_vol = dt_vol.getJSONArray("items");
                        comics.clear();
                        for (int i = 0; i < items_vol.length(); i++) {
                            JSONObject comic = items_vol.getJSONObject(i);
                            comics.add(comic.getString("image_url"));
                        }
                        JSONObject vol_i = dt_vol.getJSONObject("vol");
                        vol = new Vol(vol_i.getString("id"), vol_i.getString("title"), vol_i.getString("tags"), vol_i.getString("description"));
                        // Previous and next links are read from the response's vol object; the
                        // novel handler keeps its links on section instead.
                        vol.prev = vol_i.getString("previous");
                        vol.next = vol_i.getString("next");
                        break;

                    case 17:
                        JSONArray bmsList = ((JSONObject) task.getResult()).getJSONArray("data");

                        for (int i = 0; i < bmsList.length(); i++) {
                            JSONObject sub = bmsList.getJSONObject(i);
                            Bms bm = new Bms(sub.getString("id"), sub.getString("name"));
                            bms.add(bm);
                        }
                        break;

                    case 18:
                        if (pn == 1)    // first page, clear commentList
                            commentList.clear();

                        JSONObject rst_c = (JSONObject) task.getResult();
                        JSONArray JCommList = rst_c.getJSONArray("list");

                        for (int i = 0; i < JCommList.length(); i++) {
                            JSONObject c = JCommList.getJSONObject(i);
                            JSONArray imgs = c.getJSONArray("imgs");
                            JSONArray subs = c.getJSONArray("subs");
                            Comment cm = new Comment(c.getString("id")
                                    , c.getString("user_id")
                                    , c.getString("nickname")
                                    , c.getString("add_time")
                                    , c.getString("avatar")
                                    , c.getString("content")
                                    , c.getString("at_id")
                                    , c.getString("at_name")
                                    , c.getString("floor_id")
                                    , c.getString("item_id")
                                    , c.getString("item_class")
                                    , c.getString("up_nums")
                                    , c.getString("forum_level")
                                    , c.getString("forum_role")
                                    , c.getString("attachment")
                                    , c.getString("forum_seal")
                                    , imgs);
                            // sub_nums arrives as a string. A non-numeric value throws and is
                            // reported through onFailed, leaving the comments already added in the
                            // list.
                            cm.setSubNums(Integer.parseInt(c.getString("sub_nums")));
                            for (int k = 0; k < subs.length(); k++) {
                                JSONObject s = subs.getJSONObject(k);
                                // Replies carry only the common fields; floor, level, role,
                                // attachment and seal are passed as empty strings and images as
                                // null.
                                cm.setSubs(new Comment(s.getString("id")
                                        , s.getString("user_id")
                                        , s.getString("nickname")
                                        , s.getString("add_time")
                                        , s.getString("avatar")
                                        , s.getString("content")
                                        , s.getString("at_id")
                                        , s.getString("at_name")
                                        , ""
                                        , s.getString("item_id")
                                        , s.getString("item_class")
                                        , s.getString("up_nums")
                                        , ""
                                        , ""
                                        , ""
                                        , ""
                                        , null));
                            }

                            //filter users from block list
                            if(!UserInfo.shared().blockUsers.containsKey(cm.getUserId()))
                                commentList.add(cm);
                        }

                        // The test uses the raw list length before block filtering. With ps 15, a
                        // page of 15 sets status 0 even if some comments were filtered out, while
                        // a page of 9 sets status 2.
                        if (JCommList.length() < ps) {  // no more pages
                            status = 2;
                        } else {
                            status = 0;
                        }
                        // pc and tc are read after the list is processed, so a missing field fails
                        // the response after commentList has already changed.
                        pc = Integer.parseInt(rst_c.getString("pc"));
                        tc = rst_c.getString("tc");

                        tasks++;
                        break;

                    case 19: //after comment submitted
                        JSONObject data = (JSONObject) task.getResult();
                        data = data.getJSONObject("data");
                        commentId = data.getString("id");
                        break;

                    case 35:    //collection status
                    case 36:
                        // Code 1 under data means collected; any other value means not collected.
                        if(results.getJSONObject("data").getString("code").equals("1")){
                            status = ITEM_COLLECTED;
                        }else{
                            status = ITEM_UNCOLLECTED;
                        }
                        break;
                }
                // onSuccess runs for every ID, including ones with no case above, before the
                // completion check.
                if (onFinishListener != null) {
                    onFinishListener.onSuccess(task.getUniqueID(), status);
                    if(tasks == TOTAL_TASKS) {
                        loaded = true;
                        onFinishListener.onFinished();
                    }
                }

            } catch (Exception e) {
                // Any JSON or number parsing error ends here and is reported with the task ID and
                // an empty code.
                e.printStackTrace();
                if (onFinishListener != null)
                    onFinishListener.onFailed(task.getUniqueID(), "", e.getMessage());
            }
        } else {
            if (onFinishListener != null)
                onFinishListener.onFailed(0, "", "");
        }
    }

    /**
     * Board entry built from each item of the ID 17 response.
     */
    class Bms{
        public String id;
        public String name;

        public Bms(String id, String name){
            this.id = id;
            this.name = name;
        }
    }

    /**
     * The handlers pass the response's title, tags and description as the second to fourth
     * arguments, so name holds the title and title holds the tags. next and prev are set only by
     * the comic volume handler.
     */
    class Vol{
        public String id;
        public String name;
        public String title;
        public String description;
        public String next;
        public String prev;

        public Vol(String id, String name, String title, String description){
            this.id = id;
            this.name = name;
            this.title = title;
            this.description = description;
        }
    }

    /**
     * Novel section from the ID 69 response; the previous argument is stored in prev.
     */
    class Section{
        public String id;
        public String title;
        public String content;
        public String next;
        public String prev;
        public Section(String id, String title, String content, String next, String previous){
            this.id = id;
            this.title = title;
            this.content = content;
            this.next = next;
            this.prev = previous;
        }
    }
}
