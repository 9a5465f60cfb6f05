/*
 * Tests the auto-start and wake-up management screens under Robolectric. setUp makes AsyncTasks
 * run inline, clears the recorded shell-command history and the wake-up table, and installs three
 * fake packages, of which only the boot app has a BOOT_COMPLETED receiver. The helpers seed
 * permission suggestions and wake-up rows, start the activity on tab 0 or tab 1, and read stored
 * deny and by values back through the content provider. Because some work runs on real worker
 * threads, settle sleeps and idles the main looper several times before assertions.
 */
package com.baidu.superroot.appstart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.superroot.R;
import com.baidu.superroot.common.AppWakeupInfo;
import com.baidu.superroot.common.Md5Utils;
import com.baidu.superroot.provider.ProviderContract.AwakeupTable;
import com.daldato.bp.DXServiceProvider;
import com.daldato.widgets.DXEmptyView;
import com.daldato.widgets.DXToggleButton;

import app.launch.store.StealRunDatabase;

import dxsu.permission.PermissionStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class AppStartActivityTest {
    private static final String BOOT_APP = "com.example.boot";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // With this executor AsyncTask work runs on the thread that submits it.
        // loadsAskedForWhileOthersWaitAreShownOnceDone later replaces it with one that holds
        // tasks.
        ShadowPausedAsyncTask.overrideExecutor(new java.util.concurrent.Executor() {
            public void execute(Runnable command) {
                command.run();
            }
        });
        // history collects the shell commands sent, and the tests look for the pm disable line in
        // it.
        DXServiceProvider.history.clear();
        app.getContentResolver().delete(AwakeupTable.CONTENT_URI, null, null);
        // Only this package gets a receiver with a BOOT_COMPLETED filter, so the auto-start list
        // starts with exactly one group.
        install(BOOT_APP, "Boot App", "com.example.boot.BootReceiver");
        install("com.example.src", "Source App", null);
        install("com.example.dest", "Woken App", null);
    }

    private void install(String pkg, String label, String receiver) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = 1;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        Shadows.shadowOf(app.getPackageManager()).installPackage(info);
        if (receiver != null) {
            ComponentName name = new ComponentName(pkg, receiver);
            Shadows.shadowOf(app.getPackageManager()).addReceiverIfNotPresent(name);
            Shadows.shadowOf(app.getPackageManager()).addIntentFilterForReceiver(name,
                    new IntentFilter(Intent.ACTION_BOOT_COMPLETED));
        }
    }

    private void suggest(String pkg, int type, int state) {
        // Suggestion rows are keyed by the MD5 of the package name. Tests pass their own type and
        // state values.
        SQLiteDatabase db = new PermissionStore(app).getWritableDatabase();
        db.execSQL("insert into suggestion (md5, type, state) values (?, ?, ?)",
                new Object[] { Md5Utils.md5(pkg), type, state });
        db.close();
    }

    private void wakeup(String src, String dest, String action, int num) {
        ContentValues values = new ContentValues();
        // Type 1 marks a wake-up record. The assertions query type 0 for auto-start rows and type
        // 1 for wake-up rows.
        values.put("type", 1);
        values.put("src", src);
        values.put("dest", dest);
        values.put("action", action);
        values.put("num", num);
        values.put("time", System.currentTimeMillis());
        app.getContentResolver().insert(AwakeupTable.CONTENT_URI, values);
    }

    /** Lets the worker threads finish, then runs what they posted. */
    private void settle() throws InterruptedException {
        // Ten rounds of a 100 ms sleep followed by a looper idle give worker threads about a
        // second, and the idle runs whatever they posted to the UI thread.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private int storedInt(String column, String where) {
        // Reads the first matching row only. The assertTrue fails the test if no row matches, and
        // the finally block closes the cursor either way.
        Cursor cursor = app.getContentResolver().query(AwakeupTable.CONTENT_URI, null, where, null, null);
        try {
            assertTrue(cursor.moveToFirst());
            return cursor.getInt(cursor.getColumnIndex(column));
        } finally {
            cursor.close();
        }
    }

    private AppStartActivity start() throws InterruptedException {
        AppStartActivity activity = Robolectric.buildActivity(AppStartActivity.class).setup().get();
        settle();
        return activity;
    }

    private ActivityController<AppStartActivity> startOnWakeupTab() throws InterruptedException {
        ActivityController<AppStartActivity> controller = Robolectric.buildActivity(AppStartActivity.class).setup();
        settle();
        // Tab 1 is the wake-up page. Switching to it triggers its own load, so a second settle is
        // needed.
        controller.get().switchTab(1);
        settle();
        return controller;
    }

    private View page(AppStartActivity activity, int tab) {
        // Pages are found through their fragment tags, page followed by the tab index.
        return activity.getSupportFragmentManager().findFragmentByTag("page" + tab).getView();
    }

    @Test
    public void autoStartListShowsAppsWithStartReceivers() throws Exception {
        AppStartActivity activity = start();
        ExpandableListView list = (ExpandableListView) page(activity, 0).findViewById(R.id.myListView);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        View row = list.getExpandableListAdapter().getGroupView(0, false, null, list);
        assertEquals("Boot App", ((TextView) row.findViewById(R.id.pkgname)).getText().toString());
        assertTrue(((DXToggleButton) row.findViewById(R.id.toggle)).isChecked());
        // The count in the first tab's title matches the single group.
        assertEquals("自启管理（1）", activity.getTitleIndicator().getTitle(0));
    }

    @Test
    public void toggleDisablesTheReceiversAndKeepsTheChoice() throws Exception {
        AppStartActivity activity = start();
        ExpandableListView list = (ExpandableListView) page(activity, 0).findViewById(R.id.myListView);
        View row = list.getExpandableListAdapter().getGroupView(0, false, null, list);
        // the store is busy at first: the reload waits until the worker has stored the choice
        synchronized (StealRunDatabase.class) {
            // The click and the first idle run while the StealRunDatabase class lock is held. The
            // settle after the block lets the worker store the choice and the reload show it.
            row.findViewById(R.id.toggle).performClick();
            Thread.sleep(100);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        settle();

        // The toggle disables the receiver component through a pm disable command ending in a
        // newline.
        assertTrue(DXServiceProvider.history.contains("pm disable com.example.boot/com.example.boot.BootReceiver\n"));
        String where = "type = 0 and dest = '" + BOOT_APP + "'";
        // Turning a toggle off stores deny 1 and by 1 on the type 0 row for that package.
        assertEquals(1, storedInt("deny", where));
        assertEquals(1, storedInt("by", where));
        row = list.getExpandableListAdapter().getGroupView(0, false, null, list);
        assertTrue(!((DXToggleButton) row.findViewById(R.id.toggle)).isChecked());
    }

    @Test
    public void optimizeAppliesTheStoredSuggestion() throws Exception {
        // A state-2 suggestion makes the row's config_desc and the optimize button visible.
        suggest(BOOT_APP, 0, 2);
        AppStartActivity activity = start();
        View page = page(activity, 0);
        ExpandableListView list = (ExpandableListView) page.findViewById(R.id.myListView);
        View row = list.getExpandableListAdapter().getGroupView(0, false, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.config_desc).getVisibility());
        Button optimize = (Button) page.findViewById(R.id.auto_optimize);
        assertEquals(View.VISIBLE, optimize.getVisibility());

        optimize.performClick();
        settle();
        assertTrue(DXServiceProvider.history.contains("pm disable com.example.boot/com.example.boot.BootReceiver\n"));
        assertEquals(1, storedInt("deny", "type = 0 and dest = '" + BOOT_APP + "'"));
        // After the suggestion is applied the optimize button hides.
        assertEquals(View.GONE, optimize.getVisibility());
    }

    @Test
    public void loadsAskedForWhileOthersWaitAreShownOnceDone() throws Exception {
        wakeup("com.example.src", "com.example.dest", "a1", 1);
        ActivityController<AppStartActivity> controller = startOnWakeupTab();
        AppStartActivity activity = controller.get();
        ListView wakeups = (ListView) page(activity, 1).findViewById(R.id.myListView);
        assertEquals(1, wakeups.getAdapter().getCount());

        // from here each load waits for its background thread
        final List<Runnable> waiting = new ArrayList<Runnable>();
        // From here on each AsyncTask command is collected in waiting instead of running.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            public void execute(Runnable command) {
                waiting.add(command);
            }
        });
        install("com.example.other", "Other App", "com.example.other.BootReceiver");
        wakeup("com.example.src", "com.example.other", "a2", 1);
        // pause and resume plus two direct loadApps calls ask for loads while earlier ones are
        // still queued, and every one of them ends up in waiting.
        controller.pause().resume();
        AppStartFragment autoStart = (AppStartFragment) activity.getSupportFragmentManager().findFragmentByTag("page0");
        autoStart.loadApps();
        autoStart.loadApps();
        // A copy is iterated because running a command may queue more into waiting.
        for (Runnable command : new ArrayList<Runnable>(waiting)) {
            command.run();
        }
        // the wake-up list changes only with its notice on the UI thread
        assertEquals(1, wakeups.getAdapter().getCount());
        settle();
        assertEquals(2, wakeups.getAdapter().getCount());
        ExpandableListView list = (ExpandableListView) page(activity, 0).findViewById(R.id.myListView);
        // The newly installed receiver app joins the boot app, giving two groups.
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void wakeupRecordsStoredWithoutATimeShowTheNewestFirst() throws Exception {
        install("com.example.other", "Other App", null);
        ContentValues values = new ContentValues();
        values.put("type", 1);
        values.put("src", "com.example.src");
        values.put("action", "a1");
        values.put("dest", "com.example.dest");
        app.getContentResolver().insert(AwakeupTable.CONTENT_URI, values);
        // The two inserts carry no time and are more than a second apart. The row inserted later,
        // for Other App, must be listed first.
        Thread.sleep(1100);
        values.put("dest", "com.example.other");
        app.getContentResolver().insert(AwakeupTable.CONTENT_URI, values);

        AppStartActivity activity = startOnWakeupTab().get();
        ListView list = (ListView) page(activity, 1).findViewById(R.id.myListView);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Other App", ((TextView) row.findViewById(R.id.pkgname)).getText().toString());
    }

    @Test
    public void wakeupListBlocksASingleRecord() throws Exception {
        wakeup("com.example.src", "com.example.dest", "android.intent.action.SYNC", 2);
        wakeup("com.example.src", "com.example.gone", "x", 1); // dest not installed: left out
        AppStartActivity activity = start();
        // Tapping the indicator's second child switches to the wake-up tab, as switchTab(1) does.
        activity.getTitleIndicator().getChildAt(1).performClick();
        settle();

        ListView list = (ListView) page(activity, 1).findViewById(R.id.myListView);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Woken App", ((TextView) row.findViewById(R.id.pkgname)).getText().toString());
        // A row with one record is blocked straight from the list. It stores deny and by on that
        // record, and the row's block text then shows the restore label.
        row.performClick();
        settle();
        String where = "type = 1 and dest = 'com.example.dest'";
        assertEquals(1, storedInt("deny", where));
        assertEquals(1, storedInt("by", where));
        row = list.getAdapter().getView(0, null, list);
        assertEquals("恢复", ((TextView) row.findViewById(R.id.block_text)).getText().toString());
    }

    @Test
    public void severalRecordsAreBlockedOneByOneInTheDetailScreen() throws Exception {
        install("com.example.other", "Other App", null);
        wakeup("com.example.src", "com.example.dest", "a1", 1);
        // Two sources waking the same destination give one list row with two records. Clicking
        // that row opens the detail screen instead of blocking.
        wakeup("com.example.other", "com.example.dest", "a2", 3);
        ActivityController<AppStartActivity> controller = startOnWakeupTab();
        AppStartActivity activity = controller.get();
        ListView list = (ListView) page(activity, 1).findViewById(R.id.myListView);
        list.getAdapter().getView(0, null, list).performClick();

        Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        AppWakeupInfo info = (AppWakeupInfo) intent.getSerializableExtra("model_wakeup_detail");
        assertEquals(2, info.getRecords().size());
        AppWakeupDetailActivity detail = Robolectric.buildActivity(AppWakeupDetailActivity.class, intent)
                .setup().get();
        ListView records = (ListView) detail.findViewById(R.id.list);
        // The order of the detail records is not fixed, so the index of Other App's record is
        // worked out from its text.
        int other = records.getAdapter().getItem(0).equals("Other App 通过 a2 唤醒 3 次") ? 0 : 1;
        records.performItemClick(null, other, other);
        settle();
        assertEquals("Other App 通过 a2 唤醒 3 次（已阻止）", records.getAdapter().getItem(other));
        String where = "type = 1 and src = 'com.example.other'";
        assertEquals(1, storedInt("deny", where));
        assertEquals(1, storedInt("by", where));
        // The second record is blocked too, so every record for the destination is now blocked.
        records.performItemClick(null, 1 - other, 1 - other);
        settle();

        // both blocked: the wake-up tab offers to restore the app when the user comes back
        controller.pause().resume();
        settle();
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("恢复", ((TextView) row.findViewById(R.id.block_text)).getText().toString());

        // Tapping a blocked record again unblocks it, setting deny back to 0 and dropping the
        // blocked suffix.
        records.performItemClick(null, other, other);
        settle();
        assertEquals(0, storedInt("deny", where));
        assertEquals("Other App 通过 a2 唤醒 3 次", records.getAdapter().getItem(other));

        // a record whose waking app is gone is left as it is
        Shadows.shadowOf(app.getPackageManager()).removePackage("com.example.other");
        records.performItemClick(null, other, other);
        settle();
        // With the waking package removed, the tap only shows a toast, and the stored deny value
        // stays 0.
        assertEquals("该应用已卸载", ShadowToast.getTextOfLatestToast());
        assertEquals(0, storedInt("deny", where));
    }

    @Test
    public void wakeupOptimizeBlocksSuggestedAppsAndEmptyTipsShow() throws Exception {
        // A wake-up suggestion for the destination makes the smart optimize button visible.
        // Applying it blocks the record and hides the button.
        suggest("com.example.dest", 50, 2);
        wakeup("com.example.src", "com.example.dest", "a1", 1);
        AppStartActivity activity = startOnWakeupTab().get();
        Button optimize = (Button) page(activity, 1).findViewById(R.id.smart_optz);
        assertEquals(View.VISIBLE, optimize.getVisibility());
        optimize.performClick();
        settle();
        assertEquals(1, storedInt("deny", "type = 1 and dest = 'com.example.dest'"));
        assertEquals(View.GONE, optimize.getVisibility());

        // With awakeup_enabled false in the settings preferences, a new activity shows the empty
        // view on the wake-up page with its disabled tip.
        app.getSharedPreferences("settings", 0).edit().putBoolean("awakeup_enabled", false).commit();
        AppStartActivity off = start();
        DXEmptyView empty = (DXEmptyView) page(off, 1).findViewById(R.id.tv_noapp_tooltip);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("唤醒记录已关闭", empty.getTips());
    }
}
