/*
 * Provides a centered search dialog built from the search layout. Its input, result list and
 * no-result view are exposed as public fields for the caller to wire up after create().
 */
package com.teltetec.activity.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.teltetec.activity.R;

public class SearchDialog extends Dialog {
	public ListView resultList;
	public TextView noResultButton;
	public EditText searchInput;
	
	public SearchDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * 创建
	 */
	public static SearchDialog create(Context activity) {
		SearchDialog dialog = new SearchDialog(activity, R.style.AlphaDialog);
		dialog.setContentView(R.layout.search);
		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;

		dialog.noResultButton = (TextView) dialog.findViewById(R.id.no_search_btn);
		dialog.searchInput    = (EditText) dialog.findViewById(R.id.search_text);
		dialog.resultList     = (ListView) dialog.findViewById(R.id.search_listview);
		// Alpha 0 makes the list's background drawable fully transparent; this expects the list to
		// have a background, since getBackground() would otherwise return null.
		dialog.resultList.getBackground().setAlpha(0);
		
		return dialog;
	}
}
