/*
 * Draws the adapter's section labels in a column down the right edge of a list and turns a touch
 * on that column into a jump to the matching section. setAdapter collects the labels when the
 * adapter is a SectionIndexer. onDraw spaces them evenly and saves that spacing in mIndexSize, and
 * onTouchEvent divides the touch height by it. The touch mapping therefore depends on at least one
 * draw with sections having happened first. Each jump is also passed to an optional
 * OnListSectionListener.
 */
package com.belbelio.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

import com.belbelio.android.R;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.ZalteriaFont;

public class FastSearchListView extends ListView {

	private Paint mTextPaint;
	private String[] mSections;
	private int mIndexSize;
	private float mScaledWidth=20.0f;
	
	public OnListSectionListener mOnListSectionListener;


	public FastSearchListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public FastSearchListView(Context context, String brand_string) {
		super(context);
		init();
	}

	public FastSearchListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}	

	private void init() {
		mTextPaint = new Paint();
		mTextPaint.setColor(Utility.getResource().getColor( R.color.section_indexer_color ));
		mTextPaint.setAntiAlias(true);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setTypeface(ZalteriaFont.getBoldFont());
	}

	@Override
	protected void onDraw(Canvas canvas) { 
		super.onDraw(canvas);
		// Nothing to index until a SectionIndexer adapter provides sections
		if (mSections == null || mSections.length == 0) {
			return;
		}
		// The text size is half the view width, and labels are centred half a text size in from
		// the right edge.
		mTextPaint.setTextSize(getWidth()/2);
		// The 10 pixels are held back from the padded height before it is split into equal rows.
		// Example: height 510, no padding, 25 sections gives 500 / 25 = 20 pixels per label.
		mIndexSize = (getHeight() - getPaddingTop() - getPaddingBottom() - 10)
		/ mSections.length;
		for (int i=0; i<mSections.length; i++) {
			canvas.drawText(mSections[i].toUpperCase(), getWidth()-mTextPaint.getTextSize()/2-2, getPaddingTop()+mIndexSize*(i+1), mTextPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		int index;
		switch (action) {
		
		case MotionEvent.ACTION_DOWN:
			// Maps the touch height to a section row, matching onDraw's spacing. Example: with
			// 20-pixel rows and y = 45, floor(45 / 20) = 2 selects the third section.
			index = (int)Math.floor((event.getY() - getPaddingTop())/ mIndexSize);
			int pos = ((SectionIndexer)getAdapter()).getPositionForSection(index);
			if(null!=mOnListSectionListener){
				mOnListSectionListener.onMove(pos);
			}
			setSelection(pos);
			break;
		

		case MotionEvent.ACTION_MOVE:
			index = (int)Math.floor((event.getY() - getPaddingTop()) / mIndexSize);
			pos = ((SectionIndexer)getAdapter()).getPositionForSection(index);
			if(null!=mOnListSectionListener){
				mOnListSectionListener.onMove(pos);
			}
			setSelection(pos);
		}

		// Returns true for every action, so this view keeps the whole gesture and the list's own
		// drag scrolling is never started from it.
		return true; 	
	}

	public void setListSeectionListoner(OnListSectionListener l ) {
		this.mOnListSectionListener=l;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		if (adapter instanceof SectionIndexer) {
			// Sections are read once here, so if the adapter's sections change later, setAdapter
			// must be called again.
			mSections = (String[])((SectionIndexer)adapter).getSections();
		}
	}

	/**
	 * Gets the adapter position chosen by each index touch, right before the list selects it.
	 */
	public interface OnListSectionListener{
		void onMove(int newPosition );
	}

}
