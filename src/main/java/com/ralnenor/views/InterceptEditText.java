/*
 * Edit field whose touch handling is replaced: every touch event is consumed, and lifting the
 * finger fires a click that the listener installed at construction handles.
 */
package com.ralnenor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import unnamed.InterceptClickListener;

public class InterceptEditText
	extends EditText {

	private final static String TAG = InterceptEditText.class.getSimpleName();

	public InterceptEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public InterceptEditText(Context context) {
		super(context);
		init();
	}

	private void init() {
		if (!isInEditMode()) {
			setOnClickListener(new InterceptClickListener(this));
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {
		// Super is never called and the method returns true whatever the action, so the field's
		// own touch handling is always skipped; only ACTION_UP causes performClick.
		switch (motionEvent.getAction()) {
			case MotionEvent.ACTION_UP:
				performClick();
				return true;
		}

		return true;
	}

}
