/*
 * Inserts a list of tracks into a UPnP device's playlist one at a time, sending each insert only
 * after the reply to the previous one, and shows progress in a horizontal dialog. onPreExecute
 * takes the items and sets the dialog maximum. doInBackground then sends the first
 * InsertPlaylistTrack and spins until actionResult marks the chain finished or the task is
 * cancelled. Each reply reaching actionResult carries the playlist total in XML; the method works
 * out how many items are in and sends the next one. The completed flag and the updateParams array
 * link the listener callback, the background loop and the UI thread.
 */
package com.miretro.cambridgeconnect.objects;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.miretro.cambridgeconnect.SMApplication;
import com.miretro.cambridgeconnect.XML.DIDLItem;
import com.miretro.cambridgeconnect.interfaces.QueueTaskListener;
import com.velrevo.platinum.ActionUpdateListener;
import com.velrevo.platinum.SMUPnPDevice;
import com.velrevo.platinum.UPnP;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.xml.sax.InputSource;

public class AddItemsToQueueAsyncTask extends AsyncTask<Void, Integer, Boolean> implements ActionUpdateListener {
	private SMUPnPDevice device;
	private UPnP upnp;
	private QueueItems items;
	private QueueTaskListener listener = null;
	private Context context = null;
	private ProgressDialog progressDialog = null;
	/**
	 * Slot 0 holds the current count, or -1 when done. Slot 1 holds the item total, which
	 * onPreExecute sets once.
	 */
	private Integer updateParams[] = new Integer[2];
	private boolean completed = false;

	private int numberOfItems = 0;
	/**
	 * Queue length before any insert. Subtracting it from the total the device reports gives how
	 * many of this task's items are in.
	 */
	private int startQueueLength = 0;
	private DIDLItem[] qItems = null;

	public AddItemsToQueueAsyncTask(QueueItems aItems,UPnP aUpnp, QueueTaskListener aListener, Activity ctx) {
		this.device = aUpnp.currentDevice;
		this.upnp = aUpnp;
		this.items = aItems;
		this.startQueueLength = aItems.getCurrentQueueLength();
		this.listener = aListener;
		this.context = ctx;
	}

	protected void onProgressUpdate(Integer... progress) 
	{
		Integer value = progress[0];
		Integer max = progress[1];

		// -1 closes the dialog. The first other value only opens the dialog, at zero progress,
		// with its max taken from slot 1. Later values move the bar.
		if (value == -1)
		{
			if (progressDialog != null)
			{ 
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
		else if (progressDialog == null) {
			progressDialog = new ProgressDialog(context);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMessage("Adding items to the queue");
			progressDialog.setIndeterminate(false);
			progressDialog.setMax(max);
			progressDialog.setProgress(0);
			progressDialog.show();
		}
		else
		{
			progressDialog.setProgress(value);
		}

	}

	@Override
	protected void onPreExecute() 
	{
		super.onPreExecute();

		qItems = items.getQueueItems();
		numberOfItems = qItems.length;
		updateParams[1] = numberOfItems;

		//Stop displaying the Please Wait message
		SMApplication.getInstance().removeBusyDialog();
	}

	@Override
	protected Boolean doInBackground(Void... params) 
	{
		// At least one item is required, because index 0 is read without a check. actionResult
		// sends all later items.
		DIDLItem itemToAdd = qItems[0];

		//Add the tracks to the playlist
		Map<String, String> args = new HashMap<String, String>();
		String trackData = itemToAdd.toString();
		args.put("TrackData", trackData);
		args.put("InsertPosition",String.valueOf(items.getStartPositionForInsert()));
		// The listener is registered before sending, so the reply to this first insert reaches
		// actionResult.
		upnp.addActionResultListener(this);
		upnp.sendActionWithArgsOnDevice("InsertPlaylistTrack", args, device.udn);
		
		//Wait for the action to complete
		while(!completed && !isCancelled())
		{
		}
		
		upnp.removeActionResultListener(this);
		
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) 
	{
		if (null != listener)
			listener.itemsAddedSuccessfully(items);
	}

	@Override
	public void actionResult(HashMap<String, String> caller_data) {
		if(caller_data.get("actionName").equals("InsertPlaylistTrack")) {
			String xmlResult = caller_data.get("Result");

			// A result with no XML ends the chain and completes the task.
			if(xmlResult == null) {
				completed = true;

				updateParams[0] = -1;

				publishProgress(updateParams);
				return;
			}

			XPath xpath = XPathFactory.newInstance()
					.newXPath();

			InputSource source = new InputSource(
					new StringReader(xmlResult));

			try 
			{
				String totalValue = xpath.evaluate(
						"//reciva/playlist/@total", source);

				if (null != totalValue)
				{
					int numTotal = Integer.parseInt(totalValue);
					// Example: the queue had 5 entries and the device now reports 7, so 2 items
					// are in. The next item sent is qItems[2], at the start position plus 2.
					int nItemsAdded = numTotal - startQueueLength;

					updateParams[0] = nItemsAdded;

					publishProgress(updateParams);

					if(nItemsAdded < numberOfItems){
						DIDLItem itemToAdd = qItems[nItemsAdded];

						Map<String, String> args = new HashMap<String, String>();
						String trackData = itemToAdd.toString();
						args.put("TrackData", trackData);
						args.put("InsertPosition",String.valueOf(items.getStartPositionForInsert()+nItemsAdded));
						upnp.sendActionWithArgsOnDevice("InsertPlaylistTrack", args, device.udn);
					}
					else
					{
						completed = true;

						updateParams[0] = -1;

						publishProgress(updateParams);
					}

				}

			}
			catch (XPathExpressionException e) 
			{
				e.printStackTrace();
			}
		}		
	}

}
