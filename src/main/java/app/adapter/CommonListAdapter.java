/*
 * Shows each Account from a caller-supplied list as a single name row, with no headers. Recycled
 * rows are reused through a ViewHolder kept in the view's tag. For fast scrolling, position 0 is
 * returned for '#'. Any other section character gives the first row whose name initial starts with
 * it, or -1 when none does.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import app.model.Account;
import app.util.UiUtils;

import java.util.ArrayList;

import kr.norrario.acm.R;

public class CommonListAdapter extends BaseAdapter implements SectionIndexer
{
	/** 계정정보 */
	private ArrayList<Account> accounts = null;
	/** LayoutInflater */
	private LayoutInflater inflater = null;
	
	/**
	 * The list is held by reference, so the adapter reflects any later change the caller makes to
	 * it.
	 */
	public CommonListAdapter(Context context, ArrayList<Account> accounts)
    {
        this.accounts = accounts;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
	
	@Override
	public int getCount() {
		return accounts.size();
	}

	@Override
	public Object getItem(int position) {
		return accounts.get(position);
	}

	/**
	 * The item id is just the position, so ids shift whenever rows are added or removed ahead of
	 * an item.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getPositionForSection(int section)
	{
		// '#' 구분자는 맨 앞
		if(section == '#')
			return 0;
		
		// This is a linear scan that stops at the first match, so for a run of equal initials it
		// returns the top row of that run.
		for(int i = 0; i < accounts.size(); i++)
		{
			if(UiUtils.getInitialSound(accounts.get(i).name).charAt(0) == section)
				return i;
		}
		return -1;
	}

	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}

	@Override
	public Object[] getSections() {
		return null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder viewHolder = null;
        
        // Only new rows are inflated. A recycled row reuses the name view cached in its tag
        // instead of looking it up again.
        if(convertView == null)
        {
            convertView = inflater.inflate(R.layout.layout_common_list_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.nameView = convertView.findViewById(R.id.tv_name);
            convertView.setTag(viewHolder);
        }
        else
        	viewHolder = (ViewHolder)convertView.getTag();
        
        // 계정정보
        viewHolder.nameView.setText(accounts.get(position).name);
		
		return convertView;
	}
	
	public class ViewHolder
	{
		/** 계정명 */
		public TextView nameView = null;
	}
}
