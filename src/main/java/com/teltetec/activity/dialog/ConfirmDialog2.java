/*
 * Builds a centered confirmation dialog from the confirm_dialog layout. The Builder collects a
 * title and two button texts with their listeners, then create() inflates the layout, fills its
 * views and wires clicks to those listeners. Each click recolors the tapped text and passes the
 * dialog and a button constant to the listener. Nothing here dismisses the dialog, so listeners
 * must close it themselves.
 */
package com.teltetec.activity.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltetec.activity.R;

/**
 * 说明 : 对话框
 *
 */
public class ConfirmDialog2 extends Dialog {
	private static ConfirmDialog2 current = null;

	public ConfirmDialog2(Context context, int theme) {
		super(context, theme);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (ConfirmDialog2.current == null) {
			return;
		}
	}

	/**
	 * 构建器
	 */
	@SuppressWarnings("deprecation")
	public static class Builder {
		private Context context;
		private String title;
		private String positiveText;
		private String negativeText;
		private OnClickListener positiveListener;
		private OnClickListener negativeListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setPositiveButton(String positiveButtonText,
				OnClickListener listener) {
			this.positiveText = positiveButtonText;
			this.positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(String negativeButtonText,
				OnClickListener listener) {
			this.negativeText = negativeButtonText;
			this.negativeListener = listener;
			return this;
		}

		public ConfirmDialog2 create() {
			// Uses the AlphaDialog style; create() only builds the dialog, and callers must still
			// call show() on it.
			final ConfirmDialog2 dialog = new ConfirmDialog2(this.context,R.style.AlphaDialog);
			LayoutInflater inflater = LayoutInflater.from(this.context);
			final View layout = inflater.inflate(R.layout.confirm_dialog, null);
			dialog.addContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
			
			((TextView) layout.findViewById(R.id.title)).setText(this.title);

			// The positive text and listener go onto the dialog_cancle view and are reported as
			// BUTTON1; the negative ones go onto dialog_confrim as BUTTON2.
			final TextView cancel = (TextView) layout.findViewById(R.id.dialog_cancle);
			
			cancel.setText(this.positiveText);
			// Without a listener the view still shows its text but has no click handler, so
			// tapping it does nothing.
			if (this.positiveListener != null) {
				cancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The text turns selector_blue before the listener runs and keeps that
						// color for as long as this view lives.
						cancel.setTextColor(v.getResources().getColor(R.color.selector_blue));
					
						Builder.this.positiveListener.onClick(dialog,
								DialogInterface.BUTTON1);
					}
				});
			}
			
			final TextView confirm = (TextView) layout.findViewById(R.id.dialog_confrim);
			confirm.setText(this.negativeText);
			if (this.negativeListener != null) {
				confirm.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						confirm.setTextColor(v.getResources().getColor(R.color.selector_blue));
						Builder.this.negativeListener.onClick(dialog,
								DialogInterface.BUTTON2);
					}
				});
			}
			
			dialog.setContentView(layout);
			return dialog;
		}
	}
}
