package com.draravan.cfpapp.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * The company's notes field. Written under the companies issue.
 */
public class CompanyNotesField extends LinearLayout {

    private final EditText mEditText;

    public CompanyNotesField(Context context, AttributeSet attrs) {
        super(context, attrs);
        mEditText = new EditText(context);
        addView(mEditText);
    }

    public EditText getEdit_text() {
        return mEditText;
    }
}
