/*
 * Plain holder for one push message: its title, text and extra strings, a bitmap, a notify flag
 * and the activity class to open.
 */
package com.yh.album.xmpush;

import android.graphics.Bitmap;

/**
 * A push message as NotificationHelper shows it.
 */
public class UMessageModel {
    public String largeIcon;
    public String title;
    public String text;
    public String url;
    public String vid;
    public String type;
    public String job_id;
    public String pid;
    public String uid;
    public String name;
    public String pic_type;
    public Bitmap bitmap;
    public boolean isnotify;
    public Class<?> cls;
}
