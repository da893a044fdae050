/*
 * Packs a catalog item, together with the profile, scope, account and maximum video height chosen
 * for a local download, into versioned JSON, and seals it with Vault behind a fixed text prefix.
 * json() builds a root with "v":1 and a nested "item" object, and encrypted() prefixes the Vault
 * output and turns it into UTF-8 bytes. decrypt() reverses this: it checks the prefix, asks Vault
 * to decrypt the rest, and hands the text to fromJson(). fromJson() rebuilds the item and rejects
 * other versions and any kind DownloadPolicy does not allow.
 */
package com.ralrevio.player;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class DownloadMetadata {
    final Core.Item item;
    final String profile, scope, account;
    final int maxHeight;

    DownloadMetadata(Core.Item item, String profile, String scope, String account) {
        // 720 is the same default that fromJson applies when "maxHeight" is absent.
        this(item, profile, scope, account, 720);
    }

    DownloadMetadata(Core.Item item, String profile, String scope, String account, int maxHeight) {
        this.item = item; this.profile = profile; this.scope = scope; this.account = account; this.maxHeight = maxHeight;
    }

    String json() throws Exception {
        JSONObject root = new JSONObject().put("v", 1)
            .put("profile", profile).put("scope", scope).put("account", account).put("maxHeight", maxHeight);
        JSONObject encoded = new JSONObject();
        // The keys and values arrays are paired by index, so a new string field must go at the
        // same position in both and also be read back in fromJson.
        String[] keys = {"id", "name", "group", "url", "kind", "logo", "plot", "year", "cast",
            "rating", "duration", "added", "genre", "language", "director"};
        String[] values = {
            item.id, item.name, item.group, item.url, item.kind, item.logo, item.plot, item.year,
            item.cast, item.rating, item.duration, item.added, item.genre, item.language, item.director
        };
        // With org.json, a null value removes the key, so optString later reads that field back as
        // an empty string.
        for (int i = 0; i < keys.length; i++) encoded.put(keys[i], values[i]);
        // Numeric fields are stored as JSON numbers rather than through the string arrays.
        encoded.put("season", item.season).put("episode", item.episode)
            .put("durationSeconds", item.durationSeconds);
        return root.put("item", encoded).toString();
    }

    byte[] encrypted() throws Exception {
        return ("RALREVIO-DOWNLOAD-1:" + Vault.encrypt(json())).getBytes(StandardCharsets.UTF_8);
    }

    static DownloadMetadata decrypt(byte[] data) throws IOException {
        try {
            String text = new String(data, StandardCharsets.UTF_8);
            // The prefix is checked before Vault is called.
            if (!text.startsWith("RALREVIO-DOWNLOAD-1:")) throw new IOException("Invalid download metadata");
            return fromJson(Vault.decrypt(text.substring("RALREVIO-DOWNLOAD-1:".length())));
        } catch (Exception failure) { throw new IOException("Cannot unlock local download metadata"); }
    }

    static DownloadMetadata fromJson(String json) throws Exception {
        JSONObject root = new JSONObject(json);
        // getInt throws if "v" is missing, so the version field is required.
        if (root.getInt("v") != 1) throw new IOException("Unsupported download metadata");
        JSONObject encoded = root.getJSONObject("item");
        // The kind is checked before the item is built, so stored metadata for a kind other than
        // movie or episode cannot be loaded.
        if (!DownloadPolicy.downloadable(encoded.getString("kind")))
            throw new IOException("Only movies and episodes can be downloaded");
        Core.Item item = new Core.Item(
            encoded.getString("id"), encoded.getString("name"), encoded.optString("group"),
            encoded.getString("url"), encoded.getString("kind"), encoded.optString("logo"));
        item.plot = encoded.optString("plot"); item.year = encoded.optString("year");
        item.cast = encoded.optString("cast"); item.rating = encoded.optString("rating");
        item.duration = encoded.optString("duration"); item.added = encoded.optString("added");
        item.genre = encoded.optString("genre"); item.language = encoded.optString("language");
        item.director = encoded.optString("director");
        item.season = encoded.optInt("season"); item.episode = encoded.optInt("episode");
        item.durationSeconds = encoded.optLong("durationSeconds");
        return new DownloadMetadata(item, root.getString("profile"), root.getString("scope"),
            root.optString("account"), root.optInt("maxHeight", 720));
    }
}
