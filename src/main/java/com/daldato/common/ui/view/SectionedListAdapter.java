/*
 * Flattens parallel arrays of section titles and item lists into one range of adapter positions,
 * where each shown section takes a title row followed by its items. Subclasses supply the item
 * layout, the holder, the binding and the click handling, while title rows are plain TextViews
 * built here. The titles and lists arrays are indexed together, so they need the same length.
 */
package com.daldato.common.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * A list of sections, each a title row followed by its items. The lists are read live, so a
 * change to them shows on notifyDataSetChanged.
 */
public abstract class SectionedListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

	public interface Item {
		boolean isEnabled();
	}

	public interface ViewHolder {
		View getActionPanel();
	}

	protected final Context context;
	private int[] titles = new int[0];
	private List<? extends Item>[] lists;
	private boolean hideEmpty;

	public SectionedListAdapter(Context context) {
		this.context = context;
	}

	/** hideEmpty leaves out the title of a section with no items. */
	@SuppressWarnings("unchecked")
	protected void setSections(int[] titles, List[] lists, boolean hideEmpty) {
		this.titles = titles;
		this.lists = lists;
		this.hideEmpty = hideEmpty;
	}

	protected abstract int getItemLayoutId();

	protected abstract ViewHolder createViewHolder(View contentView);

	protected abstract void bindView(ViewHolder holder, Item item, int position);

	protected abstract void onItemClick(ViewHolder holder, Item item, int position);

	private boolean shown(int section) {
		return !hideEmpty || !lists[section].isEmpty();
	}

	public int getCount() {
		int count = 0;
		for (int i = 0; i < titles.length; i++) {
			if (shown(i)) {
				// Each section adds one row for its title. Sections of 2 and 0 items give 3 + 1 =
				// 4 rows, or 3 with hideEmpty.
				count += 1 + lists[i].size();
			}
		}
		return count;
	}

	/** The Item at the position, or the Integer title id of a section row. */
	public Object getItem(int position) {
		// Walks the shown sections, taking off each title and item count until the position falls
		// inside one. With sections of 2 and 3 items, position 4 passes the 3 rows of the first
		// section, then the second title, and returns that section's item 0.
		for (int i = 0; i < titles.length; i++) {
			if (!shown(i)) {
				continue;
			}
			if (position == 0) {
				return titles[i];
			}
			position--;
			if (position < lists[i].size()) {
				return lists[i].get(position);
			}
			position -= lists[i].size();
		}
		// A position beyond the last row yields null.
		return null;
	}

	public long getItemId(int position) {
		Object item = getItem(position);
		// Title rows, and items without a stable id, use their position as the id.
		return item instanceof ListItem.Identifiable ? ((ListItem.Identifiable) item).getId() : position;
	}

	@Override
	public int getViewTypeCount() {
		// Title rows are type 0 and items type 1, so ListView recycles each view only into rows of
		// its own kind.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return getItem(position) instanceof Item ? 1 : 0;
	}

	@Override
	public boolean isEnabled(int position) {
		Object item = getItem(position);
		return item instanceof Item && ((Item) item).isEnabled();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Object item = getItem(position);
		if (!(item instanceof Item)) {
			// A recycled view is reused only if it is a TextView, as title rows are.
			TextView title = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
			title.setPadding(16, 8, 16, 8);
			title.setText((Integer) item);
			return title;
		}
		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(context).inflate(getItemLayoutId(), parent, false);
			// Each inflated view gets its holder once, kept in the view's tag, so a recycled row
			// reuses it.
			view.setTag(createViewHolder(view));
		}
		bindView((ViewHolder) view.getTag(), (Item) item, position);
		return view;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object item = getItem(position);
		// Clicks on title rows do nothing; only item rows whose view carries a holder reach the
		// subclass.
		if (item instanceof Item && view.getTag() instanceof ViewHolder) {
			onItemClick((ViewHolder) view.getTag(), (Item) item, position);
		}
	}
}
