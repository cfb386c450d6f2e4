/*
 * A Button styled as a list row, with a selector background, a 15dp chevron on the right, 18dp
 * left and 13dp right padding, and text aligned left and centered vertically.
 */
package kr.norrario.acm.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;

import app.util.UiUtils;

import kr.norrario.acm.R;

public class ListStyleButton extends Button {
	
	public ListStyleButton(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		init(context);
	}

	private void init(Context context) {
		setBackgroundResource(R.drawable.selector_list_style_background);
		Drawable d = getResources().getDrawable(R.drawable.chevron);
		// setCompoundDrawables uses the drawable's bounds as they are, so without this call the
		// chevron would have zero size.
		d.setBounds(0, 0, (int)UiUtils.dpToPx(context, 15), (int)UiUtils.dpToPx(context, 15));
		setCompoundDrawables(null, null, d, null);
		setPadding((int)UiUtils.dpToPx(context, 18), 0, (int)UiUtils.dpToPx(context, 13), 0);
		setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
	}

}
