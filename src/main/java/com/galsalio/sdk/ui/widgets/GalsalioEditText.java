package com.galsalio.sdk.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.Toast;

import com.galsalio.sdk.core.R;

import java.lang.ref.WeakReference;
import java.util.Date;

/**
 * Used to implement the lined edit text view for click-to-edit.
 * Limits the text to a maximum number of characters.
 */
public class GalsalioEditText extends EditText
{
	protected static final String TAG = "Galsalio.SDK.Widgets.GalsalioEditText";
	
    private int maxLines;                 //max lines for edittext
    private int maxChar;                  //max characters
    private int background;               //colour for the line underlines
    private String longTextErrMsg;        //error message
    private String defaultTitle;           //default title, followed by the current date
    private Rect mRect;
    private Paint mPaint;

    /**
     * Static, so shared by all instances: it holds the last view whose focus changed, weakly so a
     * removed view can still be collected.
     */
    private static WeakReference<GalsalioEditText> currentTxtRef = null;

    /**
     *  Text watcher interface will check get called when every character has been entered.
     *  It checks new text entered to see how many characters it has restricts it to z_maxChar
     *
     *  When it finds that the entries exceeds, shows a toast only once that the max characters
     *  been exceeded. Remove the extra characters and set them in the text.
     */
    TextWatcher textWatcher = new TextWatcher()
    {
        // Per view: the toast appears only the first time this view exceeds the limit.
        boolean show = true;       // a flag to check if the toast is shown
        @Override
        public void afterTextChanged(Editable s)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            // Uses the most recently focused view, not necessarily this one; text is cut only
            // while that view has focus.
            EditText currentTxt = getCurrentTitleView();
            if (currentTxt != null)
            {
                if (currentTxt.hasFocus())
                {
                    if (s.length() > maxChar)
                    {
                        // Keeps maxChar - 1 characters, then trims; e.g. with maxChar 30, typing
                        // 31 characters leaves at most 29. setText calls this watcher again with
                        // the shorter text.
                        String newTxt = s.subSequence(0, maxChar - 1).toString().trim();     // removes extra spaces at the end
                        setText(newTxt);
                        // Puts the cursor at the end of the shortened text.
                        setSelection(newTxt.length());

                        //show toast once
                        if (show)
                        {
                            Toast.makeText(getContext(), longTextErrMsg, Toast.LENGTH_SHORT).show();
                            show  = false;
                        }
                    }
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }
    };


    /**
     *  The onFocus Change event will capture the current textview that was clicked on and
     *  keep a reference to it
     *
     */
    public OnFocusChangeListener focusListener = new OnFocusChangeListener()
    {
        @Override
        public void onFocusChange(View v, boolean hasFocus)
        {
            GalsalioEditText currentTxt = (GalsalioEditText)v;
            // Recorded on both focus gain and focus loss.
            currentTxtRef = new WeakReference<GalsalioEditText>(currentTxt);
            // Leaving the field empty or whitespace-only restores the text it had on focus gain
            // or, failing that, the default title with today's date.
            if (currentTxt != null && !currentTxt.hasFocus() && currentTxt.getText().toString().trim().length() == 0)
            {
                currentTxt.setText(writeDefaultTitle());
            }
            else if (currentTxt != null && currentTxt.hasFocus())
            {
                // Saved so writeDefaultTitle() can restore it if the field is left empty.
                oldText = currentTxt.getText().toString();
            }
            else if (currentTxt != null && !currentTxt.hasFocus())
            {
                GalsalioEditText.this.clearFocus();
            }
        }
    };

    String oldText;

    //===========================Constructors===============================//
    public GalsalioEditText(Context context)
    {
        super(context);
        mRect = new Rect();
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.STROKE);
    }

