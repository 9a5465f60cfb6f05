/*
 * Lists recorded wake-up events, where one installed package starts another, grouped by the
 * package that was started, and lets the user block or restore them. Each resume calls
 * refreshView, which either shows the "switched off" empty state or starts LoadWakeupTask. That
 * task reads type-1 rows from the awakeup content provider in the background, groups them per
 * destination, attaches a suggested permission value, sorts the list and stores it in the shared
 * wakeupList field that the adapter reads. Row taps either flip one record through
 * applyWakeupAction and flipBlock or open the detail screen, and the optimize button bulk-writes
 * deny values. Worker threads report back by sending message 1 to the handler, which triggers a
 * fresh load.
 */
package com.baidu.superroot.appstart;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.superroot.R;
import com.baidu.superroot.common.AppWakeupInfo;
import com.baidu.superroot.common.AwakeupHelper;
import com.baidu.superroot.common.CommonUtils;
import com.baidu.superroot.common.Md5Utils;
import com.baidu.superroot.common.WakeupRecord;
import com.baidu.superroot.provider.ProviderContract.AwakeupTable;
import com.baidu.superroot.setting.ApkInstaller;
import com.daldato.common.ui.fragment.BaseFragment;
import com.daldato.common.ui.fragment.DxFragmentActivity;
import com.daldato.common.ui.fragment.TitleIndicator;
import com.daldato.widgets.DXEmptyView;
import com.daldato.widgets.DXLoadingInside;
import dxsu.permission.PermissionState;
import dxsu.permission.PermissionStore;
import dxsu.settings.SettingsStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class AppAwakeupFragment extends BaseFragment implements View.OnClickListener{

	private View showLayout;
	private ListView listView;
	private AwakeupAdapter adapter;
	private DXEmptyView emptyView;
	private SettingsStore awakeupConfig;
	/**
	 * Replaced as a whole by showResult on the main thread and read directly by the adapter and by
	 * the optimize thread; it stays null until the first load finishes.
	 */
	private List<AppWakeupInfo> wakeupList;
	/**
	 * Shown by applyWakeupAction and dismissed only in showResult, so it stays up until the list
	 * has been reloaded after a flip.
	 */
	private ProgressDialog actionDialog; 
	
	/**
	 * Shown by optimizeAll and dismissed when the handler receives message 1.
	 */
	private ProgressDialog optimizeDialog = null;

	private DXLoadingInside loadingView;
	private LoadWakeupTask loadTask;
	private Button optimizeButton;
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
	 * dismissing dialogs and calling refreshView happen there rather than on the worker threads
	 * that post to it.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message 1 is posted after a flip, after an optimize pass, or when the source app of
			// a tapped record is no longer installed; every other value is ignored.
			switch (msg.what) {
			case 1:
			{
				// Skips the dismiss once the host activity is finishing.
				if (optimizeDialog != null && !activity.isFinishing()) {
					optimizeDialog.dismiss();
				}
				refreshView();
				break;
			}

			default:
				break;
			}
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.app_awake_layout, container, false);
		setTitle(getString(R.string.app_start_awakend_title, new Object[]{}));
		initViews();
		// Created after the views so that refreshView in onResume can read the switch; onResume
		// recreates it if it is still null.
		awakeupConfig = new SettingsStore(activity);
		return rootView;
	}
	
	void initViews() {
		showLayout = findViewById(R.id.show_layout);
		listView = (ListView) findViewById(R.id.myListView);
		emptyView = (DXEmptyView) findViewById(R.id.tv_noapp_tooltip);
		loadingView = (DXLoadingInside) findViewById(R.id.loading);
		optimizeButton = (Button)findViewById(R.id.smart_optz);
		optimizeButton.setVisibility(View.GONE);
		optimizeButton.setOnClickListener(this);
		adapter = new AwakeupAdapter();
		listView.setAdapter(adapter);
	}
	
	
	void showWakeupDetail(AppWakeupInfo info) {
		Intent intent = new Intent(getActivity(), AppWakeupDetailActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("model_wakeup_detail", info);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (awakeupConfig == null) {
			awakeupConfig = new SettingsStore(activity);
		}
		refreshView();
	}
	
	/**
	 * When the switch is on, the list, loading view and button stay as they are until showResult
	 * runs on the task's completion. Each call starts a new task.
	 */
	private void refreshView() {
		if (awakeupConfig.isAwakeupEnabled()) {
			loadTask = new LoadWakeupTask();
			loadTask.execute();
		} else {
			// With the switch off, no query runs; the empty view shows the "off" tips with the
			// hidden tip text cleared and the tips expanded.
			listView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
			loadingView.setVisibility(View.GONE);
			emptyView.setTips(activity.getString(R.string.app_start_awakend_empty_off_tips));
			emptyView.setHideTips("");
			emptyView.setTipsExpanded(true);
			optimizeButton.setVisibility(View.GONE);
		}
	}	
	/**
	 * Casts the host to DxFragmentActivity, so this fragment must live in one; the title goes to
	 * slot 1 of the title indicator when one exists.
	 */
	private void setTitle(String title) {
		TitleIndicator titleIndicator = ((DxFragmentActivity) activity).getTitleIndicator();
		if (titleIndicator != null) {			
			titleIndicator.setTitle(1, title);
		}
	}

	private void applyWakeupAction(final WakeupRecord record) {
		
		// A record whose source app is gone is not written; message 1 reloads the list instead,
		// and the loader drops rows whose source package cannot be resolved.
		if (!CommonUtils.isPackageInstalled(activity, record.getSrcPackage())) {
			Toast.makeText(activity, getString(R.string.toast_app_uninstalled), Toast.LENGTH_SHORT).show();
			if (handler != null) {
				Message msg = new Message();
				msg.what = 1;
				handler.sendMessage(msg);
			}
			return;
		}
		String message;
		// The dialog text follows the current state: a denied record is being restored, any other
		// record is being blocked.
		if (record.isDeny()) {
			message = activity.getString(R.string.toast_awakend_restore_mess);
		} else {
			message = activity.getString(R.string.toast_awakend_block_mess);
		}		
		actionDialog = ApkInstaller.createProgressDialog(activity, message, false, false);
		if (!actionDialog.isShowing() && !activity.isFinishing()) {
			actionDialog.show();
		}		
		// The provider write runs off the main thread. The message that follows triggers
		// refreshView, and the reload's showResult dismisses actionDialog.
		new Thread() {
			@Override
			public void run() {
				flipBlock(activity, record);
				if (handler != null) {
					Message msg = new Message();
					msg.what = 1;
					handler.sendMessage(msg);
				}
			}
		}.start();
	}
	
	/** Blocks the record's wake-up, or restores it when blocked; the store's row is set by the user. */
	static void flipBlock(Activity activity, WakeupRecord record) {
		// The new deny value inverts the record's current one, for example denied (true) is
		// written as 0. The row is matched on type, src and dest only, so the action column does
		// not narrow the update. If no row matched, the same values are inserted. The in-memory
		// record is then flipped and re-timed to match.
		ContentValues values = new ContentValues();
		values.put("type", 1);
		values.put("src", record.getSrcPackage());
		values.put("action", record.getAction());
		values.put("dest", record.getDestPackage());
		values.put("deny", record.isDeny() ? 0 : 1);
		values.put("num", record.getNum());
		values.put("time", System.currentTimeMillis());
		values.put("by", 1);
		String where = "type= 1 and src = ? and dest = ? ";
		String selectionArgs[] = {record.getSrcPackage(), record.getDestPackage()};
		int count = activity.getContentResolver().update(AwakeupTable.CONTENT_URI, values, where, selectionArgs);
		if (count <= 0) {
			activity.getContentResolver().insert(AwakeupTable.CONTENT_URI, values);
		}
		record.setDeny(!record.isDeny());
		record.setTime(System.currentTimeMillis());
	}

	/**
	 * Holds no list of its own; it reads the fragment's wakeupList on every call, so updates are
	 * picked up by notifyDataSetChanged in showResult.
	 */
	public class AwakeupAdapter extends BaseAdapter {
		
		public List<AppWakeupInfo> getWakeupList() {
			return wakeupList;
		}

		@Override
		public Object getItem(int position) {		
			return getWakeupItem(position);
		}
		
		@Override
		public int getCount() {
			return wakeupList == null ? 0 : wakeupList.size();
		}

		public AppWakeupInfo getWakeupItem(int position) {
			// Returns null only when no list has been loaded; a position outside the list throws
			// from List.get.
			return wakeupList == null ? null : wakeupList.get(position);
		}

		@Override
		public long getItemId(int position) {	
			return position;
		}

		class ViewHolder {
			TextView nameView;
			TextView recommendView;
			ImageView iconView;
			TextView summaryView;
			ImageView blockIconView;
			TextView blockTextView;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {			
			ViewHolder viewHolder = null;
			View view;
			
			// Recycles row views through a ViewHolder stored as the tag, so every branch below
			// must reset whatever a previous row may have set.
			if (convertView == null) {
				view = activity.getLayoutInflater().inflate(R.layout.awakeup_listview_item, null);
				
				viewHolder = new ViewHolder();
				viewHolder.recommendView = (TextView) view.findViewById(R.id.recomd);
				viewHolder.iconView = (ImageView) view.findViewById(R.id.icon);
				viewHolder.nameView = (TextView) view.findViewById(R.id.pkgname);
				viewHolder.summaryView = (TextView) view.findViewById(R.id.summary);
				viewHolder.blockIconView = (ImageView) view.findViewById(R.id.block_icon);
				viewHolder.blockTextView = (TextView) view.findViewById(R.id.block_text);
				view.setTag(viewHolder);
			} else {
				view = convertView;
				viewHolder = (ViewHolder) view.getTag();
			}
			final AppWakeupInfo info = getWakeupItem(position);
			if (info != null) {
				
				Drawable drawable = null;				
				String name = info.getAppName();
				// The installed package's label and icon override the stored name. If the lookup
				// throws, the stored name and the default app icon are used instead.
				try {
					PackageInfo pkgInfo = activity.getPackageManager().getPackageInfo(info.getPackageName(), 0);
					drawable = pkgInfo.applicationInfo.loadIcon(activity.getPackageManager());
					name = pkgInfo.applicationInfo.loadLabel(activity.getPackageManager()).toString();
				} catch (Exception e) {
					e.printStackTrace();
				}			
				if (name != null) {
					viewHolder.nameView.setText(name);
				}
				viewHolder.summaryView.setText(info.getSummary(activity));
				if (drawable == null) {
					drawable = getResources().getDrawable(R.drawable.app_icon);					
				}
				viewHolder.iconView.setImageDrawable(drawable);

				// The badge depends on the suggested permission value, taken from PermissionState
				// or -1 when unknown: 2 with nothing denied shows one hint, 1 with something
				// denied shows the other, and any other combination hides it.
				if(info.getPermission() == 2 && !info.hasDenied()) {
						viewHolder.recommendView.setVisibility(View.VISIBLE);
						viewHolder.recommendView.setText(getString(R.string.auto_config_refuse_root));
						viewHolder.recommendView.setBackgroundResource(R.color.warning_bg);
				} else if (info.getPermission() == 1 && info.hasDenied()) {
						viewHolder.recommendView.setVisibility(View.VISIBLE);
						viewHolder.recommendView.setText(getString(R.string.auto_config_open_root));
						viewHolder.recommendView.setBackgroundResource(R.color.access_bg);
				} else {
					viewHolder.recommendView.setVisibility(View.GONE);
				}
				
				// setFlags replaces all paint flags. Setting DEV_KERN_TEXT_FLAG on non-blocked
				// rows therefore clears a strike-through left behind by a recycled view.
				if (info.getRecordState() == 1) {
					viewHolder.blockIconView.setImageResource(R.drawable.ic_awakeup_block);
					viewHolder.blockTextView.setText(activity.getString(R.string.app_start_awakend_block_tips));
					viewHolder.summaryView.getPaint().setFlags(Paint.DEV_KERN_TEXT_FLAG);
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// States 1 and 2 flip the first record of the app directly; the loader
							// puts the newest row first because it reads in descending time order.
							applyWakeupAction(info.getRecords().get(0));
						}
					});
				} else if (info.getRecordState() == 3) {
					viewHolder.blockIconView.setImageResource(R.drawable.ic_awakeup_open);
					// In state 3 the row opens the detail screen. The summary is struck through
					// only when every record is denied; partly denied and undenied rows both show
					// the block text.
					if (info.isAllDenied()) {
						viewHolder.blockTextView.setText(activity.getString(R.string.app_start_awakend_restore_tips));
						viewHolder.summaryView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
					} else if (info.hasDenied()) {
						viewHolder.blockTextView.setText(activity.getString(R.string.app_start_awakend_block_tips));
						viewHolder.summaryView.getPaint().setFlags(Paint.DEV_KERN_TEXT_FLAG);
					} else {
						viewHolder.blockTextView.setText(activity.getString(R.string.app_start_awakend_block_tips));
						viewHolder.summaryView.getPaint().setFlags(Paint.DEV_KERN_TEXT_FLAG);
					}
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showWakeupDetail(info);
						}
					});
				} else if (info.getRecordState() == 2) {
					viewHolder.blockIconView.setImageResource(R.drawable.ic_awakeup_restore);
					viewHolder.blockTextView.setText(activity.getString(R.string.app_start_awakend_restore_tips));
					viewHolder.summaryView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							applyWakeupAction(info.getRecords().get(0));
						}
					});					
				}
			}
			return view;
		}		
	}
	
	/**
	 * Builds the grouped list in doInBackground and publishes it through showResult on the main
	 * thread.
	 */
	private class LoadWakeupTask extends AsyncTask<Void, Void, List<AppWakeupInfo>> {
		@Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	    }
		
		@Override
		protected List<AppWakeupInfo> doInBackground(Void... params) {
			// Permission states are keyed by the MD5 of a package name, matching the lookup done
			// for each destination below.
			HashMap<String, PermissionState> states = new PermissionStore(activity).loadPermissions(50);
			String typeWhere = "type = ?";
			String typeArgs[] = {"1"};			
			List<AppWakeupInfo> result = new ArrayList<AppWakeupInfo>();		
			
			Cursor cursor = null;
			try {
				// Descending time order means the first row seen for an app or record is its
				// newest one.
				cursor = activity.getContentResolver().query(AwakeupTable.CONTENT_URI, null, typeWhere, typeArgs, "time desc ");
				if (cursor != null) {					
					while (cursor.moveToNext()) {
						int type = cursor.getInt(cursor.getColumnIndex("type"));
						// Rows with type 0 are dropped even if the provider returns them.
						if (type == 0) {
							continue;
						}
						String src = cursor.getString(cursor.getColumnIndex("src"));
						String action = cursor.getString(cursor.getColumnIndex("action"));
						String dest = cursor.getString(cursor.getColumnIndex("dest"));
						int deny = cursor.getInt(cursor.getColumnIndex("deny"));
						int num = cursor.getInt(cursor.getColumnIndex("num"));
						long time = cursor.getLong(cursor.getColumnIndex("time"));
						AppWakeupInfo appWakeupInfo = new AppWakeupInfo();
						WakeupRecord record = new WakeupRecord();
						// If either the destination or the source package cannot be resolved, the
						// whole row is skipped.
						try {
							PackageInfo destInfo = activity.getPackageManager().getPackageInfo(dest, 0);
							appWakeupInfo.setAppName(destInfo.applicationInfo.loadLabel(activity.getPackageManager()).toString());
							PackageInfo srcInfo = activity.getPackageManager().getPackageInfo(src, 0);
							record.setSrcName(srcInfo.applicationInfo.loadLabel(activity.getPackageManager()).toString());
						} catch (Exception e) {
							continue;
						}
						record.setDestPackage(dest);
						record.setAction(action);
						record.setSrcPackage(src);
						record.setDeny(deny == 1);
						record.setNum(num);
						record.setTime(time);
						
						PermissionState destState = states.get(Md5Utils.md5(dest));
						if (destState != null) {
							appWakeupInfo.setPermission(destState.suggestedState);
						} else {
							appWakeupInfo.setPermission(-1);
						}
						appWakeupInfo.setPackageName(dest);
						
						// Grouping relies on AppWakeupInfo's equals through indexOf. A new app
						// gets this record; an existing app either merges into a matching record
						// or gains a new one.
						int index = result.indexOf(appWakeupInfo);
						if (index == -1) {
							appWakeupInfo.addRecord(record);
							result.add(appWakeupInfo);
						} else {
							appWakeupInfo = result.get(index);
							index = appWakeupInfo.indexOfRecord(record);
							if (index != -1) {
								WakeupRecord stored = appWakeupInfo.getRecord(index);
								if (stored != null) {
									// Duplicate rows add up their counts, and the deny flag is
									// overwritten by the row read later, which is the older one.
									// For example, rows with num 3 and then 2 leave num 5, while
									// the record keeps the newer row's time.
									stored.setNum(stored.getNum() + num);
									stored.setDeny(deny == 1);
								}
								
							} else {
								appWakeupInfo.addRecord(record);
							}
						}
					}
				}
				// If anything throws, the list built so far is still returned, unsorted when the
				// failure came before this sort.
				Collections.sort(result, new AppWakeupInfo.WakeupInfoComparator());
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}			
			return result;
		}
		@Override
		protected void onPostExecute(List<AppWakeupInfo> result) { 
			showResult(result);
		}
		
		/**
		 * doInBackground never returns null, so the null check only guards direct calls.
		 */
		protected void showResult(List<AppWakeupInfo> result) {
			super.onPostExecute(result);
			if (result != null) {
				wakeupList = result;
				if (actionDialog != null && !activity.isFinishing()) {
					actionDialog.dismiss();
				}
				loadingView.setVisibility(View.GONE);
				// Empty result: the empty view gets tips plus a toggle that swaps the hidden tip
				// text between its expanded and collapsed forms on each tap.
				if (result.size() <= 0) {
					emptyView.setTips(activity.getString(R.string.app_start_awakend_empty_tips));
					emptyView.setVisibility(View.VISIBLE);
					emptyView.setHideText(activity.getString(R.string.app_start_awakend_empty_hide_mess));
					if (emptyView.isTipsExpanded()) {
						emptyView.setHideTips(Html.fromHtml(activity.getString(R.string.app_start_awakend_empty_hide_tips)));
					} else {
						emptyView.setHideTips(Html.fromHtml(activity.getString(R.string.app_start_awakend_empty_show_tips)));
					}
					emptyView.setOnTipsClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							emptyView.setTipsExpanded(!emptyView.isTipsExpanded());
							if (emptyView.isTipsExpanded()) {
								emptyView.setHideTips(Html.fromHtml(activity.getString(R.string.app_start_awakend_empty_hide_tips)));
							} else {
								emptyView.setHideTips(Html.fromHtml(activity.getString(R.string.app_start_awakend_empty_show_tips)));
							}
						}
					});
					listView.setVisibility(View.GONE);
					// The title shows an empty count here and the app count in the other branch;
					// failures while setting it are ignored.
					try {
						if (activity != null && activity instanceof DxFragmentActivity) {
							setTitle(activity.getString(R.string.app_start_awakend_title, ""));
						}
					} catch (Exception e) {
					}
				} else {
					emptyView.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
					try {
						if (activity != null && activity instanceof DxFragmentActivity) {
							setTitle(activity.getString(R.string.app_start_awakend_title, String.valueOf(result.size())));
						}
					} catch (Exception e) {
					}
				}
				
				// The button is updated before the adapter is notified, and both read the
				// wakeupList just stored.
				updateOptimizeButton();
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (hidden) {
			// Only hiding is reported to AwakeupHelper; showing the fragment again does nothing
			// here.
			AwakeupHelper.onAwakeupPageHidden(activity);			
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.smart_optz:
			optimizeAll();
			break;

		default:
			break;
		}	
	}
	
	/**
	 * Applies the suggested setting to every app that needOptimize reports and that is still
	 * installed, then posts message 1 to dismiss the dialog and reload.
	 */
	private void optimizeAll() {
		
		String message = getString(R.string.auto_configing);
		optimizeDialog = ApkInstaller.createProgressDialog(getActivity(), message, false ,false);
		if (!optimizeDialog.isShowing() && !getActivity().isFinishing()) {
			optimizeDialog.show();
		}	
		
		new Thread(){
			@Override
			public void run() {
				// Reads the adapter's list from this worker thread. The button is shown only when
				// that list holds at least one app needing optimization.
				List<AppWakeupInfo> modelList = adapter.getWakeupList();
				for (AppWakeupInfo model : modelList) {
					if (model.needOptimize() ) {

						if (CommonUtils.isPackageInstalled(getActivity(), model.getPackageName())) {
							optimizeApp(model);
						}
					}							
				}	
				if (handler != null) {
					Message msg = new Message();
					msg.what = 1;
					handler.sendMessage(msg);
				}
			}
		}.start();
	}
	
	/**
	 * Writes one fixed deny value to every record's row, matched by src and dest, and inserts the
	 * row when nothing matched. Unlike flipBlock, it writes no num and leaves the in-memory
	 * records untouched. An exception stops the remaining records.
	 */
	private void saveAppActions(List<WakeupRecord> datas, int deny) {
		if (datas == null || datas.size() == 0) {
			return;
		}
		
		try {
			for (int i = 0; i< datas.size(); i++) {
				WakeupRecord action = datas.get(i);
				ContentValues values = new ContentValues();
				values.put("type", 1);
				values.put("src", action.getSrcPackage());
				values.put("action", action.getAction());
				values.put("dest", action.getDestPackage());
				values.put("deny", deny);
				values.put("time", System.currentTimeMillis());
				values.put("by", 1);
				
				String where = "type= 1 and src = ? and dest = ? ";
				String selectionArgs[] = {action.getSrcPackage(), action.getDestPackage()};
				int count = activity.getContentResolver().update(AwakeupTable.CONTENT_URI, values, where, selectionArgs);

				if (count <= 0) {
					activity.getContentResolver().insert(AwakeupTable.CONTENT_URI, values);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	protected void optimizeApp(AppWakeupInfo model) {
		// Suggested value 2 writes deny 1 and value 1 writes deny 0; any other value, including
		// the unknown -1, writes nothing.
		if (model.getPermission() == 2) {
			saveAppActions(model.getRecords(), 1);
		} else if (model.getPermission() == 1) {
			saveAppActions(model.getRecords(), 0);
		}
	}

	private void updateOptimizeButton() {

		// The button is shown only while at least one loaded app needs optimizing.
		if (wakeupList == null || wakeupList.size() == 0) {
			optimizeButton.setVisibility(View.GONE);
		} else {
			int appCount = 0;
			for (AppWakeupInfo info : wakeupList ) {
				if (info.needOptimize()) {
					appCount++;
				}				
			}			
			if (appCount > 0) {
				optimizeButton.setVisibility(View.VISIBLE);
				// getString needs the fragment to be attached, so the label is refreshed only
				// then; visibility is set either way.
				if (isAdded()) {
					optimizeButton.setText(getString(R.string.auto_optimize, new Object[]{}));
				}
			} else {
				optimizeButton.setVisibility(View.GONE);

			}
		}
	}
}
