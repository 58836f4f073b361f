/*
 * Keeps the field's text in the phone mask as the user types. After each edit, the listener pulls
 * out the digits and lays them into the mask again. It writes the result back only when it
 * differs, and a flag stops that write from starting the same work again.
 */
package bravatra.sanavto.utils;

import android.content.Context;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * A phone field that shows the typed digits in the mask "(###) ###-##-##"; getText(true) gives the
 * digits alone.
 */
public class MaskedEditText extends EditText {

    private static final String MASK = "(###) ###-##-##";
    private static final char DIGIT = '#';

    private boolean mFormatting;

    public MaskedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable editable) {
                // replace() below fires afterTextChanged again on the same listener; without this
                // guard the listener would call itself over and over.
                if (mFormatting) {
                    return;
                }
                mFormatting = true;
                String masked = mask(digits(editable));
                // When the text already matches the mask, the replace is skipped, which leaves the
                // cursor where it is.
                if (!masked.contentEquals(editable)) {
                    editable.replace(0, editable.length(), masked);
                }
                mFormatting = false;
            }
        });
    }

    public Editable getText(boolean rawDigits) {
        // The digits come back in a new builder, so editing it does not change the field.
        return rawDigits ? new SpannableStringBuilder(digits(getText())) : getText();
    }

    private static String digits(CharSequence text) {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            if (Character.isDigit(text.charAt(i))) {
                digits.append(text.charAt(i));
            }
        }
        return digits.toString();
    }

    /**
     * Lays the digits into the mask up to the last one typed; digits past the mask are dropped.
     */
    private static String mask(String digits) {
        StringBuilder masked = new StringBuilder();
        int next = 0;
        // The loop stops after the last digit, so a trailing separator is never added. For
        // example, "0501" gives "(050) 1", and deleting the space then gives "(050". An empty
        // field stays empty, and digits after the tenth are dropped.
        for (int i = 0; i < MASK.length() && next < digits.length(); i++) {
            masked.append(MASK.charAt(i) == DIGIT ? digits.charAt(next++) : MASK.charAt(i));
        }
        return masked.toString();
    }
}
