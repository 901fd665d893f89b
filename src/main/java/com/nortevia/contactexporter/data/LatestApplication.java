/*
 * Plain holder for an app entry's image URL, package name and device type code. The type starts as
 * AppConstant.DEVICE_ALL until setType changes it, and no setter checks its input.
 */
package com.nortevia.contactexporter.data;

public class LatestApplication {

  private String appImgUrl = "";
  private String appPakageName = "";
  private int type = AppConstant.DEVICE_ALL;

  public LatestApplication() {
  }

  public String getAppImgUrl() {
    return appImgUrl;
  }

  public void setAppImgUrl(String appImgUrl) {
    this.appImgUrl = appImgUrl;
  }

  public String getAppPakageName() {
    return appPakageName;
  }

  public void setAppPakageName(String appPakageName) {
    this.appPakageName = appPakageName;
  }

  public int getType() {
    return type;
  }

  public void setType(int type) {
    this.type = type;
  }

}
