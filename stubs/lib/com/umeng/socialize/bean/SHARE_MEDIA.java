/*
 * Stand-in for the Umeng share SDK's platform enum (com.umeng.socialize.bean), which no registry
 * serves. Only the platforms the app shares to.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    SINA, WEIXIN, WEIXIN_CIRCLE
}
