/*
 * Shows a support agent's profile and opens a chat with them. initViews reads the group, user and
 * real name from the intent extras, shows the name at once and requests the agent's details with
 * those ids. The callback parses the reply body into serviceInfo and always posts the reply to the
 * handler. The handler fills the profile fields only when the result is 0 and parsing worked, and
 * shows a toast otherwise. Tapping the chat row starts Chat with the agent's name and user id.
 */
package com.teltetec.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.teltetec.activity.common.BaseActivity;
import com.teltetec.util.LogUtil;
import com.teltetec.sdk.api.Sjt;
import com.teltetec.sdk.common.payload.Msg;

import org.json.JSONObject;

public class ServiceDetail extends BaseActivity
{
    private String tag = "ServiceDetail";
    private final int loadWhat = 1;
    /**
     * Stays null when the reply body fails to parse, and the handler treats that as a failure.
     */
    private JSONObject serviceInfo = null;
    private String realName = null;
    private int groupId = 0;
    private int userId = 0;
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case loadWhat:
                    com.teltetec.sdk.common.Message msg = (com.teltetec.sdk.common.Message)message.obj;
                    if (msg.getResult() == 0 && serviceInfo != null) {
                        // Runs only on success with a parsed payload; otherwise the failure text
                        // below is shown.
                        ServiceDetail.this.showServiceDetail();
                    }
                    else {
                        // On failure the reply body is shown if there is a payload, otherwise a
                        // fixed failure text.
                        final Msg messageBean = (Msg)msg.getPayload();
                        ServiceDetail.this.showToast(messageBean == null ? "获取客服信息失败！" : messageBean.getBody());
                    }
                    break;                                                                                                                   
                default:
                    break;
            }
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.service_detail);
        try {
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void initViews() throws Exception {
        this.findViewById(R.id.chat_layout).setOnClickListener(new ChatClickListener());
        // Without extras no request is made, and a chat click then passes a null name and user 0.
        if (this.getIntent().getExtras() != null) {
            this.groupId = this.getIntent().getExtras().getInt("group", 0);
            this.userId = this.getIntent().getExtras().getInt("user", 0);
            this.realName = this.getIntent().getExtras().getString("realname");
            ((TextView)this.findViewById(R.id.service_realname)).setText(this.realName);
            final com.teltetec.sdk.common.Message message = sjtThread.getLoadServiceByUid(this.groupId, this.userId);
            this.sendMessage(message, new Sjt.OnRecvListening() {
                @Override
                public void onRecv(final com.teltetec.sdk.common.Message message) {
                    try {
                        ServiceDetail.this.serviceInfo = new JSONObject(((Msg) message.getPayload()).getBody());
                    }
                    catch (Exception e) {
                        LogUtil.error(ServiceDetail.this.tag, "recv message  error!" + e);
                    }
                    // Passes the reply as obj, because the handler needs its result code and
                    // payload.
                    ServiceDetail.this.handler.sendMessage(ServiceDetail.this.handler.obtainMessage(loadWhat, message));
                }
            });
        }
    }
    
    private void showServiceDetail() {
        ((TextView)this.findViewById(R.id.service_realname)).setText(this.serviceInfo.optString("realname", ""));
        ((TextView)this.findViewById(R.id.service_email)).setText(this.serviceInfo.optString("email", ""));
        final TextView phoneView = (TextView)this.findViewById(R.id.service_phone);
        if (this.serviceInfo.optString("phone", "").equals("")) {
            // The row takes no space when there is no phone number. The mobile
            // row below follows the same rule.
            phoneView.setVisibility(View.GONE);
        }
        else {
            phoneView.setText(this.serviceInfo.optString("phone", ""));
        }
        final TextView mobileView = (TextView)this.findViewById(R.id.service_mobile);
        if (this.serviceInfo.optString("mobile", "").equals("")) {
            mobileView.setVisibility(View.GONE);
        }
        else {
            mobileView.setText(this.serviceInfo.optString("mobile", ""));
        }
        ((TextView)this.findViewById(R.id.service_signature)).setText(this.serviceInfo.optString("remark", ""));
    }
    
    class ChatClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(final View v) {
            switch (v.getId()) {
                case R.id.chat_layout:
                    // The extras carry this screen's real name and agent id plus the fixed values
                    // type 1 and nonChatSession true.
                    final Intent intent = new Intent(ServiceDetail.this, Chat.class);
                    final Bundle bundle = new Bundle();
                    bundle.putString("name", ServiceDetail.this.realName);
                    bundle.putByte("type", (byte)1);
                    bundle.putInt("user", ServiceDetail.this.userId);
                    bundle.putBoolean("nonChatSession", true);
                    intent.putExtras(bundle);
                    ServiceDetail.this.startIntent(intent, true);
                    break;
            }
        }
    }
}
