/*
 * Writes a list of contacts to a new vCard 3.0 file in the app's VCF directory and records that
 * file with ApplicationData. generateVCF builds one VCard per contact in list order, from its
 * photo, names, nickname, organization, phones, emails, addresses, IMs, websites and dates. Before
 * each contact it reports progress through the ActivityInterface, so setActivityInterface must be
 * called first. After all entries are written and flushed, a VCFFile record with the contact count
 * and file size is inserted.
 */
package com.nortevia.contactexporter.custom;

import android.content.Context;
import android.os.Build;

import com.nortevia.contactexporter.data.AppConstant;
import com.nortevia.contactexporter.data.ApplicationData;
import com.nortevia.contactexporter.data.Contact;
import com.nortevia.contactexporter.data.VCFFile;

import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.io.text.VCardWriter;
import ezvcard.parameter.ImageType;
import ezvcard.property.Address;
import ezvcard.property.Anniversary;
import ezvcard.property.Birthday;
import ezvcard.property.Email;
import ezvcard.property.Impp;
import ezvcard.property.Nickname;
import ezvcard.property.Organization;
import ezvcard.property.Photo;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;
import ezvcard.property.Url;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class VCFGenerator {
    /**
     * Replaced inside generateVCF by a freshly built timestamped path, so the value given to the
     * constructor is not the one written to.
     */
    private String vcfFilePath;
    private ArrayList<Contact> contacts;
    private ActivityInterface activityInterface;
    private ApplicationData appData;
    private Context context;

    public VCFGenerator(Context context, String vcfFilePath, ArrayList<Contact> contacts) {
        this.vcfFilePath = vcfFilePath;
        this.context = context;
        this.contacts = contacts;
        appData = ApplicationData.getSharedInstance();
    }

    public void setActivityInterface(ActivityInterface activityInterface) {
        this.activityInterface = activityInterface;
    }

    public void generateVCF() {
        VCardWriter vcWriter = null;

        // Each export gets a new file named from the current date and time in the app's VCF date
        // format.
        String fileName = String.format(Locale.getDefault(), "Contact_Exporter_%s.vcf", appData.getDateStringFromDate(AppConstant.vcfDateTimeFormat, new Date()));

        vcfFilePath = appData.getVcfFilesDirectory() + File.separator + fileName;
        File vcfFile = new File(vcfFilePath);
        try {
            vcWriter = new VCardWriter(vcfFile, VCardVersion.V3_0);
            // Registered before the first write so it applies to every entry.
            vcWriter.registerScribe(new AndroidCustomFieldScribe());

            VCard vcEntry = null;
            int totalContactSize = contacts.size();

            for (Contact contact : contacts) {

                // indexOf returns the first matching entry, so positions run from 0 to size-1:
                // with 3 contacts the bar gets (3,0), (3,1), (3,2) and never reaches 3 inside the
                // loop. A contact equal to an earlier one reports the earlier position.
                int position = contacts.indexOf(contact);
                activityInterface.setProgressBar(totalContactSize, position);

                vcEntry = new VCard();

                // getImage must be non-null, and an empty string means no photo. Devices before
                // Ice Cream Sandwich use getContactPhoto, later ones getContactFullSizePhoto, and
                // either result is tagged as JPEG.
                if (contact.getImage().length() > 0) {
                    byte[] photoBytes = null;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        photoBytes = appData.getContactPhoto(contact);
                    } else {
                        photoBytes = appData.getContactFullSizePhoto(contact);
                    }
                    AppDebugLog.println("photoBytes in getVCF : " + contact.getName() + " : " + photoBytes);
                    if (photoBytes != null) {
                        vcEntry.addPhoto(new Photo(photoBytes, ImageType.JPEG));
                    }
                }

                // The formatted name comes from the display name, while the structured name is set
                // separately from the first and last names.
                vcEntry.setFormattedName(contact.getName());

                StructuredName name = new StructuredName();


                name.setGiven(contact.getFirstName());
                name.setFamily(contact.getLastName());

                vcEntry.setStructuredName(name);

                // Nickname and organization getters must not return null, since length is called
                // on them; empty strings skip the property.
                if (contact.getNickName().length() > 0) {
                    Nickname nickName = new Nickname();
                    nickName.getValues().add(contact.getNickName());
                    vcEntry.setNickname(nickName);
                }

                if (contact.getOrganization().length() > 0) {
                    Organization organization = new Organization();
                    // The company fills the first organization unit and the title the second.
                    organization.getValues().add(contact.getOrganization());
                    organization.getValues().add(contact.getTitle());
                    vcEntry.setOrganization(organization);
                }

                if (contact.getPhoneNumbers().size() > 0) {
                    Map<String, String> phNumbers = contact.getPhoneNumbers();
                    for (String phoneNumType : phNumbers.keySet()) {
                        String phoneNumberStr = phNumbers.get(phoneNumType);

                        // Keys split on "~" into TYPE and a custom FIELDTYPE parameter: "Work~3"
                        // gives TYPE=Work and FIELDTYPE=3. A key without "~" throws, which ends
                        // the export at that contact without a VCFFile record.
                        String[] phoneType = phoneNumType.split("~");
                        String type = phoneType[0];
                        String fieldType = phoneType[1];

                        Telephone telephone = new Telephone(phoneNumberStr);
                        telephone.addParameter("TYPE", type);
                        telephone.addParameter("FIELDTYPE", fieldType);

                        vcEntry.addTelephoneNumber(telephone);
                    }

                }

                if (contact.getEmailIDs().size() > 0) {
                    Map<String, String> emailIds = contact.getEmailIDs();
                    for (String emailIDType : emailIds.keySet()) {
                        String emailID = emailIds.get(emailIDType);

                        String[] emailType = emailIDType.split("~");
                        String type = emailType[0];
                        String fieldType = emailType[1];

                        Email email = new Email(emailID);
                        email.addParameter("TYPE", type);
                        email.addParameter("FIELDTYPE", fieldType);

                        vcEntry.addEmail(email);
                    }

                }

                if (contact.getContactAddresses().size() > 0) {
                    Map<String, String> addresses = contact.getContactAddresses();
                    for (String addStr : addresses.keySet()) {

                        String addressName = addresses.get(addStr);

                        String[] addressType = addStr.split("~");
                        String addType = addressType[0];
                        String addFieldType = addressType[1];

                        Address address = new Address();
                        address.addParameter("TYPE", addType);
                        address.addParameter("FIELDTYPE", addFieldType);
                        // The whole stored address string goes into the street field; it is not
                        // split into city, region or postal code.
                        address.setStreetAddress(addressName);


                        vcEntry.addAddress(address);
                    }

                }

                AppDebugLog.println("contact im size :" + contact.getContactIMs().size());

                if (contact.getContactIMs().size() > 0) {
                    Map<String, String> ims = contact.getContactIMs();
                    for (String imType : ims.keySet()) {
                        String impp = ims.get(imType);

                        // Spaces are replaced with "~", and Impp quotes any other character a URI
                        // does not allow.
                        String imHandle = impp.replace(" ", "~");

                        String[] imTypeParts = imType.split("~");
                        String type = imTypeParts[0];
                        String fieldType = imTypeParts[1];

                        AppDebugLog.println("keyStr in im getVCF :" + type + " : " + fieldType);
                        Impp im = new Impp(null, imHandle);
                        im.addParameter("TYPE", type);
                        im.addParameter("FIELDTYPE", fieldType);

                        vcEntry.addImpp(im);
                    }
                }

                if (contact.getContactWebsites().size() > 0) {
                    Map<String, String> webisites = contact.getContactWebsites();
                    for (String webSiteType : webisites.keySet()) {

                        String website = webisites.get(webSiteType);
                        Url url = new Url(website);
                        // Website keys go whole into TYPE, without a "~" split.
                        url.addParameter("TYPE", webSiteType);
                        vcEntry.addUrl(url);

                    }
                }

                if (contact.getContactDates().size() > 0) {
                    Map<String, String> dates = contact.getContactDates();
                    for (String date_key : dates.keySet()) {
                        String aDate = dates.get(date_key);
                        String[] aDateType = date_key.split("~");
                        String type = aDateType[0];
                        String fieldType = aDateType[1];

                        AppDebugLog.println("Date in export : " + contact.getName() + " : " + aDate);

                        // Setting a birthday or anniversary replaces any earlier one, so when
                        // several dates share a field type, the last one iterated wins. Dates that
                        // do not parse are left out.
                        if (fieldType.equals(AppConstant.BIRTHDAY_FIELD_TYPE)) {
                            Date bDate = appData.getPhoneBookContactDateFromDateString(aDate);
                            AppDebugLog.println("bDate in export : " + bDate);

                            if (bDate != null) {
                                Birthday birthDay = new Birthday(bDate);
                                vcEntry.setBirthday(birthDay);
                                AppDebugLog.println("birthday : " + vcEntry.getBirthday());
                            }
                        } else if (fieldType.equals(AppConstant.ANNIVERSARY_FIELD_TYPE)) {
                            Date anniversaryDate = appData.getPhoneBookContactDateFromDateString(aDate);

                            AppDebugLog.println("anniversaryDate in export : " + anniversaryDate);
                            if (anniversaryDate != null) {
                                Anniversary anniversary = new Anniversary(anniversaryDate);

                                vcEntry.setAnniversary(anniversary);
                                AppDebugLog.println("anniversary : " + vcEntry.getAnniversary());
                            }
                        } else if (fieldType.equals(AppConstant.OTHER_FIELD_TYPE)) {

                        }
                    }
                }
                // Each entry is written as soon as it is built, so an exception part-way through
                // leaves the earlier contacts in the file.
                vcWriter.write(vcEntry);
            }
            // Flushed first, so the recorded size is that of the whole file.
            vcWriter.flush();
            // The record counts every contact in the list, sets the account count to 0 and the
            // partial backup type, and takes name, date and size from the written file's path and
            // length.
            if (vcfFile.exists()) {
                VCFFile appVCFFile = new VCFFile();
                appVCFFile.setFilePath(vcfFilePath);
                appVCFFile.setContactCount(contacts.size());
                appVCFFile.setAccountCount(0);
                appVCFFile.setBackUpType(AppConstant.VCF_FILE_PARTIAL_BACKUP_TYPE);
                appVCFFile.setFileName(appData.getVCFFileName(vcfFilePath));
                appVCFFile.setDate(appData.getVCFFileDate(vcfFilePath));
                appVCFFile.setFileSize(appData.getFileSize(vcfFile.length()));
                appData.insertVCFFile(appVCFFile);
            }

        } catch (Exception e) {
            // Any failure, including a key without "~", is logged and swallowed; no record is
            // inserted and the caller gets no signal.
            e.printStackTrace();
            AppDebugLog.println("Exception in getVCF file :" + e.getLocalizedMessage());

        } finally {
            try {
                // Closing runs after success or failure; an error here is only logged.
                vcWriter.close();
            } catch (Exception e) {
                e.printStackTrace();
                AppDebugLog.println("Exception in finally of getVCF file :" + e.getLocalizedMessage());
            }

        }
    }


}
