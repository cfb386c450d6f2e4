/*
 * A vertical index strip for a ListView. It collects the first character of each Account item's
 * initial-sound string, in the order each first appears, and draws those characters evenly spaced
 * down the view. On touch or drag it maps the touch height to one of the characters and scrolls
 * the list to the position that the adapter's SectionIndexer returns for it. Nothing is drawn and
 * touches do nothing until setListView builds the characters.
 */
package kr.norrario.acm.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SectionIndexer;

import app.model.Account;
import app.util.UiUtils;

import java.util.ArrayList;

public class ListIndexView extends View {

    /**
     * Stays null until updateSections runs, which keeps onDraw and onTouchEvent idle.
     */
    private char[] arrIndexChars = null;
    private ListView listView = null;
	private SectionIndexer sectionIndexer = null;
    
	/**
	 * Raw pixel size passed to Paint.setTextSize.
	 */
	private int textSize = 17;
	private Paint paint = null;

	public ListIndexView(Context context, AttributeSet attributes) {
		super(context, attributes);
		
		init(context);
	}
	
	private void init(Context context) {
        setBackgroundColor(0x44FFFFFF);
        
        DisplayMetrics outMetrics = context.getResources().getDisplayMetrics();
        // The comparison is strict: density 2.0 gives 24, while density 1.5 keeps 17.
        if (outMetrics.density > 1.5)
        	textSize = 24;
	}

	/**
	 * Rebuilds the characters from every adapter item. Items that are not Account are skipped, and
	 * contains drops repeated group names, so the order follows first appearance.
	 */
	private void updateSections() {
		
        if (this.listView != null) {
		   ArrayList<String> groupNames = new ArrayList<String>();
        
		   int count = this.listView.getAdapter().getCount();
		   for (int i=0; i<count; i++) {
			   Object listItem = this.listView.getAdapter().getItem(i);
			   if (listItem instanceof Account) {
				   
				   String groupName = UiUtils.getInitialSound(((Account)listItem).name);
				   if (groupNames.isEmpty() || !groupNames.contains(groupName)) {
					   groupNames.add(groupName);
				   }
			   }
		   }
		
		   this.arrIndexChars = new char[groupNames.size()];
		   for (int i=0; i<groupNames.size(); i++) {
		       this.arrIndexChars[i] = groupNames.get(i).charAt(0);
		   }
		   // Redraws the view with the new characters.
		   this.invalidate();
        }
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (this.arrIndexChars != null) {
			// The Paint is built on the first draw and reused after that, so textSize must be
			// final by then.
			if (paint == null) {
				paint = new Paint();
				paint.setTextSize(textSize);
				paint.setAntiAlias(true);
				paint.setTextAlign(Paint.Align.CENTER);
			}
			
			int xPos = getMeasuredWidth() / 2;
			// The height is split into length+1 slots, and character i has its baseline at
			// (i+1)*yPos. For example, height 300 with 5 characters gives yPos 50, baselines at 50
			// to 250, and an empty bottom slot.
			int yPos = getMeasuredHeight() / (this.arrIndexChars.length + 1);
				
			for (int i=0; i<this.arrIndexChars.length; i++) {
				canvas.drawText(String.valueOf(this.arrIndexChars[i]), xPos, i * yPos + yPos, paint);
			}
		}
		super.onDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		
		float touchPosition = event.getY();
		// 인덱스 문자가 없으면 실행하지 않음
		if (this.arrIndexChars != null && this.arrIndexChars.length > 0) {
			// Uses the same slot height as onDraw. The cast applies to the touch Y before the
			// division, so y 120 with yPos 50 gives index 2. Touches in the empty bottom slot
			// clamp to the last character, and drags above the view clamp to 0.
			int yPos = getMeasuredHeight() / (this.arrIndexChars.length + 1);
			int index = (int) touchPosition / yPos;
			if (index >= this.arrIndexChars.length) {
				index = this.arrIndexChars.length - 1;
			} else if (index < 0) {
				index = 0;
			}
	
			// Only down and move jump the list. Other actions are still consumed.
			if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
				if (this.sectionIndexer == null) {
					this.sectionIndexer = (SectionIndexer) this.listView.getAdapter();
				} 
				
				// The character itself, widened to int, is passed as the section, so the adapter
				// must accept character codes.
				int listPosition = this.sectionIndexer.getPositionForSection(this.arrIndexChars[index]);
				// A result of -1 means no matching position, and the list is left where it is.
				if (listPosition == -1) return true;
				
				this.listView.setSelection(listPosition);
			}
		}
		// Returning true for every event keeps the rest of the gesture coming to this view.
		return true;
	}
	
	/**
	 * The list must already have an adapter that implements SectionIndexer, or the cast fails.
	 * Call this again after the adapter's data changes, because the characters are rebuilt only
	 * here.
	 */
	public void setListView(ListView aListView) {
		this.listView = aListView;
		this.sectionIndexer = (SectionIndexer) this.listView.getAdapter();
		updateSections();
	}

}
