/*
 * Renders each friend row as an @-prefixed pseudo, a circular avatar and a checkbox, and keeps the
 * fragment's shared selectedIds list in step with every tap. Views are recycled, so each getView
 * call resets the checkbox from that list rather than trusting the view's old state. The row
 * position is stored as a tag, and both click listeners use it to find the row that was tapped.
 */
package selectablefriends;

import app.challenge.HashtagUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.prirario.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows are HashMaps keyed by SelectableFriendsFragment's key names. Checked state is kept in its
 * static selectedIds as pseudo values.
 */
public class FriendsListAdapter extends BaseAdapter
{
	private Context context;

	ArrayList<HashMap<String, String>> items;
	/**
	 * Shared scratch reference, overwritten by every getView call and every click, so it only
	 * holds the row most recently touched.
	 */
	HashMap<String, String>            currentItem = new HashMap<>();

	private ImageView avatarView;

	LayoutInflater inflater;

	@SuppressLint("WrongConstant")
	private LayoutInflater getInflater()
	{
		// The inflater is fetched from the context again on every call and cached in the field.
		inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		return inflater;
	}

	public FriendsListAdapter(Context context,
	                           ArrayList<HashMap<String, String>> friendsList)
	{
		this.context = context;
		this.items = friendsList;
	}

	@Override
	public int getCount()
	{
		return this.items.size();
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

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		if (view == null)
		{
			// A new view is inflated only when no recycled one is given; the steps below rebind
			// every field, so a reused view shows no stale data.
			view = this.getInflater().inflate(R.layout.adapter_friend, parent, false);
		}

		currentItem = this.items.get(position);

		TextView pseudoView = view.findViewById(R.id.friendPseudo);

		pseudoView.setText(HashtagUtils.addAtPrefix(currentItem.get(SelectableFriendsFragment.pseudoKey)));

		this.avatarView = view.findViewById(R.id.friendProfileImage);

		final CheckBox checkBox = view.findViewById(R.id.friendCheckbox);
		// Reset before the lookup so a recycled view that was checked for another row starts
		// unchecked.
		checkBox.setChecked(false);
		if (SelectableFriendsFragment.selectedIds.contains(
				currentItem.get(SelectableFriendsFragment.pseudoKey)))
		{
			checkBox.setChecked(true);
		}
		checkBox.setVisibility(View.VISIBLE);
		checkBox.setTag(position);
		checkBox.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The position comes from the tag set at bind time, not from the captured
				// position.
				int pos = (int) v.getTag();
				currentItem = items.get(pos);

				// The CheckBox has already toggled itself before onClick runs, so isChecked gives
				// the new state.
				if (checkBox.isChecked())
				{
					SelectableFriendsFragment.selectedIds.add(
							currentItem.get(SelectableFriendsFragment.pseudoKey));
				}
				else
					SelectableFriendsFragment.selectedIds.remove(
							currentItem.get(SelectableFriendsFragment.pseudoKey));
			}
		});


		Glide.with(this.context)
				.load(currentItem.get(SelectableFriendsFragment.pictureKey))
				.centerCrop()
				.circleCrop()
				.placeholder(R.drawable.img_default_profile)
				.into(this.avatarView);

		view.setTag(position);
		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				int pos = (int) view.getTag();
				currentItem = items.get(pos);
				// A tap on the row toggles the box by hand, so the list update follows the state
				// before the toggle.
				if (checkBox.isChecked()){
					checkBox.setChecked(false);
					SelectableFriendsFragment.selectedIds.remove(
							currentItem.get(SelectableFriendsFragment.pseudoKey)
					);
				}
				else{
					checkBox.setChecked(true);
					SelectableFriendsFragment.selectedIds.add(
							currentItem.get(SelectableFriendsFragment.pseudoKey)
					);
				}
			}
		});

		return view;
	}
}
