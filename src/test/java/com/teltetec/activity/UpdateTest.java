package com.teltetec.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.teltetec.activity.common.BaseActivity;
import com.teltetec.activity.dialog.ConfirmDialog;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Issue 7, job 6: the update check (SoftInfoThread fetches the web stand-in's version file, whose
 * offered code is -Dstub.version.code, read per request) when Nav starts and from the Me page, and
 * a newer version's download.
 */
public class UpdateTest extends AppHost {

	@Before
	public void storageMounted() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void offerTheAppsOwnVersion() {
		System.clearProperty("stub.version.code");
	}

	/**
	 * The stand-in offers the app's own code: Nav says nothing, the Me page says it is the latest,
	 * and 确定 only closes the notice: Nav stays up with the session kept.
	 */
	@Test
	public void sameVersionIsTheLatest() throws Exception {
		Nav nav = loginToNav("demo_user", "YOUR_PASSWORD");
		click(nav, R.id.mTab4);
		click(page(nav, "me"), R.id.me_check_update);
		ConfirmDialog latest = followTo(ConfirmDialog.class);
		assertEquals("您使用的已经是最新版", text(latest, R.id.textView2));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		((ViewGroup) latest.findViewById(R.id.confirm_layout)).getChildAt(0).performClick();
		assertTrue(latest.isFinishing());
		returnResult(nav, latest);
		idle();
		assertFalse(nav.isFinishing());
		assertNull(shadowOf(app).peekNextStartedActivity());
		assertTrue(BaseActivity.preferences.getString("session").contains("\"id\""));
	}

	/**
	 * A newer code: Nav's check asks, the download shows its progress and lands in the app's download
	 * place, and a file that is not the app's APK is deleted instead of installed.
	 */
	@Test
	public void newerVersionDownloadsAndRejectsAForeignApk() throws Exception {
		System.setProperty("stub.version.code", "2");
		loginToNav("demo_user", "YOUR_PASSWORD");
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否下载新版商机通", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		final NotificationManager notes = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitUntil(() -> shadowOf(notes).getNotification(0) != null
				&& "下载完成,点击安装。".equals(String.valueOf(shadowOf(notes).getNotification(0).extras.get(Notification.EXTRA_TEXT))));
		ProgressBar progress = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.progress);
		assertTrue(progress.getProgress() >= 99);
		File apk = new File(Environment.getExternalStorageDirectory(), "sjt/android_sjt.apk");
		assertTrue(apk.getParentFile().isDirectory());
		assertFalse(apk.exists());
		Intent next;
		while ((next = shadowOf(app).getNextStartedActivity()) != null) {
			assertFalse(Intent.ACTION_VIEW.equals(next.getAction()));
		}
	}
}
