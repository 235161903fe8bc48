/*
 * Carries a batch of DIDL items to be added to a queue, together with options for where to insert
 * them, which index to play from, the current queue length, and whether to replace the queue or
 * play the first item. The items are fixed when the object is built; the options start with
 * defaults and can be changed through setters before the object is handed on.
 */
package com.miretro.cambridgeconnect.objects;

import com.miretro.cambridgeconnect.XML.DIDLItem;

import java.util.ArrayList;

/**
 * Has list of queue items for the queue service.
 * <p/>
 */
public class QueueItems {

    private DIDLItem[] items;
    /**
     * Boxed Integer, so the setter accepts null and the getter will then return null.
     */
    private Integer startPositionForInsert = 0;
    private int playFromPosition = 0;
    /**
     * -1 stands apart from any real length of 0 or more.
     */
    private Integer currentQueueLength = -1;
    private boolean replaceCurrentQueue = false;
    private boolean playFirstItemWhenAdded = false;

    /**
     * Copies the list into an array, so later changes to the list do not affect this object; an
     * empty list gives a zero-length array.
     */
    public QueueItems(ArrayList<DIDLItem> items) {
        this.items = items.toArray(new DIDLItem[items.size()]);
    }

    /**
     * Returns the internal array itself, so changing an element through it changes this object's
     * items.
     */
    public DIDLItem[] getQueueItems() {
        return items;
    }

    public Integer getStartPositionForInsert() {
        return startPositionForInsert;
    }

    public void setStartPositionForInsert(Integer startPositionForInsert) {
        this.startPositionForInsert = startPositionForInsert;
    }

    public int getPlayFromPosition() {
        return playFromPosition;
    }

    public void setPlayFromPosition(int playWithTrackPosition) {
        this.playFromPosition = playWithTrackPosition;
    }

    public void setReplaceCurrentQueue(boolean replaceCurrentQueue) {
        this.replaceCurrentQueue = replaceCurrentQueue;
    }

    public boolean isPlayFirstItemWhenAdded() {
        return playFirstItemWhenAdded;
    }

    public void setPlayFirstItemWhenAdded(boolean playFirstItemWhenAdded) {
        this.playFirstItemWhenAdded = playFirstItemWhenAdded;
    }

    public Integer getCurrentQueueLength() {
        return currentQueueLength;
    }

    public void setCurrentQueueLength(Integer currentQueueLength) {
        this.currentQueueLength = currentQueueLength;
    }

}
