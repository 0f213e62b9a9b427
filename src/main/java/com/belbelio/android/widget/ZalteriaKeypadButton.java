/*
 * A dial-pad key drawn by hand on a TextView. Its label is resolved into textValue when it is
 * built, and onDraw paints either a tinted icon (for #, *, add, call and cancel) or a digit with a
 * smaller letter line under it. Touches only take effect once setParentView has supplied a parent
 * view and a listener. A press reports onZarkKeyclick(view,false) at once. A release reports
 * onZarkKeyclick(view,true) unless the 500 ms long-press runnable has already fired
 * onZalteriaLongClick, which isClicked records. isPressed moves the drawing down 2 px, or draws a
 * ring instead when Utility.isVykeApp() is true.
 */
package com.belbelio.android.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.belbelio.android.R;
import com.belbelio.android.interfaces.ZalteriaClickTagInterface;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.ZalteriaFont;

import java.util.HashMap;

@SuppressLint("AppCompatCustomView")
public class ZalteriaKeypadButton extends TextView implements ZalteriaClickTagInterface {
    private String textValue;
    private Paint mKeyNumberPaint, mKeyalphaPaint,mPressedStatePaint;
    private Paint mImagePaint;
    /**
     * Built with no Looper argument, so it posts to the thread that creates the view, which is
     * where onTouchEvent schedules the long press.
     */
    Handler handler = new Handler();
    private View view;
    private OnZalteriaKeyPadClick onZalteriaKeyPadClick;
    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL; onDraw reads it to move the drawing
     * or draw the pressed ring.
     */
    private boolean isPressed = false;
    /**
     * Set when the long press fires so the next ACTION_UP sends no normal click; cleared again on
     * UP and CANCEL.
     */
    private boolean isClicked = false;
    /**
     * Localized labels, assigned only by the two-argument constructor; the other constructors
     * leave them null, and equalsIgnoreCase(null) is false, so only # and * can match an icon
     * there.
     */
    private String add,call,cancel;

    public interface OnZalteriaKeyPadClick {
        void onZalteriaLongClick(View view);

        void onZarkKeyclick(View view,boolean isKeyButton);
    }


