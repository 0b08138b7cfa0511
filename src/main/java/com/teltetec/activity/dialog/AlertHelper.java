/*
 * Shows a confirmation alert with the app logo, a title, a message and two buttons whose clicks go
 * to the caller's listeners.
 */
package com.teltetec.activity.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.teltetec.activity.R;

/**
 * 说明 : Alert操作帮助类
 *
 */
public class AlertHelper{
	public static void showConfirm(Context activity,String title,String content,DialogInterface.OnClickListener ok,DialogInterface.OnClickListener no){
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		builder.setIcon(R.drawable.logo);
		builder.setMessage(content);
		builder.setPositiveButton("确定", ok);
		builder.setNeutralButton("取消", no);
		// The back key and outside taps cannot close it, so the alert ends only through one of its
		// two buttons.
		builder.setCancelable(false);
		AlertDialog dialog = builder.create();
		dialog.show();
	}	
}
