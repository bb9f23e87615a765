package com.jwkj.data;

import java.io.Serializable;
import java.net.InetAddress;

/** A camera of the user's, with what the phone knows of it. onLineState 1 is online. */
public class Contact implements Serializable {

    public String contactId;
    public String contactName;
    public String contactPassword;
    public int contactType;
    public int contactFlag;
    public int messageCount;
    public String activeUser;
    public int rtspflag;
    public InetAddress ipadressAddress;
    public int onLineState;
    public boolean isConnectApWifi;
    public boolean isClickGetDefenceState;

    public String getContactName() {
        return contactName == null || contactName.isEmpty() ? contactId : contactName;
    }
}
