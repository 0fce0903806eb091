/*
 * Gson model of the activation response: BaseModel's code, msg and pagesize plus a datas object
 * with user level, tutorial category lists, feedback and video links, share text and host
 * addresses.
 */
package com.yh.album.models;

import com.google.gson.Gson;

import java.util.ArrayList;

public class ActivateModel extends BaseModel {
    public ActivateRequestData datas;

    public static ActivateModel fromJson(String json) {
        // Uses a new Gson per call; malformed JSON throws Gson's JsonSyntaxException, and a null
        // string gives null.
        return new Gson().fromJson(json, ActivateModel.class);
    }


    /**
     * Inner classes are not static; Gson can still build them with no outer instance, but code
     * making one by hand needs an ActivateModel.
     */
    public class ActivateRequestData {
        public int level;
        public int next_sign;
        public String mobile;
        public String spark_callback;
        public String dance_level;
        public String play_count;
        public ArrayList<TutorialData> degree;
        public ArrayList<TutorialData> category;
        public ArrayList<TutorialData> genre;
        public Feedback feedback;
        public Video video;
        public String share_title;
        public String share_intro;
        public String share_logo;
        public String share_url;
        public String image_host;
        public String category_id;
        public String mp3_host;
        public String wudan_help_qq;
    }

    public class TutorialData {
        public String id;
        public String name;
        public String type = "0";

        @Override
        public String toString() {
            // There is no separator between the parts: id "5" and name "jazz" give
            // "id:5name:jazz".
            return "id:" + id + "name:" + name;
        }
    }

    public class Feedback {
        public String title;
        public String qq;
    }

    public class Video {
        public String play;
        public String down;
    }
}
