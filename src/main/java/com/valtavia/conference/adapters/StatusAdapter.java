/*
 * Shows twitter4j Status objects as list rows. Each row has the creation time, an "RT" marker for
 * retweets, the replied-to screen name prefixed with "@", and the tweet text with links made
 * clickable.
 */
package com.valtavia.conference.adapters;

import android.content.Context;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valtavia.conference.R;

import java.util.List;

import twitter4j.Status;

public class StatusAdapter extends ArrayAdapter<Status> {

	private final LayoutInflater inflater = LayoutInflater.from(getContext());

	private static final String AT = "@";
	private static final String RETWEET = "RT";

	public StatusAdapter(final Context context, final int layoutResourceId, final List<Status> stati) {
		super(context, layoutResourceId, stati);

	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		// Reuses a recycled row when the list supplies one. Otherwise it inflates status_item.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.status_item, null);
		}
		final Status status = getItem(position);

		TextView tv = (TextView) convertView.findViewById(R.id.createdAt);
		// toLocaleString formats the date in the device's default locale.
		tv.setText(status.getCreatedAt().toLocaleString());

		tv = (TextView) convertView.findViewById(R.id.retweet);
		// Visibility is set in both branches because a recycled row may still show the marker or
		// name from its previous item.
		if (status.isRetweet()) {
			tv.setText(RETWEET);
			tv.setVisibility(View.VISIBLE);
		} else {
			tv.setVisibility(View.GONE);
		}

		tv = (TextView) convertView.findViewById(R.id.toUser);
		if (status.getInReplyToScreenName() != null) {
			tv.setText(AT + status.getInReplyToScreenName());
			tv.setVisibility(View.VISIBLE);
		} else {
			tv.setVisibility(View.GONE);
		}

		final TextView text = (TextView) convertView.findViewById(R.id.tweetText);
		text.setText(status.getText());

		// Linkify.ALL turns web addresses, email addresses, phone numbers and map addresses in the
		// text into links.
		Linkify.addLinks(text, Linkify.ALL);

		return convertView;
	}

}
