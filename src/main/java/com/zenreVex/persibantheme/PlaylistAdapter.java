/*
 * Binds a Playlist's AudioItems to rows inflated from the layout id the caller passes in, and
 * reports taps and long-press menus back as adapter positions. The playlist can be replaced or set
 * to null, and a null playlist shows an empty list. The playing marker is worked out from the
 * playlist's current index and its playbackState only when a row is bound, so a change to either
 * shows once the rows are bound again, for example through setPlaylist.
 */
package com.zenreVex.persibantheme;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in a screen's row layout, marks the row the player is on, and passes
 * a row's tap and context menu to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ItemContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ItemContextMenuListener contextMenuListener;
	/**
	 * Layout resource inflated for every row. It must contain row_title, row_description and
	 * row_playing, because RowHolder looks up those three ids.
	 */
	private final int rowLayout;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	/**
	 * Replaces the whole list and rebinds every row. Passing null empties the list.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView attaches the row to the list itself.
		final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The position is read when the tap happens, not captured at bind time, so a
				// holder reused for another row reports that row. While the adapter is updating it
				// can be RecyclerView.NO_POSITION (-1), which is passed to the listener unchanged.
				clickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
				contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		// The result is not null-checked here. RecyclerView binds only positions below
		// getItemCount, which is 0 when playlist is null, so playlist is set whenever this runs.
		AudioItem item = getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// The marker shows only on the current index and only while the state is not Stopped, so a
		// paused current track keeps its marker. INVISIBLE rather than GONE keeps the row from
		// reflowing.
		boolean playing = playlist.isCurrentIndex(position) && playlist.playbackState != AudioService.PlaybackState.Stopped;
		holder.marker.setVisibility(playing ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Looks up the three views once per inflated row, so binding never searches the view tree.
	 */
	static class RowHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;
		final ImageView marker;

		RowHolder(View row) {
			super(row);
			title = row.findViewById(R.id.row_title);
			description = row.findViewById(R.id.row_description);
			marker = row.findViewById(R.id.row_playing);
		}
	}
}
