/*
 * Free-text entry field that, once created, has its editing behaviour handled by separate helper
 * objects: a text watcher, a focus listener and an editor-action listener, all given this view.
 * Keyboard input passes through a wrapping input connection. The card entry listener is supplied
 * later by the owning form and can be read back through the static getter.
 */
package com.ralnenor.views;

import android.content.Context;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.TextView;

import unnamed.CardEntryListener;
import unnamed.ZipCodeEditorActionListener;
import unnamed.ZipCodeFocusListener;
import unnamed.ZipCodeInputConnection;
import unnamed.ZipCodeTextWatcher;

public class ZipCodeEditText
	extends EditText {

	/**
	 * Stays null until setCardEntryListener is called, so any code reading it through the getter
	 * must allow for null.
	 */
	private CardEntryListener cardEntryListener;

	/**
	 * The three helpers are built as field initializers, so they already exist when init()
	 * attaches them in either constructor.
	 */
	private TextView.OnEditorActionListener editorActionListener = new ZipCodeEditorActionListener(this);

	private View.OnFocusChangeListener focusChangeListener = new ZipCodeFocusListener(this);

	private TextWatcher textWatcher = new ZipCodeTextWatcher(this);

	public ZipCodeEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ZipCodeEditText(Context context) {
		super(context);
		init();
	}

	private void init() {
		// The later setInputType call keeps this text class and turns suggestions off.
		setRawInputType(InputType.TYPE_CLASS_TEXT);
		setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		addTextChangedListener(textWatcher);
		setOnFocusChangeListener(focusChangeListener);
		setOnEditorActionListener(editorActionListener);
	}

	public void setCardEntryListener(CardEntryListener cardEntryListener) {
		this.cardEntryListener = cardEntryListener;
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		// Each new connection wraps the one the base EditText would create, so the keyboard's
		// edits reach the field only through the wrapper.
		return new ZipCodeInputConnection(this,
				super.onCreateInputConnection(outAttrs), true);
	}

	/**
	 * Static accessor that lets code outside this class read the private listener; it returns null
	 * if none was set.
	 */
	public static CardEntryListener getCardEntryListener(ZipCodeEditText editText) {
		return editText.cardEntryListener;
	}
}
