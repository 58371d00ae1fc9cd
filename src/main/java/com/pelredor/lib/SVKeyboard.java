/*
 * Dialog that edits text for the game through static fields. The caller sets curVKString and
 * curVKMask, and the dialog shows that text in an SFixEditor and opens the soft keyboard. On Done
 * or the button it writes the edited text back to curVKString and calls SUtility.triggerInput. The
 * mask is read again each time the dialog starts.
 */
package com.pelredor.lib;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.lk.szrus.R;

class SVKeyboard extends Dialog {
	SFixEditor inputCtrl;
	public static String curVKString = "";
	public static int curVKCursor = 0;
	public static int curVKMask = 0;

	public SVKeyboard(Activity av) {
		super(av, R.style.Translucent_NoTitle_NORMAL);
		this.setOwnerActivity(av);
	}

	/**
	 * Only the Done action is consumed; other editor actions fall through to default handling.
	 */
	TextView.OnEditorActionListener editHandler = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				triggerDone();
				return true;
			}
			return false;
		}
	};

	public void triggerDone() {
		try {
			// Copies the text into the static field before SUtility.triggerInput, so the game
			// reads the final value; the dialog is not dismissed here.
			curVKString = inputCtrl.getText().toString();
			SUtility.triggerInput();
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
	}

	protected void onStart() {
		super.onStart();

		inputCtrl.setText(curVKString);

		// Open the virtual keyboard after a short delay
		final Handler h = new Handler();
		// Runs 200 ms after start, once the dialog is showing, to focus the field and open the
		// keyboard.
		h.postDelayed(new Runnable() {
			public void run() {
				try {
					inputCtrl.requestFocus();
					InputMethodManager imm = (InputMethodManager) inputCtrl
							.getContext().getSystemService(
									Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(inputCtrl, 0);
					inputCtrl.setCursorVisible(true);
					int inputtype = InputType.TYPE_CLASS_TEXT;
					// Mask bit 2 switches to numeric input and bit 4 adds the password variation
					// of the current class; for example, mask 6 gives a number password field.
					if ((2 & SVKeyboard.curVKMask) != 0) {
						inputtype = InputType.TYPE_CLASS_NUMBER;
					}
					if ((1 & SVKeyboard.curVKMask) != 0) {
					}
					if ((4 & SVKeyboard.curVKMask) != 0) {
						inputtype = inputtype | (inputtype == InputType.TYPE_CLASS_NUMBER
								? InputType.TYPE_NUMBER_VARIATION_PASSWORD
								: InputType.TYPE_TEXT_VARIATION_PASSWORD);
					}

					inputCtrl.setInputType(inputtype);
					getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

					inputCtrl
							.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);// 不使用全屏输入界面

					// Puts the cursor at the end of the preset text.
					inputCtrl.setSelection(curVKString.length());
				} catch (Exception e) {
					e.printStackTrace();
				} catch (Error e) {
					e.printStackTrace();
				}
			}
		}, 200);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.vkeyboard);
			inputCtrl = (SFixEditor) this.findViewById(R.id.editText);

			inputCtrl.setOnEditorActionListener(editHandler);

			inputCtrl.bind(this);
			this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

			Button button = (Button) this.findViewById(R.id.button);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					triggerDone();
				}
			});
			// Hides the keyboard on every dismissal, whether through the button, Done or back.
			this.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					InputMethodManager imm = (InputMethodManager) inputCtrl
							.getContext().getSystemService(
									Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(inputCtrl.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
			});

		}
		catch (Exception e) {
		} catch (Error e) {
			e.printStackTrace();
		}
	}
}
