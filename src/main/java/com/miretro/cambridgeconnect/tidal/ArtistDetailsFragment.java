/*
 * Shows one artist's page: a header with the artist picture and a row of album tiles, followed by
 * a list of the artist's top tracks. The artist item passed in the fragment arguments drives the
 * fetch, and the fetched ArtistDataSet feeds the header, footer, empty-list text and floating
 * button. Tapping the picture opens a dialog that loads the biography and turns its embedded
 * artist and album links into clickable spans, each opening its own detail page by local
 * broadcast. A track tap stores the row and opens a context menu, and the menu choice starts
 * playback on the current UPnP device unless that device is in idle mode.
 */
package com.miretro.cambridgeconnect.tidal;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miretro.cambridgeconnect.R;
import com.miretro.cambridgeconnect.SMApplication;
import com.miretro.cambridgeconnect.activities.BaseServiceBinderDrawerActivity;
import com.miretro.cambridgeconnect.tidal.exception.TidalException;
import com.miretro.cambridgeconnect.tidal.models.Album;
import com.miretro.cambridgeconnect.tidal.models.Artist;
import com.miretro.cambridgeconnect.tidal.models.ArtistBio;
import com.miretro.cambridgeconnect.tidal.models.ArtistDataSet;
import com.miretro.cambridgeconnect.tidal.recommends.tracks.BaseTracksFragment;
import com.miretro.cambridgeconnect.tidal.sdk.AlbumArtUtils;
import com.miretro.cambridgeconnect.tidal.sdk.ResponseListener;
import com.miretro.cambridgeconnect.tidal.sdk.TidalSDK;
import com.miretro.cambridgeconnect.tidal.widgets.AbsProgressFragment;
import com.miretro.cambridgeconnect.tidal.widgets.ExtraItem;
import com.miretro.cambridgeconnect.tidal.widgets.ListItem;
import com.miretro.cambridgeconnect.tidal.widgets.RowLayoutTypeEnum;
import com.miretro.cambridgeconnect.tidal.widgets.WimpLinkInfo;
import com.google.gson.Gson;
import com.velrevo.platinum.UPnP;

import java.util.ArrayList;
import java.util.List;

public class ArtistDetailsFragment extends BaseTracksFragment {

