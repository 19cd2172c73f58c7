/*
 * Robolectric tests of the codex screens. Before each test, the app is launched through
 * AppStartTest.launch and the codex tab is opened. The setup then waits for the grid to list the
 * two seed servants and for the five categories to appear, and pauses while the page reloads.
 * names() flattens the grid into a space-separated string for comparison, and openEntry taps a
 * grid cell and returns the CodexActivity it started. The tests cover categories and the floating
 * menu, search filters, entry pages, favourites and sharing, the NP video and voice lines. Results
 * are checked through views, Robolectric shadows, Storage or the stub server's store.
 */
package com.cyririo.fgo.fgowiki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The codex: categories, the floating menu, filters, entry pages with their bound fields, art,
 * cards and related entries, favourites, the NP video and voice lines.
 */
@RunWith(RobolectricTestRunner.class)
public class CodexTest extends StubServerTestBase {
    /**
     * The launched MainActivity controller and its codex grid, set again by openCodexTab for each
     * test.
     */
    private ActivityController<MainActivity> main;
    private AdapterView<?> grid;

    @Before
    public void openCodexTab() throws Exception {
        UserInfo.instance = null;
        main = AppStartTest.launch();
        main.get().findViewById(R.id.txt_codex).performClick();
        grid = main.get().findViewById(R.id.grid_codex);
        waitFor(() -> names().equals("阿尔托莉雅 吉尔伽美什 "));
        // once its categories are in too, the page reloads itself
        waitFor(() -> ((ViewGroup) main.get().findViewById(R.id.codex_cates)).getChildCount() == 5);
        // The pause lets that reload finish, so later reads of the grid see its final list.
        pause(1000);
    }