    public GalsalioEditText(Context context, AttributeSet attrs)
    {
        super(context,attrs);
        mRect = new Rect();
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.STROKE);
        TypedArray prop = getContext().obtainStyledAttributes(attrs, R.styleable.GalsalioEditText);
        maxChar = prop.getInt(R.styleable.GalsalioEditText_z_maxchar, 30);
        maxLines = prop.getInt(R.styleable.GalsalioEditText_z_maxLines, 2);
        // Capped at 2; without attributes the limits are 30 characters and 2 lines.
        maxLines = (maxLines<=2)? maxLines: 2;  // max lines should be 2
        longTextErrMsg = prop.getString(R.styleable.GalsalioEditText_z_err_msg);
        longTextErrMsg = (longTextErrMsg == null)? "No Error Message ": longTextErrMsg;
        defaultTitle = prop.getString(R.styleable.GalsalioEditText_z_default_title);
        background = prop.getColor(R.styleable.GalsalioEditText_z_bg, 0);
        prop.recycle();
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        // Listeners are attached here rather than in the constructors, so only views inflated from
        // layout get them.
        setOnFocusChangeListener(focusListener);        // listen to changes in focus
        addTextChangedListener(textWatcher);            // listen to changes in text
        setKeyboardProperties();
    }

    /**
     *  To directly get the view that was clicked on by the user.
     *
     */
    public static EditText getCurrentTitleView()
    {
        return (currentTxtRef == null)? null: currentTxtRef.get();
    }


    /**
     * To force clear current titleview reference when it is deleted
     */
    public static void forceClearCurrentTitleView(EditText view)
    {
        EditText currView = getCurrentTitleView();
        if (view == currView)
        {
            currentTxtRef = null;
        }
    }

    private void setKeyboardProperties()
    {
        if (maxLines == 1)
        {
            setSingleLine(true);
            setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);      // hide the suggestions
        }
        else
        {
            setMaxLines(maxLines);
        }
    }

    @Override
    public InputConnection onCreateInputConnection (EditorInfo outAttrs)
    {
        InputConnection result = super.onCreateInputConnection (outAttrs);
        // The test is a bit overlap with DONE's value, so actions sharing its bits, such as GO or
        // NEXT, are also replaced by DONE.
        int imeActions = outAttrs.imeOptions & EditorInfo.IME_MASK_ACTION;
        if ((imeActions & EditorInfo.IME_ACTION_DONE) != 0){
            outAttrs.imeOptions ^= imeActions;  // clear the existing action
            outAttrs.imeOptions |= EditorInfo.IME_ACTION_DONE;  // set the DONE action
        }
        if ((outAttrs.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
            // Clearing this flag lets Enter trigger the action on multi-line fields.
            outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        }
        return result;
    }

    /**
     *  Writes default text in the case where the text is empty
     */
    private String writeDefaultTitle()
    {
        // Stays empty when there is neither earlier text nor a default title.
        String title = "";
        if (oldText != null)
        {
            title = oldText;
        }
        else if (defaultTitle != null && defaultTitle.length() > 0)
        {
            // The medium date format follows the device locale.
            String dateStr = DateFormat.getMediumDateFormat(getContext()).format(new Date());
            title = defaultTitle + " " + dateStr;
        }
        return title;
    }

    /**
     * Set underline properties before drawing using this canvas
     */
    public void setUnderlineProperties()
    {
        // Runs on every draw; removing the background leaves only the underlines visible.
        setBackgroundResource(0);       // no background
        mPaint.setColor(background);
        mPaint.setStrokeWidth(3.0f);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        setUnderlineProperties();
        int height = getHeight();
        int line_height = getLineHeight();
        // E.g. height 120 and line height 40 give 3; the loop then draws count - 1 = 2 underlines,
        // each 20 px below its baseline.
        int count = height / line_height;
        if (getLineCount() > count)
            count = getLineCount();//for text with more lines than fit the height

        //Get the first baseline
        Rect r = mRect;
        Paint paint = mPaint;
        int baseline = getLineBounds(0, r);

        //Draw on the canvas, below the respective baseline for the number of lines.
        for (int i = 0; i < count - 1 ; i++) {
            canvas.drawLine(r.left, baseline+20 , r.right, baseline+20, paint);
            baseline += getLineHeight();
        }
        super.onDraw(canvas);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event)
    {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
        {
            // Back is passed on and focus cleared, so closing the keyboard also ends editing and
            // runs the focus listener.
            dispatchKeyEvent(event);
            clearFocus();
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
