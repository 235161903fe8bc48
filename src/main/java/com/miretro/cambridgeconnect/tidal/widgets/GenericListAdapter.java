/*
 * Binds a shared list of ListItem rows to a RecyclerView, drawing each row with the layout its
 * RowLayoutTypeEnum selects. getItemViewType turns the row type into its ordinal,
 * onCreateViewHolder maps that number back with RowLayoutTypeEnum.fromValue to inflate a layout,
 * and ListHolder looks up only the views that layout carries. onBindViewHolder fills whichever
 * views are present, loads artwork with Picasso and wires clicks to the ListGridItemListener on a
 * view that depends on the row type. The add and clear methods change the list in place, and of
 * those only the footer methods notify the RecyclerView.
 */
package com.miretro.cambridgeconnect.tidal.widgets;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.miretro.cambridgeconnect.R;
import com.miretro.cambridgeconnect.tidal.Logger;
import com.squareup.picasso.Picasso;

import java.util.Iterator;
import java.util.List;

public class GenericListAdapter extends RecyclerView.Adapter<GenericListAdapter.ListHolder> {

    /**
     * Held by reference, not copied, so the caller's list and this adapter see the same edits.
     */
    private final List<ListItem> mListItems;
    private final Context mContext;
    /**
     * Called directly by every click, long-click and context-menu handler set in onBindViewHolder,
     * so it must be non-null whenever such a row can be tapped.
     */
    private ListGridItemListener mListGridItemListener;

    public GenericListAdapter(@NonNull Context context, @NonNull List<ListItem> listItems, final ListGridItemListener listGridItemListener) {
        mListItems = listItems;
        mContext = context;
        mListGridItemListener = listGridItemListener;
    }

    /**
     * Appends without notifying the RecyclerView; the caller must notify afterwards for the new
     * rows to appear.
     */
    public void add(@NonNull List<ListItem> listItems) {
        mListItems.addAll(listItems);
    }

    /**
     * Appends a LOADING row at the end and redraws; each call adds another row, so pair each call
     * with one hideLoadingFooter.
     */
    public void showLoadingFooter() {
        mListItems.add(new ListItem(RowLayoutTypeEnum.LOADING));
        notifyDataSetChanged();
    }

    /**
     * Removes only the first LOADING row found and notifies only when one was removed; with no
     * LOADING row the list and view stay as they are.
     */
    public void hideLoadingFooter() {
        final Iterator<ListItem> iterator = mListItems.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getRowLayoutTypeEnum() == RowLayoutTypeEnum.LOADING) {
                iterator.remove();
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Like add, this does not notify, so the view keeps showing the old rows until the caller
     * does.
     */
    public void clearAndAdd(@NonNull List<ListItem> listItems) {
        if (mListItems != null && mListItems.size() > 0) {
            mListItems.clear();
        }
        add(listItems);
    }

    public void clear() {
        if (mListItems != null && mListItems.size() > 0) {
            mListItems.clear();
        }
    }

    /**
     * The view type is the row type's ordinal, e.g. LOADING gives 4, which onCreateViewHolder
     * decodes with RowLayoutTypeEnum.fromValue(4); -1 arises only for an empty list, where
     * getItemAtPosition returns null. Reordering the enum constants changes these numbers but
     * keeps encoding and decoding in step.
     */
    @Override
    public int getItemViewType(int position) {
        final ListItem listItem = getItemAtPosition(position);
        return listItem == null ? -1 : listItem.getRowLayoutTypeEnum().ordinal();
    }

    @Override
    public ListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Logger.d("onCreateViewHolder() called with: parent = [" + parent + "], viewType = [" + viewType + "]");
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View view = null;
        final RowLayoutTypeEnum rowLayoutTypeEnum = RowLayoutTypeEnum.fromValue(viewType);
        switch (rowLayoutTypeEnum) {
            case HEADER:
                view = inflater.inflate(R.layout.row_layout_header, parent, false);
                break;
            case HEADER_TEXT:
                view = inflater.inflate(R.layout.row_layout_header_text, parent, false);
                break;
            case LIST_HEADER_TEXT:
                view = inflater.inflate(R.layout.list_row_layout_header_text, parent, false);
                break;
            case LIST_TEXT:
                view = inflater.inflate(R.layout.row_layout_list_text, parent, false);
                break;
            case GRID_TEXT:
                view = inflater.inflate(R.layout.row_layout_grid_text, parent, false);
                break;
            case LIST_TEXT_SUBTEXT:
            case GRID_TEXT_SUBTEXT:
                view = inflater.inflate(R.layout.row_layout_list_text_subtext, parent, false);
                break;
            case LIST_TEXT_ART:
                view = inflater.inflate(R.layout.row_layout_list_text_art, parent, false);
                break;
            case GRID_TEXT_ART:
                view = inflater.inflate(R.layout.row_layout_grid_text_art, parent, false);
                break;
            case LIST_TEXT_SUBTEXT_ART:
                view = inflater.inflate(R.layout.row_layout_list_text_subtext_art, parent, false);
                break;
            case GRID_TEXT_SUBTEXT_ART:
                view = inflater.inflate(R.layout.row_layout_grid_text_subtext_art, parent, false);
                break;
            case LOADING:
                view = inflater.inflate(R.layout.row_layout_loading, parent, false);
                break;
        }
        // A GRID_TEXT_SUBTEXT view type shares the text-with-subtext layout, which has the views
        // that ListHolder looks up for it.
        return new ListHolder(view, rowLayoutTypeEnum);
    }

