/*
 * Feeds a ListView from a caller-supplied list of Account objects. Each row shows the account
 * name, with an index header above it only where the name's initial differs from the row above.
 * getView reuses recycled rows through a ViewHolder stored in the view's tag.
 * getPositionForSection lets fast scrolling jump to the first row for a section character. The
 * list is only read, so the caller must keep it in display order for the headers to group
 * correctly.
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

public class AccountListAdapter extends BaseAdapter implements SectionIndexer
{
	/** 계정정보 */
	private ArrayList<Account> accounts = null;
	/** LayoutInflater */
	private LayoutInflater inflater = null;
	
	/**
	 * Keeps the caller's list by reference, so later changes to it show up on the next redraw
	 * without copying.
	 */
	public AccountListAdapter(Context context, ArrayList<Account> accounts)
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

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * '#' maps to the top of the list. Any other section value is compared with the first
	 * character of each name's initial string, giving the index of the first match or -1 when no
	 * row matches.
	 */
	@Override
	public int getPositionForSection(int section)
	{
		// '#' 구분자는 맨 앞
		if(section == '#')
			return 0;
		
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
        
        // Only new rows are inflated and have their child views looked up. A recycled row gets its
        // cached ViewHolder back from the tag.
        if(convertView == null)
        {
            convertView = inflater.inflate(R.layout.layout_account_list_list_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.indexView = convertView.findViewById(R.id.tv_index);
            viewHolder.nameView = convertView.findViewById(R.id.tv_name);
            convertView.setTag(viewHolder);
        }
        else
        	viewHolder = (ViewHolder)convertView.getTag();
        
        // 첫글자는 구분자로 표시
        viewHolder.indexView.setVisibility(View.GONE);
        // The header was hidden first because a recycled view may still show one from an earlier
        // row. Row 0 always shows its header, and later rows show one only when their initial
        // changes; for initials A, A, B, headers appear on rows 0 and 2.
        if (position == 0)
        {
        	viewHolder.indexView.setText(UiUtils.getInitialSound(accounts.get(position).name));
        	viewHolder.indexView.setVisibility(View.VISIBLE);
        }
        else
        {
        	String currentInit = UiUtils.getInitialSound(accounts.get(position).name);
        	String prevInit = UiUtils.getInitialSound(accounts.get(position - 1).name);
        	if(!currentInit.equals(prevInit))
        	{
        		viewHolder.indexView.setText(UiUtils.getInitialSound(accounts.get(position).name));
        		viewHolder.indexView.setVisibility(View.VISIBLE);
        	}
        }
        
        // 계정정보
        viewHolder.nameView.setText(accounts.get(position).name);
		
		return convertView;
	}
	
	public class ViewHolder
	{
		/** 인덱스 */
		public TextView indexView = null;
		/** 계정명 */
		public TextView nameView = null;
	}
}
