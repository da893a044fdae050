/*
 * Drives the subscriptions dialog of MainActivity end to end under Robolectric, using
 * SettingsTest's helpers to open actions, pick dialog rows, fill fields and press OK. Each test
 * starts from the signed-in demo subscription. Results are checked on screen and also in storage
 * read back through Vault and the shared preferences, so the assertions see what was persisted.
 * Server checks, file writes and wipes finish in the background, so steps wait with Drive.until
 * for a dialog text or a state before asserting.
 */
package com.ralrevio.player;

import static com.ralrevio.player.SettingsTest.act;
import static com.ralrevio.player.SettingsTest.field;
import static com.ralrevio.player.SettingsTest.ok;
import static com.ralrevio.player.SettingsTest.pick;
import static com.ralrevio.player.SettingsTest.prefs;
import static com.ralrevio.player.SettingsTest.row;
import static com.ralrevio.player.SettingsTest.said;
import static com.ralrevio.player.SettingsTest.signIn;
import static com.ralrevio.player.SettingsTest.signedIn;
import static com.ralrevio.player.SettingsTest.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Saved subscriptions, the per-subscription lock, sign out, encrypted backup and deleting local data. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    /**
     * Reads the persisted subscriptions through Vault with the application context; any exception
     * becomes an AssertionError, so callers need no throws clause.
     */
    static List<Core.Account> saved() {
        try { return Vault.list(Drive.context()); } catch (Exception e) { throw new AssertionError(e); }
    }

    static Core.Account savedAccount(String user) {
        // Linear search by user name that returns the first match, or null when no saved
        // subscription has that user, which lets tests assert a removal with assertNull.
        for (Core.Account a : saved()) if (a.user.equals(user)) return a;
        return null;
    }

    static void waitFor(String text) {
        // Waits until a dialog is on top and said() contains the phrase, because the dialogs
        // checked here appear only after background work.
        Drive.until(text, () -> top() != null && said().contains(text));
    }

    @Test public void addSwitchRenameAndRemove() {
        MainActivity main = signedIn();
        assertEquals("accounts", act(main, "accounts"));
        waitFor("My saved subscriptions");
        // Before anything is added, the list holds a single row.
        assertEquals(1, top().getListView().getAdapter().getCount());
        ok(); // Add subscription: the login screen in provider mode
        assertEquals("login", main.screen);
        assertEquals(0, main.loginMode.getSelectedItemPosition());
        // The user name and password contain a space, a plus, an at sign and a slash, so they must
        // survive the sign-in unchanged. Afterwards two subscriptions are saved and the loaded one
        // is in provider mode.
        signIn(main, "provider", "us er+1", "p@ss/w");
        assertEquals(2, saved().size());
        assertEquals("provider", Vault.load(main).mode);

        // Switching back must change the running account and also persist demo as the loaded
        // subscription.
        act(main, "accounts");
        pick("demo");
        pick("Switch to this subscription");
        Drive.until("demo active", () -> "home".equals(main.screen) && main.app.account.user.equals("demo"));
        assertEquals("demo", Vault.load(main).user);

        act(main, "accounts");
        // The active subscription's row is prefixed with a check mark.
        Drive.until("demo marked active", () -> row("✓ demo") >= 0);
        pick("demo");
        pick("Rename subscription");
        field(0).setText("Living room");
        ok();
        assertEquals("Living room", savedAccount("demo").name);
        // The running app's scope still equals the Vault key of the renamed account, so renaming
        // leaves the scope key unchanged.
        assertEquals(main.app.scope, Vault.keyOf(savedAccount("demo")));

        act(main, "accounts");
        // Removing the subscription added above deletes the "us er+1" entry and leaves demo signed
        // in.
        pick("Northstar");
        pick("Remove this subscription");
        ok(); // Remove
        assertEquals(1, saved().size());
        assertNull(savedAccount("us er+1"));
        assertEquals("demo", main.app.account.user);
    }

    @Test public void editIsTestedAgainstTheServerBeforeItIsSaved() {
        MainActivity main = signedIn();
        act(main, "accounts");
        pick("demo");
        pick("Edit subscription details");
        // Setting field 3 to a wrong value must fail the server test, and the stored password must
        // stay demo123.
        field(3).setText("wrong");
        ok();
        waitFor("Connection failed");
        assertEquals("demo123", savedAccount("demo").password);
        top().dismiss();

        act(main, "accounts");
        pick("demo");
        pick("Edit subscription details");
        // A non-HTTP address is rejected with a validation message before any save.
        field(1).setText("ftp://provider.example");
        ok();
        waitFor("Check the entered details.");
        top().dismiss();
        // The edit form stays open under the error dialog, so the name and server can be corrected
        // and sent again.
        field(0).setText("Den");
        field(1).setText(SettingsTest.SERVER);
        ok();
        waitFor("Connection tested and subscription details saved.");
        assertEquals("Den", savedAccount("demo").name);
        assertEquals("Den", main.app.account.name);
        // A successful edit updates the subscription in place instead of adding a second one.
        assertEquals(1, saved().size());
    }

    @Test public void lockedSubscriptionAsksForItsPinAfterSignOut() {
        MainActivity main = signedIn();
        SharedPreferences p = prefs();
        String key = Vault.keyOf(main.app.account);
        act(main, "accounts");
        pick("demo");
        pick("Lock this subscription with PIN");
        field(0).setText("4321");
        ok();
        // Setting a PIN stores a hash under a preference whose name ends with the subscription's
        // Vault key.
        assertTrue(p.contains("account_lock_hash_" + key));

        // Sign out clears the running account and sets signed_out, but keeps the saved
        // subscription.
        assertEquals("logout", act(main, "logout"));
        assertEquals("login", main.screen);
        assertNull(main.app.account);
        assertNotNull(main.findViewById(R.id.login_connect));
        assertTrue(p.getBoolean("signed_out", false));
        assertEquals(1, saved().size());

        act(main, "accounts");
        // A lock prefix marks the locked row; picking it asks for the PIN before showing the
        // actions.
        pick("🔒 demo");
        waitFor("Locked subscription");
        field(0).setText("0000");
        ok();
        // A wrong PIN sets an error on the field and keeps the lock dialog open for another try.
        assertEquals("Incorrect PIN", String.valueOf(field(0).getError()));
        assertTrue(said().contains("Locked subscription"));
        field(0).setText("4321");
        ok();
        pick("Switch to this subscription");
        Drive.until("signed in again", () -> "home".equals(main.screen) && main.app.account != null);
    }

    /**
     * Counts the entries of a directory under the no-backup files directory, giving 0 when the
     * directory is absent because File.list returns null then.
     */
    static int files(Context c, String dir) {
        String[] names = new File(c.getNoBackupFilesDir(), dir).list();
        return names == null ? 0 : names.length;
    }

    /** Asks for a backup document with the passphrase and answers the picker with {@code doc}. */
    static ShadowActivity.IntentForResult backup(MainActivity main, String tag, String passphrase) {
        // Opens the action, enters the passphrase and confirms. Returns the next activity started
        // for a result, or null when none was started, as with a rejected passphrase.
        act(main, tag);
        field(0).setText(passphrase);
        ok();
        return shadowOf(main).getNextStartedActivityForResult();
    }

    @Test public void backupRestoresSubscriptionsAndSettingsAfterDeletingLocalData() {
        MainActivity main = signedIn();
        Context c = main.getApplicationContext();
        SharedPreferences p = prefs();
        p.edit().putString("theme", "cinema").putFloat("text_scale", 1.3f).putInt("seek_step_seconds", 30).commit();
        // Adds a recent-history entry so the wipe has history to clear.
        RecentStore.record(c, new Core.Item("m1", "Desert Wind", "Movies", SettingsTest.SERVER + "/movie/demo/demo123/201.mp4", "movie", ""), main.app.scope, 5000, 60000);
        // Waits for at least three cached catalog files so the wipe has cache to remove.
        Drive.until("the catalogs cached", () -> files(c, "catalog-v1") >= 3);

        // "short" is rejected before any document picker is started.
        assertNull(backup(main, "backup", "short"));
        assertTrue(said().contains("Passphrase is too short."));
        top().dismiss();
        ShadowActivity.IntentForResult export = backup(main, "backup", "correct horse");
        assertEquals(16, export.requestCode);
        assertEquals("android.intent.action.CREATE_DOCUMENT", export.intent.getAction());
        Uri doc = Uri.parse("content://documents/ralrevio-backup.txt");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Registers an in-memory stream for the document URI, so the app's backup write can be
        // read back here.
        shadowOf(c.getContentResolver()).registerOutputStream(doc, out);
        shadowOf(main).receiveResult(export.intent, Activity.RESULT_OK, new Intent().setData(doc));
        Drive.until("the backup written", () -> out.size() > 0);
        // The backup must not contain the password in plain text.
        assertFalse(out.toString().contains("demo123"));

        // Delete local data leaves no subscription, cache, history or settings.
        assertEquals("clear_data", act(main, "delete"));
        ok(); // Delete data
        Drive.until("the wipe", () -> saved().isEmpty() && files(c, "catalog-v1") == 0);
        assertEquals(0, files(c, "catalog-preview-v1"));
        assertTrue(RecentStore.list(c).isEmpty());
        assertFalse(p.contains("theme"));
        assertEquals("ar", Lang.code); // back to the default language
        // Switches back to English and reruns Lang.init, so the later waits match English dialog
        // texts.
        p.edit().putString("language", "en").commit();
        Lang.init(c);
        assertEquals("login", main.screen);
        assertNull(main.app.account);

        // The supplier gives each read a new stream over the written bytes, because the document
        // is read once for each passphrase.
        shadowOf(c.getContentResolver()).registerInputStreamSupplier(doc, () -> new ByteArrayInputStream(out.toByteArray()));
        ShadowActivity.IntentForResult restore = backup(main, "restore", "wrong horse");
        assertEquals(17, restore.requestCode);
        shadowOf(main).receiveResult(restore.intent, Activity.RESULT_OK, new Intent().setData(doc));
        // A wrong passphrase ends with "Connection failed" and restores no subscription.
        waitFor("Connection failed");
        assertTrue(saved().isEmpty());
        top().dismiss();

        restore = backup(main, "restore", "correct horse");
        shadowOf(main).receiveResult(restore.intent, Activity.RESULT_OK, new Intent().setData(doc));
        waitFor("Subscriptions restored.");
        // The right passphrase restores the password and the theme, text scale and seek step saved
        // before the wipe.
        assertEquals("demo123", savedAccount("demo").password);
        assertEquals("cinema", p.getString("theme", ""));
        assertEquals(1.3f, p.getFloat("text_scale", 0), 1e-4);
        assertEquals(30, p.getInt("seek_step_seconds", 0));
    }
}
