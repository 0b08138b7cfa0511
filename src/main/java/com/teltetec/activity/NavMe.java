/*
 * Shows the installed version name and wires every menu row and the logout button to one click
 * handler. That handler sends the user to Login whenever isLoggedIn is false. Both logout paths
 * send a logout message with a listener that does nothing and then post to logoutHandler. The
 * handler removes the stored session, finishes all activities and opens Login, carrying the
 * account-switch extras when they exist. clearCache deletes the current group's messages and chat
 * sessions, clears the key-value and visitor stores and resets the message page.
 */
package com.teltetec.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltetec.activity.common.BaseActivity;
import com.teltetec.activity.common.UpdateManager;
import com.teltetec.activity.dialog.ChangeAccountDialog;
import com.teltetec.activity.dialog.ConfirmDialog;
import com.teltetec.activity.dialog.LoadingToast;
import com.teltetec.util.App;
import com.teltetec.util.JsonObjectList;
import com.teltetec.util.LogUtil;
import com.teltetec.sdk.api.Sjt;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "me" tab page, running inside Nav. Its dialogs are started through getParent(), so their
 * results are handled in Nav.onActivityResult, which calls back into clearCache, logout or
 * logoutWithExtras.
 */
public class NavMe extends BaseActivity {
    private String tag = "NavMe";
    /**
     * Set by logoutWithExtras and read only by the msgLoginWithExtras branch of logoutHandler, so
     * it must be assigned before that message is posted.
     */
    private Intent pendingExtras = null;
    /**
     * Sent to the account dialog; it keeps any earlier value when the stored user JSON fails to
     * parse.
     */
    private String loginUsername;
    private ArrayList<JSONObject> accounts;

    /**
     * Each id gets its own MenuClickListener, whose switch must list the same ids. The logout
     * button is wired separately because it is a Button, not a LinearLayout.
     */
    private int[] menuItemIds = {
            R.id.me_account,
            R.id.me_message,
            R.id.me_feedback,
            R.id.me_about_us,

            R.id.me_check_update,
            R.id.me_change_account,
            R.id.me_clear_cache
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nav_me);
        App.getInstance().addActivity(this);

