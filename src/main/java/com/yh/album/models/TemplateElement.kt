/*
 * Holds one element's type, dimensions and nullable string fields. A list of them is read from a
 * JSON array through Gson and carried through Android Parcels by writeToParcel and the
 * hand-written Creator.
 */
package com.yh.album.models

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

@SuppressLint("ParcelCreator")
data class TemplateElement (
    public var type:Int,
    var width: Int,
    var height: Int,
    var text: String?,
    var size: String?="28",
    var color: String?="000000",
    var bgColor: String?="ffffff",
    var url: String?,
    var picpath: String?,
    var edittext: String?
    ):Parcelable {

    /**
     * The order here must match the reads in createFromParcel: three ints, then seven strings;
     * changing a field means editing both.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(type)
        parcel.writeInt(width)
        parcel.writeInt(height)

        parcel.writeString(text)
        parcel.writeString(size)
        parcel.writeString(color)
        parcel.writeString(bgColor)
        parcel.writeString(url)
        parcel.writeString(picpath)
        parcel.writeString(edittext)
    }

    override fun describeContents(): Int {
        return 0
    }


    companion object{
        @JvmField val CREATOR = Creator()

        /**
         * The TypeToken keeps the element type at runtime, so Gson builds TemplateElement objects
         * rather than maps.
         */
        fun fromJson(json:String):ArrayList<TemplateElement>{
            val gson = GsonBuilder().create()
            val type = object : TypeToken<ArrayList<TemplateElement>>() {

            }.type
            return gson.fromJson<ArrayList<TemplateElement>>(json, type)
        }
    }

    class Creator : Parcelable.Creator<TemplateElement> {
        override fun createFromParcel(parcel: Parcel): TemplateElement {
            // Arguments follow constructor order, so each value lands in the field it was written
            // from; readString may return null, which these nullable fields accept.
            return TemplateElement(parcel.readInt(),parcel.readInt(),parcel.readInt(),parcel.readString(),parcel.readString(),parcel.readString(),parcel.readString(),parcel.readString(),parcel.readString(),parcel.readString())

        }

        override fun newArray(size: Int): Array<TemplateElement?> {
            return arrayOfNulls(size)
        }

    }

}
