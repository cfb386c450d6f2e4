/*
 * A row of page-indicator dots. updateIndicators clears the children, builds one ImageView per
 * page while indicatorsBuilt is false, marks the dot at currentPos as selected, and hides the row
 * when there is only one page.
 */
package kr.norrario.acm.widget.pager;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.util.UiUtils;

import kr.norrario.acm.R;

public class IndicatorView extends LinearLayout
{
    /**
     * updateIndicators builds the dots only while this is false. removeAllViews runs either way.
     */
    boolean indicatorsBuilt = false;

	public IndicatorView(Context context)
	{
		super(context);
	}

	public void updateIndicators(int count, int currentPos )
	{
		removeAllViews();
		if (!indicatorsBuilt) {
			
			// Each dot is 8dp square, and all dots share one LayoutParams.
			int width  = UiUtils.dpToPixels(getContext(), 8);
			int height = width;
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( width, height );
			
			
			getResources().getDrawable(R.drawable.item_indicator_pager);
			
			// The margin on each side is 40% of the width when the width is at most 20px, and 50%
			// otherwise. For example, 16px gives a margin of 6 (6.4 truncated), and 24px gives 12.
			int margin = (int) ((width<=20)?width*0.4:width*0.5);
			params.setMargins(margin, 0, margin, 0);
			for( int i = 0; i < count; i++ ) {
				ImageView im = new ImageView( getContext() );
				im.setImageResource( R.drawable.item_indicator_pager );
				// Sets each dot's drawable level to its 1-based position.
				im.setImageLevel( i + 1 );
				addView( im, params );
			}
		}
		
		// Deselect all
		for( int i = 0; i < count; i++ ) {
			// Null checks guard count or currentPos exceeding the child count.
			if (this.getChildAt(i) != null) {
				this.getChildAt(i).setSelected(false);	
			}
		}
		// Select current
		if (this.getChildAt(currentPos) != null) {
			// A currentPos past the last dot leaves every dot unselected.
			this.getChildAt(currentPos).setSelected(true);	
		}
		setVisibility( View.VISIBLE );
		
		// One page hides the row but keeps its space, because INVISIBLE is used. A count of 0
		// leaves an empty row visible.
		if( count == 1 ) {
			setVisibility( View.INVISIBLE );
		}
		
	}
}
