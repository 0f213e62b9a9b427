package com.belbelio.android.widget.google.chips;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ReplacementSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.belbelio.android.ui.fragments.MsgContactSelectionFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * "To" field of the message screens. It shows the chosen recipients as chips followed by the text
 * being typed, and talks to its screen through a KeyPadHideListener:
 * <ul>
 * <li>typed text (after the last chip) is reported through searchText() on every change, so the
 * contact list can filter;</li>
 * <li>on the SMS screen (createSMSScreen) a typed phone number followed by a separator (a comma,
 * or the keyboard's done/enter key) becomes a chip and is reported through addedEnteredNumber();
 * </li>
 * <li>a chip the user deletes is reported through removeSelectedContact() for a contact picked
 * from the list, or removeEnteredNumber() for a typed number, followed by updateList(); clearing
 * the last chip reports removeAll() instead when typed numbers were among the removed.</li>
 * </ul>
 * Chips for contacts picked from the list are added and removed by the screen itself
 * (addZalteriaListItem / removeZalteriaListItem) and are not reported back.
 */
public class RecipientEditTextView extends MultiAutoCompleteTextView {

    /**
     * One chip: the label shown, the number, and the contact id (-1 for a typed number).
     */
    private static class Recipient {
        final String label;
        final String number;
        final long contactId;

        Recipient(String label, String number, long contactId) {
            this.label = label;
            this.number = number;
            this.contactId = contactId;
        }

        boolean matches(String otherNumber, long otherContactId) {
            return contactId == otherContactId && TextUtils.equals(number, otherNumber);
        }
    }

    private static final String SEPARATOR = ", ";

    private final List<Recipient> mRecipients = new ArrayList<Recipient>();
    private MsgContactSelectionFragment.KeyPadHideListener mListener;
    private Tokenizer mTokenizer;
    private boolean mIsSMSScreen;
    /**
     * True while the text is rewritten from mRecipients, so the watcher ignores that change.
     */
    private boolean mRebuilding;
    private String mLastSearch = "";

    public RecipientEditTextView(Context context) {
        super(context);
        init();
    }

    public RecipientEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RecipientEditTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setImeOptions(EditorInfo.IME_ACTION_DONE);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!mRebuilding) {
                    onUserEdit(s);
                }
            }
        });
        setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    commitTypedNumber();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Keeps the cursor after the chips: chips are removed whole, never edited.
     */
    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        if (mRecipients == null || mRecipients.isEmpty()) {
            return;
        }
        int chipsEnd = length() - typedText(getText()).length();
        if (selStart < chipsEnd || selEnd < chipsEnd) {
            setSelection(length());
        }
    }

    @Override
    public void setTokenizer(Tokenizer tokenizer) {
        mTokenizer = tokenizer;
        super.setTokenizer(tokenizer);
    }

    /**
     * Sets the field up for the new-SMS screen, where recipients can also be typed as phone
     * numbers.
     */
    public void createSMSScreen() {
        mIsSMSScreen = true;
    }

    public void setOnHideListener(MsgContactSelectionFragment.KeyPadHideListener listener) {
        mListener = listener;
    }

    /**
     * Adds a chip for a contact number picked from the list; an equal chip is not added twice.
     * The display name is the label, or the number when there is no name.
     */
    public void addZalteriaListItem(String displayName, String number, long contactId) {
        for (Recipient recipient : mRecipients) {
            if (recipient.matches(number, contactId)) {
                return;
            }
        }
        String label = TextUtils.isEmpty(displayName) ? number : displayName;
        mRecipients.add(new Recipient(label, number, contactId));
        rebuild(typedText(getText()));
    }

    /**
     * Removes the chip with this number and contact id, if there is one.
     */
    public void removeZalteriaListItem(String number, long contactId) {
        for (int i = 0; i < mRecipients.size(); i++) {
            if (mRecipients.get(i).matches(number, contactId)) {
                mRecipients.remove(i);
                rebuild(typedText(getText()));
                return;
            }
        }
    }

    /**
     * Writes the chips, each as its label plus a separator under a ChipSpan, then the typed
     * text, and puts the cursor at the end.
     */
    private void rebuild(String typed) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        for (Recipient recipient : mRecipients) {
            int start = builder.length();
            builder.append(recipient.label).append(SEPARATOR);
            builder.setSpan(new ChipSpan(recipient), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        builder.append(typed);
        mRebuilding = true;
        setText(builder);
        setSelection(length());
        mRebuilding = false;
    }

    /**
     * The text after the last chip.
     */
    private String typedText(CharSequence text) {
        if (text == null) {
            return "";
        }
        int chipsEnd = 0;
        if (text instanceof Spanned) {
            Spanned spanned = (Spanned) text;
            for (ChipSpan span : spanned.getSpans(0, text.length(), ChipSpan.class)) {
                chipsEnd = Math.max(chipsEnd, spanned.getSpanEnd(span));
            }
        }
        return text.subSequence(chipsEnd, text.length()).toString();
    }

    /**
     * Works out what the user changed: chips whose text was cut are dropped (and reported), a
     * separator typed after a number commits it, and the remaining typed text is reported as the
     * search text.
     */
    private void onUserEdit(Editable s) {
        List<Recipient> kept = new ArrayList<Recipient>();
        for (ChipSpan span : s.getSpans(0, s.length(), ChipSpan.class)) {
            int length = s.getSpanEnd(span) - s.getSpanStart(span);
            if (length == span.recipient.label.length() + SEPARATOR.length()) {
                kept.add(span.recipient);
            }
        }
        List<Recipient> removed = new ArrayList<Recipient>();
        for (Recipient recipient : mRecipients) {
            if (!kept.contains(recipient)) {
                removed.add(recipient);
            }
        }
        String typed = typedText(s);
        if (!removed.isEmpty()) {
            mRecipients.removeAll(removed);
            rebuild(typed);
            reportRemoved(removed);
        }

        if (mTokenizer != null && typed.length() > 0) {
            int tokenStart = mTokenizer.findTokenStart(typed, typed.length());
            if (tokenStart > 0) {
                // A separator was typed: what stands before it is a finished entry.
                commitTypedNumber();
                return;
            }
        }
        reportSearch(typed.trim());
    }

    private void reportRemoved(List<Recipient> removed) {
        if (mListener == null) {
            return;
        }
        boolean enteredNumberRemoved = false;
        for (Recipient recipient : removed) {
            if (recipient.contactId >= 0) {
                mListener.removeSelectedContact(recipient.contactId);
            } else {
                enteredNumberRemoved = true;
            }
        }
        if (enteredNumberRemoved) {
            if (mRecipients.isEmpty()) {
                mListener.removeAll();
            } else {
                for (Recipient recipient : removed) {
                    if (recipient.contactId < 0) {
                        mListener.removeEnteredNumber(recipient.number);
                    }
                }
            }
        }
        mListener.updateList();
    }

    /**
     * On the SMS screen, turns the typed text into a chip when it is a phone number (separators
     * such as spaces and dashes are dropped) and reports it. Other typed text keeps only its
     * characters before the separator and stays a search text.
     */
    private void commitTypedNumber() {
        String typed = typedText(getText());
        String entry = typed.replace(",", " ").trim();
        if (mIsSMSScreen && entry.length() > 0) {
            String number = PhoneNumberUtils.stripSeparators(entry);
            if (PhoneNumberUtils.isGlobalPhoneNumber(number)) {
                boolean known = false;
                for (Recipient recipient : mRecipients) {
                    if (recipient.matches(number, -1)) {
                        known = true;
                        break;
                    }
                }
                if (!known) {
                    mRecipients.add(new Recipient(number, number, -1));
                    if (mListener != null) {
                        mListener.addedEnteredNumber(number);
                    }
                }
                rebuild("");
                reportSearch("");
                return;
            }
        }
        if (!entry.equals(typed)) {
            rebuild(entry);
        }
        reportSearch(entry);
    }

    private void reportSearch(String searchText) {
        if (mListener != null && !searchText.equals(mLastSearch)) {
            mLastSearch = searchText;
            mListener.searchText(searchText);
        }
    }

    /**
     * Draws a chip's label in a rounded box in place of its text.
     */
    private static class ChipSpan extends ReplacementSpan {

        final Recipient recipient;
        private final RectF mRect = new RectF();

        ChipSpan(Recipient recipient) {
            this.recipient = recipient;
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            if (fm != null) {
                paint.getFontMetricsInt(fm);
            }
            float padding = paint.getTextSize() / 2f;
            return Math.round(paint.measureText(recipient.label) + 2 * padding + padding / 2f);
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            float padding = paint.getTextSize() / 2f;
            float width = paint.measureText(recipient.label) + 2 * padding;
            int color = paint.getColor();
            mRect.set(x, top, x + width, bottom);
            paint.setColor(Color.LTGRAY);
            canvas.drawRoundRect(mRect, (bottom - top) / 2f, (bottom - top) / 2f, paint);
            paint.setColor(Color.BLACK);
            canvas.drawText(recipient.label, x + padding, y, paint);
            paint.setColor(color);
        }
    }
}
