package com.ellatro.tapp.models;

import com.ellatro.tapp.adapter.AccountAdapter;

/**
 * Once the image for an image item is loaded from the server, an adapter refresh task is queued up
 * for execution in the GUI thread in order to indicate to the adapter that the data has changed
 * and that the view should be re-rendered with the newly acquired data. This task simply does that
 * by calling the notifyDataSetChanged() method of the adapter.
 */
class AdapterRefreshTask implements Runnable
{
	final ImageDownloadTask task;
	
	/**
	 * Associates this task with an image download task, using the ListActivity retrieved from it.
	 * @param task Image download task that has already obtained the image data into the ImageItem
	 * object.
	 */
	AdapterRefreshTask(ImageDownloadTask task) {
		this.task = task;
	}
	
	@Override
	public void run() {
		// The adapter may not be attached yet when a download finishes; the refresh is then
		// skipped. Any adapter that is present must be an AccountAdapter for the cast.
		if(task.activity.getListAdapter()!=null)
			((AccountAdapter)task.activity.getListAdapter()).notifyDataSetChanged();
	}
}
