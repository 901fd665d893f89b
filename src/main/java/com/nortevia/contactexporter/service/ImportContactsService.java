/*
 * Imports a batch of contacts into the phone book as a foreground service and shows progress in
 * one ongoing notification. On creation it reads the shared temporary list from ApplicationData.
 * The first entry is the target account and the rest are contacts, and an empty or missing list
 * stops the service. onStartCommand posts the ongoing notification and starts the import task, or
 * first a task that deletes every phone-book contact and then starts the import. Both AsyncTasks
 * change the shared builder field and repost it under SERVICE_ID, and the import ends by stopping
 * the service and swapping in a finished notification.
 */
package com.nortevia.contactexporter.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import application.ContactExporter;

import com.nortevia.contactexporter.R;
import com.nortevia.contactexporter.custom.AddPhoneBookContact;
import com.nortevia.contactexporter.custom.AppDebugLog;
import com.nortevia.contactexporter.data.AppConstant;
import com.nortevia.contactexporter.data.ApplicationData;
import com.nortevia.contactexporter.data.Contact;
import com.nortevia.contactexporter.data.ContactAccount;

import java.util.ArrayList;
import java.util.Locale;

public class ImportContactsService extends IntentService {

    /**
     * One id serves notify, startForeground and the finished notification, so each post replaces
     * the previous one in the same slot instead of stacking.
     */
    public static final int SERVICE_ID = 1111;
    /**
     * Boolean intent extra key; when it is absent onStartCommand reads false and imports without
     * deleting.
     */
    public static final String IS_DELETE_FIRST = "isDeleteFirst";

    private Context context;
    private ApplicationData appData;

    private Notification notification;
    /**
     * Rebuilt by showNotification and showCompleteNotification. The tasks change it between posts,
     * including from their worker thread in doInBackground, so every progress update goes through
     * this one instance.
     */
    private NotificationCompat.Builder builder;
    private NotificationManager notificationManager;

    /**
     * Stays null when the temp list was empty or missing, which is what onStartCommand checks
     * before doing any work.
     */
    private ArrayList<Contact> selectedContacts;
    private ContactAccount selectedContactAccount;


    public ImportContactsService() {
        super("ImportContactsService");
    }

    @Override
    public void onCreate() {
        AppDebugLog.println("In onCreate of ImportContactsService : ");
        initialize();
    }

    private void initialize() {
        AppDebugLog.println("In initialize of ImportContactsService : ");
        appData = ApplicationData.getSharedInstance();
        context = ContactExporter.getAppContext();

        // First entry is the target account, the rest are the contacts to import
        ArrayList tmpList = appData.getTmpList();

        // The casts below rely on the list order: index 0 a ContactAccount, indices 1 to n-1
        // Contact objects, and a wrong type throws ClassCastException here. A one-element list
        // gives an empty selection, so the import finishes at once with 0 contacts.
        if (tmpList != null && tmpList.size() > 0) {

            this.selectedContactAccount = (ContactAccount) tmpList.get(0);
            // Besides being kept here as the fallback for contacts without an account, it is
            // stored as the current target account in the shared app data.
            appData.setCurTargetAccount(selectedContactAccount);

            selectedContacts = new ArrayList<>();

            for (int i = 1; i < tmpList.size(); i++) {
                Contact contact = (Contact) tmpList.get(i);

                selectedContacts.add(contact);
            }

            AppDebugLog.println("In initialize of ImportContactsService : " + selectedContactAccount + " : " + selectedContacts.size());

            // Set only on this branch; the notification helpers use it, and they run only when
            // selectedContacts is non-null, that is, after this line has run.
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        } else {
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppDebugLog.println("In onStartCommand of ImportContactsService : " + intent);

        // An empty or missing temp list stopped the service in onCreate, so it has nothing to import.
        if (intent != null && selectedContacts != null) {

            boolean isDeleteFirst = intent.getBooleanExtra(IS_DELETE_FIRST, false);

            // Must run before either task, because it creates the builder the tasks update and
            // puts the service in the foreground.
            showNotification("");

            // The delete task's onPostExecute calls saveContacts, so deleting always finishes
            // before importing begins.
            if (isDeleteFirst) {
                deletePhoneBookContacts();
            } else {
                saveContacts();
            }

        }
        // A sticky restart delivers a null intent, and the check above then skips all work.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        AppDebugLog.println("In onDestroy of ImportContactsService : ");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AppDebugLog.println("In onHandleIntent of ImportContactsService : " + intent);
    }

    private Notification getNotification(NotificationCompat.Builder builder) {
        Notification notification;

        // Below Jelly Bean the older getNotification() is used; build() otherwise.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            notification = builder.getNotification();
        } else {
            notification = builder.build();
        }

        return notification;
    }

