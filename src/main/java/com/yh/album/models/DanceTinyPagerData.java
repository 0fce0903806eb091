/*
 * Bundle of what a short dance video pager needs: the video, the previous page, the page, module,
 * page type and position that opened it, an image height, a video id and a splash ad flag. It is
 * Serializable, so it can travel whole in an Intent or Bundle extra, and Videoinfo is Serializable
 * too, so the nested video goes with it. Every field is set by the constructor and can be read and
 * replaced through getters and setters.
 */
package com.yh.album.models;

import java.io.Serializable;

public class DanceTinyPagerData implements Serializable {
    private Videoinfo videoinfo;
    private String old_activity;//上一个页面
    private String source;//当前页面
    private String clientmoudle;//当前模块

    private String source_page;//当前页面类型
    private String source_position;//当前页面在活动中的位置


    /**
     * Only stored and returned here; what the number measures is up to the caller.
     */
    private float imageH;

    private String vid;
    private boolean isFromSplashAd;


    /**
     * @param old_activity     上一个页面
     * @param source           当前页面
     * @param clientmoudle     当前模块
     * @param source_page      当前页面类型
     * @param source_position  当前页面在活动中的位置
     */
    public DanceTinyPagerData(Videoinfo videoinfo, String old_activity, String source, String clientmoudle, String source_page, String source_position, float imageH, String vid, boolean isFromSplashAd) {
        // Stores every argument as given, with no null checks, so any field may be null.
        this.videoinfo = videoinfo;
        this.old_activity = old_activity;
        this.source = source;
        this.clientmoudle = clientmoudle;
        this.source_page = source_page;
        this.source_position = source_position;
        this.imageH = imageH;
        this.vid = vid;
        this.isFromSplashAd = isFromSplashAd;
    }

    public Videoinfo getVideoinfo() {
        return videoinfo;
    }

    public void setVideoinfo(Videoinfo videoinfo) {
        this.videoinfo = videoinfo;
    }

    public String getOld_activity() {
        return old_activity;
    }

    public void setOld_activity(String old_activity) {
        this.old_activity = old_activity;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getClientmoudle() {
        return clientmoudle;
    }

    public void setClientmoudle(String clientmoudle) {
        this.clientmoudle = clientmoudle;
    }

    public String getSource_page() {
        return source_page;
    }

    public void setSource_page(String source_page) {
        this.source_page = source_page;
    }

    public String getSource_position() {
        return source_position;
    }

    public void setSource_position(String source_position) {
        this.source_position = source_position;
    }

    public float getImageH() {
        return imageH;
    }

    public void setImageH(float imageH) {
        this.imageH = imageH;
    }

    public String getVid() {
        return vid;
    }

    public void setVid(String vid) {
        this.vid = vid;
    }

    public boolean isFromSplashAd() {
        return isFromSplashAd;
    }

    /**
     * The setter drops the "is" prefix, following JavaBean naming for the boolean isFromSplashAd
     * getter.
     */
    public void setFromSplashAd(boolean fromSplashAd) {
        isFromSplashAd = fromSplashAd;
    }
}
