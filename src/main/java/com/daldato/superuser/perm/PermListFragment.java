/*
 * Lists the apps that hold root permission entries for one permission category, lets the user
 * change each app's state from a popup, and applies suggested states in bulk through an optimize
 * button. onResume starts an AsyncTask load. Its background step refills the section lists and
 * optimizeList in place, and its UI-thread step refreshes the adapter, the empty view, the button
 * and the category title. Saving a state, whether one row at a time or in bulk, ends by sending
 * message 100 to the handler. The handler calls loadPerms again, so the derived row states and the
 * suggestion list are always rebuilt from saved entries.
 */
package com.daldato.superuser.perm;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.superroot.R;
import com.baidu.superroot.permission.PermActivity;
import com.baidu.superroot.setting.ApkInstaller;
import com.daldato.common.WeakHandler;
import com.daldato.common.ui.fragment.BaseFragment;
import com.daldato.common.ui.view.ActionPopup;
import com.daldato.common.ui.view.ListItem;
import com.daldato.common.ui.view.PinnedHeaderListView;
import com.daldato.common.ui.view.SectionedListAdapter;
import com.daldato.superuser.appmanager.AppInfo;
import com.daldato.superuser.appmanager.AppLookup;
import com.daldato.widgets.DXEmptyView;
import com.daldato.widgets.DXLoadingInside;
import com.daldato.widgets.DxActionButton;
import dxsu.permission.PermissionState;
import dxsu.permission.PermissionStore;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Fragment for one category, chosen by the "perm.pos" argument; it listens for clicks only so it
 * can react to the optimize button.
 */
public class PermListFragment extends BaseFragment implements OnClickListener {

    /**
     * The host cast to PermActivity in onAttach; it supplies strings, the package name and the
     * screen title, so any other host fails at that cast.
     */
    private PermActivity activity;

    private PermAdapter adapter;

    private PinnedHeaderListView listView;

    private DXEmptyView emptyView;

    private TextView titleView;

    private Button optimizeButton;

    private DXLoadingInside loadingView;

    /**
     * Forwards every message to this fragment's handleMessage; the adapter and the optimize worker
     * post reload requests through it.
     */
    private Handler handler = new PermHandler(this);

    /**
     * The three lists below are handed to the adapter once in onCreateView, so loads must refill
     * these same objects rather than replace them.
     */
    private ArrayList<PermItem> newList = new ArrayList<PermItem>(); // 新装应用

    private ArrayList<PermItem> userList = new ArrayList<PermItem>(); // 用户应用

    private ArrayList<PermItem> systemList = new ArrayList<PermItem>(); // 系统应用

    /**
     * Used both to fetch entries and as the state index passed to getState and setState; index 0
     * holds the state that applies to every category.
     */
    private int permType = 0; // 权限类别, 0 表示全部

    /**
     * User-app items whose current state differs from their suggested state; rebuilt by each load
     * and read by autoConfigure and the button label.
     */
    private List<PermItem> optimizeList = new ArrayList<PermItem>(); // 建议优化列表

    private ProgressDialog progressDialog = null;

    /**
     * Reset to 0 on every load, so any unviewed entry with a positive addedTime gets the new
     * marker; for example, addedTime 5000 against 0 shows it.
     */
    protected long newSince; // 晚于此时间且未查看的条目显示新标记

    /**
     * Set true by the optimize worker and false by showResult and onDestroy; while true, onResume
     * does not start a load that would clear optimizeList during the worker's loop.
     */
    private boolean optimizing = false;

