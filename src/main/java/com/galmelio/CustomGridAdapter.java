/*
 * Supplies grid cells for ringtones, showing either a locked placeholder or the ringtone's
 * thumbnail and title, depending on its state value. The three arrays share positions, and
 * getCount follows the state array, so the thumbnail and title arrays must be at least as long.
 * Cells are recycled through a RingtoneHolder stored as the view's tag.
 */
package com.galmelio;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

public class CustomGridAdapter extends BaseAdapter
{
	private Context context;
	private final Integer[] mThumbIds;
	private final String[] mTextToSet;	
	private final Integer[] mRingtoneStates;
	
	
	public CustomGridAdapter(Context context, Integer[] mThumbIds, String[] mTextIds, Integer[] ringtoneStates)
	{
		this.context		= context;
		this.mThumbIds 		= mThumbIds;
		this.mTextToSet 	= mTextIds;
		this.mRingtoneStates = ringtoneStates;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)	
	{
		RingtoneHolder holder;		
				
		// Inflates the layout and looks up child views only for new cells; recycled cells reuse
		// the holder from their tag.
		if (convertView == null) 
		{             	
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.grid_item, null);
            holder = new RingtoneHolder();
			holder.txtTitle 	= (AutoResizeTextView)convertView.findViewById(R.id.txtRingtoneTitle);
	        holder.imageItem 	= (ImageView)convertView.findViewById(R.id.imgRingtone);
	        holder.imageItemHover = (ImageView)convertView.findViewById(R.id.imgRingtoneHover);
            convertView.setTag(holder);
		}
		else 
		{        	
			holder = (RingtoneHolder) convertView.getTag();           
        }
		
		// -1 marks a locked slot and hides the hover layer; 1 shows the thumbnail under a
		// press/focus selector.
		if(mRingtoneStates[position] == -1)
		{
			holder.imageItem.setImageResource(R.drawable.locked_emoji);
			holder.imageItemHover.setVisibility(View.INVISIBLE);
			holder.txtTitle.setText("LOCKED");
		}
		else if(mRingtoneStates[position] == 1) 
		{		
			holder.imageItemHover.setVisibility(View.VISIBLE);
			holder.imageItemHover.setImageDrawable(getHoverSelectorStates(mThumbIds[position]));
			holder.imageItem.setImageResource(mThumbIds[position]);
	        // Drops the last four characters of the name, so "Bells.mp3" becomes "Bells"; a name
	        // shorter than four characters makes substring throw.
	        holder.txtTitle.setText(mTextToSet[position].substring(0, mTextToSet[position].length() - 4));                        
		}        		
		
		return convertView;
	}
	
	@Override
	public int getCount() 
	{		
		return mRingtoneStates.length;
	}
	@Override
	public Object getItem(int position) 
	{			
		return null;
	}
	@Override
	public long getItemId(int position) 
	{			
		return 0;
	}	
	
	/**
	 * Order matters: StateListDrawable uses the first matching entry, and the empty state matches
	 * everything, so it must come last.
	 */
	private StateListDrawable getHoverSelectorStates(int drawableId)
	{
		StateListDrawable sld = new StateListDrawable();
		
		sld.addState(new int[]{android.R.attr.state_pressed}, context.getResources().getDrawable(R.drawable.button_hover));
		sld.addState(new int[]{android.R.attr.state_focused}, context.getResources().getDrawable(R.drawable.button_hover));
		sld.addState(new int[]{}, context.getResources().getDrawable(drawableId));
		
		return sld;
	}
}