    /**
     * Returns null only for an empty list; on a non-empty list an out-of-range position throws
     * from List.get instead of returning null.
     */
    public ListItem getItemAtPosition(int position) {
        if (mListItems != null && mListItems.size() > 0) {
            return mListItems.get(position);
        } else {
            return null;
        }
    }

    /**
     * Holders are reused for rows of the same view type, so every view this row type uses is set
     * again here: the title text, the subtitle visibility, the artwork and the listeners.
     */
    @Override
    public void onBindViewHolder(ListHolder holder, final int position) {
        Logger.d("onBindViewHolder() called with: holder = [" + holder + "], position = [" + position + "]");
        final ListItem item = getItemAtPosition(position);

        if (item == null) {
            return;
        }

        if (holder.mTitleText != null) {
            holder.mTitleText.setText(item.getTitle());
        }

        // A null subtitle hides the view with GONE, which also gives up its space, so text from a
        // previously bound row never shows.
        if (holder.mSubTitleText != null) {
            if (item.getSubTitle() != null) {
                holder.mSubTitleText.setText(item.getSubTitle());
                holder.mSubTitleText.setVisibility(View.VISIBLE);
            } else {
                holder.mSubTitleText.setVisibility(View.GONE);
            }

        }

        // Set up album art
        if (holder.mAlbumArtImageView != null) {
            // Defaults to the track placeholder; an ExtraItem of album or artist type picks the
            // matching placeholder, and any other extra info keeps the default.
            int placeHolderDrawable = R.drawable.missing_artwork_track;
            if (item.getExtraInfo() instanceof ExtraItem) {
                final ExtraItem extraItem = (ExtraItem) item.getExtraInfo();
                if (extraItem.getItemType() == ExtraItem.ExtraItemType.ALBUM_EXTRA_ITEM) {
                    placeHolderDrawable = R.drawable.missing_artwork_album;
                } else if (extraItem.getItemType() == ExtraItem.ExtraItemType.ARTIST_EXTRA_ITEM) {
                    placeHolderDrawable = R.drawable.missing_artwork_artist;
                }
            }
            // Picasso cancels an earlier request aimed at the same ImageView when a new one
            // targets it, so a reused row does not end up with the previous row's art.
            Picasso.with(mContext)
                    .load(item.getAlbumArtURI())
                    .placeholder(placeHolderDrawable)
                    .into(holder.mAlbumArtImageView);
        }

        // Listeners go on a different view per type: the title for HEADER, LIST_TEXT and
        // GRID_TEXT, the subtitle (click only) for the two header-text types, and the root layout
        // for the rest; LOADING and INVALID rows get none. Each handler captures the item and the
        // position from this bind.
        switch (item.getRowLayoutTypeEnum()) {
            case HEADER:
            case LIST_TEXT:
            case GRID_TEXT:
                if (holder.mTitleText != null) {
                    holder.mTitleText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mListGridItemListener.onItemClicked(view, item, position);
                        }
                    });
                    holder.mTitleText.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            // The listener's result is returned, so it decides whether the long
                            // click is consumed; the results of onItemClicked and
                            // onCreateContextMenu are discarded.
                            return mListGridItemListener.onItemLongClicked(view, item, position);
                        }
                    });
                    holder.mTitleText.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                        @Override
                        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                            mListGridItemListener.onCreateContextMenu(menu, view, menuInfo);
                        }
                    });
                }
                break;
            case HEADER_TEXT:
            case LIST_HEADER_TEXT:
                if (holder.mSubTitleText != null) {
                    holder.mSubTitleText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mListGridItemListener.onItemClicked(view, item, position);
                        }
                    });
                }
                break;
            case LIST_TEXT_SUBTEXT:
            case LIST_TEXT_ART:
            case GRID_TEXT_ART:
            case LIST_TEXT_SUBTEXT_ART:
            case GRID_TEXT_SUBTEXT_ART:
            case GRID_TEXT_SUBTEXT:
                if (holder.mRootLayout != null) {

                    holder.mRootLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mListGridItemListener.onItemClicked(view, item, position);
                        }
                    });

                    holder.mRootLayout.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            return mListGridItemListener.onItemLongClicked(view, item, position);
                        }
                    });

                    holder.mRootLayout.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                        @Override
                        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                            mListGridItemListener.onCreateContextMenu(menu, view, menuInfo);
                        }
                    });
                }
                break;
        }
    }

    @Override
    public int getItemCount() {
        return mListItems.size();
    }

    /**
     * Holds the views found once, when the holder is created; any view a row type does not look up
     * stays null, and onBindViewHolder uses that null to skip it. LOADING rows look up nothing.
     */
    static class ListHolder extends RecyclerView.ViewHolder {
        private View mRootLayout;
        private TextView mTitleText;
        private TextView mSubTitleText;
        private ImageView mAlbumArtImageView;

        ListHolder(View itemView, RowLayoutTypeEnum rowLayoutTypeEnum) {
            super(itemView);

            Logger.d("ListHolder() called with: itemView = [" + itemView + "], rowLayoutTypeEnum = [" + rowLayoutTypeEnum + "]");

            switch (rowLayoutTypeEnum) {
                case HEADER:
                case LIST_TEXT:
                case GRID_TEXT:
                    mTitleText = (TextView) itemView.findViewById(R.id.titleTextView);
                    break;
                case HEADER_TEXT:
                case LIST_HEADER_TEXT:
                case LIST_TEXT_SUBTEXT:
                case GRID_TEXT_SUBTEXT:
                    // The two header-text types also fetch the root layout, though binding
                    // attaches their click only to the subtitle.
                    mRootLayout = itemView.findViewById(R.id.rowRootLayout);
                    mTitleText = (TextView) itemView.findViewById(R.id.titleTextView);
                    mSubTitleText = (TextView) itemView.findViewById(R.id.subtitleTextView);
                    break;
                case LIST_TEXT_ART:
                case GRID_TEXT_ART:
                    mRootLayout = itemView.findViewById(R.id.rowRootLayout);
                    mTitleText = (TextView) itemView.findViewById(R.id.titleTextView);
                    mAlbumArtImageView = (ImageView) itemView.findViewById(R.id.albumArtImageView);
                    break;
                case LIST_TEXT_SUBTEXT_ART:
                case GRID_TEXT_SUBTEXT_ART:
                    mRootLayout = itemView.findViewById(R.id.rowRootLayout);
                    mTitleText = (TextView) itemView.findViewById(R.id.titleTextView);
                    mSubTitleText = (TextView) itemView.findViewById(R.id.subtitleTextView);
                    mAlbumArtImageView = (ImageView) itemView.findViewById(R.id.albumArtImageView);
                    break;
            }
        }
    }

    /**
     * The two click methods receive the touched view plus the item and position captured at bind
     * time; context-menu creation gets only the standard menu arguments.
     */
    public interface ListGridItemListener {

        boolean onItemClicked(View itemView, ListItem item, int adapterPosition);

        boolean onItemLongClicked(View itemView, ListItem item, int adapterPosition);

        boolean onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo);
    }
}
