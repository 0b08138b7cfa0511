/*
 * Runs the splash screen: a fade animation plays on the logo, and the end of the animation decides
 * where the app goes next. With no network or no stored user it opens Login. Otherwise autoLogin
 * sends a login request through a dedicated SjtThread, which is built in onCreate and closed in
 * onDestroy. On success the reply is saved as "session" and "user" preference entries, then
 * loginHandler picks Nav or Login on the main thread. A failure to build or send the request opens
 * Login directly.
 */
package com.teltetec.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.teltetec.activity.common.BaseActivity;
import com.teltetec.sdk.api.Sjt;
import com.teltetec.sdk.api.SjtThread;
import com.teltetec.sdk.common.payload.Msg;
import com.teltetec.util.App;
import com.teltetec.util.LogUtil;
import com.teltetec.util.NetworkUtil;

import org.json.JSONObject;

public class Welcome extends BaseActivity implements Animation.AnimationListener {
	
	private ImageView logoView = null;
	private Animation fadeAnimation = null;
	private SjtThread loginThread = null;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome);
        App.getInstance().addActivity(this);
        this.logoView = (ImageView)this.findViewById(R.id.imageView1);
        // Fill-after keeps the logo at the animation's final frame. The listener set below is what
        // calls onAnimationEnd, so without it the screen would never move on.
        this.fadeAnimation = AnimationUtils.loadAnimation(this, R.anim.welcome_alpha);
        this.fadeAnimation.setFillEnabled(true);
        this.fadeAnimation.setFillAfter(true);
        this.logoView.setAnimation(this.fadeAnimation);
        this.fadeAnimation.setAnimationListener(this);
        // Created once per activity instance. If construction throws, loginThread stays null, and
        // autoLogin's call on it fails into its catch, which opens Login.
        try{
        	if(loginThread == null)
        		loginThread = new SjtThread("sjt20150706"); 
   	  }catch(Exception e){
   		  e.printStackTrace();
   	  }
    }

    @Override
    protected void onDestroy() {
    	// Closes the login thread when the splash is destroyed, whether or not a reply has
    	// arrived.
    	try{
			if(loginThread != null){
				loginThread.close();
				loginThread = null;
			}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	super.onDestroy();
    }
    
    @Override
    public void onAnimationStart(Animation animation) {
    	// Only warns here; the redirect happens in onAnimationEnd, which checks the network again.
    	if(NetworkUtil.isNetworkAvailable(this) == false)
    		Toast.makeText(getApplicationContext(), "当前网络不可用，请检查网络设置。", Toast.LENGTH_SHORT).show();
    }
    
    @Override
    public void onAnimationEnd(Animation animation) {
    	// With no network, Login opens even when a user is stored.
    	if(NetworkUtil.isNetworkAvailable(this) == false)
    		this.openActivity(Login.class, true);
    	else if(this.user == null)
    		this.openActivity(Login.class, true);
    	else
    		autoLogin();
    }

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
	
	@Override
	public void autoLogin(){
		try{
			com.teltetec.sdk.common.Message msg = loginThread.getLogin(user.optString("username"), user.optString("password"), (byte)2);
    		sendMessageVia(loginThread, msg, new Sjt.OnRecvListening(){
    			@Override
    			public void onRecv(com.teltetec.sdk.common.Message result) {
    				try{
    					if(result.getResult() == 0){
    						Msg msg = (Msg)result.getPayload();
    						JSONObject res = null;
    						try{
    							// A body that is not JSON yields an empty object, so realname
    							// falls back to the username and then to blank.
    							res = new JSONObject(msg.getBody());
    						}catch(Exception e){
    							res = new JSONObject();
    						}
    						JSONObject session = new JSONObject();
    						session.putOpt("id", result.getSession());
    						// expire holds the time of this login in milliseconds, not a later
    						// deadline.
    						session.putOpt("expire", System.currentTimeMillis());
    						session.putOpt("group", msg.getGroup());
    						session.putOpt("type", msg.getFromType());
    						session.putOpt("user", msg.getFromMember());
    						session.putOpt("realname", res.optString("realname",res.optString("username", "")));
    						preferences.putString("session", session.toString());
    						// The stored user keeps the reply's fields plus the credentials, the
    						// group and the member id.
    						res.put("username", user.optString("username"));
    						String password = user.optString("password");
    						res.put("password", password);
    						res.put("group", msg.getGroup());
    						res.put("user", msg.getFromMember());
    						preferences.putString("user", res.toString());
    					}
    				}catch(Exception e){
    					LogUtil.error("welcome", "autoLogin result " + e);
    				}
    				// Posted whatever the result, even when the bookkeeping above threw, so
    				// loginHandler gets every reply that reaches this callback.
    				loginHandler.sendMessage(loginHandler.obtainMessage(1, result));
    			}
    		});
		}catch(Exception e){
			LogUtil.error("Welcome", "autoLogin " + e);
			this.openActivity(Login.class, true);
		}
	}

	public Handler loginHandler = new Handler(){
		public void handleMessage(Message msg) {
			com.teltetec.sdk.common.Message result = (com.teltetec.sdk.common.Message)msg.obj;
			// A zero result opens Nav; any other opens Login.
			if(result.getResult() == 0){
				openActivity(Nav.class , true);
			}else{
				openActivity(Login.class, true);
			}
		}
	};
}
