// Stand-in for the Umeng push SDK's message entity: the fields read from a push message's JSON body.
package com.umeng.message.entity;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UMessage {

    public String msg_id;
    public String title;
    public String text;
    public String custom;
    public int builder_id;
    public Map<String, String> extra = new HashMap<>();

    /** Reads a message body: top-level msg_id, body{title, text, custom, builder_id}, extra{key: value}. */
    public UMessage(JSONObject json) {
        msg_id = json.optString("msg_id");
        JSONObject body = json.optJSONObject("body");
        if (body == null) {
            body = new JSONObject();
        }
        title = body.optString("title");
        text = body.optString("text");
        custom = body.optString("custom");
        builder_id = body.optInt("builder_id");
        JSONObject ext = json.optJSONObject("extra");
        if (ext != null) {
            for (Iterator<String> keys = ext.keys(); keys.hasNext(); ) {
                String key = keys.next();
                extra.put(key, ext.optString(key));
            }
        }
    }
}
