/*
 * Dialpad activity that builds a typed number and, when on Wi-Fi, checks the caller's remaining
 * free call time on the server before launching SipCall. Keypad taps play a DTMF tone and insert
 * the key at the cursor, while the delete button and focus changes keep the delete button and
 * cursor visibility in step with the field. Pressing call validates the number, stores it in
 * targetNumber, resolves the local phone and sends an async query. That query's result is posted
 * to handler, which opens SipCall only when the returned seconds are positive.
 */
package com.teltetec.activity.sipcall;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltetec.adapter.KeypadAdapter;
import com.teltetec.activity.R;
import com.teltetec.net.StringListener;
import com.teltetec.storage.PrefsStore;
import com.teltetec.util.NetworkUtil;
import com.teltetec.util.RegexUtil;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Dial extends SipBaseActivity {
	private GridView    keypad;
	private EditText inputField;
	private TextView    callButton;
	private TextView    deleteButton;
	private LinearLayout container;
	private LinearLayout headerLayout;
	
	/**
	 * Parsed from the stored user JSON in onCreate; it stays null if that fails, and getLocalPhone
	 * falls back to its mobile field.
	 */
	public  JSONObject  userInfo;
	public  PrefsStore  storage;
	/**
	 * Number passed to SipCall as to_no; call() sets it once the number is validated.
	 */
	private String      targetNumber;
	
	/**
	 * Maps each keypad position to its key text and is filled from keys in onCreate; for example,
	 * position 9 gives "*".
	 */
	private final Map<Integer, String> keyMap    = new ConcurrentHashMap<Integer, String>();
	private final String[] keys                  = {"1","2","3","4","5","6","7","8","9","*","0","#"};
	/**
	 * Parallel to keys by position and holds ToneGenerator DTMF constants: 1 to 9 for the digits,
	 * 10 for star, 0 for zero and 11 for pound.
	 */
	private final int[]    toneCodes             = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10,0,11};
	private           String         initialPhone   = "";//初始化拨打号码
	private final int             toneDuration  = 120;//120毫秒
	private final int             defaultFlag   = 1;
	private ToneGenerator toneGenerator;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dial);

		if (null == storage) {
		    storage = new PrefsStore(this);
		}

        // If the stored user string is missing or is not valid JSON, userInfo stays null and the
        // error is only printed.
        try {
            userInfo = new JSONObject(storage.getString("user"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        
		// Must run before bindListeners, since keypad taps read keyMap by position.
		for (int i = 0; i < keys.length; i++) {
			keyMap.put(i, keys[i]);
		}
		
		// setupViews finds inputField and the other views that disableSoftInput and bindListeners
		// use, so this order matters.
		setupViews();
		disableSoftInput();
		bindListeners();
	}

	
	/**
	 * Created when the activity is constructed, so it handles messages on that thread, which lets
	 * the async query result update the UI.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			String response;
			
			switch (message.what) {
			case 0x1:
				response = message.obj.toString();
			    try {
			        JSONObject json = new JSONObject(response);
			        // getInt throws if seconds is missing or not a number; the JSONException is
			        // only printed and no call starts.
			        int seconds = json.getInt("seconds");
			        if (seconds <= 0) {
			            Toast.makeText(Dial.this,"你的免费通话时间已用完", Toast.LENGTH_SHORT).show();
			        } else {
	                    Intent intent = new Intent(Dial.this,SipCall.class);
	                    intent.putExtra("to_no", targetNumber);
	                    intent.putExtra("isEndCall",0);
	                    startActivity(intent);
			        }
			    } catch (JSONException e) {
			        e.printStackTrace();
			    }
			    
				break;
			default:
				break;
			}
		}
	};
	
	
	public void setupViews() {
		Intent intent = getIntent();
		// Expects the launching intent to carry extras; a phone extra pre-fills the field and
		// shows the delete button.
		Bundle bundle = intent.getExtras();
		
		if(bundle.containsKey("phone"))
			initialPhone = bundle.getString("phone");
		
		keypad       = (GridView) findViewById(R.id.gridView1);
		inputField   = (EditText) findViewById(R.id.editText1);
		callButton   = (TextView) findViewById(R.id.textView2);
		deleteButton = (TextView) findViewById(R.id.textView3);
		headerLayout = (LinearLayout)findViewById(R.id.line);

		headerLayout.setBackgroundColor(Color.parseColor("#49acf8"));
		inputField.setText(initialPhone);
		inputField.setCursorVisible(true);
		
		if("".equals(initialPhone))
		    deleteButton.setVisibility(View.GONE);
	    else
		    deleteButton.setVisibility(View.VISIBLE);
		
		KeypadAdapter adapter = new KeypadAdapter(this, keys);
		keypad.setAdapter(adapter);
		
		adjustLayout();
		initTone();
	}

	private void adjustLayout(){
	    container = (LinearLayout)findViewById(R.id.linearLayout1);
        WindowManager wm = this.getWindowManager();
        int width  = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();
      
        // The keypad area gets the full display width and 5/9 of the display height. Multiplying
        // first keeps integer division from giving 0; for example, a display 1920 px tall gives
        // 1920*5/9 = 1066.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width,height * 5/9);
        container.setLayoutParams(params);
	}
	
	private void initTone(){
		try {		    
			// Volume 80 on the DTMF stream; if construction fails, toneGenerator stays null and
			// playTone only logs errors.
			toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 80);
			// The hardware volume keys then adjust the DTMF stream while this activity is shown.
			this.setVolumeControlStream(AudioManager.STREAM_DTMF);
		} catch (Exception e) {
			Log.e("Dial", "initTone : " + e);
		}
	}
	
	@Override
	protected void onDestroy() {
		// Releases the tone generator's resources; the null check covers a failed initTone.
		if (toneGenerator != null) {
			toneGenerator.release();
		}
		super.onDestroy();
	}

	private void playTone(int tone) {
	    
		try {
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			
			int ringerMode = audioManager.getRingerMode();
			// Tones play only in normal ringer mode; silent and vibrate modes stay quiet.
			if((ringerMode != AudioManager.RINGER_MODE_SILENT) && (ringerMode != AudioManager.RINGER_MODE_VIBRATE)) {		
				toneGenerator.startTone(tone, toneDuration);
			}
		} catch (Exception e) {
			Log.e("Dial", "playTone : " + e);
		}
	}

	private void bindListeners() {
		keypad.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// position indexes both toneCodes and keyMap, so keys, toneCodes and keyMap must
				// stay in the same order.
				playTone(toneCodes[position]);
				deleteButton.setVisibility(View.VISIBLE);
				inputField.setCursorVisible(true);
				int idx = inputField.getSelectionStart();
				Editable editable = inputField.getEditableText();
				// Appends when there is no cursor or the cursor is at the end, and otherwise
				// inserts at the cursor; for example, "123" with the cursor after "1" and key 9
				// gives "1923".
				if (idx < 0 || idx >= editable.length()) {
					editable.append(keyMap.get(position));
				} else {
					editable.insert(idx, keyMap.get(position));
				}
			}
		});
		
		callButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String number = inputField.getText().toString().trim();
	
				// Off Wi-Fi the tap does nothing and shows no message.
				if(NetworkUtil.isWifi(Dial.this)) {
					call(number);
				}
			}
		});

		deleteButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Editable editable = inputField.getEditableText();
				editable.clear();
				deleteButton.setVisibility(View.GONE);
				inputField.setCursorVisible(false);
				return false;
			}
		});
		
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Editable editable = inputField.getEditableText();
				// Removes the one character before the cursor; with the cursor at 0, st is -1 and
				// nothing changes. Once only whitespace is left, the delete button and the cursor
				// are hidden.
				int st = inputField.getSelectionStart()-1;
				int en = inputField.getSelectionStart();
				if(st >= 0) {
					editable.delete(st,en);
					if(inputField.getText().toString().trim().length() == 0) {
						deleteButton.setVisibility(View.GONE);
						inputField.setCursorVisible(false);
					}
				}
			}
		});
		
		inputField.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteButton.setVisibility(View.VISIBLE);
				inputField.setCursorVisible(true);
			}
		});
		
		inputField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					deleteButton.setVisibility(View.VISIBLE);
					inputField.setCursorVisible(true);				
				} else {
					inputField.setCursorVisible(false);
					deleteButton.setVisibility(View.GONE);
				}
			}
		});
	}
	
	private void disableSoftInput(){
        inputField = (EditText) findViewById(R.id.editText1);
        
		// On API level 10 and below, TYPE_NULL keeps the keyboard from opening; newer levels hide
		// it for the window and turn off show-on-focus by reflection.
		if (Build.VERSION.SDK_INT <= 10) {
			inputField.setInputType(InputType.TYPE_NULL);
		} else {
			this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			// The two method names are tried in separate try blocks so that a missing one does not
			// stop the other; failures are only printed.
			try {
				Class<EditText> cls = EditText.class;
				Method setSoftInputShownOnFocus;
				setSoftInputShownOnFocus = cls.getMethod("setSoftInputShownOnFocus", boolean.class);
				setSoftInputShownOnFocus.setAccessible(true);
				setSoftInputShownOnFocus.invoke(inputField, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			try {
				Class<EditText> cls = EditText.class;
				Method setShowSoftInputOnFocus;
				setShowSoftInputOnFocus = cls.getMethod("setShowSoftInputOnFocus", boolean.class);
				setShowSoftInputOnFocus.setAccessible(true);
				setShowSoftInputOnFocus.invoke(inputField, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * targetNumber is stored once the number passes validation, and the handler later dials
	 * whatever was stored last.
	 */
	public void call(String called) {
		// Invalid numbers are rejected with a toast before anything is stored or sent.
		if (!(RegexUtil.hasPhoneNumber(called))) {
			Toast.makeText(Dial.this, "请输入正确的电话号码！", Toast.LENGTH_SHORT).show();
			return;
		}
	    this.targetNumber = called;
		
		//先处理余额，成功了再进行呼叫
		String caller = getLocalPhone(getApplicationContext());
		// Without a local number, the free time query is never sent.
		if(null == caller) {
			Toast.makeText(Dial.this, "获取本机号码失败！", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// The raw result is passed to handler as what 0x1, and handler parses it and decides
		// whether to start the call.
		requestAsync(serverProvider.buildFreeSecondsQuery(caller),new StringListener() {
            @Override
            public void onResult(String result) {
                handler.sendMessage(handler.obtainMessage(0x1,result));
            }
        });
		
	}
	
	/**
	 * 获取本地电话号码,如果拿不到就从缓存中获取
	 */
	public String getLocalPhone(Context activity) {
		String phone = null;
		try {
			TelephonyManager mTelephonyMgr;
				mTelephonyMgr = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
				// getLine1Number may give null or an empty string; a +86 prefix is cut off, so
				// "+86123" becomes "123".
				phone         = mTelephonyMgr.getLine1Number();
				
				if(phone != null && phone.startsWith("+86"))
					phone = phone.substring(phone.indexOf("+86")+3,phone.length());
			
			// The fallback order is the device number, then the stored sphone, then the mobile
			// field of userInfo.
			if(null == phone || "".equals(phone)) {
				phone = storage.getString("sphone");
				if(null == phone || "".equals(phone)){
				    phone = userInfo.optString("mobile");
				}
			}
		} catch (Exception e) {
			// Any exception, including one from a null userInfo, makes the result null, which
			// call() reports with a toast.
			phone = null;
		}
		
		return phone;
	}
}
