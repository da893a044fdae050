/*
 * Keeps an encrypted on-disk cache of catalogue item lists, one file per scope and kind, plus a
 * smaller preview cache that holds at most 128 items of one kind per file. Each public entry point
 * first checks that it is off the main looper and takes that cache's lock. It then hands a file
 * stream to writeEncrypted or readEncrypted, which frame an AES-GCM ciphertext of a
 * gzip-compressed item stream. Writes go to a .tmp file that is synced and renamed over the
 * target, and then old files are pruned. Reads delete a file that is stale, oversized or fails to
 * decode, unless the failure came from an interrupt.
 */
package com.ralrevio.player;

import android.content.Context;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class CatalogCache {

    /**
     * Written at the start of every frame and checked before any cipher is set up, so a file that
     * does not begin with it is rejected at once.
     */
    private static final int MAGIC = 0x4142_4331;
    /**
     * Stored both inside the ciphertext and in the AAD, and readEncrypted rejects any other value,
     * so changing it makes every existing file fail to load and be deleted on its next read.
     */
    private static final int VERSION = 1;
    /**
     * Ceiling on encrypted file size: read deletes larger files unread, write discards a larger
     * result, and BulkCipherInput stops after this many ciphertext bytes.
     */
    private static final long MAX_FILE = 48L * 1024L * 1024L;
    /**
     * Total size of full cache files that prune lets remain, 96 MiB, alongside its cap of nine
     * files.
     */
    private static final long MAX_DISK = 96L * 1024L * 1024L;
    /**
     * Cap on uncompressed plaintext in both directions, which bounds how far a small gzip stream
     * may expand when it is read back.
     */
    private static final long MAX_PLAIN = 128L * 1024L * 1024L;
    private static final int MAX_ITEMS = 100000;
    private static final int MAX_STRING = 512 * 1024;
    /**
     * Used both as the per-file ceiling for a preview and as the total that prunePreview lets
     * remain in its directory.
     */
    private static final long PREVIEW_DISK = 4L * 1024L * 1024L;
    private static final int PREVIEW_ITEMS = 128;
    private static final int PREVIEW_FILES = 6;
    /**
     * Thirty days in milliseconds (2,592,000,000), compared against the file's last-modified time.
     */
    private static final long MAX_AGE = 30L * 24L * 60L * 60L * 1000L;
    /**
     * The two locks are static, so each serialises work on its own directory for all callers in
     * this process; full and preview work do not block each other.
     */
    private static final Object DISK_LOCK = new Object();
    private static final Object PREVIEW_LOCK = new Object();
    private static final String[] KINDS = {"live", "movie", "series"};
    private CatalogCache() {}

    /**
     * Throws only when the current thread's looper is the main looper; threads without a looper
     * pass, so plain executor threads are accepted.
     */
    private static void checkWorker() {
        if (Looper.myLooper() != null
                && Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Catalogue disk work must run in a worker");
        }
    }

    /**
     * Lives under the no-backup files directory, so the cache is left out of automatic backups.
     */
    private static File directory(Context context) {
        return new File(context.getNoBackupFilesDir(), "catalog-v1");
    }

    /**
     * Scope and kind reach the path only through Core.hash of "scope|kind", and the .bin suffix is
     * what prune filters on.
     */
    private static File file(Context context, String scope, String kind) {
        return new File(directory(context), Core.hash(scope + "|" + kind) + ".bin");
    }

    private static File previewDirectory(Context context) {
        return new File(context.getNoBackupFilesDir(), "catalog-preview-v1");
    }

    /**
     * The "-preview" suffix goes into the hashed text, and the file sits in its own directory,
     * apart from the full cache.
     */
    private static File previewFile(Context context, String scope, String kind) {
        return new File(previewDirectory(context), Core.hash(scope + "|"
                + kind + "-preview") + ".bin");
    }

    /**
     * Only these three kinds may have a preview; any other kind makes the public preview calls
     * return null or false, and makes the encrypted helpers throw.
     */
    private static boolean previewKind(String kind) {
        return "live".equals(kind) || "movie".equals(kind)
                || "series".equals(kind);
    }

    /**
     * Returns null when the scope is empty, when the file is missing, stale, oversized or
     * undecodable, or when the key is unavailable; otherwise it returns the mutable list built by
     * readEncrypted.
     */
    public static List<Core.Item> read(Context context, String scope,
                                       String kind) {
        checkWorker();
        if (scope == null || scope.isEmpty()) return null;
        synchronized (DISK_LOCK) {
            File encrypted = file(context, scope, kind);
            if (!encrypted.isFile()) return null;
            if (encrypted.length() > MAX_FILE
                    || System.currentTimeMillis() - encrypted.lastModified()
                    > MAX_AGE) {
                encrypted.delete();
                return null;
            }
            SecretKey key;
            // A key failure leaves the file in place, since its content may still be fine.
            try { key = Vault.key(); } catch (Exception ignored) { return null; }
            try (InputStream raw = new BufferedInputStream(
                    new FileInputStream(encrypted))) {
                return readEncrypted(raw, scope, kind, key);
            } catch (Exception failure) {
                // An interrupt aborts the read without saying anything about the file, so only
                // other failures, such as a bad tag, a bad format or a broken limit, delete it.
                if (!interrupted(failure)) encrypted.delete();
                return null;
            }
        }
    }

    public static boolean write(Context context, String scope, String kind,
                                List<Core.Item> items) {
        checkWorker();
        // Rejects bad input before any disk work, so a null list or one above MAX_ITEMS never
        // creates the directory or a temp file.
        if (scope == null || scope.isEmpty() || items == null
                || items.size() > MAX_ITEMS) return false;
        synchronized (DISK_LOCK) {
            File directory = directory(context);
            if (!directory.isDirectory() && !directory.mkdirs()) return false;
            File target = file(context, scope, kind);
            File temporary = new File(target.getPath() + ".tmp");
            // Everything lands in a sibling .tmp file first, so a failure part-way leaves the
            // previous cache file untouched; the target changes only on rename.
            try (FileOutputStream raw = new FileOutputStream(temporary);
                 OutputStream output = new BufferedOutputStream(raw)) {
                writeEncrypted(output, scope, kind, items, Vault.key());
                output.flush();
                // Syncing before the rename puts the new contents on storage before they replace
                // the old file.
                raw.getFD().sync();
            } catch (Exception ignored) {
                temporary.delete();
                return false;
            }
            try {
                // The compressed size is known only after writing, so an oversized result is
                // dropped here rather than saved.
                if (temporary.length() > MAX_FILE) {
                    throw new IOException("Cache limit");
                }
                if (!temporary.renameTo(target)) {
                    throw new IOException("Cache replace");
                }
                // Pruning after the rename counts the new file toward the limits, and as the
                // newest file it is the last candidate for deletion.
                prune(directory);
                return true;
            } catch (Exception ignored) {
                temporary.delete();
                return false;
            }
        }
    }

    /**
     * Same flow as read, with the preview directory, the 4 MiB ceiling and the preview decoder;
     * the list it returns is unmodifiable and holds only items of the requested kind.
     */
    public static List<Core.Item> readPreview(Context context, String scope,
                                              String kind) {
        checkWorker();
        if (scope == null || scope.isEmpty() || !previewKind(kind)) return null;
        synchronized (PREVIEW_LOCK) {
            File encrypted = previewFile(context, scope, kind);
            if (!encrypted.isFile()) return null;
            if (encrypted.length() > PREVIEW_DISK
                    || System.currentTimeMillis() - encrypted.lastModified()
                    > MAX_AGE) {
                encrypted.delete();
                return null;
            }
            SecretKey key;
            try { key = Vault.key(); } catch (Exception ignored) { return null; }
            try (InputStream raw = new BufferedInputStream(
                    new FileInputStream(encrypted))) {
                return readPreviewEncrypted(raw, scope, kind, key);
            } catch (Exception failure) {
                if (!interrupted(failure)) encrypted.delete();
                return null;
            }
        }
    }

    public static boolean writePreview(Context context, String scope,
                                       String kind, List<Core.Item> items) {
        checkWorker();
        // No MAX_ITEMS check is needed here because writePreviewEncrypted keeps at most 128 items;
        // other kinds and nulls in the list are skipped, so a list without a match writes an empty
        // preview.
        if (scope == null || scope.isEmpty() || !previewKind(kind)
                || items == null) return false;
        synchronized (PREVIEW_LOCK) {
            File directory = previewDirectory(context);
            if (!directory.isDirectory() && !directory.mkdirs()) return false;
            File target = previewFile(context, scope, kind);
            File temporary = new File(target.getPath() + ".tmp");
            try (FileOutputStream raw = new FileOutputStream(temporary);
                 OutputStream output = new BufferedOutputStream(raw)) {
                writePreviewEncrypted(output, scope, kind, items, Vault.key());
                output.flush();
                raw.getFD().sync();
            } catch (Exception ignored) {
                temporary.delete();
                return false;
            }
            try {
                if (temporary.length() > PREVIEW_DISK) {
                    throw new IOException("Preview cache limit");
                }
                if (!temporary.renameTo(target)) {
                    throw new IOException("Preview cache replace");
                }
                prunePreview(directory);
                return true;
            } catch (Exception ignored) {
                temporary.delete();
                return false;
            }
        }
    }

    /**
     * Deletes every entry in both directories, including leftover .tmp files, but keeps the
     * directories themselves.
     */
    public static void clear(Context context) {
        checkWorker();
        synchronized (DISK_LOCK) { deleteFiles(directory(context)); }
        synchronized (PREVIEW_LOCK) { deleteFiles(previewDirectory(context)); }
    }

    public static void clearScope(Context context, String scope) {
        checkWorker();
        synchronized (DISK_LOCK) {
            for (String kind : KINDS) file(context, scope, kind).delete();
        }
        synchronized (PREVIEW_LOCK) {
            for (String kind : KINDS) previewFile(context, scope, kind).delete();
        }
    }

    private static void deleteFiles(File directory) {
        // listFiles returns null when the directory is missing or unreadable, which leaves nothing
        // to delete.
        File[] files = directory.listFiles();
        if (files == null) return;
        for (File item : files) item.delete();
    }

    /**
     * Reports true if the thread's interrupt flag is set, or if an InterruptedIOException appears
     * within the first 16 links of the cause chain; the depth cap bounds the walk.
     */
    private static boolean interrupted(Throwable throwable) {
        if (Thread.currentThread().isInterrupted()) return true;
        Throwable current = throwable;
        for (int depth = 0; current != null && depth < 16;
             current = current.getCause(), depth++) {
            if (current instanceof InterruptedIOException) return true;
        }
        return false;
    }

    /**
     * Deletes the oldest-modified .bin files until the total is at most MAX_DISK and at most nine
     * remain; .tmp files are ignored. Example: ten 5 MiB files total 50 MiB, which is within the
     * size limit, but a count of 10 is above 9, so only the oldest is removed.
     */
    private static void prune(File directory) {
        File[] files = directory.listFiles((ignored, name) ->
                name.endsWith(".bin"));
        if (files == null) return;
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        long total = 0L;
        int count = files.length;
        for (File item : files) total += item.length();
        for (File item : files) {
            if (total <= MAX_DISK && count <= 9) break;
            // The size is read before delete because a deleted file reports length 0; a failed
            // delete leaves total and count unchanged and moves on to the next file.
            long size = item.length();
            if (item.delete()) {
                total -= size;
                count--;
            }
        }
    }

    /**
     * Same oldest-first pass as prune, with the 4 MiB total and six-file limits of the preview
     * cache.
     */
    private static void prunePreview(File directory) {
        File[] files = directory.listFiles((ignored, name) ->
                name.endsWith(".bin"));
        if (files == null) return;
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        long total = 0L;
        int count = files.length;
        for (File item : files) total += item.length();
        for (File item : files) {
            if (total <= PREVIEW_DISK && count <= PREVIEW_FILES) break;
            long size = item.length();
            if (item.delete()) {
                total -= size;
                count--;
            }
        }
    }

    /**
     * Keeps, in list order, the first 128 non-null items whose kind equals kind, then encrypts
     * them under kind + "-preview", so the AAD differs from the full cache's.
     */
    static void writePreviewEncrypted(OutputStream raw, String scope,
                                      String kind, List<Core.Item> items,
                                      SecretKey key) throws Exception {
        if (!previewKind(kind)) throw new IOException("Preview kind");
        List<Core.Item> preview = new ArrayList<>(
                Math.min(PREVIEW_ITEMS, items.size()));
        for (Core.Item item : items) {
            if (Thread.currentThread().isInterrupted())
                throw new InterruptedIOException();
            if (item != null && kind.equals(item.kind)) {
                preview.add(item);
                if (preview.size() == PREVIEW_ITEMS) break;
            }
        }
        writeEncrypted(raw, scope, kind + "-preview", preview, key);
    }

    /**
     * Reads with an item cap of 128 and rejects the whole file if any item carries another kind,
     * including a null kind, so a preview never mixes kinds.
     */
    static List<Core.Item> readPreviewEncrypted(InputStream raw, String scope,
                                                String kind, SecretKey key)
            throws Exception {
        if (!previewKind(kind)) throw new IOException("Preview kind");
        List<Core.Item> items = readEncrypted(raw, scope, kind + "-preview",
                key, PREVIEW_ITEMS);
        if (items.size() > PREVIEW_ITEMS) {
            throw new IOException("Preview item limit");
        }
        for (Core.Item item : items) {
            if (!kind.equals(item.kind)) {
                throw new IOException("Preview item kind");
            }
        }
        return Collections.unmodifiableList(items);
    }

    /**
     * The AAD binds version, scope and kind to the ciphertext, so decrypting a file under another
     * scope or kind fails the GCM tag check; for example, a movie file copied to the series file
     * name would not load.
     */
    private static byte[] aad(String scope, String kind) {
        return ("RALREVIO-CATALOG-" + VERSION + '|' + scope + '|' + kind)
                .getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Frame: MAGIC, IV length and IV in the clear, then the AES-GCM ciphertext and tag of a gzip
     * stream. That stream holds VERSION, the item count and, per item, nineteen length-prefixed
     * strings, catchupDays, season, episode, durationSeconds and up to 32 alternate URLs.
     * readEncrypted must read these fields in exactly this order.
     */
    static void writeEncrypted(OutputStream rawOutput, String scope, String kind,
                               List<Core.Item> items, SecretKey key)
            throws Exception {
        if (items.size() > MAX_ITEMS) throw new IOException("Cache item limit");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Initialising without parameters lets the provider generate the IV, which is then stored
        // in the clear for the reader.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        cipher.updateAAD(aad(scope, kind));
        DataOutputStream frame = new DataOutputStream(rawOutput);
        frame.writeInt(MAGIC);
        byte[] iv = cipher.getIV();
        frame.writeInt(iv.length);
        frame.write(iv);
        // NonClosingOutput lets closing the gzip chain finish GCM and write the tag while
        // rawOutput stays open, which the caller still flushes and syncs.
        CipherOutputStream ciphered = new CipherOutputStream(
                new NonClosingOutput(rawOutput), cipher);
        try (GZIPOutputStream compressed =
                new GZIPOutputStream(ciphered, 16 * 1024)) {
            // LimitedOutput sits above gzip, so it counts plaintext bytes; going past 128 MiB
            // throws and the caller drops the temp file.
            DataOutputStream out = new DataOutputStream(new LimitedOutput(
                    compressed, MAX_PLAIN));
            out.writeInt(VERSION);
            out.writeInt(items.size());
            for (Core.Item item : items) {
                if (Thread.currentThread().isInterrupted())
                    throw new InterruptedIOException();
                writeString(out, item.id);
                writeString(out, item.name);
                writeString(out, item.group);
                writeString(out, item.url);
                writeString(out, item.kind);
                writeString(out, item.logo);
                writeString(out, item.plot);
                writeString(out, item.year);
                writeString(out, item.cast);
                writeString(out, item.rating);
                writeString(out, item.duration);
                writeString(out, item.added);
                writeString(out, item.genre);
                writeString(out, item.language);
                writeString(out, item.director);
                writeString(out, item.epgId);
                writeString(out, item.previewUrl);
                writeString(out, item.catchupSource);
                writeString(out, item.epgUrl);
                out.writeInt(item.catchupDays);
                out.writeInt(item.season);
                out.writeInt(item.episode);
                out.writeLong(item.durationSeconds);
                // Only the first 32 alternate URLs are written, which matches the reader's cap.
                int alternateCount = Math.min(32, item.alternateUrls.size());
                out.writeInt(alternateCount);
                for (int i = 0; i < alternateCount; i++) {
                    writeString(out, item.alternateUrls.get(i));
                }
            }
            out.flush();
            // Finish the gzip trailer before closing the cipher stream; the reverse order would seal
            // the ciphertext without the trailer. Closing the gzip stream, on success or failure,
            // ends its deflater and then closes the cipher stream.
            compressed.finish();
        }
    }

    static List<Core.Item> readEncrypted(InputStream rawInput, String scope,
                                         String kind, SecretKey key)
            throws Exception {
        return readEncrypted(rawInput, scope, kind, key, MAX_ITEMS);
    }

    /**
     * The stored count is checked against maxItems before the list is allocated, so a corrupt
     * count cannot size a huge ArrayList.
     */
    private static List<Core.Item> readEncrypted(InputStream rawInput,
                                                 String scope, String kind,
                                                 SecretKey key, int maxItems)
            throws Exception {
        DataInputStream frame = new DataInputStream(rawInput);
        if (frame.readInt() != MAGIC) throw new IOException("Cache format");
        int ivLength = frame.readInt();
        // Any IV length other than 12 is rejected before the cipher is built.
        if (ivLength != 12) throw new IOException("Cache IV");
        byte[] iv = new byte[ivLength];
        frame.readFully(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
        cipher.updateAAD(aad(scope, kind));
        // BulkCipherInput decrypts, GZIPInputStream inflates, LimitedInput caps the inflated bytes
        // at 128 MiB, and DataInputStream parses the fields.
        try (BulkCipherInput encrypted = new BulkCipherInput(rawInput, cipher);
             InputStream decrypted = new LimitedInput(
                     new GZIPInputStream(encrypted, 16 * 1024),
                     MAX_PLAIN);
             DataInputStream in = new DataInputStream(decrypted)) {
            if (in.readInt() != VERSION) throw new IOException("Cache version");
            int count = in.readInt();
            if (count < 0 || count > maxItems) {
                throw new IOException("Cache item limit");
            }
            List<Core.Item> items = new ArrayList<>(count);
            for (int index = 0; index < count; index++) {
                if (Thread.currentThread().isInterrupted())
                    throw new InterruptedIOException();
                String id = readString(in);
                String name = readString(in);
                String group = readString(in);
                String url = readString(in);
                String itemKind = readString(in);
                String logo = readString(in);
                Core.Item item = new Core.Item(id, name, group, url,
                        itemKind, logo);
                item.plot = readString(in);
                item.year = readString(in);
                item.cast = readString(in);
                item.rating = readString(in);
                item.duration = readString(in);
                item.added = readString(in);
                item.genre = readString(in);
                item.language = readString(in);
                item.director = readString(in);
                item.epgId = readString(in);
                item.previewUrl = readString(in);
                item.catchupSource = readString(in);
                item.epgUrl = readString(in);
                item.catchupDays = in.readInt();
                item.season = in.readInt();
                item.episode = in.readInt();
                item.durationSeconds = in.readLong();
                int alternateCount = in.readInt();
                if (alternateCount < 0 || alternateCount > 32) {
                    throw new IOException("Cache alternatives");
                }
                for (int i = 0; i < alternateCount; i++) {
                    item.alternateUrls.add(readString(in));
                }
                items.add(item);
            }
            // Extra plaintext after the last item means a format mismatch, so the whole file is
            // rejected rather than partly used.
            if (in.read() != -1) throw new IOException("Cache trailing data");
            while (encrypted.read() != -1) {
                // The bounded bulk decrypt reaches AEAD completion only after
                // the GCM tag has been authenticated.
            }
            return items;
        }
    }


    /**
     * Null is encoded as length -1, so null and "" stay distinct on disk; a value above 512 KiB of
     * UTF-8 aborts the whole write.
     */
    private static void writeString(DataOutputStream out, String value)
            throws IOException {
        if (value == null) {
            out.writeInt(-1);
            return;
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAX_STRING) throw new IOException("Cache string limit");
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    /**
     * Any negative length other than -1, or any length above MAX_STRING, counts as corrupt;
     * checking first limits each allocation to 512 KiB.
     */
    private static String readString(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length == -1) return null;
        if (length < 0 || length > MAX_STRING) {
            throw new IOException("Cache string limit");
        }
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static final class NonClosingOutput extends FilterOutputStream {
        NonClosingOutput(OutputStream output) { super(output); }
        @Override public void close() throws IOException { flush(); }
    }

    /**
     * The array write adds the length before writing, so a chunk that would cross the limit is
     * refused whole; count never resets.
     */
    private static final class LimitedOutput extends FilterOutputStream {
        private final long limit;
        private long count;
        LimitedOutput(OutputStream output, long limit) {
            super(output); this.limit = limit;
        }
        @Override public void write(int value) throws IOException {
            if (++count > limit) throw new IOException("Cache plain limit");
            out.write(value);
        }
        @Override public void write(byte[] data, int offset, int length)
                throws IOException {
            count += length;
            if (count > limit) throw new IOException("Cache plain limit");
            out.write(data, offset, length);
        }
    }

    /**
     * Counts only bytes actually returned, so end of stream and empty reads add nothing toward the
     * limit.
     */
    private static final class LimitedInput extends FilterInputStream {
        private final long limit;
        private long count;
        LimitedInput(InputStream input, long limit) {
            super(input); this.limit = limit;
        }
        @Override public int read() throws IOException {
            int value = in.read();
            if (value >= 0 && ++count > limit) {
                throw new IOException("Cache plain limit");
            }
            return value;
        }
        @Override public int read(byte[] data, int offset, int length)
                throws IOException {
            int read = in.read(data, offset, length);
            if (read > 0) {
                count += read;
                if (count > limit) throw new IOException("Cache plain limit");
            }
            return read;
        }
    }

    /**
     * Feeds the cipher 64 KiB of ciphertext at a time and hands out whatever plaintext it returns.
     * At end of input, doFinal checks the GCM tag, and a bad tag surfaces as an IOException. It
     * stops once MAX_FILE ciphertext bytes have been read.
     */
    private static final class BulkCipherInput extends FilterInputStream {
        private final Cipher cipher;
        private final byte[] block = new byte[64 * 1024];
        private final byte[] one = new byte[1];
        private byte[] output = new byte[0];
        private int at;
        private long received;
        private boolean finished;
        BulkCipherInput(InputStream input, Cipher cipher) {
            super(input); this.cipher = cipher;
        }
        /**
         * Loops because update may return null or nothing while the cipher buffers; it returns
         * false only once the cipher is finished and all output is consumed.
         */
        private boolean fill() throws IOException {
            while (at == output.length && !finished) {
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedIOException();
                }
                int read = in.read(block);
                if (read == 0) continue;
                try {
                    if (read < 0) {
                        output = cipher.doFinal();
                        finished = true;
                    } else {
                        received += read;
                        if (received > MAX_FILE) {
                            throw new IOException("Cache cipher limit");
                        }
                        output = cipher.update(block, 0, read);
                    }
                } catch (GeneralSecurityException failure) {
                    throw new IOException("Cache authentication failed", failure);
                }
                // A null result is replaced by an empty array, so the loop condition and arraycopy
                // never see null.
                if (output == null) output = new byte[0];
                at = 0;
            }
            return at < output.length;
        }
        @Override public int read() throws IOException {
            // Single-byte reads go through the bulk path, using the one-byte scratch array.
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
        }
        @Override public int read(byte[] destination, int offset, int length)
                throws IOException {
            // Written as offset > destination.length - length so the sum cannot overflow int.
            if (offset < 0 || length < 0
                    || offset > destination.length - length) {
                throw new IndexOutOfBoundsException();
            }
            // A zero-length request returns before fill, so it cannot trigger a decrypt step or
            // doFinal.
            if (length == 0) return 0;
            if (!fill()) return -1;
            int copied = Math.min(length, output.length - at);
            System.arraycopy(output, at, destination, offset, copied);
            at += copied;
            return copied;
        }
    }
}
