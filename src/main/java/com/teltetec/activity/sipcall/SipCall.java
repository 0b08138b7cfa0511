/*
 * Call screen that dials the number from the to_no extra as soon as it is created and shows
 * progress, duration and controls for the call. SIP callbacks arrive through the base class hooks,
 * which only post message codes to eventHandler, so all view and ringback changes run on the main
 * thread. Each state change and every timer tick is broadcast as a CALLING intent, which the
 * CallNotificationReceiver registered here turns into an ongoing notification. The ended and
 * failed cases also broadcast CALLING_CANCEL_ALL. Ending a call waits two seconds before finish;
 * the finishing flag then stops the onPause notification and lets onStop release audio.
 */
package com.teltetec.activity.sipcall;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltetec.activity.R;
import com.teltetec.util.TimeUtil;

public class SipCall extends SipBaseActivity {

	private RingbackPlayer ringbackPlayer;
	private String calleeNumber;// 被叫的电话号码

	private TextView phoneNumberView;
	private TextView timeView;
	private TextView stateView;
	private ImageView avatarView;

	private ImageView speakerButton;
	private ImageView muteButton;
	private LinearLayout hangupLayout;

	private Handler timerHandler;
	private Runnable timerRunnable;
	private CallNotificationReceiver callReceiver;
	/**
	 * Set only just before finish; onPause and onStop read it.
	 */
	private boolean finishing = false;
	private AnimationDrawable avatarAnimation;

