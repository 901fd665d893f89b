package com.nortevia.contactexporter.data;

import java.io.File;
import java.util.Date;

/**
 * A vCard file the app wrote, a row of the "VCFFile" table. Sorting puts the newest file first.
 */
public class VCFFile implements Comparable<VCFFile> {

  private int id = -1;
  private String filePath = "";
  private String fileName = "";
  private int contactCount = 0;
  private int backUpType = AppConstant.VCF_FILE_FULL_BACKUP_TYPE;
  private int accountCount = 0;
  private String fileSize = "";
  private String date = "";
  /**
   * Selection state of the file list, set directly by the list screen.
   */
  public boolean isChecked = false;

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public String getFilePath() {
    return filePath;
  }

  public void setFilePath(String filePath) {
    this.filePath = filePath;
  }

  public String getFileName() {
    return fileName;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public int getContactCount() {
    return contactCount;
  }

  public void setContactCount(int contactCount) {
    this.contactCount = contactCount;
  }

  public int getBackUpType() {
    return backUpType;
  }

  public void setBackUpType(int backUpType) {
    this.backUpType = backUpType;
  }

  public int getAccountCount() {
    return accountCount;
  }

  public void setAccountCount(int accountCount) {
    this.accountCount = accountCount;
  }

  public String getFileSize() {
    return fileSize;
  }

  public void setFileSize(String fileSize) {
    this.fileSize = fileSize;
  }

  public String getDate() {
    return date;
  }

  public void setDate(String date) {
    this.date = date;
  }

  /**
   * The time stamped into the file name ("Contact_Exporter_<ddMMyyyyHHmmss>.vcf", seconds), or 0
   * when the name carries none. The shown date only has minutes and month names, so it can't be
   * compared.
   */
  private long getStampTime() {
    String name = new File(filePath).getName();
    String extension = ".vcf";
    if (name.startsWith(AppConstant.VCF_FILE_NAME_PREFIX) && name.endsWith(extension)) {
      String stamp = name.substring(AppConstant.VCF_FILE_NAME_PREFIX.length(), name.length() - extension.length());
      try {
        Date stampDate = AppConstant.vcfDateTimeFormat.parse(stamp);
        return stampDate.getTime();
      } catch (Exception e) {
        return 0;
      }
    }
    return 0;
  }

  /**
   * Newest first: the later name stamp sorts ahead; on equal stamps the later row (higher id).
   */
  @Override
  public int compareTo(VCFFile vcfFile) {
    long time = getStampTime();
    long otherTime = vcfFile.getStampTime();
    if (time != otherTime) {
      return time > otherTime ? -1 : 1;
    }
    if (id != vcfFile.getId()) {
      return id > vcfFile.getId() ? -1 : 1;
    }
    return 0;
  }
}
