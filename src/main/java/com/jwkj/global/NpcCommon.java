package com.jwkj.global;

public class NpcCommon {

    /** The signed-in user, whose cameras the phone stores. */
    public static String userId = "";
}
