/*
 * Pair of queue callbacks: one receives items once they are added, the other receives items still
 * to add.
 */
package com.miretro.cambridgeconnect.interfaces;

import com.miretro.cambridgeconnect.objects.QueueItems;

public interface QueueTaskListener 
{
	public void itemsAddedSuccessfully(QueueItems items);
	public void addItemsToQueue(QueueItems items);
}