	/**
	 * Codes sent to eventHandler; each hook method below maps one SIP event to one of them.
	 */
	private final int msgCallEstablished = 1;
	private final int msgCallEnded = 2;
	private final int msgCalling = 3;
	private final int msgWaitingAnswer = 4;
	private final int msgCallBusy = 5;
	private final int msgCallFailed = 6;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jfreecall_bg);
		initViews();
	}

	@Override
	protected void onDestroy() {
		unregisterReceivers();
		endAudioCall();
		unregisterSip();
		super.onDestroy();
	}

	protected void unregisterReceivers() {
		try {
			if (incomingReceiver != null)
				unregisterReceiver(incomingReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (callReceiver != null)
				unregisterReceiver(callReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void prepareRegistration() {
		Intent intent = new Intent();
		intent.setAction("android.SipDemo.INCOMING_CALL");
		this.incomingIntent = PendingIntent.getBroadcast(this, 0, intent,
				Intent.FILL_IN_DATA);
		this.incomingReceiver = new IncomingCallReceiver();
		this.registerReceiver(incomingReceiver, new IntentFilter(
				"android.SipDemo.INCOMING_CALL"));
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.SipDemo.CALLING");
		filter.addAction("android.SipDemo.CALLING_CANCEL");
		filter.addAction("android.SipDemo.CALLING_CANCEL_ALL");
		// The notification receiver is registered on this activity for all three actions it
		// handles, so it gets them only until unregisterReceivers removes it.
		this.callReceiver = new CallNotificationReceiver();
		this.registerReceiver(callReceiver, filter);
	}

	/**
	 * 开始或关闭扬声器
	 * */
	private void toggleSpeaker() {
		try {
			AudioManager audioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
			// The system speakerphone state, not the call's own mode, decides which way to switch;
			// both are then set to the same value.
			if (!audioManager.isSpeakerphoneOn()) {
				audioManager.setSpeakerphoneOn(true);
				audioCall.setSpeakerMode(true);// 开启扬声器
				speakerButton.setImageDrawable(getResources().getDrawable(
						R.drawable.mm_no));
			} else {
				audioManager.setSpeakerphoneOn(false);
				audioCall.setSpeakerMode(false);// 关闭扬声器
				speakerButton.setImageDrawable(getResources().getDrawable(
						R.drawable.mm));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 是否禁音
	 * */
	private void toggleMute() {
		try {
			audioCall.toggleMute();
			// The icon is chosen from the mute state read after the toggle.
			if (audioCall.isMuted()) {
				muteButton.setImageDrawable(getResources().getDrawable(
						R.drawable.mt_no));
			} else {
				muteButton.setImageDrawable(getResources().getDrawable(
						R.drawable.mt));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void createRingbackPlayer() {
		ringbackPlayer = new RingbackPlayer(this);
	}

	private void initViews() {
		try {
			Intent it = getIntent();
			calleeNumber = it.getExtras().getString("to_no", "");// 被叫号码
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The player exists before dialling, so the ringing case can start the tone as soon as it
		// arrives.
		createRingbackPlayer();
		phoneNumberView = (TextView) findViewById(R.id.to_no);
		speakerButton = (ImageView) findViewById(R.id.speakerphone);
		muteButton = (ImageView) findViewById(R.id.jinyin);

		timeView = (TextView) findViewById(R.id.calling_time);
		stateView = (TextView) findViewById(R.id.calling_state);
		hangupLayout = (LinearLayout) findViewById(R.id.guaduan);
		avatarView = (ImageView) findViewById(R.id.me_head_img);

		phoneNumberView.setTextColor(Color.parseColor("#ffffff"));
		phoneNumberView.setText(calleeNumber);
		avatarView.setImageDrawable(null);
		avatarView.setImageResource(R.anim.freecall);
		// The animation runs while calling, until the established case replaces it with a still
		// image.
		avatarAnimation = (AnimationDrawable) avatarView.getDrawable();
		avatarAnimation.start();
		// 注册SIP账号
		registerSip("SIP_ACCOUNT_PLACEHOLDER", "SIP_ACCOUNT_PLACEHOLDER");
		// 拨打电话
		makeCall(calleeNumber);
		// 如果按挂断按钮
		hangupLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setStateText("通话结束");
				// endCall shows this text again, which the running timer had hidden.
				endCall();
			}
		});
		speakerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleSpeaker();
			}
		});
		muteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleMute();
			}
		});
	}

	public void startTimer() {
		showCallTime("00:00:00");
		timerHandler = new Handler();
		// Elapsed time uses wall-clock millis from this start, while ticks are scheduled on
		// uptime.
		callStartTime = System.currentTimeMillis();
		timerRunnable = new Runnable() {
			@Override
			public void run() {
				String time = TimeUtil.formatDuration(System
						.currentTimeMillis() - callStartTime); // 得到形式如 '01:10:00'字符串
				showCallTime(time);
				long now = SystemClock.uptimeMillis();
				// Schedules the next tick on the next whole second of uptime: at 12345 ms it runs
				// at 13000, so the display changes on second boundaries.
				long next = now + (1000 - now % 1000);
				timerHandler.postAtTime(timerRunnable, next);
			}
		};
		// The first run happens now, so the timer shows at once, and each tick also broadcasts the
		// state.
		timerRunnable.run();
	}

	public void stopTimer() {
		if (timerHandler != null)
			timerHandler.removeCallbacks(timerRunnable);
	}

	@Override
	protected void handleCallEstablished() {
		// Called from SIP callback threads; only a message code crosses to eventHandler, which was
		// created on the main thread.
		eventHandler.sendEmptyMessage(msgCallEstablished);
	}

	@Override
	protected void handleCallEnded() {
		eventHandler.sendEmptyMessage(msgCallEnded);
	}

	@Override
	protected void handleCalling() {
		eventHandler.sendEmptyMessage(msgCalling);
	}

	@Override
	protected void handleCallBusy() {
		eventHandler.sendEmptyMessage(msgCallBusy);
	}

	@Override
	protected void handleRingingBack() {
		eventHandler.sendEmptyMessage(msgWaitingAnswer);
	}

	@Override
	protected void onCallError(int errorCode) {
		Message msg = new Message();
		// The error code is boxed into obj so the failed case can show it in the state text.
		msg.obj = errorCode;
		msg.what = msgCallFailed;
		eventHandler.sendMessage(msg);
	}

	public void endCall() {
		onSessionReady();
		// The timer's showCallTime hid the state view; it is shown again for the final text.
		stateView.setVisibility(View.VISIBLE);
		stopTimer();
		endAudioCall();
		// Finishing is delayed two seconds so the final state stays visible; finishing is set
		// first so onPause does not post a new notification.
		eventHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				finishing = true;
				finish();
			}
		}, 2000);
	}

	private void endCallOnError() {
		// Same as endCall but leaves the timer and the state view as they are.
		endAudioCall();
		eventHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				finishing = true;
				finish();
			}
		}, 2000);
	}

	private void setStateText(String stateText) {
		stateView.setText(stateText);
	}

	private String getStateText() {
		return stateView.getText().toString();
	}

	private void showCallTime(String timeText) {
		stateView.setVisibility(View.GONE);
		timeView.setText(timeText);
		broadcastCallingState();
	}

	private String getTimeText() {
		return timeView.getText().toString();
	}

	Handler eventHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case msgCallEstablished:
					setStateText("正在通话中...");
					avatarView.setImageDrawable(getResources().getDrawable(
							R.drawable.jprogress_9));
					startTimer();
					ringbackPlayer.stopRingback();
					ringbackPlayer.requestFocusAndPlay();
					break;
				case msgCallEnded:
					setStateText("通话结束");
					ringbackPlayer.stopRingback();
					ringbackPlayer.releaseFocus();
					endCall();
					// Sent after endCall; the CALLING_CANCEL_ALL right after removes the
					// notification it posts.
					broadcastCallingState();
					broadcastCancelAll();// 取消所有通话通知
					break;
				case msgCalling:
					setStateText("呼叫中...");
					break;
				case msgCallBusy:
					setStateText("对方忙碌...");
					break;
				case msgWaitingAnswer:
					setStateText("等待对方接听");
					// The tone keeps repeating through the completion listener until a later case
					// stops it.
					ringbackPlayer.startRingback();
					ringbackPlayer.requestFocusAndPlay();
					break;
				case msgCallFailed:
					setStateText("呼叫失败 [" + msg.obj + "]");
					ringbackPlayer.stopRingback();
					ringbackPlayer.releaseFocus();
					endCallOnError();
					broadcastCallingState();
					broadcastCancelAll();// 取消所有通话通知
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	long callStartTime = 0L;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 通话中屏蔽返回、菜单和Home键
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// Only the first press is swallowed; key repeats with a repeat count above zero go to
			// the default handling.
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU
				&& event.getRepeatCount() == 0) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_HOME
				&& event.getRepeatCount() == 0) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * The bundle keys match what CallNotificationReceiver reads, and the texts are taken from the
	 * views, so the notification mirrors the screen.
	 */
	private void broadcastCallingState() {
		Intent intent = new Intent("android.SipDemo.CALLING");
		Bundle bundle = new Bundle();
		bundle.putString("callTitle", calleeNumber);
		bundle.putString("callContent", getStateText());
		bundle.putString("callTime", getTimeText());
		intent.putExtras(bundle);
		try {
			sendBroadcast(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 发送广播 CALLING_CANCEL_ALL，取消所有通话通知
	 * */
	private void broadcastCancelAll() {
		Intent intent = new Intent("android.SipDemo.CALLING_CANCEL_ALL");
		try {
			sendBroadcast(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onRestart() {
		// Returning to the screen removes the notification that onPause posted.
		broadcastCancelAll();
		super.onRestart();
	}

	@Override
	protected void onPause() {
		// While the call screen is in the background its state is kept in the notification; after
		// finishing none is posted.
		if (!finishing)
			broadcastCallingState();
		super.onPause();
	}

	@Override
	protected void onStop() {
		// 如果Activity是最后要结束的，则释放音频焦点
		if (ringbackPlayer != null && finishing) {
			ringbackPlayer.stopRingback();
			ringbackPlayer.releaseFocus();
		}
		super.onStop();
	}

}
