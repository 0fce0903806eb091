/*
 * Shared mutable static settings for the network layer: DNS lookup hosts, URL prefixes, media
 * hosts and a few flags.
 */
package com.yh.album.basic.rpc;

public class ApiConfig {

    public static boolean debug = false;
    /**
     * DnsResolver tries these lookup URLs in order. The list comes from the album.dns system
     * property, or holds a single default entry when that property is not set.
     */
    public static String hosts[] = {System.getProperty("album.dns", "http://203.0.113.10/dns.example/a")};

    public static int retryCount = 0;

    public static int attemptCount = 0;

    public static String httpPrefix = "http://";
    public static String httpsPrefix = "https://";

    public static String imageHost="https://images.example";
	
	public static String audioHost="https://audio.example";

	public static String wxChatType="wx_chat";
    public static String defaultType="0";
    public static boolean useDefaultHost = false;


}
