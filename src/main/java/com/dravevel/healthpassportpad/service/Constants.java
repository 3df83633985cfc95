/*
 * Holds shared, mutable static settings. MyService connects to the socket host and port listed
 * here; the remaining user fields start empty or false until other code assigns them.
 */
package com.dravevel.healthpassportpad.service;

public class Constants {
    public static Long id = 41L;
    public static String URL = "http://203.0.113.10/jkweixin/";
    public static String SOCKET_HOST = "203.0.113.20";
    public static int SOCKET_PORT = 12000;

    public static String DOWN_URL = "http://download.example/download.action";
    public static String NAME="";
    public static String DEPART="";
    public static String ZHIWEI="";
    public static String ACCOUNT="";
    public static String UID="";
    public static boolean ISAUTHOR=false;
    public static boolean ISMY=false;
}
