/*
 * Shows a centered, long-duration toast built from the loading layout with a message, which
 * defaults to 加载中... when none is given. The last toast shown is kept in a static field so that
 * dismiss() can cancel it, and each show replaces that reference.
 */
package com.teltetec.activity.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.teltetec.activity.R;
import com.teltetec.util.LogUtil;

/**
 * 说明 : 加载提示
 */
public class LoadingToast {
	private static Toast toast;

	private static Toast createToast(Context activity, String message) {
		View view;
		view = LayoutInflater.from(activity).inflate(R.layout.loading,null);
		TextView textView = (TextView) view.findViewById(R.id.textView1);
		textView.setText(message);

		Toast toast = new Toast(activity);
		toast.setView(view);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);

		return toast;
	}

	public static void show(Context activity) {
		showMessage(activity,null);
	}
	
	public static void showMessage(Context activity,String message) {
		try {
			toast = createToast(activity, message == null ? "加载中..." : message);
			toast.show();
		} catch (Exception e) {
			LogUtil.error("Loading","start "+e);
		}
	}

	public static void dismiss() {
		try {
			// Before any show the field is null, so calling dismiss() first fails here and only
			// logs an error.
			toast.cancel();
		} catch (Exception e) {
			LogUtil.error("Loading","cancel "+e);
		}
	}
}
