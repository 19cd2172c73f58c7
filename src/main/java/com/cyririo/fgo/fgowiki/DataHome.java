/*
 * Loads the home screen's banners, navigation tabs and paged article list by submitting JSON tasks
 * to the shared ExecuteTaskManager, with every reply handled by the single callback onDataLoaded.
 * The callback dispatches on the task's unique ID (4 banners, 5 tabs, 6 articles), refills the
 * matching public list and reports to the registered OnFinishListener. A counter of finished first
 * loads is compared with TOTAL_TASKS to decide when onFinished fires and loaded becomes true. The
 * loaded flag then changes how later article requests are flagged.
 */
package com.cyririo.fgo.fgowiki;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataHome implements ExecuteTaskManager.GetExcuteTaskCallback{
    /**
     * One-based page number of the next article request. onDataLoaded advances it after each
     * article reply except an empty first page.
     */
    public int pn = 1;
    public int ps = 10;
    public String classes = "";
    public String catId = "";
    public String wd = "";
    public String label = "";
    public boolean loaded = false;
    /**
     * Counts finished first loads: each banner reply, each tab reply and article page one add one.
     */
    public int tasks = 0;
    private OnFinishListener onFinishListener;
    public final int TOTAL_TASKS = 3;
    /**
     * Set only by article replies: 0 for a full page, 1 for an empty first page, 2 for a short
     * page. Banner and tab replies pass along whatever value the last article page left.
     */
    public int status = 0;

    public List<Banner> bannerList = new ArrayList<>();
    public List<Article> articleList = new ArrayList<>();
    public List<TabNav> tabs = new ArrayList<>();


    public void setOnFinishListener(OnFinishListener onFinishListener) {
        this.onFinishListener = onFinishListener;
    }

    /**
     * The tag in onSuccess is the task's unique ID. The first argument of onFailed is 0 when the
     * task failed or had no result, and the task ID otherwise. On a parse exception, c is empty
     * and msg is the exception message.
     */
    public interface OnFinishListener{
        void onSuccess(int tag, int status);
        void onFailed(int status, String c, String msg);
        void onFinished();
    }

    class Banner{
        public String title;
        public String itemId;
        public String itemClass;
        public String logoUrl;

        public Banner( String title, String itemId, String itemClass, String logoUrl) {
            this.title = title;
            this.itemId = itemId;
            this.itemClass = itemClass;
            this.logoUrl = logoUrl;
        }

    }

    /**
     * The three requests are independent, and each successful reply counts once toward tasks, so
     * onFinished needs all three to succeed.
     */
    public void init(){
        loadBanner();
        loadTabs();
        loadData();
    }


    public void loadData(){
        JsonTask  task = new JsonTask();
        task.setUniqueID(6);
        task.setUri("/topic/searchs");
        task.setParam("cat_id", catId);
        task.setParam("classes", classes);
        task.setParam("wd", wd);
        task.setParam("label", label);
        task.setParam("ps", ""+ps);
        task.setParam("pn", ""+pn);
        // Until the first full load completes, the request asks for cached data. After that, only
        // an unfiltered first page asks for a refresh, and any other page or filter sends neither
        // flag.
        if (!loaded){
            task.setParam("cache", "1");
        } else {
            if (pn==1 && catId.equals("") && classes.equals("") && wd.equals("") && label.equals("")){
                task.setParam("refresh", "1");
            }
        }
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(task, this);
    }

    public void loadTabs(){
        JsonTask task = new JsonTask();
        task.setUniqueID(5);
        task.setUri("/topic/nav");
        task.setParam("nav", "1");
        task.setParam("cache", "1");
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(task, this);
    }

    public void loadBanner(){
        JsonTask task = new JsonTask();
        task.setUniqueID(4);
        task.setUri("/index/banner");
        task.setParam("classes", "banner");
        task.setParam("cache", "1");
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(task, this);
    }

    @Override
    public void onDataLoaded(ExecuteTask task) {
        // A negative task status or a missing result is reported with tag 0, so the listener
        // cannot tell which of the three requests failed.
        if (task.getStatus() < 0 || task.getResult() == null){
            if (onFinishListener!=null) onFinishListener.onFailed(0, "", "");
            return;
        }

        JSONObject json = (JSONObject) task.getResult();

        try{
            // A reply whose "c" is not "1000" goes to onFailed with the server's code and message,
            // and no list is changed.
            if (!json.getString("c").equals("1000")){
                if (onFinishListener!=null) onFinishListener.onFailed(task.getUniqueID(), json.getString("c"), json.getString("m"));
                return;
            }

            switch (task.getUniqueID()){
                case 6:
                    // Page one replaces the article list, and later pages append to it.
                    if (pn==1) articleList.clear();
                    JSONArray headList = ((JSONObject) task.getResult()).getJSONArray("list");
                    for (int i=0; i<headList.length();i++){
                        JSONObject jsonObject = headList.getJSONObject(i);
                        Article article = new Article(
                                jsonObject.getString("id"),
                                jsonObject.getString("title"),
                                jsonObject.getString("description"),
                                jsonObject.getString("cover_url"),
                                jsonObject.getString("add_time"),
                                jsonObject.getString("comment_nums"),
                                jsonObject.getString("classes"),
                                "","","","");
                        articleList.add(article);
                    }
                    // An empty first page sets status 1 and advances tasks but not pn. Any
                    // other result advances pn. Example: with ps 10, page 2 returning 7 items
                    // sets status 2 and pn becomes 3.
                    if (pn == 1 && headList.length() <= 0){
                        status = 1;
                        tasks++;
                    } else {
                        if (headList.length() < ps){
                            status = 2;
                        } else {
                            status = 0;
                        }
                        // Only the first page counts toward TOTAL_TASKS, so paging never
                        // completes the home load.
                        if (pn == 1) tasks++;
                        pn++;
                    }
                    break;
                case 4:
                    bannerList.clear();
                    // This local array shadows the field of the same name, which is why the add
                    // below goes through this.bannerList.
                    JSONArray bannerList = ((JSONObject) task.getResult()).getJSONArray("list");
                    for (int i=0; i<bannerList.length(); i++){
                        JSONObject jsonObject = bannerList.getJSONObject(i);
                        Banner banner = new Banner(
                                jsonObject.getString("title"),
                                jsonObject.getString("vid"),
                                jsonObject.getString("action"),
                                jsonObject.getString("logo_url"));
                        this.bannerList.add(banner);
                    }
                    // A repeated loadBanner or loadTabs after the first full load pushes tasks
                    // past TOTAL_TASKS, so the equality test below does not fire onFinished again.
                    tasks++;
                    break;
                case 5:
                    tabs.clear();
                    JSONArray catList = ((JSONObject) task.getResult()).getJSONArray("data");
                    for (int i=0; i<catList.length(); i++){
                        JSONObject jsonObject = catList.getJSONObject(i);
                        TabNav tabNav = new TabNav(
                                jsonObject.getString("title"),
                                jsonObject.getString("classes"),
                                jsonObject.getString("cat_id"));
                        tabs.add(tabNav);
                    }
                    tasks++;
                    break;
                default:
                    break;
            }

            if (onFinishListener!=null) {
                onFinishListener.onSuccess(task.getUniqueID(), status);
                // The test uses equality, so onFinished fires once, on the reply that brings the
                // count to exactly three.
                if (tasks == TOTAL_TASKS){
                    loaded = true;
                    onFinishListener.onFinished();
                }
            }

        } catch (Exception e){
            // A missing key or a wrong type in any field ends parsing. Articles or banners added
            // before the failure stay in the list.
            if (onFinishListener!=null) onFinishListener.onFailed(task.getUniqueID(), "", e.getMessage());
        }
    }
}
