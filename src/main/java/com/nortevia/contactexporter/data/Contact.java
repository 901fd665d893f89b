/*
 * Holds one contact's names, image, flags, accounts, group types and six maps of detail values,
 * and sorts contacts by display name. The setters for names, organization and title skip null, so
 * those fields stay non-null strings. The list and map getters hand out the live collections, so
 * callers fill and edit them in place. getName builds and stores a display name from the first and
 * last names when none was set.
 */
package com.nortevia.contactexporter.data;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Data class object holding contact details
 */

public class Contact implements Comparable<Contact> {

  private long id = -1;
  private String contactRowId = "";
  private String name = "";
  private String fname = "";
  private String lname = "";
  private String nickName = "";
  private String imagePath = "";
  private Bitmap contactImage = null;
  public boolean isChecked = false;
  private boolean hasPhoneNumber = false;
  private boolean hasEmail = false;
  private boolean isDetailAvailable = false;
  private boolean isSaved = false;
  private String organization = "";
  private String title = "";
  private ArrayList<ContactAccount> contactAccounts = new ArrayList<>();
  private ArrayList<String> groupTypes = new ArrayList<>();

  /**
   * Each map is keyed and valued by strings; HashMap iteration order is unspecified, so entries
   * come out in no set order.
   */
  private HashMap<String, String> emailIDs = new HashMap<>();
  private HashMap<String, String> phoneNumbers = new HashMap<>();
  private HashMap<String, String> contactWebsites = new HashMap<>();
  private HashMap<String, String> contactAddresses = new HashMap<>();
  private HashMap<String, String> contactIMs = new HashMap<>();
  private HashMap<String, String> contactDates = new HashMap<>();
  private int contactImgCircleColor = Color.WHITE;

  public String getContactRowId() {
    return contactRowId;
  }

  public void setContactRowId(String id) {
    contactRowId = id;
  }

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public String getName() {
    // Runs only while name is empty. First and last names are joined with a space, so Jo and Lee
    // give "Jo Lee"; otherwise whichever one is present is used, and the result is stored in name.
    // Once stored, later changes to the first or last name do not change it. With all three empty
    // nothing is stored and the check repeats on each call.
    if (name.length() == 0) {
      if (fname.length() > 0 && lname.length() > 0)
        name = fname + " " + lname;
      else if (fname.length() > 0)
        name = fname;
      else if (lname.length() > 0)
        name = lname;
    }

    return name;
  }

  public void setName(String name) {
    // A null argument is ignored and the last value is kept; the same guard is in the nickname,
    // first-name, last-name, organization and title setters.
    if (name != null) {
      this.name = name;
    }
  }

  public String getNickName() {
    return nickName;
  }

  public void setNickName(String nickName) {
    if (nickName != null) {
      this.nickName = nickName;
    }
  }

  public String getFirstName() {
    return fname;
  }

  public void setFirstName(String firstName) {
    if (firstName != null) {
      fname = firstName;
    }
  }

  public String getLastName() {
    return lname;
  }

  public void setLastName(String lastName) {
    if (lastName != null) {
      lname = lastName;
    }
  }

  public Bitmap getContactImage() {
    return contactImage;
  }

  public void setContactImage(Bitmap contactImage) {
    this.contactImage = contactImage;
  }

  public String getImage() {
    return imagePath;
  }

  /**
   * Unlike the name setters, this one accepts null.
   */
  public void setImage(String imagePath) {
    this.imagePath = imagePath;
  }

  public ArrayList<ContactAccount> getContactAccounts() {
    return contactAccounts;
  }

  public HashMap<String, String> getEmailIDs() {
    return emailIDs;
  }

  public HashMap<String, String> getPhoneNumbers() {
    return phoneNumbers;
  }

  public HashMap<String, String> getContactWebsites() {
    return contactWebsites;
  }

  public HashMap<String, String> getContactAddresses() {
    return contactAddresses;
  }

  public HashMap<String, String> getContactIMs() {
    return contactIMs;
  }

  public HashMap<String, String> getContactDates() {
    return contactDates;
  }


  public ArrayList<String> getGroupTypes() {
    return groupTypes;
  }

  public int getContactImgCircleColor() {
    return contactImgCircleColor;
  }

  public void setContactImgCircleColor(int contactImgCircleColor) {
    this.contactImgCircleColor = contactImgCircleColor;
  }

  public String getOrganization() {
    return organization;
  }

  public void setOrganization(String organization) {
    if (organization != null) {
      this.organization = organization;
    }
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    if (title != null) {
      this.title = title;
    }
  }

  public boolean isHasPhoneNumber() {
    return hasPhoneNumber;
  }

  public void setHasPhoneNumber(boolean hasPhoneNumber) {
    this.hasPhoneNumber = hasPhoneNumber;
  }

  public boolean isDetailAvailable() {
    return isDetailAvailable;
  }

  public void setDetailAvailable(boolean detailAvailable) {
    isDetailAvailable = detailAvailable;
  }

  public boolean isHasEmail() {
    return hasEmail;
  }

  public void setHasEmail(boolean hasEmail) {
    this.hasEmail = hasEmail;
  }

  public boolean isSaved() {
    return isSaved;
  }

  public void setSaved(boolean saved) {
    isSaved = saved;
  }

  @Override
  public int compareTo(Contact contact) {
    // Orders by getName ignoring case, so "jo" sorts before "Lee", and any contact sorts before
    // null. Because getName may store a built name, comparing can change either contact.
    return contact != null ? getName().compareToIgnoreCase(contact.getName()) : -1;
  }
}
