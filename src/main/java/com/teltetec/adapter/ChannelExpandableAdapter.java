/*
 * Shows groups of people in an expandable list where each group has exactly one child row, and
 * that row holds a grid of all the group's entries. getChildView builds a fresh GridChildAdapter
 * over the group's JSONArray from childMap on each bind. Tapping a cell toggles its uid in
 * selectedIds, which belongs to the outer adapter and so outlives grid rebuilding and view
 * recycling. getView colors each cell from that list, and getSelectedIds joins the list into a
 * comma-separated string.
 */
package com.teltetec.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltetec.activity.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 按分组显示服务人员的适配器，可多选
 */
public class ChannelExpandableAdapter extends BaseExpandableListAdapter {

	/**
	 * Group names in display order; each name is also the key into childMap for that group's
	 * entries.
	 */
	List<String> groups;
	/**
	 * Maps a group name to the JSONArray of people shown in its grid; each element is read for its
	 * uid and realname.
	 */
	Map<String, JSONArray> childMap;

	Context context;
	/**
	 * uids of the selected cells, shared by every GridChildAdapter this adapter creates, so a
	 * selection holds across groups and rebuilt grids. A click adds a uid only when it is absent,
	 * so clicks never put in a duplicate.
	 */
	private List<String> selectedIds = new ArrayList<String>();

