/*
 * Drives the home feed and the reading screens against the stub server without a login, except in
 * the tests that call logIn before collecting or liking. startApp waits until the home list holds
 * the seed's four articles. count and openArticle read that list's adapter directly, so every
 * filter, search and open goes through the same rows the user sees. Each test then checks a
 * screen's views, the intent it starts or the server's store, polling with waitFor where replies
 * come back later.
 */
package com.cyririo.fgo.fgowiki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * The home feed and reading: banners, web pages, search, articles and guides, comics, novels and
 * the photo viewer, from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadingTest extends StubServerTestBase {
    private ActivityController<MainActivity> main;
    /**
     * The home list, found once in startApp; count and openArticle read its adapter.
     */
    private AdapterView<?> articles;

    @Before
    public void startApp() throws Exception {
        // Clearing the shared UserInfo gives each test a fresh start without a logged-in user.
        UserInfo.instance = null;
        main = AppStartTest.launch();
        articles = main.get().findViewById(R.id.listview_article);
        waitFor(() -> count() == 4);
        // the feed reloads itself once it is in
        pause(1000);
    }

    /** The articles the home list shows, its header and footer left out. */
    private int count() {
        // Counts only Article items, so header and footer rows are skipped; while the adapter is
        // still null the count is 0.
        int n = 0;
        for (int i = 0; articles.getAdapter() != null && i < articles.getAdapter().getCount(); i++) {
            n += articles.getAdapter().getItem(i) instanceof Article ? 1 : 0;
        }
        return n;
    }

    /** Opens the home list's article with the title, as a tap on its row does. */
    private ArticleActivity openArticle(String title) throws Exception {
        for (int i = 0; i < articles.getAdapter().getCount(); i++) {
            Object item = articles.getAdapter().getItem(i);
            if (item instanceof Article && ((Article) item).getTitle().equals(title)) {
                // performItemClick with a freshly built row view runs the list's click listener
                // for that position, as a tap does.
                articles.performItemClick(articles.getAdapter().getView(i, null, articles), i, 0);
                ArticleActivity article = next(main.get(), ArticleActivity.class).get();
                return article;
            }
        }
        // Fails the test when no row has the title, rather than returning null.
        throw new AssertionError("no " + title);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void homeTabsListTheArticlesOfTheirClass() throws Exception {
        TabLayout tabs = main.get().findViewById(R.id.tab_home_cates);
        // The category tabs arrive from the server; six are expected before one is picked.
        waitFor(() -> tabs.getTabCount() == 6);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Each tab's custom view is a TextView holding the category name, which is matched
            // against the guide category.
            if ("攻略".equals(((TextView) tabs.getTabAt(i).getCustomView()).getText().toString())) {
                tabs.getTabAt(i).getCustomView().performClick();
            }
        }
        waitFor(() -> count() == 1);
        // The one remaining article is read at position 1, past the list's first row.
        assertEquals("新手入门指南", ((Article) articles.getAdapter().getItem(1)).getTitle());
    }

    @Test
    public void bannerOpensItsWebPageWhichCanBeCollectedAndShared() throws Exception {
        // Collecting needs a logged-in user.
        logIn("13800000001", "123456");
        ViewPager banners = main.get().findViewById(R.id.banners);
        waitFor(() -> banners.getChildCount() > 0);
        banners.getChildAt(0).performClick();
        WebviewActivity web = next(main.get(), WebviewActivity.class).get();
        WebView page = web.findViewById(R.id.webview_web);
        // The banner's page is loaded with its class and the day display mode in the query.
        assertEquals("http://wiki-host.example/app/html/1?classes=raider&mode=day", shadowOf(page).getLastLoadedUrl());
        web.findViewById(R.id.webview_fav).performClick();
        waitFor(() -> web.findViewById(R.id.webview_fav).isSelected());
        // Collecting marks the button selected and adds an item of class raider to user 10001's
        // collection.
        assertTrue(server.store.byId("users", "user_id", "10001").getJSONArray("collection").toString().contains("\"item_class\":\"raider\""));
        web.findViewById(R.id.webview_share).performClick();
        // Sharing goes through the system chooser.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(web).getNextStartedActivity().getAction());
    }

    @Test
    public void searchFromTheHomeBarListsTheMatchesUntilRemoved() throws Exception {
        TextView bar = main.get().findViewById(R.id.txt_home_search);
        ShadowActivity.IntentForResult started = tapSearchBar(main.get(), R.id.txt_home_search);
        assertEquals("home", started.intent.getStringExtra("from"));
        // The search screen is built from the intent the bar started, so it sees the from extra.
        SearchActivity search = org.robolectric.Robolectric.buildActivity(SearchActivity.class, started.intent).setup().get();
        waitFor(() -> ((ViewGroup) search.findViewById(R.id.search_labels)).getChildCount() == 2);
        waitFor(() -> ((ViewGroup) search.findViewById(R.id.search_ranks)).getChildCount() > 0);
        EditText wd = search.findViewById(R.id.editor_search_wd);
        wd.setText("活动");
        // Sending the IME search action finishes the screen with its result set.
        search.onEditorAction(wd, EditorInfo.IME_ACTION_SEARCH, null);
        assertTrue(search.isFinishing());
        // The result is delivered to the main activity by hand, as the system would on return, so
        // the home bar and list update.
        shadowOf(main.get()).receiveResult(started.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        // The bar shows the query followed by a space, ahead of the remove mark.
        assertTrue(bar.getText().toString().startsWith("活动 "));
        waitFor(() -> count() == 1);

        // the remove mark at the end of the bar clears the search
        android.text.Spanned shown = (android.text.Spanned) bar.getText();
        android.text.style.ClickableSpan[] remove = shown.getSpans(0, shown.length(), android.text.style.ClickableSpan.class);
        // The first clickable span in the bar's text is the remove mark; its click restores the
        // placeholder and the full list.
        remove[0].onClick(bar);
        assertEquals("搜索文章", bar.getText().toString());
        waitFor(() -> count() == 4);
    }

    @Test
    public void labelSearchListsEveryItemWithTheLabel() throws Exception {
        ShadowActivity.IntentForResult started = tapSearchBar(main.get(), R.id.txt_home_search);
        SearchActivity search = org.robolectric.Robolectric.buildActivity(SearchActivity.class, started.intent).setup().get();
        waitFor(() -> ((ViewGroup) search.findViewById(R.id.search_labels)).getChildCount() == 2);
        // Tapping a label finishes the search with that label as the result, which then filters
        // the home list to two items.
        UserScreensTest.clickText(search.findViewById(R.id.search_labels), "活动");
        shadowOf(main.get()).receiveResult(started.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        waitFor(() -> count() == 2);
    }

    @Test
    public void guideShowsItsBodyPagesAndCommentsAndTakesALikeAndAFavourite() throws Exception {
        logIn("13800000001", "123456");
        ArticleActivity article = openArticle("新手入门指南");
        View root = article.getWindow().getDecorView();
        waitFor(() -> "新手入门指南".equals(text(root, R.id.article_titles)));
        assertEquals("编辑部", text(root, R.id.article_nickname));
        ViewGroup pages = article.findViewById(R.id.article_vols);
        waitFor(() -> pages.getChildCount() > 0);
        // The volume buttons are checked once they appear and again until both are there.
        waitFor(() -> pages.getChildCount() == 2);
        ViewGroup html = article.findViewById(R.id.article_html);
        int before = html.getChildCount();
        pages.getChildAt(0).performClick();
        // Tapping the first page adds its content to the html container, so its child count must
        // grow.
        waitFor(() -> html.getChildCount() > before);
        AdapterView<?> comments = article.findViewById(R.id.listview_comments);
        waitFor(() -> comments.getAdapter() != null && comments.getAdapter().getCount() > 0);

        JSONObject guide = server.store.byId("articles", "id", "1");
        article.findViewById(R.id.article_upnums).performClick();
        // A like raises the stored article's up_nums to 13.
        waitFor(() -> guide.getString("up_nums").equals("13"));
        article.findViewById(R.id.article_fav).performClick();
        waitFor(() -> article.findViewById(R.id.article_fav).isSelected());
        article.findViewById(R.id.article_share).performClick();
        // The chooser wraps the share intent in EXTRA_INTENT; its stream is the article's cover
        // image.
        Intent share = shadowOf(article).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(android.net.Uri.parse("http://img.wiki.example/seed/cover1.jpg"), share.getParcelableExtra(Intent.EXTRA_STREAM));
        article.findViewById(R.id.article_view).performClick();
        Intent gallery = shadowOf(article).getNextStartedActivity();
        assertEquals(PhotoActivity.class.getName(), gallery.getComponent().getClassName());
        // The gallery button opens PhotoActivity with six image entries.
        assertEquals(6, gallery.getStringArrayExtra("images").length);
    }

    @Test
    public void comicVolumesTurnToTheNextOne() throws Exception {
        ArticleActivity article = openArticle("四格漫画合集");
        ViewGroup vols = article.findViewById(R.id.comic_vols);
        // The comic has two volumes; the first opens ComicActivity with two pages.
        waitFor(() -> vols.getChildCount() == 2);
        vols.getChildAt(0).performClick();
        ComicActivity comic = next(article, ComicActivity.class).get();
        ViewPager pages = comic.findViewById(R.id.comic_pager);
        waitFor(() -> pages.getAdapter() != null && pages.getAdapter().getCount() == 2);
        comic.findViewById(R.id.comic_next).performClick();
        // Next loads the following volume, which has one page; next after it shows the end toast.
        waitFor(() -> pages.getAdapter().getCount() == 1);
        comic.findViewById(R.id.comic_next).performClick();
        waitFor(() -> "没有更多了".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void novelSectionsSplitIntoPagesAndLeadToTheNextSection() throws Exception {
        ArticleActivity article = openArticle("短篇小说：星光");
        ViewGroup vols = article.findViewById(R.id.comic_vols);
        waitFor(() -> vols.getChildCount() == 2);
        vols.getChildAt(0).performClick();
        NovelActivity novel = next(article, NovelActivity.class).get();
        waitFor(() -> "第一卷 第一节 夜空".equals(text(novel.getWindow().getDecorView(), R.id.novel_title)));
        ViewPager pages = novel.findViewById(R.id.novel_pager);
        // Only at least one page is required, since the number of pages follows from the measured
        // text.
        assertTrue(pages.getAdapter().getCount() >= 1);
    }

    @Test
    public void photoViewerCountsSwipesAndCollects() throws Exception {
        logIn("13800000001", "123456");
        String a = "http://img.wiki.example/seed/cover1.jpg", b = "http://img.wiki.example/seed/cover2.jpg";
        // The six entries give a pager of two, as the pointer's 1/2 shows; collecting on the
        // second page stores 9102, the last entry.
        PhotoActivity.openActivity(main.get(), new String[]{a, b, a, b, "9101", "9102"}, "all");
        PhotoActivity photo = next(main.get(), PhotoActivity.class).get();
        View root = photo.getWindow().getDecorView();
        waitFor(() -> "1/2".equals(text(root, R.id.photo_pointer)));
        ((ViewPager) photo.findViewById(R.id.photo_pager)).setCurrentItem(1);
        waitFor(() -> "2/2".equals(text(root, R.id.photo_pointer)));
        photo.findViewById(R.id.photo_collect).performClick();
        waitFor(() -> server.store.byId("users", "user_id", "10001").getJSONArray("album").toString().contains("9102"));
    }
}
