/*
 * Requests the about-us text from the server when the activity is created and shows its "content"
 * field. The reply callback only posts the message to aboutUsHandler. On the handler's thread,
 * that handler either fills the introduce view or toasts the error body, using a generic message
 * when the payload is missing.
 */
package com.teltetec.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.widget.TextView;

import com.teltetec.activity.common.BaseActivity;
import com.teltetec.sdk.api.Sjt;
import com.teltetec.sdk.common.payload.Msg;
import com.teltetec.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class MeAboutUs extends BaseActivity {
    private String TAG = "MeAboutUs";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_aboutus);
        try {
            // Errors building or sending the request are printed, and the layout's own text stays
            // on screen.
            loadAboutUs();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadAboutUs() throws Exception {
        com.teltetec.sdk.common.Message message = sjtThread.getAboutus();
        sendMessage(message, new Sjt.OnRecvListening() {
            @Override
            public void onRecv(com.teltetec.sdk.common.Message result) {
                // The callback does no UI work itself; it defers it to the handler's thread.
                aboutUsHandler.sendMessage(aboutUsHandler.obtainMessage(aboutUsMsgWhat, result));
            }
        });
    }

    /**
     * Constant so that it can be used as the case label below.
     */
    private final int aboutUsMsgWhat = 1;
    Handler aboutUsHandler = new Handler() {
        @Override
        public void handleMessage(Message msgG) {
            switch (msgG.what) {
                case aboutUsMsgWhat:
                    com.teltetec.sdk.common.Message result = (com.teltetec.sdk.common.Message) msgG.obj;
                    if (result.getResult() == 0) {
                        showAboutUs(result);
                    } else {
                        Msg msg = (Msg) result.getPayload();
                        // A missing payload falls back to a generic failure toast.
                        showToast(msg == null ? "获取数据失败！" : msg.getBody());
                    }
                    break;
            }
        }
    };

    private void showAboutUs(com.teltetec.sdk.common.Message result) {
        Msg msg = (Msg) result.getPayload();
        if (msg != null) {
            JSONObject json = null;
            try {
                json = new JSONObject(msg.getBody());
            } catch (JSONException e) {
                // On a parse failure, json stays null and the view is left unchanged.
                LogUtil.error(TAG, "get body error!" + e);
            }
            if (json != null) {
                TextView introduce = (TextView) findViewById(R.id.me_aboutus_introduce);
                // A body without "content" shows the default text instead.
                introduce.setText(json.optString("content", "畅谈通畅谈通"));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.nav_me_aboutus, menu);
        return true;
    }
}
