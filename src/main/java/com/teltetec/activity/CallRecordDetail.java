/*
 * Lists, page by page, the call records between the device's own number and the number passed in
 * the "to" extra, with pull-to-refresh and load-more. loadRecords sends a request for one page.
 * recordHandler receives the reply on the main thread and, depending on loadMode, appends to or
 * replaces the records array. loadMode and page are shared state set by the pull listeners just
 * before each request: 1 for the first load, 2 for refresh and 3 for load-more. The call button
 * opens FreeCall with the same number.
 */
package com.teltetec.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltetec.activity.common.BaseActivity;
import com.teltetec.adapter.CallRecordDetailAdapter;
import com.teltetec.util.LogUtil;
import com.teltetec.sdk.api.Sjt;
import com.teltetec.sdk.common.payload.Msg;
import com.teltetec.widget.PullListView;

import org.json.JSONArray;
import org.json.JSONException;

public class CallRecordDetail extends BaseActivity {
	private PullListView listView;
	private CallRecordDetailAdapter adapter;
	private LinearLayout callButton;
	private TextView nameText;
	private String phoneNumber;

	private String TAG = "CallRecordDetail";
	private final int defaultWhat = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try{
			setContentView(R.layout.call_record_detail);
		}catch(Exception e){
			LogUtil.error(TAG, "onCreate setContentView "+e);
		}
		callButton = (LinearLayout) this
				.findViewById(R.id.freecall_button_layout);
		callButton.setOnClickListener(new FreeCallClickListener());
		// getExtras() must be non-null here. The number also serves as the title text.
		phoneNumber = this.getIntent().getExtras().getString("to");
		nameText = (TextView) this.findViewById(R.id.call_record_detail_name);
		nameText.setText(phoneNumber);

		initView();
	}

	class FreeCallClickListener implements android.view.View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(CallRecordDetail.this, FreeCall.class);
			intent.putExtra("phone", phoneNumber);
			startIntent(intent);
		}
	}

	public void initView() {
		listView = (PullListView) findViewById(R.id.call_record_detail_listView);
		localNumber = getPhoneNumber(this);
		// With no local number, neither the listeners nor the first load are set up, so the list
		// stays empty.
		if (localNumber == null) {
			showToast("获取本机号码失败！");
		} else {
			setListeners();
			loadRecords(false, page);
		}
	}

	/**
	 * Field initializers run at construction, so page and loadMode are both 1 when initView first
	 * calls loadRecords.
	 */
	private String localNumber = "";
	private JSONArray records = new JSONArray();
	/**
	 * Ten records per page, with pages counted from 1.
	 */
	private int pageSize = 10;
	private int page = 1;
	private int loadMode =1;

	private void loadRecords(boolean isDefault, int page) {

		try {
			// The request carries the group, both numbers, the page size and the page index.
			com.teltetec.sdk.common.Message message = sjtThread
					.getLoadCallRecordDetail(session.optInt("group"),
							localNumber, phoneNumber, pageSize, page);
			sendMessage(message, new Sjt.OnRecvListening() {

				@Override
				public void onRecv(com.teltetec.sdk.common.Message m) {
					recordHandler.sendMessage(recordHandler.obtainMessage(defaultWhat, m));
				}
			});
		} catch (Exception e) {
			LogUtil.error(TAG, "getItem " + e);
		}
	}

	private Handler recordHandler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			try {
				com.teltetec.sdk.common.Message message = (com.teltetec.sdk.common.Message) msg.obj;
				switch (msg.what) {
				case defaultWhat: {
					// A non-zero result ends the pending pull and shows the payload body as a
					// toast.
					if (message.getResult() == 0) {
						Msg im = (Msg) message.getPayload();
						try {
							JSONArray a = new JSONArray(im.getBody());
							// Appending fills the same array the adapter already holds, so a
							// notify is enough. Modes 1 and 2 replace the array, so showRecords builds a
							// new adapter.
							if (loadMode == 3) {
								for (int i = 0; i < a.length(); i++) {
									records.put(a.get(i));
								}
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
								listView.loadMoreComplete();
							} else if (loadMode == 2) {
								records = a;
								if (records == null && adapter != null) {
									adapter.notifyDataSetChanged();
								}
								showRecords();
								listView.refreshComplete();
							} else {
								records = a;
								if (records == null && adapter != null) {
									adapter.notifyDataSetChanged();
								}
								showRecords();
							}

						} catch (JSONException e) {
							e.printStackTrace();
							loadFailed();
						}
					} else {
						loadFailed();
						Msg m = (Msg) message.getPayload();
						showToast(m.getBody());

					}
					break;
				}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Ends the refresh or load-more that the failed request was for; a failed page is asked for
	 * again at the next bottom reach.
	 */
	private void loadFailed() {
		if (loadMode == 3) {
			// For example, if page 2 fails, page goes back to 1 and the next load-more asks for
			// page 2 again.
			page--;
			listView.loadMoreComplete();
		} else if (loadMode == 2) {
			listView.refreshComplete();
		}
	}

	private void showRecords() {
		if (records != null) {
			adapter = new CallRecordDetailAdapter(this, records);
			listView.setAdapter(adapter);
		}
	}

	// 监听
	public void setListeners() {
		listView.setOnPullListener(new PullListView.OnRefreshListener() {
			@Override
			public void onRefresh(PullListView pullv) {
				// Mode and page change only when the delayed runnable runs, 2 seconds later. A
				// reply that arrives before then is handled under the earlier mode.
				recordHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						loadMode = 2;
						page = 1;
						loadRecords(false, page);
					}
				}, 2000);
			}
		});

		listView.setOnLastBottomListener(new PullListView.OnLastBottomListener() {

			@Override
			public void onLoadMore(PullListView pullv) {
				recordHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						loadMode = 3;
						// After the first load page is 1, so the first load-more asks for page 2
						// and appends its records.
						page++;
						loadRecords(false, page);
					}
				}, 2000);

			}

		});
	}
}
