/*
 * Builds JSON requests for codex entries, categories, comments, collections, likes, reports and
 * uploads, and sends each through the ExecuteTaskManager singleton with this object as the
 * callback. Every response comes back to onDataLoaded, which picks a parser by the request's
 * unique id and writes results into the public lists and fields. It then reports to the
 * OnFinishListener. Paging state (pn/ps/wd/ids/cateId for the list, cPn/cPs for comments) and
 * codexId must be set before the matching load call. Two counted responses, either categories plus
 * the first list page or a detail plus its first comment page, raise tasks to TOTAL_TASKS, which
 * fires onFinished and sets loaded; later category and list requests then ask for a refresh
 * instead of the cache.
 */
package com.cyririo.fgo.fgowiki;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every request passes this as the callback, so all responses, whatever their endpoint, are
 * handled by the single onDataLoaded below and told apart only by unique id.
 */
public class DataCodex implements ExecuteTaskManager.GetExcuteTaskCallback {


    /**
     * Id and name pair parsed from the forum response of task 17; entries are appended to the bms
     * list in response order.
     */
    class Bms {
        public String id;
        public String name;

        public Bms(String id, String name) {

            this.id = id;
            this.name = name;
        }

    }

    /**
     * One category row from task 9; iconUrl is read from the response's "logo_url" key, not an
     * "icon_url" key.
     */
    public class Cates {
        public String id;
        public String title;
        public String iconUrl;

        public Cates(String id, String title, String iconUrl) {

            this.id = id;
            this.title = title;
            this.iconUrl = iconUrl;

        }

    }

    /**
     * Replaced wholesale on each category response, because case 9 clears it before refilling.
     */
    public List<Cates> cates;
    /**
     * List-page entries: cleared when a response arrives while pn is 1, otherwise appended, so
     * later pages extend the earlier ones.
     */
    public List<Codex> codexList;
    /**
     * Filled one item per loadCodex(String) response; nothing in onDataLoaded clears it, and it
     * does not touch codex or tasks.
     */
    public List<Codex> codexs;
    /**
     * Top-level comments for the current codexId, cleared when a response arrives while cPn is 1;
     * sub-replies live inside each Comment.
     */
    public List<Comment> commentList;
    public List<Bms> bms;

    // 评论
    public int cPn = 1;
    /**
     * Comment page size, sent as "ps"; a response with fewer rows than this sets status to 2. cPn
     * is sent as "pn", and nothing in this class advances it, so callers page comments by changing
     * it.
     */
    public int cPs = 15;
    /**
     * Page count parsed as an int from the comment response's "pc"; cTc keeps the raw "tc" string.
     */
    public int cPc = 0;
    public String cTc;

    // comment
    public String cFloor = "";
    /**
     * cFloor, cSort and cHot are passed unchanged as the "floor", "sort" and "hot" parameters of
     * every comment request.
     */
    public String cSort = "asc";
    public String cHot = "0";
    /**
     * Set from data.id of a successful comment submit (task 19), so it holds the id of the comment
     * just posted.
     */
    public String commentId;

    /**
     * Target of detail, comment, collection and comment-submit requests; it must be set before
     * initCodex, because loadComments is also fired from inside the detail response.
     */
    public String codexId;
    /**
     * List page to request next; it starts at 1 and is incremented after every list response
     * except an empty first page.
     */
    public int pn = 1;
    /**
     * List page size. Last-page detection only applies when pn > 1: a first page of 10 rows still
     * gives status 0 and pn 2, and a second page of 5 rows (5 < 32) gives status 2.
     */
    public int ps = 32;
    /**
     * Search word and id filter for the list; a refresh is only requested when both are empty, pn
     * is 1 and loaded is true.
     */
    public String wd = "";
    public String ids = "";
    /**
     * Defaults to the same value as CHARACTOR_ID. It is sent as the list's "cat" and chooses the
     * detail loader in initCodex.
     */
    public String cateId = "78";

    /**
     * Becomes true only inside the listener branch of onDataLoaded, so without a listener it stays
     * false and requests keep using the cache.
     */
    public boolean loaded = false;

    /**
     * One field shared by list, comment and collection responses, so the value a listener reads in
     * onSuccess belongs to the task just reported, or is left over from an earlier task if that
     * case sets none.
     */
    public int status = 0; // 0 可继续加载 1 没有数据 2 没有更多了 10 已收藏 11 未收藏

    /**
     * Counts completed list, category, detail and comment responses; it is compared to TOTAL_TASKS
     * for equality only.
     */
    public int tasks = 0;

