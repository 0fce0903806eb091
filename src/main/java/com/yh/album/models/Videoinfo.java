/*
 * One video-like item that Gson fills from JSON, plus nested static holders for the home page
 * response, a paged video list and a home module header. Two constant sets describe an item:
 * LIST_TYPE_* (1001 to 1005) says which row kind a list shows, and TYPE_* (1 to 9) match the kinds
 * listed for item_type. Because the nested classes are static, unlike ActivateModel's, they can be
 * made without a Videoinfo.
 */
package com.yh.album.models;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 视频数据，首页视频以及跳舞达人视频都用这个数据
 */
public class Videoinfo implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized copies readable after fields change, as long as
     * the changes stay compatible.
     */
    private static final long serialVersionUID = -1;
    public static final int LIST_TYPE_HEADER = 1001;//头部 banner 和 分类
    public static final int LIST_TYPE_SORT_TITLE = 1002;//跳舞学院 : 标题
    public static final int LIST_TYPE_ACTIVE = 1003; //活动相关 : 活动等
    public static final int LIST_TYPE_SPECIAL = 1004;//专题相关 : 专题等
    public static final int LIST_TYPE_VIDEO = 1005; //视频相关

    public static final int TYPE_VIDEO = 1; //长视频
    public static final int TYPE_LIVE = 2;//直播
    public static final int TYPE_TINY_VIDEO = 3;//跳舞小视频
    public static final int TYPE_ACTIVE = 4; //活动
    public static final int TYPE_VIDEO_COLLECTION = 5;//视频集合
    public static final int TYPE_TINY_VIDEO_RECOMMEND = 6;//推荐舞蹈视频
    public static final int TYPE_AD = 7;//广告
    public static final int TYPE_SPECIAL_TOPIC = 8;//专题
    public static final int TYPE_HOME_ACTIVE = 9;//首页活动
    /**
     * Defaults to the video row; every other row kind needs it set explicitly.
     */
    public int list_type = LIST_TYPE_VIDEO;
    public String id;
    public String vid;
    public String title;
    public String name;
    public String pic;
    public String recommend_pic;//newHot is 推荐图
    public int width;
    public int height;
    public String url;
    public String type;
    public String uid;
    public String good_total;
    public int hits_total;
    public String siteid;
    public String distance;
    public String user_hits;
    public String short_title;
    public String mp3url;
    public String createtime;
    public String tempdate;
    public int intouid;
    public String avatar;
    public String buttom_name;
    /**
     * buttom, buttom_open, more and view start at 0, 1, 1 and 0; Gson builds through the
     * no-argument constructor, so these stay when the JSON lacks the key.
     */
    public int buttom = 0;
    public int buttom_open = 1;
    public int more = 1;
    public int view = 0;
    public int online;
    public String highlight;
    public String is_good;
    public int comment_total;
    public String videopath;
    public String videourl;
    public String vtype;
    public String val;
    public String isfollow;
    public String time;
    public int fav_num;
    public String is_newfav;
    public String endid;
    public String head_t;// 列表头部
    public String overtime;//降温时间(热点 活动等使用)
    public String tagbl;//是否是标签排序
    public String examlpe;//加油稿模板数据
    public String duration;//持续时长
    public String genre;//教学分类
    public String genre_txt;
    public String child_category;
    public String child_category_txt;
    public String teach;
    public String degree;

    public String sortindex;

    public String sorticon;

    public int index_list_position;

    public String sorttitle;

    public String chot;//0  or 1

    public String keyword;
    public String watchtime;
    public String watchdate;

    public int currentPlayTime; // 播放时间记录
    public String position;
    public String stick;
    // 跟单用到的数据
    public String strategyid;
    public String rtag;
    public String rmodelid;
    public String ruuid;
    /**
     * Stays "-1" when the JSON has no rsource.
     */
    public String rsource = "-1";

    public boolean isZan;
    public boolean isToComment;

    public String lastindex;
    public String mindex;
    public boolean islastindex = false;

    public boolean bannershow = false;
    public String isshare;
    public String share_title;
    public String share_content;
    public String ushare;
    /**
     * Values line up with the TYPE_* constants above, for example 7 is TYPE_AD.
     */
    public int item_type;//1长视频 2直播 3大家跳 4活动 5视频集合 6推荐动态 7广告 8专题
    public int selecttype = 0;// 是否选中
    public int is_special; //用户标记单独显示为有标题
    public String frank;    // 榜单

    public int status;
    public String pc_uid;

    // 首页用到的几种类型(关注,推荐等)
    public static class HomeInfoRequestData {
        public ArrayList<Videoinfo> follow;
        public ArrayList<Indexlist> index_list;
        public ArrayList<Videoinfo> share;
        public ArrayList<Videoinfo> tangdou;
        public ArrayList<Videoinfo> hot;
        public ArrayList<Videoinfo> choice;
        public ArrayList<Videoinfo> news;
        public ArrayList<Videoinfo> today;

        /**
         * Same Gson parsing as fromJson, for the home page response.
         */
        public static HomeInfoRequestData Jsontoclass(String json) {
            return new Gson().fromJson(json, HomeInfoRequestData.class);
        }
    }


    public static Videoinfo fromJson(String jsonString) {
        return new Gson().fromJson(jsonString, Videoinfo.class);
    }

    /**
     * A page of videos; msg and pagesize share BaseModel's names, though this class does not
     * extend it.
     */
    public static class VideoinfoRequestData {
        public ArrayList<Videoinfo> datas;
        public String msg;
        public String endid;
        public int pagesize;

        public static VideoinfoRequestData fromjson(String json) {
            return new Gson().fromJson(json, VideoinfoRequestData.class);
        }

        /**
         * Inverse of fromjson; serializes the whole page, list included.
         */
        public static String tojson(VideoinfoRequestData json) {
            return new Gson().toJson(json);
        }
    }

    public static class Indexlist {
        /**
         * Module kinds for module_type, a separate scale from Videoinfo.TYPE_*: 2 here is an
         * activity, while Videoinfo.TYPE_LIVE is also 2.
         */
        public static final int TYPE_CHOICE = 1; // 推荐
        public static final int TYPE_ACTIVE = 2; // 活动
        public static final int TYPE_SPECIAL = 3;    // 专题


        public String icon;
        public String title;
        public String index;
        public String buttom_name;
        public int buttom = 0;
        public int buttom_open = 1;
        public int more = 1;
        public int view = 0;
        public String endid = "";

        /**
         * Defaults to a recommended module when the JSON omits module_type.
         */
        public int module_type = TYPE_CHOICE;   // 首页模块的类型

        public static Indexlist fromjson(String json) {
            return new Gson().fromJson(json, Indexlist.class);
        }
    }

}
