/*
 * Inserts one Contact into the device phone book as a single batch of content-provider operations.
 * addContact first queues a raw-contact insert, tagged with the current target account or, failing
 * that, the phone's contact account. It then queues one data-row insert per present field, each
 * back-referencing the raw contact's id from the first result. The batch is applied in one call,
 * and the new raw contact's id is written back into the Contact. One instance can be reused for
 * many contacts through setContact, since the operation list is cleared at each call.
 */
package com.nortevia.contactexporter.custom;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.nortevia.contactexporter.data.ApplicationData;
import com.nortevia.contactexporter.data.Contact;
import com.nortevia.contactexporter.data.ContactAccount;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Map;

public class AddPhoneBookContact {
    /**
     * Used only to reach the content resolver the batch is applied through.
     */
    private Context context;
    /**
     * Must be non-null before addContact; the second constructor leaves it null until setContact
     * is called.
     */
    private Contact contact;
    /**
     * Operations of the current batch; reset at the start of each addContact so rows of an earlier
     * contact never leak into the next one.
     */
    private ArrayList<ContentProviderOperation> ops;
    private ApplicationData appData;
    /**
     * Read once at construction, so a later change of the target account is not seen by this
     * instance.
     */
    private ContactAccount account;

    public AddPhoneBookContact(Context context, Contact contact) {
        this.context = context;
        this.contact = contact;
        this.ops = new ArrayList<>();
        appData = ApplicationData.getSharedInstance();
        account = appData.getCurTargetAccount();
    }

    /**
     * Builds an inserter without a contact for reuse across many contacts; setContact must be
     * called before each addContact.
     */
    public AddPhoneBookContact(Context context) {
        this.context = context;
        this.contact = null;
        this.ops = new ArrayList<>();
        appData = ApplicationData.getSharedInstance();
        account = appData.getCurTargetAccount();
    }

