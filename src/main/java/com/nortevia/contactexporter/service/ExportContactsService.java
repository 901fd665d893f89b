/*
 * Exports the contacts held in ApplicationData to one vCard 3.0 file in the background, keeping a
 * foreground notification updated with progress. onStartCommand posts the ongoing notification and
 * starts ReadPhoneBookContactsTask. Its onPostExecute calls exportContacts, which either stops the
 * service when no contacts were read or starts ExportContactsTask, whose getVCF writes the file
 * and records it through ApplicationData. The tasks, setProgressBar and the show methods share the
 * builder field and post under SERVICE_ID, so every update replaces the same notification. At the
 * end the service leaves foreground, stops itself and swaps in a dismissible completion notice.
 */
package com.nortevia.contactexporter.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import application.ContactExporter;

import com.nortevia.contactexporter.R;
import com.nortevia.contactexporter.custom.ActivityInterface;
import com.nortevia.contactexporter.custom.AndroidCustomField;
import com.nortevia.contactexporter.custom.AndroidCustomFieldScribe;
import com.nortevia.contactexporter.custom.AppDebugLog;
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

public class ExportContactsService extends IntentService implements ActivityInterface {

    /**
     * Application context from ContactExporter, used for the string, color and drawable lookups in
     * the notifications.
     */
    private Context context;
    /**
     * Shared ApplicationData singleton: it holds the contacts list that reading fills and export
     * consumes, and does the file, date and database work.
     */
    private ApplicationData appData;

    private NotificationManager notificationManager;
    /**
     * Builder of the notification currently shown. The tasks and setProgressBar change its text
     * and progress and then repost it, and showCompleteNotification replaces it with a new
     * builder.
     */
    private NotificationCompat.Builder builder;
    private Notification notification;
    /**
     * One ID for the foreground notification and every later post, so each notify replaces the
     * previous notification instead of adding another.
     */
    public static final int SERVICE_ID = 1111;

    /**
     * Full path of the file being written; empty until getVCF builds it from the VCF directory and
     * a dated file name.
     */
    private String vcfFilePath;

    public ExportContactsService() {
        super("ExportContactsService");
    }

    @Override
    public void onCreate() {
        AppDebugLog.println("In onCreate of ExportContactsService : ");
        initialize();
    }

    /**
     * Runs from onCreate, before any onStartCommand, so the fields the notification code relies on
     * are set first.
     */
    private void initialize() {
        AppDebugLog.println("In initialize of ExportContactsService : ");
        appData = ApplicationData.getSharedInstance();
        context = ContactExporter.getAppContext();
        vcfFilePath = "";
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppDebugLog.println("In onStartCommand of ExportContactsService : " + intent);
        // Under START_STICKY the system may restart the service with a null intent, and then
        // nothing is posted or read. showNotification must come before the read task, because that
        // task's onPreExecute uses builder, which is null until then.
        if (intent != null) {
            showNotification("");
            readPhoneBookContacts();
        }
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        AppDebugLog.println("In onDestroy of ExportContactsService : ");
    }

