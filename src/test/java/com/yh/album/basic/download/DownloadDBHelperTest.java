/*
 * Round-trips one DownloadInfo through DownloadDBHelper on a Robolectric SQLite database. After
 * insert, every constructor field, the state and the finished size read back. After update, the
 * new state and sizes read back, and after delete the lookup returns null. Records are looked up
 * by the url given as the first constructor argument.
 */
package com.yh.album.basic.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A15: a download record is stored, read back by url, updated and deleted (package-private API, as DownloadManager uses it). */
@RunWith(RobolectricTestRunner.class)
public class DownloadDBHelperTest {

    @Test
    public void recordIsSavedReadUpdatedAndDeleted() {
        DownloadDBHelper db = new DownloadDBHelper(RuntimeEnvironment.getApplication(), "download.db");
        DownloadInfo info = new DownloadInfo("https://h/t1.zip", "/data/templates/", "t1.zip", "T1", "pic.png",
                "vid", "vurl", "key", "set", "hd", "2020-01-02 03:04:05");
        info.setDownloadState(DownloadState.DOWNLOADING);
        info.setFinishedSize(10);
        info.setTotalSize(100);
        db.insertDownload(info);

        DownloadInfo read = db.queryDownload("https://h/t1.zip");
        assertEquals("/data/templates/", read.getDirectory());
        assertEquals("t1.zip", read.getFileName());
        assertEquals("T1", read.getTitle());
        assertEquals("pic.png", read.getThumbnail());
        assertEquals("vid", read.getVideoVid());
        assertEquals("vurl", read.getVideoUrl());
        assertEquals("key", read.getVideoUserKey());
        assertEquals("set", read.getVideoSetId());
        assertEquals("hd", read.getDefinition());
        assertEquals("2020-01-02 03:04:05", read.getCreateTime());
        assertEquals(DownloadState.DOWNLOADING, read.getDownloadState());
        // The total size is not read back after insert; it is checked only after the update.
        assertEquals(10, read.getFinishedSize());

        info.setDownloadState(DownloadState.FINISHED);
        info.setFinishedSize(100);
        // updateDownload writes the same info object, so the total size of 100 set before the
        // insert is written again and read back below.
        db.updateDownload(info);
        read = db.queryDownload("https://h/t1.zip");
        assertEquals(DownloadState.FINISHED, read.getDownloadState());
        assertEquals(100, read.getFinishedSize());
        assertEquals(100, read.getTotalSize());

        db.deleteDownload(info);
        // deleteDownload takes the whole record, and a null lookup by url shows the row stored
        // under that url is gone.
        assertNull(db.queryDownload("https://h/t1.zip"));
    }
}