    /**
     * Returns the number of operation results, one for the raw contact plus one per data row, or 0
     * when the batch throws. Example: a contact with a name, an organization and two phone numbers
     * queues five operations and returns 5 on success.
     */
    public int addContact() {
        int insertedRowsCount = 0;
        ops.clear();
        // Always 0 after the clear: the position of the raw-contact insert whose generated id
        // every data row back-references.
        int index = ops.size();

        String accountName = "";
        String accountType = "";
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(RawContacts.CONTENT_URI);

        // Fallback when no target account is chosen; the result is kept in the field, so later
        // calls on this instance use it as well.
        if (account == null) {
            account = appData.getPhoneConatctAccount();
        }

        // With no account at all, the raw contact is inserted without an account type or name.
        if (account != null) {
            accountType = account.getAccountType();
            accountName = account.getAccountName();
            AppDebugLog.println("Target Account in AddPhoneBookContact : " + accountType + " : " + accountName);
            builder.withValue(RawContacts.ACCOUNT_TYPE, accountType)
                    .withValue(RawContacts.ACCOUNT_NAME, accountName);
        }

        // Must stay the first operation, because every data row below refers back to result index
        // 0.
        ops.add(builder.build());

        // Only null fields are skipped; an empty string is not null and still adds a row.
        if (contact.getName() != null) {
            ops.add(ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(Phone.RAW_CONTACT_ID, index)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(StructuredName.DISPLAY_NAME,
                            contact.getName()).build());
        }
        if (contact.getNickName() != null) {
            ops.add(ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, index)
                    .withValue(ContactsContract.Data.MIMETYPE, Nickname.CONTENT_ITEM_TYPE)
                    .withValue(Nickname.NAME, contact.getNickName()).build());
        }
        // The title is written only together with a company, so a contact with a title but no
        // organization gets no title row.
        if (contact.getOrganization() != null) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(Phone.RAW_CONTACT_ID, index)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            Organization.CONTENT_ITEM_TYPE)
                    .withValue(Organization.COMPANY, contact.getOrganization())
                    .withValue(Organization.TITLE, contact.getTitle())
                    .build());
        }
        // A photo file at the contact's image path takes priority; when it cannot be decoded, the
        // contact's in-memory bitmap is used, and with neither no photo row is added.
        Bitmap bitmap = BitmapFactory.decodeFile(contact.getImage());

        if (bitmap == null) {
            bitmap = contact.getContactImage();
        }

        if (bitmap != null) { //adds photo
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // JPEG keeps a photo's bytes well below the limit of one provider transaction, which
            // lossless PNG can pass, failing the whole contact's batch.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            ops.add(ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(Phone.RAW_CONTACT_ID, index)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            Photo.CONTENT_ITEM_TYPE)
                    .withValue(Photo.PHOTO, byteArray)
                    .build());
        }

        // Only the kinds named in the contact's group types are written: phone numbers are added
        // only when the phone MIME type appears here, whatever the phone map holds. Matching
        // ignores case, the listed string itself is stored as the row's MIME type, and a type
        // listed twice adds its rows twice.
        ArrayList<String> groupTypes = contact.getGroupTypes();
        for (String groupType : groupTypes) {
            AppDebugLog.println("groupType :" + groupType);
            if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equalsIgnoreCase(groupType)) {
                Map<String, String> phoneNumbers = contact.getPhoneNumbers();
                for (String phoneNumType : phoneNumbers.keySet()) {
                    String phoneNumber = phoneNumbers.get(phoneNumType);
                    AppDebugLog.println("phoneNumber in AddToPhonebook : " + phoneNumType + " : " + phoneNumber);
                    // Keys have the form "label~type": "Work~3" stores LABEL "Work" and TYPE "3".
                    // A key without "~" throws an index error here, outside the try, so the call
                    // fails before anything is inserted.
                    String[] phoneType = phoneNumType.split("~");
                    String label = phoneType[0];
                    String fieldType = phoneType[1];
                    ops.add(ContentProviderOperation
                            .newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(
                                    Phone.RAW_CONTACT_ID, index)
                            .withValue(
                                    ContactsContract.Data.MIMETYPE,
                                    groupType)
                            .withValue(Phone.NUMBER,
                                    phoneNumber)
                            .withValue(Phone.TYPE, fieldType).withValue(Phone.LABEL, label).build());

                }
            }
            if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equalsIgnoreCase(groupType)) {
                Map<String, String> emailIDs = contact.getEmailIDs();
                for (String emailIDType : emailIDs.keySet()) {
                    String emailID = emailIDs.get(emailIDType);
                    AppDebugLog.println("emailID in AddToPhonebook : " + emailIDType + " : " + emailID);
                    // Same "label~type" key split as for phones, feeding the email LABEL and TYPE.
                    String[] emailType = emailIDType.split("~");
                    String label = emailType[0];
                    String fieldType = emailType[1];
                    ops.add(ContentProviderOperation
                            .newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(
                                    Phone.RAW_CONTACT_ID, index)
                            .withValue(
                                    ContactsContract.Data.MIMETYPE,
                                    groupType)
                            .withValue(ContactsContract.CommonDataKinds.Email.ADDRESS,
                                    emailID)
                            .withValue(ContactsContract.CommonDataKinds.Email.TYPE, fieldType).withValue(ContactsContract.CommonDataKinds.Email.LABEL, label).build());

                }
            }
            if (ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE.equalsIgnoreCase(groupType)) {
                Map<String, String> contactAddresses = contact.getContactAddresses();
                for (String addressKey : contactAddresses.keySet()) {
                    String address = contactAddresses.get(addressKey);
                    String[] addressType = addressKey.split("~");
                    String addressLabel = addressType[0];
                    String addressFieldType = addressType[1];
                    // A null address is stored as an empty formatted address rather than skipped.
                    String addString = "";

                    if (address != null) {
                        // Semicolons are removed without a replacement: "Main St;;Springfield" is
                        // stored as "Main StSpringfield".
                        addString = address.replaceAll(";", "");
                        AppDebugLog.println("Address in AddToPhonebook : " + addressKey + " : " + addString);
                    }
                    ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                            .withValueBackReference(
                                    Data.RAW_CONTACT_ID, index)
                            .withValue(
                                    Data.MIMETYPE,
                                    groupType)
                            .withValue(
                                    StructuredPostal.FORMATTED_ADDRESS,
                                    addString)
                            .withValue(
                                    StructuredPostal.TYPE, addressFieldType).withValue(StructuredPostal.LABEL, addressLabel).build());
                }

            }

            if (ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE.equalsIgnoreCase(groupType)) {

                Map<String, String> contactIMs = contact.getContactIMs();
                for (String imType : contactIMs.keySet()) {
                    String im = contactIMs.get(imType);
                    AppDebugLog.println("IM in AddToPhonebook : " + imType + " : " + im);
                    // For IMs the second key part is the protocol, not the type: "Home~5" gives
                    // LABEL "Home" and PROTOCOL "5", while TYPE is always TYPE_OTHER.
                    String[] imTypeArray = imType.split("~");
                    String label = imTypeArray[0];
                    String protocol = imTypeArray[1];
                    ops.add(ContentProviderOperation.newInsert(
                            Data.CONTENT_URI)
                            .withValueBackReference(Data.RAW_CONTACT_ID, index)
                            .withValue(
                                    Data.MIMETYPE,
                                    groupType)
                            .withValue(
                                    Im.DATA,
                                    im)
                            .withValue(Im.TYPE, Im.TYPE_OTHER).withValue(Im.LABEL, label).withValue(Im.PROTOCOL, protocol)
                            .build());
                }
            }
            if (ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE.equalsIgnoreCase(groupType)) {

                Map<String, String> contactWebsites = contact.getContactWebsites();
                // Website keys are the label as a whole, with no "~" split, and no type is set.
                for (String websiteLabel : contactWebsites.keySet()) {
                    String websiteUrl = contactWebsites.get(websiteLabel);
                    AppDebugLog.println("Website in AddToPhonebook:" + websiteLabel + " : " + websiteUrl);

                    ops.add(ContentProviderOperation.newInsert(
                            Data.CONTENT_URI)
                            .withValueBackReference(Data.RAW_CONTACT_ID, index)
                            .withValue(
                                    Data.MIMETYPE,
                                    groupType)
                            .withValue(
                                    ContactsContract.CommonDataKinds.Website.URL,
                                    websiteUrl)
                            .withValue(ContactsContract.CommonDataKinds.Website.LABEL,
                                    websiteLabel).build());
                }
            }


        }

        // Any exception from the batch is logged and swallowed, leaving the count at 0 and the
        // contact's row id unchanged.
        try {
            ContentProviderResult[] results = context.getContentResolver()
                    .applyBatch(ContactsContract.AUTHORITY, ops);
            AppDebugLog.println("AddToPhoneBook results size : " + results.length + " : " + contact.getName());
            insertedRowsCount = results.length;
            if (results.length > 0) {
                // results[0] belongs to the raw-contact insert, so its URI ends in the new raw
                // contact's id, which parseId reads as a number.
                String contactRowID = Long.toString(ContentUris.parseId(results[0].uri));
                AppDebugLog.println("New Added PhoneBook Contact : " + contactRowID + " : " + results[0].uri.getLastPathSegment() + " : " + results[0].uri);
                contact.setContactRowId(contactRowID);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppDebugLog.println("Exception in  Add PhoneBook Contact : " + e.getLocalizedMessage());
        }
        return insertedRowsCount;
    }

    /**
     * Replaces the contact for the next addContact; an account resolved by the fallback carries
     * over.
     */
    public void setContact(Contact contact) {
        this.contact = contact;
    }
}
