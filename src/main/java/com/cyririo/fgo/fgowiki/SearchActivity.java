/*
 * Search screen that starts in one of three layouts and returns the chosen search to the caller as
 * a result bundle. onCreate reads the "from" extra and picks the home, codex or forum layout. It
 * then starts that mode's requests, which share one jsonCallBack that routes each response by the
 * task's unique ID into a list and a matching init method that builds tappable views. Tapping a
 * word or chip, pressing the keyboard action, or pressing cancel calls finish(). The overridden
 * finish() first runs onFinish, which packs the typed word, label, fcat and selected filter ids
 * into the result and records the word in the stored history.
 */
package com.cyririo.fgo.fgowiki;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchActivity extends BaseActivity implements TextView.OnEditorActionListener, View.OnClickListener{

    /**
     * btnCancel doubles as the confirm button in codex mode, where initFilter changes its text and
     * colour as filter chips are toggled.
     */
    private TextView btnCancel, btnClear;
    private EditText editorWd;
    /**
     * searchLabels exists only in home mode, searchFcats only in forum mode, and searchHistory in
     * every mode; the others stay null outside their mode.
     */
    private WrapLayout searchHistory, searchLabels, searchFcats;
    private LinearLayout searchRanks, searchFilters, searchDaren, searchThreads;
    /**
     * Recent search terms, oldest first, capped at 10 by setHistory and persisted as one
     * "|"-joined preference string.
     */
    private List<String> history;
    /**
     * ranks holds home-mode hot entries and threads holds forum-mode threads; both reuse Ranks,
     * with empty classes and coverUrl for threads.
     */
    private List<Ranks> ranks, threads;
    private List<Label> labels;
    /**
     * filters holds the sorted top-level codex attributes, each carrying its options; ids holds
     * the options the user has toggled on. ids is created only by initCodex, and onFinish uses its
     * non-null state to detect codex mode.
     */
    private List<Filter> filters, ids;
    private List<Daren> darens;
    private List<DataForum.Fcat> fcats;

    /**
     * label and fcat stay null unless the user taps a label or fcat chip; onFinish sends them as
     * they are and uses a null label to decide whether to record history.
     */
    private String codexCate, label, forumId;
    private String fcat;
    /**
     * editor comes from sharePref and is reused for every history write; both are created in
     * init() and used by setHistory, loadHistory and the clear-history button.
     */
    SharedPreferences.Editor editor;
    SharedPreferences sharePref;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = this.getIntent();
        String from = intent.getStringExtra("from");
        if(from.equals("home")){
            setContentView(R.layout.activity_search_home);
            initHome();
            loadLabel();
            loadRanks();
        }else if(from.equals("codex")){
            setContentView(R.layout.activity_search_codex);
            this.codexCate = intent.getStringExtra("cate");
            initCodex();
            loadFilter();
        }else{
           setContentView(R.layout.activity_search_forum);
           this.forumId = intent.getStringExtra("forum");
           initForum();
           loadDaren();
           loadThreads();
           loadFcats();
        }
        overridePendingTransition(R.anim.hold, R.anim.hold);
        init();
        setStatusBarColor();
        loadHistory();
    }

    /**
     * Binds the views common to all three layouts and makes this activity the listener for cancel,
     * clear-history and keyboard actions. It must run before loadHistory and before any user tap,
     * because those read editorWd, sharePref and history.
     */
    public void init(){
        sharePref = getPreferences(Context.MODE_PRIVATE);
        editor = sharePref.edit();
        btnCancel = (TextView)findViewById(R.id.btn_search_cancel);
        editorWd = (EditText)findViewById(R.id.editor_search_wd);
        searchHistory = (WrapLayout)findViewById(R.id.search_history);
        btnClear = (TextView)findViewById(R.id.clear_history);
        btnCancel.setOnClickListener(this);
        btnClear.setOnClickListener(this);
        editorWd.setOnEditorActionListener(this);
        history = new ArrayList<String>();

    };

    public void initCodex(){
        searchFilters = (LinearLayout)findViewById(R.id.search_filters);
        filters = new ArrayList<Filter>();
        ids = new ArrayList<Filter>();
    }

    public void initForum(){
        searchDaren = (LinearLayout)findViewById(R.id.search_daren);
        searchThreads = (LinearLayout)findViewById(R.id.search_threads);
        searchFcats = (WrapLayout)findViewById(R.id.search_fcats);
        darens = new ArrayList<Daren>();
        threads = new ArrayList<Ranks>();
        // fcats is taken from shared Storage rather than fetched here; loadFcats renders it
        // synchronously right after this.
        fcats = Storage.shared().getFcats();
    }

    public void initHome(){
        searchLabels = (WrapLayout)findViewById(R.id.search_labels);
        searchRanks = (LinearLayout)findViewById(R.id.search_ranks);
        ranks = new ArrayList<Ranks>();
        labels = new ArrayList<Label>();
    }

    /**
     * Adds a non-blank term only if it is not already present, then trims to 10 by dropping the
     * oldest entry at index 0. For example, with 10 stored terms, adding "x" makes 11 and removes
     * the first one, leaving 10. The whole list is rewritten on every call, even when nothing was
     * added.
     */
    public void setHistory(String string){
        if(!string.trim().isEmpty())
            if(!history.contains(string)) history.add(string);
        if(history.size() > 10)  history.remove(0);
        String[] record = history.toArray(new String[history.size()]);
        editor.putString("history", TextUtils.join("|", record));
        editor.apply();
    }

    /**
     * split takes a regex, so "|" is wrapped in a character class to match it literally. An empty
     * preference splits to a single "" element, which the blank check drops, leaving history
     * empty.
     */
    public void loadHistory(){
        String histories = sharePref.getString("history", "");
        String[] record = histories.split("[|]");
        for(int i = 0; i < record.length; i++){
            if(!record[i].trim().isEmpty())  history.add(record[i]);
        }
        initHistory();
    }

    public void initHistory(){
        // Walks from the end so the newest term is placed first in the wrap layout.
        for(int i = history.size() - 1; i >= 0; i--){
            if(i < 0) break;
            TextView wd = new TextView(this);
            WrapLayout.LayoutParams params = new WrapLayout.LayoutParams(WrapLayout.LayoutParams.WRAP_CONTENT,
                    dp2px(25));
            wd.setBackground(getResources().getDrawable(R.drawable.background_avatar));
            wd.setTextColor(getResources().getColor(R.color.textGray));
            wd.setGravity(Gravity.CENTER);
            wd.setTextSize(14);
            wd.setPadding(dp2px(5),0, dp2px(5), 0);
            wd.setText(history.get(i));
            // Tapping a history word puts it in the editor and finishes, so onFinish returns it as
            // "wd"; setHistory will not add it again because it is already in the list.
            wd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextView temp = (TextView)v;
                    editorWd.setText(temp.getText());
                    finish();
                }
            });
            searchHistory.addView(wd, params);
        }
    }

    public void loadLabel(){
        JsonTask task = new JsonTask();
        // Unique ID 23 is the key jsonCallBack switches on to parse the response as labels and
        // call initLabel.
        task.setUniqueID(23);
        task.setUri("/topic/label");
        task.setParam("action", "list");
        task.setParam("limit", "10");
        task.setParam("cache", "1");
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(task, new jsonCallBack());
    }

    public void initLabel(){
        for(int i = 0; i < labels.size(); i++){
            Label temp = labels.get(i);
            TextView wd = new TextView(this);
            WrapLayout.LayoutParams params = new WrapLayout.LayoutParams(WrapLayout.LayoutParams.WRAP_CONTENT,
                    dp2px(25));
            wd.setBackground(getResources().getDrawable(R.drawable.background_avatar));
            wd.setTextColor(getResources().getColor(R.color.textDark));
            wd.setGravity(Gravity.CENTER);
            wd.setTextSize(14);
            wd.setPadding(dp2px(5),0, dp2px(5), 0);
            wd.setText(temp.title);
            wd.setTag(temp);
            // A label tap sets both the editor text and the label id. Because label is then
            // non-null, onFinish skips recording the label title in history.
            wd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextView temp = (TextView)v;
                    Label label = (Label)temp.getTag();
                    editorWd.setText(label.title);
                    SearchActivity.this.label = label.id;
                    finish();
                }
            });
            searchLabels.addView(wd, params);
        }
    }

    public void loadRanks(){
        JsonTask task = new JsonTask();
        // Unique ID 7 routes this response to the ranks branch of jsonCallBack; at most 5 entries
        // are requested.
        task.setUniqueID(7);
        task.setUri("/topic/searchs");
        task.setParam("action", "rank");
        task.setParam("limit", "5");
        task.setParam("cache", "1");
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(task, new jsonCallBack());
    }

    public void initRanks(){
        for(int i = 0; i < ranks.size(); i++){
            Ranks tempRank = ranks.get(i);
            TextView wd = new TextView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    dp2px(25));
            params.setMargins(0,0,0, dp2px(5));
            wd.setTextColor(getResources().getColor(R.color.textGray));
            wd.setGravity(Gravity.CENTER_VERTICAL);
            wd.setSingleLine(true);
            wd.setEllipsize(TextUtils.TruncateAt.END);
            wd.setTextSize(14);
            wd.setText(tempRank.title);
            wd.setTag(tempRank);
            // A rank tap opens the web view for that entry directly and leaves this screen open,
            // so no search result is produced.
            wd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextView temp = (TextView)v;
                    Ranks rank = (Ranks)temp.getTag();
                    WebviewActivity.openActivity(SearchActivity.this, rank.classes, rank.id, rank.coverUrl);
                }
            });
            searchRanks.addView(wd, params);
        }
    }

    public void loadFilter(){
        JsonTask task = new JsonTask();
        // Unique ID 10 routes the attribute response to the filter branch; cat narrows it to the
        // codex category passed in the intent.
        task.setUniqueID(10);
        task.setUri("/topic/codex");
        task.setParam("action", "attributes");
        task.setParam("cat", this.codexCate);
        task.setParam("cache", "1");
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(task, new jsonCallBack());
    }

    public void initFilter(){
        LayoutInflater factory = LayoutInflater.from(this);
        // Orders by sortOrder ascending by comparison rather than subtraction. The same comparator
        // sorts both the top-level filters and each filter's options. Collections.sort is stable,
        // so entries with equal sortOrder keep the order in which jsonCallBack added them.
        Comparator<Filter> comparator = new Comparator<Filter>() {
            @Override
            public int compare(Filter lhs, Filter rhs) {
                if(lhs.sortOrder < rhs.sortOrder) return -1;
                else if(lhs.sortOrder > rhs.sortOrder) return 1;
                else return 0;
            }
        };
        Collections.sort(filters, comparator);
        for(int i = 0; i < filters.size(); i++){
            Filter filter = filters.get(i);
            // One inflated codex_filter block per top-level filter, holding its display name and a
            // wrap layout of its options. A filter with no options still shows its heading.
            View dialogView = factory.inflate(R.layout.codex_filter, null);
            TextView filterName = (TextView)dialogView.findViewById(R.id.filer_name);
            filterName.setText(filter.disp);
            WrapLayout wd = (WrapLayout)dialogView.findViewById(R.id.filter_selections);
            Collections.sort(filter.selections, comparator);
            for(int j = 0; j < filter.selections.size(); j++){
                Filter selection = filter.selections.get(j);
                TextView temp = new TextView(this);
                WrapLayout.LayoutParams params = new WrapLayout.LayoutParams(WrapLayout.LayoutParams.WRAP_CONTENT,
                        dp2px(25));
                temp.setBackground(getResources().getDrawable(R.drawable.background_avatar));
                temp.setTextColor(getResources().getColor(R.color.textDark));
                temp.setGravity(Gravity.CENTER);
                temp.setTextSize(14);
                temp.setPadding(dp2px(5),0, dp2px(5), 0);
                temp.setText(selection.disp);
                temp.setTag(selection);
                temp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TextView temp = (TextView)v;
                        Filter tagFilter = (Filter)temp.getTag();

                        // Toggles membership by the tagged Filter object. Filter does not override
                        // equals, so contains and remove compare by identity, and each chip's tag
                        // is the one instance stored in filter.selections.
                        if(ids.contains(tagFilter)){
                            ids.remove(tagFilter);
                            temp.setBackground(getResources().getDrawable(R.drawable.background_avatar));
                            temp.setTextColor(getResources().getColor(R.color.textDark));
                        }else{
                            ids.add(tagFilter);
                            temp.setBackground(getResources().getDrawable(R.drawable.background_selected));
                            temp.setTextColor(getResources().getColor(R.color.textWhite));
                        }
                        // The cancel button turns into a blue confirm button when the first option
                        // is selected and reverts when the last is cleared. Sizes above one leave
                        // it as it was.
                        if(ids.isEmpty()){
                            btnCancel.setTextColor(getResources().getColor(R.color.textDark));
                            btnCancel.setText(getResources().getString(R.string.text_cancel));
                        }else if(ids.size() == 1){
                            btnCancel.setTextColor(getResources().getColor(R.color.textBlue));
                            btnCancel.setText(getResources().getString(R.string.text_confirm));
                        }
                    }
                });
                wd.addView(temp, params);
            }
            searchFilters.addView(dialogView);
        }
    }

    public void loadDaren(){
        JsonTask task = new JsonTask();
        // Unique ID 15 routes this forum response to the Daren branch, which fills darens and
        // calls initDaren.
        task.setUniqueID(15);
        task.setUri("/topic/forum");
        task.setParam("action", "daren");
        task.setParam("forum", this.forumId);
        task.setParam("cache", "1");
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(task, new jsonCallBack());
    }

    public void initDaren(){
        LayoutInflater factory = LayoutInflater.from(this);
        for(int i = 0; i < darens.size(); i++){
            Daren daren = darens.get(i);
            View view = factory.inflate(R.layout.codex_cates, null);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(dp2px(5), 0, dp2px(5), 0);
            UrlImageView icon = (UrlImageView)view.findViewById(R.id.cates_icon);
            TextView textView = (TextView)view.findViewById(R.id.cates_name);
            textView.setTextColor(getResources().getColor(R.color.textColor));
            // The avatar URL is set as the icon's tag as well as passed to setImageURL.
            icon.setTag(daren.avatar);
            icon.setImageURL(daren.avatar, "avatar");
            textView.setText(daren.name);
            view.setTag(daren);
            // Tapping an entry opens that user's profile by id; this screen stays open.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Daren daren = (Daren)v.getTag();
                    UserInfoActivity.openActivity(SearchActivity.this, daren.id);
                }
            });
            searchDaren.addView(view, params);
        }
    }

    public void loadThreads(){
        JsonTask task = new JsonTask();
        // Unique ID 16 routes the response to the threads branch; at most 5 threads are requested
        // for the forum id.
        task.setUniqueID(16);
        task.setUri("/topic/forum");
        task.setParam("action", "rank");
        task.setParam("forum", this.forumId);
        task.setParam("limit", "5");
        task.setParam("cache", "1");
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(task, new jsonCallBack());
    }

    public void initThreads(){
        for(int i = 0; i < threads.size(); i++){
            Ranks temp = threads.get(i);
            TextView wd = new TextView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    dp2px(25));
            params.setMargins(0,0,0, dp2px(5));
            wd.setTextColor(getResources().getColor(R.color.textGray));
            wd.setSingleLine(true);
            wd.setEllipsize(TextUtils.TruncateAt.END);
            wd.setTextSize(14);
            wd.setGravity(Gravity.CENTER_VERTICAL);
            wd.setText(temp.title);
            wd.setTag(temp);
            // A thread tap opens the thread by id and title without finishing this screen.
            wd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextView temp = (TextView)v;
                    Ranks thread = (Ranks)temp.getTag();
                    ThreadActivity.openActivity(SearchActivity.this, thread.id, thread.title);
                }
            });
            searchThreads.addView(wd, params);
        }
    }

    public void loadFcats(){
        // Builds chips from the already stored fcats, in reverse list order, and needs no network
        // request. Each chip is tagged with the fcat id, and a tap returns that id as "fcat"
        // together with the name as "wd".
        for(int i = fcats.size() -1; i >= 0; i--){
            if(i < 0) break;
            TextView wd = new TextView(this);
            WrapLayout.LayoutParams params = new WrapLayout.LayoutParams(WrapLayout.LayoutParams.WRAP_CONTENT,
                    dp2px(25));
            wd.setBackground(getResources().getDrawable(R.drawable.background_avatar));
            wd.setTextColor(getResources().getColor(R.color.textGray));
            wd.setGravity(Gravity.CENTER);
            wd.setTextSize(14);
            wd.setPadding(dp2px(5),0, dp2px(5), 0);
            wd.setText(fcats.get(i).name);
            wd.setTag(fcats.get(i).id);
            wd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextView temp = (TextView)v;
                    editorWd.setText(temp.getText());
                    fcat = temp.getTag().toString();
                    finish();
                }
            });
            searchFcats.addView(wd, params);
        }
    }

    /**
     * Builds the result for every exit through finish(). wd is the editor text. label and fcat may
     * be null. In codex mode ids is a comma-terminated id list and the selected names replace wd.
     * For example, selecting options with id "3", disp "A" and id "7", disp "B" gives ids "3,7,"
     * and wd "A B ". History is recorded before that replacement, so it stores the typed text, and
     * blank text is ignored by setHistory.
     */
    public void onFinish(){
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        String wd = editorWd.getText().toString();
        bundle.putString("wd", wd);
        bundle.putString("label", this.label);
        bundle.putString("fcat", this.fcat);
        if(this.label == null){
            setHistory(wd);
        }
        if(this.ids != null){
            String ids = "";
            String names = "";
            for(int i = 0; i < this.ids.size(); i++){
                ids += this.ids.get(i).id + ",";
                names += this.ids.get(i).disp + " ";
            }
            if(!names.isEmpty()) bundle.putString("wd", names);
            bundle.putString("ids", ids);
        }
        intent.putExtras(bundle);
        // Result code 0 is used on every exit, so the caller has to tell cancel from search by the
        // extras, for example an empty wd.
        setResult(0, intent);
    }

    @Override
    public void finish() {
        // onFinish runs before super.finish so the result is set before the activity closes; every
        // finish path, including cancel, delivers a result.
        onFinish();
        super.finish();
        overridePendingTransition(R.anim.hold, R.anim.slide_out);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.btn_search_cancel:
                // Clearing the text first makes cancel return an empty wd. In codex mode the same
                // button acts as confirm, and the selected filter names still fill wd.
                editorWd.getText().clear();
                finish();
                break;
            case R.id.clear_history:
                // Clears the views, the in-memory list and the stored string together, so a later
                // setHistory starts from an empty list.
                searchHistory.removeAllViews();
                history.clear();
                editor.putString("history", "");
                editor.apply();
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Search, send and done all submit the current text the same way; returning true for every
        // action marks all of them as handled.
        switch(actionId){
            case EditorInfo.IME_ACTION_SEARCH:
            case EditorInfo.IME_ACTION_SEND:
            case EditorInfo.IME_ACTION_DONE:
                finish();
                break;
        }
        return true;
    }

    public class jsonCallBack implements ExecuteTaskManager.GetExcuteTaskCallback{

        @Override
        public void onDataLoaded(ExecuteTask task) {
            if (task == null) {
                return;
            }
            if(task.getStatus() >= 0 && task.getResult() != null){
                JSONObject jsonObject = (JSONObject)task.getResult();
                try {
                    if(jsonObject.getString("c").equals("1000")){
                        switch (task.getUniqueID()) {
                            case 23:
                                JSONObject labelsObject = (JSONObject)task.getResult();
                                JSONArray labelsArray = labelsObject.getJSONArray("data");
                                for(int i = 0; i < labelsArray.length(); i++){
                                    JSONObject labelObject = labelsArray.getJSONObject(i);
                                    Label label = new Label(labelObject.getString("id"), labelObject.getString("title"));
                                    labels.add(label);
                                }
                                initLabel();
                                break;
                            case 7:
                                JSONObject ranksObject = (JSONObject)task.getResult();
                                JSONArray ranksArray = ranksObject.getJSONArray("data");
                                for(int i = 0; i < ranksArray.length(); i++){
                                    JSONObject rankObject = ranksArray.getJSONObject(i);
                                    Ranks rank = new Ranks(rankObject.getString("id"), rankObject.getString("title"),
                                            rankObject.getString("classes"), rankObject.getString("cover_url"));
                                    ranks.add(rank);
                                }
                                initRanks();
                                break;
                            case 10:
                                JSONObject filterObject = (JSONObject)task.getResult();
                                // "data" is an object keyed by attribute rather than an array.
                                // Only entries whose attr_class is "select" are kept. A parent_id
                                // of "0" marks a top-level filter, and any other value marks an
                                // option under the filter with that id.
                                JSONObject dataObject = filterObject.getJSONObject("data");
                                Iterator<String> iterator = dataObject.keys();
                                List<Filter> attrs = new ArrayList<Filter>();
                                List<Filter> selects = new ArrayList<Filter>();
                                while(iterator.hasNext()){
                                    JSONObject attrObject = dataObject.getJSONObject(iterator.next());
                                    if(attrObject.getString("attr_class").equals("select")){
                                        if(attrObject.getString("parent_id").equals("0")){
                                            Filter attr = new Filter(attrObject.getString("id"),
                                                    attrObject.getString("parent_id"),
                                                    attrObject.getString("name"),
                                                    attrObject.getString("disp_value"),
                                                    attrObject.getString("sort_order"));
                                            attrs.add(attr);
                                        }else{
                                            Filter select = new Filter(attrObject.getString("id"),
                                                    attrObject.getString("parent_id"),
                                                    attrObject.getString("name"),
                                                    attrObject.getString("disp_value"),
                                                    attrObject.getString("sort_order"));
                                            selects.add(select);
                                        }
                                    }

                                }

                                // Attaches each option to every top-level filter whose id equals
                                // the option's parent. An option whose parent is not among the
                                // top-level entries is dropped. Filters are added in key iteration
                                // order and sorted later by initFilter.
                                for(int i = 0; i < attrs.size(); i++){
                                    Filter attr = attrs.get(i);
                                    for(int j = 0; j < selects.size(); j++){
                                        Filter select = selects.get(j);
                                        if(attr.id.equals(select.parent)) attr.setSelection(select);
                                    }
                                    filters.add(attr);
                                }
                                initFilter();
                                break;
                            case 15:
                                JSONObject darenObject = (JSONObject)task.getResult();
                                JSONArray darenArray = darenObject.getJSONArray("data");
                                for(int i = 0; i < darenArray.length(); i++){
                                    JSONObject object = darenArray.getJSONObject(i);
                                    Daren daren = new Daren(object.getString("user_id"),object.getString("nickname"), object.getString("avatar"));
                                    darens.add(daren);
                                }
                                initDaren();
                                break;
                            case 16:
                                JSONObject threadObject = (JSONObject)task.getResult();
                                JSONArray threadArray = threadObject.getJSONArray("data");
                                for(int i = 0; i < threadArray.length(); i++){
                                    JSONObject object = threadArray.getJSONObject(i);
                                    // Forum threads reuse Ranks with empty classes and coverUrl,
                                    // since initThreads opens them by id and title only.
                                    Ranks thread = new Ranks(object.getString("id"), object.getString("title"), "", "");
                                    threads.add(thread);
                                }
                                initThreads();
                                break;
                        }
                    }else{
                        makeToast(jsonObject.getString("m"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    makeToast(getResources().getString(R.string.text_json_error));
                }
            }else{
                makeToast(getResources().getString(R.string.text_http_error));
            }


        }
    }

    /**
     * Plain holder for a titled entry; note that the constructor takes id and title first, which
     * differs from the field declaration order.
     */
    public class Ranks{
        public String classes, id, title, coverUrl;

        public Ranks(String id, String title, String classes, String coverUrl){
            this.classes = classes;
            this.id = id;
            this.title = title;
            this.coverUrl = coverUrl;
        }
    }

    /**
     * Used both for top-level codex attributes, whose parent is "0", and for their options, which
     * are collected in selections. sortOrder is parsed from the string on construction, so a
     * non-numeric value throws NumberFormatException into jsonCallBack's catch.
     */
    public class Filter{
        public String id, disp, name, parent;
        public int sortOrder;
        public List<Filter> selections;

        public Filter(String id, String parent, String name, String disp, String sortOrder){
            this.id = id;
            this.parent = parent;
            this.name = name;
            this.disp = disp;
            this.sortOrder = Integer.parseInt(sortOrder);
            this.selections = new ArrayList<Filter>();
        }

        /**
         * Appends one option; called by jsonCallBack for each matching option and does not check
         * for duplicates.
         */
        public void setSelection(Filter select){
            this.selections.add(select);
        }
    }

    /**
     * Holder for a home-mode label; its id becomes the "label" result and its title the search
     * word.
     */
    public class Label{

        public String title, id;
        public Label(String id, String title){
            this.id = id;
            this.title = title;
        }
    }

    /**
     * Holder built from user_id, nickname and avatar; id opens the profile and avatar is the image
     * URL.
     */
    public class Daren{
        public String id, name, avatar;
        public Daren(String id, String name, String avatar){
            this.id = id;
            this.name = name;
            this.avatar = avatar;
        }
    }

}
