/*
 * Turns each notification, a map of strings keyed by NotificationsFragment's keys, into a list row
 * with a styled title, a timestamp, an icon and a click action. getView picks the row's behaviour
 * from the type code. Most types format a resource string with the sender and a hashtag from the
 * data field, then pass it through highlightName and highlightHashtag. The others show the data's
 * first part with its hashtags styled. The shared current field holds the map being bound, and
 * each click listener reloads it for its own position before reading it.
 */
package app.notifications;

import app.challenge.ChallengeDialog;
import app.challenge.ChallengeDialogs;
import app.challenge.NotificationType;
import app.challenge.TextFormatter;
import app.challenge.WonChallengeParser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.prirario.MainActivity;
import com.prirario.R;
import com.prirario.views.challenges.publications.PublicationsActivity;
import com.prirario.views.friends.search.MainFriendsASFragmentActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class NotificationAdapter extends BaseAdapter {

	/**
	 * The list handed to the constructor itself; getCount reports its size and getView reads rows
	 * from it by position.
	 */
	ArrayList<HashMap<String, String>> notifications;
	private Context context;
	LayoutInflater inflater;
	/**
	 * Map of the row bound most recently. Every getView call overwrites it, so click listeners
	 * fetch their own position again instead of trusting it.
	 */
	HashMap<String, String> current = new HashMap<String, String>();
	/**
	 * Icon of the row bound most recently, reassigned on every getView call.
	 */
	private ImageView icon;

	public NotificationAdapter(Context context, ArrayList<HashMap<String, String>> notifications) {
		super();
		this.context = context;
		this.notifications = notifications;
	}

	/**
	 * Styles the last occurrence of hashtag in text, which comes after the sender's name. For
	 * example, text "Ann joined #run" with hashtag "#run" gives start 11 and end 15. The text must
	 * contain the hashtag, because lastIndexOf returns -1 otherwise and setSpan rejects a negative
	 * start.
	 */
	public SpannableString highlightHashtag(SpannableString text,
			String hashtag) {

		/* changements sur le hashtag */

		// on recherche la position du premier caractere du hashtag
		String s = text.toString();
		int position = s.lastIndexOf(hashtag);
		int hashtagLength = hashtag.length();
		int length = position + hashtagLength;
		// Bold:

		text.setSpan(new StyleSpan(Typeface.BOLD), position, length,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// Custom color:
		text.setSpan(
				new ForegroundColorSpan(context.getResources().getColor(
								R.color.notification_hashtag_highlight)), position, length,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		return text;
	}

	/**
	 * Bolds and colours the first name.length() characters of text, so it styles the sender only
	 * when the formatted text begins with the name. For example, "Ann joined #run" with name "Ann"
	 * gives the span 0 to 3. Both spans go on text itself, which is returned so the call can be
	 * chained with highlightHashtag.
	 */
	public SpannableString highlightName(SpannableString text, String name) {

		/* changements sur le nom */

		// Start at the first character of the name string
		int position = 0;
		int length = position + name.length();

		// Bold:

		text.setSpan(new StyleSpan(Typeface.BOLD), position, length,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// Custom color:
		text.setSpan(
				new ForegroundColorSpan(context.getResources().getColor(
						R.color.notification_name_highlight)), position, length,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		return text;
	}

	@Override
	public int getCount() {
		return notifications.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Inflates a new row on every call instead of reusing convertView, so listeners and images
	 * from another row never carry over. The five publication types get their click action after
	 * the switch, and the icon is chosen last.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View item = inflater.inflate(R.layout.row_notification, parent, false);
		current = notifications.get(position);
		final TextView fieldTitle = item.findViewById(R.id.textTitle);
		final TextView fieldTimestamp = item.findViewById(R.id.textTimestamp);
		  
		final Resources resources= context.getResources();
		final String[] parts;
		// A row with no type keeps the layout's default texts and icon and gets no click action.
		if (current.get(NotificationsFragment.typeKey) != null) {
			
			final NotificationType type = NotificationType.fromCode(current
					.get(NotificationsFragment.typeKey));
			switch (type) {
			case SIMPLE:
				// Shows parts[0]. A click opens publications only when there are exactly three
				// parts, with parts[1] as the challenge id and parts[2] as the hashtag.
				parts = WonChallengeParser.splitParams(current.get(NotificationsFragment.dataKey));		
				fieldTitle.setText(TextFormatter.highlightHashtags(this.context, parts[0]));
				
				fieldTimestamp.setText(current
						.get(NotificationsFragment.timestampKey));
				item.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						// parts is the array captured when this row was bound; current is reloaded
						// because later rows overwrite it.
						current = notifications.get(position);
						if (parts.length == 3){
							Intent i = new Intent(context, PublicationsActivity.class);
							i.putExtra("challenge_cid", parts[1]);
							i.putExtra("challenge_hashtag", parts[2]);
							context.startActivity(i);						
							((Activity)context).overridePendingTransition(2130772013, 2130772020);
						}
						
						
					}
				});

				break;
			case CHALLENGE_CREATED:
				parts = WonChallengeParser.splitParams(current.get(NotificationsFragment.dataKey));	
			
				// text and s1 are declared in this case and reused by assignment in later cases,
				// since all cases share one switch scope, so moving this case means moving these
				// declarations.
				String text = String
						.format(resources.getString(R.string.notification_challenge_created),
								current.get(NotificationsFragment.userFromKey),
								parts[1]);
				SpannableString s1 = new SpannableString(text);
				s1 = highlightName(s1,
						current.get(NotificationsFragment.userFromKey));
				// parts[1] is the same value passed into the format, so it occurs in text as long
				// as the resource string uses that argument; otherwise highlightHashtag gets a
				// negative start.
				s1 = highlightHashtag(s1, parts[1]);
				
				fieldTitle.setText(s1);
				fieldTimestamp.setText(current
						.get(NotificationsFragment.timestampKey));

				break;
			case CHALLENGE_NEW_PUBLICATION_IN_YOURS:
				parts = WonChallengeParser.splitParams(current.get(NotificationsFragment.dataKey));	
				text = String
						.format(resources
								.getString(R.string.notification_new_publication_in_yours),
								current.get(NotificationsFragment.userFromKey),
								parts[1]);
				s1 = new SpannableString(text);
				s1 = highlightName(s1,
						current.get(NotificationsFragment.userFromKey));
				s1 = highlightHashtag(s1, parts[1]);
				
				fieldTitle.setText(s1);
				fieldTimestamp.setText(current
						.get(NotificationsFragment.timestampKey));
				break;
			case FRIEND_REQUEST_ACCEPTED:


				// The friend types read no data field and leave parts unassigned; the title
				// carries only the sender.
				text = String.format(
						resources.getString(R.string.notification_friend_request_accepted),
						current.get(NotificationsFragment.userFromKey));


				s1 = new SpannableString(text);
				s1 = highlightName(s1, current.get(NotificationsFragment.userFromKey));
				fieldTitle.setText(s1);

				fieldTimestamp.setText(current
						.get(NotificationsFragment.timestampKey));

				item.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						((MainActivity) context).selectTab(MainActivity.MainTab.FRIENDS.getMenuItemId());
					}
				});

				break;

			case FRIEND_REQUEST_DEMAND:
				
				text = String
						.format(resources.getString(R.string.notification_friend_request_demand),
								current.get(NotificationsFragment.userFromKey));

				s1 = new SpannableString(text);
				s1 = highlightName(s1, current.get(NotificationsFragment.userFromKey));
				fieldTitle.setText(s1);
				
				fieldTimestamp.setText(current
						.get(NotificationsFragment.timestampKey));
				
				item.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						((MainActivity) context).selectTab(MainActivity.MainTab.FRIENDS.getMenuItemId());
						// After switching to the friends tab it starts the friends search activity
						// with notification_friend_demands set to "1", with no transition
						// animation.
						Intent intent = new Intent(context, MainFriendsASFragmentActivity.class);
						intent.putExtra("notification_friend_demands", "1");
						context.startActivity(intent);
						((Activity)context).overridePendingTransition(0, 0);

					}
				});
				
				break;
			case CHALLENGE_YOU_WON:
				parts = WonChallengeParser.splitParams(current.get(NotificationsFragment.dataKey));	
				fieldTitle.setText(TextFormatter.highlightHashtags(this.context, parts[0]));
				fieldTimestamp.setText(current.get(NotificationsFragment.timestampKey));
				item.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						current = notifications.get(position);
						if (parts.length == 3){
							String cid =parts[1];
							String hashtag = parts[2];
							// cid must be digits, or Integer.parseInt throws
							// NumberFormatException; the rebuilt challenge is shown through
							// MainActivity's won modal.
							MainActivity.showWonModal(ChallengeDialogs.makeChallenge(Integer.parseInt(cid), hashtag), context);
						}
					}
				});
				break;

			case CHALLENGE_TOP:
				parts = WonChallengeParser.splitParams(current.get(NotificationsFragment.dataKey));

				fieldTimestamp.setText(current
						.get(NotificationsFragment.timestampKey));

				// Only the hashtag is formatted into this title, so highlightName is skipped.
				text = String.format(
						resources.getString(R.string.notification_challenge_top),
						parts[1]);

				s1 = new SpannableString(text);
				s1 = highlightHashtag(s1, parts[1]);

				fieldTitle.setText(s1);

				item.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						((MainActivity)context).showBestChallenge();
					}
				});

				break;
			case CHALLENGE_INVITATION:

				parts = WonChallengeParser.splitParams(current.get(NotificationsFragment.dataKey));	
				text = String
						.format(resources
								.getString(R.string.notification_challenge_invitation),
								current.get(NotificationsFragment.userFromKey),
								parts[1]);
				s1 = new SpannableString(text);
				s1 = highlightName(s1,
						current.get(NotificationsFragment.userFromKey));
				s1 = highlightHashtag(s1, parts[1]);
				
				fieldTitle.setText(s1);
				fieldTimestamp.setText(current
						.get(NotificationsFragment.timestampKey));
				break;

			case CHALLENGE_NEW_PUBLICATION_OF_FRIEND:
				parts = WonChallengeParser.splitParams(current.get(NotificationsFragment.dataKey));
				text = String
						.format(resources
								.getString(R.string.notification_new_publication_of_friend),
								current.get(NotificationsFragment.userFromKey),
								parts[1]);
				s1 = new SpannableString(text);
				s1 = highlightName(s1,
						current.get(NotificationsFragment.userFromKey));
				s1 = highlightHashtag(s1, parts[1]);
				
				fieldTitle.setText(s1);
				fieldTimestamp.setText(current
						.get(NotificationsFragment.timestampKey));
				break;

			case COMMENT_LIKED:
				
				parts = WonChallengeParser.splitParams(current.get(NotificationsFragment.dataKey));
				text = String.format(
						resources.getString(R.string.notification_comment_liked),
						current.get(NotificationsFragment.userFromKey),
						parts[1]);

				s1 = new SpannableString(text);
				s1 = highlightName(s1, current.get(NotificationsFragment.userFromKey));
				s1 = highlightHashtag(s1, parts[1]);
				
				fieldTitle.setText(s1);
				fieldTimestamp.setText(current
						.get(NotificationsFragment.timestampKey));
				break;

			// end of switch(type)
			}
			if (type == NotificationType.CHALLENGE_CREATED
					|| type == NotificationType.CHALLENGE_NEW_PUBLICATION_IN_YOURS
					|| type == NotificationType.COMMENT_LIKED
					|| type == NotificationType.CHALLENGE_INVITATION
					|| type == NotificationType.CHALLENGE_NEW_PUBLICATION_OF_FRIEND) {
				item.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						current = notifications
								.get(position);
						// Splits the raw data on "&" itself instead of using the parts from
						// splitParams, reading the id at index 0 and the hashtag at index 1. For
						// example, data "42&#run" gives cid "42" and hashtag "#run". The data must
						// contain an "&", or parts[1] is out of bounds.
						String[] parts = current.get(
								NotificationsFragment.dataKey).split("&");
						Intent i = new Intent(context,
								PublicationsActivity.class);
						i.putExtra("challenge_cid", parts[0]);
						i.putExtra("challenge_hashtag", parts[1]);
						context.startActivity(i);
						((Activity)context).overridePendingTransition(2130772013, 2130772020);
					}
				});

			}

			this.icon = item
					.findViewById(R.id.notifications_icon);
			// The three system types show the launcher icon. Every other type loads the sender's
			// picture URL through Glide as a circle, showing the placeholder until it arrives.
			if (type == NotificationType.SIMPLE || type == NotificationType.CHALLENGE_TOP || type == NotificationType.CHALLENGE_YOU_WON){
				icon.setImageDrawable(this.context.getResources().getDrawable(R.mipmap.ic_launcher));
			} else {
				RequestBuilder<Drawable> request = Glide.with(this.context).load(current.get(NotificationsFragment.pictureKey)).centerCrop();
				request.circleCrop().placeholder(R.drawable.notification_avatar_placeholder).into(icon);
				icon.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						current = notifications
								.get(position);
						ChallengeDialog dialog = new ChallengeDialog(context);
						// Drops the first character of the stored sender, so an empty sender makes
						// substring throw. It uses the inflater set at the top of getView.
						dialog.showDialog(current.get(NotificationsFragment.userFromKey).substring(1), inflater);
					}
				});
			}

		}

		return item;

	}

}