    public int codexsSize;


    /**
     * Replaced by each detail response (character, equipment, material, master, emblem), whichever
     * category it parsed.
     */
    public Codex codex;

    public DataCodex() {

        cates = new ArrayList<>();
        codexList = new ArrayList<>();
        codexs = new ArrayList<>();
        commentList = new ArrayList<>();
        bms = new ArrayList<>();

    }

    /**
     * Each callback is guarded by a null check, so responses still update fields without a
     * listener, but nothing is reported and loaded is never set.
     */
    private OnFinishListener onFinishListener;

    public void setOnFinishListener(OnFinishListener onFinishListener) {
        this.onFinishListener = onFinishListener;
    }

    /**
     * Unique ids for the detail requests; they are also the values that the generic task 56 is
     * mapped onto, using the response's cat_id.
     */
    public static final int TASK_CODEX_CHARACTOR = 500;
    public static final int TASK_CODEX_EQUIPMENT = 501;
    public static final int TASK_CODEX_MATERIAL = 502;
    public static final int TASK_CHARACTOR_EQUIPS = 503;
    public static final int TASK_CODEX_MASTER = 504;
    public static final int TASK_CODEX_EMBLEM = 505;

    /**
     * Two counted responses complete a load: categories plus list (init), or detail plus comments
     * (initCodex).
     */
    public final int TOTAL_TASKS = 2;

    /**
     * Values stored in status by collection check (35) and toggle (36) responses, taken from
     * data.code.
     */
    public final int ITEM_COLLECTED = 10;
    public final int ITEM_UNCOLLECTED = 11;


    /**
     * Category ids compared with cateId before a request and with the response's cat_id after a
     * generic detail request.
     */
    private final String CHARACTOR_ID = "78";
    private final String EQUIPMENT_ID = "79";
    private final String MATERIAL_ID = "80";
    private final String MASTER_ID = "113";
    private final String EMBLEM_ID = "114";


    /**
     * Sends both requests at once; each successful, counted response adds one to tasks, so
     * onFinished fires once both have come back, in either order.
     */
    public void init() {

        // 读取目录;
        loadCates();

        loadData();

    }

    /**
     * The collection check is sent first but never counted toward tasks; it is skipped entirely
     * when no user is signed in. A cateId outside the five known ids falls back to loadCodex(),
     * whose response decides the parser.
     */
    public void initCodex(){

        collectionCheck();

        if (cateId.equals(CHARACTOR_ID)) {
            loadCharactor();
        } else if (cateId.equals(EQUIPMENT_ID)) {
            loadEquipment();
        } else if (cateId.equals(MATERIAL_ID)) {
            loadMaterial();
        } else if (cateId.equals(MASTER_ID)) {
            loadMaster();
        } else if (cateId.equals(EMBLEM_ID)) {
            loadEmblem();
        }
        else {
            loadCodex();
        }

    }


    /**
     * The detail loaders differ only in unique id; the id alone decides which fields onDataLoaded
     * reads from the same "/topic/codex" detail response.
     */
    public void loadEquipment() {

        JsonTask jsonTask = new JsonTask();
        jsonTask.setUniqueID(TASK_CODEX_EQUIPMENT);
        jsonTask.setUri("/topic/codex");
        jsonTask.setParam("action", "detail");
        jsonTask.setParam("id", codexId);
        jsonTask.setParam("cache", "1");

        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(jsonTask, this);
    }

    /**
     * Its response is parsed into the full set of character fields, and loadComments is then fired
     * for the same codexId.
     */
    public void loadCharactor() {

        JsonTask jsonTask = new JsonTask();
        jsonTask.setUniqueID(TASK_CODEX_CHARACTOR);
        jsonTask.setUri("/topic/codex");
        jsonTask.setParam("action", "detail");
        jsonTask.setParam("id", codexId);
        jsonTask.setParam("cache", "1");

        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(jsonTask, this);
    }

    /**
     * Its response fills only id, name, category, icon, "no", "class", "name_jp" and "about".
     */
    public void loadMaterial(){

        JsonTask jsonTask = new JsonTask();
        jsonTask.setUniqueID(TASK_CODEX_MATERIAL);
        jsonTask.setUri("/topic/codex");
        jsonTask.setParam("action", "detail");
        jsonTask.setParam("id", codexId);
        jsonTask.setParam("cache", "1");

        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(jsonTask, this);


    }

