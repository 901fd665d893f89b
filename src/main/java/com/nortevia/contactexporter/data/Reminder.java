package com.nortevia.contactexporter.data;

/**
 * One backup reminder, a row of the "Reminder" table. reminderDate is in AppConstant.dateFormat and
 * reminderTime holds the alarm's epoch milliseconds as text; id is the row id and also the alarm's
 * request code.
 */
public class Reminder {

  private long id = -1;
  private String reminderDate = "";
  private String reminderTime = "";
  private String reminderMsg = "";
  private int notificationId = 0;
  private int objectId = 0;

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public String getReminderDate() {
    return reminderDate;
  }

  public void setReminderDate(String reminderDate) {
    this.reminderDate = reminderDate;
  }

  public String getReminderTime() {
    return reminderTime;
  }

  public void setReminderTime(String reminderTime) {
    this.reminderTime = reminderTime;
  }

  public String getReminderMsg() {
    return reminderMsg;
  }

  public void setReminderMsg(String reminderMsg) {
    this.reminderMsg = reminderMsg;
  }

  public int getNotificationId() {
    return notificationId;
  }

  public void setNotificationId(int notificationId) {
    this.notificationId = notificationId;
  }

  public int getObjectId() {
    return objectId;
  }

  public void setObjectId(int objectId) {
    this.objectId = objectId;
  }
}
