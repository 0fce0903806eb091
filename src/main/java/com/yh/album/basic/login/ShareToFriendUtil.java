/*
 * Builds share content for an album page and sends it to four targets: a WeChat chat, WeChat
 * moments, QQ and Qzone. Callers set the title, description, url, id and image through the
 * setters, which fill in defaults for empty input. Each share method then appends utm_medium,
 * utm_type and share_uid query parameters to the url and hands the content to WeixinHelper or
 * QqLogin. It also stores the id in GlobalApplication.share_id and reports the share through
 * reportShare. Given a root view, the four buttons in it are wired to these methods, followed by
 * an optional extra click listener.
 */
package com.yh.album.basic.login;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.yh.album.R;
import com.yh.album.app.DeviceInfo;
import com.yh.album.app.GlobalApplication;
import com.yh.album.basic.rpc.ApiConfig;
import com.yh.album.basic.rpc.BasicRpc;
import com.yh.album.basic.utils.AccountUtils;
import com.yh.album.basic.utils.AnalyticsUtils;
import com.yh.album.basic.utils.ImageLoader;
import com.yh.album.basic.utils.MapCleaner;
import com.yh.album.basic.utils.PrefsUtils;
import com.yh.album.basic.utils.SystemUtils;
import com.yh.album.basic.utils.ToastUtil;
import com.yh.album.basic.utils.UrlUtils;
import com.yh.album.listener.BaseClickListener;

import java.util.HashMap;
import java.util.Map;

public class ShareToFriendUtil {
    private Activity activity;
    private String shareTitle;
    private String shareDesc;
    private String shareUrl;
    private String imageUrl;
    private Bitmap thumbnail;
    private LayoutInflater inflater;
    private String liteParam;
    private QqLogin qqShare;
    private View rootView;
    private View wechatButton;
    private View qqButton;
    private View qzoneButton;
    private View momentsButton;
    /**
     * Kept across setShareInfo calls that pass an empty id, so an earlier id survives a later
     * update without one.
     */
    private String shareId;
    private String utmType;
    /**
     * A value of 1 marks a video share, for which each share method records an extra analytics
     * event; the default 0 records none.
     */
    private int shareScene = 0;
    private String videoCode;
    private String thumbUrl;
    private String extraInfo;
    private View extraView;
    private Context appContext;
    private String tag = "ShareToFriendUtil";

    private View.OnClickListener clickListener;

    /**
     * This form has no root view, so no buttons are bound and no inflater is made, and callers
     * invoke the share methods directly. Applying defaults at once means the title, url and
     * description are set before any share.
     */
    public ShareToFriendUtil (Activity activity) {
        this.appContext = activity.getApplicationContext();
        this.activity = activity;
        setShareInfo(null, null, null, null, null);
    }

    /**
     * rootView must contain all four button ids, because their listeners are set without null
     * checks. utmType is set before the buttons are bound and is read on every share and report.
     */
    public ShareToFriendUtil (Activity activity, View rootView, int shareScene, String utmType) {
        this.appContext = activity.getApplicationContext();
        this.activity = activity;
        this.rootView = rootView;
        this.shareScene = shareScene;
        inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.utmType = utmType;
        bindShareButtons();
        setShareInfo(null, null, null, null, null);
    }

    /**
     * Both values steer shareToWeixinChat: a non-empty thumbUrl switches it from a web page share
     * to a mini program share, with videoCode and thumbUrl passed through.
     */
    public void setVideoInfo (String videoCode, String thumbUrl) {
        this.videoCode = videoCode;
        this.thumbUrl = thumbUrl;
    }

    public void setLiteParam (String liteParam) {
        this.liteParam = liteParam;
    }

