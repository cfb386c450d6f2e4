/*
 * An overlay with a centered dark panel that holds a four-page ViewPager of title and message
 * pages, a dot indicator along the bottom and a close button at the top right. setup must be
 * called after construction, because it creates the panel and every child; the public view fields
 * stay null until then. Selecting a page updates the dots, scrolling hides the close button until
 * the pager is idle, and tapping the button calls the listener. The page count of 4 appears in the
 * adapter and in both updateIndicators calls, so those must change together.
 */
package kr.norrario.acm.widget.pager;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.util.UiUtils;

import kr.norrario.acm.R;

public class InfoPagerView extends FrameLayout {
	
    public ViewPager viewPager;
    public IndicatorView indicator;

    private FrameLayout container;
    public Button closeButton;
    /**
     * May be null, in which case a close tap does nothing.
     */
    public OnCloseListener listener;
    
    public interface OnCloseListener {
    	void onClose();
    }
    
	public InfoPagerView(Context context) {
		super(context);
	}
	
	private void notifyClose() {
		if (listener != null) {
			listener.onClose();
		}
	}
	
	/**
	 * width and height are in dp, and a value of zero or below means match parent. For example,
	 * width 300 at density 2 becomes 600px.
	 */
	public void setup(
			OnCloseListener aListener,
			int width, int height) {
		
		listener = aListener;

		container = new FrameLayout(getContext());
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				width > 0 ? UiUtils.dpToPixels(getContext(), width) : ViewGroup.LayoutParams.MATCH_PARENT,
				height > 0 ? UiUtils.dpToPixels(getContext(), height) : ViewGroup.LayoutParams.MATCH_PARENT);
		lp.gravity = Gravity.CENTER;
		this.addView(container, lp);
		// The panel is black at alpha 0xCC.
		container.setBackgroundColor(0xCC000000);

		viewPager = new ViewPager(getContext());
		// Keeps up to two pages on each side of the current one, so from page 1 all four pages
		// stay alive.
		viewPager.setOffscreenPageLimit(2); 
		viewPager.setAdapter(new InfoPagerAdapter());
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageSelected(int position) { 
				// Rebuilds the four dots and selects the new page.
				indicator.updateIndicators(4, position); 
			}
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			@Override
			public void onPageScrollStateChanged(int state) {
				// The close button is hidden while the pager drags or settles and shown again only
				// once it is idle.
				closeButton.setVisibility(View.INVISIBLE);
				if (state == ViewPager.SCROLL_STATE_IDLE) {
					closeButton.setVisibility(View.VISIBLE);
				}
			}
		});
		container.addView(viewPager, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
 
		indicator = new IndicatorView(getContext());
		// Starts with the first dot selected, matching page 0.
		indicator.updateIndicators(4, 0);
		lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		// Sits 20dp above the panel's bottom edge.
		lp.setMargins(0, 0, 0, UiUtils.dpToPixels(getContext(), 20));
		container.addView(indicator, lp);

		// 닫기버튼 설정
		closeButton = new Button(getContext());
		closeButton.setBackgroundResource(R.drawable.btn_pagerview_close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				notifyClose();
			}
		});
		// The close button is 40dp square and sits 5dp in from the top and right edges.
		lp = new FrameLayout.LayoutParams(
				UiUtils.dpToPixels(getContext(), 40), UiUtils.dpToPixels(getContext(), 40));
		lp.gravity = Gravity.RIGHT | Gravity.TOP;
		lp.setMargins(0, UiUtils.dpToPixels(getContext(), 5), UiUtils.dpToPixels(getContext(), 5), 0);
		container.addView(closeButton, lp);
	}

	private class InfoPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			// Must match the 4 passed to updateIndicators.
			return 4;
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page key is the inflated view itself, as returned by instantiateItem.
			return view == object;
		}
		 
		@Override
		public Object instantiateItem(View container, int position) {
			LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout linearLayout = (LinearLayout)layoutInflater.inflate(R.layout.layout_info_pagerview, null);
			
			// 타이틀 설정
			String title = "";
			switch (position) {
			case 0:  
				title = getResources().getString(R.string.bri_front_title);
				break;
			case 1:  
				title = getResources().getString(R.string.bri_backup_title);
				break;
			case 2:  
				title = getResources().getString(R.string.bri_restore_title);
				break;
			case 3:  
				title = getResources().getString(R.string.bri_send_title);
				break;
			default:
				title = getResources().getString(R.string.bri_front_title);
				break;
			}
			TextView textView = linearLayout.findViewById(R.id.tv_title);
			textView.setText(title);

			// 메세지 설정
			String message = "";
			switch (position) {
			case 0:  
				message = getResources().getString(R.string.bri_front_msg);
				break;
			case 1:  
				message = getResources().getString(R.string.bri_backup_msg);
				break;
			case 2:  
				message = getResources().getString(R.string.bri_restore_msg);
				break;
			case 3:  
				message = getResources().getString(R.string.bri_send_msg);
				break;
			default:
				message = getResources().getString(R.string.bri_front_msg);
				break;
			}
			textView = linearLayout.findViewById(R.id.tv_message);
			textView.setText(message);

			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			
			
			((ViewPager) container).addView(linearLayout, 0, lp);
			// The returned view is the key object that isViewFromObject compares against.
			return linearLayout;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Drops a page that leaves the offscreen window, and a later visit inflates it again.
			container.removeView((View) object);
		}
		
		@Override
		public void finishUpdate(ViewGroup container) {
			// Both update hooks only call the base PagerAdapter.
			super.finishUpdate(container);
		}
		
		@Override
		public void startUpdate(ViewGroup container) {
			super.startUpdate(container);
		}
	}

}
