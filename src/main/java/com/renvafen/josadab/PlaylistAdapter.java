/*
 * Binds each track of the held playlist to a row built from the given layout, showing its title
 * and marking the playlist's current index as activated. Taps and context menu requests on a row
 * go to the two listeners with that row's adapter position. setPlaylist swaps the source and
 * redraws every row.
 */
package com.renvafen.josadab;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks by title, the current one activated. A tap selects a track and a long
 * press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

	interface PlaylistItemClickListener {
		void onPlaylistItemSelected(int index);
	}

	interface PlaylistContextMenuListener {
		void onCreatePlaylistContextMenu(ContextMenu menu, int index);
	}

	private final LayoutInflater inflater;
	private final PlaylistItemClickListener clickListener;
	private final PlaylistContextMenuListener menuListener;
	private final int rowLayoutId;
	private Playlist playlist;

	PlaylistAdapter(Context context, PlaylistItemClickListener clickListener, PlaylistContextMenuListener menuListener, Playlist playlist, int rowLayoutId) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	AudioItem getItem(int index) {
		return playlist != null ? playlist.getItem(index) : null;
	}

	@Override
	public int getItemCount() {
		// With no playlist the list is empty, so onBindViewHolder only runs while a playlist is
		// set.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(inflater.inflate(rowLayoutId, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		holder.title.setText(playlist.getItem(position).title);
		// Activation changes only when a row is rebound, so a change of the current index shows
		// only after the rows are notified, for example through setPlaylist.
		holder.itemView.setActivated(position == playlist.getCurrentIndex());
	}

	final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;

		ViewHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.title_text);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			if (clickListener != null) {
				// getAdapterPosition returns NO_POSITION (-1) while the row is being removed or
				// laid out again, and the listener gets that value as it is.
				clickListener.onPlaylistItemSelected(getAdapterPosition());
			}
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			menuListener.onCreatePlaylistContextMenu(menu, getAdapterPosition());
		}
	}
}
