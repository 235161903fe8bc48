package com.miretro.cambridgeconnect.objects;

import android.os.Handler;
import android.os.Message;

/**
 * Ignores message types 3 to 5; any other message goes to the default handler.
 */

public class SMServiceHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what){
            case 3:
                break;
            case 4:
                break;
            case 5:
                break;

            default:
                super.handleMessage(msg);
                break;
        }
    }
}
