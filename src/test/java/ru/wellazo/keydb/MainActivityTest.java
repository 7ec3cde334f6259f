/*
 * Robolectric tests that drive MainActivity as a user would, across its auto, moto, search and
 * history tabs. Before each test the activity is built and the start download is waited for, so
 * the catalog lists are filled. The small helpers wrap findViewById, row taps, search input, back
 * presses and WebView shadows. Tests then check list rows, visibility, the current tab, loaded
 * page URLs and dialog text. The expected brands, models and page ids are the catalog that the
 * server named by the keydb.server property returns, and some tests replace the shared activity
 * field with a fresh instance.
 */
package ru.wellazo.keydb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.wellazo.keydb.Launcher.finishDownload;
import static ru.wellazo.keydb.Launcher.rows;
import static ru.wellazo.keydb.Launcher.tabNames;

import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Read once when the class loads, so the setProperty calls further down never change it; the
     * test that redirects the server uses it to restore the property.
     */
    private static final String SERVER = System.getProperty("keydb.server");

    /**
     * Prefix of every expected model page; tests append the language and the row id, e.g. PAGE +
     * "en&id=101" for HONDA Civic VIII.
     */
    private static final String PAGE = SERVER + "webview.php?type=apprequest&lang=";

    private MainActivity activity;

    @Before
    public void start() throws InterruptedException {
        // setup() runs create, start and resume, which starts the catalog download; finishDownload
        // waits on the serial executor and idles the main looper so the lists are filled before
        // the test body runs.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        finishDownload();
    }

    /**
     * The type parameter lets callers assign to any View subtype without a cast; a wrong id fails
     * with ClassCastException at the assignment.
     */
    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    /**
     * Rows are matched by the text String.valueOf gives each adapter item, so the row must be
     * spelled exactly as shown. A missing row fails with the whole list in the message. The click
     * passes position as both position and id.
     */
    private void tap(int listId, String row) {
        ListView list = view(listId);
        int position = rows(list).indexOf(row);
        assertTrue(row + " in " + rows(list), position >= 0);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private void search(String text) {
        ((EditText) view(R.id.searchInput)).setText(text);
    }

    /**
     * Presses back, then asserts that the given view is visible, i.e. the level the app should
     * return to.
     */
    private void back(int visibleId) {
        activity.onBackPressed();
        assertEquals(View.VISIBLE, view(visibleId).getVisibility());
    }

    /**
     * The last URL handed to loadUrl, as recorded by the shadow; no page is actually fetched.
     */
    private String loaded(int webViewId) {
        return shadowOf((WebView) view(webViewId)).getLastLoadedUrl();
    }

    /**
     * Lets tests invoke the activity's WebChromeClient callbacks directly, standing in for the
     * page's own progress and window requests.
     */
    private WebChromeClient chrome(int webViewId) {
        return shadowOf((WebView) view(webViewId)).getWebChromeClient();
    }

    private int currentTab() {
        return ((TabHost) view(R.id.tabHost)).getCurrentTab();
    }

    /**
     * Assumes the latest dialog has a TextView with android.R.id.message, as AlertDialog does.
     */
    private String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private void openAutoModel(String brand, String group, String model) {
        tap(R.id.brandListView, brand);
        tap(R.id.groupListView, group);
        tap(R.id.modelListView, model);
    }

    /**
     * Switches to the moto tab first so its lists are the ones on screen when tapped.
     */
    private void openMotoModel(String brand, String group, String model) {
        ((TabHost) view(R.id.tabHost)).setCurrentTab(1);
        tap(R.id.brandListViewM, brand);
        tap(R.id.groupListViewM, group);
        tap(R.id.modelListViewM, model);
    }

    @Test
    public void startShowsTabsCatalogAndEarlierHistory() throws InterruptedException {
        assertEquals("KeyDB", ((Toolbar) view(R.id.app_bar)).getTitle());
        // Tab labels come from the tab specs via Launcher.tabNames; the moto brand list shows only
        // brands that have moto rows.
        assertEquals(Arrays.asList("Авто", "Мото", "Поиск", "История"), tabNames(view(R.id.tabHost)));
        assertEquals(Arrays.asList("HONDA", "KIA", "TOYOTA", "YAMAHA"), rows(view(R.id.brandListView)));
        assertEquals(Arrays.asList("HONDA", "YAMAHA"), rows(view(R.id.brandListViewM)));

        // Opening a model stamps it as viewed in the stored database; the fresh activity shows it
        // in history before its own download ends. finishDownload then lets that download settle
        // before the next step.
        openAutoModel("HONDA", "Civic", "IX");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Arrays.asList("HONDA IX"), rows(view(R.id.journal)));
        finishDownload();

        // With no server to reach, the start keeps the stored catalog. The download runs on this
        // thread, so a failure thrown from it reaches the test.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // An unreachable local port makes the download fail; overrideExecutor runs it inline, so
        // any exception surfaces in this test. The finally block restores the property even if
        // setup throws.
        System.setProperty("keydb.server", "http://127.0.0.1:1/keydb/");
        try {
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        } finally {
            System.setProperty("keydb.server", SERVER);
        }
        // Runs the failed task's main-thread callback; the stored catalog and history must survive
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("HONDA", "KIA", "TOYOTA", "YAMAHA"), rows(view(R.id.brandListView)));
        assertEquals(Arrays.asList("HONDA IX"), rows(view(R.id.journal)));
    }

    @Test
    public void autoCatalogOpensModelPage() {
        tap(R.id.brandListView, "HONDA");
        assertEquals(Arrays.asList("Accord", "CBR", "Civic"), rows(view(R.id.groupListView)));
        // Tapping a brand hides the brand list and shows that brand's groups; the same swap
        // happens one level down.
        assertEquals(View.GONE, view(R.id.brandListView).getVisibility());
        tap(R.id.groupListView, "Civic");
        assertEquals(Arrays.asList("IX", "VIII"), rows(view(R.id.modelListView)));
        tap(R.id.modelListView, "VIII");
        assertEquals(View.VISIBLE, view(R.id.webview).getVisibility());
        // The default test locale is English, so the page asks for lang=en.
        assertEquals(PAGE + "en&id=101", loaded(R.id.webview));
        assertEquals(Arrays.asList("HONDA VIII"), rows(view(R.id.journal)));
    }

    @Test
    public void motoCatalogListsMotoRowsOnly() {
        ((TabHost) view(R.id.tabHost)).setCurrentTab(1);
        tap(R.id.brandListViewM, "HONDA");
        assertEquals(Arrays.asList("CBR"), rows(view(R.id.groupListViewM)));
        tap(R.id.groupListViewM, "CBR");
        assertEquals(Arrays.asList("CBR600RR"), rows(view(R.id.modelListViewM)));
        tap(R.id.modelListViewM, "CBR600RR");
        assertEquals(View.VISIBLE, view(R.id.webviewM).getVisibility());
        // Moto models have their own WebView; id 104 belongs to the moto row, not to HONDA's auto
        // rows.
        assertEquals(PAGE + "en&id=104", loaded(R.id.webviewM));
    }

    @Test
    public void searchResultOpensInItsTab() {
        search("civ");
        List<String> found = rows(view(R.id.searchResults));
        // Sorted because the test checks only which models match, not their order.
        found.sort(null);
        assertEquals(Arrays.asList("HONDA IX", "HONDA VIII"), found);
        tap(R.id.searchResults, "HONDA VIII");
        // A search hit switches to the tab of its type: tab 0 for auto, tab 1 for moto.
        assertEquals(0, currentTab());
        assertEquals(PAGE + "en&id=101", loaded(R.id.webview));
        assertEquals(View.GONE, view(R.id.brandListView).getVisibility());

        search("yamaha");
        tap(R.id.searchResults, "YAMAHA R1");
        assertEquals(1, currentTab());
        assertEquals(PAGE + "en&id=401", loaded(R.id.webviewM));
        assertEquals(View.VISIBLE, view(R.id.webviewM).getVisibility());
    }

    @Test
    public void searchMatchesBrandGroupAndModel() {
        search("kia");
        // One search text is matched against brand, group and model, as the three queries below
        // show.
        assertEquals(Arrays.asList("KIA III"), rows(view(R.id.searchResults)));
        search("camry");
        assertEquals(Arrays.asList("TOYOTA XV40"), rows(view(R.id.searchResults)));
        search("r1");
        assertEquals(Arrays.asList("YAMAHA R1"), rows(view(R.id.searchResults)));
        search("");
        // Empty text matches every model row, seven in this catalog.
        assertEquals(7, rows(view(R.id.searchResults)).size());
    }

    @Test
    @Config(instrumentedPackages = "ru.wellazo.keydb")
    public void historyListsNewestFirstAndReopensPages() {
        // Instrumented, the app reads Robolectric's clock, which starts near 0: a view stamped 0
        // stays out of the history.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        // Each five-second step gives the next view a later stamp, so newest-first order is fixed.
        openAutoModel("HONDA", "Civic", "VIII");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        openMotoModel("YAMAHA", "YZF", "R1");
        assertEquals(Arrays.asList("YAMAHA R1", "HONDA VIII"), rows(view(R.id.journal)));

        ((TabHost) view(R.id.tabHost)).setCurrentTab(3);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        // Reopening from history stamps the row again; the earlier clock step makes that stamp
        // newer than YAMAHA R1's, moving HONDA VIII to the top.
        tap(R.id.journal, "HONDA VIII");
        assertEquals(0, currentTab());
        assertEquals(PAGE + "en&id=101", loaded(R.id.webview));
        assertEquals(Arrays.asList("HONDA VIII", "YAMAHA R1"), rows(view(R.id.journal)));

        tap(R.id.journal, "YAMAHA R1");
        assertEquals(1, currentTab());
        assertEquals(PAGE + "en&id=401", loaded(R.id.webviewM));
    }

    @Test
    public void clearHistoryEmptiesJournal() {
        openAutoModel("KIA", "Rio", "III");
        ((ViewGroup) view(R.id.linearLayout3)).getChildAt(0).performClick();
        assertEquals(Arrays.asList(), rows(view(R.id.journal)));
        assertEquals("Журнал очищен", dialogMessage());
    }

    @Test
    public void updateEmptiesThenRefillsCatalogAndHistory() throws InterruptedException {
        openAutoModel("KIA", "Rio", "III");
        ((ViewGroup) view(R.id.app_bar)).getChildAt(0).performClick();
        assertEquals("База данных успешно обновлена", dialogMessage());
        // Right after the update both the catalog and the history are empty; the lists refill only
        // when the new download finishes.
        assertEquals(Arrays.asList(), rows(view(R.id.brandListView)));
        assertEquals(Arrays.asList(), rows(view(R.id.journal)));
        finishDownload();
        assertEquals(Arrays.asList("HONDA", "KIA", "TOYOTA", "YAMAHA"), rows(view(R.id.brandListView)));
        assertEquals(Arrays.asList("HONDA", "YAMAHA"), rows(view(R.id.brandListViewM)));
    }

    @Test
    public void backGoesOneLevelUpThenToBackground() {
        openAutoModel("HONDA", "Civic", "VIII");
        // Each back press goes up one level: page, models, groups, brands.
        back(R.id.modelListView);
        assertEquals(View.GONE, view(R.id.webview).getVisibility());
        back(R.id.groupListView);
        back(R.id.brandListView);
        // At the brand level back moves the task to the background instead of finishing the
        // activity.
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backOnMotoTabGoesOneLevelUpThenToBackground() {
        openMotoModel("HONDA", "CBR", "CBR600RR");
        back(R.id.modelListViewM);
        back(R.id.groupListViewM);
        back(R.id.brandListViewM);
        // The task must not have moved while levels remained; only the press at brand level does
        // it.
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void backFromSearchedPageGoesToBrands() {
        search("camry");
        tap(R.id.searchResults, "TOYOTA XV40");
        // A page opened from search returns straight to the brand list, skipping the group and
        // model levels.
        back(R.id.brandListView);
        assertEquals(View.GONE, view(R.id.webview).getVisibility());

        search("yamaha");
        tap(R.id.searchResults, "YAMAHA R1");
        back(R.id.brandListViewM);
        assertEquals(View.GONE, view(R.id.webviewM).getVisibility());
    }

    @Test
    public void tabSwitchRestoresEachTabsDepth() {
        tap(R.id.brandListView, "HONDA");
        tap(R.id.groupListView, "Civic");
        TabHost tabHost = view(R.id.tabHost);
        tabHost.setCurrentTab(1);
        tap(R.id.brandListViewM, "YAMAHA");
        tabHost.setCurrentTab(0);
        // Each tab keeps its own depth: auto was left on models, so back shows groups; moto was
        // left on groups, so back shows brands.
        back(R.id.groupListView);
        tabHost.setCurrentTab(1);
        back(R.id.brandListViewM);
        assertFalse(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void progressBarShowsWhileBrowsing() {
        ProgressBar bar = view(R.id.pB1);
        openAutoModel("HONDA", "Accord", "VII");
        // Progress below 100 shows the bar with that value; 100 hides it and resets it to 0.
        chrome(R.id.webview).onProgressChanged(view(R.id.webview), 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());
        chrome(R.id.webview).onProgressChanged(view(R.id.webview), 100);
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(0, bar.getProgress());

        // After back hides the page, progress events no longer show the bar.
        activity.onBackPressed();
        chrome(R.id.webview).onProgressChanged(view(R.id.webview), 40);
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void newWindowLinkOpensOutsideViewer() {
        openAutoModel("HONDA", "Accord", "VII");
        WebView webView = view(R.id.webview);
        shadowOf(webView).setHitTestResult(
                ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://example.org/manual"));
        // An anchor under the touch point opens its link with an ACTION_VIEW intent, and
        // onCreateWindow returns false so no new window is made.
        assertFalse(chrome(R.id.webview).onCreateWindow(webView, false, true, null));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.org/manual", intent.getDataString());

        // With no link under the touch point no activity is started.
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null));
        assertFalse(chrome(R.id.webview).onCreateWindow(webView, false, true, null));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    @Config(qualifiers = "ru")
    public void russianDeviceAsksRussianPages() {
        openAutoModel("TOYOTA", "Camry", "XV40");
        // The ru resource qualifier switches the requested page language to ru.
        assertEquals(PAGE + "ru&id=201", loaded(R.id.webview));
    }

    @Test
    public void otherDatabaseVersionIsRebuilt() throws InterruptedException {
        File path = activity.getDatabasePath("keydb");
        // Versions on both sides of the app's version 2 are tried; each builds a database with one
        // stamped row that would show in history if kept.
        for (int version : new int[] { 1, 3 }) {
            activity.deleteDatabase("keydb");
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
            old.execSQL("create table models (id integer primary key, dbid integer unique, brand text, modgroup text,"
                    + " model text, ystart integer, yend integer, mtype text, lastviewed integer)");
            old.execSQL("insert into models (dbid, brand, modgroup, model, mtype, lastviewed)"
                    + " values (9, 'OLD', 'Old', 'I', 'auto', 1700000000)");
            old.setVersion(version);
            old.close();

            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The journal is empty before the download ends, so the old database was dropped
            // rather than reused.
            assertEquals("version " + version, Arrays.asList(), rows(view(R.id.journal)));
            finishDownload();
            assertEquals(Arrays.asList("HONDA", "KIA", "TOYOTA", "YAMAHA"), rows(view(R.id.brandListView)));
            SQLiteDatabase now = SQLiteDatabase.openDatabase(path.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            // The rebuilt database carries version 2.
            assertEquals(2, now.getVersion());
            now.close();
        }
    }
}
