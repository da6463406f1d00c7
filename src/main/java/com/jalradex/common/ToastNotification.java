/*
 * Holds a type and a message, and stamps mDate with the creation time formatted by
 * DateUtils.DATE_TIME_FORMAT.
 */
package com.jalradex.common;

import com.jalradex.utils.DateUtils;

import java.util.Date;

public class ToastNotification {

    public String mDate;
    public String mType;
    public String mMsg;

    public ToastNotification(String type, String msg){
        mDate =  DateUtils.DATE_TIME_FORMAT.format(new Date());
        mMsg = msg;
        mType = type;
    }
}
