/*
 * Keeps the saved accounts as one JSON array, encrypted with the local key and stored under
 * "accounts", plus the keyOf of the active account under "active". Each change decrypts the whole
 * array through accounts, edits it, encrypts it again and writes it with the new active value in
 * one editor. key() creates the local key on first use and caches it, and encrypt and decrypt
 * depend on it. Backups use a separate passphrase-derived key, so they can be opened on another
 * device. Methods that change accounts hold the class lock; export and import hold it only while
 * they touch the array.
 */
package com.ralrevio.player;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Saved subscriptions and the app's local encryption key. Accounts are kept encrypted in the
 * prefs file "vault"; the AES key lives in the no-backup files directory, so it stays on this
 * device and is the same after a restart.
 */
public final class Vault {
    private static final String PREF = "vault";
    /**
     * Import rejects any text that does not start with this marker.
     */
    private static final String BACKUP = "RALREVIO-BACKUP-1:";
    /**
     * The count is not written into a backup, so changing it would make existing backups
     * undecryptable.
     */
    private static final int ITERATIONS = 120_000;
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * The cached key and the file it was read from; key() reuses the cache only while the file is
     * the same, and clear resets both.
     */
    private static File keyFile;
    private static SecretKey cachedKey;

    private Vault() {}

    /**
     * Stable id of an account: mode, server and user, never the name or password, so a rename
     * keeps it. The "a" prefix keeps it apart from the literal scopes "m3u" and "demo".
     */
    public static String keyOf(Core.Account account) {
        String server = account.server == null ? "" : account.server.trim().replaceAll("/+$", "");
        return "a" + Core.hash(account.mode + "|" + server + "|" + (account.user == null ? "" : account.user.trim())).substring(0, 24);
    }

