/*
 * Shows one album from on-device media. onCreate copies the album id, title, artist, artwork path
 * and track list from the arguments into fields of the base album fragment. onCreateView then
 * fills the header views that the base class created. The UPnP service callbacks are left empty,
 * since nothing here uses the service.
 */
package com.miretro.cambridgeconnect.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miretro.cambridgeconnect.R;
import com.miretro.cambridgeconnect.XML.DIDLItem;
import com.squareup.picasso.Picasso;

import java.io.File;

public class SMLocalAlbumFragment extends BaseAlbumFragment
{

    @Override
    protected void ccUpnpServiceConnected()
    {

    }

    @Override
    protected void ccUpnpServiceDisconnected()
    {

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Without arguments, or without an "AlbumItem", the album fields stay unset, so
        // onCreateView skips the text and shows the missing-artwork image.
        Bundle bundle = getArguments();
        if (bundle != null)
        {
            DIDLItem item = bundle.getParcelable("AlbumItem");
            if (item != null)
            {
                this.albumId = item.id;
                this.albumString = item.album;
                this.artistString = item.artist;
                this.artUri = item.albumArtURI;
            }
            menuArray = bundle.getParcelableArrayList("AlbumTracks");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Must be called first, because albumTitle, artistTitle, albumArtwork and albumView are
        // assigned by the base class, not here.
        super.onCreateView(inflater, container, savedInstanceState);

        if (albumString != null)
            albumTitle.setText(albumString);

        if (artistString != null)
            artistTitle.setText(artistString);
        // A null path shows the bundled image directly. Otherwise Picasso shows that same image
        // while loading and after a failed load, and fit() scales the result to the view's size.
        if (artUri == null) {
            albumArtwork.setImageResource(R.drawable.missing_artwork_track);
        }
        else
        {
            // Artwork of local media is a file path on this device
            Picasso.with(getActivity()).load(new File(artUri)).placeholder(R.drawable.missing_artwork_track).error(R.drawable.missing_artwork_track).fit().into(albumArtwork);
        }

        return albumView;
    }

}
