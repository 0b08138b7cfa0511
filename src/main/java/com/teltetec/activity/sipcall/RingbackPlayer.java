/*
 * Plays a repeating ringback tone from a raw resource on the music stream and manages audio focus
 * for it. The player is built lazily and prepared synchronously; stopRingback releases it, so the
 * next startRingback or focus gain builds a new one. When the clip finishes, the completion
 * listener rewinds it and restarts it after a pause, which keeps the tone repeating until it is
 * stopped. The focus listener pauses, resumes or stops playback as other apps take or return
 * focus.
 */
package com.teltetec.activity.sipcall;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;

import com.teltetec.activity.R;

import java.io.IOException;

public class RingbackPlayer {
	private AudioManager audioManager;
	private MediaPlayer player;
	private Context context;
	/**
	 * Created on the constructing thread, so the delayed restarts run on that thread's looper.
	 */
	private Handler handler = new Handler();

	public RingbackPlayer(Context context) {
		this.context = context;
		initAudio();
	}

	private void initAudio() {
		try {
			audioManager = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);
			preparePlayer();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void startRingback() {
		if (player != null)
			player.start();
		else {
			preparePlayer();
			player.start();
		}
	}

	public void stopRingback() {
		if (player != null) {
			player.stop();
			player.release();
			player = null;
		}
	}

	public void requestFocusAndPlay() {
		int result = audioManager.requestAudioFocus(focusListener,
				AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
		// Playback starts only when focus is granted; a delayed or refused request leaves the
		// player as it is.
		if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			player.start();
		}
	}

	public void releaseFocus() {
		this.audioManager.abandonAudioFocus(focusListener);
	}

	private AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {

		public void onAudioFocusChange(int focusChange) {
			if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
				if (player.isPlaying()) {
					player.pause();
				}
			} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
				if (player == null) {
					preparePlayer();
				} else if (!player.isPlaying()) {
					player.start();
				}
			} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
				if (player.isPlaying())
					player.stop();
				audioManager.abandonAudioFocus(focusListener); // 释放OnAudioFocusChangeListener
			} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
				if (player.isPlaying())
					player.stop();
			} else if (focusChange == 0) {
				if (player.isPlaying())
					player.stop();
			}
		}
	};

	/**
	 * Does nothing while a player exists. If the context is not an Activity the cast throws and
	 * only the volume-key stream setup is skipped. An IOException while loading or preparing
	 * leaves player null.
	 */
	private void preparePlayer() {
		if (player == null) {
			try {
				((Activity) this.context)
						.setVolumeControlStream(AudioManager.STREAM_MUSIC);
			} catch (Exception e) {
				e.printStackTrace();
			}
			player = new MediaPlayer();
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setOnCompletionListener(completionListener);
			AssetFileDescriptor afd = context.getResources()
					.openRawResourceFd(R.raw.dudu);
			try {
				player.setDataSource(afd.getFileDescriptor(),
						afd.getStartOffset(), afd.getLength());
				afd.close();
				player.prepare();
			} catch (IOException e) {
				player = null;
			}
		}
	}

	private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mediaPlayer) {
			mediaPlayer.seekTo(0);
			final MediaPlayer mp = mediaPlayer;
			handler.postDelayed(new Runnable() {
				public void run() {
					try {
						if (mp != null)
							mp.start();
					} catch (Exception e) {
					}
				}
			}, 2000); // 间隔两秒后重新播放
		}
	};

}
