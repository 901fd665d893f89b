package com.nortevia.contactexporter.data;

import android.graphics.drawable.Drawable;

import com.nortevia.contactexporter.custom.AppDebugLog;

import java.util.ArrayList;

/**
 * contactCount is set on its own and is not derived from the size of the contacts list.
 */
public class ContactAccount implements Comparable<ContactAccount> {

  private int id = -1;
  private String accountName = "";
  private String accountDisplayName = "";
  private String accountType;
  private int contactCount = 0;

  private ArrayList<Contact> contacts = new ArrayList<>();
  private ArrayList<String> contactLookupKeys = new ArrayList<>();

  private Drawable accountIcon;

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public Drawable getAccountIcon() {
    return accountIcon;
  }

  public void setAccountIcon(Drawable accountIcon) {
    this.accountIcon = accountIcon;
  }

  public String getAccountDisplayName() {
    return accountDisplayName;
  }

  public void setAccountDisplayName(String accountDisplayName) {
    this.accountDisplayName = accountDisplayName;
  }

  public String getAccountName() {
    return accountName;
  }

  public void setAccountName(String accountName) {
    this.accountName = accountName;
  }

  public String getAccountType() {
    return accountType;
  }

  public void setAccountType(String accountType) {
    this.accountType = accountType;
  }

  public int getContactCount() {
    return contactCount;
  }

  public void setContactCount(int contactCount) {
    this.contactCount = contactCount;
  }

  public ArrayList<String> getContactLookupKeys() {
    return contactLookupKeys;
  }

  public ArrayList<Contact> getContacts() {
    return contacts;
  }

  /**
   * Returns -1 when this account has a display name and the other has none, 1 for the reverse;
   * every other pair compares as 0. A stable sort such as Collections.sort therefore moves named
   * accounts ahead of unnamed ones and keeps the rest in their existing order. Both display names
   * must be non-null, although the setter accepts null.
   */
  @Override
  public int compareTo(ContactAccount contactAccount) {
    String accDisplayName = contactAccount.getAccountDisplayName();

    if (accountDisplayName.length() > 0 && accDisplayName.length() <= 0) {
      return -1;
    }
    if (accountDisplayName.length() <= 0 && accDisplayName.length() > 0) {
      return 1;
    }

    AppDebugLog.println("In compareTo : 0 : " + accountDisplayName + " : " + accDisplayName);

    return 0;
  }
}
