package com.yh.album.basic.download;

/**
 * One download task: the file at url is written to directory + fileName.
 */
public class DownloadInfo {

    public DownloadInfo(String url, String directory, String fileName, String title, String thumbnail, String videoVid, String videoUrl) {
        throw new UnsupportedOperationException();
    }

    public DownloadInfo(String url, String directory, String fileName, String title, String thumbnail, String videoVid, String videoUrl,
            String videoUserKey, String videoSetId, String definition, String createTime) {
        throw new UnsupportedOperationException();
    }

    public DownloadState getDownloadState() {
        throw new UnsupportedOperationException();
    }

    public void setDownloadState(DownloadState downloadState) {
        throw new UnsupportedOperationException();
    }

    public long getFinishedSize() {
        throw new UnsupportedOperationException();
    }

    public void setFinishedSize(long finishedSize) {
        throw new UnsupportedOperationException();
    }

    public long getTotalSize() {
        throw new UnsupportedOperationException();
    }

    public void setTotalSize(long totalSize) {
        throw new UnsupportedOperationException();
    }

    public int getProgress() {
        throw new UnsupportedOperationException();
    }

    public void setProgress(int progress) {
        throw new UnsupportedOperationException();
    }

    public void setSpeed(int speed) {
        throw new UnsupportedOperationException();
    }

    public String getUrl() {
        throw new UnsupportedOperationException();
    }

    public String getDirectory() {
        throw new UnsupportedOperationException();
    }

    public String getFileName() {
        throw new UnsupportedOperationException();
    }

    public String getTitle() {
        throw new UnsupportedOperationException();
    }

    public String getThumbnail() {
        throw new UnsupportedOperationException();
    }

    public String getCreateTime() {
        throw new UnsupportedOperationException();
    }

    public String getDefinition() {
        throw new UnsupportedOperationException();
    }

    public String getVideoSetId() {
        throw new UnsupportedOperationException();
    }

    public String getVideoUrl() {
        throw new UnsupportedOperationException();
    }

    public String getVideoUserKey() {
        throw new UnsupportedOperationException();
    }

    public String getVideoVid() {
        throw new UnsupportedOperationException();
    }

    public String getFileId() {
        throw new UnsupportedOperationException();
    }

    public String getTeamName() {
        throw new UnsupportedOperationException();
    }
}
