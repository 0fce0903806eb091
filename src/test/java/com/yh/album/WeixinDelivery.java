/*
 * Builds the Intent that WXEntryActivity receives from WeChat, for either a response or a request.
 * The message is written into a Bundle through its own toBundle, then wrapped with the SDK's
 * token, content, version, sender package and checksum extras.
 */
package com.yh.album;

import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.a.a;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.yh.album.wxapi.WXEntryActivity;

import org.robolectric.RuntimeEnvironment;

/** The Intent WeChat starts WXEntryActivity with: the message's Bundle plus the SDK's sender extras and checksum. */
final class WeixinDelivery {

    private WeixinDelivery() {
    }

    static Intent of(BaseResp resp) {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        return of(bundle);
    }

    static Intent of(BaseReq req) {
        Bundle bundle = new Bundle();
        req.toBundle(bundle);
        return of(bundle);
    }

    private static Intent of(Bundle bundle) {
        // The checksum extra is computed from this content, Build.SDK_INT and the sender, the same
        // values put in the separate extras, so changing one of them here changes both.
        String content = "weixin://sendresp?appid=album_weixin_app_id";
        String sender = "com.tencent.mm";
        return new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class)
                .putExtras(bundle)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", Build.SDK_INT)
                .putExtra("_mmessage_appPackage", sender)
                .putExtra("_mmessage_checksum", a.a(content, Build.SDK_INT, sender));
    }
}
