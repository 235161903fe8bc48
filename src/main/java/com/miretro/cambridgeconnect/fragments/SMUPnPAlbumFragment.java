/*
 * Shows the items of one album from a UPnP content directory. The header text comes from the
 * fragment arguments. Browse replies arrive as DIDL XML in browseUpdateListener, which parses them
 * and posts the result to a Handler. browseUpdate then appends the items to menuArray and asks for
 * the next page at the new offset until the server's total is reached. When the album arrived
 * without an artist, the first item that has one fills the header. An error reply or a parse
 * failure shows an error and hides the loading indicator.
 */
package com.miretro.cambridgeconnect.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miretro.cambridgeconnect.SMApplication;
import com.miretro.cambridgeconnect.XML.DIDLItem;
import com.miretro.cambridgeconnect.XML.DIDLMetadataXMLHandler;
import com.velrevo.platinum.OnBrowseUpdateListener;
import com.velrevo.platinum.SMUPnPBrowseData;
import com.velrevo.platinum.UPnP;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import org.xml.sax.SAXException;

public class SMUPnPAlbumFragment extends BaseAlbumFragment implements OnBrowseUpdateListener {

	/**
	 * Values for Message.what, sent by browseUpdateListener and read by BrowseXMLParseHandler.
	 */
	private static final int ACCESS_DENIED = -1;
	private static final int PROCESS_XML = 1;
	private static final int ERROR_PARSING_XML = 2;

	private BrowseXMLParseHandler mBrowseXMLParseHandler;

	// Our album has gone missing its artist. Can we find it?
	private boolean inferArtist = false;

	public SMUPnPAlbumFragment() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The handler is created only once, even if onCreate runs again on the same instance.
		if(mBrowseXMLParseHandler == null)
			mBrowseXMLParseHandler = new BrowseXMLParseHandler(this);

		Bundle args = getArguments();
		if(args != null) {
			albumString = args.getString("AlbumTitle", "");
			artistString = args.getString("ArtistTitle", "");
			artUri = args.getString("AlbumURI");

			if(artistString.contentEquals(""))
				inferArtist = true;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		Bundle args = getArguments();

		// The arguments are read again here, and here they are assumed non-null, unlike in
		// onCreate.
		albumString = args.getString("AlbumTitle", "");
		artistString = args.getString("ArtistTitle", "");
		artUri = args.getString("AlbumURI");

		if(artistString.contentEquals(""))
			inferArtist = true;

		restoreAlbumHeaderState();

		return albumView;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stop listening for browse updates.
		UPnP upnp = SMApplication.getInstance().getUPnP();
		if(upnp != null)
			upnp.removeBrowseUpdateListener(this);
	}

	@Override
	protected void ccUpnpServiceConnected() {
		// Browse again if nothing has been loaded yet.
		if(menuArray.isEmpty()) {
			// Paging starts at offset 0, and each reply in browseUpdate asks for the next page.
			browseContentDirectory(this, 0);
			super.toggleLoadingVisiblity(true);
		}
	}

	@Override
	protected void ccUpnpServiceDisconnected() {
		menuArray.clear();
	}

	private void fillArtistTitle(@NonNull String artistName) {
		artistTitle.setText(artistName);
		inferArtist = false;
	}

	private void browseUpdate(android.os.Message message) {
		// remember the total amount of matching items
		int totalMatches = message.arg1;
		// remember the current amount of results we have
		int currentMatches = menuArray.size();

		try {
			ArrayList<DIDLItem> DIDLItemArray = (ArrayList<DIDLItem>) message.obj;
			int numberOfReturnedMatches = DIDLItemArray.size();

			// With a total of 25 matches and pages of 10: after the first page, remaining is
			// 25-0-10=15 and the offset is 10. After the second, 25-10-10=5 and the offset is 20.
			// The third page returns 5, remaining reaches 0, and the list is refreshed.
			int remainingItems = totalMatches - currentMatches - numberOfReturnedMatches;
			int newOffset = currentMatches + numberOfReturnedMatches;

			final Iterator<DIDLItem> iterator = DIDLItemArray.iterator();
			while (iterator.hasNext()) {
				DIDLItem item = iterator.next();

				menuArray.add(item);

				// Take the missing album artist from the first track that has one.
				if (inferArtist) {
					if (item.artist != null) {
						fillArtistTitle(item.artist);
					}
				}
			}

			// A page with zero items also ends paging, so a server that under-reports its items
			// cannot cause endless requests.
			if (remainingItems > 0 && numberOfReturnedMatches > 0) {
				browseContentDirectory(this, newOffset);
			} else {
				refreshUIListView();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void refreshUIListView() {
		super.toggleLoadingVisiblity(false);
		m_adapter.notifyDataSetChanged();
	}

	@Override
	public void browseUpdateListener(SMUPnPBrowseData browseData) {
		android.os.Message message = mBrowseXMLParseHandler.obtainMessage();
		// A reply of "error", in any letter case, is treated as access denied.
		if (browseData.browseData.equalsIgnoreCase("error")) {
			message.what = ACCESS_DENIED;
		} else {
			DIDLMetadataXMLHandler mdh = new DIDLMetadataXMLHandler();
			try {
				message.what = PROCESS_XML;
				// Text matching DIDLItem.XML_1_0_PATTERN is removed before the XML is handed to
				// the SAX parser.
				String xml = browseData.browseData.replaceAll(DIDLItem.XML_1_0_PATTERN, "");
				Xml.parse(xml, mdh);
				message.arg1 = Integer.parseInt(browseData.totalMatches);
				message.obj = mdh.DIDLItemArray;
			} catch (SAXException e) {
				e.printStackTrace();
			} finally {
				// obj is set only after parsing and reading totalMatches both succeed. Otherwise
				// this block sends ERROR_PARSING_XML itself, and the check below skips a second
				// send.
				if (message.obj == null) {
					message.what = ERROR_PARSING_XML;
					mBrowseXMLParseHandler.sendMessage(message);
				}
			}
		}
		// the parse error message has already been sent above
		if (message.what != ERROR_PARSING_XML) {
			mBrowseXMLParseHandler.sendMessage(message);
		}
	}

	/**
	 * Static with a weak reference, so a pending parse result does not keep a closed fragment
	 * alive.
	 */
	private static final class BrowseXMLParseHandler extends Handler {
		WeakReference<SMUPnPAlbumFragment> mContext;

		BrowseXMLParseHandler(SMUPnPAlbumFragment frag) {
			mContext = new WeakReference<>(frag);
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			SMUPnPAlbumFragment self = mContext.get();
			if (self == null) {
				return;
			}

			switch (msg.what) {
				case PROCESS_XML:
					self.browseUpdate(msg);
					break;
				case ERROR_PARSING_XML:
					SMApplication.getInstance()
							.showError(self.getActivity(),
									   "Error displaying files: The data might be corrupted.");
					self.refreshUIListView();
					break;
				case ACCESS_DENIED:
					SMApplication.getInstance()
							.showError(self.getActivity(),
									   "Access denied: An error response was received from the server.");
					self.refreshUIListView();
					break;
				// Unknown codes just hide the loading indicator and redraw the list.
				default:
					self.refreshUIListView();
					break;
			}
		}
	}
}
