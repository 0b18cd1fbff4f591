/*
 * Shows a popup where the user edits the graph title. onCreateView stacks a heading, a width
 * spacer and a TitleEditView, which holds a text field seeded from Interface.getTitle() and a Done
 * button. The field, PopupStringInput, keeps its last non-empty text, raises the soft keyboard
 * when it gains focus and drops any typed or pasted chunk that contains emoji-like characters.
 * Pressing Done writes the kept text back to Interface, redraws, saves the file and closes the
 * popup.
 */
package com.quaderen.easysense;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class PopupTitle extends Popup {

    /**
     * Static, so it holds the most recently created instance for the whole process. Because it is
     * declared here, it hides the mThisPopup that PopupXaxis inherits, and the two classes keep
     * separate references.
     */
    static PopupTitle mThisPopup = null;

    static PopupTitle newInstance() {
        PopupTitle f = new PopupTitle();
        mThisPopup = f;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        addTitle("Graph Title");
        // Spacer that keeps the popup at least as wide as the width ViewHelper derives from 400.
        addLine( newMinimumWidth(ViewHelper.getPopupMinimumWidth(400)));
        addLine( new TitleEditView(mContext));
        return getRootView();
    }

    ////////////////////////////////////////////////////////////////////

    public class PopupStringInput extends EditText implements  TextWatcher, View.OnFocusChangeListener {
        /**
         * Last non-empty text seen in the field; TitleEditView reads it when Done is pressed.
         */
        String  mValue;
        /**
         * Lets the posted Runnable name this field, since inside the Runnable "this" would name
         * the Runnable.
         */
        View    mView;

        PopupStringInput( Context c, String current) {
            super(c);

            mValue = current;
            mView = this;

            // The text is set before the watcher is attached, so seeding the field does not run
            // afterTextChanged.
            setText( mValue );
            setInputType(InputType.TYPE_CLASS_TEXT);
            setRawInputType(InputType.TYPE_CLASS_TEXT);

            addTextChangedListener(this);

            setFocusable(true);
            setOnFocusChangeListener(this);

            init();
        }

        public String getValue() {
            return mValue;
        }

        public void onFocusChange(View v, final boolean hasFocus) {
            // The keyboard request is posted, so it runs after the focus change has been handled
            // rather than during it.
            if (hasFocus && isEnabled() && isFocusable()){
                this.post( new Runnable() {
                    public void run() {
                        InputMethodManager imm =(InputMethodManager)PopupTitle.this.mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(mView, InputMethodManager.SHOW_IMPLICIT);
                    }
                } );
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Reads the whole field rather than s. An empty field leaves mValue at its previous
            // text, so clearing the field and pressing Done keeps the old title.
            Editable editable = getText();
            String newStr = editable.toString();

            if (!newStr.contentEquals("")){
                mValue = newStr;
            }
        }

        private void init() {
            // Replaces any filters already on the field with only the emoji filter.
            setFilters(new InputFilter[] {new EmojiExcludeFilter()});
        }

        private class EmojiExcludeFilter implements InputFilter {

            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {
                // Returning "" discards the whole inserted span if any char in it is a surrogate
                // (half of a character outside the Basic Multilingual Plane) or an OTHER_SYMBOL;
                // returning null keeps the input as typed. Example: pasting "ab☺" inserts nothing
                // at all, because ☺ is an OTHER_SYMBOL.
                for (int i = start; i < end; i++) {
                    int type = Character.getType(source.charAt(i));
                    if (type == Character.SURROGATE || type == Character.OTHER_SYMBOL) {
                        return "";
                    }
                }
                return null;
            }

        }

    }


    ////////////////////////////////////////////////////////////////////
    public class TitleEditView extends PopupSimpleListItem implements View.OnClickListener {

        PopupStringInput    mTitle = null;
        Button              mDone = null;

        TitleEditView (Context c) {
            super(c);
            // Seeded with the current title, which is also mValue's starting value, so pressing
            // Done without editing writes back the same title.
            mTitle = new PopupStringInput(c, Interface.getTitle());
            mDone = newControlButton("Done", 1);
            mDone.setOnClickListener(this);

            setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            setOrientation(LinearLayout.VERTICAL);
            setBackgroundColor(Color.WHITE);
            setPadding(0, 0, 0, 0);
            setLinearLayoutMargin(this, 0);
            addView(mTitle);
            addView(mDone);
        }

        @Override
        public void onClick( View view ) {
            // Stores the title first, then redraws the graph with it, then saves the file.
            String title = mTitle.getValue();
            Interface.setTitle(title);
            Interface.redraw();
            SslFile.saveFile();
            // This popup, which a recreated screen may have made without newInstance
            PopupTitle.this.dismiss();
        }
    }

}