    /** The names the grid shows, in order. */
    private String names() {
        StringBuilder out = new StringBuilder();
        // The adapter is checked on every pass, so a grid without one gives an empty string.
        for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            // Each name is followed by a single space, so two items give "A B ".
            out.append(((Codex) grid.getAdapter().getItem(i)).getName()).append(' ');
        }
        return out.toString();
    }

    private CodexActivity openEntry(int position) throws Exception {
        // Builds the cell's view and fires the item click a tap would, passing id 0.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, 0);
        return next(main.get(), CodexActivity.class).get();
    }

    @Test
    public void categoryPanelAndFloatingMenuSwitchTheGrid() throws Exception {
        main.get().findViewById(R.id.btn_codex_cate).performClick();
        ViewGroup cates = main.get().findViewById(R.id.codex_cates);
        waitFor(() -> cates.getChildCount() == 5);
        for (int i = 0; i < cates.getChildCount(); i++) {
            // Matches the category by its label rather than its index, so the panel's order does
            // not matter.
            if ("礼装".equals(((TextView) cates.getChildAt(i).findViewById(R.id.cates_name)).getText().toString())) {
                cates.getChildAt(i).performClick();
            }
        }
        waitFor(() -> names().equals("午后的茶会 "));

        FloatingMenu menu = main.get().findViewById(R.id.codex_floatmenu);
        // The first child opens the menu, as isOpen confirms; the fourth then narrows the grid to
        // a single entry.
        menu.getChildAt(0).performClick();
        assertTrue(menu.isOpen());
        menu.getChildAt(3).performClick();
        waitFor(() -> names().equals("英雄之证 "));
    }

    @Test
    public void filterChipsFromTheSearchBarNarrowTheGrid() throws Exception {
        TextView bar = main.get().findViewById(R.id.txt_codex_search);
        ShadowActivity.IntentForResult started = tapSearchBar(main.get(), R.id.txt_codex_search);
        // The search bar starts SearchActivity for a result, with from set to codex.
        assertEquals("codex", started.intent.getStringExtra("from"));
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, started.intent).setup().get();
        ViewGroup groups = search.findViewById(R.id.search_filters);
        waitFor(() -> groups.getChildCount() == 2);
        UserScreensTest.clickText(groups, "Saber");
        EditText wd = search.findViewById(R.id.editor_search_wd);
        // Submitting sets the search's result, which is then handed back to MainActivity by hand
        // through the shadow.
        search.onEditorAction(wd, EditorInfo.IME_ACTION_SEARCH, null);
        shadowOf(main.get()).receiveResult(started.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        assertTrue(bar.getText().toString().startsWith("Saber"));
        waitFor(() -> names().equals("阿尔托莉雅 "));
    }

    @Test
    public void servantPageShowsItsBoundFieldsArtCardsAndRelatedEntries() throws Exception {
        CodexActivity entry = openEntry(0);
        View root = entry.getWindow().getDecorView();
        // The nav text appears once the entry has loaded; the other fields are checked after it.
        waitFor(() -> "No.2 阿尔托莉雅 Altria".equals(((TextView) entry.findViewById(R.id.codex_nav)).getText().toString()));
        assertEquals("誓约胜利之剑", ((TextView) entry.findViewById(R.id.codex_video)).getText().toString());
        waitFor(() -> hasText(root, "声优甲") && hasText(root, "骑士王"));
        assertEquals(View.VISIBLE, entry.findViewById(R.id.codex_charactor).getVisibility());
        assertEquals(5, ((ViewGroup) entry.findViewById(R.id.codex_cards)).getChildCount());
        waitFor(() -> ((android.support.v4.view.ViewPager) entry.findViewById(R.id.codex_avatar)).getAdapter().getCount() == 2);
        WebView html = entry.findViewById(R.id.codex_html);
        // The HTML section loads from the codex host with the entry id 101 in its path.
        assertTrue(shadowOf(html).getLastLoadedUrl().startsWith("http://codex.example/app/html/101?classes=codex&action="));

        ViewGroup equips = entry.findViewById(R.id.codex_equips);
        waitFor(() -> equips.getChildCount() == 1);
        // Tapping the related equip starts another entry, identified by its id extra.
        equips.getChildAt(0).performClick();
        Intent related = shadowOf(entry).getNextStartedActivity();
        assertEquals("201", related.getStringExtra("id"));
    }

    private static boolean hasText(View v, String text) {
        // Searches the view tree depth-first for any TextView whose text is exactly the given
        // string.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (hasText(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void entryCanBeCollectedAndShared() throws Exception {
        logIn("13800000001", "123456");
        CodexActivity entry = openEntry(1);
        waitFor(() -> ((TextView) entry.findViewById(R.id.codex_nav)).getText().toString().contains("吉尔伽美什"));
        entry.findViewById(R.id.codex_fav).performClick();
        waitFor(() -> entry.findViewById(R.id.codex_fav).isSelected());
        // The favourite must reach the stub store: the collection of user 10001 gains item 102.
        assertTrue(server.store.byId("users", "user_id", "10001").getJSONArray("collection").toString().contains("\"item_id\":\"102\""));
        entry.findViewById(R.id.codex_share).performClick();
        Intent chooser = shadowOf(entry).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share intent is wrapped in a chooser, and its stream is the entry's image URL.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(android.net.Uri.parse("http://img.wiki.example/seed/servant2.jpg"), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void npVideoIsDownloadedThenPlayed() throws Exception {
        CodexActivity entry = openEntry(0);
        waitFor(() -> "誓约胜利之剑".equals(((TextView) entry.findViewById(R.id.codex_video)).getText().toString()));
        entry.findViewById(R.id.codex_video).performClick();
        String url = "http://img.wiki.example/seed/np101.mp4";
        // The video must first be downloaded into Storage; the dialog's video view must then point
        // at that same file.
        waitFor(() -> Storage.shared().getFile("video", url).exists());
        View dialog = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        UrlVideoView video = dialog.findViewById(R.id.video_view);
        waitFor(() -> Storage.shared().getFile("video", url).getPath().equals(shadowOf(video).getVideoPath()));
    }

    @Test
    public void voiceLineFromThePagePlaysSavesAndBecomesTheBell() throws Exception {
        logIn("13800000001", "123456");
        CodexActivity entry = openEntry(0);
        waitFor(() -> ((TextView) entry.findViewById(R.id.codex_nav)).getText().toString().contains("阿尔托莉雅"));
        // Fetches the object the entry registered as the androidAudio JavaScript interface.
        Object bridge = shadowOf((WebView) entry.findViewById(R.id.codex_html)).getJavascriptInterface("androidAudio");
        assertNotNull(bridge);
        String url = "http://img.wiki.example/seed/voice101.mp3?c=1-1";
        // the page calls in on the web view's own thread
        Throwable[] failed = new Throwable[1];
        Thread page = new Thread(() -> {
            try {
                // Invoked by reflection on a separate thread; any exception is kept so that the
                // assertion after join can check it.
                bridge.getClass().getMethod("playAudio", String.class).invoke(bridge, url);
            } catch (Exception e) {
                failed[0] = e;
            }
        });
        page.start();
        page.join();
        assertNull(failed[0]);
        waitFor(() -> Storage.shared().getFile("video", url).exists());
        View dialog = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        dialog.findViewById(R.id.audio_download).performClick();
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        // Saving writes the voice into the app directory under a name built from the number, the
        // name and the c parameter, with 1-1 becoming 1_1.
        assertTrue(new File(Constants.DIR_APP + "/FGOwiki/No.2_阿尔托莉雅_1_1.mp3").exists());
        dialog.findViewById(R.id.audio_bell).performClick();
        // Setting the voice as the bell must store its URL, query included, in the user's confs on
        // the server.
        waitFor(() -> server.store.byId("users", "user_id", "10001").getJSONArray("confs").toString()
                .contains("voice101.mp3?c=1-1"));
    }
}
