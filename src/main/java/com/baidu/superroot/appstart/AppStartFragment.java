/*
 * Shows the apps that can start themselves as an expandable list, one group per app with its
 * components as children, and lets the user switch each app's components on or off. On resume,
 * loadApps starts an AppLoadTask that scans in the background and applies stored suggestions,
 * records from the awakeup table and the auto-manage and auto-optimize settings, then sorts.
 * showResult swaps that list into the fragment on the UI thread. A toggle or the optimize button
 * flips an app's state in place, then runs pm commands on a worker thread and stores the choice.
 * The worker then posts to the handler, which reloads. The apps list, the handler and the static
 * needsRefresh flag are shared by these paths.
 */
package com.baidu.superroot.appstart;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.superroot.AutoStartScanner;
import com.baidu.superroot.R;
import com.baidu.superroot.common.AppComponent;
import com.baidu.superroot.common.AutoStartApp;
import com.baidu.superroot.common.CommonUtils;
import com.baidu.superroot.common.FileUtils;
import com.baidu.superroot.common.Md5Utils;
import com.baidu.superroot.common.ShellUtils;
import com.baidu.superroot.provider.ProviderContract;
import com.daldato.bp.DXServiceProvider;
import com.daldato.bp.IDXServiceManager;
import com.daldato.common.ui.fragment.BaseFragment;
import com.daldato.common.ui.fragment.DxFragmentActivity;
import com.daldato.common.ui.fragment.TitleIndicator;
import com.daldato.widgets.DXLoadingInside;
import com.daldato.widgets.DXToggleButton;

import dxsu.permission.PermissionState;
import dxsu.permission.PermissionStore;
import dxsu.settings.SettingsStore;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

