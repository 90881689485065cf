/*
 * Unlocks the app with a four-character PIN typed into a hidden master field, while four display
 * fields show one dot per typed character. Touching the layout or any dot field pops up the
 * keyboard for the master field. Each text change redraws the dots, and at four characters the
 * text is checked against the stored PIN. A match clears the lock status for this activity's name
 * and finishes with a fade. The first mismatch shows an error, vibrates and clears the entry, and
 * a second mismatch clears prefs and returns to LoginActivity.
 */
package com.gallara.rxlocal.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.gallara.rxlocal.BaseActivity;
import com.gallara.rxlocal.RxLocalPrefs;
import com.gallara.rxlocalmobile.R;
import com.gallara.util.RxLocalLogger;

public class PinLoginActivity extends BaseActivity implements View.OnTouchListener, TextWatcher {
	private EditText txtMaster, editPinChar1, editPinChar2, editPinChar3, editPinChar4;
	private LinearLayout layout;
	private InputMethodManager imm;
	private RxLocalPrefs prefs;
	/**
	 * Counts wrong PINs for this instance only. It starts at 0, so the first miss raises it to 1
	 * and the second miss, seeing 1, forces logout.
	 */
	private int tryCount = 0;
	
	public PinLoginActivity(){
		TAG = "PinLoginActivity";
	}
	
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		prefs = RxLocalPrefs.getSharedPrefs(this);

		setContentView(R.layout.activity_pin_login);

		getSupportActionBar().hide();
			
		//Keep the soft keyboard visible
		this.imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Keeps the keyboard shown whenever the window has focus, because the hidden master field
		// is the only real input.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        
        //Load xml elements
        layout = (LinearLayout) findViewById(R.id.pin_login_layout);
        txtMaster = (EditText) findViewById(R.id.txtMaster);
        
        editPinChar1 = (EditText) findViewById(R.id.editPinChar1);
        editPinChar1.setOnTouchListener(this);
        
        editPinChar2 = (EditText) findViewById(R.id.editPinChar2);
        editPinChar2.setOnTouchListener(this);
        
        editPinChar3 = (EditText) findViewById(R.id.editPinChar3);
        editPinChar3.setOnTouchListener(this);
        
        editPinChar4 = (EditText) findViewById(R.id.editPinChar4);
        editPinChar4.setOnTouchListener(this);
        
        txtMaster.addTextChangedListener(this);
        // The layout and all four dot fields share this listener, so a tap anywhere reopens the
        // keyboard.
        layout.setOnTouchListener(this);

	}
	
	@Override public boolean onTouch(View v, MotionEvent event) {
    	//Show the IME keyboard
    	showImeKeyboard();
    	// Returning false leaves the touch to the view's normal handling.
    	return false;
	}

    private void showImeKeyboard() {
    	// Targets txtMaster, so keys typed after any touch go to the master field, not to the dot
    	// fields.
    	this.imm.showSoftInput(txtMaster, InputMethodManager.SHOW_IMPLICIT);
    }
    
    private void hideImeKeyboard() {
    	// HIDE_IMPLICIT_ONLY hides the keyboard only if it was shown implicitly, as SHOW_IMPLICIT
    	// above does.
    	this.imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }
    
    private void processPin( String pin){
    	if (prefs.isPinValid(pin)){
    		// The lock is cleared under this activity's own name, from getActivityName.
    		prefs.setLockStatus(false, getActivityName(this));
    		finish();
    		overridePendingTransition(0,android.R.anim.fade_out);
    		hideImeKeyboard();
    		RxLocalLogger.log("PIN login successful.");
    	}
    	else{
    		if(tryCount==1) {
    			RxLocalLogger.log("Failed PIN login and logout was forced");
    			logOut();
    		}
    		else {
    			RxLocalLogger.log("PIN was incorrect.");
    			toastError(R.string.pin_incorrect_error,Toast.LENGTH_SHORT,Gravity.TOP);
    			tryCount++;
    			Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
    			//Vibrate for 300 milliseconds
    			v.vibrate(300);
    			// Clearing the master field fires onTextChanged, which blanks all four dots and
    			// brings the length back to 0.
    			txtMaster.setText("");
    		}
    	}
    }
    
    private void logOut() {
    	Toast.makeText(this, "FAIL. Logging out.", Toast.LENGTH_LONG).show();
		// Stored prefs are cleared before returning to LoginActivity; CLEAR_TOP drops any screens
		// above an existing LoginActivity in the task.
		prefs.clear();
		
		Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
    }
    
    @Override public void onBackPressed(){
    	//Don't go anywhere if this is pressed.
	}
    /**
     * Only a length of exactly four triggers a check, so typing one character at a time checks the
     * PIN once, on the fourth.
     */
    @Override
    public void afterTextChanged(Editable s) {
    	
        //Check to see if we want to process the PIN yet.
        if ( s.length() == 4 ) {
            //If the PIN is four characters long
        	processPin(s.toString());
        }
    }

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
        //Now, let's display the appropriate number of dots
        String pin = txtMaster.getText().toString();
        // Only the count matters: for "12" the length is 2, so fields one and two get a dot and
        // fields three and four are blanked.
        char[] characters = pin.toCharArray();
        
        editPinChar1.setText( characters.length > 0 ? "\u25CF" : "" );
        editPinChar2.setText( characters.length > 1 ? "\u25CF" : "" );
        editPinChar3.setText( characters.length > 2 ? "\u25CF" : "" );
        editPinChar4.setText( characters.length > 3 ? "\u25CF" : "" );
		
	}

}