    /**
     * A null bitmap falls back to the launcher icon and an empty url falls back to the stored
     * image path with the base url added, so the share methods always get an image.
     */
    public void setImage (Bitmap thumbnail, String imageUrl) {
        this.thumbnail = thumbnail;
        if (this.thumbnail == null) {
            this.thumbnail = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.ic_launcher);
        }
        this.imageUrl = imageUrl;
        if (TextUtils.isEmpty(this.imageUrl)) {
            this.imageUrl = UrlUtils.addImageBaseUrl(PrefsUtils.getImageUrl(appContext));
        }
    }

    public void setShareInfoBasic (String desc, String url, String title, String id) {
        setShareInfo(desc, url, title, id, null);
    }

    /**
     * Empty title or url fall back to fixed defaults and an empty description becomes "". A
     * description over 120 characters is cut to its first 120 plus "...", giving 123 characters,
     * e.g. 200 characters in gives 123 out.
     */
    public void setShareInfo (String desc, String url, String title, String id, String extra) {
        if (!TextUtils.isEmpty(title)) {
            shareTitle = title;
        } else {
            shareTitle = "相盒";
        }
        if (!TextUtils.isEmpty(url)) {
            shareUrl = url;
        } else {
            shareUrl = "http://m.photobox.example/";
        }

        if (!TextUtils.isEmpty(desc)) {
            if (desc.length() > 120) {
                shareDesc = desc.substring(0, 120) + "...";
            } else {
                shareDesc = desc;
            }
        } else {
            shareDesc = "";
        }
        if (!TextUtils.isEmpty(id)) {
            shareId = id;
        }
        extraInfo = extra;
        // The extra view is only ever made visible here, when both the extra text and the view
        // exist.
        if (!TextUtils.isEmpty(this.extraInfo) && extraView != null) {
            extraView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Picks the joiner for the appended utm parameters: a url that already has a query gets "&",
     * so parameters extend it instead of starting a second "?".
     */
    private String getUrlSeparator () {
        if (shareUrl != null && shareUrl.contains("?")) {
            return "&";
        }
        return "?";
    }

    /**
     * With no root view this does nothing. Each listener runs the base listener's onClick first,
     * then the share, then the optional clickListener.
     */
    private void bindShareButtons () {
        if (rootView != null) {
            wechatButton = rootView.findViewById(R.id.tvShareWeixin);
            qqButton = rootView.findViewById(R.id.tvShareqq);
            qzoneButton = rootView.findViewById(R.id.tvQQZone);
            momentsButton = rootView.findViewById(R.id.tvShareWeixinQuan);

            wechatButton.setOnClickListener(new BaseClickListener() {
                @Override
                public void onClick (View v) {
                    super.onClick(v);
                    shareToWeixinChat();
                    if (clickListener != null) {
                        clickListener.onClick(v);
                    }
                }
            });
            momentsButton.setOnClickListener(new BaseClickListener() {
                @Override
                public void onClick (View v) {
                    super.onClick(v);
                    shareToWeixinMoments();
                    if (clickListener != null) {
                        clickListener.onClick(v);
                    }
                }
            });
            qqButton.setOnClickListener(new BaseClickListener() {
                @Override
                public void onClick (View v) {
                    super.onClick(v);
                    shareToQq();
                    if (clickListener != null) {
                        clickListener.onClick(v);
                    }
                }
            });
            qzoneButton.setOnClickListener(new BaseClickListener() {
                @Override
                public void onClick (View v) {
                    super.onClick(v);
                    shareToQzone();
                    if (clickListener != null) {
                        clickListener.onClick(v);
                    }
                }
            });
        }
    }

    public void shareToWeixinMoments () {
        // The medium and utm type are written to static ApiConfig fields before sending, so they
        // are shared across the app rather than held per instance.
        ApiConfig.wxChatType = "wx_moment";
        ApiConfig.defaultType = utmType;
        if (shareScene == 1) {
            AnalyticsUtils.recordEvent(appContext, "EVENT_SHARE_VIDEO_WEIXIN_FRIENDS_FOUR");
        }
        Log.i(tag, "weixinfriends onclick");
        // Only on very old SDK levels, background apps are killed first; any failure there is
        // ignored so the share still goes ahead.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
            try {
                SystemUtils.killBackgroundApps(appContext, DeviceInfo.packageName);
            } catch (Exception e) {

            }
        }
        // e.g. a url already holding a query and utm type "v" gives
        // "...&utm_medium=wx_moment&utm_type=v&share_uid=<account id>".
        String shareUrl = this.shareUrl + getUrlSeparator() + "utm_medium=wx_moment" + "&utm_type=" + utmType + "&share_uid=" + AccountUtils.getAccountId();
        if (!TextUtils.isEmpty(shareTitle)) {
            // Scene 0 selects the moments timeline in WeixinHelper.shareWebpageToWx, and the
            // description gets a fixed bracketed prefix.
            WeixinHelper.shareWebpageToWx(appContext, shareUrl, shareTitle, "【相盒】" + shareDesc, thumbnail, 0);
        } else {
            WeixinHelper.shareWebpageToWx(appContext, shareUrl, "【相盒】" + shareDesc, "【相盒】" + shareDesc, thumbnail, 0);
        }
        GlobalApplication.share_id = shareId;
        reportShare("wx_moment");
    }

    public void shareToWeixinChat () {
        ApiConfig.wxChatType = "wx_chat";
        ApiConfig.defaultType = utmType;
        if (shareScene == 1) {
            AnalyticsUtils.recordEvent(appContext, "EVENT_SHARE_VIDEO_WEIXIN_FOUR");
        }
        Log.i(tag, "weixin onclick");
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
            try {
                SystemUtils.killBackgroundApps(appContext, DeviceInfo.packageName);
            } catch (Exception e) {

            }
        }
        String shareUrl = this.shareUrl + getUrlSeparator() + "utm_medium=wx_chat" + "&utm_type=" + utmType + "&share_uid=" + AccountUtils.getAccountId();
        // With a mini program path set, the image is fetched at 300 by 240 and the mini program
        // share happens only in the load callback. The id store and report below run at once,
        // before that callback.
        if (!TextUtils.isEmpty(thumbUrl)) {
            ImageLoader.loadBitmap(UrlUtils.addImageBaseUrl(imageUrl), 300, 240, new ImageLoader.ImageCallback() {

                @Override
                public void onBitmapLoaded (Bitmap bitmap) {
                    thumbnail = bitmap;
                    WeixinHelper.shareMiniProgramToWx(appContext, shareUrl, shareTitle, shareDesc, thumbnail,
                            shareId, videoCode, thumbUrl);
                }
            });
        } else {
            // Scene 1 selects a one-to-one WeChat chat.
            WeixinHelper.shareWebpageToWx(appContext, shareUrl, shareTitle, shareDesc, thumbnail, 1);
        }
        GlobalApplication.share_id = shareId;
        reportShare("wx_chat");
    }

    public void shareToQq () {
        if (shareScene == 1) {
            AnalyticsUtils.recordEvent(appContext, "EVENT_SHARE_VIDEO_QQ_FOUR");
        }
        // If QQ is missing, a toast is shown and neither share_id nor the report is updated.
        if (!QqLogin.isQqInstalled(GlobalApplication.getAppContext())) {
            ToastUtil.getInstance().showToastSafe(GlobalApplication.getAppContext(), "本机未安装QQ，请安装QQ后分享");
        } else {
            String shareUrl = this.shareUrl + getUrlSeparator() + "utm_medium=mobile_qq" + "&utm_type=" + utmType + "&share_uid=" + AccountUtils.getAccountId();
            Log.i(tag, "qq onclick");
            if (TextUtils.isEmpty(imageUrl)) {
                imageUrl = UrlUtils.addImageBaseUrl(PrefsUtils.getImageUrl(appContext));
            }
            // A fresh QqLogin with a new Handler is made for every share, replacing any earlier
            // one.
            qqShare = new QqLogin(activity, new Handler(), utmType);
            qqShare.shareToQq(qqShare.buildQqParams(shareTitle, imageUrl, shareUrl, shareDesc));
            GlobalApplication.share_id = shareId;
            reportShare("mobile_qq");
        }
    }

    public void shareToQzone () {
        if (shareScene == 1) {
            AnalyticsUtils.recordEvent(appContext, "EVENT_SHARE_VIDEO_QQ_FRIENDS_FOUR");
        }
        if (!QqLogin.isQqInstalled(GlobalApplication.getAppContext())) {
            ToastUtil.getInstance().showToastSafe(GlobalApplication.getAppContext(), "本机未安装QQ，请安装QQ后分享");
        } else {
            String shareUrl = this.shareUrl + getUrlSeparator() + "utm_medium=qq_zone" + "&utm_type=" + utmType + "&share_uid=" + AccountUtils.getAccountId();
            Log.i(tag, "qqzone onclick");
            if (TextUtils.isEmpty(imageUrl)) {
                imageUrl = UrlUtils.addImageBaseUrl(PrefsUtils.getImageUrl(appContext));
            }
            qqShare = new QqLogin(activity, new Handler(), utmType);
            qqShare.shareToQzone(qqShare.buildQzoneParams(shareTitle, imageUrl, shareUrl, shareDesc));
            GlobalApplication.share_id = shareId;
            reportShare("qq_zone");
        }
    }

    /**
     * vid comes from GlobalApplication.share_id, which every caller sets just before this call.
     * The map goes through MapCleaner and is then sent with null for both other execute arguments.
     */
    private void reportShare (String medium) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("vid", GlobalApplication.share_id);
        map.put("utm_campaign", "client_share");
        map.put("utm_source", "photobox_android");
        map.put("utm_medium", medium);
        map.put("type", utmType);
        map.put("lite", liteParam);
        MapCleaner.removeEmptyValues(map);

        BasicRpc.getInstance().execute(null, BasicRpc.getBasicService().shareClick(map), null);
    }

}