    /**
     * Only logs; the export runs from onStartCommand through the two chained AsyncTasks.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        AppDebugLog.println("In onHandleIntent of ExportContactsService : " + intent);
    }

    @Override
    public void updateList() {

    }

    /**
     * Before Jelly Bean (API 16) getNotification is used; later releases use build().
     */
    private Notification getNotification(NotificationCompat.Builder builder) {
        Notification notification;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            notification = builder.getNotification();
        } else {
            notification = builder.build();
        }
        return notification;
    }

    private void readPhoneBookContacts() {
        new ReadPhoneBookContactsTask().execute();
    }

    /**
     * With zero contacts no export task runs, and the service removes its ongoing notification and
     * stops.
     */
    private void exportContacts() {
        if (appData.getContacts().size() > 0) {
            new ExportContactsTask().execute();
        } else {
            stopForeground(true);
            stopSelf();
        }
    }

    /**
     * Builds the ongoing, non-cancellable progress notification on the ongoing-process channel,
     * with dateTime as its text (the caller here passes ""). It posts it and then calls
     * startForeground with the same ID, which puts the service in the foreground behind that one
     * notification.
     */
    protected void showNotification(String dateTime) {
        builder = appData.createNotificationCompatBuilder(this, notificationManager, AppConstant.CHANNEL_ONGOING_PROCESS);
        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setContentText(dateTime);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
        builder.setSmallIcon(R.drawable.ic_launcher_white);
        builder.setOngoing(true);
        builder.setAutoCancel(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(ContextCompat.getColor(context, R.color.notification_small_icon_bgr__color));
        }
        notification = getNotification(builder);
        notifyNotification(SERVICE_ID, notification);
        startForeground(SERVICE_ID, this.notification);
    }

    /**
     * Posts the finished notice on the finished-process channel under SERVICE_ID, replacing the
     * progress notification. It is not ongoing, so the user can dismiss it, and the builder field
     * now points at this new builder.
     */
    protected void showCompleteNotification() {
        builder = null;
        notification = null;

        builder = appData.createNotificationCompatBuilder(this, notificationManager, AppConstant.CHANNEL_FINISHED_PROCESS);
        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setContentText(context.getString(R.string.msg_export_contacts_finish));
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
        builder.setSmallIcon(R.drawable.ic_launcher_white);
        builder.setOngoing(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(ContextCompat.getColor(context, R.color.notification_small_icon_bgr__color));
        }
        notification = getNotification(builder);
        notifyNotification(SERVICE_ID, notification);
    }

    /**
     * Only changes the builder, so nothing shows until the caller reposts. Below Ice Cream
     * Sandwich (API 14) it does nothing, and max 0 with progress 0 removes the bar.
     */
    private void updateNotificationProgress(final int max, final int progress) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (null != builder) {
                builder.setProgress(max, progress, false);
            }
        }
    }

    /**
     * A failed post is caught and logged, so progress updates made inside the read and export
     * loops do not end that work.
     */
    private void notifyNotification(final int id, final Notification notification) {
        try {
            notificationManager.notify(id, notification);
        } catch (Exception e) {
            e.printStackTrace();
            AppDebugLog.println("Exception In notifyNotification : " + e.getLocalizedMessage());
        }
    }

    /**
     * First step of the chain. onPreExecute and onPostExecute run on the main thread and
     * doInBackground on a worker thread, so export starts only after reading has returned.
     */
    private class ReadPhoneBookContactsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clears the text and removes the bar, so no stale progress shows before reading
            // reports any.
            builder.setContentText("");
            updateNotificationProgress(0, 0);
            notifyNotification(SERVICE_ID, getNotification(builder));
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Passes the service itself as the ActivityInterface, which exposes setProgressBar for
            // progress reporting.
            appData.readPhoneBookContacts(ContactExporter.getAppContext(), ExportContactsService.this, true);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            exportContacts();
        }
    }

    /**
     * Shows reading progress as "progress/size" inside the formatted message, sets the bar to
     * match and reposts. For example, progress 5 of 120 gives "5/120".
     */
    @Override
    public void setProgressBar(int size, int progress) {
        String content = String.format(Locale.getDefault(), context.getString(R.string.msg_reading_phonebook_contacts), progress + "/" + size);
        builder.setContentText(content);
        updateNotificationProgress(size, progress);
        notifyNotification(SERVICE_ID, getNotification(builder));
    }

    /**
     * Second step: writes the file on a worker thread, then ends the service from the main thread.
     */
    private class ExportContactsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            builder.setContentText("");
            // The bar runs from 0 up to the contact count.
            updateNotificationProgress(appData.getContacts().size(), 0);
            notifyNotification(SERVICE_ID, getNotification(builder));
        }

        @Override
        protected Void doInBackground(Void... params) {
            getVCF(appData.getContacts());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            builder.setContentText(context.getString(R.string.msg_export_contacts_finish));
            updateNotificationProgress(0, 0);
            notifyNotification(SERVICE_ID, getNotification(builder));

            AppDebugLog.println("In onPostExecute of ExportContactsTask : ");
            // stopForeground(false) leaves foreground but keeps the notification, so
            // showCompleteNotification can replace it in place under the same ID; passing true
            // would remove it.
            stopForeground(false);
            stopSelf();
            showCompleteNotification();
        }
    }

    /**
     * Writes each contact in masterContacts as its own VCard into one new vCard 3.0 file, then
     * records the file through appData. Any exception stops the loop and skips the record, and the
     * error is only logged. The writer is closed in finally whenever it was created.
     */
    private void getVCF(ArrayList<Contact> masterContacts) {
        VCardWriter vcardWriter = null;
        try {
            // The name embeds the current time formatted with vcfDateTimeFormat, giving
            // "Contact_Exporter_<time>.vcf" in the VCF files directory.
            String fileName = String.format(Locale.getDefault(), "Contact_Exporter_%s.vcf", appData.getDateStringFromDate(AppConstant.vcfDateTimeFormat, new Date()));
            vcfFilePath = appData.getVcfFilesDirectory() + File.separator + fileName;
            File file = new File(vcfFilePath);
            vcardWriter = new VCardWriter(file, VCardVersion.V3_0);
            // Registers the scribe for AndroidCustomField so the writer can handle that custom
            // property type.
            vcardWriter.registerScribe(new AndroidCustomFieldScribe());
            
            int count = masterContacts.size();
            for( Contact contact : masterContacts ) {
                // Progress is the contact's position counted from 0: the first of 120 shows
                // "0/120" and the last "119/120".
                int progress = masterContacts.indexOf(contact);
                String content = String.format(Locale.getDefault(), context.getString(R.string.msg_exporting_contacts), progress + "/" + count, contact.getName());
                builder.setContentText(content);
                updateNotificationProgress(count, progress);
                // These updates run on the worker thread and repost once per contact.
                notifyNotification(SERVICE_ID, getNotification(builder));
            
                VCard vCard = new VCard();
                byte[] photoBytes;
                
                // A photo is looked up only when the contact has an image reference. A null lookup
                // adds no PHOTO, and any bytes found are labelled JPEG.
                if( contact.getImage().length() > 0) {
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        photoBytes = appData.getContactPhoto(contact);
                    } else {
                        photoBytes = appData.getContactFullSizePhoto(contact);
                    }                
                    AppDebugLog.println("photoBytes in getVCF : " + contact.getName() + " : " + photoBytes);
                    if (photoBytes != null) {
                        vCard.addPhoto(new Photo(photoBytes, ImageType.JPEG));
                    }
                }
                
                vCard.setFormattedName(contact.getName());                
                StructuredName structuredName = new StructuredName();
                structuredName.setGiven(contact.getFirstName());
                structuredName.setFamily(contact.getLastName());
                vCard.setStructuredName(structuredName);
                
                if( contact.getNickName().length() > 0) {
                    Nickname nickname = new Nickname();
                    nickname.getValues().add(contact.getNickName());
                    vCard.setNickname(nickname);
                }
                
                // ORG is written only when there is an organization name, and the title goes in as
                // the second ORG value even when it is empty.
                if( contact.getOrganization().length() > 0) {
                    Organization organization = new Organization();
                    organization.getValues().add(contact.getOrganization());
                    organization.getValues().add(contact.getTitle());
                    vCard.setOrganization(organization);
                }
                
                AppDebugLog.println("Contact Account in getVCF : " + contact.getName() + " : " + contact.getContactAccounts().size() + " : " + vCard.getProperties(AndroidCustomField.class).size());

                if( contact.getPhoneNumbers().size() > 0) {
                    // Keys have the form "label~fieldType~rowId", e.g. "Home~1~12" gives TYPE=Home
                    // and FIELDTYPE=1. A key without a second part, such as "Home~" (split drops the
                    // trailing empty part), throws. That ends the whole loop, and no database
                    // record is made.
                    for( String key : contact.getPhoneNumbers().keySet() ) {
                        String value = contact.getPhoneNumbers().get(key);
                        String[] values = key.split("~");
                        String type = values[0];
                        String fieldType = values[1];
                        Telephone number = new Telephone(value);
                        number.addParameter("TYPE", type);
                        number.addParameter("FIELDTYPE", fieldType);
                        vCard.addTelephoneNumber(number);
                    }
                }
                
                // Emails use the same "label~fieldType" keys as phone numbers, giving TYPE and
                // FIELDTYPE parameters.
                if( contact.getEmailIDs().size() > 0) {
                    for( String key : contact.getEmailIDs().keySet() ) {
                        String value = contact.getEmailIDs().get(key);
                        String[] values = key.split("~");
                        String type = values[0];
                        String fieldType = values[1];
                        Email email = new Email(value);
                        email.addParameter("TYPE", type);
                        email.addParameter("FIELDTYPE", fieldType);
                        vCard.addEmail(email);
                    }
                }

                if( contact.getContactAddresses().size() > 0) {
                    for( String key : contact.getContactAddresses().keySet() ) {
                        String value = contact.getContactAddresses().get(key);
                        AppDebugLog.println("Address in export :"+key+" : "+value);
                        String[] values = key.split("~");
                        String type = values[0];
                        String fieldType = values[1];
                        // The whole stored address string goes into the street field; no other
                        // address parts are set.
                        Address address = new Address();
                        address.addParameter("TYPE", type);
                        address.addParameter("FIELDTYPE", fieldType);
                        address.setStreetAddress(value);
                        vCard.addAddress(address);
                    }
                }
                
                if( contact.getContactIMs().size() > 0) {
                    for( String key : contact.getContactIMs().keySet() ) {
                        // Spaces in the handle become "~", e.g. "jo smith" turns into "jo~smith".
                        String value = contact.getContactIMs().get(key).replace(" ", "~");
                        String[] values = key.split("~");
                        String type = values[0];
                        String fieldType = values[1];
                        // The handle is quoted where needed, so a character a URI does not allow
                        // cannot stop the export.
                        Impp impp = new Impp(null, value);
                        impp.addParameter("TYPE", type);
                        impp.addParameter("FIELDTYPE", fieldType);
                        vCard.addImpp(impp);
                    }
                }
                
                if( contact.getContactWebsites().size() > 0) {
                    for( String key : contact.getContactWebsites().keySet() ) {
                        String value = contact.getContactWebsites().get(key);
                        // Website keys are not split: the whole key becomes TYPE, e.g. key "Work"
                        // gives TYPE=Work.
                        Url url = new Url(value);
                        url.addParameter("TYPE", key);
                        vCard.addUrl(url);
                    }
                }
                
                if( contact.getContactDates().size() > 0) {
                    for( String key : contact.getContactDates().keySet() ) {
                        String value = contact.getContactDates().get(key);
                        String[] values = key.split("~");
                        String type = values[0];
                        String fieldType = values[1];
                        
                        AppDebugLog.println("Date in exportContactService : " + contact.getName() + " : " + value );
                        // Only birthday and anniversary entries are written, and a value that does
                        // not parse to a Date is skipped. setBirthday and setAnniversary replace
                        // any earlier value, so of several such entries only the last one handled
                        // remains.
                        if (fieldType.equals(AppConstant.BIRTHDAY_FIELD_TYPE)) {
                            Date bDate = appData.getPhoneBookContactDateFromDateString(value);
                            AppDebugLog.println("bDate in exportContactService : " + bDate);
                            if (bDate != null) {
                                Birthday birthday = new Birthday(bDate);
                                vCard.setBirthday(birthday);
                                AppDebugLog.println("birthday : " + vCard.getBirthday());
                            }
                        } else if(fieldType.equals(AppConstant.ANNIVERSARY_FIELD_TYPE)) {
                            Date anniversaryDate = appData.getPhoneBookContactDateFromDateString(value);
                            AppDebugLog.println("anniversaryDate in exportContactService : " + anniversaryDate);
                            if (anniversaryDate != null) {
                                Anniversary anniversary = new Anniversary(anniversaryDate);
                                vCard.setAnniversary(anniversary);
                                AppDebugLog.println("anniversary : " + vCard.getAnniversary());
                            }
                        } else if(fieldType.equals(AppConstant.OTHER_FIELD_TYPE)) {

                        }
                    }
                }                          
                vcardWriter.write(vCard);
            }
            // Flushed first, so the recorded size is that of the whole file.
            vcardWriter.flush();
            
            // The record takes the full contact count and the full-backup type, plus a name, date
            // and size that appData derives from the path and the file length.
            if( file.exists()) {
                // Insert VCF Record into local db 
                VCFFile vcfFile = new VCFFile();                
                vcfFile.setFilePath(vcfFilePath);
                vcfFile.setContactCount(masterContacts.size());
                vcfFile.setBackUpType(AppConstant.VCF_FILE_FULL_BACKUP_TYPE);
                vcfFile.setFileName(appData.getVCFFileName(vcfFilePath));
                vcfFile.setDate(appData.getVCFFileDate(vcfFilePath));
                vcfFile.setFileSize(appData.getFileSize(file.length()));
                appData.insertVCFFile(vcfFile);
            }
        } catch (Exception e) {
            // The failure is only logged, so the task's onPostExecute still runs and shows the
            // finish message.
            e.printStackTrace();
            AppDebugLog.println("Exception in getVCF file :" + e.getLocalizedMessage());
        } finally {
            try {
                // The writer is null if creating it failed, so there is then nothing to close.
                // Errors from close are caught here and only logged.
                if( vcardWriter != null ) {
                    vcardWriter.close();
                    vcardWriter = null;
                }
                
            } catch (Exception _e) {
                _e.printStackTrace();
                AppDebugLog.println("Exception in finally of getVCF file :" + _e.getLocalizedMessage());
            }
        }
    }
}
