/*
 * Download lifecycle states; DownloadDBHelper stores them by name and reads them back with
 * valueOf.
 */
package com.yh.album.basic.download;

public enum DownloadState {

	INITIALIZE,

	DOWNLOADING,

	FAILED,

	FINISHED,

	PAUSE;
	
}
