/*
 * Hosts three tab pages (NavMessage, NavService, NavMe) as embedded activities run by a
 * LocalActivityManager, and shows their window views in a NavViewPager. onCreate only binds and
 * starts BackService. The pages, the pager and the tab views are built in onServiceReady once the
 * service connects, so pagerAdapter and the tab widgets are null until then. Lifecycle calls are
 * forwarded to the embedded activities, and the "NavMessage" registration with the service follows
 * the message page as it is shown and hidden. Dialog results for request codes 1 and 2 arrive here
 * and are handled directly or handed to the visible page. Tab clicks and page swipes both restyle
 * the tab bar through selectTab, which relies on currentTab.
 */
package com.teltetec.activity;

import android.app.LocalActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltetec.adapter.NavPagerAdapter;
import com.teltetec.activity.common.BackService;
import com.teltetec.activity.common.BaseActivity;
import com.teltetec.activity.common.UpdateManager;
import com.teltetec.activity.dialog.ConfirmDialog;
import com.teltetec.net.AppInfoReporter;
import com.teltetec.sdk.common.Message;
import com.teltetec.util.App;
import com.teltetec.util.LogUtil;
import com.teltetec.widget.NavViewPager;

import java.util.ArrayList;

public class Nav extends BaseActivity {
    private String tag = "Nav";
    public Intent serviceIntent = null;
    private NavViewPager tabPager;
    private NavPagerAdapter pagerAdapter;
    /**
     * Created in onCreate in single mode, where the manager resumes only one embedded activity at
     * a time.
     */
    private LocalActivityManager localActivityManager = null;
    /**
     * Decor views of the embedded activities in the order message, service, me, so list index
     * equals the tab index used by TabClickListener and selectTab.
     */
    private ArrayList<View> pageViews = new ArrayList<>();
    private ImageView readSign;
    private LinearLayout tab1Layout;
    private LinearLayout tab3Layout;
    private LinearLayout tab4Layout;

    private ImageView tab1Icon;
    private ImageView tab3Icon;
    private ImageView tab4Icon;

    private TextView tab1Text;
    private TextView tab3Text;
    private TextView tab4Text;

    /**
     * Index of the highlighted tab. selectTab reads it to know which tab to gray out and then
     * overwrites it; it starts at 0 because the pager opens on the message page.
     */
    private int currentTab = 0;

