/*
 * Fills the account screen from the saved user record's real name, mobile, email and remark, with
 * default text for missing fields.
 */
package com.teltetec.activity;

import android.os.Bundle;
import android.view.Menu;
import android.widget.TextView;

import com.teltetec.activity.common.BaseActivity;

public class MeAccount extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_account);
        try {
            // If user is null, the exception is printed and the views keep their layout text.
            showAccount();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showAccount() throws Exception {
        TextView uname = (TextView) findViewById(R.id.me_username);
        // Only realname defaults to empty; the other fields show the "未填写" placeholder.
        uname.setText(user.optString("realname", ""));

        TextView mobile = (TextView) findViewById(R.id.me_mobile);
        mobile.setText(user.optString("mobile", "未填写"));

        TextView email = (TextView) findViewById(R.id.me_email);
        email.setText(user.optString("email", "未填写"));

        TextView sign = (TextView) findViewById(R.id.me_signature);
        sign.setText(user.optString("remark", "未填写"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.nav_me_account, menu);
        return true;
    }
}
