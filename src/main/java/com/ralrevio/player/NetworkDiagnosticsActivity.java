/*
 * Diagnostics screen: onCreate builds a vertical list of buttons above a scrolling, selectable
 * result text, then shows the network status, the last saved error and any catalog timing report.
 * The subscription test and the download-speed test run on one background thread and share the
 * working flag, so only one runs at a time and a second press is dropped. Each background result
 * goes back to the UI thread through show. Every error passes through explain and redact, which
 * mask URLs and account credentials before display. onDestroy drops the open connection and stops
 * the worker.
 */
package com.ralrevio.player;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLException;

public final class NetworkDiagnosticsActivity extends Activity {
    private TextView result;
    /**
     * With a single thread, submitted checks run one after another; the working flag keeps a
     * second one from being queued at all.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Written by the worker thread and read by onDestroy on the main thread, so volatile makes the
     * current connection visible to the main thread.
     */
    private volatile HttpURLConnection active;
    /**
     * Set before a task is submitted and cleared only inside the runOnUiThread callback, so it
     * stays true for the whole run, including failures.
     */
    private boolean working;

    private String text(String arabic, String english) { return Lang.extra(arabic, english); }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        Ui.init(this);
        LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(Ui.dp(this,20),Ui.dp(this,16),Ui.dp(this,20),Ui.dp(this,16));
        root.setLayoutDirection(Lang.rtl()?View.LAYOUT_DIRECTION_RTL:View.LAYOUT_DIRECTION_LTR);
        root.setBackground(new Ui.Grid(this));
        root.addView(Ui.button(this,text("رجوع إلى الإعدادات","Back to settings"),this::finish));
        TextView title=Ui.text(this,text("تشخيص الاتصال والتشغيل","Connection and playback checks"),24);
        title.setPadding(0,Ui.dp(this,18),0,Ui.dp(this,14)); root.addView(title);
        root.addView(Ui.button(this,text("حالة شبكة الجهاز","Device network status"),()->show(networkStatus())));
        root.addView(Ui.button(this,text("اختبار اتصال الاشتراك","Test subscription connection"),this::testSource));
        root.addView(Ui.button(this,text("قياس سرعة تنزيل تقريبي","Approximate download speed"),this::testSpeed));
        root.addView(Ui.button(this,text("فتح إعدادات الشبكة","Open network settings"),()->{
            try{startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));}
            catch(Exception ignored){show(text("إعدادات الشبكة غير متاحة على هذا الجهاز.","Network settings are unavailable on this device."));}
        }));
        // A height of 0 with weight 1 makes the scroll view take whatever space the buttons leave.
        ScrollView scroll=new ScrollView(this); result=Ui.text(this,"",16); result.setTextIsSelectable(true); result.setPadding(0,Ui.dp(this,20),0,Ui.dp(this,20)); result.setGravity(Gravity.START); scroll.addView(result); root.addView(scroll,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));
        setContentView(root); Ui.protectActivityContent(this);
        // The empty default means a missing key adds no error section; an empty timing report is
        // skipped the same way.
        SharedPreferences prefs=getSharedPreferences("preferences",MODE_PRIVATE); String lastError=prefs.getString("last_error",""); String timings=CatalogTimings.report(this);
        // The saved error may hold a feed address or credentials, so it is redacted before it is
        // shown.
        show(networkStatus()+(lastError.isEmpty()?"":"\n\n"+text("آخر خطأ محفوظ:\n","Last saved error:\n")+redact(lastError))+(timings.isEmpty()?"":"\n\n"+timings));
    }
    /**
     * Background results can arrive after the screen is closing; the guard drops them rather than
     * updating a finished activity.
     */
    private void show(String value){ if(!isFinishing()&&!isDestroyed()) result.setText(value); }

    /**
     * Any exception, for example a missing connectivity service, becomes the generic "unable to
     * read" message instead of crashing the screen.
     */
    private String networkStatus(){
        try{
            ConnectivityManager manager=(ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
            Network network=manager.getActiveNetwork();
            NetworkCapabilities capabilities=manager.getNetworkCapabilities(network);
            // Null capabilities are reported as having no active network.
            if(capabilities==null)return text("لا يوجد اتصال شبكة نشط. تحقق من Wi-Fi أو كابل الشبكة.","No active network. Check Wi-Fi or Ethernet.");
            // Transports are tested in order, so a network that reports both Ethernet and Wi-Fi is
            // labelled Ethernet.
            String type=capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)?"Ethernet":
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)?"Wi-Fi":
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)?text("بيانات الجوال","Mobile data"):text("شبكة أخرى","Other network");
            return text("الاتصال: ","Connection: ")+type+"\n"+
                    (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)?
                            text("تحقق Android من وصول الشبكة إلى الإنترنت.","Android validated internet access."):
                            text("الشبكة متصلة؛ لم يؤكد Android وصول الإنترنت بعد.","Connected; internet access has not been validated by Android."))+"\n"+
                    (manager.isActiveNetworkMetered()?text("الشبكة محسوبة الاستهلاك.","Metered connection."):text("الشبكة غير محسوبة الاستهلاك.","Unmetered connection."));
        }catch(Exception ignored){return text("تعذر قراءة حالة الشبكة.","Unable to read network status.");}
    }

    private void testSource(){
        Core.Account account=((App)getApplication()).account;
        // The account check comes before the busy check, so this hint still appears while another
        // test is running.
        if(account==null){show(text("أضف اشتراكًا أولًا. يمكنك فحص شبكة الجهاز وقياس التنزيل دون اشتراك.","Add a subscription first. Device network and download checks work without a subscription."));return;}
        if(working)return;working=true;show(text("جارٍ اختبار المصدر الحالي دون تشغيل بث…","Testing the current source without starting a stream…"));
        io.execute(()->{
            String report;long started=SystemClock.elapsedRealtime();
            try{
                String outcome;
                // Playlist modes count the parsed entries; every other mode calls authenticate,
                // and any failure jumps to explain.
                if("m3u".equals(account.mode)||"m3u-file".equals(account.mode))outcome=text("تمت قراءة قائمة الاشتراك: ","Subscription playlist loaded: ")+Core.m3u(account,this).size()+text(" عنصرًا."," items.");
                else{Core.authenticate(account);outcome=text("المصدر قبل بيانات الاشتراك وأعاد حالة نشطة.","The provider accepted the subscription and returned an active status.");}
                // elapsedRealtime is monotonic, so the response time covers the whole load or
                // login and is not skewed by wall-clock changes.
                report=outcome+"\n"+text("زمن الاستجابة: ","Response time: ")+(SystemClock.elapsedRealtime()-started)+" ms\n\n"+text("نجاح الاتصال لا يضمن عمل كل قناة؛ جودة البث والكوديك وعدد الجلسات تعتمد على المزود والجهاز.","A successful connection does not guarantee every channel. Streams, codecs and connection limits depend on the provider and device.");
            }catch(Exception error){report=explain(error);}
            // Both success and failure set report, so working is always cleared and the screen
            // unlocks either way.
            final String finalReport=report;runOnUiThread(()->{working=false;show(finalReport);});
        });
    }

    private void testSpeed(){
        if(working)return;working=true;show(text("جارٍ تنزيل عينة عامة بحجم أقل من نصف ميغابايت…","Downloading a public sample smaller than half a megabyte…"));
        io.execute(()->{
            HttpURLConnection connection=null;String report;
            try{
                // Publishing the connection lets onDestroy disconnect it and unblock a read that
                // is stuck waiting.
                connection=(HttpURLConnection)new URL("https://www.player-downloads.example/player-3.5.0.apk").openConnection();active=connection;
                // Redirects are not followed, so a 3xx response fails the 200 check below instead
                // of timing some other server.
                connection.setConnectTimeout(10_000);connection.setReadTimeout(15_000);connection.setInstanceFollowRedirects(false);
                // Identity encoding keeps the counted bytes equal to the bytes actually
                // transferred, not a compressed stream.
                connection.setRequestProperty("Cache-Control","no-cache");connection.setRequestProperty("Accept-Encoding","identity");
                // The timer starts before getResponseCode, so connect and header time are included
                // in the measurement.
                long started=SystemClock.elapsedRealtime();int code=connection.getResponseCode();if(code!=200)throw new IOException("HTTP "+code);
                byte[] buffer=new byte[16*1024];int total=0;
                // Reading stops at end of stream or once total reaches 1 MiB; the last read can
                // overshoot by up to one 16 KiB buffer.
                try(InputStream input=connection.getInputStream()){do{int count=input.read(buffer);if(count==-1)break;total+=count;}while(total<1024*1024);}
                // Mbps is bits divided by milliseconds divided by 1000, and Locale.US forces a dot
                // decimal. For example, 524288 bytes in 2000 ms gives 4194304 bits, 2097.152 per
                // ms, so 2.10 Mbps, "512 KB · 2.00 s". The Math.max floor of 1 ms prevents
                // division by zero.
                double millis=Math.max(1L,SystemClock.elapsedRealtime()-started);report=String.format(Locale.US,"%.2f Mbps\n%d KB · %.2f s",total*8.0/millis/1000.0,total/1024,millis/1000.0)+"\n\n"+text("هذه عينة تقريبية من خادم التطبيق وتشمل زمن الاتصال، وليست قياسًا لسرعة مزود القنوات أو سعة خطك الكاملة. جرّب شبكة أخرى وقارن زمن التحميل وعدد مرات التقطيع.","This approximate sample from the app server includes connection time. It does not measure channel-provider speed or your line's full capacity. Compare another network and playback buffering.");
            }catch(Exception error){report=explain(error);}finally{if(connection!=null)connection.disconnect();active=null;}
            final String finalReport=report;runOnUiThread(()->{working=false;show(finalReport);});
        });
    }

    /**
     * Exception types are checked before message text. A timeout whose message contains "401"
     * still gets timeout guidance. A bare "HTTP 401" thrown by the speed test reads as access
     * denied. String.valueOf turns a null message into "null".
     */
    private String explain(Exception error){
        String raw=redact(String.valueOf(error.getMessage()));
        String guidance=error instanceof UnknownHostException?text("تعذر العثور على عنوان المصدر. تحقق من الرابط وDNS والشبكة.","The source host could not be resolved. Check the address, DNS and network."):
                error instanceof SocketTimeoutException?text("المصدر لم يستجب في الوقت المحدد. جرّب قناة أخرى أو شبكة مختلفة.","The source timed out. Try another channel or network."):
                error instanceof SSLException?text("تعذر التحقق من الاتصال الآمن. تحقق من تاريخ الجهاز وشهادة المصدر.","TLS verification failed. Check device time and the source certificate."):
                raw.contains("401")||raw.contains("403")?text("المصدر رفض الوصول. تحقق من بيانات الاشتراك أو تسجيل MAC أو حد الجلسات لدى المزود.","The source denied access. Check credentials, MAC registration and provider connection limits."):
                raw.contains("429")?text("طلبات كثيرة إلى المصدر. انتظر قبل إعادة المحاولة.","The source rate-limited requests. Wait before retrying."):
                text("تحقق من الشبكة وصلاحية الاشتراك ثم جرّب المصدر على جهاز آخر. إذا كانت بعض القنوات فقط تتعطل فالمشكلة قد تكون في البث أو الكوديك.","Check the network and subscription, then try the source on another device. If only some channels fail, the stream or codec may be responsible.");
        // The class name and the redacted message are appended so the raw cause can still be
        // copied from the selectable text.
        return guidance+"\n\n"+error.getClass().getSimpleName()+": "+raw;
    }

    /**
     * URLs are masked first. The password is replaced before the user name: with user "tv" and
     * password "tv123", this order yields [PASSWORD], while the reverse would leave "[USER]123".
     * Empty or null credentials are skipped, because replacing an empty string would insert the
     * tag between every character.
     */
    private String redact(String message){
        // Matches http or https in any case, up to the next whitespace.
        String safe=message.replaceAll("(?i)https?://[^\\s]+","[URL]");
        Core.Account account=((App)getApplication()).account;
        if(account!=null){
            if(account.password!=null&&!account.password.isEmpty())safe=safe.replace(account.password,"[PASSWORD]");
            if(account.user!=null&&!account.user.isEmpty())safe=safe.replace(account.user,"[USER]");
        }
        // Truncation happens after masking, so a cut cannot split a credential before it is
        // replaced.
        return safe.length()>1000?safe.substring(0,1000):safe;
    }
    /**
     * Disconnecting the published connection breaks a blocking read, and shutdownNow interrupts
     * the worker. Any result still posted afterwards is discarded by the guard in show.
     */
    @Override protected void onDestroy(){HttpURLConnection current=active;if(current!=null)current.disconnect();io.shutdownNow();super.onDestroy();}
}