    public static synchronized List<Core.Account> list(Context context) throws Exception {
        // A stored array that cannot be decrypted or parsed throws here rather than giving an
        // empty list.
        JSONArray rows = accounts(context);
        List<Core.Account> out = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) out.add(account(rows.getJSONObject(i)));
        return out;
    }

    /** The active saved account, or null when there is none or it cannot be read. */
    public static synchronized Core.Account load(Context context) {
        try {
            String active = prefs(context).getString("active", "");
            // keyOf always starts with "a", so an empty or missing "active" matches no account.
            for (Core.Account account : list(context)) if (keyOf(account).equals(active)) return account;
        } catch (Exception ignored) { }
        return null;
    }

    /** Adds the account or replaces the saved one with the same key. A new account becomes active. */
    public static synchronized void save(Context context, Core.Account account) throws Exception {
        JSONArray rows = accounts(context);
        String key = keyOf(account);
        int index = indexOf(rows, key);
        // Replacing in place keeps the user's order; a new account goes to the end.
        if (index < 0) rows.put(json(account)); else rows.put(index, json(account));
        SharedPreferences.Editor editor = prefs(context).edit().putString("accounts", encrypt(rows.toString()));
        // The first saved account, or one saved while nothing is active, also becomes active.
        if (index < 0 || prefs(context).getString("active", "").isEmpty()) editor.putString("active", key);
        editor.apply();
    }

    public static synchronized void activate(Context context, Core.Account account) throws Exception {
        JSONArray rows = accounts(context);
        // For an unknown account, save already marks it active; the next line covers accounts that
        // were saved before.
        if (indexOf(rows, keyOf(account)) < 0) save(context, account);
        prefs(context).edit().putString("active", keyOf(account)).apply();
    }

    public static synchronized void remove(Context context, Core.Account account) throws Exception {
        JSONArray rows = accounts(context);
        String key = keyOf(account);
        int index = indexOf(rows, key);
        if (index >= 0) rows.remove(index);
        // The list is written again even when the key was not found; "active" is dropped only when
        // it named the removed account.
        SharedPreferences.Editor editor = prefs(context).edit().putString("accounts", encrypt(rows.toString()));
        if (key.equals(prefs(context).getString("active", ""))) editor.remove("active");
        editor.apply();
    }

    /** Replaces the old account by the updated one in place; it stays active if it was. */
    public static synchronized void update(Context context, Core.Account old, Core.Account updated) throws Exception {
        JSONArray rows = accounts(context);
        String oldKey = keyOf(old), newKey = keyOf(updated);
        // Example: rows [A, B, C], old has C's key, and updated has B's key. Then index is 2 and
        // duplicate is 1. B is removed, giving [A, C], and index drops to 1, so the result is [A,
        // updated].
        int index = indexOf(rows, oldKey);
        // Another entry that already has the new key is dropped, so the list keeps one per key.
        int duplicate = newKey.equals(oldKey) ? -1 : indexOf(rows, newKey);
        // When old is not saved, updated takes the duplicate's slot, or is appended when neither
        // key exists.
        if (index < 0) index = duplicate;
        else if (duplicate >= 0) { rows.remove(duplicate); if (duplicate < index) index--; }
        if (index < 0) rows.put(json(updated)); else rows.put(index, json(updated));
        SharedPreferences.Editor editor = prefs(context).edit().putString("accounts", encrypt(rows.toString()));
        // Active follows the account only when it pointed at the old key.
        if (oldKey.equals(prefs(context).getString("active", ""))) editor.putString("active", newKey);
        editor.apply();
    }

    /** Removes every saved account and the local key, so data encrypted with it cannot be read. */
    public static synchronized void clear(Context context) {
        // commit writes the emptied prefs before returning, so they are gone before the key file
        // is deleted.
        prefs(context).edit().clear().commit();
        keyFile(context).delete();
        // The next key() call finds no file and creates a new key.
        cachedKey = null; keyFile = null;
    }

    /** Passphrase-encrypted text of the saved subscriptions and the personal settings. */
    public static String exportEncrypted(Context context, String passphrase) throws Exception {
        JSONObject settings = new JSONObject();
        for (Map.Entry<String, ?> entry : context.getSharedPreferences("preferences", Context.MODE_PRIVATE).getAll().entrySet()) {
            Object value = entry.getValue();
            // Only keys ProfilePreferences.backupKey accepts are exported, and only boolean,
            // number and string values; string sets are left out.
            if (ProfilePreferences.backupKey(entry.getKey()) && (value instanceof Boolean || value instanceof Number || value instanceof String))
                settings.put(entry.getKey(), value);
        }
        String plain;
        // The lock covers only reading the array; the slow key derivation below runs outside it.
        synchronized (Vault.class) { plain = new JSONObject().put("accounts", accounts(context)).put("settings", settings).toString(); }
        // A fresh salt per export is stored at the front, so import can derive the same key from
        // the passphrase.
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, passphraseKey(passphrase, salt));
        byte[] iv = cipher.getIV();
        byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        // Layout: 16 salt bytes, one IV-length byte, the IV, then the ciphertext with its tag.
        // With a 12-byte IV and a 100-byte payload, that is 16 + 1 + 12 + 116 = 145 bytes.
        ByteBuffer out = ByteBuffer.allocate(16 + 1 + iv.length + sealed.length);
        out.put(salt).put((byte) iv.length).put(iv).put(sealed);
        return BACKUP + Base64.getEncoder().encodeToString(out.array());
    }

    /**
     * Restores a backup made by exportEncrypted. Subscriptions are merged by key and accepted
     * settings are written back. A wrong passphrase or damaged text throws before anything changes.
     */
    public static void importEncrypted(Context context, String text, String passphrase) throws Exception {
        String body = text == null ? "" : text.trim();
        if (!body.startsWith(BACKUP)) throw new IOException("Not a backup file");
        // Text that is not valid Base64 throws here, before any key derivation.
        ByteBuffer in = ByteBuffer.wrap(Base64.getDecoder().decode(body.substring(BACKUP.length())));
        byte[] salt = new byte[16];
        in.get(salt);
        // Only the 12-byte IV that the encrypt-mode GCM cipher produces is accepted.
        byte[] iv = new byte[in.get()];
        if (iv.length != 12) throw new IOException("Backup IV");
        in.get(iv);
        byte[] sealed = new byte[in.remaining()];
        in.get(sealed);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, passphraseKey(passphrase, salt), new GCMParameterSpec(128, iv));
        // doFinal throws on a wrong passphrase or altered bytes, so nothing below runs and nothing
        // is written.
        JSONObject root = new JSONObject(new String(cipher.doFinal(sealed), StandardCharsets.UTF_8));
        JSONArray restored = root.getJSONArray("accounts");
        List<Core.Account> accounts = new ArrayList<>();
        // Every account row is parsed before the lock is taken, so a bad row fails before anything
        // changes.
        for (int i = 0; i < restored.length(); i++) accounts.add(account(restored.getJSONObject(i)));
        JSONObject settings = root.optJSONObject("settings");
        synchronized (Vault.class) {
            JSONArray rows = accounts(context);
            for (Core.Account account : accounts) {
                int index = indexOf(rows, keyOf(account));
                // Restored accounts replace saved ones with the same key and are otherwise
                // appended. Saved accounts missing from the backup stay, and "active" is not
                // touched.
                if (index < 0) rows.put(json(account)); else rows.put(index, json(account));
            }
            prefs(context).edit().putString("accounts", encrypt(rows.toString())).apply();
        }
        if (settings == null) return;
        SharedPreferences.Editor editor = context.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit();
        for (java.util.Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Keys are checked again on import, so a backup cannot set preferences outside the
            // accepted set.
            if (!ProfilePreferences.backupKey(key)) continue;
            Object value = settings.get(key);
            if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
            else if (value instanceof String) editor.putString(key, (String) value);
            else if (value instanceof Number && ProfilePreferences.floatKey(key)) editor.putFloat(key, ((Number) value).floatValue());
            else if (value instanceof Number) editor.putInt(key, ((Number) value).intValue());
        }
        editor.apply();
    }

    /** The local AES key for AES/GCM, made once and kept in the no-backup files directory. */
    public static synchronized SecretKey key() throws Exception {
        // application() supplies the Context, because callers of key() pass none.
        File file = keyFile(application());
        if (cachedKey != null && file.equals(keyFile)) return cachedKey;
        byte[] raw = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        // A missing file, or one whose length is not 32 bytes, is replaced by 32 fresh random
        // bytes, a 256-bit key.
        if (raw == null || raw.length != 32) {
            raw = new byte[32];
            RANDOM.nextBytes(raw);
            File temporary = new File(file.getPath() + ".tmp");
            // Writing to a temporary file, syncing it and then renaming it means the key file is
            // never seen half written.
            try (FileOutputStream out = new FileOutputStream(temporary)) { out.write(raw); out.getFD().sync(); }
            // If the rename fails, the temporary file is removed and nothing is cached, so the
            // next call tries again.
            if (!temporary.renameTo(file)) { temporary.delete(); throw new IOException("Key not stored"); }
        }
        keyFile = file;
        cachedKey = new SecretKeySpec(raw, "AES");
        return cachedKey;
    }

    /** Base64 of a fresh 12-byte IV followed by the AES/GCM ciphertext. */
    public static String encrypt(String value) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // In encrypt mode without parameters, GCM picks a random IV, so every call gets a new one.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] iv = cipher.getIV();
        byte[] sealed = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[iv.length + sealed.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(sealed, 0, out, iv.length, sealed.length);
        return Base64.getEncoder().encodeToString(out);
    }

    public static String decrypt(String value) throws Exception {
        byte[] data = Base64.getDecoder().decode(value);
        // 12 IV bytes plus a 16-byte tag is the least valid input; an empty string encrypts to
        // exactly 28 bytes.
        if (data.length < 12 + 16) throw new IOException("Encrypted text too short");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The first 12 bytes are the IV, matching the layout that encrypt writes.
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, data, 0, 12));
        return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
    }

    private static SecretKey passphraseKey(String passphrase, byte[] salt) throws Exception {
        // The derived key is 256 bits long. The finally block clears the spec's copy of the
        // passphrase characters, even when derivation throws.
        PBEKeySpec spec = new PBEKeySpec(passphrase.toCharArray(), salt, ITERATIONS, 256);
        try {
            return new SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded(), "AES");
        } finally { spec.clearPassword(); }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    private static File keyFile(Context context) {
        // The key lives apart from the prefs file, so clearing one does not remove the other.
        return new File(context.getNoBackupFilesDir(), "vault.key");
    }

    /** Key users pass no Context (CatalogCache, RecentStore, EpgStore), so the process's application is used. */
    private static Context application() throws Exception {
        // Returns the Application of the current process through the framework's
        // ActivityThread.currentApplication method.
        return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
    }

    private static JSONArray accounts(Context context) throws Exception {
        String stored = prefs(context).getString("accounts", "");
        // An empty value means nothing has been saved yet, so no decryption is attempted.
        return stored.isEmpty() ? new JSONArray() : new JSONArray(decrypt(stored));
    }

    private static int indexOf(JSONArray rows, String key) throws Exception {
        // Each row is decoded and its key recomputed, so a lookup is linear in the number of saved
        // accounts.
        for (int i = 0; i < rows.length(); i++) if (keyOf(account(rows.getJSONObject(i))).equals(key)) return i;
        return -1;
    }

    private static JSONObject json(Core.Account account) throws Exception {
        // Only these seven fields are stored; any other Account state is lost when the account is
        // saved and read back.
        return new JSONObject().put("mode", account.mode).put("name", account.name).put("server", account.server)
                .put("user", account.user).put("password", account.password).put("timezone", account.timezone)
                .put("epgUrl", account.epgUrl);
    }

    private static Core.Account account(JSONObject row) {
        Core.Account account = new Core.Account(row.optString("server"), row.optString("user"), row.optString("password"));
        // Rows without these fields fall back to "provider" mode and the "UTC" timezone.
        account.mode = row.optString("mode", "provider");
        account.name = row.optString("name");
        account.timezone = row.optString("timezone", "UTC");
        account.epgUrl = row.optString("epgUrl");
        return account;
    }
}