        // initVersion also installs the click listeners, so the menu works only after it runs.
        initVersion();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // If the session was removed while this page was stopped, every activity is closed.
        if (!isLoggedIn()) {
            App.getInstance().finishAll();
        }
    }

    private void initVersion() {
        TextView version = (TextView) findViewById(R.id.me_version);
        String versionName = "";
        try {
            // If the package is not found, versionName stays empty and the label shows only its
            // prefix.
            PackageInfo info = getPackageManager().getPackageInfo(getApplication().getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        version.setText("当前版本: " + versionName);
        initClickListeners();
    }

    private void initClickListeners() {
        Button logout = (Button) findViewById(R.id.logout);
        logout.setOnClickListener(new MenuClickListener());
        LinearLayout mLayout;
        for (int id : menuItemIds) {
            mLayout = (LinearLayout) findViewById(id);
            mLayout.setOnClickListener(new MenuClickListener());
        }
    }

    class MenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Every item, including logout, opens Login instead when no user is logged in.
            if (!isLoggedIn()) {
                openActivity(Login.class);
            } else {
                int id = v.getId();
                switch (id) {
                    case R.id.me_account:
                        openActivity(MeAccount.class);
                        break;
                    case R.id.me_message:
                        openActivity(MeMessage.class);
                        break;
                    case R.id.me_feedback:
                        openActivity(MeFeedback.class);
                        break;
                    case R.id.me_about_us:
                        openActivity(MeAboutUs.class);
                        break;
                    case R.id.me_change_account:
                        switchAccount();
                        break;
                    case R.id.me_clear_cache:
                        Intent intent = new Intent(NavMe.this, ConfirmDialog.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("title", "商机通");
                        bundle.putString("content", "确定要清除缓存吗？");
                        bundle.putInt("resultCode", 103);
                        intent.putExtras(bundle);
                        // Request 2 with result 103 makes Nav call clearCache on this page.
                        startResultFor(getParent(), intent, 2);
                        break;
                    case R.id.logout:
                        Intent intent1 = new Intent(NavMe.this, ConfirmDialog.class);
                        Bundle bundle1 = new Bundle();
                        bundle1.putString("title", "商机通");
                        bundle1.putString("content", "确定要退出商机通平台吗？");
                        // Nav answers result 100 by calling logout.
                        bundle1.putInt("resultCode", 100);
                        intent1.putExtras(bundle1);
                        startResultFor(getParent(), intent1, 2);
                        break;
                    case R.id.me_check_update:
                        UpdateManager updateManager = new UpdateManager(NavMe.this);
                        // Passes 2 where Nav's startup check passes 1.
                        updateManager.checkVersion(NavMe.this, 2);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Switching is offered only when more than one account is stored; one account or none shows a
     * toast instead. A chosen account returns result 205 under request 1, and Nav then calls
     * logoutWithExtras with the dialog's data.
     */
    private void switchAccount() {
        accounts = new JsonObjectList(preferences.getString("users"));
        if (accounts.size() > 1) {
            try {
                JSONObject userInfo = new JSONObject(preferences.getString("user"));
                loginUsername = userInfo.optString("username", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Intent intent = new Intent(NavMe.this, ChangeAccountDialog.class);
            Bundle bundle = new Bundle();
            bundle.putString("title", "账号切换");
            bundle.putString("loginUsername", loginUsername);
            bundle.putInt("resultCode", 205);
            intent.putExtras(bundle);
            startResultFor(getParent(), intent, 1);
        } else {
            showToast("无可切换账号！");
        }
    }

    /**
     * The extras are kept for logoutHandler, which copies them into the Login intent. They must be
     * stored before the message is posted.
     */
    public void logoutWithExtras(Intent data) throws Exception {
        pendingExtras = data;
        if (isLoggedIn()) {
            // Not logged in means nothing happens, and pendingExtras stays set.
            final com.teltetec.sdk.common.Message message = sjtThread.getLogout(session.optString("id"), session.optInt("group"), (byte) 1, session.optInt("user"));
            LoadingToast.show(NavMe.this);
            // The listener ignores any reply, and the handler message is posted right after, so
            // leaving for Login does not wait for the server.
            sendMessage(message, new Sjt.OnRecvListening() {
                @Override
                public void onRecv(com.teltetec.sdk.common.Message receivedMessage) {
                }
            });
            // The handler reads only the what field. The logout message attached as the object is
            // not used there.
            logoutHandler.sendMessage(logoutHandler.obtainMessage(msgLoginWithExtras, message));
        }
    }

    /**
     * Sends a logout message and then returns to Login.
     */
    public void logout() throws Exception {
        // Does nothing when no user is logged in; unlike logoutWithExtras, it shows the loading
        // toast before building the message.
        if (isLoggedIn()) {
            LoadingToast.show(NavMe.this);
            final com.teltetec.sdk.common.Message message = sjtThread.getLogout(session.optString("id"), session.optInt("group"), (byte) 1, session.optInt("user"));
            sendMessage(message, new Sjt.OnRecvListening() {
                @Override
                public void onRecv(com.teltetec.sdk.common.Message receivedMessage) {
                }
            });
            logoutHandler.sendMessage(logoutHandler.obtainMessage(msgLogin, message));
        }
    }

    final private int msgLogin = 1;
    final private int msgLoginWithExtras = 2;
    /**
     * The what field selects plain Login or Login with pendingExtras. The session is removed and
     * all activities are finished in both cases, and also for an unknown code, which opens no
     * screen.
     */
    Handler logoutHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message r) {
            LoadingToast.dismiss();
            try {
                preferences.remove("session");
                App.getInstance().finishAll();
                switch (r.what) {
                    case msgLogin:
                        openActivity(Login.class);
                        break;
                    case msgLoginWithExtras:
                        Intent intent = new Intent(NavMe.this, Login.class);
                        intent.putExtras(pendingExtras);
                        startIntent(intent);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                LogUtil.error(tag, "mHandler " + e);
            }
        }
    };

    public void clearCache() {
        try {
            // Messages and chat sessions are deleted only for the current group, while the
            // key-value and visitor stores are cleared entirely. A failure part way shows the
            // failure toast, and deletions already done stay done.
            messageStore.deleteAll(session.optInt("group"));
            chatSessionStore.deleteByGroup(session.optInt("group"));

            keyValueStore.clear();
            visitorStore.clearAll();

            showToast("缓存清除成功");

            // Resets the message page's sessions so it stops showing the deleted data.
            if (navMessage != null) {
                navMessage.resetSessions();
            }
        } catch (Exception e) {
            showToast("缓存清除失败");
            LogUtil.error(tag, "缓存清除失败:" + e);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res = false;
        // Started through the parent with result code 101, so confirming is handled by Nav's 101
        // branch, just as for Nav's own back key.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            Intent intent = new Intent(this, ConfirmDialog.class);
            Bundle bundle = new Bundle();
            bundle.putString("title", "商机通");
            bundle.putString("content", "确定要退出商机通平台吗？");
            bundle.putInt("resultCode", 101);
            intent.putExtras(bundle);
            startResultFor(getParent(), intent, 2);
            res = true;
        } else if ((keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_HOME) && event.getRepeatCount() == 0) {
            // menu and home presses are swallowed
            res = true;
        } else {
            res = super.onKeyDown(keyCode, event);
        }
        return res;
    }
}
