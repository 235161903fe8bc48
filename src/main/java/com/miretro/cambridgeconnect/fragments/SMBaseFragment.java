/*
 * Abstract base for fragments that browse a UPnP content directory. It reads a folder object ID
 * from its arguments, takes the connected server UDN from the application, and binds to
 * SMUPnPService while resumed and unbinds on pause. Subclasses supply the toolbar title and react
 * to the binding through ccUpnpServiceConnected and ccUpnpServiceDisconnected.
 * browseContentDirectory registers a listener and requests the folder's contents from the UPnP
 * layer.
 */
package com.miretro.cambridgeconnect.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miretro.cambridgeconnect.R;
import com.miretro.cambridgeconnect.SMApplication;
import com.miretro.cambridgeconnect.SMUPnPService;
import com.miretro.cambridgeconnect.activities.MainControllerActivity;
import com.velrevo.platinum.OnBrowseUpdateListener;
import com.velrevo.platinum.UPnP;

public abstract class SMBaseFragment extends Fragment implements ServiceConnection {

    protected static final String OBJECT_ID = "ObjectID";
    protected static final String TOOLBAR_TITLE = "TITLE";

    /**
     * Set in onServiceConnected. It is null from onPause until the next connection.
     */
    protected SMUPnPService mBoundService = null;

    protected String objectID = null;
    protected String serverUDN = null;

    protected boolean isGrid = true;

    protected boolean displayContextMenu = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments both objectID and serverUDN stay null, and browseContentDirectory then
        // shows the error instead of browsing.
        if (args != null) {
            objectID = args.getString(OBJECT_ID);
            // Snapshot taken at creation; a later change of connected server is not seen by this
            // instance.
            serverUDN = SMApplication.getInstance().getConnectedServerUdn();

        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The toolbar title is refreshed each time the view is created.
        refreshActionBar();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    protected abstract String getToolBarTitle();

    protected void refreshActionBar(){
        FragmentActivity activity = getActivity();
        // Only a MainControllerActivity host gets its title set. A null title leaves the current
        // one in place.
        if(activity instanceof MainControllerActivity) {
            AppCompatActivity a = (AppCompatActivity) activity;
            ActionBar supportActionBar = a.getSupportActionBar();
            if(supportActionBar != null) {
                if (getToolBarTitle() != null) {
                    supportActionBar.setTitle(getToolBarTitle());
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    protected void itemSelected(Fragment selectedFragment) {
        // pass into the activity the fragment clicked.
        MainControllerActivity a = (MainControllerActivity) getActivity();
        a.onItemSelected(selectedFragment);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPause always nulls mBoundService, so each resume binds again.
        // BIND_ADJUST_WITH_ACTIVITY lacks BIND_AUTO_CREATE, so the connection only arrives if the
        // service is already running.
        if (mBoundService == null) {
            getActivity().bindService(new Intent(getActivity(), SMUPnPService.class), this,
                    Context.BIND_ADJUST_WITH_ACTIVITY);
        }
    }

    @Override
    public void onPause() {
        // Pairs with the bindService call in onResume.
        getActivity().unbindService(this);
        mBoundService = null;
        super.onPause();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder rawBinder) {
        // The cast requires the service's LocalBinder, that is, a service in this process.
        SMUPnPService.LocalBinder binder = (SMUPnPService.LocalBinder) rawBinder;
        mBoundService = binder.getService();
        ccUpnpServiceConnected();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Called when the service connection is lost; the binding itself stays until onPause.
        mBoundService = null;
        ccUpnpServiceDisconnected();
    }

    protected abstract void ccUpnpServiceConnected();
    protected abstract void ccUpnpServiceDisconnected();

    protected void browseContentDirectory(OnBrowseUpdateListener listener, int sortField){
        UPnP mUPnP = SMApplication.getInstance().getUPnP();
        // All three values are required. If any is missing, an error dialog is shown and no browse
        // starts.
        if (mUPnP != null && objectID != null && serverUDN != null) {
            // The listener is added before the request so it receives the results. It is not
            // removed here.
            mUPnP.addBrowseUpdateListener(listener);
            mUPnP.browseContentsOfFolder(objectID, serverUDN, sortField, 400, "");
        }else {
            SMApplication.getInstance().showError(getActivity(), getResources().getString(R.string.no_cambridge_connect_upnp_service));
        }
    }
}