    /**
     * Its response fills name_jp, "no" and two pictures, then loads comments.
     */
    public void loadMaster(){

        JsonTask jsonTask = new JsonTask();
        jsonTask.setUniqueID(TASK_CODEX_MASTER);
        jsonTask.setUri("/topic/codex");
        jsonTask.setParam("action", "detail");
        jsonTask.setParam("id", codexId);
        jsonTask.setParam("cache", "1");

        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(jsonTask, this);

    }

    /**
     * Its response fills name_jp, "equipid", star and two pictures, then loads comments.
     */
    public void loadEmblem(){
        JsonTask jsonTask = new JsonTask();
        jsonTask.setUniqueID(TASK_CODEX_EMBLEM);
        jsonTask.setUri("/topic/codex");
        jsonTask.setParam("action", "detail");
        jsonTask.setParam("id", codexId);
        jsonTask.setParam("cache", "1");

        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(jsonTask, this);
    }

    /**
     * Id 56 has no case of its own: onDataLoaded maps it to a detail id through data.cat_id, or to
     * 0, which parses nothing but is still reported through onSuccess.
     */
    public void loadCodex(){
        JsonTask jsonTask = new JsonTask();
        jsonTask.setUniqueID(56);
        jsonTask.setUri("/topic/codex");
        jsonTask.setParam("action", "detail");
        jsonTask.setParam("id", codexId);
        jsonTask.setParam("cache", "1");

        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(jsonTask, this);
    }


    /**
     * Looks the item up in the equipment category by field EQUIPID equal to equipId instead of by
     * codexId; each result is appended to codexs and is not counted.
     */
    public void loadCodex(String equipId) {

        JsonTask jsonTask = new JsonTask();
        jsonTask.setUniqueID(TASK_CHARACTOR_EQUIPS);
        jsonTask.setUri("/topic/codex");
        jsonTask.setParam("action", "detail");
        jsonTask.setParam("cat", EQUIPMENT_ID);
        jsonTask.setParam("field", "EQUIPID");
        jsonTask.setParam("val", equipId);
        jsonTask.setParam("cache", "1");

        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(jsonTask, this);

    }


    /**
     * Before the first completed load it asks for the cached list; after that it asks for a
     * refresh.
     */
    public void loadCates() {
        JsonTask jsonTask = new JsonTask();
        jsonTask.setUniqueID(9);
        jsonTask.setUri("/topic/codex");
        jsonTask.setParam("action", "cats");
        jsonTask.setParam("show", "1");
        if (loaded)
            jsonTask.setParam("refresh", "1");
        else
            jsonTask.setParam("cache", "1");
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(jsonTask, this);
    }

    /**
     * Three cases: not yet loaded sends cache=1; loaded, on the first page and with no filter
     * sends refresh=1; anything else, for example loaded with pn 2, sends neither flag.
     */
    public void loadData() {
        JsonTask jsonTask = new JsonTask();
        jsonTask.setUniqueID(8);
        jsonTask.setUri("/topic/codex");
        jsonTask.setParam("action", "list");
        jsonTask.setParam("cat", cateId);
        jsonTask.setParam("ids", ids);

        jsonTask.setParam("wd", wd);
        jsonTask.setParam("ps", ps + "");
        jsonTask.setParam("pn", pn + "");
        if(!loaded)
            jsonTask.setParam("cache", "1");
        else if(pn == 1 && wd.equals("") && ids.equals(""))
            jsonTask.setParam("refresh", "1");

        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(jsonTask, this);
    }


    /**
     * Its response is read from the "data" array rather than "list" and appended to bms without
     * counting toward tasks.
     */
    public void loadBms() {

        JsonTask jsonTask = new JsonTask();
        jsonTask.setUniqueID(17);
        jsonTask.setUri("/topic/forum");
        jsonTask.setParam("action", "bms");
        jsonTask.setParam("cache", "1");
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(jsonTask, this);

    }

    /**
     * Uses the current cPn/cPs and comment filters. Because each detail case calls it, a detail
     * load always asks for whichever comment page cPn holds at that moment.
     */
    public void loadComments() {

        JsonTask jsonTask = new JsonTask();
        jsonTask.setUniqueID(18);
        jsonTask.setUri("/topic/comment");
        jsonTask.setParam("action", "list");
        jsonTask.setParam("classes", "codex");
        jsonTask.setParam("id", codexId);
        jsonTask.setParam("ps", cPs + "");
        jsonTask.setParam("pn", cPn + "");
        jsonTask.setParam("floor", cFloor);
        jsonTask.setParam("sort", cSort);
        jsonTask.setParam("hot", cHot);

        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(jsonTask, this);
    }

