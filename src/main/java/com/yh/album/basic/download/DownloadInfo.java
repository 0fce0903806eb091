/*
 * Holds a task's fixed description, set once by the constructors and readable only through
 * getters, together with its changing status: state, byte counts, progress and speed, each changed
 * through a setter. DownloadManager keys tasks by url and writes to directory and fileName joined
 * with nothing between them, so directory needs its own trailing separator. Nothing here keeps the
 * status fields consistent with each other; the caller sets each one.
 */
package com.yh.album.basic.download;

/**
 * One download task: the file at url is written to directory + fileName.
 */
public class DownloadInfo {

    private String url;
    private String directory;
    private String fileName;
    private String title;
    private String thumbnail;
    private String videoVid;
    private String videoUrl;
    private String videoUserKey;
    private String videoSetId;
    private String definition;
    private String createTime;
    private String fileId;
    private String teamName;
    private DownloadState downloadState = DownloadState.INITIALIZE;
    /**
     * Byte counts kept by the caller; nothing here checks that finishedSize stays at or below
     * totalSize.
     */
    private long finishedSize;
    private long totalSize;
    /**
     * Set by the caller as it stands; it is not derived here from finishedSize and totalSize.
     */
    private int progress;
    private int speed;

    public DownloadInfo(String url, String directory, String fileName, String title, String thumbnail, String videoVid, String videoUrl) {
        // The short form passes null for videoUserKey, videoSetId, definition and createTime, so
        // their getters return null.
        this(url, directory, fileName, title, thumbnail, videoVid, videoUrl, null, null, null, null);
    }

    public DownloadInfo(String url, String directory, String fileName, String title, String thumbnail, String videoVid, String videoUrl,
            String videoUserKey, String videoSetId, String definition, String createTime) {
        this.url = url;
        this.directory = directory;
        this.fileName = fileName;
        this.title = title;
        this.thumbnail = thumbnail;
        this.videoVid = videoVid;
        this.videoUrl = videoUrl;
        this.videoUserKey = videoUserKey;
        this.videoSetId = videoSetId;
        this.definition = definition;
        this.createTime = createTime;
    }

    public DownloadState getDownloadState() {
        return downloadState;
    }

    public void setDownloadState(DownloadState downloadState) {
        this.downloadState = downloadState;
    }

    public long getFinishedSize() {
        return finishedSize;
    }

    public void setFinishedSize(long finishedSize) {
        this.finishedSize = finishedSize;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public String getUrl() {
        return url;
    }

    public String getDirectory() {
        return directory;
    }

    public String getFileName() {
        return fileName;
    }

    public String getTitle() {
        return title;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getDefinition() {
        return definition;
    }

    public String getVideoSetId() {
        return videoSetId;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getVideoUserKey() {
        return videoUserKey;
    }

    public String getVideoVid() {
        return videoVid;
    }

    public String getFileId() {
        return fileId;
    }

    public String getTeamName() {
        return teamName;
    }

    @Override
    public String toString() {
        // directory and fileName are joined exactly as the download path is built, so the printed
        // file is the one written; a null part prints as the word null.
        return "DownloadInfo{url=" + url + ", file=" + directory + fileName + ", state=" + downloadState
                + ", " + finishedSize + "/" + totalSize + ", progress=" + progress + ", speed=" + speed + "}";
    }
}
