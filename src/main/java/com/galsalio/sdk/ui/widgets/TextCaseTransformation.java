/*
 * Changes how a TextView shows its text to lower, upper, word or sentence case without changing
 * the stored text. The case comes either from the textCase styled attribute or from a caller's
 * value. The locale is fixed when the object is built, and apply installs the object only for a
 * case above zero. Word and sentence case first lower the whole text, then raise the first letter
 * of each word or of the first word only.
 */
package com.galsalio.sdk.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.galsalio.sdk.core.R;
import com.galsalio.sdk.logging.DefaultLogger;

import java.util.Locale;

public class TextCaseTransformation implements TransformationMethod
{
    public static final int LOWER = 1;
    public static final int UPPER = 2;
    public static final int WORD = 3;
    public static final int SENTENCE = 4;

    private final Locale mLocale;
    private int textCase;

    public TextCaseTransformation(Context context, AttributeSet attrs, int defStyle)
    {
        TypedArray style = context.obtainStyledAttributes(attrs, R.styleable.GalsalioTextView, defStyle, 0);
        // The default of 0 means no case, so apply leaves the view untouched.
        this.textCase = style.getInt(R.styleable.GalsalioTextView_textCase, 0);
        style.recycle();
        this.mLocale = context.getResources().getConfiguration().locale;
    }

    public TextCaseTransformation(Context context, int textCase)
    {
        this.textCase = textCase;
        this.mLocale = context.getResources().getConfiguration().locale;
    }

    public void apply(TextView view)
    {
        if (textCase > 0)
        {
            DefaultLogger.i("TextCaseTransformation", "setting text case - " + textCase);
            view.setTransformationMethod(this);
        }
    }

    @Override
    public CharSequence getTransformation(CharSequence source, View view)
    {
        if (source == null)
        {
            source = null;
        }
        else if (textCase == LOWER)
        {
            source = source.toString().toLowerCase(mLocale);
        }
        else if (textCase == UPPER)
        {
            source = source.toString().toUpperCase(mLocale);
        }
        else if (textCase == WORD)
        {
            source = toWordCase(source.toString().toLowerCase(mLocale), false);
        }
        else if (textCase == SENTENCE)
        {
            source = toWordCase(source.toString().toLowerCase(mLocale), true);
        }

        // Any case other than 1 to 4 returns the source unchanged.
        return source;
    }

    private CharSequence toWordCase(CharSequence source, boolean firstWordOnly)
    {
        StringBuilder s = new StringBuilder(source);
        // Starts true, so a leading letter is raised with no whitespace before it. Only whitespace
        // sets it again, so punctuation or digits before a letter leave it pending: "(abc 3rd"
        // becomes "(Abc 3Rd".
        boolean capitalizeNext = true;

        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (Character.isWhitespace(c))
            {
                capitalizeNext = true;
            }
            else if (capitalizeNext && Character.isLetter(c))
            {
                s.setCharAt(i, Character.toTitleCase(c));
                capitalizeNext = false;
                if (firstWordOnly)
                {
                    // Sentence case stops after the first raised letter, so "  hello world"
                    // becomes "  Hello world".
                    break;
                }
            }
        }

        return s;
    }

    @Override
    public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction, Rect previouslyFocusedRect)
    {
    }
}
