/*
 * Feeds a single-choice list where each row is a checked text view showing a title and, when
 * present, a smaller subtitle, both taken by position from two parallel arrays. Row views are
 * reused, and a ChoiceViewTag on each view remembers the text it last showed so an unchanged row
 * is not rendered again.
 */
package com.obbelia.android;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

public class ChoiceListAdapter extends BaseAdapter  {	
	private String[] titles;
	private String[] subtitles;
	private Context context;
	private LayoutInflater inflater;
	
	/**
	 * The arrays are kept as given; the count comes from titles alone, so subtitles may be
	 * shorter.
	 */
	public ChoiceListAdapter(Context context, String[] titles, String[] subtitles) {	
		this.titles = titles;
		this.subtitles = subtitles;
		this.context = context;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {		
		return titles.length;
	}

	@Override
	public Object getItem(int position) {
		return titles[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	private String getTitle(int position) {
		if (0 <= position && position < titles.length) {
			return titles[position];
		} else {
			return null;
		}
	}
	
	/**
	 * Positions past the end of subtitles give null, which renders the row as a title only.
	 */
	private String getSubtitle(int position) {
		if (0 <= position && position < subtitles.length) {
			return subtitles[position];
		} else {
			return null;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {		
		CheckedTextView view;		
		ChoiceViewTag tag;
		// A view without a tag cannot be compared with its last text, so a new row is inflated and
		// given an empty tag.
		if ((convertView == null) || (convertView.getTag() == null)) {
			view = (CheckedTextView) inflater.inflate(android.R.layout.simple_list_item_single_choice, null);
			int padding = AppResources.dpToPx(context, 9);
			int vpadding = AppResources.dpToPx(context, 6);
			view.setPadding(padding, vpadding, padding, vpadding);
			view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			tag = new ChoiceViewTag();
			view.setTag(tag);
		} else {
			view = (CheckedTextView) convertView;
			tag = (ChoiceViewTag) convertView.getTag();
		}
		
		String title = getTitle(position);
		String subtitle = getSubtitle(position);
		
		// Both fields of a new tag are null, so a fresh row is filled unless its title and
		// subtitle are both null.
		if (!TextUtils.equals(title, tag.title) || !TextUtils.equals(subtitle, tag.subtitle)) {
			
			if (TextUtils.isEmpty(subtitle)) {
				view.setText(Html.fromHtml(String.format("<font color='#000000'>%s</font>", title)));
			} else {
				view.setText(Html.fromHtml(String.format("<font color='#000000'>%s</font><br><small><font color='#006010'>%s</small></font>", title, subtitle)));
			}
			
			tag.title = title;
			tag.subtitle = subtitle;
		}		
		
		return view;
	}
}
