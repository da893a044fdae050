/*
 * Keeps programme-guide rows for live channels, loaded either from an XMLTV feed or from provider
 * endpoints, and caches them in memory (CACHE per channel, FEEDS per parsed feed) and as files
 * under the cache folder. fetch is the main path: it returns cached rows while they are under 15
 * minutes old, otherwise downloads, filters and saves them, and returns stale rows if the download
 * fails. Disk files, preferences and mappings are used only after init has stored a context; until
 * then those steps are skipped or fall back to account fields. remember records each fetched
 * source and schedules a periodic job, and refreshKnown replays those sources with a forced fetch.
 */
package com.ralrevio.player;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public final class EpgStore {
    /**
     * 900000 ms is 15 minutes; the same age limit is used for per-channel entries and for parsed
     * feeds.
     */
    private static final long DEFAULT_TTL=900000L;
    /**
     * A fixed id lets schedule find its own pending job, and scheduling again with this id
     * replaces the earlier job.
     */
    private static final int JOB_ID=3602;
    /**
     * Keyed by key(account,item); save keeps it near 150 entries by evicting the one with the
     * smallest time.
     */
    private static final Map<String,Entry> CACHE=new ConcurrentHashMap<>();
    /**
     * Keyed by the hash of the feed URL, so channels that share a feed reuse one parse.
     */
    private static final Map<String,Feed> FEEDS=new ConcurrentHashMap<>();
    /**
     * Null until init; helpers that need it then return null or a fallback instead of touching
     * disk or preferences.
     */
    private static volatile Context context;

    private EpgStore(){}

    /**
     * time is the epoch millis when rows were fetched, compared against DEFAULT_TTL; rows are
     * sorted by start.
     */
    private static final class Entry { final long time; final List<EpgProgram> rows; Entry(long t,List<EpgProgram> r){time=t;rows=r;} }

    /**
     * channels maps each XMLTV channel attribute to its rows sorted by start time.
     */
    private static final class Feed {
        final long time;
        final Map<String,List<EpgProgram>> channels;
        Feed(long t,Map<String,List<EpgProgram>> c){time=t;channels=c;}
    }

    /**
     * The application context is kept so the static field does not hold the caller's own context.
     */
    public static void init(Context ctx) {context=ctx.getApplicationContext();}

    /**
     * A null account always hashes "none", so every null-account call shares one source key.
     */
    public static String sourceKey(Core.Account account) {
        return Core.hash(account==null?"none":account.mode+"|"+account.server+"|"+account.user);
    }

    /**
     * item.id is read directly, so item must be non-null.
     */
    private static String key(Core.Account account,Core.Item item) {return Core.hash(sourceKey(account)+"|"+item.id);}

    /**
     * Returns null when no context is set or the folder cannot be created; callers then skip disk
     * work.
     */
    private static File cacheFile(String key) {
        if(context==null)return null;
        File folder=new File(context.getCacheDir(),"epg");
        if(!folder.exists()&&!folder.mkdirs())return null;
        return new File(folder,key+".enc");
    }

    /**
     * Any failure, such as a missing file, a decryption error or bad JSON, yields null. A
     * successful read also fills CACHE and keeps the stored "updated" time, so freshness survives
     * a restart.
     */
    private static Entry disk(String key) {
        try {
            File file=cacheFile(key);
            if(file==null||!file.isFile())return null;
            JSONObject root=new JSONObject(Vault.decrypt(new String(Files.readAllBytes(file.toPath()),StandardCharsets.UTF_8)));
            Entry entry=new Entry(root.optLong("updated"),fromArray(root.optJSONArray("programmes")));
            CACHE.put(key,entry);return entry;
        } catch(Exception ignored) {return null;}
    }

    /**
     * The memory entry is written before the disk step, so a disk failure still leaves the rows in
     * memory.
     */
    private static void save(String key,Entry entry) {
        CACHE.put(key,entry);
        // When a put reaches 151 entries, one linear scan removes the entry with the oldest time,
        // leaving 150.
        if(CACHE.size()>150) {
            String oldest=null;long oldestTime=Long.MAX_VALUE;
            for(Map.Entry<String,Entry> item:CACHE.entrySet())if(item.getValue().time<oldestTime){oldestTime=item.getValue().time;oldest=item.getKey();}
            if(oldest!=null)CACHE.remove(oldest);
        }
        try {
            File file=cacheFile(key);
            if(file==null)return;
            JSONArray rows=new JSONArray();
            for(EpgProgram program:entry.rows)rows.put(program.json());
            String value=Vault.encrypt(new JSONObject().put("updated",entry.time).put("programmes",rows).toString());
            Files.write(file.toPath(),value.getBytes(StandardCharsets.UTF_8));
            // Trim the on-disk cache to the newest files once it grows too large.
            File[] files=file.getParentFile().listFiles();
            // Example: with 181 files, indices 0 to 30 (the 31 oldest by lastModified) are
            // deleted, leaving 150.
            if(files!=null&&files.length>180) {
                Arrays.sort(files,Comparator.comparingLong(File::lastModified));
                for(int i=0;i<files.length-150;i++)files[i].delete();
            }
        } catch(Exception ignored) {}
    }

    /**
     * A null array gives an empty list; non-object items and rows whose start is not positive or
     * whose end is not after start are skipped.
     */
    private static List<EpgProgram> fromArray(JSONArray values) {
        List<EpgProgram> out=new ArrayList<>();
        if(values==null)return out;
        for(int i=0;i<values.length();i++) {
            JSONObject object=values.optJSONObject(i);
            if(object==null)continue;
            long start=object.optLong("startMs"),end=object.optLong("endMs");
            if(start>0&&end>start)out.add(new EpgProgram(object.optString("channelId"),object.optString("title"),object.optString("description"),start,end));
        }
        out.sort(Comparator.comparingLong(value->value.startMs));
        return out;
    }

    /**
     * Returns a copy whatever the age of the rows, so callers cannot change the cached list; a
     * null channel gives an empty list.
     */
    public static List<EpgProgram> cached(Core.Account account,Core.Item channel) {
        if(channel==null)return Collections.emptyList();
        String key=key(account,channel);Entry entry=CACHE.get(key);if(entry==null)entry=disk(key);
        return entry==null?Collections.emptyList():new ArrayList<>(entry.rows);
    }

    /**
     * Looks only in memory, so a channel that exists only on disk reports 0 until disk or fetch
     * loads it.
     */
    public static long updatedAt(Core.Account account,Core.Item channel) {
        Entry entry=CACHE.get(key(account,channel));return entry==null?0:entry.time;
    }

    /**
     * Also drops the parsed feed for this account's URL, so the next fetch downloads it again.
     */
    public static void invalidate(Core.Account account,Core.Item channel) {
        String key=key(account,channel);CACHE.remove(key);File file=cacheFile(key);if(file!=null)file.delete();
        FEEDS.remove(Core.hash(feedUrl(account)));
    }

    /**
     * Fallback is epgId when it is set and non-empty, otherwise the item id; a stored per-channel
     * override wins when a context exists.
     */
    public static String mapping(Core.Account account,Core.Item channel) {
        String fallback=channel.epgId==null||channel.epgId.isEmpty()?channel.id:channel.epgId;
        return context==null?fallback:context.getSharedPreferences("epg",Context.MODE_PRIVATE).getString("map_"+key(account,channel),fallback);
    }

    /**
     * A null or blank id removes the override and restores the fallback; invalidate makes the next
     * fetch use the new id.
     */
    public static void setMapping(Context owner,Core.Account account,Core.Item channel,String id) {
        init(owner);String next=id==null?"":id.trim();
        SharedPreferences.Editor editor=owner.getSharedPreferences("epg",Context.MODE_PRIVATE).edit();
        if(next.isEmpty())editor.remove("map_"+key(account,channel));else editor.putString("map_"+key(account,channel),next);
        editor.apply();invalidate(account,channel);
    }

    public static void setFeedUrl(Context owner,Core.Account account,String url) throws Exception {
        // Core.url runs on a non-empty value before anything is stored, so if it throws, no
        // setting changes.
        init(owner);String value=url==null?"":url.trim();if(!value.isEmpty())Core.url(value);
        owner.getSharedPreferences("epg",Context.MODE_PRIVATE).edit().putString("feed_"+sourceKey(account),Vault.encrypt(value)).apply();
        // A new feed can change every channel's rows, so all caches, in memory and on disk, are
        // cleared.
        if(account!=null)account.epgUrl=value;CACHE.clear();FEEDS.clear();
        File[] stale=new File(owner.getCacheDir(),"epg").listFiles();if(stale!=null)for(File file:stale)file.delete();
    }

    /**
     * A stored preference wins; account.epgUrl is used when there is no context, nothing is
     * stored, or decryption fails.
     */
    public static String feedUrl(Core.Account account) {
        try {
            if(context!=null) {
                String encrypted=context.getSharedPreferences("epg",Context.MODE_PRIVATE).getString("feed_"+sourceKey(account),"");
                if(!encrypted.isEmpty())return Vault.decrypt(encrypted);
            }
        } catch(Exception ignored) {}
        return account==null||account.epgUrl==null?"":account.epgUrl;
    }

    public static List<EpgProgram> fetch(Core.Account account,Core.Item channel) throws Exception {
        return fetch(account,channel,false);
    }

    public static List<EpgProgram> fetch(Core.Account account,Core.Item channel,boolean force) throws Exception {
        // Only items whose kind is "live" have a guide; anything else returns an empty list
        // without network access.
        if(channel==null||!"live".equals(channel.kind))return Collections.emptyList();
        String key=key(account,channel);Entry cached=CACHE.get(key);if(cached==null)cached=disk(key);
        // A fresh entry is returned even when its rows are empty, because an empty result is also
        // saved with a time.
        if(!force&&cached!=null&&System.currentTimeMillis()-cached.time<DEFAULT_TTL)return new ArrayList<>(cached.rows);
        // The source is recorded before downloading, so background refresh knows about it even if
        // this attempt fails.
        remember(account,channel);
        try {
            List<EpgProgram> programs;
            String feedUrl=feedUrl(account);
            if(!feedUrl.isEmpty()) {
                String feedKey=Core.hash(feedUrl);Feed feed=FEEDS.get(feedKey);
                // force, a missing feed or one at least 15 minutes old triggers a new download and
                // parse.
                if(force||feed==null||System.currentTimeMillis()-feed.time>=DEFAULT_TTL) {
                    feed=new Feed(System.currentTimeMillis(),parseXmlTv(fetchFeed(feedUrl)));
                    // When 3 feeds are cached, all are dropped before the new one goes in, so the
                    // map never holds more than 3.
                    if(FEEDS.size()>=3)FEEDS.clear();FEEDS.put(feedKey,feed);
                }
                // Rows are looked up by the mapped id; a channel absent from the feed gets an
                // empty list.
                programs=new ArrayList<>(feed.channels.getOrDefault(mapping(account,channel),Collections.emptyList()));
            } else if(account!=null&&("xtream".equals(account.mode)||"provider".equals(account.mode))) {
                // Item ids may carry a "prefix:" before the provider's stream id.
                String streamId=channel.id.contains(":")?channel.id.substring(channel.id.indexOf(':')+1):channel.id;
                List<EpgProgram> current=Collections.emptyList();
                // Any error or empty result from the first endpoint falls through to get_short_epg
                // with limit 24, whose errors propagate to the outer catch.
                try {current=EpgProgram.parseXtream(Core.fetch(Core.endpoint(account,"get_simple_data_table","&stream_id="+Core.encode(streamId))),channel.id,account.timezone);} catch(Exception ignored) {current=Collections.emptyList();}
                programs=current.isEmpty()?EpgProgram.parseXtream(Core.fetch(Core.endpoint(account,"get_short_epg","&stream_id="+Core.encode(streamId)+"&limit=24")),channel.id,account.timezone):current;
            } else throw new IOException("أضف رابط XMLTV من مزود الاشتراك لعرض دليل هذا المصدر.");
            // Keep at most 1000 programmes within 14 days either side of now.
            long now=System.currentTimeMillis();List<EpgProgram> filtered=new ArrayList<>();
            // 1209600000 ms is 14 days. A programme that ended 13 days ago is kept; one starting
            // 15 days ahead is dropped. The 1000 cap stops at the first 1000 in list order.
            for(EpgProgram program:programs)if(program.endMs>now-1209600000L&&program.startMs<now+1209600000L){filtered.add(program);if(filtered.size()>=1000)break;}
            // The filtered list is saved even when empty, stamped with the same now used for
            // filtering.
            save(key,new Entry(now,filtered));return new ArrayList<>(filtered);
        } catch(Exception exception) {
            // On any failure, non-empty old rows are returned instead of the exception; with no
            // usable cache the error is rethrown.
            if(cached!=null&&!cached.rows.isEmpty())return new ArrayList<>(cached.rows);
            throw exception;
        }
    }

    /**
     * current is the last row in list order for which current(now) is true; next is the earliest
     * start after now. Either can be null.
     */
    public static EpgProgram[] nowNext(List<EpgProgram> programs,long now) {
        EpgProgram current=null,next=null;
        for(EpgProgram program:programs) {
            if(program.current(now))current=program;
            if(program.startMs>now&&(next==null||program.startMs<next.startMs))next=program;
        }
        return new EpgProgram[]{current,next};
    }

    /**
     * Reads epg_timezone from the "preferences" store, defaulting to the system zone id.
     */
    public static String timezone() {
        return context==null?ZoneId.systemDefault().getId():context.getSharedPreferences("preferences",Context.MODE_PRIVATE).getString("epg_timezone",ZoneId.systemDefault().getId());
    }

    public static String formatTime(long millis) {
        // An invalid stored zone id makes ZoneId.of throw, which yields "--:--".
        try {return DateTimeFormatter.ofPattern("HH:mm",Locale.getDefault()).withZone(ZoneId.of(timezone())).format(Instant.ofEpochMilli(millis));} catch(Exception ignored){return "--:--";}
    }

    public static String formatDate(long millis) {
        try {return DateTimeFormatter.ofPattern("EEE d MMM",Locale.getDefault()).withZone(ZoneId.of(timezone())).format(Instant.ofEpochMilli(millis));} catch(Exception ignored){return "";}
    }

    public static String catchupUrl(Core.Account account,Core.Item channel,EpgProgram program,long now) throws Exception {
        // The programme must have started, ended by now, and started within catchupDays days.
        // Example: with catchupDays 3 and a start 80 hours ago, 288000000 ms exceeds 259200000 ms
        // and it is rejected.
        if(account==null||channel==null||program==null||channel.catchupDays<=0||program.startMs>=now||program.endMs>now||now-program.startMs>channel.catchupDays*86400000L)throw new IOException("هذا البرنامج غير متاح في أرشيف المزود.");
        // Placeholders take seconds, not millis: a 30-minute programme gives {duration}=1800.
        if(!channel.catchupSource.isEmpty())
            return Core.url(channel.catchupSource.replace("{utc}",String.valueOf(program.startMs/1000L)).replace("{utcend}",String.valueOf(program.endMs/1000L)).replace("{duration}",String.valueOf((program.endMs-program.startMs)/1000L))).toString();
        if(!"provider".equals(account.mode)&&!"xtream".equals(account.mode))throw new IOException("المزود لم يحدد رابط أرشيف متوافقًا لهذا المصدر.");
        // Trailing slashes are stripped from the server path so "/timeshift" joins with a single
        // slash.
        URI uri=Core.url(account.server);String base=uri.getScheme()+"://"+uri.getRawAuthority()+uri.getRawPath().replaceAll("/+$","");
        // A null or invalid account timezone falls back to UTC for the timeshift date.
        ZoneId zone;try{zone=ZoneId.of(account.timezone);}catch(Exception e){zone=ZoneId.of("UTC");}
        String date=DateTimeFormatter.ofPattern("yyyy-MM-dd:HH-mm").withZone(zone).format(Instant.ofEpochMilli(program.startMs));
        String streamId=channel.id.contains(":")?channel.id.substring(channel.id.indexOf(':')+1):channel.id;
        // Duration in whole minutes, rounded up.
        long duration=Math.max(1L,(program.endMs-program.startMs+59999L)/60000L);
        return base+"/timeshift/"+Core.encode(account.user)+"/"+Core.encode(account.password)+"/"+duration+"/"+date+"/"+Core.encode(streamId)+".ts";
    }

    /**
     * Redirects are followed by hand, at most 5 hops, so each target, including a relative
     * Location resolved against the current URI, also passes through Core.url; five redirects in a
     * row throw.
     */
    private static byte[] fetchFeed(String url) throws Exception {
        URI current=Core.url(url);
        for(int redirect=0;redirect<5;redirect++) {
            HttpURLConnection connection=(HttpURLConnection) current.toURL().openConnection();
            try {
                connection.setConnectTimeout(15000);connection.setReadTimeout(25000);connection.setInstanceFollowRedirects(false);connection.setRequestProperty("Accept-Encoding","gzip");
                int code=connection.getResponseCode();
                if(code>=300&&code<400) {
                    String location=connection.getHeaderField("Location");
                    if(location==null)throw new IOException("تحويل دليل البرامج غير صالح");
                    current=Core.url(current.resolve(location).toString());continue;
                }
                if(code<200||code>=300)throw new IOException("XMLTV HTTP "+code);
                try(InputStream raw=connection.getInputStream()) {
                    // Capacity 2 lets both probe bytes be pushed back. A short read (fewer than 2
                    // bytes) is pushed back too, but is never treated as gzip.
                    PushbackInputStream pushback=new PushbackInputStream(raw,2);
                    InputStream source=pushback;byte[] probe=new byte[2];int length=pushback.read(probe);
                    if(length>0)pushback.unread(probe,0,length);
                    // Detect gzip by its magic bytes, whatever the server's headers say.
                    if(length==2&&(probe[0]&255)==0x1f&&(probe[1]&255)==0x8b)source=new GZIPInputStream(source);
                    ByteArrayOutputStream out=new ByteArrayOutputStream();byte[] buffer=new byte[16384];int read;
                    while((read=source.read(buffer))>=0) {
                        // The 30 MB limit counts bytes after gzip decoding, because the check
                        // reads from source.
                        if(out.size()+read>30*1024*1024)throw new IOException("دليل XMLTV أكبر من 30 ميغابايت");
                        out.write(buffer,0,read);
                    }
                    return out.toByteArray();
                }
            } finally {connection.disconnect();}
        }
        throw new IOException("تحويلات كثيرة لرابط دليل البرامج");
    }

    public static Map<String,List<EpgProgram>> parseXmlTv(byte[] data) throws Exception {
        // Each feature is set in its own try, so a parser that lacks one still parses with the
        // rest applied.
        SAXParserFactory factory=SAXParserFactory.newInstance();factory.setNamespaceAware(false);
        try{factory.setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING,true);}catch(Exception ignored){}
        for(String feature:new String[]{"http://xml.org/sax/features/external-general-entities","http://xml.org/sax/features/external-parameter-entities","http://apache.org/xml/features/nonvalidating/load-external-dtd"})try{factory.setFeature(feature,false);}catch(Exception ignored){}
        Map<String,List<EpgProgram>> output=new LinkedHashMap<>();
        factory.newSAXParser().parse(new ByteArrayInputStream(data),new DefaultHandler() {
            // Handler state is per parse: the fields of the current programme, a text buffer and a
            // running programme count.
            String channel="",tag="",title="",description="";StringBuilder text=new StringBuilder();long start,end;int count;
            // Every external entity resolves to empty input instead of being loaded.
            @Override public InputSource resolveEntity(String publicId,String systemId){return new InputSource(new StringReader(""));}
            @Override public void startElement(String uri,String local,String name,Attributes attrs) {
                tag=name;text.setLength(0);
                // title and description are reset for each programme so values from the previous
                // one do not carry over; a missing channel attribute leaves channel null, and that
                // programme is skipped at its end tag.
                if(name.equals("programme")) {channel=attrs.getValue("channel");title="";description="";start=xmlTimestamp(attrs.getValue("start"));end=xmlTimestamp(attrs.getValue("stop"));}
            }
            // Text per element is capped at 12000 characters; further characters are dropped.
            @Override public void characters(char[] value,int offset,int length){if(text.length()<12000)text.append(value,offset,Math.min(length,12000-text.length()));}
            @Override public void endElement(String uri,String local,String name) {
                if(name.equals("title"))title=text.toString().trim();
                if(name.equals("desc"))description=text.toString().trim();
                // count rises only for valid programmes, because of short-circuiting; after 50000
                // nothing more is added, and each channel keeps at most 2000 rows although full
                // channels still consume count.
                if(name.equals("programme")&&channel!=null&&start>0&&end>start&&++count<=50000) {
                    List<EpgProgram> rows=output.computeIfAbsent(channel,ignored->new ArrayList<>());
                    if(rows.size()<2000)rows.add(new EpgProgram(channel,title,description,start,end));
                }
                text.setLength(0);
            }
        });
        // Rows are sorted after parsing, because feeds need not list programmes in time order.
        for(List<EpgProgram> rows:output.values())rows.sort(Comparator.comparingLong(value->value.startMs));
        return output;
    }

    public static long xmlTimestamp(String value) {
        if(value==null)return 0;
        try {
            // Whitespace is collapsed first, so a time and offset separated by several spaces
            // still match the first pattern.
            String normalized=value.trim().replaceAll("\\s+", " ");
            if(normalized.matches("[0-9]{14} [+-][0-9]{4}"))
                return OffsetDateTime.parse(normalized,DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z")).toInstant().toEpochMilli();
            // Fourteen digits without an offset are read as UTC.
            if(normalized.matches("[0-9]{14}"))
                return LocalDateTime.parse(normalized,DateTimeFormatter.ofPattern("yyyyMMddHHmmss")).atZone(ZoneId.of("UTC")).toInstant().toEpochMilli();
            // Other formats go to EpgProgram.timestamp with UTC; any failure returns 0, which
            // callers treat as invalid.
            return EpgProgram.timestamp(normalized,"UTC");
        } catch(Exception ignored) {return 0;}
    }

    /**
     * Only a feed already parsed in memory counts, so this is empty until a fetch has loaded the
     * feed; ids are sorted.
     */
    public static List<String> knownChannelIds(Core.Account account) {
        Feed feed=FEEDS.get(Core.hash(feedUrl(account)));if(feed==null)return Collections.emptyList();
        ArrayList<String> ids=new ArrayList<>(feed.channels.keySet());Collections.sort(ids);return ids;
    }

    /**
     * Synchronized so two concurrent fetches do not lose each other's read-modify-write of
     * refresh_sources.
     */
    private static synchronized void remember(Core.Account account,Core.Item channel) {
        if(context==null||account==null)return;
        try {
            SharedPreferences preferences=context.getSharedPreferences("epg",Context.MODE_PRIVATE);JSONArray old;
            try{old=new JSONArray(Vault.decrypt(preferences.getString("refresh_sources","")));}catch(Exception ignored){old=new JSONArray();}
            // Most recent source first, at most 20 entries, no duplicate keys.
            JSONArray next=new JSONArray();String key=key(account,channel);
            // Each record keeps enough fields for refreshKnown to rebuild an Account and a live
            // Item.
            next.put(new JSONObject().put("key",key).put("server",account.server).put("user",account.user).put("password",account.password).put("mode",account.mode).put("timezone",account.timezone).put("feed",feedUrl(account)).put("id",channel.id).put("epgId",channel.epgId).put("name",channel.name));
            for(int i=0;i<old.length()&&next.length()<20;i++){JSONObject item=old.optJSONObject(i);if(item!=null&&!key.equals(item.optString("key")))next.put(item);}
            // schedule returns early when a matching job is already pending, so calling it on
            // every fetch is cheap.
            preferences.edit().putString("refresh_sources",Vault.encrypt(next.toString())).apply();schedule(context);
        } catch(Exception ignored) {}
    }

    public static void schedule(Context owner) {
        init(owner);
        try {
            JobScheduler scheduler=(JobScheduler)owner.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // The interval is clamped to 15–1440 minutes, default 60: 5 becomes 15 and 2000
            // becomes 1440.
            int minutes=Math.max(15,owner.getSharedPreferences("preferences",Context.MODE_PRIVATE).getInt("epg_refresh_minutes",60));minutes=Math.min(1440,minutes);
            // Rescheduling happens only when no pending job has this id and the same interval, so
            // changing the setting replaces the job.
            for(JobInfo job:scheduler.getAllPendingJobs())if(job.getId()==JOB_ID&&job.getIntervalMillis()==minutes*60000L)return;
            scheduler.schedule(new JobInfo.Builder(JOB_ID,new ComponentName(owner,EpgRefreshJob.class)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true).setPeriodic(minutes*60000L).build());
        } catch(Exception ignored){}
    }

    /**
     * stop is checked before each source; each failure is ignored per source, and an unreadable
     * list ends the run silently.
     */
    public static void refreshKnown(Context owner,BooleanSupplier stop) {
        init(owner);
        try {
            JSONArray values=new JSONArray(Vault.decrypt(owner.getSharedPreferences("epg",Context.MODE_PRIVATE).getString("refresh_sources","")));
            for(int i=0;i<values.length()&&!stop.getAsBoolean();i++) {
                JSONObject row=values.optJSONObject(i);
                if(row==null)continue;
                Core.Account account=new Core.Account(row.optString("server"),row.optString("user"),row.optString("password"));
                account.mode=row.optString("mode","provider");account.timezone=row.optString("timezone","UTC");account.epgUrl=row.optString("feed");
                // kind is set to "live" so fetch does not return early, and force skips the
                // freshness check.
                Core.Item channel=new Core.Item(row.optString("id"),row.optString("name"),"","","live","");channel.epgId=row.optString("epgId");
                try {fetch(account,channel,true);}catch(Exception ignored){}
            }
        } catch(Exception ignored){}
    }
}
