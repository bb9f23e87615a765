package com.jwkj.entity;

import java.net.InetAddress;

/** A camera found on the local network. contactFlag: 1 it has a password, 0 it has none. */
public class LocalDevice {

    public String contactId;
    public String contactName;
    public int contactType;
    public int contactFlag;
    public int rtspFlag;
    public InetAddress address;

    public int getFlag() {
        return contactFlag;
    }
}
