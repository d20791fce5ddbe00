/*
 * Lists past payments: each item is cast to Message and shown as a row of text views for its date,
 * title, request id and price. Rows are built in code inside a RelativeLayout whose children are
 * chained by fixed view ids, and a PaymentRowHolder stored as the row's tag keeps the views so a
 * reused row is refilled without searching for them.
 */
package com.obbelia.android;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.obbelia.android.lib.model.Message;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class HistoryAdapter extends BaseAdapter {
	/**
	 * Raw list; every element must be a Message, or the cast in getView fails.
	 */
	private List payments;
	private Context context;

	public HistoryAdapter(Context context, List payments) {
		this.context = context;
		this.payments = payments;
	}

	public int getCount() {
		return payments.size();
	}

	public Object getItem(int position) {
		return payments.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		RelativeLayout view;
		PaymentRowHolder holder;
		// Only a tagged view is reused, because the holder is read back from the tag below.
		if ((convertView != null) && (convertView.getTag() != null)) {
			view = (RelativeLayout) convertView;
		} else {
			// dateView
			// titleView
			// idView
			// amountView
			view = new RelativeLayout(context);
			// Sizes are given in dp and converted to pixels so spacing keeps its look across
			// screen densities.
			view.setPadding(0, dpToPx(6), 0, dpToPx(6));
			TextView dateView = new TextView(context);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			dateView.setLayoutParams(params);
			dateView.setTextColor(0xffa7a7a7);
			dateView.setTextSize(13);
			// These ids let later views place themselves: title below 201, id below 202, amount
			// below 203.
			dateView.setId(201);
			TextView titleView = new TextView(context);
			params = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.BELOW, 201);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			titleView.setLayoutParams(params);
			titleView.setTextColor(0xff519725);
			titleView.setTextSize(15);
			titleView.setId(202);
			TextView idView = new TextView(context);
			params = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.BELOW, 202);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 202);
			idView.setLayoutParams(params);
			idView.setTextColor(0xffa7a7a7);
			idView.setTextSize(13);
			idView.setId(203);
			TextView amountView = new TextView(context);
			params = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.BELOW, 203);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			amountView.setLayoutParams(params);
			amountView.setTextColor(0xffffffff);
			amountView.setTextSize(15);
			amountView.setId(204);

			TextView statusView = new TextView(context);
			params = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// The status view sits at the right edge on the amount's text baseline.
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
					RelativeLayout.TRUE);
			params.addRule(RelativeLayout.ALIGN_BASELINE, 204);
			statusView.setLayoutParams(params);
			statusView.setTextColor(0xff519725);
			statusView.setTextSize(13);
			statusView.setId(205);
			view.addView(dateView);
			view.addView(titleView);
			view.addView(idView);
			view.addView(amountView);

			holder = new PaymentRowHolder();
			holder.dateView = dateView;
			holder.titleView = titleView;
			holder.idView = idView;
			holder.amountView = amountView;
			holder.statusView = statusView;
			view.setTag(holder);
		}
		// Read back in both branches, so fresh and reused rows fill the same kind of holder.
		holder = (PaymentRowHolder) view.getTag();
		Message message = (Message) getItem(position);
		// format date
		holder.dateView.setText(SimpleDateFormat.getDateInstance(
				DateFormat.MEDIUM).format(new Date(message.getCreatedAt())));
		// title
		// check if credits or product
		if (TextUtils.isEmpty(message.getCreditName())) {
			// Items with a credit name show amount and name, e.g. "100 coins"; otherwise the
			// product is shown, with an empty value or the text "null" replaced by a generic
			// single-item label.
			if (TextUtils.isEmpty(message.getProduct())
					|| "null".equalsIgnoreCase(message.getProduct())) {
				holder.titleView.setText("Single-item payment.");
			} else {
				holder.titleView.setText(message.getProduct());
			}
		} else {
			holder.titleView.setText(message.getCreditAmount() + " "
					+ message.getCreditName());
		}
		// id
		if (TextUtils.isEmpty(message.getRequestId())
				|| "null".equalsIgnoreCase(message.getRequestId())) {
			// A missing id, empty or "null", is blanked and hidden with GONE so the row keeps no
			// space for it.
			holder.idView.setText("");
			holder.idView.setVisibility(View.GONE);
		} else {
			// Set back to VISIBLE because a reused row may have hidden it.
			holder.idView.setText("id: " + message.getRequestId());
			holder.idView.setVisibility(View.VISIBLE);
		}
		// amount
		holder.amountView.setText(message.getPriceAmount() + " "
				+ message.getPriceCurrency());
		return view;
	}

	/**
	 * Converts dp to pixels with the adapter's context.
	 */
	private int dpToPx(float dp) {
		return AppResources.dpToPx(context, dp);
	}
}
