/*
 * Shows and toggles two stored notification switches, "isSound" and "isShake". initChecks first
 * paints each check image from preferences, then binds one click listener per row in checkIds.
 * Each click flips the stored flag and repaints the matching image, where icon_xz marks on and
 * icon_wxz marks off.
 */
package com.teltetec.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;

import com.teltetec.activity.common.BaseActivity;
import com.teltetec.util.LogUtil;

public class MeMessage extends BaseActivity {
    /**
     * These are the clickable row ids the listener switches on; the check images have their own
     * ids.
     */
    private int[] checkIds = {R.id.me_msg_sound, R.id.me_msg_shake};
    private String TAG = "MeMessage";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.me_message);
        } catch (Exception e) {
            LogUtil.error(TAG, "onCreate setContentView " + e);
        }
        initChecks();
    }

    public void initChecks() {
        boolean isSound = preferences.getBoolean("isSound");
        boolean isShake = preferences.getBoolean("isShake");

        ImageView sound_img = (ImageView) findViewById(R.id.me_msg_sound_check);
        ImageView shake_img = (ImageView) findViewById(R.id.me_msg_shake_check);
        if (isSound) {
            sound_img.setImageResource(R.drawable.icon_xz);
        } else {
            sound_img.setImageResource(R.drawable.icon_wxz);
        }
        if (isShake) {
            shake_img.setImageResource(R.drawable.icon_xz);
        } else {
            shake_img.setImageResource(R.drawable.icon_wxz);
        }
        // Listeners are bound only after both images are painted from the stored flags.
        bindClickListeners();
    }

    private void bindClickListeners() {
        for (int id : checkIds) {
            findViewById(id).setOnClickListener(new MeMessageClickListener());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.nav_me_message, menu);
        return true;
    }

    /**
     * true shows icon_wxz, the reverse of initChecks's sense, so callers pass the flag's value
     * from before the flip.
     */
    private void setCheckImage(int id, boolean isCheck) {
        ImageView check = (ImageView) findViewById(id);
        if (isCheck) {
            check.setImageResource(R.drawable.icon_wxz);
        } else {
            check.setImageResource(R.drawable.icon_xz);
        }
    }

    class MeMessageClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            boolean res;
            switch (v.getId()) {
                case R.id.me_msg_sound:
                    // Example: with isSound true, the click stores false and setCheckImage(true)
                    // shows icon_wxz, matching what initChecks shows for false.
                    res = preferences.getBoolean("isSound");
                    if (res) {
                        preferences.putBoolean("isSound", false);
                    } else {
                        preferences.putBoolean("isSound", true);
                    }
                    setCheckImage(R.id.me_msg_sound_check, res);
                    break;

                case R.id.me_msg_shake:
                    // The same flip-and-repaint as for sound, using the isShake preference and its
                    // own check image.
                    res = preferences.getBoolean("isShake");
                    if (res) {
                        preferences.putBoolean("isShake", false);
                    } else {
                        preferences.putBoolean("isShake", true);
                    }
                    setCheckImage(R.id.me_msg_shake_check, res);
                    break;
            }
        }
    }
}
