/*
 * Serializable holder for one location result: coordinates, an error code, address and city.
 */
package com.yh.album.basic.location;

import java.io.Serializable;

public class LocationData implements Serializable {
    public double lat;
    public double lon;
    public int errorcode;
    public String addr;
    public String city;

}
