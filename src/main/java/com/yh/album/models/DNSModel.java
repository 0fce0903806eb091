/*
 * Plain holder for a DNS lookup reply: error number and message, host, TTL and IP list.
 */
package com.yh.album.models;

import java.util.Arrays;

public class DNSModel {
    public int errno;
    public String host;
    public int ttl;
    public String[] ips;
    public String erromsg;

    @Override
    public String toString() {
        return "errno :" + errno + "  ips : " + Arrays.toString(ips);
    }

}
