/*
 * Drives the contacts backup screens against a Radicale CardDAV address book and a WebDAV folder,
 * both started by scripts for the whole class. Before each test a contacts provider is registered
 * under the contacts authority, permissions are granted, and Alice, Bob and Carol are added with
 * one number each. The sync test goes through four stages on one account: adding it, a first sync,
 * merge, local base and server base. After each stage it compares the screen's hint, the toast,
 * the phone's contacts and the server's cards. The helpers walk the screens the same way a user
 * would. waitFor runs the main looper while background work finishes, and radicale sends raw
 * authenticated HTTP to inspect or change the address book directly.
 */
package cn.fentelin.ufile.backup.client;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.RawContacts;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.fentelin.ufile.R;
import cn.fentelin.ufile.activity.ActivityMain;
import cn.fentelin.ufile.activity.ShareLinksTest;
import cn.fentelin.ufile.backup.carddavdb.CardDavAccountInfoDb;
import cn.fentelin.ufile.backup.carddavdb.DBManager;
import cn.fentelin.ufile.backup.service.BackupServiceTest;
import cn.fentelin.ufile.util.ServerContainer;
import cn.fentelin.unetworking.transport.carddav.model.LocalContactInfo;
import cn.fentelin.unetworking.transport.carddav.model.VCardInfo;
import cn.fentelin.unetworking.transport.carddav.utils.CardDavService;
import cn.fentelin.unetworking.transport.carddav.utils.ContactLocalService;
import cn.fentelin.unetworking.transport.model.server.CommonProtocolServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import net.sourceforge.cardme.vcard.VCard;
import net.sourceforge.cardme.vcard.VCardImpl;
import net.sourceforge.cardme.vcard.types.FNType;
import net.sourceforge.cardme.vcard.types.UidType;

import okhttp3.RequestBody;
import standin.contacts.StandInContactsProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** From Settings -> contacts backup: contacts backup to Radicale (scripts/radicale.sh) over CardDAV and to WebDAV (scripts/webdav.sh) as .vcf files. */
@RunWith(RobolectricTestRunner.class)
public class ContactsBackupTest {
    /**
     * Base URL of the Radicale server; its port must match the one typed in fillAndSave, and the
     * address book URL checked after saving starts with it.
     */
    private static final String RADICALE = "http://127.0.0.1:15232";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    @BeforeClass
    public static void startServers() throws Exception {
        assertEquals(0, new ProcessBuilder("scripts/radicale.sh", "start").inheritIO().start().waitFor());
        assertEquals(0, new ProcessBuilder("scripts/webdav.sh", "start").inheritIO().start().waitFor());
        // Empties the address book left by earlier runs, so the first sync finds no cards and
        // reports all three phone contacts as to be added.
        radicale("DELETE", "/ufile/contacts/", null);
    }

    @AfterClass
    public static void stopServers() throws Exception {
        new ProcessBuilder("scripts/radicale.sh", "stop").inheritIO().start().waitFor();
        new ProcessBuilder("scripts/webdav.sh", "stop").inheritIO().start().waitFor();
    }

