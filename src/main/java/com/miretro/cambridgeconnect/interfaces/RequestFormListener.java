/*
 * Callback for forms: it sends a customer request with its Bundle arguments, which can throw
 * PackageManager.NameNotFoundException, and saves form state to a Bundle.
 */
package com.miretro.cambridgeconnect.interfaces;

import android.content.pm.PackageManager;
import android.os.Bundle;

import com.miretro.cambridgeconnect.objects.Global;

public interface RequestFormListener 
{
	public void sendRequest(Global.CustomerRequest cr, Bundle args) throws PackageManager.NameNotFoundException;
	public void saveFormInstance(Bundle args);
}