    /**
     * The latest load, kept only so the next loadPerms can cancel it.
     */
    private AsyncTask<Void, Void, Void> loadTask;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // getInt falls back to 0 when the key is missing, which selects the all-categories
            // view.
            permType = bundle.getInt("perm.pos");
        }

        this.activity = (PermActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.perm_list_fragment, container, false);

        listView = (PinnedHeaderListView) findViewById(R.id.list);

        // The adapter keeps references to these list objects, which is why collectPerms clears and
        // refills them instead of creating new ones.
        adapter = new PermAdapter(activity, newList, userList, systemList);
        listView.setAdapter(adapter);
        // The adapter also handles row taps; its onItemClick opens the detail screen for the
        // entry's uid.
        listView.setOnItemClickListener(adapter);

        emptyView = (DXEmptyView) findViewById(R.id.empty_view);
        titleView = (TextView) findViewById(R.id.perm_des);
        optimizeButton = (Button) findViewById(R.id.smart_optz);
        optimizeButton.setOnClickListener(this);

        loadingView = (DXLoadingInside) findViewById(R.id.loading);
        return rootView;
    }

    /**
     * Only code 100 is handled: it reloads the list. Senders are the optimize worker, bindView
     * when an entry has lost its app info, and PermChangeListener after a save.
     */
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 100: // 重新加载列表
                loadPerms();
                break;
        }
    }

    private static class PermHandler extends
            WeakHandler<PermListFragment> {
        PermHandler(PermListFragment object) {
            super(object);
        }

        @Override
        protected void handleMessage(PermListFragment object, Message msg) {
            object.handleMessage(msg);
        }

    }

    /**
     * Shows the empty view only when all three sections are empty. It always hides the loading
     * indicator and re-syncs the optimize button with optimizeList.
     */
    private void updateEmptyState() {
        if (newList.size() == 0 && userList.size() == 0
                && systemList.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
        loadingView.setVisibility(View.GONE);
        refreshOptimizeButton();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Skipped while an optimize run is active; that run's own message 100 triggers the reload
        // once it has saved everything.
        if (!optimizing) {
            loadPerms();
        }
    }

    @Override
    public void onDestroy() {
        // Clears the flag so a run still in progress does not leave it set for this instance.
        optimizing = false;
        super.onDestroy();
    }

    private void loadPerms() {
        // A load still waiting or running is cancelled: its result is not shown, and the lists
        // are cleared and filled again by the new load on the same background thread.
        if (loadTask != null) {
            loadTask.cancel(false);
        }
        // onPreExecute hides the list and shows the spinner on the UI thread, doInBackground runs
        // collectPerms, and onPostExecute calls showResult on the UI thread. AsyncTask skips
        // onPostExecute for a cancelled task, so only the newest load updates the views.
        loadTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                collectPerms(params);

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                showResult(result);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                listView.resetHeader();
                listView.setVisibility(View.GONE);
                loadingView.setVisibility(View.VISIBLE);
            }

            protected Void collectPerms(Void... params) {
                // All four lists are emptied before PermManager is queried, so entries from a
                // previous category or state never carry over.
                newList.clear();
                systemList.clear();
                userList.clear();
                optimizeList.clear();
                PermManager.refresh(activity);
                ArrayList<PermEntry> permList = PermManager.getEntries(activity, permType);
                // This order holds for the system section; the user section is re-sorted below
                // with PermItemComparator.
                Collections.sort(permList, new PermEntry.EntryComparator());
                newSince = 0;
                PermissionStore suggestions = new PermissionStore(activity);
                // Suggestions are looked up by this converted op type, while entry states stay
                // indexed by permType.
                int opType = PermEntry.toOpType(permType);

                for (PermEntry permEntry : permList) {
                    AppInfo appInfo = permEntry.getAppInfo();
                    // Entries without app info are dropped here, so they never reach any section.
                    if (appInfo != null) {
                        PermissionState permState = suggestions.getSuggestion(appInfo.packageName, opType);
                        PermItem item = new PermItem(permEntry);
                        addItem(appInfo,item,permState);
                    }
                }

                // Only the user section is re-sorted, because only user items get the authState
                // and configState values that the comparator ranks by.
                Collections.sort(userList, new PermItem.PermItemComparator());

                return null;
            }

            // Skips this app's own package. System apps go straight to their section with
            // authState and configState left at 0, so they never get a badge or join optimizeList.
            // User apps get a combined state and, when a suggestion exists, a suggested state.
            private void addItem(AppInfo appInfo, PermItem item, PermissionState perm) {
                if (appInfo != null
                        && (appInfo.packageName == null
                        || !appInfo.packageName.equals(activity.getPackageName()))) {

                    if (appInfo.system) {
                        systemList.add(item);
                    } else {
                        // When the all-category state is 3 or 2 it overrides the category's own
                        // value; for example, a global 3 with a category value of 2 yields
                        // authState 3. Any other global value falls through to the category's
                        // state.
                        int authState = item.entry.getState(0);
                        if (authState == 3) {
                            // 所有类的权限都开放了
                            authState = 3;
                        } else if (authState == 2) {
                            // 所有类的权限都关闭了
                            authState = 2;
                        } else {
                            // 只要当前类的权限状态
                            authState = item.entry.getState(permType);
                        }
                        item.authState = authState;
                        // 当前使用情况和建议配置一致的就不用添加了
                        if (perm != null) {
                            item.configState = perm.suggestedState;
                            item.description = perm.description;

                            if ((perm.suggestedState == 1 && authState != 3)
                                    || (perm.suggestedState == 2 && authState != 2)) {
                                if (!optimizeList.contains(item)) {
                                    optimizeList.add(item);
                                }
                            }
                        }
                        // Every user item is listed, whether it matches its suggestion or not;
                        // optimizeList only decides the button and the bulk write.
                        userList.add(item);
                    }
                }
            }

            // Runs on the UI thread after a load that was not cancelled. It closes the optimize
            // progress dialog, clears the optimizing flag, redraws the rows, and sets the title
            // for permType.
            protected void showResult(Void result) {
                if (activity == null) {
                    return;
                }

                super.onPostExecute(result);

                // The dialog exists only after autoConfigure; it is dismissed only if it is
                // showing and the activity is not finishing.
                if (progressDialog != null && progressDialog.isShowing()
                        && !activity.isFinishing()) {
                    progressDialog.dismiss();
                }

                optimizing = false;

                // The lists were refilled on the background thread, so the adapter is told to
                // redraw from them here.
                adapter.notifyDataSetChanged();
                listView.resetHeader();
                listView.setVisibility(View.VISIBLE);

                loadingView.setVisibility(View.GONE);
                updateEmptyState();

                // Each known category shows its description line and a title with the count of
                // system plus user items; for example, 3 system and 5 user apps pass 8 to the
                // format string. Category 0 hides the description line.
                String title = null;
                switch (permType) {
                    case 0:
                        titleView.setVisibility(View.GONE);
                        title = activity.getString(R.string.perm_all_title_num,
                                systemList.size() + userList.size());
                        break;
                    case 4:
                        titleView.setText(R.string.des_send_sms);
                        titleView.setVisibility(View.VISIBLE);
                        title = activity.getString(
                                R.string.perm_sendsms_title_num,
                                systemList.size() + userList.size());
                        break;
                    case 2:
                        titleView.setText(R.string.des_phone_call);
                        titleView.setVisibility(View.VISIBLE);
                        title = activity.getString(
                                R.string.perm_phonecall_title_num,
                                systemList.size() + userList.size());
                        break;
                    case 10:
                        titleView.setText(R.string.des_call_log);
                        titleView.setVisibility(View.VISIBLE);
                        title = activity.getString(
                                R.string.perm_calllog_title_num,
                                systemList.size() + userList.size());
                        break;
                    case 12:
                        titleView.setText(R.string.des_sms_log);
                        titleView.setVisibility(View.VISIBLE);
                        title = activity.getString(
                                R.string.perm_smslog_title_num,
                                systemList.size() + userList.size());
                        break;
                    case 8:
                        titleView.setText(R.string.des_contact);
                        titleView.setVisibility(View.VISIBLE);
                        title = activity.getString(
                                R.string.perm_contact_title_num,
                                systemList.size() + userList.size());
                        break;
                    case 14:
                        titleView.setText(R.string.des_location);
                        titleView.setVisibility(View.VISIBLE);
                        title = activity.getString(
                                R.string.perm_location_title_num,
                                systemList.size() + userList.size());
                        break;
                    case 6:
                        titleView.setText(R.string.des_device_id);
                        titleView.setVisibility(View.VISIBLE);
                        title = activity.getString(
                                R.string.perm_deviceid_title_num,
                                systemList.size() + userList.size());
                        break;
                    case 16:
                        titleView.setText(R.string.des_mobile);
                        titleView.setVisibility(View.VISIBLE);
                        title = activity.getString(
                                R.string.perm_mobile_title_num,
                                systemList.size() + userList.size());
                        break;
                    case 22:
                        titleView.setText(R.string.des_wifi);
                        titleView.setVisibility(View.VISIBLE);
                        title = activity.getString(
                                R.string.perm_wifi_title_num,
                                systemList.size() + userList.size());
                        break;
                    case 18:
                        titleView.setText(R.string.des_bluetooth);
                        titleView.setVisibility(View.VISIBLE);
                        title = activity.getString(
                                R.string.perm_bluetooth_title_num,
                                systemList.size() + userList.size());
                        break;
                    case 20:
                        titleView.setText(R.string.des_network);
                        titleView.setVisibility(View.VISIBLE);
                        title = activity.getString(
                                R.string.perm_network_title_num,
                                systemList.size() + userList.size());
                        break;
                    case 24:
                        titleView.setText(R.string.perm_app_title);
                        titleView.setVisibility(View.VISIBLE);
                        title = activity.getString(
                                R.string.perm_app_title_num,
                                systemList.size() + userList.size());
                        break;
                    case 26:
                        titleView.setText(R.string.perm_communication_status_title);
                        titleView.setVisibility(View.VISIBLE);
                        title = activity.getString(
                                R.string.perm_communication_status_title_num,
                                systemList.size() + userList.size());
                        break;
                    case 28:
                        titleView.setText(R.string.perm_communication_listen_title);
                        titleView.setVisibility(View.VISIBLE);
                        title = activity.getString(
                                R.string.perm_communication_listen_title_num,
                                systemList.size() + userList.size());
                        break;
                    case 32:
                        titleView.setText(R.string.perm_camera_title);
                        titleView.setVisibility(View.VISIBLE);
                        title = activity.getString(
                                R.string.perm_camera_title_num,
                                systemList.size() + userList.size());
                        break;
                    case 34:
                        titleView.setText(R.string.perm_audio_title);
                        titleView.setVisibility(View.VISIBLE);
                        title = activity.getString(
                                R.string.perm_audio_title_num,
                                systemList.size() + userList.size());
                        break;
                }

                // For a permType not listed above, title stays null: the description line is
                // hidden and the activity title keeps its previous text.
                if (title != null) {
                    activity.setTitleText(title);
                } else {
                    titleView.setVisibility(View.GONE);
                }
            }
        };
        loadTask.execute();
    }

    /**
     * Shows the button only when there is something to optimize, and formats its label with the
     * item count; for example, 4 mismatched apps pass 4 to the string.
     */
    private void refreshOptimizeButton() {
        if (optimizeList != null && optimizeList.size() > 0) {
            optimizeButton.setVisibility(View.VISIBLE);
            optimizeButton.setText(activity.getString(
                    R.string.auto_optimize, optimizeList.size()));
        } else {
            optimizeButton.setVisibility(View.GONE);
        }
    }

    public void onClick(View v) {
        if (v == optimizeButton) {
            autoConfigure();
        }
    }

    /**
     * Does nothing for an empty list. Otherwise it shows a progress dialog and saves the suggested
     * state for each queued item on a worker thread, then asks for a reload. showResult closes the
     * dialog when that reload finishes.
     */
    private void autoConfigure() {
        if (optimizeList == null || optimizeList.size() == 0) {
            return;
        }

        String title = getString(R.string.auto_configing);

        progressDialog = ApkInstaller.createProgressDialog(activity, title, false, false);

        if (!progressDialog.isShowing() && !activity.isFinishing()) {
            progressDialog.show();
        }

        new Thread() {

            @Override
            public void run() {

                // Set inside the worker, so onResume skips loading from here until showResult
                // clears it.
                optimizing = true;
                for (PermItem permItem : optimizeList) {
                    int authState = permItem.entry.getState(0);
                    // A global 3 or 2 would override the category value written below (see
                    // addItem), so it is first reset to 1. For example, global 3 with suggestion 2
                    // becomes global 1 and category 2.
                    if (authState == 3
                            || authState == 2) {
                        permItem.entry.setState(0,
                                1);
                    }
                    // Items reach optimizeList only with a suggestion of 1 or 2: suggestion 1 is
                    // written as state 3 and suggestion 2 as state 2.
                    int state = permItem.configState == 1 ?
                            3
                            : 2;

                    permItem.entry.setState(permType, state);
                    PermManager.save(activity,
                            permItem.entry);
                }
                if (handler != null) {
                    // The reload rebuilds optimizeList from saved entries, so items that now match
                    // their suggestion drop out and the button hides.
                    handler.sendEmptyMessage(100);
                }
            }
        }.start();
    }

    /**
     * Presents the new, user and system lists as titled sections in that order, binds each row's
     * icon, badges and state button, and reroutes taps through an install check.
     */
    private class PermAdapter extends SectionedListAdapter {
        public PermAdapter(Context context, List<PermItem> newList,
                List<PermItem> userList, List<PermItem> systemList) {
            super(context);

            int[] sections = {
                    R.string.perm_app_new, R.string.perm_app_user,
                    R.string.perm_app_system
            };

            // Index-aligned with sections: list i is shown under header i.
            List<PermItem>[] lists = new List[] {
                    newList, userList, systemList
            };

            setSections(sections, lists, true);
        }

        @Override
        protected int getItemLayoutId() {
            return R.layout.main_activity_list_item;
        }

        @Override
        protected SectionedListAdapter.ViewHolder createViewHolder(View contentView) {
            return new ItemHolder(contentView);
        }

        /**
         * Fills one row. It requests a reload when the entry's app info is gone, and it derives
         * the new marker, the suggestion badge, the summary and the action button from the entry
         * and the PermItem.
         */
        @Override
        protected void bindView(SectionedListAdapter.ViewHolder holder,
                SectionedListAdapter.Item item, int position) {
            ItemHolder h = (ItemHolder) holder;
            final PermItem permItem = (PermItem) item;
            final PermEntry permEntry = permItem.entry;
            AppInfo appInfo = permEntry.getAppInfo();

            // The row's views are left as they were, and the reload that follows drops the entry,
            // because collectPerms skips entries without app info.
            if (appInfo == null) {
                handler.sendEmptyMessage(100);
                return;
            }

            Drawable icon = appInfo.getIcon();
            if (icon == null) {
                icon = context.getResources().getDrawable(android.R.drawable.sym_def_app_icon);
            }
            h.icon.setImageDrawable(icon);

            // newIcon may be null when the row layout has no icon_new view, so each branch checks
            // it.
            if (permEntry.addedTime > newSince && !permEntry.viewed) {
                if (h.newIcon != null) {
                    h.newIcon.setVisibility(View.VISIBLE);
                }
            } else {
                if (h.newIcon != null) {
                    h.newIcon.setVisibility(View.GONE);
                }
            }

            // Shows a warning badge when rejection is suggested but the app is not at state 2, and
            // a grant badge when granting is suggested but it is not at 3. The reject case is
            // checked first. configState 0, meaning no suggestion or a system app, hides the
            // badge.
            if (permItem.authState != 2
                    && permItem.configState == 2) {
                h.recommendView.setVisibility(View.VISIBLE);
                h.recommendView.setText(activity.getString(R.string.auto_config_refuse_root));
                h.recommendView.setBackgroundResource(R.color.warning_bg);
            } else if (permItem.authState != 3
                    && permItem.configState == 1) {
                h.recommendView.setVisibility(View.VISIBLE);
                h.recommendView.setText(activity.getString(R.string.auto_config_open_root));
                h.recommendView.setBackgroundResource(R.color.access_bg);
            } else {
                h.recommendView.setVisibility(View.GONE);
            }

            String title = appInfo.getLabel();
            h.nameView.setText(title);
            if (!TextUtils.isEmpty(permItem.description)) {
                h.summaryView.setText(Html.fromHtml(permItem.description));
            } else {
                h.summaryView.setVisibility(View.GONE);
            }

            // A global 3 or 2 replaces the summary with the all-grant or all-deny text and
            // disables the action button, since category changes would have no effect. Otherwise
            // the summary shows only when a description exists.
            int accessState = permEntry.getState(0);
            if (accessState == 3) {
                h.summaryView.setVisibility(View.VISIBLE);
                h.summaryView.setText(R.string.perm_item_all_grant);
                h.actionButton.setEnabled(false);
            } else if (accessState == 2) {
                h.summaryView.setVisibility(View.VISIBLE);
                h.summaryView.setText(R.string.perm_item_all_deny);
                h.actionButton.setEnabled(false);
            } else {
                h.summaryView.setVisibility(TextUtils.isEmpty(permItem.description) ? View.GONE : View.VISIBLE);
                h.actionButton.setEnabled(true);
            }

            ActionClickListener actionClickListener = new ActionClickListener(permEntry, position);
            // The button shows the effective category state: 3 shows the confirm action, 2 the
            // reject action, and any other value the prompt action.
            switch (permEntry.getEffectiveState(permType, false)) {
                case 3:
                    h.actionButton.setAction(R.drawable.auth_confirm,
                            getString(R.string.auth_confirm), actionClickListener);
                    break;
                case 2:
                    h.actionButton.setAction(R.drawable.auth_reject,
                            getString(R.string.auth_reject), actionClickListener);
                    break;
                default:
                    h.actionButton.setAction(R.drawable.auth_prompt,
                            getString(R.string.auth_prompt), actionClickListener);
                    break;
            }
        }

        /**
         * Opens the detail screen keyed by uid, but only if the package is still installed.
         */
        @Override
        protected void onItemClick(SectionedListAdapter.ViewHolder holder,
                SectionedListAdapter.Item item, int position) {
            PermEntry permEntry = ((PermItem) item).entry;
            if (!checkInstalled(permEntry)) {
                return;
            }

            Intent intent = new Intent(activity, PermDetailActivity.class);
            intent.putExtra("extra.uid", permEntry.uid);
            startActivity(intent);
        }

        /**
         * Opens the state popup for a row; position is passed through to ActionPopup.
         */
        class ActionClickListener implements OnClickListener {
            private PermEntry entry;
            private int position;

            ActionClickListener(PermEntry entry, int position) {
                this.entry = entry;
                this.position = position;
            }

            public void onClick(View v) {
                if (!checkInstalled(entry)) {
                    return;
                }
                showActionPopup(v, entry, position);
            }
        }

        /**
         * Builds a popup whose three buttons write state 3 (confirm), 2 (reject) or 1 (prompt)
         * through PermChangeListener. Confirm is passed as the first action, and reject and prompt
         * are grouped into the extra actions view.
         */
        private void showActionPopup(View view, final PermEntry permEntry,
                int pos) {
            DxActionButton firstAction = new DxActionButton(context,
                    R.drawable.auth_confirm, getString(R.string.auth_confirm),
                    new PermChangeListener(permEntry,
                            3));
            DxActionButton secondAction = new DxActionButton(context,
                    R.drawable.auth_reject, getString(R.string.auth_reject),
                    new PermChangeListener(permEntry,
                            2));
            DxActionButton thirdAction = new DxActionButton(context,
                    R.drawable.auth_prompt, getString(R.string.auth_prompt),
                    new PermChangeListener(permEntry,
                            1));
            DxActionButton[] actions = new DxActionButton[] {
                    secondAction, thirdAction
            };

            View actionView = ActionPopup.createActionsView(activity, actions);

            ActionPopup popup = new ActionPopup(view,
                    view.getWidth(), firstAction, actionView, 2, pos);
            popup.show();
        }

        /**
         * Returns true while the package is installed. Otherwise it reloads the list, shows a
         * toast, closes any open popup and returns false, and each caller then aborts.
         */
        private boolean checkInstalled(PermEntry entry) {
            if (AppLookup.forPackage(entry.getPackageName()).isInstalled()) {
                return true;
            }

            loadPerms();
            Toast.makeText(context, R.string.perm_msg_app_uninstalled,
                    Toast.LENGTH_SHORT).show();
            ActionPopup.dismissCurrent(false);
            return false;
        }

        /**
         * Writes one state into the current category and saves it only when setState reports a
         * change. The reload that follows recomputes authState and optimizeList; the popup is
         * closed whether or not anything changed.
         */
        class PermChangeListener implements OnClickListener {
            private PermEntry entry;
            private int state;

            PermChangeListener(PermEntry entry, int state) {
                this.entry = entry;
                this.state = state;
            }

            public void onClick(View v) {
                if (!checkInstalled(entry)) {
                    return;
                }
                if (entry.setState(permType, state)) {
                    PermManager.save(activity, entry);
                    notifyDataSetChanged();
                    handler.sendEmptyMessage(100);
                }
                ActionPopup.dismissCurrent(false);
            }
        }
    }

    /**
     * One row: the stored entry plus values derived during a load. authState is the combined
     * global-or-category state, configState is the suggested state (0 when there is none), and
     * description is the suggestion text.
     */
    private static class PermItem implements SectionedListAdapter.Item, ListItem.Identifiable {
        public PermEntry entry;

        public int authState;

        public int configState = 0;

        public String description;

        public PermItem(PermEntry entry) {
            this.entry = entry;
        }

        public boolean isEnabled() {
            return true;
        }

        public long getId() {
            return entry.id;
        }

        /**
         * Orders rows in this sequence: unviewed entries added in the last day first, newest
         * first; then higher configState, so reject suggestions come before grant suggestions and
         * those before none; then app label by a Chinese-locale collator. Null items and items
         * without app info sort first.
         */
        public static class PermItemComparator implements Comparator<PermItem> {
            Collator collator = Collator.getInstance(Locale.CHINA);

            public int compare(PermItem object1, PermItem object2) {
                return compareEntries(object1, object2);
            }

            public int compareEntries(PermItem entry1, PermItem entry2) {
                if (entry2 == null) {
                    return 1;
                } else if (entry1 == null) {
                    return -1;
                }

                boolean isNew1 = false;
                boolean isNew2 = false;
                // 最近一天内出现且未查看的排在前面
                long start = System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS;
                if (entry1.entry.addedTime > start && !entry1.entry.viewed) {
                    isNew1 = true;
                }
                if (entry2.entry.addedTime > start && !entry2.entry.viewed) {
                    isNew2 = true;
                }

                if (isNew1 && !isNew2) {
                    return -1;
                } else if (!isNew1 && isNew2) {
                    return 1;
                } else if (isNew1 && isNew2) {
                    // When both are new and added at the same time, the comparison falls through
                    // to the suggestion and label rules.
                    if (entry1.entry.addedTime > entry2.entry.addedTime) {
                        return -1;
                    } else if (entry1.entry.addedTime < entry2.entry.addedTime) {
                        return 1;
                    }
                }

                // 按建议状态排序
                if (entry1.configState != entry2.configState) {
                    // For example, configState 2 against 1 gives 1 - 2 = -1, so the reject
                    // suggestion sorts first.
                    return entry2.configState - entry1.configState;
                }

                AppInfo app1 = entry1.entry.getAppInfo();
                AppInfo app2 = entry2.entry.getAppInfo();

                if (app2 == null) {
                    return 1;
                } else if (app1 == null) {
                    return -1;
                }

                String name1 = app1.getLabel();
                String name2 = app2.getLabel();

                return collator.compare(name1, name2);
            }
        }
    }

    /**
     * Looks up the row's views once per row view so bindView can reuse them.
     */
    private static class ItemHolder implements SectionedListAdapter.ViewHolder {
        public ImageView icon;

        public TextView nameView;

        public View flagView;

        public View actionPanel;

        public DxActionButton actionButton;

        public TextView summaryView;

        public TextView recommendView;

        public View newIcon;

        public ItemHolder(View contentView) {
            icon = (ImageView) contentView.findViewById(R.id.icon);
            nameView = (TextView) contentView.findViewById(R.id.apk_name);
            actionPanel = contentView.findViewById(R.id.action_panel);
            actionButton = (DxActionButton) contentView
                    .findViewById(R.id.action_first);
            summaryView = (TextView) contentView.findViewById(R.id.summary);
            flagView = contentView.findViewById(R.id.flag);
            recommendView = (TextView)contentView.findViewById(R.id.perm_recomd);
            try {
                // newIcon stays null if this lookup fails, which is why bindView checks it before
                // use.
                newIcon = contentView.findViewById(R.id.icon_new);
            } catch (Exception e) {
            }
        }

        /**
         * The panel that holds the row's action button; the base adapter reads it through this
         * method.
         */
        public View getActionPanel() {
            return actionPanel;
        }
    }
}
