/*
 * Contact model with BaseModel's envelope fields plus id, name, phone numbers, avatar and follow
 * state; the inner classes group guest and member lists under a datas field.
 */
package com.yh.album.models;

import java.util.ArrayList;

public class PhoneModel extends BaseModel {
    public String id;
    public String name;
    public String raw_name;
    public String phone;
    public String avatar;
    public int type;
    public String level;
    public ArrayList<String> phones;
    public int level_teach;
    public int show;
    public String is_follow;

    /**
     * Main number alias: reads and writes the same phone field.
     */
    public void setMainphonenum(String mainphonenum) {
        this.phone = mainphonenum;
    }


    public String getMainphonenum() {
        return phone;
    }


    public PhoneModel(ArrayList<String> mPhones, String name) {
        // Keeps the caller's list itself, so later changes to that list show here.
        this.phones = mPhones;
        this.name = name;
    }

    public PhoneModel() {
    }


    public class PhoneListModel extends BaseModel {
        public ArrayList<PhoneModel> guest;
        public ArrayList<PhoneModel> member;
    }

    public class PhoneListDatasModel extends BaseModel {
        public PhoneListModel datas;
    }
}
