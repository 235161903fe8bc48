/*
 * Builds and shows a list of media sources that can be browsed. In order, they are an optional
 * local library entry, a USB entry when the current device exposes a ContentDirectory service,
 * each discovered UPnP media server, and two TIDAL entries when the current device supports TIDAL
 * and has it enabled. refreshServerList rebuilds the whole list on resume, on pull-to-refresh and
 * on certain local broadcasts. Discovery callbacks from UPnP are posted through a Handler so that
 * single servers are added or removed on the main thread. The server listener and the broadcast
 * receiver are registered in onResume and removed in onPause. A tap on an entry either hands a
 * browse fragment to the host activity or starts the TIDAL activity.
 */
package com.miretro.cambridgeconnect.fragments;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.miretro.cambridgeconnect.R;
import com.miretro.cambridgeconnect.SMApplication;
import com.miretro.cambridgeconnect.SMMenuItem;
import com.miretro.cambridgeconnect.XML.DIDLItem;
import com.miretro.cambridgeconnect.activities.MainControllerActivity;
import com.miretro.cambridgeconnect.objects.Global;
import com.miretro.cambridgeconnect.tidal.TidalActivity;
import com.miretro.cambridgeconnect.views.adapters.DeviceListAdapter;
import com.miretro.cambridgeconnect.views.widgets.FloatingActionButton;
import com.velrevo.platinum.SMUPnPDevice;
import com.velrevo.platinum.SMUPnPServer;
import com.velrevo.platinum.ServerChangedListener;
import com.velrevo.platinum.UPnP;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class SMServerFragment extends Fragment implements ServerChangedListener {

	/**
	 * Backing list shared with DeviceListAdapter. It is changed in place and then
	 * notifyDataSetChanged is called, so the field must never be reassigned after the adapter is
	 * built.
	 */
	private ArrayList<SMMenuItem> mNearbyServers;

	private LinearLayout mWhatsNewLayout;
	private ListView mListView;
	private DeviceListAdapter mListAdapter;

	private RelativeLayout mLoadingView;

	private SwipeRefreshLayout mSwipeView;

	private ServerStateHandler mServerStateHandler;

	public SMServerFragment() {
		mNearbyServers = new ArrayList<>();
		mLoadingView = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Handler() binds to the looper of the creating thread, which is the main thread here.
		// Every queued server change therefore runs on the main thread.
		mServerStateHandler = new ServerStateHandler(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Registers this fragment for server changes. onPause removes it, so callbacks arrive only
		// while the fragment is resumed.
		initUpnp();
		IntentFilter iff = new IntentFilter();
		iff.addAction("INTENT_LOCALBROADCAST_DEVICE");
		iff.addAction("intent_cxr_zone_switch_event");
		iff.addAction("upnp_service_started_intent_action");
		iff.addAction("upnp_service_stopped_intent_action");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver, iff);

		// Does nothing until onCreateView has produced a view.
		refreshServerList();
	}

	private void initUpnp() {
		SMApplication application = SMApplication.getInstance();
		UPnP upnp = application.getUPnP();
		if (upnp != null) {
			upnp.addServerChangedListener(this);
			// Asks the current device for its capabilities. The reply is not handled in this
			// class.
			if (upnp.getCurrentDevice() != null)
				upnp.sendActionWithArgsOnDevice("GetDeviceCapabilities", null, upnp.getCurrentDevice().udn);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
		SMApplication application = SMApplication.getInstance();
		UPnP upnp = application.getUPnP();
		if (upnp != null)
			upnp.removeServerChangedListener(this);
	}

	@TargetApi(16)
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.server_fragment_view_2, container, false);

		final Context mContext = getActivity();

		if (mContext instanceof MainControllerActivity) {
			ActionBar actionbar = ((AppCompatActivity) mContext).getSupportActionBar();
			MainControllerActivity mainActivity = (MainControllerActivity) mContext;
			if (actionbar != null) {
				if (mainActivity.getCurrentMenuName() != null)
					actionbar.setTitle(mainActivity.getCurrentMenuName());
			}
		}

		mLoadingView = (RelativeLayout) rootView.findViewById(R.id.loading_layout);
		// Stays visible until a full refresh, or a server add or remove, hides it.
		mLoadingView.setVisibility(View.VISIBLE);

		mSwipeView = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
		mSwipeView.setColorSchemeResources(R.color.sm_adobe_gray);
		mSwipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				mSwipeView.setRefreshing(true);
				// The rebuild waits 2000 ms while the spinner shows. Item taps are refused during
				// this time (see onItemClick).
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						refreshServerList();
						mSwipeView.setRefreshing(false);
					}
				}, 2000);
			}
		});

		mListView = (ListView) rootView.findViewById(R.id.deviceListView);
		TextView emptyList = (TextView) rootView.findViewById(android.R.id.empty);
		if (emptyList != null)
			mListView.setEmptyView(emptyList);

		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Pull-to-refresh is enabled only when the list is empty, or when the first row is
				// showing and its top edge is not scrolled above the list. Otherwise a downward
				// swipe scrolls the list instead of refreshing it.
				if (visibleItemCount == 0 || (firstVisibleItem == 0 && visibleItemCount > 0
						&& mListView.getChildAt(0).getTop() >= 0)) {
					mSwipeView.setEnabled(true);
				} else {
					mSwipeView.setEnabled(false);
				}
			}

			public void onScrollStateChanged(AbsListView view, int scrollState) {}
		});

		FloatingActionButton supportButton = (FloatingActionButton) rootView.findViewById(R.id.customer_support_button);
		supportButton.setStrokeVisible(false);

		supportButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainControllerActivity mainActivity = (MainControllerActivity) getActivity();
				if (mainActivity != null) {
					mainActivity.openCustomerSupport(false);
				}
			}
		});

		// The what's new bar appears only in non-RELEASE builds, and only when
		// isNewAppVersion(false) returns true.
		if (SMApplication.getInstance().getBuildFlavor() != Global.BUILD_FLAVOR.RELEASE
				&& SMApplication.getInstance().isNewAppVersion(false)) {
			mWhatsNewLayout = (LinearLayout) rootView.findViewById(R.id.whats_new_bar);
			mWhatsNewLayout.setVisibility(View.VISIBLE);
			((TextView) rootView.findViewById(R.id.whats_new_text))
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							SMDialogFragment dialog = new SMDialogFragment();
							Bundle args = new Bundle();
							args.putInt("SMDIALOGFRAGMENT", 1);
							dialog.setArguments(args);
							dialog.show(SMServerFragment.this.getActivity().getSupportFragmentManager(),
									"KEY_NOTE_DIALOG_FRAGMENT");
							removeWhatsNewForAppVersion();
						}
					});
			((ImageView) rootView.findViewById(R.id.whats_new_close))
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							removeWhatsNewForAppVersion();
						}
					});
		}
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter wraps mNearbyServers itself. Before this line refreshListView does nothing,
		// because mListAdapter is still null.
		mListAdapter = new DeviceListAdapter(getActivity(), mNearbyServers, null, mLoadingView);
		mListView.setAdapter(mListAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list is cleared and rebuilt when the delayed refresh fires, so a tap now
				// could point at an entry that is about to be replaced.
				if (mSwipeView.isRefreshing()) {
					Toast.makeText(getActivity(), getResources().getString(R.string.refreshing_notification),
							Toast.LENGTH_SHORT).show();
					return;
				}
				// The position maps straight to mNearbyServers, because the list view has no
				// header rows.
				SMMenuItem item = mNearbyServers.get(position);
				SMBaseFragment fragment = null;
				// Server and USB entries record the server UDN, and local library entries clear
				// it. Both TIDAL types start TidalActivity with the fragment name to launch, then
				// return before any arguments are built.
				switch (item.getDeviceType()) {
					case UPNP_SERVER:
					case SM_USB:
						SMApplication.getInstance().setConnectedServerUdn(item.getDeviceUDN());
						fragment = new UPnPMenuFragmentGrid();
						break;
					case TIDAL_RECOMMENDS:
						Intent recommendsIntent = new Intent(getActivity(), TidalActivity.class);
						recommendsIntent.putExtra(
								"com.miretro.cambridgeconnect.tidal.extra.launch",
								"TidalRecommendsFragment"
						);
						startActivity(recommendsIntent);
						return;
					case MY_TIDAL:
						Intent myTidalIntent = new Intent(getActivity(), TidalActivity.class);
						myTidalIntent.putExtra(
								"com.miretro.cambridgeconnect.tidal.extra.launch",
								"MyTidalFragment"
						);
						startActivity(myTidalIntent);
						return;
					case LOCAL_LIBRARY_TAB:
					case LOCAL_LIBRARY_PHONE:
						SMApplication.getInstance().setConnectedServerUdn(null);
						fragment = new SMLocalMediaContainerFragment();
						break;
				}

				Bundle args = new Bundle();
				// For the USB entry ObjectID is "0", taken from its DIDLItem id.
				args.putString("ObjectID", item.getObjectID());
				args.putString("TITLE", item.getFriendlyName());
				fragment.setArguments(args);
				itemSelected(fragment);
			}
		});
	}

	// adds the "local library" menu if local media playback is enabled
	private void prepareListData() {
		// The device's model name is used as the title, e.g. "Pixel 3 local library".
		String localLibraryTitle = Build.MODEL + " local library";
		SMMenuItem.SM_BROWSEABLE_TYPE menuType = SMMenuItem.SM_BROWSEABLE_TYPE.LOCAL_LIBRARY_PHONE;
		if (SMApplication.getInstance().isTablet()) {
			menuType = SMMenuItem.SM_BROWSEABLE_TYPE.LOCAL_LIBRARY_TAB;
		}
		Context local = getContext();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(local);
		// The entry is added only when the "localMediaPlayback" preference is true. It defaults to
		// false.
		if (preferences.getBoolean("localMediaPlayback", false)) {
			mNearbyServers.add(new SMMenuItem(menuType, localLibraryTitle));
		}
	}

	public void refreshServerList() {
		// Broadcasts and handler messages can arrive before the view exists. Returning here also
		// keeps mLoadingView from being used before onCreateView sets it.
		if (getView() == null) {
			return;
		}
		SMApplication application = SMApplication.getInstance();
		UPnP upnp = application.getUPnP();

		if (upnp != null) {
			// A full rebuild always starts from empty, and the insertion order below fixes the row
			// positions.
			mNearbyServers.clear();
			prepareListData();
			upnp.injectContentDirectoryServiceDiscovery();

			SMUPnPDevice dev = upnp.getCurrentDevice();
			// A device in idle mode gets no USB entry, even when it offers a ContentDirectory
			// service.
			if (dev != null && !dev.idleModeEnabled()) {
				boolean foundCDS = false;
				for (String service : dev.services) {
					if(service.contains("ContentDirectory")) {
						foundCDS = true;
						break;
					}
				}
				if (foundCDS) {
					DIDLItem item = new DIDLItem();
					// A device named "Lounge" produces an entry titled "Lounge USB" with id "0".
					item.title = dev.friendlyName + " USB";
					item.id = "0";
					mNearbyServers.add(new SMMenuItem(SMMenuItem.SM_BROWSEABLE_TYPE.SM_USB, item));
				}
			}

			if (upnp.getMediaServers().size() != 0) {
				for (SMUPnPServer mediaServer : upnp.getMediaServers()) {
					processServer(mediaServer);
				}
			}
			if (dev != null && dev.isTidalSupported() && dev.isTidalEnabled()) {
				DIDLItem recommendsItem = new DIDLItem();
				recommendsItem.title = getString(R.string.tidal_recommends);
				// removeServer() matches the ids "-1" and "-2" to strip these two entries when
				// TIDAL goes away.
				recommendsItem.id = "-1"; // ID for TIDAL recommends
				final SMMenuItem recommends = new SMMenuItem(SMMenuItem.SM_BROWSEABLE_TYPE.TIDAL_RECOMMENDS,
															 recommendsItem);
				mNearbyServers.add(recommends);

				DIDLItem myTidalItem = new DIDLItem();
				myTidalItem.title = getString(R.string.tidal_my_tidal);
				myTidalItem.id = "-2"; // ID for my TIDAL
				final SMMenuItem myTidal = new SMMenuItem(SMMenuItem.SM_BROWSEABLE_TYPE.MY_TIDAL, myTidalItem);
				mNearbyServers.add(myTidal);
			}

			refreshListView();
		}
		// Runs even when UPnP is unavailable, so the spinner never stays on after a refresh
		// attempt.
		mLoadingView.setVisibility(View.INVISIBLE);
	}

	private void refreshListView() {
		if (mListAdapter != null) {
			mListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Appends the server at the end of the list, after any TIDAL entries. Row order can therefore
	 * differ from a full rebuild until the next refresh.
	 */
	private void addServer(SMUPnPServer server) {
		processServer(server);
		refreshListView();
		mLoadingView.setVisibility(View.INVISIBLE);
	}

	private void removeServer(SMUPnPServer server) {
		SMMenuItem toBeRemoved = null;
		// Servers are matched by UDN, and only the first matching entry is removed.
		for (SMMenuItem item : mNearbyServers) {
			SMUPnPServer userInfo = (SMUPnPServer) item.getUserInfo();
			if (userInfo != null && userInfo.udn.contentEquals(server.udn)) {
				toBeRemoved = item;
				break;
			}
		}

		if (toBeRemoved != null) {
			mNearbyServers.remove(toBeRemoved);
			refreshListView();
		}
		mLoadingView.setVisibility(View.INVISIBLE);
	}

	/**
	 * Removes only the TIDAL entries, found by ObjectID "-1" or "-2". Iterator.remove is used so
	 * that deleting during the loop does not throw ConcurrentModificationException.
	 */
	private void removeServer() {
		Iterator<SMMenuItem> itemIterator = mNearbyServers.iterator();
		while (itemIterator.hasNext()) {
			SMMenuItem item = itemIterator.next();
			// remove Tidal items
			if ((item.getObjectID() != null) &&
					(item.getObjectID().equals("-1") || item.getObjectID().equals("-2"))
				) {
				itemIterator.remove();
			}
		}

		refreshListView();
		mLoadingView.setVisibility(View.INVISIBLE);
	}

	private void processServer(SMUPnPServer server) {
		mNearbyServers.add(new SMMenuItem(SMMenuItem.SM_BROWSEABLE_TYPE.UPNP_SERVER, server));
	}

	/**
	 * None of these callbacks changes the list directly. Each one only posts a message, so every
	 * change to mNearbyServers happens on the handler's main thread, where the adapter reads it.
	 */
	@Override
	public void serverAdded(SMUPnPServer server) {
		android.os.Message server_message = mServerStateHandler.obtainMessage();
		server_message.arg1 = ServerStateHandler.SERVER_ADDED;
		server_message.obj = server;
		mServerStateHandler.sendMessage(server_message);
	}

	@Override
	public void serverRemoved(SMUPnPServer server) {
		android.os.Message server_message = mServerStateHandler.obtainMessage();
		server_message.arg1 = ServerStateHandler.SERVER_REMOVED;
		server_message.obj = server;
		mServerStateHandler.sendMessage(server_message);
	}

	/**
	 * The no-argument callbacks stand for TIDAL changes. TIDAL removal strips the two entries, and
	 * TIDAL addition (below) triggers a full rebuild.
	 */
	@Override
	public void serverRemoved() {
		android.os.Message server_message = mServerStateHandler.obtainMessage();
		server_message.arg1 = ServerStateHandler.TIDAL_REMOVED;
		mServerStateHandler.sendMessage(server_message);
	}

	@Override
	public void serverAdded() {
		android.os.Message server_message = mServerStateHandler.obtainMessage();
		server_message.arg1 = ServerStateHandler.TIDAL_ADDED;
		mServerStateHandler.sendMessage(server_message);
	}

	/**
	 * The class is static and holds only a weak reference, so messages still queued do not keep a
	 * destroyed fragment in memory. It dispatches on arg1, not on what.
	 */
	private static final class ServerStateHandler extends Handler {
		static final int SERVER_ADDED = 1;
		static final int SERVER_REMOVED = 2;
		static final int TIDAL_REMOVED = 3;
		static final int TIDAL_ADDED = 4;

		WeakReference<SMServerFragment> mContext;

		ServerStateHandler(SMServerFragment server) {
			mContext = new WeakReference<>(server);
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			SMServerFragment self = mContext.get();
			if (self == null) {
				return;
			}

			// obj is null for the TIDAL messages, and their branches do not use it.
			SMUPnPServer server = (SMUPnPServer) msg.obj;
			if (msg.arg1 == SERVER_ADDED) {
				self.addServer(server);
			} else if (msg.arg1 == SERVER_REMOVED) {
				self.removeServer(server);
			} else if (msg.arg1 == TIDAL_REMOVED) {
				self.removeServer();
			} else if (msg.arg1 == TIDAL_ADDED) {
				self.refreshServerList();
			}
		}
	}

	/**
	 * The host activity must be a MainControllerActivity, or this cast throws ClassCastException.
	 */
	protected void itemSelected(Fragment fragment) {
		MainControllerActivity cc = (MainControllerActivity) getActivity();
		cc.onItemSelected(fragment);
	}

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				if (intent.getAction() != null) {
					switch (intent.getAction()) {
						case "INTENT_LOCALBROADCAST_DEVICE":
							// Any of the five listed statuses triggers a full rebuild. All other
							// statuses are ignored.
							Global.CONNECTED_PLAYER_STATUS deviceNotification = (Global.CONNECTED_PLAYER_STATUS) intent
									.getSerializableExtra("INTENT_EXTRA_DEVICE_STATUS");
							switch (deviceNotification) {
								case ON:
								case OFF:
								case IDLE:
								case CONNECTED:
								case REMOVED:
									refreshServerList();
									break;
								default:
									break;
							}
							break;
						case "upnp_service_started_intent_action":
							// Re-registers the server listener and requests capabilities again.
							// The list is rebuilt only by later events.
							initUpnp();
							break;
						case "upnp_service_stopped_intent_action":
							if (mNearbyServers != null) {
								// Empties the list once the UPnP service stops, so no stale
								// servers remain tappable.
								mNearbyServers.clear();
								refreshListView();
							}
							break;
						case "intent_cxr_zone_switch_event":
							refreshServerList();
							break;
					}
				}
			}
		}
	};

	private void removeWhatsNewForAppVersion() {
		// Hides the bar and drops the reference to it. It then calls isNewAppVersion(true), the
		// counterpart of the false query in onCreateView that decided whether to show the bar.
		mWhatsNewLayout.setVisibility(View.GONE);
		mWhatsNewLayout = null;
		SMApplication.getInstance().isNewAppVersion(true);
	}
}