    /**
     * Unlike collectionCheck it sends no "action"; the response shares the check's case, so status
     * ends up showing the state after the toggle.
     */
    public void collectionAction() {

        JsonTask jsonTask = new JsonTask();
        jsonTask.setUniqueID(36);
        jsonTask.setUri("/user/collection");
        jsonTask.setParam("classes", "codex");
        jsonTask.setParam("id", codexId);

        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(jsonTask, this);

    }

    /**
     * With no signed-in user it returns without a request, leaving status as it was.
     */
    public void collectionCheck() {
        if(UserInfo.shared().user == null){
            return;
        }
        JsonTask jsonTask = new JsonTask();
        jsonTask.setUniqueID(35);
        jsonTask.setUri("/user/collection");
        jsonTask.setParam("action", "check");
        jsonTask.setParam("classes", "codex");
        jsonTask.setParam("id", codexId);

        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(jsonTask, this);

    }

    /**
     * On success the new comment's id is stored in commentId; the lists are not updated here.
     */
    public void commentSubmit(String content, String bms, String imgString) {

        JsonTask jsonTask = new JsonTask();
        jsonTask.setUniqueID(19);
        jsonTask.setUri("/topic/comment");
        jsonTask.setParam("action", "submit");
        jsonTask.setParam("classes", "codex");
        jsonTask.setParam("bms", bms);
        jsonTask.setParam("images", imgString);
        jsonTask.setParam("id", codexId);
        jsonTask.setParam("content", content);

        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(jsonTask, this);
    }

    /**
     * editLevel chooses the endpoint: "lz" uses the comment delete action with id 47, and "bms"
     * uses the admin thread "comment" action with id 1015. The comment id is added in either case.
     */
    public void commentDelete(String commentId, String editLevel) {

        JsonTask jsonTask = new JsonTask();

        if (editLevel.equals("lz")) {
            jsonTask.setUniqueID(47);
            jsonTask.setUri("/topic/comment");
            jsonTask.setParam("action", "delete");
        }
        if (editLevel.equals("bms")) {
            jsonTask.setUniqueID(1015);
            jsonTask.setUri("/admin/thread");
            jsonTask.setParam("action", "comment");
        }

        jsonTask.setParam("comment", commentId);
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(jsonTask, this);
    }

    /**
     * Id 22 has no case in onDataLoaded, so a success only reaches onSuccess(22, status) with an
     * unchanged status.
     */
    public void uploadPhoto(String vid, String imgData, String slot) {

        JsonTask jsonTask = new JsonTask();
        jsonTask.setUri("/index/upload");
        jsonTask.setUniqueID(22);
        jsonTask.setParam("vid", vid);
        jsonTask.setParam("classes", "comment");
        jsonTask.setParam("imgdata", imgData);
        jsonTask.setParam("slot", slot);

        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(jsonTask, this);

    }


    /**
     * descString is sent as "classes", telling the report endpoint what kind of item itemId refers
     * to.
     */
    public void actionReport(String itemId, String descString){
        JsonTask jsonTask = new JsonTask();
        jsonTask.setUri("/topic/report");
        jsonTask.setUniqueID(24);
        jsonTask.setParam("id", itemId);
        jsonTask.setParam("classes", descString);

        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(jsonTask, this);
    }

    /**
     * actionString is passed straight through as "action"; like the report, the response is only
     * reported, never parsed.
     */
    public void like(String itemId, String descString, String actionString){

        JsonTask jsonTask = new JsonTask();
        jsonTask.setUniqueID(48);
        jsonTask.setUri("/topic/likes");
        jsonTask.setParam("action", actionString);
        jsonTask.setParam("id", itemId);
        jsonTask.setParam("classes", descString);

        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(jsonTask, this);

    }

