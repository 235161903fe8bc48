package com.miretro.cambridgeconnect.objects;

import android.os.Handler;
import android.os.Message;

import com.miretro.cambridgeconnect.SMUPnPService;

/**
 * Ignores device added, removed and connected messages; any other message goes to the default
 * handler.
 */

public class SMServiceHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
        // The three device messages are swallowed. Everything else reaches Handler's base
        // handleMessage, which does nothing.
        switch (msg.what){
            case SMUPnPService.MSG_DEVICE_ADDED:
                break;
            case SMUPnPService.MSG_DEVICE_REMOVED:
                break;
            case SMUPnPService.MSG_DEVICE_CONNECTED:
                break;

            default:
                super.handleMessage(msg);
                break;
        }
    }
}
