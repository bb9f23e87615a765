package com.jwkj.data;

/** The password stored for a camera reached through its own access point. */
public class APContact {

    public String Pwd;
}