    /**
     * Every response goes through the same path: transport check, server code check, id mapping,
     * parse by id, then onSuccess, with onFinished once tasks reaches TOTAL_TASKS.
     */
    @Override
    public void onDataLoaded(ExecuteTask executeTask) {

        // A negative task status or a null result is reported as onFailed(0, "", ""), so the
        // listener cannot tell which request failed.
        if (executeTask.getStatus() >= 0 && executeTask.getResult() != null) {
            JSONObject jsonObject = (JSONObject) executeTask.getResult();
            try {
                // Any "c" other than "1000" is passed to onFailed with the server's "c" and "m",
                // and the method returns before any field or counter changes.
                if (!jsonObject.getString("c").equals("1000")) {

                    if (onFinishListener != null) {
                        onFinishListener.onFailed(executeTask.getUniqueID(),
                                jsonObject.getString("c"),
                                jsonObject.getString("m"));
                    }
                    return;
                }
                // taskType can differ from the unique id: it is rewritten only for the generic
                // request 56, and the rewritten value is what onSuccess receives.
                int taskType = executeTask.getUniqueID();
                if(taskType == 56){
                    String catId = ((JSONObject)executeTask.getResult()).
                            getJSONObject("data").getString("cat_id");
                    if (catId.equals(CHARACTOR_ID)){
                        taskType = TASK_CODEX_CHARACTOR;
                    }
                    else if (catId.equals(EQUIPMENT_ID)){
                        taskType = TASK_CODEX_EQUIPMENT;
                    }
                    else if (catId.equals(MATERIAL_ID)){
                        taskType = TASK_CODEX_MATERIAL;
                    }
                    else if (catId.equals(MASTER_ID)){
                        taskType = TASK_CODEX_MASTER;
                    }
                    else if (catId.equals(EMBLEM_ID)){
                        taskType = TASK_CODEX_EMBLEM;
                    }
                    else
                        taskType = 0;
                }

                // Cases without a listed id (22, 24, 47, 48, 1015, 0) fall through without parsing
                // and still reach the onSuccess call below.
                switch (taskType) {
                    case 8: {
                        // Clearing on the first page lets a refresh replace the list instead of
                        // duplicating rows.
                        if(pn == 1)
                            codexList.clear();

                        JSONArray jsonArray = ((JSONObject) executeTask.getResult()).getJSONArray("list");

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.getJSONObject(i);

                            Codex codex = new Codex(object.getString("id"), object.getString("name"),
                                    object.getString("cat_id"), object.getString("icon_url"));

                            codexList.add(codex);
                        }

                        // An empty first page sets status 1 and skips the pn and tasks increments,
                        // so onFinished cannot fire for that load.
                        if (pn == 1 && jsonArray.length() <= 0) {
                            status = 1;
                        } else {
                            if(jsonArray.length() < ps && pn > 1)
                                status = 2;
                            else
                                status = 0;
                            pn++;
                            tasks++;
                        }
                        break;
                    }
                    case 9: {
                        cates.clear();
                        JSONArray jsonArray = ((JSONObject) executeTask.getResult()).getJSONArray("list");

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.getJSONObject(i);

                            Cates cates = new Cates(
                                    object.getString("id"),
                                    object.getString("title"),
                                    object.getString("logo_url")
                            );
                            // this. is needed because the local variable cates shadows the field
                            // inside this loop.
                            this.cates.add(cates);
                        }
                        tasks++;
                        break;
                    }
                    case TASK_CODEX_CHARACTOR:{

                        // Every key is read with getString, so a key the response lacks throws;
                        // the catch then reports onFailed with this task's id, and codex may
                        // already hold a partly filled object.
                        JSONObject data = ((JSONObject) executeTask.getResult()).getJSONObject("data");
                        codex = new Codex(data.getString("id"),data.getString("name"),
                                data.getString("cat_id"),data.getString("icon_url"));

                        codex.star = data.getString("star");
                        codex.namejp = data.getString("name_jp");
                        codex.nameen = data.getString("name_en");
                        codex.charid = data.getString("char_id");
                        codex.aliases = data.getString("aliases");
                        codex.arthit  = data.getString("arthit");
                        codex.attributes = data.getString("attributes");
                        // "&amp;" in these text fields becomes a line break. In origin it becomes
                        // a space instead.
                        codex.attributes = codex.attributes.replace("&amp;","\n");
                        codex.bushit = data.getString("bushit");
                        codex.camp = data.getString("camp");
                        codex.crit = data.getString("crit");
                        codex.critpr = data.getString("critpr");
                        codex.cv = data.getString("cv");
                        codex.cost = data.getString("cost");
                        codex.illust = data.getString("illust");
                        codex.death = data.getString("death");
                        codex.exhit = data.getString("exhit");
                        codex.gender = data.getString("gender");
                        codex.gender = codex.gender.replace("&amp;","\n");
                        codex.height = data.getString("height");
                        codex.height = codex.height.replace("&amp;","\n");
                        codex.origin = data.getString("origin");
                        codex.origin = codex.origin.replace("&amp;"," ");
                        codex.quihit = data.getString("quihit");
                        codex.region = data.getString("region");
                        codex.region = data.getString("region");
                        codex.property = data.getString("property");
                        codex.thit = data.getString("thit");
                        codex.weight = data.getString("weight");
                        codex.weight = codex.weight.replace("&amp;","\n");
                        codex.whereremark = data.getString("whereremark");
                        codex.lv1hp = data.getString("lv1_hp");
                        codex.lvmax4hp = data.getString("lvmax4_hp");
                        codex.lv80hp = data.getString("lv80_hp");
                        codex.lv90hp = data.getString("lv90_hp");
                        codex.lv100hp = data.getString("lv100_hp");
                        codex.lv1atk = data.getString("lv1_atk");
                        codex.lvmax4atk = data.getString("lvmax4_atk");
                        codex.lv80atk = data.getString("lv80_atk");
                        codex.lv90atk = data.getString("lv90_atk");
                        codex.lv100atk = data.getString("lv100_atk");
                        codex.qcards = data.getString("card_quick");
                        codex.acards = data.getString("card_arts");
                        codex.bcards = data.getString("card_buster");
                        codex.job = data.getString("class");

                        codex.jblv1 = data.getString("jb_lv1");
                        codex.jblv2 = data.getString("jb_lv2");
                        codex.jblv3 = data.getString("jb_lv3");
                        codex.jblv4 = data.getString("jb_lv4");
                        codex.jblv5 = data.getString("jb_lv5");
                        codex.jblv6 = data.getString("jb_lv6");
                        codex.jblv7 = data.getString("jb_lv7");
                        codex.jblv8 = data.getString("jb_lv8");
                        codex.jblv9 = data.getString("jb_lv9");
                        codex.jblv10 = data.getString("jb_lv10");
                        codex.jblv11 = data.getString("jb_lv11");
                        codex.jblv12 = data.getString("jb_lv12");
                        codex.jblv13 = data.getString("jb_lv13");
                        codex.jblv14 = data.getString("jb_lv14");
                        codex.jblv15 = data.getString("jb_lv15");

                        // The pipe is escaped because split takes a regex and a bare | means
                        // alternation; for example "a|b|c|d|e|f|g|h|i|j" gives 10 parts mapped in
                        // order to jbpri6 through jbpri15.
                        String tmpString[] = data.getString("jb_pri").split("\\|");

                        // Fewer than 10 parts, including a single empty part, makes all ten values
                        // "-"; parts beyond the tenth are ignored.
                        if(tmpString.length < 10)
                            tmpString = new String[]{"-","-","-","-","-","-","-","-","-","-"};

                        codex.jbpri6 = tmpString[0];
                        codex.jbpri7 = tmpString[1];
                        codex.jbpri8 = tmpString[2];
                        codex.jbpri9 = tmpString[3];
                        codex.jbpri10 = tmpString[4];
                        codex.jbpri11 = tmpString[5];
                        codex.jbpri12 = tmpString[6];
                        codex.jbpri13 = tmpString[7];
                        codex.jbpri14 = tmpString[8];
                        codex.jbpri15 = tmpString[9];

                        codex.tname = data.getString("t_name");
                        codex.tvideo = data.getString("t_video");

                        codex.tdpointa = data.getString("tdpointa");
                        codex.tdpointb = data.getString("tdpointb");
                        codex.tdpointq = data.getString("tdpointq");
                        codex.tdpointex = data.getString("tdpointex");

                        codex.initiativenp = data.getString("initiativenp");
                        codex.passive = data.getString("passive");
                        codex.gluten = data.getString("gluten");
                        codex.durable = data.getString("durable");
                        codex.agile = data.getString("agile");
                        codex.magic = data.getString("magic");
                        codex.lucky = data.getString("lucky");
                        codex.treasure = data.getString("treasure");

                        codex.pic1 = data.getString("pic1");
                        codex.pic2 = data.getString("pic2");
                        codex.pic3 = data.getString("pic3");
                        codex.pic4 = data.getString("pic4");
                        codex.pic5 = data.getString("pic5");
                        codex.pic6 = data.getString("pic6");
                        codex.pic7 = data.getString("pic7");
                        codex.pic8 = data.getString("pic8");

                        codex.img1 = data.getString("img1");
                        codex.img2 = data.getString("img2");
                        codex.img3 = data.getString("img3");
                        codex.img4 = data.getString("img4");
                        codex.img5 = data.getString("img5");
                        codex.img6 = data.getString("img6");
                        codex.img7 = data.getString("img7");

                        codex.equips = data.getString("equips");

                        // The detail bumps tasks once here and the comment response bumps it
                        // again, which is how a detail load reaches TOTAL_TASKS.
                        loadComments();

                        tasks++;

                        break;
                    }
                    case TASK_CODEX_EQUIPMENT:{
                        JSONObject data = ((JSONObject) executeTask.getResult()).getJSONObject("data");
                        codex = new Codex(data.getString("id"),data.getString("name"),
                                data.getString("cat_id"),data.getString("icon_url"));
                        codex.star = data.getString("star");
                        codex.namejp = data.getString("name_jp");
                        codex.charid = data.getString("equipid");
                        codex.cost = data.getString("cost");
                        // Only the equipment parser turns empty hp/atk strings into "0"; the
                        // "lvmax_*" keys are stored in the lvmax4 fields.
                        codex.lv1hp = data.getString("lv1_hp").isEmpty() ? "0" : data.getString("lv1_hp");
                        codex.lvmax4hp = data.getString("lvmax_hp").isEmpty() ? "0" : data.getString("lvmax_hp");
                        codex.lv1atk = data.getString("lv1_atk").isEmpty() ? "0" : data.getString("lv1_atk");
                        codex.lvmax4atk = data.getString("lvmax_atk").isEmpty() ? "0" : data.getString("lvmax_atk");
                        codex.pic1 = data.getString("pic1");
                        codex.pic2 = data.getString("pic2");
                        codex.illust = data.getString("illust");
                        codex.whereremark = data.getString("wherefrom");
                        loadComments();
                        tasks++;
                        break;
                    }
                    case TASK_CODEX_MATERIAL:{
                        JSONObject data = ((JSONObject) executeTask.getResult()).getJSONObject("data");
                        codex = new Codex(data.getString("id"),data.getString("name"),
                                data.getString("cat_id"),data.getString("icon_url"));
                        // Material responses reuse existing fields: "no" goes into charid, "class"
                        // into nameen and "about" into description.
                        codex.charid = data.getString("no");
                        codex.nameen = data.getString("class");
                        codex.namejp = data.getString("name_jp");
                        codex.description = data.getString("about");
                        loadComments();
                        tasks++;
                        break;
                    }
                    case TASK_CHARACTOR_EQUIPS:{
                        JSONObject data = ((JSONObject) executeTask.getResult()).getJSONObject("data");
                        Codex codexItem =  new Codex(data.getString("id"),data.getString("name"),
                                data.getString("cat_id"),data.getString("icon_url"));
                        codexs.add(codexItem);
                        break;
                    }
                    case TASK_CODEX_MASTER:{
                        JSONObject data = ((JSONObject) executeTask.getResult()).getJSONObject("data");
                        codex = new Codex(data.getString("id"),data.getString("name"),
                                data.getString("cat_id"),data.getString("icon_url"));
                        codex.namejp = data.getString("name_jp");
                        codex.charid = data.getString("no");
                        codex.pic1 = data.getString("pic1");
                        codex.pic2 = data.getString("pic2");
                        loadComments();
                        tasks++;
                        break;
                    }
                    case TASK_CODEX_EMBLEM:{
                        JSONObject data = ((JSONObject) executeTask.getResult()).getJSONObject("data");
                        codex = new Codex(data.getString("id"),data.getString("name"),
                                data.getString("cat_id"),data.getString("icon_url"));
                        codex.namejp = data.getString("name_jp");
                        codex.charid = data.getString("equipid");
                        codex.star = data.getString("star");
                        codex.pic1 = data.getString("pic1");
                        codex.pic2 = data.getString("pic2");
                        loadComments();
                        tasks++;
                        break;
                    }
                    case 18: {
                        // 评论
                        if (cPn == 1) {
                            commentList.clear();
                        }
                        JSONObject jsondata = (JSONObject) executeTask.getResult();
                        JSONArray jsonArray = jsondata.getJSONArray("list");

                        for (int i = 0; i < jsonArray.length(); i++) {

                            JSONObject subObject = jsonArray.getJSONObject(i);
                            // Both "imgs" and "subs" must be arrays; if either is missing, the
                            // whole page fails through the catch.
                            JSONArray subArray = subObject.getJSONArray("imgs");
                            JSONArray subSubArray = subObject.getJSONArray("subs");

                            Comment comment = new Comment(subObject.getString("id"),
                                    subObject.getString("user_id"),
                                    subObject.getString("nickname"),
                                    subObject.getString("add_time"),
                                    subObject.getString("avatar"),
                                    subObject.getString("content"),
                                    subObject.getString("at_id"),
                                    subObject.getString("at_name"),
                                    subObject.getString("floor_id"),
                                    subObject.getString("item_id"),
                                    subObject.getString("item_class"),
                                    subObject.getString("up_nums"),
                                    subObject.getString("forum_level"),
                                    subObject.getString("forum_role"),
                                    subObject.getString("attachment"),
                                    subObject.getString("forum_seal"),
                                    subArray
                            );

                            // sub_nums is parsed as an int, so a non-numeric value throws and the
                            // page is reported as failed.
                            comment.setSubNums(Integer.parseInt(subObject.getString("sub_nums")));

                            for (int j = 0; j < subSubArray.length(); j++) {

                                JSONObject ssubObject = subSubArray.getJSONObject(j);
                                // Sub-replies are built with empty floor, level, role, attachment
                                // and seal values and a null image array; they are not checked
                                // against blocked users.
                                comment.setSubs(new Comment(
                                        ssubObject.getString("id"),
                                        ssubObject.getString("user_id"),
                                        ssubObject.getString("nickname"),
                                        ssubObject.getString("add_time"),
                                        ssubObject.getString("avatar"),
                                        ssubObject.getString("content"),
                                        ssubObject.getString("at_id"),
                                        ssubObject.getString("at_name"),
                                        "",
                                        ssubObject.getString("item_id"),
                                        ssubObject.getString("item_class"),
                                        ssubObject.getString("up_nums"),
                                        "",
                                        "",
                                        "",
                                        "",
                                        null));
                            }
                            // Blocked users are dropped after parsing, but the status check below
                            // counts the raw array: 15 rows with 2 blocked adds 13 comments and
                            // still sets status 0.
                            if(!UserInfo.shared().blockUsers.containsKey(comment.getUserId()))
                                commentList.add(comment);
                        }
                        if (jsonArray.length() < cPs)
                            status = 2;
                        else
                            status = 0;

                        // "pc" must be numeric or parseInt throws, which sends this response to
                        // onFailed after the comments were already added.
                        cPc = Integer.parseInt(jsondata.getString("pc"));
                        cTc = jsondata.getString("tc");

                        tasks++;
                        break;
                    }
                    case 17:{
                        JSONArray jsonArray = ((JSONObject) executeTask.getResult()).getJSONArray("data");
                        for(int i =0; i < jsonArray.length(); i++){
                            JSONObject subObject = jsonArray.getJSONObject(i);
                            Bms bmItem = new Bms(subObject.getString("id"),subObject.getString("name"));
                            this.bms.add(bmItem);
                        }
                        break;
                    }
                    case 19:{

                        JSONObject data = ((JSONObject) executeTask.getResult()).getJSONObject("data");
                        commentId = data.getString("id");
                        break;
                    }
                    // Check and toggle share this parsing: data.code "1" means collected, any
                    // other value means not collected.
                    case 35:
                    case 36:{

                        JSONObject data = jsonObject.getJSONObject("data");
                        if(data.getString("code").equals("1"))
                            status = ITEM_COLLECTED;
                        else
                            status = ITEM_UNCOLLECTED;

                    }
                }

                if (onFinishListener != null) {
                    // 0 加载 10 已收藏 11 未收藏
                    onFinishListener.onSuccess(taskType, status);

                    // Only exact equality fires onFinished, so list pages that push tasks past 2
                    // do not fire it again unless something resets the public counter.
                    if (tasks == TOTAL_TASKS) {
                        loaded = true;
                        onFinishListener.onFinished();
                    }
                }
            } catch (Exception e) {

                // Any exception thrown in the try, including JSON key errors and number parsing,
                // is reported with the unique id and the exception message, which may be null.
                if (onFinishListener != null)
                    onFinishListener.onFailed(executeTask.getUniqueID(), "", e.getMessage());

            }
        } else {

            if (onFinishListener != null)
                onFinishListener.onFailed(0, "", "");

        }
    }

    /**
     * Success ids are task ids (after the 56 mapping), and failure ids are unique ids, or 0 when
     * no response was received.
     */
    public interface OnFinishListener {

        // 当前所有数据加载完毕
        void onFinished();

        // 0 可继续加载 1 没有数据 2 当前没有更多了 10 已收藏 11 未收藏
        void onSuccess(int id, int status);

        // 失败
        void onFailed(int id, String c, String m);

    }

}