    // Long press is only handled for the keys tagged 0 and 12
    Runnable LongClickRunnable = new Runnable() {
        @Override
        public void run() {
            // Keys whose tag is not an Integer never get a long press, and a second run after a
            // long press does nothing until release clears isClicked.
            if (!isClicked && view.getTag() instanceof Integer) {
                switch ((int) view.getTag()) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        break;
                    case 0:
                        isClicked = true;
                        onZalteriaKeyPadClick.onZalteriaLongClick(view);
                        break;
                    case 10:
                        break;
                    case 11:
                        break;
                    case 12:
                        isClicked = true;
                        onZalteriaKeyPadClick.onZalteriaLongClick(view);
                        break;
                }
            }
        }
    };

    /**
     * Builds the map again on every call, keyed by the localized digit strings. A value of "1"
     * gives "", and any string not in the map gives null; onDraw treats both as "no letter line".
     */
    private String getAlphaForNumber(String value) {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put(getStringFromResource(R.string.DIALPAD_KEYBOARD_digit_zero), getStringFromResource(R.string.DIALPAD_KEYBOARD_plus));
        hashMap.put(getStringFromResource(R.string.DIALPAD_KEYBOARD_digit_two), getStringFromResource(R.string.DIALPAD_KEYBOARD_alphabet_abc));
        hashMap.put(getStringFromResource(R.string.DIALPAD_KEYBOARD_digit_three), getStringFromResource(R.string.DIALPAD_KEYBOARD_alphabet_def));
        hashMap.put(getStringFromResource(R.string.DIALPAD_KEYBOARD_digit_four), getStringFromResource(R.string.DIALPAD_KEYBOARD_alphabet_ghi));
        hashMap.put(getStringFromResource(R.string.DIALPAD_KEYBOARD_digit_five), getStringFromResource(R.string.DIALPAD_KEYBOARD_alphabet_jkl));
        hashMap.put(getStringFromResource(R.string.DIALPAD_KEYBOARD_digit_six), getStringFromResource(R.string.DIALPAD_KEYBOARD_alphabet_mno));
        hashMap.put(getStringFromResource(R.string.DIALPAD_KEYBOARD_digit_seven), getStringFromResource(R.string.DIALPAD_KEYBOARD_alphabet_pqrs));
        hashMap.put(getStringFromResource(R.string.DIALPAD_KEYBOARD_digit_eight), getStringFromResource(R.string.DIALPAD_KEYBOARD_alphabet_tuv));
        hashMap.put(getStringFromResource(R.string.DIALPAD_KEYBOARD_digit_nine), getStringFromResource(R.string.DIALPAD_KEYBOARD_alphabet_wxyz));
        hashMap.put(getStringFromResource(R.string.DIALPAD_KEYBOARD_digit_one), "");
        return hashMap.get(value);
    }

    private String getStringFromResource(int resourceId) {
        return Utility.getStringResource(resourceId);
    }

    /**
     * Creates the four paints that onDraw uses; text sizes set here are overwritten in onDraw from
     * the view height.
     */
    private void init(Context context) {

        mKeyNumberPaint = new Paint();
        mKeyNumberPaint.setColor(Utility.getResource().getColor(R.color.dialpad_keyboard_digit_color));
        mKeyNumberPaint.setAntiAlias(true);
        mKeyNumberPaint.setTextSize(Utility.getResource().getDimensionPixelSize(R.dimen.dialpad_keyboard_digit_textsize));
        mKeyNumberPaint.setStyle(Paint.Style.FILL);
        mKeyNumberPaint.setTextAlign(Paint.Align.CENTER);
        mKeyNumberPaint.setTypeface(ZalteriaFont.getItalicFont());

        mImagePaint = new Paint();
        // SRC_IN keeps each icon pixel's alpha but replaces its colour with the digit colour, so
        // every icon matches the digits.
        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.dialpad_keyboard_digit_color), PorterDuff.Mode.SRC_IN);
        mImagePaint.setColorFilter(colorFilter);

        mKeyalphaPaint = new Paint();
        mKeyalphaPaint.setColor(Utility.getResource().getColor(R.color.dialpad_keyboard_alphabet_color));
        mKeyalphaPaint.setAntiAlias(true);
        mKeyalphaPaint.setTextSize(Utility.getResource().getDimensionPixelSize(R.dimen.dialpad_keyboard_alphabet_textsize));
        mKeyalphaPaint.setStyle(Paint.Style.FILL);
        mKeyalphaPaint.setTextAlign(Paint.Align.CENTER);
        mKeyalphaPaint.setTypeface(ZalteriaFont.getItalicFont());
        mKeyalphaPaint.setFakeBoldText(true);

        mPressedStatePaint = new Paint();
        mPressedStatePaint.setColor(Utility.getResource().getColor(R.color.menu_list_item_bg_pressed_color));
        mPressedStatePaint.setAntiAlias(true);
        mPressedStatePaint.setStyle(Paint.Style.STROKE);
        mPressedStatePaint.setTextAlign(Paint.Align.CENTER);
        // A 5 px stroke for the pressed-state ring that onDraw draws in the Vyke app.
        mPressedStatePaint.setStrokeWidth(5);
        // Clears the TextView text so super.onDraw paints nothing under the custom drawing.
        setText("");
    }

    public ZalteriaKeypadButton(Context context) {
        super(context, null);
        init(context);
    }

    public ZalteriaKeypadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        add=Utility.getStringResource(R.string.DIALPAD_KEYBOARD_add);
        call=Utility.getStringResource(R.string.DIALPAD_KEYBOARD_call);
        cancel=Utility.getStringResource(R.string.COMMON_cancel);
        if (attrs.getAttributeCount() > 0) {
            // Reads the raw XML value, not the resolved text, so a resource reference comes back
            // as "@" followed by its numeric id.
            String text = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text");
            if (!TextUtils.isEmpty(text)){
                // These five labels are stored as written and later pick an icon; any other text
                // is taken as a resource reference.
                if(text.equalsIgnoreCase("#") || text.equalsIgnoreCase("*") || text.equalsIgnoreCase(add)
                        || text.equalsIgnoreCase(call) || text.equalsIgnoreCase(cancel)){
                    textValue = text;
                } else{
                    // Digit keys reference a string resource id ("@1234")
                    int value = Integer.parseInt(text.replace("@", ""));
                    // Text that is not numeric once the "@" is removed makes parseInt throw
                    // NumberFormatException, so a key with any other literal text fails at
                    // construction.
                    if (value != -1)
                        textValue = Utility.getStringResource(value);
                }
                
            }
        }
        init(context);
    }

    /**
     * Leaves textValue null, so onDraw treats it as "" and draws an empty digit key.
     */
    public ZalteriaKeypadButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = this.getWidth();
        int height = this.getHeight();

        Bitmap backgroundBitmap = null;
        // Replacing null here keeps the comparisons below and in onTouchEvent from failing.
        if (textValue == null) {
            textValue = "";
        }

        if (textValue.equalsIgnoreCase("#") || textValue.equalsIgnoreCase("*") || textValue.equalsIgnoreCase(add)
               || textValue.equalsIgnoreCase(call) || textValue.equalsIgnoreCase(cancel)) {
            if (textValue.equalsIgnoreCase("#")) {
                // The bitmap is decoded from resources on each draw; nothing caches it.
                backgroundBitmap = BitmapFactory.decodeResource(Utility.getResource(), R.drawable.dial_pad_key_hash);
            } else if (textValue.trim().equalsIgnoreCase("*")) {
                backgroundBitmap = BitmapFactory.decodeResource(Utility.getResource(), R.drawable.dial_pad_key_star);
            } else if (textValue.trim().equalsIgnoreCase(add)) {
                backgroundBitmap = BitmapFactory.decodeResource(Utility.getResource(), R.drawable.dial_pad_key_add);
            } else if (textValue.trim().equalsIgnoreCase(call)) {
                backgroundBitmap = BitmapFactory.decodeResource(Utility.getResource(), R.drawable.dialpad_call_icon);
            } else if (textValue.trim().equalsIgnoreCase(cancel)) {
                backgroundBitmap = BitmapFactory.decodeResource(Utility.getResource(), R.drawable.dial_pad_key_delete);
            }
            if (backgroundBitmap != null) {
                // Centres the icon: for a 200 px wide view and a 64 px bitmap, x = 100 - 32 = 68;
                // y is worked out the same way, plus 2 while pressed outside the Vyke app.
                canvas.drawBitmap(backgroundBitmap, this.getWidth() / 2 - backgroundBitmap.getWidth() / 2,isPressed&&!Utility.isVykeApp()? this.getHeight() / 2 +2- backgroundBitmap.getHeight() / 2:this.getHeight() / 2 - backgroundBitmap.getHeight() / 2, mImagePaint);
            }
            // The call icon is drawn a second time in the same spot with the caller colour, which
            // covers the digit-colour tint from the first draw.
            if(textValue.trim().equalsIgnoreCase(call)){
                Paint callIconColor=new Paint();
                PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.dialpad_keyboard_caller_icon_color), PorterDuff.Mode.SRC_IN);
                callIconColor.setColorFilter(colorFilter);
                canvas.drawBitmap(backgroundBitmap, this.getWidth() / 2 - backgroundBitmap.getWidth() / 2,isPressed&&!Utility.isVykeApp()? this.getHeight() / 2 +2- backgroundBitmap.getHeight() / 2:this.getHeight() / 2 - backgroundBitmap.getHeight() / 2, callIconColor);
            }
        } else {
            // The digit font is 45% of the height, rounded: a 100 px key gives (int)(45 + 0.5) =
            // 45, with the baseline at 58 px.
            int fontSize = (int) (height * 0.45f + 0.5f);
            mKeyNumberPaint.setTextSize(fontSize);
            float pos = (float) (height * 0.58);
            canvas.drawText(textValue, width / 2, isPressed&&!Utility.isVykeApp()?pos+2:pos, mKeyNumberPaint);
            String additionText = getAlphaForNumber(textValue);
            if (!TextUtils.isEmpty(additionText)) {
                int alphFontSize;
                // The "+" under zero is larger and placed higher: at 100 px it is size 35 with
                // baseline 66 + 25 = 91, while letters get size 18 with baseline 66 + 18 = 84.
                if ("+".equalsIgnoreCase(additionText)) {
                    alphFontSize = (int) (height * 0.35f);
                    pos = (float) (height * 0.66 + (alphFontSize - 10));
                } else {
                    alphFontSize = (int) (height * 0.18f);
                    pos = (float) (height * 0.66 + alphFontSize);
                }
                mKeyalphaPaint.setTextSize(alphFontSize);
                canvas.drawText(additionText, width / 2, isPressed&&!Utility.isVykeApp()?pos+2:pos, mKeyalphaPaint);
            }
        }

        // In the Vyke app, a ring of radius height/2 - 2 marks the press instead of the 2 px
        // shift; the call key gets no ring.
        if(isPressed&&Utility.isVykeApp()) {
            if (!textValue.equalsIgnoreCase(call)) {
                canvas.drawCircle(width / 2, height / 2, height / 2 - 2, mPressedStatePaint);
            }
        }
    }

    /**
     * Always returns true, so every touch is consumed here and TextView click listeners never
     * fire. Only DOWN, UP and CANCEL are acted on.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Until setParentView has run, every event is swallowed with no effect.
                if (view != null && onZalteriaKeyPadClick != null) {
                    isPressed = true;
                    if(!textValue.trim().equalsIgnoreCase(call)) {
                        // Changes the parent view's background, not this view's; the call key
                        // keeps its own background.
                        view.setBackgroundResource(R.drawable.btn_dialpad_pressed);
                    }
                    onZalteriaKeyPadClick.onZarkKeyclick(view,false);
                    // If no UP or CANCEL removes it within 500 ms, LongClickRunnable runs.
                    handler.postDelayed(LongClickRunnable, 500);
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (view != null && onZalteriaKeyPadClick != null) {
                    isPressed = false;
                    if(!textValue.trim().equalsIgnoreCase(call)) {
                        view.setBackgroundResource(R.drawable.btn_dialpad_normal);
                    }
                    // A release before 500 ms removes the pending long press so it never fires.
                    handler.removeCallbacks(LongClickRunnable);
                    // After a long press has fired, the release sends no click; clearing isClicked
                    // readies the next press.
                    if (!isClicked) {
                        onZalteriaKeyPadClick.onZarkKeyclick(view,true);
                    }
                    isClicked = false;
                    invalidate();
                }
                break;
            // A cancelled gesture resets the same state as UP but sends no click.
            case MotionEvent.ACTION_CANCEL:
                if (view != null && onZalteriaKeyPadClick != null) {
                    isPressed = false;
                    if(!textValue.trim().equalsIgnoreCase(call)) {
                        view.setBackgroundResource(R.drawable.btn_dialpad_normal);
                    }
                    handler.removeCallbacks(LongClickRunnable);
                    isClicked = false;
                    invalidate();
                }
                break;
        }
        return true;
    }

    /**
     * Must be called before touches do anything: v supplies the tag the long press checks, gets
     * the pressed and normal backgrounds, and is the view passed to every callback.
     */
    public void setParentView(View v, OnZalteriaKeyPadClick onZalteriaKeyPadClick) {
        view = v;
        this.onZalteriaKeyPadClick = onZalteriaKeyPadClick;
    }
}