@SuppressLint("ResourceAsColor")
public class AppStartFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Set in onCreateView and cleared in onResume, so the first resume after the view is built
     * triggers exactly one load.
     */
    public static boolean needsRefresh = false;

    private ExpandableListView listView;
    private View emptyView;
    private DXLoadingInside loadingView;
    private Button optimizeButton;
    /**
     * Replaced wholesale by showResult after each load, and edited in place by the toggle paths;
     * the adapter holds its own reference, updated through refreshApps.
     */
    private List<AutoStartApp> apps;
    /**
     * The most recently started load; loadApps cancels it before starting another, and a cancelled
     * AsyncTask does not deliver onPostExecute.
     */
    private AppLoadTask loadTask;
    private AppListAdapter adapter;
    /**
     * Created in onActivityCreated and read by the load task's auto-manage and auto-optimize
     * passes, so a load must not run before that callback.
     */
    private SettingsStore settings;

    /**
     * Sorts by state first, then optimizable apps ahead of the rest, then by suggestedConfig, then
     * by label under Chinese collation.
     */
    public static final Comparator<AutoStartApp> APP_COMPARATOR = new Comparator<AutoStartApp>() {
        private final Collator collator = Collator.getInstance(Locale.CHINA);

        public int compare(AutoStartApp o1, AutoStartApp o2) {
            return compareAppInfos(o1, o2);
        }

        // Both the optimizable test and the suggestedConfig test run only for equal states.
        // Example: equal states, A optimizable, B not, gives -1, so A comes first.
        public int compareAppInfos(AutoStartApp source, AutoStartApp dest) {
            if (source.getState() != dest.getState()) {
                return source.getState() - dest.getState();
            } else {
                if (source.isOptimizable() && !dest.isOptimizable()) {
                    return -1;
                }
                if (!source.isOptimizable() && dest.isOptimizable()) {
                    return 1;
                }

                // Mixed pairs have already returned above, so this branch is reached only when
                // both apps are optimizable. Example: suggestedConfig 1 against 2 gives 1 - 2 =
                // -1, so the app suggested 1 sorts first.
                if ((source.isOptimizable() || dest.isOptimizable())
                        && (source.suggestedConfig != dest.suggestedConfig)) {
                    return source.suggestedConfig - dest.suggestedConfig;
                }

                return collator.compare(source.getLabel(), dest.getLabel());
            }

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Forces a load on the next onResume, since a new view starts with an empty list.
        needsRefresh = true;
        rootView = inflater.inflate(R.layout.self_boot, container, false);
        DxFragmentActivity activity = (DxFragmentActivity) getActivity();
        activity
                .getTitleIndicator()
                .setTitle(0,
                        getString(R.string.app_start_auto_launch_title, ""));
        // Looked up before initViews, which hides the button and registers this fragment as its
        // click listener.
        optimizeButton = (Button) findViewById(R.id.auto_optimize);
        initViews();
        return rootView;
    }

    void initViews() {
        listView = (ExpandableListView) findViewById(R.id.myListView);
        // A null indicator removes the default expand arrow; the group row shows its own fold and
        // unfold image instead.
        listView.setGroupIndicator(null);
        listView.setChildDivider(getResources().getDrawable(R.color.transparent));
        emptyView = findViewById(R.id.tv_noapp_tooltip);
        loadingView = (DXLoadingInside) findViewById(R.id.loading);
        // Starts empty so updateOptimizeButton and optimizeAll see an empty list rather than null
        // before the first load finishes.
        apps = new ArrayList<AutoStartApp>();
        optimizeButton.setVisibility(View.GONE);
        optimizeButton.setOnClickListener(this);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // hostActivity comes from BaseFragment; this store must exist before the load task reads
        // the settings.
        settings = new SettingsStore(hostActivity);
    }

    public void onResume() {
        super.onResume();
        // The flag is cleared before loading, so later resumes do not reload unless something sets
        // it again.
        if (needsRefresh) {
            needsRefresh = false;
            loadApps();
        }

    }

    /**
     * Groups are the apps in the list taken from the fragment; children are each app's components,
     * labelled by getComponentLabel.
     */
    public class AppListAdapter extends BaseExpandableListAdapter {

        public List<AutoStartApp> apps;

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return getChildValue(groupPosition, childPosition);
        }

        /**
         * showResult replaces the fragment's list object, so this must run after every load or the
         * adapter keeps showing the old list.
         */
        public void refreshApps() {
            apps = AppStartFragment.this.apps;
        }

        @Override
        public int getGroupCount() {
            return apps.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return apps.get(groupPosition).getComponentCount();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return apps.get(groupPosition);
        }

        /**
         * childPosition is not read, so every child of a group yields the same value from
         * getChildInfo.
         */
        public Integer getChildValue(int groupPosition, int childPosition) {
            return apps.get(groupPosition).getChildInfo();

        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids for later groups add only the preceding group's child count. Example: group 2,
            // group 1 with 3 children, child 1 gives 3 + 1 = 4. hasStableIds returns false, so the
            // list does not depend on these values.
            if (groupPosition == 0) {
                return childPosition;
            } else {
                return getChildrenCount(groupPosition - 1) + childPosition;
            }
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                View convertView, ViewGroup parent) {
            GroupHolder holder;
            // Standard view recycling: a new row is inflated once and its subviews are cached in a
            // GroupHolder tag, and later binds reuse the holder.
            if (convertView == null) {
                convertView = hostActivity.getLayoutInflater().inflate(
                        R.layout.selfboot_listview_item, null);
                holder = new GroupHolder();
                holder.icon = (ImageView) convertView
                        .findViewById(R.id.icon);
                holder.label = (TextView) convertView
                        .findViewById(R.id.pkgname);
                holder.configDesc = (TextView) convertView
                        .findViewById(R.id.config_desc);
                holder.switchImage = (ImageView) convertView
                        .findViewById(R.id.button);
                holder.toggle = (DXToggleButton) convertView
                        .findViewById(R.id.toggle);
                holder.summary = (TextView) convertView
                        .findViewById(R.id.summary);
                holder.summaryImage = (ImageView) convertView
                        .findViewById(R.id.summary_image);
                convertView.setTag(holder);
            } else {
                holder = (GroupHolder) convertView.getTag();
            }

            AutoStartApp info = apps.get(groupPosition);

            holder.icon.setImageDrawable(info.getIcon());
            holder.label.setText(info.getLabel());
            // Hidden on every bind so a recycled row does not keep the hint from an earlier app;
            // it is shown again only for one of the two mismatches below.
            holder.configDesc.setVisibility(View.GONE);
            if (info.getState() == AppComponent.ENABLED) {
                holder.switchImage
                        .setImageResource(R.drawable.switch_on);
                holder.toggle.setChecked(true);
                // An enabled app whose suggestion is 2 gets the refuse warning, and a disabled app
                // whose suggestion is 1 gets the open hint. Matching states show nothing.
                if (info.suggestedConfig == 2) {
                    holder.configDesc.setVisibility(View.VISIBLE);
                    holder.configDesc.setText(R.string.auto_config_refuse);
                    holder.configDesc
                            .setBackgroundResource(R.color.warning_bg);
                }
            } else {
                holder.switchImage
                        .setImageResource(R.drawable.switch_off);
                holder.toggle.setChecked(false);
                if (info.suggestedConfig == 1) {
                    holder.configDesc.setVisibility(View.VISIBLE);
                    holder.configDesc.setText(R.string.auto_config_open);
                    holder.configDesc.setBackgroundResource(R.color.access_bg);
                }
            }
            holder.summary.setText(getString(R.string.app_start_auto_launch_sumary,
                    info.getComponentCount()));
            if (isExpanded) {
                holder.summaryImage.setImageResource(R.drawable.fold);
            } else {
                holder.summaryImage.setImageResource(R.drawable.unfold);
            }
            // The listener is rebound on every bind, so a recycled toggle always acts on the app
            // now shown in the row.
            bindToggle(holder.toggle, info);
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition,
                boolean isLastChild, View convertView, ViewGroup parent) {
            ChildHolder holder;
            if (convertView == null) {
                convertView = hostActivity.getLayoutInflater().inflate(
                        R.layout.self_boot_list_child_item, null);
                holder = new ChildHolder();
                holder.text = (TextView) convertView
                        .findViewById(R.id.textView);
                holder.firstDivider = convertView
                        .findViewById(R.id.first_divider);
                holder.lastDivider = convertView
                        .findViewById(R.id.last_divider);
                convertView.setTag(holder);
            } else {
                holder = (ChildHolder) convertView.getTag();
            }
            // An empty or null label hides the text view rather than showing a blank line.
            String content = apps.get(groupPosition).getComponentLabel(hostActivity, childPosition);
            if (!TextUtils.isEmpty(content)) {
                holder.text.setVisibility(View.VISIBLE);
                holder.text.setText(content);
            } else {
                holder.text.setVisibility(View.GONE);
            }
            // A single child shows both dividers, the first child only the top one, the last only
            // the bottom one, and middle children neither.
            if (childPosition == 0 && isLastChild) {
                holder.firstDivider.setVisibility(View.VISIBLE);
                holder.lastDivider.setVisibility(View.VISIBLE);
            } else if (childPosition == 0) {
                holder.firstDivider.setVisibility(View.VISIBLE);
                holder.lastDivider.setVisibility(View.INVISIBLE);
            } else if (isLastChild) {
                holder.lastDivider.setVisibility(View.VISIBLE);
                holder.firstDivider.setVisibility(View.INVISIBLE);
            } else {
                holder.lastDivider.setVisibility(View.INVISIBLE);
                holder.firstDivider.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }

        class ChildHolder {
            TextView text;
            View firstDivider;
            View lastDivider;
        }

        class GroupHolder {
            ImageView icon;
            TextView label;
            TextView configDesc;
            ImageView switchImage;
            DXToggleButton toggle;
            TextView summary;
            ImageView summaryImage;
        }

    }

    /**
     * Both branches start a fresh task, so each call produces one new load whose result replaces
     * the list when it completes.
     */
    public void loadApps() {
        if (loadTask != null) {
            // A load still running is cancelled, and a new one reads what has changed since.
            loadTask.cancel(true);
            loadTask = new AppLoadTask();
            loadTask.execute();
        } else {
            loadTask = new AppLoadTask();
            loadTask.execute();
        }

    }

    /**
     * Does nothing when the activity has no title indicator; the cast assumes hostActivity is a
     * DxFragmentActivity.
     */
    private void setTitle(String title) {
        DxFragmentActivity activity = (DxFragmentActivity) hostActivity;
        TitleIndicator titleIndicator = activity.getTitleIndicator();
        if (titleIndicator != null) {
            titleIndicator.setTitle(0, title);
        }
    }

    private class AppLoadTask extends AsyncTask<Void, Void, List<AutoStartApp>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<AutoStartApp> doInBackground(Void... params) {
            return queryApps(params);
        }

        /**
         * Runs on the worker thread, and the passes below edit app states in order: stored
         * suggestions, stored records, then settings. A later pass sees the states an earlier one
         * set.
         */
        protected List<AutoStartApp> queryApps(Void... params) {
            // A list of this load's own, which showResult hands to the UI thread; the fragment's
            // list is read there meanwhile.
            List<AutoStartApp> apps = AutoStartScanner.scan(hostActivity);
            synchronized (apps) {
                // Apply stored suggestions, keyed by the hash of the package name.
                HashMap<String, PermissionState> accessStates = new PermissionStore(
                        hostActivity).loadStates();
                // The loop stops once as many apps have matched as there are stored states.
                // Example: 3 stored states stop the scan at the third match. Apps whose hash is
                // empty are skipped.
                int statusCount = accessStates.size();
                if (statusCount > 0) {
                    int checkedCount = 0;
                    for (AutoStartApp info : apps) {
                        String md5 = Md5Utils.md5(info.getPackageName());
                        if (TextUtils.isEmpty(md5)) {
                            continue;
                        }
                        PermissionState state = accessStates.get(md5);
                        if (state != null) {
                            info.suggestedConfig = state.suggestedState;
                            checkedCount++;
                            if (checkedCount >= statusCount) {
                                break;
                            }
                        }
                    }
                }
                List<String> userChosenPkgs = new ArrayList<String>();
                Cursor cursor = null;
                // Only records of type 0 are read, the same type the toggle paths write.
                String[] selectionArgs = { "0" };
                try {
                    cursor = hostActivity
                            .getApplicationContext()
                            .getContentResolver()
                            .query(ProviderContract.AwakeupTable.CONTENT_URI,
                                    null, "type = ?",
                                    selectionArgs, null);
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            String dest = cursor.getString(cursor
                                    .getColumnIndex("dest"));
                            int deny = cursor.getInt(cursor
                                    .getColumnIndex("deny"));
                            int by = cursor.getInt(cursor
                                    .getColumnIndex("by"));
                            // A record whose deny value disagrees with the scanned state makes
                            // applyAutoStart flip the app to match. Example: deny 0 on a disabled
                            // app turns it back on.
                            for (AutoStartApp info : apps) {
                                if (info.getPackageName().equals(dest)) {
                                    if (deny == 0 && info.getState() == AppComponent.DISABLED) {
                                        applyAutoStart(info);
                                    } else if (deny == 1
                                            && info.getState() == AppComponent.ENABLED) {
                                        applyAutoStart(info);
                                    }
                                }
                            }
                            // Packages whose record has by set to 1 are taken as the user's own
                            // choice and are skipped by the settings passes below.
                            if (by == 1) {
                                userChosenPkgs.add(dest);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                // With auto-manage on, managed apps the user has not chosen are pushed one way:
                // enabled ones are turned off when managed apps are denied, and disabled ones are
                // turned on otherwise.
                if (settings.isAutoManageEnabled()) {
                    if (settings.shouldDenyManagedApps()) {
                        for (AutoStartApp info : apps) {
                            if (info.isAutoManaged() && !userChosenPkgs.contains(info.getPackageName())
                                    && info.getState() == AppComponent.ENABLED) {
                                applyAutoStart(info);
                            }
                        }

                    } else {
                        for (AutoStartApp info : apps) {
                            if (info.isAutoManaged() && !userChosenPkgs.contains(info.getPackageName())
                                    && info.getState() == AppComponent.DISABLED) {
                                applyAutoStart(info);
                            }
                        }
                    }
                }
                // applyAutoStart flips whatever the current state is, so each installed
                // optimizable app not chosen by the user is switched to the opposite of its state
                // at this point.
                if (settings.isAutoOptimizeEnabled()) {
                    for (AutoStartApp info : apps) {
                        if (info.isOptimizable() && !userChosenPkgs.contains(info.getPackageName())
                                && CommonUtils.isPackageInstalled(hostActivity, info.getPackageName())) {
                            applyAutoStart(info);
                        }
                    }
                }
                // The superservice package is not listed.
                for (int i = 0; i < apps.size(); i++) {
                    AutoStartApp info = apps.get(i);
                    if ("com.baidu.superservice".equals(info.getPackageName())) {
                        // The loop breaks right after the removal, so the index shift from
                        // removing inside the loop never affects it.
                        apps.remove(info);
                        break;
                    }
                }
                // Sorting comes last so the order reflects the states set by every pass above.
                Collections.sort(apps, APP_COMPARATOR);
            }
            return apps;
        }

        /**
         * A null result leaves the views as they are. Inside this inner class, apps refers to the
         * fragment's field, which is replaced here and then pushed into the adapter.
         */
        protected void showResult(List<AutoStartApp> result) {
            if (result != null) {
                apps = result;
                if ((apps != null) && (apps.size() > 0)) {
                    emptyView.setVisibility(View.GONE);
                    loadingView.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    // The adapter is made on the first non-empty result and given the list before
                    // it is attached; later loads refresh and notify the one already attached.
                    if (adapter == null) {
                        adapter = new AppListAdapter();
                        adapter.refreshApps();
                        listView.setAdapter(adapter);
                    } else {
                        adapter.refreshApps();
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                    loadingView.setVisibility(View.GONE);
                }
                try {
                    // The count goes into the title in full-width parentheses. Example: 12 apps
                    // gives "（12）". An empty result restores the plain title.
                    if (result.size() > 0) {
                        if (hostActivity != null
                                && hostActivity instanceof DxFragmentActivity) {
                            setTitle(hostActivity
                                    .getString(
                                            R.string.app_start_auto_launch_title,
                                            "（" + result.size() + "）"));
                        }
                        updateOptimizeButton();
                    } else {
                        setTitle(hostActivity
                                .getString(
                                        R.string.app_start_auto_launch_title,
                                        ""));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                super.onPostExecute(result);
            }

        }

        @Override
        protected void onPostExecute(List<AutoStartApp> result) {
            showResult(result);

        }
    }

    /**
     * Counts optimizable apps in the current list. Example: 3 gives a visible button whose text
     * carries 3; zero hides the button.
     */
    private void updateOptimizeButton() {
        int openCount = 0;
        for (AutoStartApp info : apps) {
            if (info.isOptimizable()) {
                openCount++;
            }
        }

        if (openCount > 0) {
            optimizeButton.setVisibility(View.VISIBLE);
            optimizeButton.setText(getString(R.string.auto_optimize, openCount));
        } else {
            optimizeButton.setVisibility(View.GONE);
        }
    }

    private final int MSG_UPDATE = 1;
    private final int MSG_OPTIMIZE = 2;

    /**
     * Handler() binds to the looper of the thread that constructs the fragment, so messages posted
     * from the worker threads are handled there.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // Messages that arrive after the host activity starts finishing are dropped, so no
            // reload begins then.
            if (hostActivity.isFinishing()) {
                return;
            }
            switch (msg.what) {
            case MSG_UPDATE:
                loadApps();
                // loadApps is asynchronous, so this first count uses the list as edited in place;
                // the reload's showResult counts again on the new list.
                updateOptimizeButton();
                break;
            case MSG_OPTIMIZE:
                loadApps();
                updateOptimizeButton();
                break;
            default:
                break;
            }
        };
    };

    private void bindToggle(final DXToggleButton toggle, final AutoStartApp info) {
        toggle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The button stops taking clicks and flips its check mark before any work starts,
                // so the row reflects the tap at once.
                DXToggleButton toggle = (DXToggleButton) v;
                toggle.setClickable(false);
                toggle.setChecked(!toggle.isChecked());

                toggleAutoStart(info, toggle);
            }
        });
    }

    private void toggleAutoStart(final AutoStartApp info,
            final DXToggleButton toggle) {
        // When the package has been uninstalled, the list is reloaded instead of toggled.
        if (!CommonUtils.isPackageInstalled(hostActivity, info.getPackageName())) {
            // The toast and reload run without touching the app's state, and no command is sent
            // for a package that is gone.
            Toast.makeText(hostActivity, getString(R.string.toast_app_uninstalled), Toast.LENGTH_SHORT).show();
            if (handler != null) {
                Message msg = new Message();
                msg.what = MSG_UPDATE;
                msg.obj = toggle;
                handler.sendMessage(msg);
            }

        } else {
            // The state is flipped on the UI thread before the command runs, so the list shows the
            // new state immediately. The reload that the worker posts once the choice is stored
            // then replaces it with whatever the scan finds.
            final boolean deny = info.getState() == AppComponent.ENABLED;
            if (deny) {
                info.setState(AppComponent.DISABLED);
                String[] pkgs = new String[] { info.getPackageName() };
                FileUtils.getInstance().onPackagesDisabled(hostActivity, pkgs);
            } else {
                info.setState(AppComponent.ENABLED);
            }
            new Thread() {
                public void run() {
                    // The pm command goes through the service when one is returned and through su
                    // otherwise. A RemoteException is printed and the record is still written.
                    String command = buildCommand(info, deny);
                    IDXServiceManager service = DXServiceProvider.getService(10);
                    if (service == null) {
                        ShellUtils.exec("su", new String[] { command });

                    } else {
                        try {
                            service.runCommand(0, command);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    ContentValues values = new ContentValues();
                    values.put("type", 0);
                    values.put("src", "android");
                    values.put("action", "autostart");
                    values.put("dest", info.getPackageName());
                    values.put("deny", deny ? 1 : 0);
                    values.put("num", 1);
                    values.put("time", System.currentTimeMillis());
                    // by = 1 marks this as the user's choice, which queryApps reads to keep the
                    // automatic passes from overriding it; the time is stored too.
                    values.put("by", 1);
                    // An update is tried first and an insert happens only when no row matched,
                    // keeping one record per package for this source and action.
                    String whereClause = "type= 0 and src = ? and action = ? and dest = ? ";
                    String[] whereArgs = new String[] { "android",
                            "autostart", info.getPackageName() };
                    int rowsUpdate = hostActivity
                            .getContentResolver()
                            .update(ProviderContract.AwakeupTable.CONTENT_URI,
                                    values, whereClause, whereArgs);
                    if (rowsUpdate <= 0) {
                        // No record yet: insert one.
                        hostActivity.getContentResolver().insert(
                                ProviderContract.AwakeupTable.CONTENT_URI,
                                values);
                    }
                    // The reload comes after the stored choice, which it reconciles with.
                    if (handler != null) {
                        Message msg = new Message();
                        msg.what = MSG_UPDATE;
                        msg.obj = toggle;
                        handler.sendMessage(msg);
                    }
                };
            }.start();

        }
    }

    
    /**
     * Builds one pm enable or disable per component, joined by ';' and ended with a newline.
     * Example: two components give "pm disable a/.B;pm disable a/.C\n". An app with no components
     * yields an empty string.
     */
    private String buildCommand(AutoStartApp info, boolean deny) {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < info.getComponents().size(); i++) {
            AppComponent component = info.getComponents().get(i);
            sb.append("pm");
            if (deny) {
                sb.append(" disable ");
            } else {
                sb.append(" enable ");
            }

            // flattenToString gives package/class, so an inner class such as a/.Main$R ends up as
            // a/.Main\$R after the escape below.
            sb.append(component.getComponentName().flattenToString());
            if (i == info.getComponents().size() - 1) {
                sb.append("\n");
            } else {
                sb.append(";");
            }
        }
        // Escape '$' in inner class names for the shell.
        return sb.toString().replace("$", "\\$");
    }

    public void onVisibilityChanged(boolean isActive) {
        super.onVisibilityChanged(isActive);
        // Only a change to visible triggers the page-shown call; hiding the page does nothing
        // extra.
        if (isActive) {
            FileUtils.onPageShown(hostActivity);
        }
    }

    @Override
    public void onClick(View v) {
        // This fragment listens only on the optimize button; other ids are ignored.
        switch (v.getId()) {
        case R.id.auto_optimize:
            optimizeAll();
            break;
        default:
            break;
        }
    }

    /**
     * Unlike the load pass, user-chosen apps are not skipped here; every installed optimizable app
     * is flipped, then one reload is requested.
     */
    private void optimizeAll() {
        for (AutoStartApp info : apps) {
            if (info.isOptimizable()) {
                if (CommonUtils.isPackageInstalled(hostActivity, info.getPackageName())) {
                    applyAutoStart(info);
                }
            }
        }
        if (handler != null) {
            handler.sendEmptyMessage(MSG_OPTIMIZE);
        }
    }

    /**
     * Flips the app's state on the caller's thread, including from the load task's worker, then
     * runs the pm command and stores the record on a new thread. It posts no reload, so callers
     * request their own.
     */
    private void applyAutoStart(final AutoStartApp info) {
        final boolean deny = info.getState() == AppComponent.ENABLED;
        if (deny) {
            info.setState(AppComponent.DISABLED);
            String[] pkgs = new String[] { info.getPackageName() };
            FileUtils.getInstance().onPackagesDisabled(hostActivity, pkgs);
        } else {
            info.setState(AppComponent.ENABLED);
        }

        new Thread() {
            public void run() {
                String command = buildCommand(info, deny);
                IDXServiceManager service = DXServiceProvider.getService(10);
                if (service == null) {
                    ShellUtils.exec("su", new String[] { command });
                } else {
                    try {
                        service.runCommand(0, command);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

                // Unlike the toggle path, this record sets neither time nor by, so this write does
                // not mark the package as user-chosen.
                ContentValues values = new ContentValues();
                values.put("type", 0);
                values.put("src", "android");
                values.put("action", "autostart");
                values.put("dest", info.getPackageName());
                values.put("deny", deny ? 1 : 0);
                values.put("num", 1);
                String whereClause = "type= 0 and src = ? and action = ? and dest = ? ";
                String[] whereArgs = new String[] { "android", "autostart",
                        info.getPackageName() };
                int rowsUpdate = hostActivity
                        .getContentResolver()
                        .update(ProviderContract.AwakeupTable.CONTENT_URI,
                                values, whereClause, whereArgs);
                if (rowsUpdate <= 0) {
                    // No record yet: insert one.
                    hostActivity.getContentResolver().insert(
                            ProviderContract.AwakeupTable.CONTENT_URI, values);
                }
            };
        }.start();
    }
}