    private void setNotificationContent(String status) {

        // From Android N only the title carries the status, for example an importing message with
        // 2/5. On older versions the app name is the title and the status goes in the text line.
        // An empty status leaves the N+ title blank.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setContentTitle(status);
        } else {
            builder.setContentTitle(context.getString(R.string.app_name));
            builder.setContentText(status);
        }

    }

    protected void showNotification(String status) {

        // A fresh builder on the ongoing-process channel, marked ongoing and not auto-cancelled,
        // so the user cannot swipe it away while work runs.
        builder = appData.createNotificationCompatBuilder(this, notificationManager, AppConstant.CHANNEL_ONGOING_PROCESS);

        setNotificationContent(status);

        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));

        builder.setSmallIcon(R.drawable.ic_launcher_white);

        builder.setOngoing(true);

        builder.setAutoCancel(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(ContextCompat.getColor(context, R.color.notification_small_icon_bgr__color));
        }

        notification = getNotification(builder);

        // Posted through the manager and then passed to startForeground with the same id, so both
        // refer to one notification.
        notifyNotification(SERVICE_ID, notification);

        startForeground(SERVICE_ID, notification);
    }

    private void updateNotificationProgress(int max, int progress) {

        // Progress bars are set only from API 14; below that the notification shows text only.
        // Calls with max 0 and progress 0 remove the bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (builder != null) {
                builder.setProgress(max, progress, false);
            }
        }

    }

    private void deletePhoneBookContacts() {
        DeletePhoneBookContactsTask deletePhoneBookContactsTask = new DeletePhoneBookContactsTask();
        // From Honeycomb the task runs on the thread pool executor, so it does not queue behind
        // other AsyncTasks on the default serial executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            deletePhoneBookContactsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            deletePhoneBookContactsTask.execute();
        }
    }

    private void saveContacts() {
        SaveContactsTask saveContactsTask = new SaveContactsTask();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            saveContactsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            saveContactsTask.execute();
        }
    }

    private class SaveContactsTask extends AsyncTask<Void, Void, Void> {
        /**
         * Captured when the task object is built. selectedContacts is non-null here because
         * saveContacts is reached only past the onStartCommand check.
         */
        int totalContacts = selectedContacts.size();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setNotificationContent("");
            updateNotificationProgress(totalContacts, 0);
            notifyNotification(SERVICE_ID, getNotification(builder));
        }

        @Override
        protected Void doInBackground(Void... params) {

            for (Contact selectedContact : selectedContacts) {

                // indexOf returns the zero-based position of the first equal element. With 5
                // contacts the third shows 2/5 and progress 2 of 5, and the last shows 4/5 before
                // onPostExecute posts the finished text.
                int idx = selectedContacts.indexOf(selectedContact);
                String importingMsg = String.format(Locale.getDefault(), context.getString(R.string.msg_importing_contacts), (idx) + "/" + totalContacts, selectedContact.getName());

                setNotificationContent(importingMsg);
                updateNotificationProgress(totalContacts, idx);
                notifyNotification(SERVICE_ID, getNotification(builder));

                ArrayList<ContactAccount> accounts = selectedContact.getContactAccounts();
                AppDebugLog.println("In SaveContactsTask : " + accounts.size() + " : " + selectedContactAccount);
                // Contacts without an account go to the selected target account
                if (accounts.size() <= 0) {
                    // If no target account was chosen, a contact without accounts is passed on
                    // with an empty account list.
                    if (selectedContactAccount != null) {
                        accounts.add(selectedContactAccount);
                    }
                }

                // Each contact is written through its own AddPhoneBookContact with this service as
                // context; addContact returns nothing, so nothing is counted here.
                AddPhoneBookContact addPhoneBookContact = new AddPhoneBookContact(ImportContactsService.this, selectedContact);
                addPhoneBookContact.addContact();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // Runs on the main thread after the loop. It posts the finish text with the bar
            // removed, drops foreground status while keeping the notification (false), stops the
            // service and replaces that notification with the finished one.
            setNotificationContent(context.getString(R.string.msg_import_contacts_finish));
            updateNotificationProgress(0, 0);
            notifyNotification(SERVICE_ID, getNotification(builder));

            AppDebugLog.println("In onPostExecute of SaveContactsTask : ");
            stopForeground(false);
            stopSelf();
            showCompleteNotification();
        }
    }

    protected void showCompleteNotification() {
        // Clearing the fields and building on the finished-process channel gives the same
        // SERVICE_ID slot a non-ongoing notification without the old builder's progress settings.
        builder = null;
        notification = null;
        builder = appData.createNotificationCompatBuilder(this, notificationManager, AppConstant.CHANNEL_FINISHED_PROCESS);

        setNotificationContent(context.getString(R.string.msg_import_contacts_finish));

        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));

        builder.setSmallIcon(R.drawable.ic_launcher_white);

        builder.setOngoing(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(ContextCompat.getColor(context, R.color.notification_small_icon_bgr__color));
        }

        notification = getNotification(builder);

        notifyNotification(SERVICE_ID, notification);
    }

    private void notifyNotification(int serviceId, Notification notification) {
        // Posting failures are caught and logged, so a notification error does not abort the
        // import or delete loop that calls this.
        try {

            notificationManager.notify(serviceId, notification);

        } catch (Exception e) {
            e.printStackTrace();
            AppDebugLog.println("Exception In notifyNotification : " + e.getLocalizedMessage());
        }
    }

    private class DeletePhoneBookContactsTask extends AsyncTask<Void, Void, Void> {
        private ContentResolver cr;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Resolver taken on the main thread before the background loop uses it.
            cr = context.getContentResolver();
            setNotificationContent("");
            updateNotificationProgress(0, 0);
            notifyNotification(SERVICE_ID, getNotification(builder));
        }

        @Override
        protected Void doInBackground(Void... params) {

            Cursor contactsCursor = null;

            try {

                AppDebugLog.println("In doInBackground of DeletePhoneBookContactsTask : ");

                // Queries every aggregated contact with all columns, so the delete covers the
                // whole phone book, not only the selected contacts.
                contactsCursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
                int totalContacts = 0;
                int deletedContact = 0;

                int idx = 0;

                if (contactsCursor != null) {
                    totalContacts = contactsCursor.getCount();
                }

                // idx is incremented before formatting, so this count starts at one: with 3
                // contacts it shows 1/3, 2/3, 3/3.
                while ((contactsCursor != null && contactsCursor.moveToNext())) {

                    idx++;

                    String status = String.format(Locale.getDefault(), context.getString(R.string.msg_delete_all_contacts), idx + "/" + totalContacts);

                    setNotificationContent(status);
                    updateNotificationProgress(totalContacts, idx);
                    notifyNotification(SERVICE_ID, getNotification(builder));

                    String lookupKey = contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                    Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
                    // The lookup-key URI targets the aggregated contact. The added flag tells the
                    // contacts provider that the delete comes from a sync adapter.
                    uri = uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();

                    int rowAffected = cr.delete(uri, null, null);

                    // deletedContact only sums positive row counts for the log line; a contact
                    // that deletes 0 rows leaves it unchanged.
                    if (rowAffected > 0) {
                        deletedContact += rowAffected;
                    }

                    AppDebugLog.println("rowAffected In DeletePhoneBookContactsTask : " + rowAffected + " : " + uri);

                }

                AppDebugLog.println("total deleted contacts In DeletePhoneBookContactsTask : " + deletedContact);

            } catch (Exception e) {
                e.printStackTrace();
                AppDebugLog.println("Exception in DeletePhoneBookContactsTask  : " + e.getLocalizedMessage());
            } finally {
                // Closing in finally releases the cursor on both the normal and the exception
                // path.
                if (contactsCursor != null) {
                    contactsCursor.close();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            AppDebugLog.println("In onPostExecute of DeletePhoneBookContactsTask : ");
            updateNotificationProgress(0, 0);
            notifyNotification(SERVICE_ID, getNotification(builder));
            // Starts the import only after deletion has finished, keeping the foreground state and
            // builder from showNotification.
            saveContacts();
        }
    }


}
