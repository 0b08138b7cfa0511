/*
 * Checks a remote version record, offers to download a newer APK, and installs it only after
 * checking that its package name and signatures match the installed app. checkVersion starts a
 * SoftInfoThread with the version address and this class's handler. Handler case 4 takes the
 * version text from msg.obj, parses it into versionInfo and calls compareVersion, which can open
 * the download dialog. DownloadThread streams the file into saveDir and reports back through
 * handler codes 1 (progress), 2 (finished) and 3 (failed). The handler runs on the thread that
 * created it and is the only place the progress bar and notification are touched; progress,
 * cancelled, saveDir and versionInfo are shared between it and the download thread.
 */
package com.teltetec.activity.common;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RemoteViews;

import com.teltetec.activity.R;
import com.teltetec.activity.dialog.AlertHelper;
import com.teltetec.activity.dialog.ConfirmDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONObject;

/**
 *软件更新类
 */
@SuppressLint("HandlerLeak")
public class UpdateManager extends BaseActivity{
	/**
	 * Filled in by DownloadThread and read again by installApk, so both build the same path; stays
	 * null until a download runs on mounted external storage.
	 */
	private String saveDir;          //下载目录
	//版本信息地址 
	private static String versionUrl=System.getProperty("sjt.version.url", "http://version.example/android/version.properties");
	/**
	 * Parsed from the handler's case 4 message; only its "code" and "url" fields are read, and it
	 * is null when parsing fails.
	 */
	private JSONObject versionInfo = null;
	private ProgressBar progressBar;
	private Dialog progressDialog;
	/**
	 * Percentage from 0 to 100, written by the download thread and shown by handler case 1.
	 */
	private int progress;
	
	private String apkName = "android_sjt.apk";
	/**
	 * Checked once per loop pass in DownloadThread, so the download stops only after the current
	 * chunk has been written.
	 */
	private boolean cancelled = false;       //取消标志
	public NotificationManager notificationManager = null;     //消息通知
	public Notification notification = null;       //消息通知
	public PendingIntent contentIntent = null;
	private int mode = 1;     //为2时，已是最新版也给出提示
	
