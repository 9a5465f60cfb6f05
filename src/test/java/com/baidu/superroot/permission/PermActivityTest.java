/*
 * Tests the permission category list and the per-app detail screen under Robolectric. setUp makes
 * AsyncTasks run inline and installs a user app and a system app that both request SEND_SMS. start
 * opens category 4 and settles. Choices are driven through the action popup, and stored states are
 * read back through PermManager.getEntries, where storedState returns -1 for an app that has no
 * entry.
 */
package com.baidu.superroot.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.superroot.R;
import com.baidu.superroot.common.Md5Utils;
import com.daldato.superuser.perm.PermDetailActivity;
import com.daldato.superuser.perm.PermEntry;
import com.daldato.superuser.perm.PermManager;
import com.daldato.widgets.DXEmptyView;
import com.daldato.widgets.DxActionButton;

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
public class PermActivityTest {
    private static final String USER_APP = "com.example.sms";
    private Application app;
    private ActivityController<PermActivity> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // AsyncTask work runs inline on the calling thread.
        // aReloadWhileTheListLoadsListsEachAppOnce swaps in an executor that holds tasks instead.
        ShadowPausedAsyncTask.overrideExecutor(new java.util.concurrent.Executor() {
            public void execute(Runnable command) {
                command.run();
            }
        });
        // uid 10001 is what the detail intent must carry. The system app's FLAG_SYSTEM puts it in
        // the second section of the list.
        install(USER_APP, "Sms App", 10001, 0);
        install("com.example.sys", "System Sms", 10002, ApplicationInfo.FLAG_SYSTEM);
    }

    private void install(String pkg, String label, int uid, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.requestedPermissions = new String[] { Manifest.permission.SEND_SMS };
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.uid = uid;
        info.applicationInfo.flags = flags;
        Shadows.shadowOf(app.getPackageManager()).installPackage(info);
    }

    private void settle() throws InterruptedException {
        // Five rounds of a 100 ms sleep followed by a main-looper idle let background work finish
        // and its UI posts run.
        for (int i = 0; i < 5; i++) {
            Thread.sleep(100);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private PermActivity start() throws InterruptedException {
        // perm.pos selects the category. The tests check category 4 through its title, which lists
        // 2 apps.
        Intent intent = new Intent(app, PermActivity.class).putExtra("perm.pos", 4);
        controller = Robolectric.buildActivity(PermActivity.class, intent).setup();
        settle();
        return controller.get();
    }

    private View row(PermActivity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.list);
        return list.getAdapter().getView(position, null, list);
    }

    private int storedState(String pkg, int type) {
        // Returns the stored state for the given op type, or -1 when the package has no entry of
        // that type.
        for (PermEntry entry : PermManager.getEntries(app, type)) {
            if (entry.getPackageName().equals(pkg)) {
                return entry.getState(type);
            }
        }
        return -1;
    }

    @Test
    public void listsUserAndSystemAppsOfTheCategory() throws Exception {
        PermActivity activity = start();
        assertEquals("发送短信（2）", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        ListView list = (ListView) activity.findViewById(R.id.list);
        // Four rows: a user section header at 0, the user app at 1, and the system app at 3, which
        // leaves 2 for the system section header.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("用户应用", ((TextView) row(activity, 0)).getText().toString());
        assertEquals("Sms App", ((TextView) row(activity, 1).findViewById(R.id.apk_name)).getText().toString());
        // A freshly listed app shows the prompt label on its action button.
        assertEquals("提示", ((DxActionButton) row(activity, 1).findViewById(R.id.action_first)).getText());
        assertEquals("System Sms", ((TextView) row(activity, 3).findViewById(R.id.apk_name)).getText().toString());
    }

    @Test
    public void aReloadWhileTheListLoadsListsEachAppOnce() throws Exception {
        final List<Runnable> waiting = new ArrayList<Runnable>();
        // Each load is held in waiting, so the pause and resume below ask for a second load while
        // the first has not run.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            public void execute(Runnable command) {
                waiting.add(command);
            }
        });
        Intent intent = new Intent(app, PermActivity.class).putExtra("perm.pos", 4);
        controller = Robolectric.buildActivity(PermActivity.class, intent).setup();
        controller.pause().resume();
        // Both held loads run here, and the row count still being 4 shows that neither app is
        // listed twice.
        for (Runnable command : new ArrayList<Runnable>(waiting)) {
            command.run();
        }
        settle();
        assertEquals(4, ((ListView) controller.get().findViewById(R.id.list)).getAdapter().getCount());
    }

    @Test
    public void actionPopupSavesTheChosenState() throws Exception {
        PermActivity activity = start();
        row(activity, 1).findViewById(R.id.action_first).performClick();
        PopupWindow popup = Shadows.shadowOf(app).getLatestPopupWindow();
        // The popup's second child holds the two choices other than the current one. Its first
        // child here stores state 2, shown as the deny label.
        ViewGroup others = (ViewGroup) ((ViewGroup) popup.getContentView()).getChildAt(1);
        assertEquals(2, others.getChildCount());
        others.getChildAt(0).performClick();
        settle();

        assertEquals(2, storedState(USER_APP, 4));
        assertEquals("拒绝", ((DxActionButton) row(activity, 1).findViewById(R.id.action_first)).getText());
    }

    @Test
    public void optimizeAppliesTheSuggestion() throws Exception {
        SQLiteDatabase db = new PermissionStore(app).getWritableDatabase();
        // The suggestion type comes from PermEntry.toOpType(4) so that it matches category 4.
        // State 2 is the value the optimize run is expected to store.
        db.execSQL("insert into suggestion (md5, type, state, description) values (?, ?, 2, 'risky')",
                new Object[] { Md5Utils.md5(USER_APP), PermEntry.toOpType(4) });
        db.close();
        PermActivity activity = start();
        View optimize = activity.findViewById(R.id.smart_optz);
        assertEquals(View.VISIBLE, optimize.getVisibility());
        // perm_recomd marks the row that has a suggestion.
        assertEquals(View.VISIBLE, row(activity, 1).findViewById(R.id.perm_recomd).getVisibility());

        optimize.performClick();
        settle();
        assertEquals(2, storedState(USER_APP, 4));
        assertEquals(View.GONE, optimize.getVisibility());
    }

    @Test
    public void emptyCategoryShowsItsText() throws Exception {
        Intent intent = new Intent(app, PermActivity.class).putExtra("perm.pos", 32);
        PermActivity activity = Robolectric.buildActivity(PermActivity.class, intent).setup().get();
        settle();
        assertEquals("相机（0）", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        DXEmptyView empty = (DXEmptyView) activity.findViewById(R.id.empty_view);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("没有应用使用此权限", empty.getTips());
    }

    /** Taps the detail screen's row and the popup's action: 0 allow, 1 deny, 2 prompt. */
    private void choose(ListView rows, int position, int action) {
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
        ViewGroup content = (ViewGroup) Shadows.shadowOf(app).getLatestPopupWindow().getContentView();
        // Action 0 is the popup's first child. Actions 1 and 2 are the first and second children
        // of its second child.
        View view = action == 0 ? content.getChildAt(0) : ((ViewGroup) content.getChildAt(1)).getChildAt(action - 1);
        view.performClick();
    }

    @Test
    public void detailScreenMarksTheAppViewedAndChangesItsStates() throws Exception {
        PermActivity activity = start();
        // icon_new shows on an app that has not yet been opened in the detail screen.
        assertEquals(View.VISIBLE, row(activity, 1).findViewById(R.id.icon_new).getVisibility());
        ListView list = (ListView) activity.findViewById(R.id.list);
        // The user app sits at position 1. Its uid travels to the detail screen as extra.uid.
        list.performItemClick(row(activity, 1), 1, 0);
        Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(10001, intent.getIntExtra("extra.uid", -1));

        PermDetailActivity detail = Robolectric.buildActivity(PermDetailActivity.class, intent).setup().get();
        ListView rows = (ListView) detail.findViewById(R.id.list);
        // Two rows: the all-permissions row at 0 and the category row at 1.
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("发送短信：提示", rows.getAdapter().getItem(1));
        // Denying row 0 sets every permission, so both rows read deny afterward.
        choose(rows, 0, 1);
        assertEquals("全部：拒绝", rows.getAdapter().getItem(0));
        assertEquals("发送短信：拒绝", rows.getAdapter().getItem(1));

        // back in the list: the mark is gone and the denied app can't be changed there
        controller.pause().resume();
        settle();
        View row = row(activity, 1);
        assertEquals(View.GONE, row.findViewById(R.id.icon_new).getVisibility());
        assertEquals("已拒绝全部权限", ((TextView) row.findViewById(R.id.summary)).getText().toString());
        // In the list, an app with all permissions denied gets a summary text and a disabled
        // action button.
        assertFalse(row.findViewById(R.id.action_first).isEnabled());

        // Choosing prompt on row 0 re-enables the action, and the stored state for op type 0 reads
        // 1.
        choose(rows, 0, 2);
        assertEquals("全部：提示", rows.getAdapter().getItem(0));
        controller.pause().resume();
        settle();
        assertTrue(row(activity, 1).findViewById(R.id.action_first).isEnabled());
        assertEquals(1, storedState(USER_APP, 0));
    }

    @Test
    public void uninstalledAppIsRefusedAndTheListReloads() throws Exception {
        PermActivity activity = start();
        View action = row(activity, 1).findViewById(R.id.action_first);
        // The package is removed after the row's button has been taken. The click then shows an
        // uninstalled toast and reloads the list, leaving the system section header and the system
        // app as 2 rows, with no state stored for the user app.
        Shadows.shadowOf(app.getPackageManager()).removePackage(USER_APP);
        action.performClick();
        settle();
        assertEquals("该应用已卸载", ShadowToast.getTextOfLatestToast());
        assertEquals(2, ((ListView) activity.findViewById(R.id.list)).getAdapter().getCount());
        assertTrue(storedState(USER_APP, 4) == -1);
    }
}