    @Before
    public void setUp() {
        // Registered under ContactsContract.AUTHORITY so every resolver call in this class and in
        // the app's code reaches this provider; without the granted permissions the app's contact
        // reads and writes would be refused.
        Robolectric.setupContentProvider(StandInContactsProvider.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        addContact("Alice", "111");
        addContact("Bob", "222");
        addContact("Carol", "333");
    }

    @Test
    public void cardDavSyncInEachMode() throws Exception {
        // The account list is built from the intent Settings starts for the backup contacts item;
        // the controller is kept so openSync can pause and resume it to reload the list.
        ActivityController<ActivityContactsBackupAccount> controller = Robolectric.buildActivity(ActivityContactsBackupAccount.class,
                ShareLinksTest.fromSettings(Robolectric.setupActivity(ActivityMain.class), R.id.item_backup_contacts)).setup();
        ActivityContactsBackupAccount accounts = controller.get();
        accounts.click(accounts.findViewById(R.id.contacts_add_server));
        ActivityAddContactsServer add = Robolectric.buildActivity(ActivityAddContactsServer.class,
                shadowOf(accounts).getNextStartedActivity()).setup().get();
        fillAndSave(add, "ufile-pass", "radicale");
        // add finishes only once the form is accepted, and the account saved under its alias must
        // then point at the user's address book on the server.
        waitFor(add::isFinishing);
        assertEquals(RADICALE + "/ufile/contacts/", CardDavAccountInfoDb.getInstance().getAccount("radicale").getAddressBookUrl());

        ActivityContactsBackup sync = openSync(controller, false);
        assertEquals("3 to add to the server", hint(sync, R.id.backup_contact_hint_merge));
        assertEquals("Contacts synced", start(sync));
        assertEquals(3, serverCards().size());
        assertEquals("[Alice 111, Bob 222, Carol 333]", localContacts().toString());

        // Dora is added on the server, Alice gets a second number here, 20 s after the sync
        radicale("PUT", "/ufile/contacts/dora.vcf", "BEGIN:VCARD\nVERSION:3.0\nUID:dora\nFN:Dora\nN:Dora;;;;\nTEL;TYPE=CELL:444\nEND:VCARD\n");
        // The time is taken before Alice's new number, and the 5 ms sleep puts that edit strictly
        // later. Writing the time as lastUpdate makes the edit count as a change since the last
        // sync. The expected merge is then one card to add to the phone (Dora) and one to update
        // on the server (Alice).
        long synced = System.currentTimeMillis();
        Thread.sleep(5);
        addPhone(rawId("Alice"), "112");
        DBManager.getInstance().openDatabase().execSQL("update accountInfo set lastUpdate = " + synced);
        sync = openSync(controller, false);
        assertEquals("1 to add to the phone\n1 to update on the server", hint(sync, R.id.backup_contact_hint_merge));
        assertEquals("Contacts synced", start(sync));
        assertEquals("[Alice 111 112, Bob 222, Carol 333, Dora 444]", localContacts().toString());
        List<String> cards = serverCards();
        assertEquals(4, cards.size());
        // (?s) lets .* cross line breaks, so the pattern matches if any card holds a TEL line
        // ending in :112.
        assertTrue(cards.toString(), String.join("", cards).matches("(?s).*TEL[^\n]*:112.*"));

        // local base: Bob is deleted here and Eve added on the server, so both go from the server
        resolver.delete(RawContacts.CONTENT_URI, "_id = ?", new String[]{rawId("Bob") + ""});
        radicale("PUT", "/ufile/contacts/eve.vcf", "BEGIN:VCARD\nVERSION:3.0\nUID:eve\nFN:Eve\nN:Eve;;;;\nEND:VCARD\n");
        sync = openSync(controller, false);
        // In local-base mode the phone is the base. Bob's card, gone from the phone, and Eve's
        // card, which is only on the server, are both deleted from the server: 4 + 1 − 2 = 3
        // cards.
        sync.click(sync.findViewById(R.id.backup_contact_view_local));
        assertEquals("2 to delete from the server", hint(sync, R.id.backup_contact_hint_local));
        assertEquals("Contacts synced", start(sync));
        assertEquals(3, serverCards().size());
        assertEquals("[Alice 111 112, Carol 333, Dora 444]", localContacts().toString());

        // server base: Frank added and Dora changed on the server, Gina added and Carol changed here: the phone follows the server
        radicale("PUT", "/ufile/contacts/frank.vcf", "BEGIN:VCARD\nVERSION:3.0\nUID:frank\nFN:Frank\nN:Frank;;;;\nEND:VCARD\n");
        radicale("PUT", "/ufile/contacts/dora.vcf", "BEGIN:VCARD\nVERSION:3.0\nUID:dora\nFN:Dora\nN:Dora;;;;\nTEL;TYPE=CELL:445\nEND:VCARD\n");
        // The same lastUpdate trick as before. Server base then removes Gina, puts Carol back to
        // 333, brings Dora's 445 and adds Frank. That leaves four cards: Alice, Carol, Dora and
        // Frank.
        synced = System.currentTimeMillis();
        Thread.sleep(5);
        addContact("Gina", "666");
        addPhone(rawId("Carol"), "334");
        DBManager.getInstance().openDatabase().execSQL("update accountInfo set lastUpdate = " + synced);
        sync = openSync(controller, false);
        sync.click(sync.findViewById(R.id.backup_contact_view_server));
        assertEquals("Contacts synced", start(sync));
        assertEquals(4, serverCards().size());
        assertEquals("[Alice 111 112, Carol 333, Dora 445, Frank]", localContacts().toString());
    }

    @Test
    public void aWrongPasswordSavesNoAccount() {
        // Type 0 opens the CardDAV form. With the wrong password the form only toasts, and no
        // account exists under the alias afterwards.
        ActivityAddContactsServer add = Robolectric.buildActivity(ActivityAddContactsServer.class,
                new Intent().putExtra("type", 0)).setup().get();
        fillAndSave(add, "wrong", "nobook");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("No address book found on the server", ShadowToast.getTextOfLatestToast());
        assertNull(CardDavAccountInfoDb.getInstance().getAccount("nobook"));
    }

    /** Editing a file server account with an empty alias is refused as a failed login, also with the host typed without its ":port". */
    @Test
    public void anEditedServerWithAnEmptyFieldOrABareHostFailsItsLogin() {
        CommonProtocolServer ftp = new CommonProtocolServer.Builder(app).setHost("127.0.0.1").setAlias("ftp")
                .setType(1100).setPort(9).setUser("ufile").setPassword("ufile-pass").setAnonymous(false).build();
        ActivityAddContactsServer edit = Robolectric.buildActivity(ActivityAddContactsServer.class,
                new Intent().putExtra("type", 1).putExtra("server", ftp.saveToString())).setup().get();
        EditText host = edit.findViewById(R.id.contacts_add_server_edit_host);
        assertEquals("127.0.0.1:9", host.getText().toString());
        ((EditText) edit.findViewById(R.id.contacts_add_server_edit_alias)).setText("");
        // The same toast is expected with the alias emptied, and again after the host loses its
        // ":port".
        assertEquals("请输入正确的信息", complete(edit));
        host.setText("127.0.0.1");
        assertEquals("请输入正确的信息", complete(edit));
    }

    @Test
    public void fileServerBackupAndRestoreByMergeAndCover() throws Exception {
        CommonProtocolServer webdav = new CommonProtocolServer.Builder(app).setHost("http://127.0.0.1/dav").setAlias("dav")
                .setType(1400).setPort(18081).setUser("ufile").setPassword("ufile-pass").setAnonymous(false).build();
        // The time in the folder name keeps each run's backups in a folder of their own on the
        // WebDAV server.
        String folder = "contacts" + System.currentTimeMillis();
        webdav.createFolder(webdav.getRootDir(), folder, null);
        ActivityController<ActivityContactsBackupAccount> controller = Robolectric.buildActivity(ActivityContactsBackupAccount.class,
                ShareLinksTest.fromSettings(Robolectric.setupActivity(ActivityMain.class), R.id.item_backup_contacts)).setup();
        ActivityContactsBackupAccount accounts = controller.get();
        // "add a file server": the saved WebDAV server and a folder on it, as the backup folder is picked
        ServerContainer.getInstance().getServerList().add(webdav);
        accounts.click(accounts.findViewById(R.id.contacts_add_other_server));
        BackupServiceTest.pickBackupFolder(accounts, shadowOf(accounts).getNextStartedActivity(), folder);

        // last is true, so the file-server account is taken from the end of the account list.
        ActivityContactsBackup sync = openSync(controller, true);
        assertEquals("3 to add to the server", hint(sync, R.id.backup_contact_hint_merge));
        assertEquals("Contacts synced", start(sync));

        // After the backup, Carol is deleted and Dave added on the phone. The one record still
        // shows 3 contacts, and a merge restore brings Carol back while keeping Dave.
        resolver.delete(RawContacts.CONTENT_URI, "_id = ?", new String[]{rawId("Carol") + ""});
        addContact("Dave", "555");
        ActivityContactsBackupRecords records = Robolectric.buildActivity(ActivityContactsBackupRecords.class).setup().get();
        RecyclerView list = records.findViewById(R.id.backup_records_recycle);
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("3", ((TextView) list.getChildAt(0).findViewById(R.id.adapter_contacts_records_num)).getText().toString());
        restore(records, 0, false);
        assertEquals("[Alice 111, Bob 222, Carol 333, Dave 555]", localContacts().toString());

        // the restore first backed up the phone as a second record (listed first); cover with the first backup
        waitFor(() -> list.getChildCount() == 2);
        // Row 1 is the first backup. Cover replaces the phone's contacts with its three, so Dave
        // is dropped.
        restore(records, 1, true);
        assertEquals("[Alice 111, Bob 222, Carol 333]", localContacts().toString());
    }

    /** A card renamed on the server: the phone's contact gets the new name in its one name row. */
    @Test
    public void aRenamedCardReplacesTheNameRow() {
        ContactLocalService local = new ContactLocalService(app, "radicale");
        long bob = rawId("Bob");
        // The contacts map is keyed by the raw contact id as a string.
        LocalContactInfo info = local.getContactsMap().get(String.valueOf(bob));
        VCard card = new VCardImpl();
        card.setFN(new FNType("Robert"));
        VCardInfo href = new VCardInfo();
        href.setHref("bob.vcf");
        href.seteTag("\"2\"");
        assertTrue(local.updateContact(info, href, card));
        try (Cursor names = resolver.query(ContactsContract.Data.CONTENT_URI, new String[]{StructuredName.DISPLAY_NAME},
                ContactsContract.Data.RAW_CONTACT_ID + " = ? and " + ContactsContract.Data.MIMETYPE + " = ?",
                new String[]{bob + "", StructuredName.CONTENT_ITEM_TYPE}, null)) {
            // Exactly one name row means the rename replaced Bob's row instead of adding a second
            // one.
            assertEquals(1, names.getCount());
            names.moveToFirst();
            assertEquals("Robert", names.getString(0));
        }
    }

    /** A phone contact with a number and no name does not stop the cards being written to the phone. */
    @Test
    public void aContactWithoutANameDoesNotStopTheRestore() {
        // A raw contact with a phone row and no name row, inserted next to the three named
        // contacts.
        addPhone(ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, new ContentValues())), "999");
        ContactLocalService local = new ContactLocalService(app, "dav");
        VCard dave = new VCardImpl();
        dave.setFN(new FNType("Dave"));
        UidType uid = new UidType();
        uid.setUid("dave");
        dave.setUid(uid);
        Map<String, VCard> cards = new HashMap<>();
        cards.put("dave", dave);
        // The cards map is keyed by UID. The check is that exactly one raw contact named Dave
        // exists afterwards.
        assertTrue(local.update(local.getContactsMap(), cards));
        try (Cursor raw = resolver.query(RawContacts.CONTENT_URI, new String[]{RawContacts._ID},
                "display_name = ? and deleted = 0", new String[]{"Dave"}, null)) {
            assertEquals(1, raw.getCount());
        }
    }

    private void restore(ActivityContactsBackupRecords records, int row, boolean cover) {
        RecyclerView list = records.findViewById(R.id.backup_records_recycle);
        // Opens the restore dialog of that row. Cover is picked through the local option, and
        // confirming waits until the success text is shown.
        list.getChildAt(row).findViewById(R.id.adapter_contacts_records_recovery).performClick();
        android.app.Dialog recovery = ShadowDialog.getLatestDialog();
        if (cover) {
            recovery.findViewById(R.id.backup_contact_view_local).performClick();
        }
        recovery.findViewById(R.id.dialog_contact_recovery).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog_contact_sucess_text1) != null);
    }

    /** account list -> pick the row -> "back up contacts" -> the sync screen, once its data is read */
    private static ActivityContactsBackup openSync(ActivityController<ActivityContactsBackupAccount> controller, boolean last) {
        // Pausing and resuming reloads the account list, so an account added since it was built is
        // listed.
        ActivityContactsBackupAccount accounts = controller.pause().resume().get();
        ListView list = accounts.findViewById(R.id.contacts_list);
        list.performItemClick(null, last ? list.getAdapter().getCount() - 1 : 0, 0);
        accounts.click(accounts.findViewById(R.id.contacts_backup));
        Intent intent = shadowOf(accounts).getNextStartedActivity();
        ActivityContactsBackup sync = Robolectric.buildActivity(ActivityContactsBackup.class, intent).setup().get();
        // The merge hint stays empty until the screen has read both sides, so it marks the data as
        // ready.
        waitFor(() -> hint(sync, R.id.backup_contact_hint_merge).length() > 0);
        return sync;
    }

    private static String hint(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String start(ActivityContactsBackup sync) {
        // Resetting first makes the wait catch only the toast from this sync, not one left from
        // before.
        ShadowToast.reset();
        sync.click(sync.findViewById(R.id.contacts_backup_btn_start));
        waitFor(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** "done" on the form; the toast it gives */
    private static String complete(ActivityAddContactsServer add) {
        ShadowToast.reset();
        // The "done" control is the operator text in the action bar's custom view.
        add.getActionBar().getCustomView().findViewById(R.id.action_bar_operator_text_operator).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** the CardDAV form as a user fills it, then "done" */
    private static void fillAndSave(ActivityAddContactsServer add, String password, String alias) {
        ((EditText) add.findViewById(R.id.contacts_add_server_edit_host)).setText("127.0.0.1");
        ((EditText) add.findViewById(R.id.contacts_add_server_edit_port)).setText("15232");
        ((EditText) add.findViewById(R.id.contacts_add_server_edit_user)).setText("ufile");
        ((EditText) add.findViewById(R.id.contacts_add_server_edit_pwd)).setText(password);
        ((EditText) add.findViewById(R.id.contacts_add_server_edit_alias)).setText(alias);
        // Does not wait; each caller waits for its own outcome, either the screen finishing or a
        // toast.
        add.getActionBar().getCustomView().findViewById(R.id.action_bar_operator_text_operator).performClick();
    }

    private static void waitFor(BooleanSupplier done) {
        // Polls for up to 30 s, running posted main-looper work every 20 ms, so results posted
        // from background threads reach the UI.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Rethrown unchecked so the lambdas and helpers calling waitFor need not declare
                // InterruptedException.
                throw new RuntimeException(e);
            }
        }
    }

    private void addContact(String name, String phone) {
        // Inserting an empty raw contact returns a URI whose last segment is its new id, which the
        // name and phone rows refer to.
        long id = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, new ContentValues()));
        ContentValues values = new ContentValues();
        values.put(StructuredName.RAW_CONTACT_ID, id);
        values.put(StructuredName.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        values.put(StructuredName.DISPLAY_NAME, name);
        resolver.insert(ContactsContract.Data.CONTENT_URI, values);
        addPhone(id, phone);
    }

    private void addPhone(long rawId, String phone) {
        ContentValues values = new ContentValues();
        values.put(Phone.RAW_CONTACT_ID, rawId);
        values.put(Phone.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        values.put(Phone.NUMBER, phone);
        values.put(Phone.TYPE, Phone.TYPE_MOBILE);
        resolver.insert(ContactsContract.Data.CONTENT_URI, values);
    }

    private long rawId(String name) {
        // Matches on display_name and skips deleted rows, so a contact deleted earlier in the test
        // is not found again.
        try (Cursor cursor = resolver.query(RawContacts.CONTENT_URI, new String[]{RawContacts._ID},
                "display_name = ? and deleted = 0", new String[]{name}, null)) {
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
    }

    /** "name phone phone" for every raw contact that is not deleted, sorted */
    private List<String> localContacts() {
        List<String> list = new ArrayList<>();
        try (Cursor raw = resolver.query(RawContacts.CONTENT_URI, new String[]{RawContacts._ID, "display_name"}, "deleted = 0", null, null)) {
            while (raw.moveToNext()) {
                StringBuilder row = new StringBuilder(raw.getString(1));
                try (Cursor phones = resolver.query(Phone.CONTENT_URI, new String[]{Phone.NUMBER},
                        Phone.RAW_CONTACT_ID + " = ?", new String[]{raw.getString(0)}, Phone.NUMBER)) {
                    while (phones.moveToNext()) {
                        row.append(' ').append(phones.getString(0));
                    }
                }
                list.add(row.toString());
            }
        }
        // The list is sorted because the provider's row order is not what the assertions compare.
        Collections.sort(list);
        return list;
    }

    /** the address book's cards as the server hands them out */
    private static List<String> serverCards() {
        List<String> cards = new ArrayList<>();
        cn.fentelin.unetworking.transport.carddav.model.CardDavAccountInfo info = CardDavAccountInfoDb.getInstance().getAccount("radicale");
        CardDavService service = new CardDavService(info);
        // The hrefs come from the account's CardDAV listing, and each card is fetched raw. The
        // href is appended to the server URL, so it is taken as a path from the server root.
        for (cn.fentelin.unetworking.transport.carddav.model.VCardInfo card : service.getVCardInfo().values()) {
            cards.add(radicale("GET", card.getHref(), null));
        }
        return cards;
    }

    private static String radicale(String method, String path, String vcard) {
        // GET and DELETE go without a body, and PUT sends the card as text/vcard with the same
        // basic credentials as the account.
        RequestBody body = vcard == null ? null : RequestBody.create(MediaType.parse("text/vcard"), vcard);
        Request request = new Request.Builder().url(RADICALE + path).method(method, body)
                .header("Authorization", Credentials.basic("ufile", "ufile-pass")).build();
        try (okhttp3.Response response = new OkHttpClient().newCall(request).execute()) {
            // The body is returned whatever the status code, so a failed call shows up only
            // through what the caller checks.
            return response.body().string();
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }
}