    /**
     * Set only by TabClickListener. A flag that is already true means the same tab was clicked
     * last, so a repeat click reloads that page's content.
     */
    boolean messageTabActive = false;
    boolean serviceTabActive = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nav);
        App.getInstance().addActivity(this);
        AppInfoReporter.sendAppInfo(this, "login");
        // The second argument selects single mode.
        localActivityManager = new LocalActivityManager(this, true);
        // Passes the saved state to the embedded activities before any of them is started.
        localActivityManager.dispatchCreate(savedInstanceState);
        // Pages are not built here; onServiceReady builds them after the connection callback.
        bindBackService();
    }

    @Override
    protected void onResume() {
        super.onResume();
        localActivityManager.dispatchResume();
        try {
            Context context = pagerAdapter.getCurrentView().getContext();
            // Registration is made only while the message page is visible, and it is mirrored by
            // the unregister call in onPause.
            if (context instanceof NavMessage) {
                backService.registerActivity("NavMessage");
            }
        } catch (Exception e) {
            LogUtil.error(tag, "onResume " + e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Tells the embedded activities whether this pause is part of finishing.
        localActivityManager.dispatchPause(isFinishing());
        try {
            Context context = pagerAdapter.getCurrentView().getContext();
            if (context instanceof NavMessage) {
                backService.unregisterActivity("NavMessage");
            }
        } catch (Exception e) {
            LogUtil.error(tag, "onPause " + e);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A restart can follow a stop that came before the service connected, when the pager
        // does not exist yet; there is no page to update then.
        if (pagerAdapter == null) {
            return;
        }
        Context context = pagerAdapter.getCurrentView().getContext();
        if (context instanceof NavService) {
            NavService ns = (NavService) context;
            // listLayout may be null, so it is checked before being shown again.
            if(ns.listLayout != null) {
                ns.listLayout.setVisibility(View.VISIBLE);
            }
        } else if (context instanceof NavMessage) {
            NavMessage nm = (NavMessage) context;
            // The message page re-registers its receiver and refreshes, because its data may have
            // changed while the app was stopped.
            nm.registerRecvMessage();
            nm.refresh();
        }
    }

    /**
     * Kept as a field so that onDestroy can unbind the same connection.
     */
    public ServiceConnection serviceConnection;
    /**
     * Binds with BIND_AUTO_CREATE and also starts the service, so it stays started beyond the
     * binding; onDestroy both unbinds and stops it. Failures are only logged, and the pages are
     * then never built.
     */
    public void bindBackService() {
        try {
            serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder service) {
                    BackService.LocalBinder binder = (BackService.LocalBinder) service;
                    backService = binder.getService();
                    // This SDK thread is used later to build logout messages in onActivityResult.
                    sjtThread = backService.getSdkThread();

                    // Runs only after backService and sjtThread are set, because onServiceReady
                    // and the pages it starts use them.
                    onServiceReady();

                    LogUtil.debug(tag, "startService onServiceConnected ");
                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                    // Only logs; backService and sjtThread keep their old references.
                    LogUtil.debug(tag, "startService onServiceDisconnected ");
                }

            };

            serviceIntent = new Intent(this, BackService.class);
            bindService(serviceIntent,serviceConnection, Context.BIND_AUTO_CREATE);
            startService(serviceIntent);
        } catch (Exception e) {
            LogUtil.error(tag, "startService : " + e);
        }
    }

    /**
     * Order matters: initPager creates pagerAdapter, which every later handler reads, and
     * initTabViews must precede any selectTab call. An exception is printed and skips the
     * remaining steps, including the registration for the initially visible message page.
     */
    public void onServiceReady() {
        try {
            loadAll();
            initPager();
            initTabViews();
            UpdateManager updateManager = new UpdateManager(this);
            updateManager.checkVersion(this, 1);
            backService.registerActivity("NavMessage");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Request 1 carries results from the account-switch dialog (result 205) and from the message
     * page's dialogs. Request 2 carries the confirm dialogs with results 100 to 103. Dialogs that
     * NavMe starts through its parent deliver their results here. super is called even when
     * handling throws.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            Context context = pagerAdapter.getCurrentView().getContext();
            Message message;
            switch (requestCode) {
                case 1:
                    if (context instanceof NavMessage) {
                        NavMessage nm = (NavMessage) context;
                        // The message page receives every request-1 result, whatever the result
                        // code.
                        nm.handleDialogResult(requestCode, resultCode, data);
                    }
                    switch (resultCode) {
                        case 205:
                            if (context instanceof NavMe) {
                                NavMe nm = (NavMe) context;
                                // Sends a logout for the current session's id, group and user.
                                // logoutWithExtras then carries the dialog's data into the Login
                                // screen.
                                message = sjtThread.getLogout(session.optString("id"), session.optInt("group"), (byte) 1, session.optInt("user"));
                                sendMessage(message, null);
                                nm.logoutWithExtras(data);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                    switch (resultCode) {
                        // Result 100 is the me page's logout confirmation. NavMe.logout performs
                        // that logout.
                        case 100:
                            if (context instanceof NavMe) {
                                NavMe nm = (NavMe) context;
                                nm.logout();
                            }
                            break;
                        // Result 101 comes from the back-key confirm dialog in Nav or in NavMe. It
                        // drops the SDK thread, logs the service out and closes every activity
                        // without opening Login.
                        case 101:
                            sjtThread = null;
                            backService.logout();
                            App.getInstance().finishAll();
                            break;
                        // Removes the stored session before finishing everything, so the Login
                        // screen opened next starts without a session.
                        case 102:
                            preferences.remove("session");
                            App.getInstance().finishAll();
                            openActivity(Login.class);
                            break;
                        case 103:
                            if (context instanceof NavMe) {
                                NavMe nm = (NavMe) context;
                                // Result 103 comes from the clear-cache confirmation in NavMe.
                                nm.clearCache();
                            }
                            break;
                        default:
                            break;
                    }
                    break;
            }
        } catch (Exception e) {
            LogUtil.error(tag, "onActivityResult : " + e);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private View startTabActivity(String id, Intent intent) {
        // Starts the embedded activity under the given id and returns the decor view of its window
        // for use as a pager page.
        return localActivityManager.startActivity(id, intent).getDecorView();
    }

    private void initPager() {
        // The order of these ids and intents fixes the page indexes 0, 1 and 2.
        String[] pages = {"message", "service", "me"};
        pageViews.add(startTabActivity(pages[0], new Intent(this, NavMessage.class)));
        pageViews.add(startTabActivity(pages[1], new Intent(this, NavService.class)));
        pageViews.add(startTabActivity(pages[2], new Intent(this, NavMe.class)));

        pagerAdapter = new NavPagerAdapter(pageViews);

        tabPager = (NavViewPager) findViewById(R.id.mTabPager);
        tabPager.setAdapter(pagerAdapter);
        PageChangeListener listener = new PageChangeListener();
        tabPager.setOnPageChangeListener(listener);

        tabPager.setSlip(true);
    }

    /**
     * Three tab layouts, named 1, 3 and 4, map to pager indexes 0, 1 and 2. The index given to
     * each TabClickListener must match the page order in initPager.
     */
    private void initTabViews() {
        readSign = (ImageView) findViewById(R.id.readSign);
        tab1Layout = (LinearLayout) findViewById(R.id.mTab1);

        tab3Layout = (LinearLayout) findViewById(R.id.mTab3);
        tab4Layout = (LinearLayout) findViewById(R.id.mTab4);

        tab1Layout.setOnClickListener(new TabClickListener(0));
        tab3Layout.setOnClickListener(new TabClickListener(1));
        tab4Layout.setOnClickListener(new TabClickListener(2));

        tab1Icon = (ImageView) findViewById(R.id.mTab1_icon);

        tab3Icon = (ImageView) findViewById(R.id.mTab3_icon);
        tab4Icon = (ImageView) findViewById(R.id.mTab4_icon);

        tab1Text = (TextView) findViewById(R.id.mTab1_text);

        tab3Text = (TextView) findViewById(R.id.mTab3_text);
        tab4Text = (TextView) findViewById(R.id.mTab4_text);
    }

    /**
     * Jumps to the page without smooth scrolling and restyles the tabs. It then adjusts the
     * message registration and the repeat-click flags. For example, clicking tab 0 right after tab
     * 2 finds messageTabActive false and does not reload, while a second click on tab 0 reloads
     * the sessions.
     */
    public class TabClickListener implements View.OnClickListener {
        private int tabIndex = 0;

        public TabClickListener(int idx) {
            this.tabIndex = idx;
        }

        @Override
        public void onClick(View v) {
            try {
                tabPager.setCurrentItem(tabIndex, false);
                // When the jump changes the page, PageChangeListener may also call selectTab. The
                // second run finds currentTab equal to the index and grays nothing.
                selectTab(tabIndex);
                if (tabIndex == 0) {
                    backService.registerActivity("NavMessage");
                    if (messageTabActive) {
                        // The cast holds because the pager was just set to page 0, whose context
                        // is NavMessage.
                        NavMessage nMessage = (NavMessage) pagerAdapter.getCurrentView().getContext();
                        nMessage.registerRecvMessage();
                        nMessage.showMessageTab();
                        nMessage.loadSessions();
                    }
                    messageTabActive = true;
                    serviceTabActive = false;
                } else if (tabIndex == 1) {
                    backService.unregisterActivity("NavMessage");
                    if (serviceTabActive) {
                        // The cast holds because page 1 is NavService.
                        NavService nService = (NavService) pagerAdapter.getCurrentView().getContext();
                        nService.reloadServices();
                    }
                    messageTabActive = false;
                    serviceTabActive = true;
                } else if (tabIndex == 2) {
                    backService.unregisterActivity("NavMessage");
                    messageTabActive = false;
                    serviceTabActive = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Refreshes the unread marker first. It then highlights the new tab with its second drawable
     * and the blue color, and grays only the tab in currentTab. For example, with currentTab 2 and
     * idx 0, tab 1 is highlighted, tab 4 is grayed and currentTab becomes 0. An idx equal to
     * currentTab grays nothing, and an index outside 0 to 2 changes no icon but is still stored.
     * It throws if the tab views are not yet set up, so callers catch.
     */
    private void selectTab(int idx) throws Exception {
        updateUnreadSign();
        switch (idx) {
            case 0:
                tab1Icon.setImageDrawable(getResources().getDrawable(R.drawable.nav_tab1_icon1));
                tab1Text.setTextColor(Color.parseColor("#49ACF8"));

                if (currentTab == 1) {
                    tab3Icon.setImageDrawable(getResources().getDrawable(R.drawable.nav_tab3_icon));
                    tab3Text.setTextColor(Color.parseColor("#858585"));
                } else if (currentTab == 2) {
                    tab4Icon.setImageDrawable(getResources().getDrawable(R.drawable.nav_tab4_icon));
                    tab4Text.setTextColor(Color.parseColor("#858585"));
                }
                break;
            case 1:
                tab3Icon.setImageDrawable(getResources().getDrawable(R.drawable.nav_tab3_icon1));
                tab3Text.setTextColor(Color.parseColor("#49ACF8"));

                if (currentTab == 0) {
                    tab1Icon.setImageDrawable(getResources().getDrawable(R.drawable.nav_tab1_icon));
                    tab1Text.setTextColor(Color.parseColor("#858585"));
                } else if (currentTab == 2) {
                    tab4Icon.setImageDrawable(getResources().getDrawable(R.drawable.nav_tab4_icon));
                    tab4Text.setTextColor(Color.parseColor("#858585"));
                }
                break;
            case 2:
                tab4Icon.setImageDrawable(getResources().getDrawable(R.drawable.nav_tab4_icon1));
                tab4Text.setTextColor(Color.parseColor("#49ACF8"));

                if (currentTab == 0) {
                    tab1Icon.setImageDrawable(getResources().getDrawable(R.drawable.nav_tab1_icon));
                    tab1Text.setTextColor(Color.parseColor("#858585"));
                } else if (currentTab == 1) {
                    tab3Icon.setImageDrawable(getResources().getDrawable(R.drawable.nav_tab3_icon));
                    tab3Text.setTextColor(Color.parseColor("#858585"));
                }
                break;
            default:
                break;
        }
        currentTab = idx;
    }

    /**
     * Swiping restyles the tab bar only. It does not change the NavMessage registration or the
     * active flags, which only TabClickListener sets.
     */
    public class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageSelected(int idx) {
            try {
                selectTab(idx);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    public void updateUnreadSign() {
        try {
            // Counts unread chat sessions for the current session's group.
            int unread = chatSessionStore.countUnread(session.optInt("group"));
            // Both branches refresh the adapter and redraw the pager; they differ only in whether
            // the marker is shown.
            if (unread == 0) {
                readSign.setVisibility(View.GONE);
                pagerAdapter.notifyDataSetChanged();
                tabPager.invalidate();
            } else {
                readSign.setVisibility(View.VISIBLE);
                pagerAdapter.notifyDataSetChanged();
                tabPager.invalidate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res = false;
        // Back opens a confirm dialog with result code 101 under request 2, so confirming ends in
        // the 101 branch of onActivityResult. Repeated events, with a repeat count above 0, fall
        // through to super.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            Intent intent = new Intent(this, ConfirmDialog.class);
            Bundle bundle = new Bundle();
            bundle.putString("title", "商机通");
            bundle.putString("content", "确定要退出商机通平台吗？");
            bundle.putInt("resultCode", 101);
            intent.putExtras(bundle);
            startIntentForResult(intent, 2);
            res = true;
        } else if ((keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_HOME) && event.getRepeatCount() == 0) {
            // menu and home presses are swallowed
            res = true;
        } else {
            res = super.onKeyDown(keyCode, event);
        }
        return res;
    }

    @Override
    protected void onDestroy() {
        try {
            // Unbinds before stopping, since the service was both bound and started in
            // bindBackService. Errors are logged, and the embedded activities are still destroyed.
            unbindService(serviceConnection);
            stopService(serviceIntent);
        } catch (Exception e) {
            LogUtil.error(tag, "onDestroy " + e);
        }
        localActivityManager.dispatchDestroy(isFinishing());

        super.onDestroy();
    }
}
