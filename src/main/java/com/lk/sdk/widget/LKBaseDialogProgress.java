package com.lk.sdk.widget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Progress dialog (a spinner); cancelling it ends in the subclass's onCancel.
 */
public abstract class LKBaseDialogProgress extends ProgressDialog implements
		DialogInterface.OnCancelListener {

	public LKBaseDialogProgress(Context context) {
		super(context);
		if (context instanceof Activity) {
			setOwnerActivity((Activity) context);
		}
		setCancelable(true);
		setOnCancelListener(this);
	}
}
