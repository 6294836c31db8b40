/*
 * Sends broadcasts with a result flag and a message text under a given action, and only receivers
 * holding ConstantsBroadcats.PERMISSION get them. The IntentService side does nothing with the
 * intents it receives, and the constructor ignores its context.
 */
package com.lanvaren.manager;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BroadCastManager extends IntentService{
	
	static String SIGNATURE = "BroadCast_Service";
	static String LOG_OUTPUT = "sendBrodcast Message: ";
	public static String STANDARD_MESSAGE = "NO_MESSAGE";
	
	public static String NEW_PROFILE_DATA = "NEW_PROFILE_DATA";
	public static String RESULT = "RESULT";
	public static String MESSAGE = "OUTPUT";
	
	public BroadCastManager(Context context) {
		super("Server");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	}
	
	public static void sendBrodcast(Context context, String MsgText, boolean result, String Action){
		Log.d(SIGNATURE, LOG_OUTPUT + MsgText);
		final Intent i = new Intent();		
		i.setAction(Action);
		// A null text is replaced with STANDARD_MESSAGE, so the MESSAGE extra is always present
		// next to RESULT.
		if (MsgText == null){
			i.putExtra(RESULT, result);
			i.putExtra(MESSAGE, STANDARD_MESSAGE);
		}
		else {
			i.putExtra(RESULT, result);
			i.putExtra(MESSAGE, MsgText);
		}
		context.sendBroadcast(i, ConstantsBroadcats.PERMISSION);
		Log.d(SIGNATURE, LOG_OUTPUT + Action);
	}

}
