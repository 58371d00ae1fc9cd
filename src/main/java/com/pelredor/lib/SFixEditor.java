package com.pelredor.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

/**
 * The input dialog's text field. The Enter key ends the input like the Done action.
 */
public class SFixEditor extends EditText {

	public SFixEditor(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void bind(final SVKeyboard keyboard) {
		setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					if (event.getAction() == KeyEvent.ACTION_UP) {
						keyboard.triggerDone();
					}
					return true;
				}
				return false;
			}
		});
	}
}