    /**
     * Item that opened this page, read from the arguments in onCreate and null if there were none;
     * onFetchRequest dereferences it without a check, so the arguments must carry it.
     */
    private ExtraItem mArtistItem;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // onHeaderSubTitleClicked sends the artist under this same extra key, so the page it
            // opens reads its item by the same name.
            mArtistItem = (ExtraItem) getArguments().getSerializable("com.miretro.cambridgeconnect.tidal.extra.selected_item");
        }
    }

    @Override
    protected AbsProgressFragment.HeaderViewType getHeaderViewType() {
        return AbsProgressFragment.HeaderViewType.ALBUM_ART_TITLE_ACTION_TILES;
    }

    @Override
    protected boolean displayFloatingActionButton() {
        // The floating action button shows only once the data has arrived and the artist has at
        // least one top track.
        return mArtistDataSet != null && mArtistDataSet.getTrackDataSet() != null && mArtistDataSet.getTrackDataSet().getTrackCount() > 0;
    }

    @Override
    protected int getEmptyResultTextRes() {
        ArtistDataSet artistDataSet = (ArtistDataSet) getFetchedResponse();
        // If the artist has albums, they already fill the header, so the list area shows the
        // empty-text string; with no albums it reports that no data is available.
        return artistDataSet != null && artistDataSet.getAlbumDataSet() != null && artistDataSet.getAlbumDataSet().getAlbumCount() != 0 ? R.string.tidal_no_text : R.string.tidal_no_data_available;

    }

    @Override
    protected String getHeaderTitleText() {
        return getString(R.string.tidal_albums);
    }

    @Override
    protected String getHeaderSubTitleText() {
        return getString(R.string.tidal_header_more);
    }

    @Override
    protected void onHeaderSubTitleClicked(int titleTextId, String titleTextStr) {
        // Asks the host, by local broadcast, to open the full album list for this artist;
        // mArtistDataSet is read without a null check here, so the data must already be fetched.
        Intent intent = new Intent("com.miretro.cambridgeconnect.tidal.artist_albums_fragment");
        intent.putExtra("com.miretro.cambridgeconnect.tidal.extra.selected_item", mArtistDataSet.getArtist());
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    @Override
    protected String getHeaderAlbumArtUri() {
        if (mArtistDataSet != null && mArtistDataSet.getArtist() != null) {
            // Until the data set arrives this returns null, and the header uses the default artist
            // artwork below.
            return AlbumArtUtils.getAlbumArtUrl(mArtistDataSet.getArtist().getPicture(), AlbumArtUtils.ArtistSize.SIZE_320x320);
        }
        return null;
    }

    @Override
    protected int getHeaderDefaultAlbumArt() {
        return R.drawable.missing_artwork_artist;
    }

    @Override
    protected void onHeaderAlbumArtClicked() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        ViewGroup dialogLayout = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.layout_dialog_text, null);
        alertDialogBuilder.setView(dialogLayout);
        final ProgressBar progressBar = (ProgressBar) dialogLayout.findViewById(R.id.loadingProgressBar);
        progressBar.setVisibility(View.VISIBLE);
        final TextView textView = (TextView) dialogLayout.findViewById(R.id.text2);

        alertDialogBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        // The dialog is created before the request so that every clickable span built in the
        // callback can capture it and close it when a link is followed.
        final AlertDialog alert = alertDialogBuilder.create();

        // The callback arrives after show() below, so the progress bar stays visible until either
        // a response or an error comes back.
        TidalSDK.getInstance().getArtistBio(String.valueOf(mArtistDataSet.getArtist().getId()), true, new ResponseListener() {
            @Override
            public void OnResponse(Object response) {
                if (response instanceof ArtistBio) {
                    // The biography comes as HTML and is flattened to plain text before links are
                    // searched for.
                    String textData = Html.fromHtml(((ArtistBio) response).getText()).toString();
                    ArrayList<WimpLinkInfo> collectedWimpLinks = HelperUtils.getClickSpannablesFromText(textData);
                    for (WimpLinkInfo wimpLink : collectedWimpLinks) {
                        // Each raw link found in the text is replaced by its display content, so
                        // the dialog shows names rather than link markup and the indexes below
                        // refer to the final text.
                        textData = textData.replace(wimpLink.getWimpLink(), wimpLink.getContent());
                    }
                    Spannable spannedTxt = Spannable.Factory.getInstance().newSpannable(textData);
                    for (WimpLinkInfo wimpLinkInfo : collectedWimpLinks) {
                        // Every occurrence of the content gets a span, not just the first; for
                        // "Foo and Foo" with content "Foo" the spans cover 0 to 3 and 8 to 11.
                        if (textData.contains(wimpLinkInfo.getContent())) {
                            int startIndex = textData.indexOf(wimpLinkInfo.getContent());
                            int endIndex = textData.indexOf(wimpLinkInfo.getContent()) + wimpLinkInfo.getContent().length();
                            while (startIndex != -1 && endIndex != -1) {
                                spannedTxt.setSpan(getClickableForWimpLink(wimpLinkInfo, alert), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                // The next search starts just past the current match, so one
                                // occurrence never gets two spans.
                                startIndex = textData.indexOf(wimpLinkInfo.getContent(), startIndex + wimpLinkInfo.getContent().length());
                                // The loop ends once startIndex becomes -1; endIndex is rebuilt
                                // from the new startIndex on each pass.
                                endIndex = textData.indexOf(wimpLinkInfo.getContent(), startIndex) + wimpLinkInfo.getContent().length();
                            }
                        }
                    }
                    textView.setText(spannedTxt);
                    // Without LinkMovementMethod the TextView does not pass taps to the
                    // ClickableSpans.
                    textView.setMovementMethod(new LinkMovementMethod());
                }
                // The spinner is hidden even when the response is not an ArtistBio, in which case
                // the text stays empty.
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void OnErrorResponse(TidalException exception) {
                // The callback can arrive after the fragment's view is gone; the check skips the
                // view updates and the getString calls in that case.
                if (getView() != null) {
                    if (exception == null || exception.getError() == null) {
                        textView.setText(getString(R.string.tidal_problem_with_the_connection));
                    } else {
                        // Only sub-status 2001 gets the bio-unavailable message; other errors that
                        // carry an error object leave the text as it was and just hide the
                        // spinner.
                        if (exception.getError().getSubStatus() == 2001)
                            textView.setText(getString(R.string.tidal_artist_bio_unavailable));
                    }
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
        // show alert dialog
        alert.show();
    }

    /**
     * Builds the span for one biography link: for ARTIST or ALBUM it makes a model object,
     * serializes it with Gson into an ExtraItem, broadcasts the matching detail page and closes
     * the dialog; other content types do nothing. Integer.valueOf needs the content id to be a
     * numeric string.
     */
    private ClickableSpan getClickableForWimpLink(final WimpLinkInfo wimpLinkInfo, final AlertDialog alertDialog) {
        return new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                switch (wimpLinkInfo.getContentType()) {
                    case ARTIST:
                        Artist artist = new Artist();
                        artist.setId(Integer.valueOf(wimpLinkInfo.getContentId()));
                        artist.setName(wimpLinkInfo.getContent());
                        artist.setPicture(wimpLinkInfo.getImageId());
                        ExtraItem item = new ExtraItem(wimpLinkInfo.getContentId(), wimpLinkInfo.getContent(), null, ExtraItem.ExtraItemType.ARTIST_EXTRA_ITEM, AlbumArtUtils.getAlbumArtUrl(wimpLinkInfo.getImageId(), AlbumArtUtils.ArtistSize.SIZE_320x320), new Gson().toJson(artist));
                        HelperUtils.launchContentDetails(LocalBroadcastManager.getInstance(getContext()), "com.miretro.cambridgeconnect.tidal.artist_details_fragment", item);
                        alertDialog.dismiss();
                        break;
                    case ALBUM:
                        Album album = new Album();
                        album.setId(Integer.valueOf(wimpLinkInfo.getContentId()));
                        album.setTitle(wimpLinkInfo.getContent());
                        album.setCover(wimpLinkInfo.getImageId());
                        ExtraItem albumItem = new ExtraItem(String.valueOf(wimpLinkInfo.getContentId()), wimpLinkInfo.getContent(), ExtraItem.ExtraItemType.ALBUM_EXTRA_ITEM, AlbumArtUtils.getAlbumArtUrl(wimpLinkInfo.getImageId(), AlbumArtUtils.AlbumSize.SIZE_320x320), null, null, 0, new Gson().toJson(album));
                        HelperUtils.launchContentDetails(LocalBroadcastManager.getInstance(getContext()), "com.miretro.cambridgeconnect.tidal.album_details_fragment", albumItem);
                        alertDialog.dismiss();
                        break;
                }
            }
        };
    }

    @Override
    protected String getActionBarTitle() {
        // Prefers the item's subtitle, falls back to its title, and gives an empty string when no
        // item was passed.
        return mArtistItem != null ? mArtistItem.getSubtitle() != null ? mArtistItem.getSubtitle() : mArtistItem.getTitle() : "";
    }

    @Override
    protected String getFooterText() {
        ArtistDataSet artistDataSet = (ArtistDataSet) getFetchedResponse();
        // The top-tracks footer label appears only when at least one track was fetched; otherwise
        // null is returned.
        return artistDataSet != null && artistDataSet.getTrackDataSet() != null && artistDataSet.getTrackDataSet().getTrackCount() != 0 ? getString(R.string.tidal_artist_top_tracks) : null;
    }

    @Override
    protected void onFetchRequest(int offset, int limit) {
        // A sub id, when present, takes the place of the main id as the artist to fetch.
        String artistId = mArtistItem.getSubId() == null ? mArtistItem.getId() : mArtistItem.getSubId();
        // This fragment is passed as the listener, so the result comes back through its own
        // response callbacks.
        TidalSDK.getInstance().getArtistDetails(artistId, false, 5, offset, limit, this);
    }

    @Override
    protected List<ListItem> getHeaderContentItems() {
        List<ListItem> listItems = new ArrayList<>();
        ArtistDataSet artistDataSet = (ArtistDataSet) getFetchedResponse();
        if (artistDataSet != null && artistDataSet.getAlbumDataSet() != null) {
            // Albums become grid tiles for the header; without data the header gets an empty list
            // rather than null.
            listItems = HelperUtils.getListItemsFromAlbumDataSet(artistDataSet.getAlbumDataSet(), RowLayoutTypeEnum.GRID_TEXT_ART);
        }
        return listItems;
    }

    @Override
    protected void onHeaderTileClicked(ListItem item) {
        // Only tiles that carry an ExtraItem can open an album page; any other tile is ignored.
        if (item != null && item.getExtraInfo() != null && item.getExtraInfo() instanceof ExtraItem) {
            ExtraItem extraItemAlbum = (ExtraItem) item.getExtraInfo();
            HelperUtils.launchContentDetails(LocalBroadcastManager.getInstance(getContext()), "com.miretro.cambridgeconnect.tidal.album_details_fragment", extraItemAlbum);
        }
    }

    @Override
    protected void onItemClicked(View view, ListItem item, int pos) {
        // The context menu opened here reads the stored row in onContextItemSelected.
        if (view != null && item != null) {
            //store the selected item in case there are a lot of clicks before a selection. This way it won't do anything if it has been cleared
            this.mSelectedItem = item;
            view.showContextMenu();
        }
    }

    @Override
    protected boolean onItemLongClicked(View view, ListItem item, int pos) {
        // A long press stores the row the same way; a null view or item falls back to the parent
        // handling.
        if (view != null && item != null) {
            //store the selected item in case there are a lot of clicks before a selection. This way it won't do anything if it has been cleared
            this.mSelectedItem = item;
            return false;
        }
        return super.onItemLongClicked(view, item, pos);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        if (mSelectedItem != null && mSelectedItem.getExtraInfo() instanceof ExtraItem) {
            UPnP upnp = SMApplication.getInstance().getUPnP();
            // When the device is in idle mode, a dialog is shown and playback is not started;
            // mSelectedItem is kept in that case.
            if (upnp != null && upnp.currentDevice != null && upnp.currentDevice.idleModeEnabled() && getActivity() instanceof BaseServiceBinderDrawerActivity) {
                ((BaseServiceBinderDrawerActivity) getActivity()).displayIdleModeDialog(upnp.currentDevice);
                return false;
            } else {
                // Plays the chosen track with the artist as parent, then clears the selection so a
                // later menu choice without a new tap takes the artist branch instead.
                HelperUtils.launchPlayback(getContext(), getParentExtraItem(), (ExtraItem) mSelectedItem.getExtraInfo(), ((ExtraItem) mSelectedItem.getExtraInfo()).getId(), menuItem.getItemId());
                mSelectedItem = null;
                return true;
            }
        } else if (mArtistItem != null) {
            // With no row selected but an artist known, the menu choice plays the artist's
            // children directly.
            HelperUtils.launchPlayback(getContext(), getParentExtraItem(), null, null, menuItem.getItemId());//set null as we directly play the children of the artist
            return true;
        }
        return false;
    }

    /**
     * If the page was opened from an item that is not an artist item, an artist ExtraItem is built
     * from the fetched artist so playback always gets an artist parent when the data is present;
     * otherwise mArtistItem is returned as is, possibly null.
     */
    private ExtraItem getParentExtraItem() {
        ExtraItem parentExtraItemArtist = mArtistItem;
        if (parentExtraItemArtist != null && !parentExtraItemArtist.getItemType().equals(ExtraItem.ExtraItemType.ARTIST_EXTRA_ITEM) && mArtistDataSet != null && mArtistDataSet.getArtist() != null) {
            Artist artist = mArtistDataSet.getArtist();
            parentExtraItemArtist = new ExtraItem(String.valueOf(artist.getId()), artist.getName(), null, ExtraItem.ExtraItemType.ARTIST_EXTRA_ITEM, AlbumArtUtils.getAlbumArtUrl(artist.getPicture(), AlbumArtUtils.ArtistSize.SIZE_320x320), new Gson().toJson(artist));
        }
        return parentExtraItemArtist;
    }

    @Override
    protected boolean displayHeaderView() {
        return true;
    }

    @Override
    protected int getMenuLayoutResourceId() {
        return R.menu.tidal_track_play_from_here_context;
    }
}
