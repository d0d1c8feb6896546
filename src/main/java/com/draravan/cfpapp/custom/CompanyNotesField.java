package com.draravan.cfpapp.custom;

import android.content.ContentValues;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.draravan.cfpapp.R;
import com.draravan.cfpapp.provider.Server;

/**
 * The company's notes field: an EditText that saves its text, as the user types, into the notes
 * of the company whose _id is the EditText's R.id.ID_TAG tag.
 */
public class CompanyNotesField extends LinearLayout {

    private static final String TAG = "COMPANY_NOTES_FIELD";

    private final EditText mEditText;

    public CompanyNotesField(Context context, AttributeSet attrs) {
        super(context, attrs);
        mEditText = new EditText(context);
        mEditText.setHint(R.string.company_notes_hint);
        mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        mEditText.setGravity(Gravity.TOP | Gravity.START);
        mEditText.setMinLines(3);
        mEditText.addTextChangedListener(mNotesWatcher);
        addView(mEditText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public EditText getEdit_text() {
        return mEditText;
    }

    // Saves the note on every change
    private TextWatcher mNotesWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The company id is set once the company has loaded
            Object companyID = mEditText.getTag(R.id.ID_TAG);
            if (companyID != null) {
                ContentValues values = new ContentValues();
                values.put("notes", s.toString());
                getContext().getContentResolver().update(Server.Companies.CONTENT_URI, values,
                        "_id = ?", new String[]{companyID.toString()});
            }
        }
    };
}
