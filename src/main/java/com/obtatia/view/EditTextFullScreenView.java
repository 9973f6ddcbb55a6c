/*
 * Inflates a full-screen text input layout into this RelativeLayout and reports typing to an
 * OnEditTextInputListener. Every text change sends the whole current text through onInputText. An
 * Enter key press sends it through onDoneInputText and consumes the key. The listener given to the
 * constructor serves both paths. setText, focus and getEditText act on the inner edit text, which
 * exists only after the constructor has inflated the layout.
 */
package com.obtatia.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatEditText;

import com.obtatia.R;

public class EditTextFullScreenView extends RelativeLayout {
    private AppCompatEditText mEditText;
    private Context mContext;
    private View mCustomView;
    private OnEditTextInputListener mListener;

    /**
     * Scales by the display density, so 10 dp on a screen with density 2.0 gives 20.0 px.
     */
    public float dpToPx(Context context, float dipValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }

    public EditTextFullScreenView(Context context, final OnEditTextInputListener listener) {
        super(context);
        mContext = context;
        mListener = listener;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot set to true, the layout's views become children of this view and the
        // returned view is this view, so findViewById searches it.
        mCustomView = inflater.inflate(R.layout.view_edittext_fullscreen, this, true);

        mEditText = mCustomView.findViewById(R.id.editText);
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reports the full text after each change, not just the changed part: typing "c"
                // after "ab" reports "abc".
                String inputText =  s.toString();
                if(listener != null) {
                    listener.onInputText(inputText);
                    }
                }

            @Override
            public void afterTextChanged(Editable s) {

                }
            });

        //Notify listener when user presses Enter.
        mEditText.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_DOWN is handled, so one Enter press reports once and not again on
                // key up. Returning true keeps the edit text from also handling Enter, while false
                // passes every other key on.
                if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    if(mListener != null) {
                        mListener.onDoneInputText(mEditText.getText().toString());
                        }
                    return true;
                    }
                return false;
            }
            });
        }

    public interface OnEditTextInputListener {
        void onInputText(String text);
        void onDoneInputText(String text);
        }

    public AppCompatEditText getEditText() {
        return mEditText;
        }

    public void setText(String text) {
        mEditText.setText(text);
        }

    public void focus() {
        mEditText.requestFocus();
        }
    }