	// 构造函数
	/**
	 * 
	 * @param context
	 * @param groups
	 *            主 item内容
	 * @param childMap
	 *            子 item的内容
	 */
	public ChannelExpandableAdapter(Context context, List<String> groups,
			Map<String, JSONArray> childMap) {
		this.context = context;
		this.groups = groups;
		this.childMap = childMap;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Returns the group's whole array rather than one element, which fits the single child row
		// per group; childPosition is not used.
		return childMap.get(groups.get(groupPosition));
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		ChannelViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ChannelViewHolder();
			convertView = View.inflate(context,
					R.layout.channel_expandablelistview_item, null);
			viewHolder.gridView = (GridView) convertView
					.findViewById(R.id.channel_item_child_gridView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ChannelViewHolder) convertView.getTag();
		}
		// A new GridChildAdapter is set on every bind, so a recycled row always shows the grid for
		// its current group, and the cell colors are rebuilt from selectedIds.
		viewHolder.gridView.setAdapter(new GridChildAdapter(context, childMap.get(groups.get(groupPosition))));
		bindGridListener(viewHolder.gridView);
		return convertView;
	}

	private void bindGridListener(GridView gridView) {
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// Paints the clicked view as selected when the grid reports a TextView; this path
				// does not change selectedIds, which only the cell's own click listener in
				// GridChildAdapter changes.
				if (view instanceof TextView) {
					TextView tv = (TextView) view;
					tv.setTextColor(context.getResources().getColor(
							R.color.white));
					tv.setBackgroundColor(context.getResources().getColor(
							R.color.selector_blue));
				}
			}
		});
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Always one child per group, because that one child row holds the grid with all of the
		// group's entries.
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return getGroupName(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		ChannelViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ChannelViewHolder();
			convertView = View.inflate(context,
					R.layout.channel_expandablelistview, null);
			viewHolder.groupName = (TextView) convertView
					.findViewById(R.id.channel_group_name);
			viewHolder.orientationIcon = (ImageView) convertView
					.findViewById(R.id.channel_imageview_orientation);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ChannelViewHolder) convertView.getTag();
		}
		if (isExpanded) {
			// ture is Expanded or false is not isExpanded
			viewHolder.orientationIcon
					.setImageResource(R.drawable.channel_expandablelistview_top_icon);
		} else {
			viewHolder.orientationIcon
					.setImageResource(R.drawable.channel_expandablelistview_bottom_icon);
		}
		viewHolder.groupName.setText(getGroupName(groupPosition));
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	static class ChannelViewHolder {
		TextView groupName;
		ImageView orientationIcon;
		GridView gridView;
	}

	// 取得给定分组的名称
	public String getGroupName(int groupPosition) {
		return groups.get(groupPosition);
	}

	/**
	 * Grid adapter over one group's JSONArray; as an inner class its cells read and write the
	 * outer adapter's selectedIds.
	 */
	public class GridChildAdapter extends BaseAdapter {
		private Context context;
		private JSONArray children;

		public GridChildAdapter(Context context, JSONArray children) {
			this.context = context;
			this.children = children;
		}

		@Override
		public int getCount() {
			return children.length();
		}

		@Override
		public Object getItem(int position) {
			return getChildAt(position);
		}

		public JSONObject getChildAt(int position) {
			// optJSONObject gives null for an index out of range or for an element that is not a
			// JSON object.
			return children.optJSONObject(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final JSONObject child = getChildAt(position);
			GridItemViewHolder itemViewHolder;
			if (convertView == null) {
				convertView = View.inflate(context,
						R.layout.channel_gridview_item, null);
				itemViewHolder = new GridItemViewHolder();
				itemViewHolder.nameView = (TextView) convertView
						.findViewById(R.id.channel_gridview_item);
				itemViewHolder.idView = (TextView) convertView
						.findViewById(R.id.tranfer_id);
				convertView.setTag(itemViewHolder);
			} else {
				itemViewHolder = (GridItemViewHolder) convertView.getTag();
			}
			// A cell is drawn as selected when its uid is already in selectedIds, and as unselected
			// otherwise, so the highlight survives view recycling and grid rebuilding.
			if (selectedIds.contains(child.optString("uid", "0"))) {
				itemViewHolder.nameView.setTextColor(context.getResources()
						.getColor(R.color.white));
				itemViewHolder.nameView.setBackgroundColor(context
						.getResources().getColor(R.color.selector_blue));
			} else {
				itemViewHolder.nameView.setTextColor(context.getResources()
						.getColor(R.color.black));
				itemViewHolder.nameView.setBackgroundColor(context
						.getResources().getColor(R.color.white));
			}

			itemViewHolder.idView.setText(child.optString("uid", "0"));
			itemViewHolder.nameView.setText(child.optString("realname", ""));
			// The click checks selectedIds at click time. A selected cell turns black on white and
			// its uid is removed; otherwise the cell turns white on blue and its uid is added. A
			// child without a uid is keyed as "0".
			itemViewHolder.nameView
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							try {
								TextView tv = (TextView) v;
								if (selectedIds.contains(child.optString(
										"uid", "0"))) {
									tv.setTextColor(context.getResources()
											.getColor(R.color.black));
									tv.setBackgroundColor(context
											.getResources().getColor(
													R.color.white));
									removeSelected(child.optString("uid", "0"));
								} else {
									tv.setTextColor(context.getResources()
											.getColor(R.color.white));
									tv.setBackgroundColor(context
											.getResources().getColor(
													R.color.selector_blue));
									addSelected(child.optString("uid", "0"));
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
			return convertView;
		}

		/**
		 * 移除选择的服务人员
		 * 
		 * @param sid
		 */
		private void removeSelected(String sid) {
			// List.remove(Object) drops only the first equal uid; an absent uid leaves the list
			// unchanged.
			selectedIds.remove(sid);
		}

		/**
		 * 添加选择的服务人员
		 * 
		 * @param sid
		 */
		private void addSelected(String sid) {
			selectedIds.add(sid);
		}

		public class GridItemViewHolder {
			TextView nameView;
			TextView idView;
		}
	}

	// 取得选择的id序列
	public String getSelectedIds() {
		// Joins the selected uids with commas in selection order, with no trailing comma:
		// selecting "12" then "7" gives "12,7", a single uid gives just that uid, and no selection
		// gives the empty string.
		String str = "";
		try {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < selectedIds.size(); i++) {
				if (i == selectedIds.size() - 1) {
					sb.append(selectedIds.get(i));
				} else {
					sb.append(selectedIds.get(i) + ",");
				}
			}
			str = sb.toString();
		} catch (Exception e) {
		}
		return str;
	}
}