	private JSONObject cachedInfo = null;
	private String defaultValue = "000";
	private Context context;
	//更新进度条
	private Handler handler = new Handler(){
        // Case 1 expects showDownloadDialog to have set progressBar, and cases 1–3 expect the
        // constructor to have built notification.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    progressBar.setProgress(progress);
                    notification.icon = R.drawable.ic_launcher;
                    notification.tickerText = "商机通正在下载";
                    // 放置在"正在下载"的布局文件
                    notification.contentView=new RemoteViews(context.getPackageName(), R.layout.download);
                    notification.contentView.setTextViewText(R.id.content_view_text1, "已下载"+ progress+"%");
                    notification.contentView.setProgressBar(R.id.content_view_progress, 100, progress, false);
                    notification.contentIntent=contentIntent;
                    notificationManager.notify(0, notification);
                    break;
                case 2:
                    // installApk runs first and returns quietly when the file is missing or fails
                    // verification, but the "download complete" notification is still posted
                    // either way.
                    installApk();
                    notification.setLatestEventInfo(context, "商机通", "下载完成,点击安装。",contentIntent);
                    notificationManager.notify(0, notification);
                    break;
                case 3:
                    notification.setLatestEventInfo(context, "商机通", "下载失败。",contentIntent);
                    notificationManager.notify(0, notification);
                    break;
                case 4:
                	String softinfo = (String)msg.obj;
        			try {
        				// When the text is not valid JSON, versionInfo is cleared and the break
        				// skips compareVersion, so the user sees nothing.
        				versionInfo = new JSONObject(softinfo);
					} catch (Exception e) {
						versionInfo = null;
						break;
					}
        			compareVersion();
	           	break;

                default:
                    break;
            }
        };
	};
	
	/**
	 * The content intent reopens this activity, and the notification built here is later reused by
	 * every handler update.
	 */
	public UpdateManager (Context context){
		//点击进入更新运行主程序
		this.context = context;
		Intent intent= new Intent(context,UpdateManager.class);
		this.contentIntent=PendingIntent.getActivity(context,0,intent,0);
		//拿到notificationManager
		this.notificationManager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		//令其在状态栏进行显示，然后把拿到的RemoteViews赋给这样就可以自已布置显示内容了
		this.notification=new Notification();
		//notification.contentView对象：正在下载的时候显示的界面
		this.notification.contentView=new RemoteViews(context.getPackageName(), R.layout.download);
	}
	
	//进行版本检测
	public void checkVersion(Context context,int mode) {
		// Stored before the thread starts so that compareVersion, which runs later from the
		// handler, sees the caller's mode.
		this.mode = mode;
		SoftInfoThread loadVersion = new SoftInfoThread(versionUrl,handler);
		loadVersion.start();		
	}
	
	private void compareVersion() {
		//获取本地应用版本号
		int localVersion = getLocalVersionCode(context);
		JSONObject tempInfo = versionInfo;//版本信息
		
		try {
			if (tempInfo != null){
				
				//比较版本
				if (tempInfo.optInt("code", 0)>localVersion) {
					AlertHelper.showConfirm(context, "发现新版本", "是否下载新版商机通",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									showDownloadDialog();
								}
							},
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
				}else if(mode==2){
					Intent i = new Intent(context, ConfirmDialog.class);
					Bundle b = new Bundle();
					b.putString("title", "更新提示");
					b.putString("content", "您使用的已经是最新版");
					b.putBoolean("isSingle", true);
					i.putExtras(b);
					((BaseActivity)context).startIntentForResult(i, 2);
				}
			}
		} catch (Exception e) {
		}
	}
	
	/** 
	* 获取本地软件版本号 
	*/ 
	private int getLocalVersionCode(Context ctx) {
		int localVersion = 0; 
		try { 
			PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0); 
			localVersion = packageInfo.versionCode; 
		} catch (PackageManager.NameNotFoundException e) { 
			Log.v("获取本地应用版本号失败。", e.getMessage()); 
		}
		return localVersion; 
	}
	
	/** 
	* 显示软件更新对话框 
	*/
	private void showDownloadDialog() { 
		// 构造软件下载对话框 
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.soft_updating); 
		View v = LayoutInflater.from(context).inflate(R.layout.update_progress, null);
		// Assigned before DownloadThread starts so that progress messages have a bar to update.
		progressBar = (ProgressBar)v.findViewById(R.id.progress);
		builder.setView(v);
		builder.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() { 
			@Override
			public void onClick(DialogInterface dialog, int which) { 
				dialog.dismiss(); 
				// Cancelling leaves the partial file on disk, and no message 2 is sent, so nothing
				// is installed.
				cancelled = true; 
			} 
		});
		progressDialog = builder.create(); 
		progressDialog.show(); 
		// 下载文件 
		new DownloadThread().start();
	}

	/** 
	* 下载APK文件的线程 
	*/ 
	private class DownloadThread extends Thread {
		@Override
		public void run() {
			// If external storage is not mounted, the block is skipped entirely: no message is
			// sent and only the dialog is dismissed.
			try {
				// 判断SD卡是否存在，并且是否具有读写权限 
				if (Environment.getExternalStorageState().equals( 
						Environment.MEDIA_MOUNTED)){ 
					saveDir = Environment.getExternalStorageDirectory() + "/sjt/"; 
					// An empty or missing "url" makes the URL constructor throw, which ends in the
					// failure message 3.
					URL url = new URL(versionInfo.optString("url", ""));
					// 创建连接 
					HttpURLConnection conn = (HttpURLConnection) url.openConnection(); 
					conn.connect(); 
					
					// 获取文件大小 
					int updateTotalSize = conn.getContentLength(); 
					// 创建输入流 
					InputStream is = conn.getInputStream(); 
					File dir = new File(saveDir); 
					if (!dir.exists()) { 
						// mkdir creates only the last directory level under the storage root.
						dir.mkdir(); 
					} 
					File file = new File(saveDir + apkName); 
					// Any earlier file with the same name is overwritten.
					FileOutputStream fos = new FileOutputStream(file);
					
					int count = 0; 
					byte[] buf = new byte[1024]; 
					do {
						int numread = is.read(buf); 
						if (numread > 0) count += numread; 
						// 更新进度 
						if (updateTotalSize > 0) progress = (int) (((float) count / updateTotalSize) * 100); 
						// Sent for every read, including the final end-of-stream read, so the bar
						// is refreshed one last time before message 2.
						handler.sendEmptyMessage(1); 
						// read returns -1 at end of stream; the break skips the write, since
						// writing a negative length would throw.
						if (numread <= 0) { 
						// 下载完成 
						handler.sendEmptyMessage(2); 
						break; 
						}
						// 写入文件 
						fos.write(buf, 0, numread); 
					} while (!cancelled);// 点击取消停止对话框 
					fos.close(); 
					is.close(); 
				} 
			} catch (Exception e) { 
				Log.v("下载失败。", "" + e.getMessage()); 
				handler.sendEmptyMessage(3); 
			} 
			// Reached on success, cancel and failure alike, because exceptions are caught above.
			progressDialog.dismiss();		 
		}
	} 
	
	/** 
	* 安装APK文件 
	*/
	private void installApk() {
		// Rebuilds the same path DownloadThread wrote to, so it depends on saveDir having been set
		// by that thread.
		File apkfile = new File(saveDir + apkName); 
		if (!apkfile.exists()) { 
			return; 
		} 
		// An APK that fails verification is deleted, so a later call finds no file and returns
		// early.
		if (!hasMatchingSignature(apkfile)) {
			apkfile.delete();
			return;
		}
		// 通过Intent安装APK文件 
		Intent i = new Intent(Intent.ACTION_VIEW); 
		i.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
		context.startActivity(i);
	
	}
	
	/** 
	* 校验APK文件的包名和签名是否与当前应用一致 
	*/
	private boolean hasMatchingSignature(File apkfile) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apkfile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			// Rejects an archive that cannot be parsed, has no signatures, or declares a different
			// package name from the running app.
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| !context.getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			// Arrays.equals compares the signatures element by element, so both the count and the
			// order must match.
			return installed.signatures != null && Arrays.equals(installed.signatures, archive.signatures);
		} catch (Exception e) {
			return false;
		}
	}
}
