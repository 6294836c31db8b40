/*
 * Builds and holds either a yes/no AlertDialog or a spinner ProgressDialog from the text, icon,
 * button labels and listeners given to a constructor. Only the create methods set dialogYesNo,
 * dialogView or progressDialog. A create method must therefore run before the matching show, get,
 * listener or dismiss call. The constructor used decides which create methods have what they need;
 * only the one taking a LayoutInflater supports the edit variant.
 */
package com.lanvaren.auxiliary_components;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvaren.R;

public class LanvarenDialog {

	private Context context;

	private LayoutInflater layoutInflater;
	private String title;
	private String message;
	private int icon;
	private AlertDialog dialogYesNo;
	private ProgressDialog progressDialog;
	private DialogInterface.OnClickListener positiveListener;
	private DialogInterface.OnClickListener negativeListener;
	private String yesText;
	private String noText;

	private View dialogView;

	//CONSTRUCTORs
	public LanvarenDialog(Context context, String title, String message) {
		// Fills only context, title and message, which is all createProgressDialogRing reads.
		this.context  = context;
		this.title    = title;
		this.message  = message;		
	}
	
	public LanvarenDialog(Context context, String title, String message, int icon, String yesText, String noText, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {

		this.context          = context;
		this.title            = title;
		this.message          = message;
		this.icon             = icon;
		this.yesText          = yesText;
		this.noText           = noText;
		this.positiveListener = positiveListener;
		this.negativeListener = negativeListener;

	}


	public LanvarenDialog(Context context, String title, String message, int icon,  LayoutInflater layoutInflater, String yesText, String noText, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {

		this.context           = context;
		this.title			   = title;
		this.message		   = message;
		this.icon			   = icon;
		this.layoutInflater    = layoutInflater;
		this.yesText           = yesText;
		this.noText            = noText;
		this.positiveListener  = positiveListener;
		this.negativeListener  = negativeListener;

	}


	/**
	 * A NullPointerException while building is printed and swallowed, leaving dialogYesNo as it
	 * was.
	 */
	public void createAlertPosNeg() {
		
		try {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			
			builder.setTitle(title);
			builder.setMessage(message);
			builder.setIcon(icon);
			builder.setPositiveButton(yesText, positiveListener);
			builder.setNegativeButton(noText, negativeListener);

			dialogYesNo = builder.create();
			
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Needs the constructor with a LayoutInflater; without it inflate throws, the exception is
	 * caught, and neither dialogView nor dialogYesNo is set. The message is parsed as HTML, so
	 * font tags such as those built by Utils.elaborateRedText show as colored text.
	 */
	public void createAlertPosNegEdit() {
		
		try {	
			dialogView = layoutInflater.inflate(R.layout.dialog_view, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(context);

			builder.setTitle(title);
			builder.setIcon(icon);
			builder.setView(dialogView);
			builder.setPositiveButton(yesText, positiveListener);
			builder.setNegativeButton(noText, negativeListener);

			dialogYesNo = builder.create();
			
			// Setting the text after create still takes effect because the dialog shows this same
			// inflated view.
			TextView textView = (TextView) dialogView.findViewById(R.id.alert_text_view);
			textView.setText(Html.fromHtml(message), TextView.BufferType.SPANNABLE);
			
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

	}
	
	public void createAlertPosNegNotCancelable() {
		
		try {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			
			builder.setTitle(title);
			builder.setMessage(message);
			builder.setIcon(icon);
			// Back press and outside touches do not dismiss it; only the two buttons do.
			builder.setCancelable(false);
			builder.setPositiveButton(yesText, positiveListener);
			builder.setNegativeButton(noText, negativeListener);

			dialogYesNo = builder.create();
			
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

	}

	public void createProgressDialogRing() {

		// show displays the dialog at once, and it stays until dismissProgressDialog is called.
		progressDialog = ProgressDialog.show(context, title, message);
		progressDialog.setCancelable(false);
		
		// The thread only sleeps one second and touches no dialog.
		new Thread(new Runnable() {
			@Override
			public void run() {
				
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}).start();

	}

	/**
	 * Valid only after createAlertPosNegEdit, the one method that sets dialogView.
	 */
	public EditText getEditText() {
		return (EditText) dialogView.findViewById(R.id.alert_flirt_message);
	}

	public void showAlertPosNeg() {
		dialogYesNo.show();
	}

	public void dismissProgressDialog() {
		progressDialog.dismiss();
	}

	public AlertDialog getDialogYesNo() {
		return dialogYesNo;
	}

	/**
	 * Set this before showAlertPosNeg so the listener runs for that showing.
	 */
	public void setShowListener(DialogInterface.OnShowListener dialogInterface) {
		dialogYesNo.setOnShowListener(dialogInterface);
	}


}
