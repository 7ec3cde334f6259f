package ru.wellazo.keydb;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android's launcher would, with Robolectric as its host: builds MainActivity,
 * lets the start download finish and prints what the screen shows. Run: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        finishDownload();

        System.out.println("Title: " + ((Toolbar) activity.findViewById(R.id.app_bar)).getTitle());
        System.out.println("Tabs: " + tabNames(activity.findViewById(R.id.tabHost)));
        System.out.println("Auto brands: " + rows(activity.findViewById(R.id.brandListView)));
        System.out.println("Moto brands: " + rows(activity.findViewById(R.id.brandListViewM)));
        System.out.println("History: " + rows(activity.findViewById(R.id.journal)));
    }

    /** Waits for the AsyncTask started before this call, then runs its onPostExecute. */
    static void finishDownload() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The tab names; under Robolectric the TabWidget holds no views, so they come from the specs. */
    static List<String> tabNames(TabHost tabHost) {
        List<String> tabs = new ArrayList<>();
        for (String tag : new String[] { "tag1", "tag2", "tag3", "tag4" }) {
            tabs.add(shadowOf(shadowOf(tabHost).getSpecByTag(tag)).getIndicatorLabel());
        }
        return tabs;
    }

    /** The rows a list shows. */
    static List<String> rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            rows.add(String.valueOf(adapter.getItem(i)));
        }
        return rows;
    }
}
