/*
 * Edit text with a preset color and size that reports real content changes to one
 * TextEntryListener and adjusts masking or casing for some input types. It watches itself:
 * beforeTextChanged caches the old text, and afterTextChanged notifies the listener only when the
 * new text differs. setInputType adds a star mask for password variants or an all-caps filter for
 * capitalization flags.
 */
package com.ixverix.dittosenderlib.ui;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.View;

import com.ixverix.dittosenderlib.R;
import com.ixverix.dittosenderlib.Utilities;

public class TextEntry extends AppCompatEditText implements TextWatcher, DittoView {
    private TextEntryListener listener;
    /**
     * Text before the current edit, compared afterward to suppress edits that leave the text
     * unchanged.
     */
    private String cache;
    public TextEntry(Context context) {
        super(context);
        initialize(context, null);
    }

    public TextEntry(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initialize(context, attributeSet);
    }

    public TextEntry(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        initialize(context, attributeSet);
    }

    @Override
    public void initialize(Context context, AttributeSet attributeSet) {
        setTextColor(ContextCompat.getColor(context, R.color.color_ditto_text_black));
        setTextSize(Utilities.getDimension(context, R.dimen.edit_text_text_size));
        addTextChangedListener(this);
        listener = null;
        cache = "";
    }

    public TextEntryListener getListener() {
        return listener;
    }
    public void setListener(TextEntryListener textEntryListener) {
        listener = textEntryListener;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        cache = getText().toString();
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // The identity check ignores editables other than this view's text. Example: pasting "abc"
        // over the same "abc" leaves it equal to cache, so no callback is made.
        if (editable == getText() && !editable.toString().equals(cache) && listener != null) {
            listener.onChange(this);
        }
    }

    @Override
    public void setInputType(int inputType) {
        super.setInputType(inputType);
        // Cases match the whole value exactly; a combined value such as TYPE_CLASS_TEXT |
        // TYPE_TEXT_VARIATION_PASSWORD matches none, and only the base setting applies.
        switch (inputType) {
            case InputType.TYPE_TEXT_VARIATION_PASSWORD:
            case InputType.TYPE_NUMBER_VARIATION_PASSWORD:
            case InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD:
                setTransformationMethod(new PasswordTransformer());
                break;
            case InputType.TYPE_TEXT_FLAG_CAP_WORDS:
            case InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS:
            case InputType.TYPE_TEXT_FLAG_CAP_SENTENCES:
                // Each such call appends another AllCaps filter, and filters already present are
                // kept.
                addInputFilter(new InputFilter.AllCaps());
                break;
        }
    }

    /**
     * Appends the filter after the existing ones, which keep their order and run first.
     */
    public void addInputFilter(InputFilter filter) {
        InputFilter[] filters = getFilters();
        InputFilter[] result = new InputFilter[filters.length + 1];

        System.arraycopy(filters, 0, result, 0, filters.length);
        result[filters.length] = filter;

        setFilters(result);
    }

    /**
     * Replaces the platform password mask with the star sequence below.
     */
    private class PasswordTransformer extends PasswordTransformationMethod {
        private static final String TAG = "DT-PassTransform";

        public PasswordTransformer() {

        }

        @Override
        public CharSequence getTransformation(CharSequence source, View view) {
            // Holds source itself, so the mask's length follows later edits of source.
            return new Password(source);
        }
    }

    /**
     * Every character reads as '*' while length follows the source, so layout sees one star per
     * character.
     */
    private class Password implements CharSequence {
        private static final String TAG = "DT-Pass";
        private CharSequence source;
        public Password(CharSequence source) {
            this.source = source;
        }

        @Override
        public int length() {
            return source.length();
        }

        @Override
        public char charAt(int index) {
            return '*';
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            // Subsequences stay masked.
            return new Password(source.subSequence(start, end));
        }
    }
}
