/*
 * Plays one selected item in a full-screen Media3 player with custom overlay controls; the item is
 * a live channel, an on-demand video, an episode or a completed offline download. onCreate
 * resolves the item and its start position on a background worker, then builds the controls on the
 * main thread. startPlaybackIfReady runs once both that step and onStart have happened, creating
 * the engine and resolving the stream. Playback failures go through playbackError, which tries
 * generated or alternate URLs, bounded retries and an account check in turn. Live items add a
 * channel overlay fed by a worker-built ChannelSnapshot and a per-channel guide cache, and stale
 * background results are dropped by generation counters.
 */
package com.ralrevio.player;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Rational;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.SubtitleView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.IntConsumer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most fields below are read and written only on the main thread. Work done on the executors
 * returns through runOnUiThread or handler posts. Before touching state, each callback re-checks a
 * generation counter, the current item or the active profile.
 */
public class PlayerActivity extends Activity {
    public static final String EXTRA_RECEIVER_OPEN = "receiver_open";
    private App app; private ExoPlayer player, previewPlayer; private PlayerView video, previewVideo; private ImageView previewImage; private TextView previewInfo, status, channelTitle, programme, time; private SeekBar seek; private WatchParty watchParty;
    /**
     * stopped starts true and is cleared only in onStart, so nothing plays until the activity is
     * started. videoWidth and videoHeight default to 16 by 9, and that ratio drives
     * picture-in-picture and the original-size aspect mode until the player reports a real size.
     * Each *Generation counter is incremented to invalidate callbacks already queued for an older
     * request. The snapshot* fields record what the current channel snapshot was built from; the
     * building* fields record the build in flight.
     */
    private LinearLayout top, bottom; private Button play, speedButton, record; private EditText channelSearch; private ProgressBar programmeProgress; private boolean controls=true,loading=true,dragging,resume=true,playbackReady,uiReady,stopped=true,leaving,favoritesOnly,testing,liveAuthChecked,buildingChannels,cachedSelectionFavorites; private int retryCount=0,alternateIndex=0,videoWidth=16,videoHeight=9,loadGeneration=0,filterGeneration=0,guideGeneration=0,snapshotSize=-1,channelRevision=0,snapshotRevision=-1,channelGeneration=0,buildingSize=-1,buildingRevision=-1;
    /**
     * An empty channelGroup means no group filter, because installChannelGroups falls back to it
     * when a group key is unknown. digits buffers remote number keys until numberAction fires. The
     * cachedSelection* fields memoise the last filtered channel selection together with the inputs
     * that produced it.
     */
    private FrameLayout channelOverlay, root; private ListView channelList, channelGroups; private LinearLayout receiverPanel; private String channelGroup="", channelQuery="", digits="", snapshotProfile="", buildingProfile = "", playbackScope="", playbackProfile="", liveAuthMessage = "",offlineId="",cachedSelectionGroup="",cachedSelectionCurrent="",cachedSelectionQuery="",programmeItemId="",programmeText=""; private Future<?> resolveTask, snapshotTask, filterTask; private List<String> channelCategoryKeys=Collections.emptyList(); private Runnable pendingChannelAction; private DataSource.Factory offlineDataSource; private MediaItem offlineMediaItem; private Core.Account playbackAccount; private ChannelSnapshot cachedSelectionSnapshot; private ChannelSelection cachedSelection; private EpgProgram currentProgramme;
    /**
     * playbackWorker is single-threaded, so item resolution, portal stream lookups,
     * resume-position lookups and offline access rechecks run strictly in submission order.
     * historyWorker is also single-threaded so history writes are applied in order. onDestroy
     * calls shutdown rather than shutdownNow on it, so writes already queued still run.
     * guideWorker has two threads and also runs the stream connection test.
     */
    private final Handler handler=new Handler(Looper.getMainLooper()); private final ExecutorService playbackWorker = Executors.newSingleThreadExecutor(); private final ExecutorService liveAuthWorker = Executors.newSingleThreadExecutor(runnable -> { Thread thread = new Thread(runnable, "live-account-check"); thread.setDaemon(true); return thread; }); private final ExecutorService catalogueWorker = Executors.newSingleThreadExecutor(); private final ExecutorService historyWorker = Executors.newSingleThreadExecutor(); private final ExecutorService guideWorker = Executors.newFixedThreadPool(2);
    /**
     * position is in milliseconds and is the seek target used by startResolved. nextGuideRefresh
     * and lastRecentWrite are SystemClock.elapsedRealtime values, so wall-clock changes do not
     * disturb the once-a-minute guide refresh or the ten-second history throttle.
     */
    private List<Core.Item> channelRows=Collections.emptyList(), playbackPlaylist=Collections.emptyList(), snapshotSource, buildingSource; private Core.Item item, highlighted, selectionAtOpen; private ChannelSnapshot channels; private String url; private long position,nextGuideRefresh,programmeBoundary,lastRecentWrite;
    /**
     * Maps an episode id to the episode that follows it in the opening playlist. It is filled only
     * for non-offline episodes and is read when playback ends to pick the automatic next item.
     */
    private Map<String,Core.Item> nextEpisodes=Collections.emptyMap();
    /**
     * Holds every URL already tried for the current item. It is cleared by resolveAndStart and
     * tune, so the generated-format and alternate-stream fallbacks never loop back to a URL that
     * has already failed.
     */
    private final Set<String> attemptedStreamUrls = new HashSet<>();
    /**
     * Posted with a 60 ms delay from preference changes, after removing any earlier post. A burst
     * of channel preference edits therefore triggers one snapshot rebuild rather than one per key.
     */
    private final Runnable refreshChannels=this::requestChannelSnapshot;
    /**
     * Kept as a field so that the same listener instance registered in onCreate can be
     * unregistered in onDestroy.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener=this::onPreferenceChanged;
    private SharedPreferences prefs;
    /**
     * Keyed by channel id. guideFetched stores the elapsedRealtime when the last network fetch
     * finished for that id, and guideLoading holds ids whose fetch is still running, so
     * requestGuide never starts two fetches for one channel.
     */
    private final Map<String,List<EpgProgram>> guideCache=new HashMap<>();
    private final Map<String,Long> guideFetched=new HashMap<>();
    private final Set<String> guideLoading = new HashSet<>();

    /**
     * Remembers the pending sleep-timer runnable so that choosing a new duration or cancelling can
     * remove it from the handler first.
     */
    private Runnable sleepAction;
    private final Runnable hide=()->showControls(false);

    /**
     * Clears the digit buffer before parsing, so a key pressed while the channel changes starts a
     * new number. A value that does not parse is ignored silently. The buffer never holds more
     * than five digits, so parseInt cannot overflow.
     */
    private final Runnable numberAction=()->{String value=digits;digits="";try{goToNumber(Integer.parseInt(value));}catch(Exception exception){}};
    /**
     * Posted 400 ms after a row is highlighted, so scrolling quickly through the list does not
     * start a preview player for every row passed.
     */
    private final Runnable previewAction=()->loadPreview(highlighted);
    private final Runnable channelSearchAction=()->fillChannels();

    /**
     * Runs once a second while started. It stops rescheduling itself once the activity is stopped,
     * finishing or has no UI, and releasePlayback also removes it. An unknown duration gives a
     * disabled bar with max 1 and "00:00 / 00:00"; positions are clamped to the int range of
     * SeekBar. For non-live playback, the resume point is saved at most every 10 s. The recording
     * label is rewritten only when its text differs. Live items refresh programme text every tick
     * and request fresh guide data every 60 s.
     */
    private final Runnable tick=new Runnable(){public void run(){if(isFinishing()||isDestroyed()||stopped||!uiReady)return;if(player!=null&&!dragging){final long duration=duration(),current=Math.max(0,player.getCurrentPosition());seek.setEnabled(duration>0&&!live());seek.setMax((int)Math.min(Integer.MAX_VALUE,Math.max(1,duration)));seek.setProgress((int)Math.min(Integer.MAX_VALUE,current));time.setText(clock(current)+" / "+clock(duration));play.setText(player.isPlaying()?localize("إيقاف مؤقت","Pause"):translate("play"));if(!live()&&current>0&&SystemClock.elapsedRealtime()-lastRecentWrite>=10_000L){saveRecent();lastRecentWrite=SystemClock.elapsedRealtime();}}if(record!=null){final String label=PlaybackCapture.recordingLabel(PlayerActivity.this);if(!label.contentEquals(record.getText()))record.setText(label);}if(live()){updateProgramme();long now=SystemClock.elapsedRealtime();if(now>=nextGuideRefresh){nextGuideRefresh=now+60_000L;requestGuide(item);}}handler.postDelayed(this,1000);}};

    private int dp(float v){return Ui.dp(this,v);}
    private String translate(String key){return Lang.get(key);}
    private String localize(String arabic,String english){return Lang.extra(arabic,english);}
    private boolean live(){return item!=null&&"live".equals(item.kind);}
    private boolean offline(){return !offlineId.isEmpty();}
    /**
     * Returns 0 both when there is no player and when the duration is C.TIME_UNSET. Callers treat
     * 0 as unknown, for example by disabling the seek bar or dropping the upper clamp in seekBy.
     */
    private long duration(){return player!=null&&player.getDuration()!=C.TIME_UNSET?Math.max(0,player.getDuration()):0;}
    /**
     * The speed is stored per profile under a key built from the first 16 characters of the
     * profile hash.
     */
    private String speedKey(){return "vod_playback_speed_"+Core.hash(playbackProfile).substring(0,16);}
    /**
     * Live playback is pinned to 1x. A ClassCastException means the key holds a non-float value;
     * the bad entry is removed and the normal speed returned, so the next read succeeds.
     */
    private float chosenSpeed(){if(live())return 1f;try{return PlaybackSpeed.sanitize(prefs.getFloat(speedKey(),1f));}catch(ClassCastException invalid){prefs.edit().remove(speedKey()).apply();return 1f;}}
    /**
     * The current speed is matched against the offered values with exact float equality; when none
     * matches, the first entry is preselected. Auto-hide is cancelled while the dialog is open and
     * rescheduled after a choice. The chosen speed is saved first and then applied to the running
     * player.
     */
    private void choosePlaybackSpeed(){if(live()){status.setText(localize("البث المباشر يعمل بالسرعة الأصلية","Live playback uses its original speed"));return;}float[] values=PlaybackSpeed.values();String[] labels=new String[values.length];float chosen=chosenSpeed();int checked=0;for(int i=0;i<values.length;i++){labels[i]=PlaybackSpeed.label(values[i]);if(values[i]==chosen)checked=i;}handler.removeCallbacks(hide);new Ui.DialogBuilder(this).setTitle(localize("سرعة التشغيل","Playback speed")+" • "+PlaybackSpeed.label(chosen)).setSingleChoiceItems(labels,checked,(dialog,which)->{float selected=values[which];prefs.edit().putFloat(speedKey(),selected).apply();PlaybackSpeed.apply(player,selected,false);updateSpeedButton();if(status!=null)status.setText(localize("سرعة التشغيل: ","Playback speed: ")+PlaybackSpeed.label(selected));dialog.dismiss();scheduleHide();}).setNegativeButton(translate("cancel"),null).show();}
    private void updateSpeedButton(){if(speedButton!=null){speedButton.setText(PlaybackSpeed.label(chosenSpeed()));speedButton.setContentDescription(localize("سرعة التشغيل: ","Playback speed: ")+PlaybackSpeed.label(chosenSpeed()));}}
    /**
     * Returns null whenever there is nothing shareable: no player or item, offline playback, no
     * resolved URL, or the activity leaving. A live offset of C.TIME_UNSET is sent as -1, and
     * missing formats give null MIME types.
     */
    private WatchParty.Snapshot watchSnapshot(){if(player==null||item==null||offline()||url==null||leaving)return null;long offset=player.getCurrentLiveOffset();Format videoFormat=player.getVideoFormat(),audioFormat=player.getAudioFormat();return new WatchParty.Snapshot(url,item.kind,item.name,Math.max(0,player.getCurrentPosition()),duration(),player.isPlaying(),player.getPlaybackParameters().speed,offset==C.TIME_UNSET?-1:offset,videoFormat==null?null:videoFormat.sampleMimeType,audioFormat==null?null:audioFormat.sampleMimeType);}
    private void watchWithFriend(){if(watchParty!=null)watchParty.show();}
    /**
     * Called when a shared session expires. In picture-in-picture it does nothing; otherwise it
     * stops recording and releases playback the same way onStop does.
     */
    private void watchShareExpired(){if(!isInPictureInPictureMode()&&!isFinishing()&&!isDestroyed()){stopped=true;PlaybackCapture.stopRecording(this);releasePlayback();}}

    /**
     * Per-profile and per-scope key holding the previous live channel id, built from the first 24
     * characters of a hash of profile and scope joined by a bar.
     */
    private String lastKey(){return "last_channel_"+Core.hash(prefs.getString("active_profile","Default")+'|'+playbackScope).substring(0,24);}
    /**
     * For offline playback, the scope becomes the one stored with the download and playbackAccount
     * is set to null. Account-dependent paths such as portal resolution, guide requests and live
     * account checks then never run for downloads. The preference listener is registered before
     * any playback starts, so a profile switch during loading still finishes the activity.
     */
    @Override public void onCreate(Bundle saved){super.onCreate(saved);Ui.init(this);app=(App)getApplication();prefs=getSharedPreferences("preferences",MODE_PRIVATE);watchParty=new WatchParty(this,this::watchSnapshot,message->{if(!isFinishing()&&!isDestroyed()&&status!=null)status.setText(message);},this::watchShareExpired);playbackScope=app.scope==null?"":app.scope;playbackAccount=app.account;offlineId=getIntent().getStringExtra("offline_download_id");if(offlineId==null)offlineId="";if(offline()){String originalScope=getIntent().getStringExtra("offline_original_scope");if(originalScope!=null)playbackScope=originalScope;playbackAccount=null;}prefs.registerOnSharedPreferenceChangeListener(preferenceListener);getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // This loading label is the only view until the background resolution succeeds.
        // buildControls then replaces it after root.removeAllViews.
        root=new FrameLayout(this);root.setBackgroundColor(Color.BLACK);root.setClipChildren(true);setContentView(root);TextView loadingLabel=Ui.text(this,translate("loading"),16);loadingLabel.setGravity(Gravity.CENTER);root.addView(loadingLabel,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
        // downloadId holds the offline download id and is passed to the OfflineDownloads lookups.
        // It is empty for streamed items.
        final Core.Item playing=app.playing;selectionAtOpen=playing;final List<Core.Item> playlist=app.playlist;playbackPlaylist=playlist;final String startProfile=playbackProfile=prefs.getString("active_profile","Default");final String downloadId=offlineId;final boolean trackHistory=!prefs.getBoolean("privacy_mode",false);if(!offline()&&playing==null){finish();return;}
        // The start position is taken from the intent's resume_position_ms, then position_ms, then
        // either the saved state or the recent history. History is used only when history tracking
        // is on and the profile is unchanged. For example, with no extras and a history entry at
        // 90000, playback starts at 90 s. If the profile changed while this ran, the activity
        // finishes rather than play into the wrong profile. Any exception, including a missing
        // item, shows a dialog whose close or cancel finishes the activity.
        playbackWorker.execute(()->{String scope=playbackScope;Core.Item selected=playing;MediaItem mediaItem=null;DataSource.Factory offlineFactory=null;Map<String,Core.Item> nextItems=Collections.emptyMap();try{if(offline()){selected=OfflineDownloads.completedItem(getApplicationContext(),downloadId);mediaItem=OfflineDownloads.completedMediaItem(getApplicationContext(),downloadId);offlineFactory=OfflineDownloads.playbackDataSource(getApplicationContext(),downloadId);scope=playbackScope;}if(selected==null)throw new IOException("Missing playback item");long startPosition=0;if(saved!=null)startPosition=saved.getLong("position",0L);else if(trackHistory&&startProfile.equals(prefs.getString("active_profile","Default")))startPosition=recentPosition(selected,scope,startProfile);long startAt=getIntent().getLongExtra("resume_position_ms",getIntent().getLongExtra("position_ms",startPosition));if(!offline()&&"episode".equals(selected.kind))nextItems=episodeSuccessors(playlist);final Core.Item ready=selected;final String readyScope=scope;final MediaItem offlineItem=mediaItem;final DataSource.Factory offlineSource=offlineFactory;final Map<String,Core.Item> readyNext=nextItems;runOnUiThread(()->{if(isFinishing()||isDestroyed())return;if(!startProfile.equals(prefs.getString("active_profile","Default"))){finish();return;}item=ready;url=saved==null?item.url:saved.getString("url",item.url);playbackScope=readyScope;offlineMediaItem=offlineItem;offlineDataSource=offlineSource;nextEpisodes=readyNext;position=Math.max(0,startAt);resume=saved==null||saved.getBoolean("play",true);playbackReady=true;root.removeAllViews();buildControls();startPlaybackIfReady();});}catch(Exception failed){runOnUiThread(()->{if(isFinishing()||isDestroyed())return;new Ui.DialogBuilder(this).setTitle(localize("تعذر فتح الفيديو","Unable to open video")).setMessage(offline()?localize("التحميل غير مكتمل أو حُذفت ملفاته. افتح التحميلات ثم أعد تحميله.","The download is incomplete or its files were removed. Open downloads and download it again."):localize("تعذر استعادة بيانات التشغيل. افتح الفيديو من القائمة مجددًا.","Playback could not be restored. Open the video from its list again.")).setPositiveButton(translate("close"),(dialog,which)->finish()).setOnCancelListener(dialog->finish()).show();});}});}

    /**
     * Requires item to be set. It is called once, from the onCreate UI callback, and its layout
     * branches on live() and offline() for that first item.
     */
    private void buildControls(){
        video=new PlayerView(this);
        video.setUseController(false);
        // Keeping the last frame on reset leaves the old picture on screen while the player is
        // stopped and a new channel loads.
        video.setKeepContentOnPlayerReset(true);
        video.setFocusable(true);
        if(live())video.setFocusableInTouchMode(true);
        // The listener consumes every touch and acts only on ACTION_UP. A tap closes the channel
        // overlay when it is open and otherwise toggles the control bars. performClick is called
        // so accessibility services see a click.
        video.setOnTouchListener((view,event)->{if(event.getAction()==MotionEvent.ACTION_UP){view.performClick();if(channelOverlay!=null)closeChannels();else showControls(!controls);}return true;});
        video.setOnClickListener(view->{});
        root.addView(video,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));

        top=new LinearLayout(this);top.setGravity(Gravity.CENTER_VERTICAL);top.setBackgroundColor(0xC805080E);top.setPadding(dp(12),dp(8),dp(12),dp(8));
        Button back=add(top,"",this::finish); Ui.centerBackIcon(back);back.setContentDescription(translate("back"));back.setLayoutParams(new LinearLayout.LayoutParams(dp(44),dp(44)));back.setMinWidth(0);back.setPadding(0,0,0,0);
        channelTitle=Ui.text(this,item.name,16);channelTitle.setMaxLines(2);channelTitle.setPadding(dp(12),0,dp(12),0);top.addView(channelTitle,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));
        if(live()){Button channelsButton=add(top,"OK / "+localize("القنوات","Channels"),this::showChannels);channelsButton.setId(R.id.player_channels);channelsButton.setContentDescription(localize("OK، فتح قائمة القنوات","OK, open channel list"));channelsButton.setTextSize(12);channelsButton.setMinWidth(0);channelsButton.setPadding(dp(6),0,dp(6),0);channelsButton.setLayoutParams(new LinearLayout.LayoutParams(dp(100),dp(44)));}
        if(!live()){speedButton=add(top,"1x",this::choosePlaybackSpeed);speedButton.setId(R.id.player_speed);speedButton.setMinWidth(0);speedButton.setPadding(dp(2),0,dp(2),0);speedButton.setLayoutParams(new LinearLayout.LayoutParams(dp(56),dp(44)));updateSpeedButton();}
        if(!offline()){Button watchWithFriend=add(top,localize("شاهد معي","Watch together"),this::watchWithFriend);watchWithFriend.setId(R.id.player_watch_friend);watchWithFriend.setContentDescription(localize("مشاهدة مع صديق","Watch with a friend"));watchWithFriend.setTooltipText(localize("إنشاء رابط لمشاهدة المحتوى مع صديق بالتزامن","Create a link to watch this content in sync with a friend"));watchWithFriend.setTextSize(10);watchWithFriend.setMaxLines(2);watchWithFriend.setMinWidth(0);watchWithFriend.setPadding(dp(2),0,dp(2),0);LinearLayout.LayoutParams watchParams=new LinearLayout.LayoutParams(dp(68),dp(44));watchParams.setMargins(dp(4),0,0,0);watchWithFriend.setLayoutParams(watchParams);}
        root.addView(top,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.TOP));

        bottom=new LinearLayout(this);bottom.setOrientation(LinearLayout.VERTICAL);bottom.setBackgroundColor(0xE605080E);bottom.setPadding(dp(12),dp(8),dp(12),dp(8));
        status=Ui.text(this,translate("loading"),12);status.setTextColor(Ui.accent);bottom.addView(status);
        programme=Ui.text(this,"",13);programme.setMaxLines(3);bottom.addView(programme);
        // The maximum of 1000 makes this bar per-mille; updateProgramme writes the elapsed share
        // of the current programme on that scale.
        programmeProgress=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal);programmeProgress.setMax(1000);bottom.addView(programmeProgress,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(4)));
        LinearLayout timeline=new LinearLayout(this);timeline.setGravity(Gravity.CENTER_VERTICAL);time=Ui.text(this,"",11);timeline.addView(time,new LinearLayout.LayoutParams(dp(120),dp(32)));seek=new SeekBar(this);timeline.addView(seek,new LinearLayout.LayoutParams(0,dp(32),1));bottom.addView(timeline);
        timeline.setVisibility(live()?View.GONE:View.VISIBLE);programme.setVisibility(live()?View.VISIBLE:View.GONE);programmeProgress.setVisibility(live()?View.VISIBLE:View.GONE);
        // While the thumb is dragged, the dragging flag stops tick from overwriting the bar and
        // auto-hide is cancelled. The seek happens only on release, to the progress in
        // milliseconds.
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){public void onProgressChanged(SeekBar bar,int value,boolean user){if(user)time.setText(clock(value)+" / "+clock(duration()));}public void onStartTrackingTouch(SeekBar bar){dragging=true;handler.removeCallbacks(hide);}public void onStopTrackingTouch(SeekBar bar){if(player!=null)player.seekTo(bar.getProgress());dragging=false;scheduleHide();}});

        LinearLayout controlsRow=new LinearLayout(this);controlsRow.setGravity(Gravity.CENTER_VERTICAL);
        // Live-only buttons. The record button is stored so tick and toggleRecording can refresh
        // its label.
        if(live()){Ui.leadingSettingsIcon(add(controlsRow,localize("السابقة","Previous"),()->changeChannel(-1)),"previous_channel");Ui.leadingSettingsIcon(add(controlsRow,localize("التالية","Next"),()->changeChannel(1)),"next_channel");add(controlsRow,localize("آخر قناة","Last channel"),this::lastChannel);add(controlsRow,localize("رقم القناة","Channel number"),this::channelNumber);add(controlsRow,localize("دليل البرامج","Program guide"),()->EpgActivity.open(this,item));add(controlsRow,localize("لقطة شاشة","Screenshot"),()->PlaybackCapture.screenshot(this));record=add(controlsRow,PlaybackCapture.recordingLabel(this),this::toggleRecording);}
        play=add(controlsRow,translate("play"),this::togglePlay);
        // Minus and plus seek by the configured step. Download is offered only for streamed items,
        // since an offline item is already a download.
        if(!live()){add(controlsRow,"−",()->seekBy(-seekStep()));add(controlsRow,"+",()->seekBy(seekStep()));if(!offline())add(controlsRow,localize("تحميل للمشاهدة دون إنترنت","Download for offline viewing"),()->OfflineDownloads.enqueue(this,item));add(controlsRow,localize("التحميلات","Downloads"),()->OfflineDownloads.open(this));}
        // Retry resets the retry budget and resumes. restart(false) keeps the existing engine and
        // only resolves and starts the stream again.
        add(controlsRow,localize("خيارات المشغّل","Player options"),this::options);if(!offline())add(controlsRow,localize("مشغّل خارجي","External player"),this::externalPlayer);add(controlsRow,"PiP",this::enterPip);add(controlsRow,localize("مؤقت النوم","Sleep timer"),this::sleepTimer);add(controlsRow,translate("retry"),()->{retryCount=0;resume=true;restart(false);});
        HorizontalScrollView scroll=new HorizontalScrollView(this);scroll.setHorizontalScrollBarEnabled(false);scroll.addView(controlsRow);bottom.addView(scroll);root.addView(bottom,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.BOTTOM));
        // On R and later, the insets combine system bars and display cutout. On P and Q, each side
        // takes the larger of the window inset and the cutout safe inset; older versions use
        // window insets only. The top bar takes only the top inset and the bottom bar only the
        // bottom one. The channel panel uses the larger of the bottom inset and the keyboard
        // height, so the search field stays above the keyboard on R and later.
        root.setOnApplyWindowInsetsListener((view,insets)->{int left=insets.getSystemWindowInsetLeft(),t=insets.getSystemWindowInsetTop(),right=insets.getSystemWindowInsetRight(),b=insets.getSystemWindowInsetBottom();if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){Insets safe=insets.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout());left=safe.left;t=safe.top;right=safe.right;b=safe.bottom;}else if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P&&insets.getDisplayCutout()!=null){DisplayCutout cutout=insets.getDisplayCutout();left=Math.max(left,cutout.getSafeInsetLeft());t=Math.max(t,cutout.getSafeInsetTop());right=Math.max(right,cutout.getSafeInsetRight());b=Math.max(b,cutout.getSafeInsetBottom());}top.setPadding(dp(12)+left,dp(8)+t,dp(12)+right,dp(8));bottom.setPadding(dp(12)+left,dp(8),dp(12)+right,dp(8)+b);if(receiverPanel!=null){int ime=Build.VERSION.SDK_INT>=Build.VERSION_CODES.R?insets.getInsets(WindowInsets.Type.ime()).bottom:0;receiverPanel.setPadding(left+dp(6),t+dp(8),dp(6),Math.max(b,ime)+dp(8));}return insets;});
        // uiReady is set only after every view exists, because showControls, tick and the key
        // handlers dereference those views once it is true.
        uiReady=true;Ui.fontTree(root);immersive();if(live())video.requestFocus();else play.requestFocus();root.post(()->Glitch.screen(this));}

    /**
     * Every button is 44 dp high. Focusing any of them reschedules auto-hide, so moving through
     * the bar with a D-pad keeps it visible.
     */
    private Button add(LinearLayout row,String label,Runnable action){Button button=Ui.button(this,label,action);LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,dp(44));params.setMargins(dp(3),dp(3),dp(3),dp(3));row.addView(button,params);button.setOnFocusChangeListener((view,focused)->{if(focused)scheduleHide();});return button;}

    /**
     * A linear scan of the profile's history, run on a worker thread. An entry matches only when
     * both item id and scope are equal; with no match playback starts at 0.
     */
    private long recentPosition(Core.Item selected,String scope,String profile){
        for(RecentStore.Entry entry:RecentStore.listForProfile(getApplicationContext(),profile))if(entry.item.id.equals(selected.id)&&entry.scope.equals(scope))return entry.positionMs;
        return 0;
    }

    /**
     * The item's fields are copied into a new Core.Item before the write is queued. The position
     * and duration are captured on the main thread and clamped into int range. remember is false
     * when the profile changed or privacy mode is on, and that flag is passed along with the
     * record call.
     */
    private void saveRecent(){if(player==null||live()||historyWorker.isShutdown())return;final Core.Item recentItem=new Core.Item(item.id,item.name,item.group,item.url,item.kind,item.logo);final String scope=playbackScope,profile=playbackProfile;final boolean remember=profile.equals(prefs.getString("active_profile","Default"))&&!prefs.getBoolean("privacy_mode",false);final int position=(int)Math.min(Integer.MAX_VALUE,Math.max(0,player.getCurrentPosition())),duration=(int)Math.min(Integer.MAX_VALUE,duration());historyWorker.execute(()->RecentStore.recordForProfile(getApplicationContext(),recentItem,scope,position,duration,profile,remember));}

    /**
     * Pairs only neighbouring playlist entries that are both episodes. For [e1, e2, movie, e3],
     * the map is {e1→e2}, since e2 and e3 are not adjacent. Null entries break a pair. A repeated
     * id keeps its last following episode. The returned map is unmodifiable.
     */
    static Map<String,Core.Item> episodeSuccessors(List<Core.Item> playlist){Map<String,Core.Item> next=new HashMap<>();if(playlist!=null)for(int i=0;i+1<playlist.size();i++){Core.Item current=playlist.get(i),following=playlist.get(i+1);if(current!=null&&following!=null&&"episode".equals(current.kind)&&"episode".equals(following.kind))next.put(current.id,following);}return Collections.unmodifiableMap(next);}
    private void toggleRecording(){if(PlaybackCapture.isRecording(this))PlaybackCapture.stopRecording(this);else PlaybackCapture.startRecording(this);if(record!=null)record.setText(PlaybackCapture.recordingLabel(this));showControls(true);}
    /**
     * Formats milliseconds as m:ss with two-digit minutes below an hour and h:mm:ss from an hour
     * on. For example, 65000 gives "01:05" and 3725000 gives "1:02:05". Negative values clamp to
     * zero.
     */
    private String clock(long value){long seconds=Math.max(0,value/1000);if(seconds>=3600)return String.format(Locale.US,"%d:%02d:%02d",seconds/3600,(seconds/60)%60,seconds%60);return String.format(Locale.US,"%02d:%02d",seconds/60,seconds%60);}
    /**
     * The stored seconds are clamped to the range 5 to 120, so a stored 3 gives 5000 ms and a
     * stored 300 gives 120000 ms.
     */
    private long seekStep(){return Math.max(5,Math.min(120,prefs.getInt("seek_step_seconds",10)))*1000L;}
    private void togglePlay(){if(player==null)return;if(player.isPlaying())player.pause();else player.play();scheduleHide();}
    /**
     * The target is clamped to [0, duration]. When the duration is unknown, only the lower bound
     * applies. For example, at 8 s with a 10 s step backwards, the seek goes to 0. Live items are
     * never seeked.
     */
    private void seekBy(long delta){if(player==null||live())return;player.seekTo(Math.max(0,Math.min(duration()>0?duration():Long.MAX_VALUE,player.getCurrentPosition()+delta)));scheduleHide();}
    /**
     * Builds the engine only when no player exists and both data and UI are ready. The audio delay
     * processor is placed in the audio sink. The non-auto decoder modes keep only hardware or
     * software codecs for video and may leave none. Buffer mode 1 uses 5/15 s, mode 2 uses 30/90 s
     * and any other value 15/50 s, with playback and rebuffer thresholds to match. Data saver caps
     * video at 854×480 and 1 Mbps. When a finished episode has a successor and auto_next is on,
     * the listener tunes straight to it.
     */
    private void createEngine(){if(player!=null||!playbackReady||!uiReady||video==null||leaving)return;String decoder=prefs.getString("decoder_mode","auto");AudioDelayProcessor audioDelay=new AudioDelayProcessor(prefs.getInt("audio_delay_ms",0));DefaultRenderersFactory factory=new DefaultRenderersFactory(this){@Override protected AudioSink buildAudioSink(Context context,boolean enableFloatOutput,boolean enableAudioTrackPlaybackParams){return new DefaultAudioSink.Builder().setEnableFloatOutput(false).setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams).setAudioProcessors(new AudioProcessor[]{audioDelay}).build();}};factory.setEnableDecoderFallback(true);if(!"auto".equals(decoder))factory.setMediaCodecSelector((mimeType,secure,tunneling)->{List<MediaCodecInfo> all=MediaCodecSelector.DEFAULT.getDecoderInfos(mimeType,secure,tunneling);if(!mimeType.startsWith("video/"))return all;List<MediaCodecInfo> filtered=new ArrayList<>();for(MediaCodecInfo info:all){boolean selected="software".equals(decoder)? info.softwareOnly:info.hardwareAccelerated;if(selected)filtered.add(info);}return filtered;});int bufferMode=prefs.getInt("buffer_mode",0);int minBuffer=bufferMode==1?5000:bufferMode==2?30000:15000,maxBuffer=bufferMode==1?15000:bufferMode==2?90000:50000;DefaultLoadControl loadControl=new DefaultLoadControl.Builder().setBufferDurationsMs(minBuffer,maxBuffer,bufferMode==1?700:1500,bufferMode==2?5000:2500).build();ExoPlayer.Builder engineBuilder=new ExoPlayer.Builder(this,factory).setLoadControl(loadControl).setSeekBackIncrementMs(seekStep()).setSeekForwardIncrementMs(seekStep());engineBuilder.setMediaSourceFactory(new DefaultMediaSourceFactory(offline()?offlineDataSource:StreamPlayback.dataSources(this)));player=engineBuilder.build();PlaybackSpeed.apply(player,chosenSpeed(),live());TrackSelectionParameters.Builder selectionBuilder=player.getTrackSelectionParameters().buildUpon().setAudioOffloadPreferences(new TrackSelectionParameters.AudioOffloadPreferences.Builder().setAudioOffloadMode(TrackSelectionParameters.AudioOffloadPreferences.AUDIO_OFFLOAD_MODE_DISABLED).build());if(prefs.getBoolean("data_saver",false))selectionBuilder.setMaxVideoSize(854,480).setMaxVideoBitrate(1_000_000);player.setTrackSelectionParameters(selectionBuilder.build());player.setAudioAttributes(new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(),true);video.setPlayer(player);applyAspect();applySubtitles();player.addListener(new Player.Listener(){@Override public void onPlaybackStateChanged(int state){if(state==Player.STATE_BUFFERING){loading=true;status.setText(translate("loading"));}else if(state==Player.STATE_READY){loading=false;status.setText(offline()?localize("تشغيل النسخة المحمّلة دون إنترنت","Playing downloaded copy offline"):translate("ready"));scheduleHide();}else if(state==Player.STATE_ENDED){saveRecent();if(!offline()&&"episode".equals(item.kind)&&prefs.getBoolean("auto_next",true)){Core.Item following=nextEpisodes.get(item.id);if(following!=null){tune(following);return;}}status.setText(localize("انتهى الفيديو","Playback ended"));showControls(true);handler.removeCallbacks(hide);}}@Override public void onVideoSizeChanged(VideoSize size){videoWidth=Math.max(1,size.width);videoHeight=Math.max(1,size.height);applyAspect();}@Override public void onPlayerError(PlaybackException error){playbackError(error);}});}
    /**
     * Saves the position (for non-live items) and playWhenReady before anything else. With
     * engineChanged the player is released, so createEngine rebuilds it with the current decoder,
     * buffer, audio delay and data-saver settings. Without it the player is kept and only the
     * stream is resolved again.
     */
    private void restart(boolean engineChanged){if(stopped)return;if(player!=null){if(!live())position=player.getCurrentPosition();resume=player.getPlayWhenReady();if(engineChanged){player.release();player=null;}}createEngine();resolveAndStart();}

    /**
     * Each call cancels any pending resolve and account check, clears the fallback tracking and
     * takes a new load generation. Live channels are recorded as current in the player preferences
     * and the channel history. Portal-mode live accounts get their URL from the worker first, and
     * the result is dropped if the generation or item changed meanwhile. The guide is refreshed at
     * once and again 60 s later.
     */
    private void resolveAndStart(){if(!playbackReady||!uiReady||stopped)return;if(resolveTask!=null)resolveTask.cancel(true);cancelLiveAuthentication();liveAuthChecked=false;liveAuthMessage="";attemptedStreamUrls.clear();alternateIndex=0;if(live()){getSharedPreferences("player",MODE_PRIVATE).edit().putString("current_channel_id",item.id).putString("current_channel_scope",playbackScope).putString("current_channel_profile",prefs.getString("active_profile","Default")).apply();ChannelHistory.record(getApplicationContext(),playbackScope,playbackProfile,item.id);}int generation=++loadGeneration;loading=true;status.setText(translate("loading"));if(!offline()&&playbackAccount!=null&&"stalker".equals(playbackAccount.mode)&&live()){final Core.Item current=item;final Core.Account account=playbackAccount;resolveTask=playbackWorker.submit(()->{String resolved;try{resolved=Core.stalkerStream(account,current);}catch(Exception unavailable){resolved=null;}final String finalUrl=resolved;runOnUiThread(()->{if(stopped||isDestroyed()||generation!=loadGeneration||item!=current)return;if(finalUrl==null){status.setText(localize("تعذر جلب رابط القناة من البوابة. تحقق من الاشتراك ورابط Stalker.","The portal did not return a stream. Check the subscription and Stalker URL."));loading=false;showControls(true);return;}url=finalUrl;startResolved();});});}else startResolved();if(live()&&!offline()){programmeBoundary=0;nextGuideRefresh=SystemClock.elapsedRealtime()+60_000L;requestGuide(item);}}
    /**
     * Offline items play their stored MediaItem. Streamed URLs are first passed through the
     * generated-live repair, then through Core.url, except for the bundled demo resource. An
     * exception from any of these steps is reported as an invalid URL. The URL is recorded as
     * attempted before use. The seek to the saved position happens before prepare, so on-demand
     * playback resumes where it stopped.
     */
    private void startResolved(){if(player==null||stopped)return;PlaybackSpeed.apply(player,chosenSpeed(),live());try{if(offline()){if(offlineMediaItem==null)throw new IOException("Download unavailable");player.setMediaItem(offlineMediaItem);}else{url=StreamPlayback.repairGeneratedLive(playbackAccount,item,url);if(!("demo".equals(playbackScope)&&"demo:owned".equals(item.id)&&("android.resource://"+getPackageName()+"/raw/demo").equals(url)))Core.url(url);attemptedStreamUrls.add(url);player.setMediaItem(StreamPlayback.mediaItem(url));}if(!live()&&position>0)player.seekTo(position);player.prepare();player.setPlayWhenReady(resume);}catch(Exception invalid){loading=false;status.setText(offline()?localize("النسخة المحمّلة غير متاحة؛ افتح التحميلات للتحقق منها","The downloaded copy is unavailable; check downloads"):localize("رابط تشغيل غير صالح","Invalid playback URL"));showControls(true);}}

    /**
     * The message and technical code are stored as last_error before recovery is tried. Recovery
     * then goes in this order. An HTTP 401 or 403 on a generated live URL first tries the other
     * generated format. A 401 after both formats runs the account check. Errors that allow it try
     * an alternate stream. Retryable errors get two reconnects after 1 s and then 2 s, and a final
     * alternate attempt once retries are used up. A reconnect is skipped if a newer load has
     * started.
     */
    private void playbackError(PlaybackException error){loading=false;if(player!=null&&!live())position=Math.max(0,player.getCurrentPosition());showControls(true);handler.removeCallbacks(hide);String message=error.errorCode==PlaybackException.ERROR_CODE_DECODER_INIT_FAILED||error.errorCode==PlaybackException.ERROR_CODE_DECODING_FAILED||error.errorCode==PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED?(offline()?localize("تعذر فك هذا الفيديو. جرّب فك الترميز التلقائي من خيارات المشغّل.","The selected decoder cannot play this format. Try automatic decoding in player options."):localize("تعذر فك هذا الفيديو. جرّب فك الترميز التلقائي أو مشغّلًا خارجيًا.","The selected decoder cannot play this format. Try automatic decoding or an external player.")):offline()?localize("تعذر قراءة النسخة المحمّلة. افتح التحميلات وتحقق من اكتمالها أو أعد تحميلها.","The downloaded copy could not be read. Check its completion in downloads or download it again."):error.errorCode==PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS?localize("مصدر البث رفض الطلب؛ تحقق من الاشتراك وعدد الاتصالات.","The source rejected playback. Check the subscription and connection limit."):localize("تعذر الوصول إلى البث. تحقق من الشبكة وحالة المصدر.","The stream is unreachable. Check your network and the source.");int httpStatus=StreamPlayback.httpStatus(error);if(!offline()&&url!=null)attemptedStreamUrls.add(url);String technical="Media3 "+error.errorCode+(httpStatus>0?" / HTTP "+httpStatus:"");prefs.edit().putString("last_error",technical+": "+message).putLong("last_error_at",System.currentTimeMillis()).apply();status.setText(message+" ("+technical+")");if(!offline()&&(httpStatus==401||httpStatus==403)&&StreamPlayback.generatedLiveFormat(playbackAccount,item,url)){if(tryGeneratedAlternative())return;if(httpStatus==401&&StreamPlayback.bothGeneratedFormatsAttempted(playbackAccount,item,attemptedStreamUrls)){verifyLiveAuthentication(technical);return;}}if(!offline()&&StreamPlayback.shouldTryAlternate(error)&&tryAlternateStream())return;boolean retry=!offline()&&StreamPlayback.mayRetry(error);if(retry&&retryCount<2){retryCount++;final int delay=1000*(1<<(retryCount-1));status.setText(localize("انقطع البث؛ محاولة إعادة الاتصال ","Stream interrupted; reconnect attempt ")+retryCount+"/2"+(httpStatus>0?" (HTTP "+httpStatus+")":""));final int generation=loadGeneration;handler.postDelayed(()->{if(!stopped&&generation==loadGeneration){resume=true;startResolved();}},delay);return;}if(retry)tryAlternateStream();}

    /**
     * Returns false when there is no other generated URL or it was already tried. Otherwise it
     * resets the retry budget and posts the restart, which still checks the load generation.
     */
    private boolean tryGeneratedAlternative(){final String alternative=StreamPlayback.generatedAlternative(playbackAccount,item,url);if(alternative.isEmpty()||attemptedStreamUrls.contains(alternative))return false;attemptedStreamUrls.add(alternative);url=alternative;retryCount=0;resume=true;status.setText(localize("تجربة صيغة بث بديلة من نفس الاشتراك","Trying another stream format for this subscription"));final int generation=loadGeneration;handler.post(()->{if(!stopped&&generation==loadGeneration)startResolved();});return true;}

    /**
     * Incrementing the generation makes any account-check callback already queued ignore its
     * result, even if the task cannot be interrupted.
     */
    private void cancelLiveAuthentication(){liveAuthGeneration++;if(liveAuthTask!=null){liveAuthTask.cancel(true);liveAuthTask=null;}if(liveAuthCancellation!=null){liveAuthCancellation.cancel();liveAuthCancellation=null;}}

    /**
     * Runs at most once per resolve, because liveAuthChecked is reset only in resolveAndStart;
     * later calls just show the stored message. The probe gets a 7 s cancellation timeout. ACTIVE
     * means the account is fine but the channel was refused; REJECTED means the provider refused
     * the credentials; any other state reads as unverified. The result is shown only if nothing
     * changed meanwhile: generations, item, account and profile.
     */
    private void verifyLiveAuthentication(final String technical){if(liveAuthChecked){if(!liveAuthMessage.isEmpty())status.setText(liveAuthMessage);return;}if(liveAuthWorker.isShutdown()||playbackAccount==null||stopped||leaving)return;final int authGeneration=++liveAuthGeneration;final int generation=loadGeneration;final Core.Item current=item;final Core.Account account=playbackAccount;final String profile=playbackProfile;liveAuthChecked=true;liveAuthCancellation=new Core.Cancellation().withTimeoutMillis(7000L);liveAuthMessage=localize("يتحقق من حالة الاشتراك بعد رفض تشغيل القناة…","Checking subscription status after the stream was rejected…");status.setText(liveAuthMessage);final Core.Cancellation probe=liveAuthCancellation;liveAuthTask=liveAuthWorker.submit(()->{StreamPlayback.AccountState state=StreamPlayback.checkAccount(account,probe);probe.cancel();runOnUiThread(()->{if(isDestroyed()||stopped||leaving||authGeneration!=liveAuthGeneration||generation!=loadGeneration||item!=current||playbackAccount!=account||!profile.equals(prefs.getString("active_profile","Default")))return;liveAuthCancellation=null;liveAuthTask=null;String explanation=(state==StreamPlayback.AccountState.ACTIVE)?localize("الاشتراك نشط، لكن مصدر القناة رفض التشغيل. جرّب قناة أخرى أو تواصل مع الدعم.","The subscription is active, but the channel source rejected playback. Try another channel or contact support."):(state==StreamPlayback.AccountState.REJECTED)?localize("المزود لم يقبل بيانات الاشتراك أثناء التحقق. راجع بيانات حسابي أو تواصل مع الدعم.","The provider did not accept the subscription during verification. Review My account or contact support."):localize("تعذر التحقق من الاشتراك الآن، وما زال مصدر القناة يرفض التشغيل.","The subscription could not be verified now, and the channel source still rejects playback.");liveAuthMessage=explanation+" ("+technical+")";status.setText(liveAuthMessage);prefs.edit().putString("last_error",technical+": "+explanation).putLong("last_error_at",System.currentTimeMillis()).apply();loading=false;showControls(true);handler.removeCallbacks(hide);});});}

    /**
     * alternateIndex survives between calls within one resolve, so each alternative is considered
     * at most once. Entries that are null, already attempted, equal to the current URL or rejected
     * by Core.url are skipped. The first usable one restarts playback through a generation-checked
     * post.
     */
    private boolean tryAlternateStream(){List<String> alternatives=StreamPlayback.alternatives(playbackAccount,item);while(alternateIndex<alternatives.size()){String alternative=alternatives.get(alternateIndex++);if(alternative==null||attemptedStreamUrls.contains(alternative)||alternative.equals(url))continue;try{Core.url(alternative);}catch(Exception invalid){continue;}attemptedStreamUrls.add(alternative);url=alternative;retryCount=0;resume=true;status.setText(localize("تجربة صيغة بث بديلة من المصدر","Trying an alternate stream format supplied by the source"));final int generation=loadGeneration;handler.post(()->{if(!stopped&&generation==loadGeneration)startResolved();});return true;}return false;}

    /**
     * The original mode scales the video down to fit and never up. For example, with a 1920×1080
     * root, 1280×720 video stays 1280×720 because the scale is min(1, 1.5, 1.5) = 1, while
     * 3840×2160 video gets scale 0.5 and becomes 1920×1080. Before the root has been laid out, the
     * view falls back to filling the screen.
     */
    private void applyAspect(){if(video==null)return;String mode=prefs.getString("aspect_mode","fit");int resize=AspectRatioFrameLayout.RESIZE_MODE_FIT;if("fill".equals(mode))resize=AspectRatioFrameLayout.RESIZE_MODE_FILL;else if("zoom".equals(mode))resize=AspectRatioFrameLayout.RESIZE_MODE_ZOOM;video.setResizeMode(resize);FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT,Gravity.CENTER);if("original".equals(mode)&&root.getWidth()>0&&root.getHeight()>0){float scale=Math.min(1f,Math.min(root.getWidth()/(float)videoWidth,root.getHeight()/(float)videoHeight));params.width=Math.max(1,Math.round(videoWidth*scale));params.height=Math.max(1,Math.round(videoHeight*scale));}video.setLayoutParams(params);}

    /**
     * Embedded cue styles and sizes are ignored so the user's choices always apply. The defaults
     * are 0.0533 of the view height for text size and 0.08 for bottom padding. A dark background
     * is used unless it has been switched off.
     */
    private void applySubtitles(){if(video==null||video.getSubtitleView()==null)return;SubtitleView subtitleView=video.getSubtitleView();subtitleView.setApplyEmbeddedStyles(false);subtitleView.setApplyEmbeddedFontSizes(false);subtitleView.setFractionalTextSize(prefs.getFloat("subtitle_size",0.0533f));subtitleView.setBottomPaddingFraction(prefs.getFloat("subtitle_bottom",0.08f));CaptionStyleCompat style=new CaptionStyleCompat(prefs.getInt("subtitle_color",Color.WHITE),prefs.getBoolean("subtitle_background",true)?0x99000000:Color.TRANSPARENT,Color.TRANSPARENT,CaptionStyleCompat.EDGE_TYPE_OUTLINE,Color.BLACK,Ui.font(this));subtitleView.setStyle(style);}

    /**
     * Subtitle lists start with an "off" entry that disables the text track type. Only supported
     * tracks are listed, with a tick on those already selected. Choosing a track re-enables the
     * type and sets an override for that group and index. If only "off" would appear, or no tracks
     * exist, a status message is shown instead of a dialog.
     */
    private void tracks(int trackType){if(player==null)return;List<String> labels=new ArrayList<>();List<Runnable> actions=new ArrayList<>();if(trackType==C.TRACK_TYPE_TEXT){labels.add(translate("off"));actions.add(()->player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().setTrackTypeDisabled(trackType,true).build()));}for(final Tracks.Group group:player.getCurrentTracks().getGroups())if(group.getType()==trackType)for(int i=0;i<group.length;i++)if(group.isTrackSupported(i)){Format format=group.getTrackFormat(i);String language=format.language==null?localize("غير محدد","Undetermined"):format.language;labels.add((group.isTrackSelected(i)?"✓ ":"")+language+(format.label==null?"":" • "+format.label)+(format.channelCount>0?" • "+format.channelCount+"ch":""));final int index=i;actions.add(()->player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().setTrackTypeDisabled(trackType,false).setOverrideForType(new TrackSelectionOverride(group.getMediaTrackGroup(),index)).build()));}if(actions.isEmpty()||trackType==C.TRACK_TYPE_TEXT&&actions.size()==1){status.setText(localize("لا يوفّر هذا المصدر مسارات إضافية","No additional tracks are supplied by this source"));return;}handler.removeCallbacks(hide);new Ui.DialogBuilder(this).setTitle(translate(trackType==C.TRACK_TYPE_AUDIO?"audio":"subtitles")).setItems(labels.toArray(new String[0]),(dialog,which)->actions.get(which).run()).setOnDismissListener(dialog->scheduleHide()).show();}

    /**
     * Menu indices map in the order of labels. The aspect mode and subtitle changes apply at once.
     * Audio delay, decoder, buffer and data saver call restart(true), because those are fixed when
     * the engine is built. The seek step is only stored; seekBy reads it on each use, and the
     * engine's own increments pick it up on the next rebuild.
     */
    private void options(){String[] labels={localize("أبعاد الصورة","Picture aspect"),translate("audio"),translate("subtitles"),localize("تنسيق الترجمة","Subtitle appearance"),localize("تأخير الصوت المبكر","Delay early audio"),localize("سرعة التشغيل","Playback speed"),localize("فك الترميز","Decoder"),localize("التخزين المؤقت","Buffer"),localize("توفير البيانات / الجودة","Data saver / quality"),localize("خطوة التقديم والإرجاع","Seek step"),localize("تشخيص البث","Playback diagnostics"),localize("اختبار اتصال البث","Test stream connection")};handler.removeCallbacks(hide);new Ui.DialogBuilder(this).setTitle(localize("خيارات المشغّل","Player options")).setItems(labels,(dialog,which)->{if(which==0)choice(localize("أبعاد الصورة","Picture aspect"),new String[]{"Fit","Fill","Zoom",localize("الحجم الأصلي","Original ratio")},index->{prefs.edit().putString("aspect_mode",new String[]{"fit","fill","zoom","original"}[index]).apply();applyAspect();});else if(which==1)tracks(C.TRACK_TYPE_AUDIO);else if(which==2)tracks(C.TRACK_TYPE_TEXT);else if(which==3)subtitleOptions();else if(which==4)choice(localize("تأخير الصوت عندما يسبق الصورة (PCM)","Delay audio that is ahead of video (PCM)"),new String[]{localize("بدون تأخير","No delay"),"100 ms","200 ms","300 ms","500 ms","750 ms","1000 ms","1500 ms"},index->{prefs.edit().putInt("audio_delay_ms",new int[]{0,100,200,300,500,750,1000,1500}[index]).apply();restart(true);});else if(which==5)choosePlaybackSpeed();else if(which==6)choice(localize("يتوقف توفر الترميز على الجهاز","Decoder availability depends on the device"),new String[]{localize("تلقائي مع بديل","Automatic with fallback"),localize("عتادي فقط","Hardware only"),localize("برمجي فقط","Software only")},index->{prefs.edit().putString("decoder_mode",new String[]{"auto","hardware","software"}[index]).apply();restart(true);});else if(which==7)choice(localize("التخزين المؤقت","Buffer"),new String[]{localize("متوازن","Balanced"),localize("بدء أسرع / ذاكرة أقل","Faster start / less memory"),localize("استقرار أعلى / ذاكرة أكثر","More stable / more memory")},index->{prefs.edit().putInt("buffer_mode",index).apply();restart(true);});else if(which==8)choice(localize("تتطلب الجودات المتعددة دعم المصدر","Multiple qualities must be supplied by the source"),new String[]{localize("الجودة التلقائية","Automatic quality"),localize("توفير البيانات: حتى 480p / 1 Mbps","Data saver: up to 480p / 1 Mbps")},index->{prefs.edit().putBoolean("data_saver",index==1).apply();restart(true);});else if(which==9)choice(localize("الفاصل الزمني","Seek interval"),new String[]{"5s","10s","15s","30s","60s"},index->prefs.edit().putInt("seek_step_seconds",new int[]{5,10,15,30,60}[index]).apply());else if(which==10)diagnostics();else testConnection();}).show();}
    private void choice(String title,String[] labels,IntConsumer action){new Ui.DialogBuilder(this).setTitle(title).setItems(labels,(dialog,index)->action.accept(index)).setNegativeButton(translate("cancel"),null).show();}
    /**
     * Each value array matches its label array by position. For example, the third size choice
     * stores 0.07 and the second position choice stores 0.18, and each choice reapplies the
     * subtitle style.
     */
    private void subtitleOptions(){choice(localize("تنسيق الترجمة","Subtitle appearance"),new String[]{localize("حجم الخط","Text size"),localize("لون الخط","Text color"),localize("خلفية الترجمة","Subtitle background"),localize("موضع الترجمة","Subtitle position")},which->{if(which==0)choice(localize("حجم الخط","Text size"),new String[]{localize("صغير","Small"),localize("متوسط","Medium"),localize("كبير","Large"),localize("كبير جدًا","Extra large")},index->{prefs.edit().putFloat("subtitle_size",new float[]{0.038f,0.0533f,0.07f,0.09f}[index]).apply();applySubtitles();});if(which==1)choice(localize("لون الخط","Text color"),new String[]{localize("أبيض","White"),localize("أصفر","Yellow"),localize("سماوي","Cyan")},index->{prefs.edit().putInt("subtitle_color",new int[]{Color.WHITE,Color.YELLOW,Color.CYAN}[index]).apply();applySubtitles();});if(which==2)choice(localize("خلفية الترجمة","Subtitle background"),new String[]{localize("خلفية داكنة","Dark background"),localize("شفافة","Transparent")},index->{prefs.edit().putBoolean("subtitle_background",index==0).apply();applySubtitles();});if(which==3)choice(localize("موضع الترجمة الافتراضي","Default subtitle position"),new String[]{localize("أسفل","Bottom"),localize("مرتفعة قليلًا","Slightly raised"),localize("منتصف الجزء السفلي","Lower centre")},index->{prefs.edit().putFloat("subtitle_bottom",new float[]{0.08f,0.18f,0.30f}[index]).apply();applySubtitles();});});}

    /**
     * The bandwidth estimate is in bits per second, so 4500000 shows as "4.50 Mbps". The buffered
     * percentage is 0 when there is no player.
     */
    private void diagnostics(){long bandwidth=DefaultBandwidthMeter.getSingletonInstance(this).getBitrateEstimate();Format format=player==null?null:player.getVideoFormat();String message=localize("تقدير سرعة الاتصال أثناء البث: ","Estimated throughput during playback: ")+String.format(Locale.US,"%.2f Mbps",bandwidth/1_000_000.0)+"\n"+localize("التخزين المؤقت: ","Buffered: ")+(player==null?0:player.getBufferedPercentage())+"%\n"+localize("فك الترميز: ","Decoder: ")+prefs.getString("decoder_mode","auto");if(format!=null)message+="\n"+format.width+" × "+format.height+" • "+format.sampleMimeType;message+="\n\n"+localize("إذا كان التقطيع في جميع القنوات، افحص الشبكة. إذا كان في قناة واحدة، قد يكون من المصدر. لا يتضمن السجل روابط الاشتراك أو كلمات المرور.","If all channels buffer, check the network. A single failing channel may indicate a source issue. Logs exclude subscription URLs and passwords.");new Ui.DialogBuilder(this).setTitle(localize("تشخيص البث","Playback diagnostics")).setMessage(message).setPositiveButton(translate("close"),null).show();}

    /**
     * The testing flag blocks a second test while one runs. The request asks for the first 256 KiB
     * as a range and accepts only a 2xx response. Reading stops at 256 KiB or after 8 s.
     * Throughput is bits per millisecond divided by 1000: for example, 262144 bytes in 500 ms
     * gives 262144×8/500/1000 ≈ 4.19 Mbps. The connection is disconnected in finally, and a dialog
     * shows only if the activity is still running.
     */
    private void testConnection(){if(offline()){status.setText(localize("هذا الفيديو يعمل من التحميلات دون اتصال بالمصدر","This video plays from downloads without connecting to its source"));return;}if(testing)return;try{Core.url(url);}catch(Exception invalid){status.setText(localize("لا يوجد رابط بث صالح للاختبار","No valid stream URL to test"));return;}testing=true;final String target=url;status.setText(localize("قياس قراءة محدودة من مصدر البث...","Measuring a bounded read from the stream source..."));guideWorker.execute(()->{String outcome;try{HttpURLConnection conn=null;long start=SystemClock.elapsedRealtime();try{conn=(HttpURLConnection)new URL(target).openConnection();conn.setConnectTimeout(8000);conn.setReadTimeout(8000);conn.setRequestProperty("Range","bytes=0-262143");int response=conn.getResponseCode();if(response<200||response>=300)throw new IOException("HTTP "+response);byte[] buffer=new byte[8192];int total=0;try(InputStream input=conn.getInputStream()){while(total<256*1024){int read=input.read(buffer,0,Math.min(buffer.length,256*1024-total));if(read<=0)break;total+=read;if(SystemClock.elapsedRealtime()-start>8000)break;}}long elapsed=Math.max(1,SystemClock.elapsedRealtime()-start);outcome=localize("نجح الاتصال: ","Connection succeeded: ")+total/1024+" KB / "+elapsed+" ms • "+String.format(Locale.US,"%.2f Mbps",total*8.0/elapsed/1000.0)+"\n"+localize("النتيجة تخص هذا المصدر واللحظة، وقد يتأثر الاختبار بحد اتصالات الاشتراك.","This measures the selected source at this moment and may be affected by subscription connection limits.");}finally{if(conn!=null)conn.disconnect();}}catch(Exception failed){outcome=localize("تعذر اختبار المصدر؛ تحقق من الشبكة أو صلاحية الاشتراك وحد الاتصالات.","The source test failed. Check network, subscription validity and connection limits.");}final String finalMessage=outcome;runOnUiThread(()->{testing=false;if(!isFinishing()&&!isDestroyed()&&!stopped)new Ui.DialogBuilder(this).setTitle(localize("اختبار اتصال البث","Stream connection test")).setMessage(finalMessage).setPositiveButton(translate("close"),null).show();});});}

    /**
     * The title and position extras are passed for players that read them, with the position
     * truncated to an int of milliseconds. Core.url is checked first, so an unresolved URL or a
     * missing handler lands in the same status message.
     */
    private void externalPlayer(){if(offline()){status.setText(localize("التحميلات الخاصة تُشغّل داخل التطبيق","Private downloads play within the app"));return;}try{Core.url(url);Intent intent=new Intent(Intent.ACTION_VIEW);intent.setDataAndType(Uri.parse(url),"video/*");intent.putExtra("title",item.name);intent.putExtra("position",player==null?0:(int)player.getCurrentPosition());startActivity(Intent.createChooser(intent,localize("اختيار مشغّل خارجي","Choose external player")));}catch(Exception invalid){status.setText(localize("لا يوجد مشغّل خارجي متوافق أو لم يجهز رابط البث بعد","No compatible external player is available, or the stream URL is not ready"));}}

    /**
     * The overlay is closed and controls hidden before entering, so only video shows in the small
     * window. Any exception, including an unsupported aspect ratio, restores the controls and
     * shows a message.
     */
    private void enterPip(){try{closeChannels();showControls(false);enterPictureInPictureMode(new PictureInPictureParams.Builder().setAspectRatio(new Rational(videoWidth,videoHeight)).build());}catch(Exception unavailable){status.setText(localize("صورة داخل صورة غير متاحة على هذا الجهاز","Picture-in-picture is unavailable on this device"));showControls(true);}}
    /**
     * Any earlier timer is always removed first, so the fifth entry only cancels. Durations are
     * minutes times 60000 ms; for example, index 2 gives 45 minutes, 2700000 ms. When it fires,
     * the timer pauses rather than stops.
     */
    private void sleepTimer(){choice(localize("مؤقت إيقاف التشغيل","Sleep timer"),new String[]{"15 "+localize("دقيقة","minutes"),"30 "+localize("دقيقة","minutes"),"45 "+localize("دقيقة","minutes"),"60 "+localize("دقيقة","minutes"),localize("إلغاء المؤقت","Cancel timer")},index->{if(sleepAction!=null)handler.removeCallbacks(sleepAction);if(index==4)return;sleepAction=()->{if(player!=null)player.pause();status.setText(localize("أوقف مؤقت النوم التشغيل","Sleep timer paused playback"));showControls(true);};handler.postDelayed(sleepAction,new int[]{15,30,45,60}[index]*60_000L);});}

    /**
     * A profile switch finishes the activity. A null key, which signals that preferences were
     * cleared, is treated as if every key changed. Receiver-history and privacy keys only refresh
     * history in the snapshot. Keys that change which channels appear or their order bump
     * channelRevision, which marks the snapshot stale, and schedule a debounced rebuild. A
     * time-zone change redraws the programme text.
     */
    private void onPreferenceChanged(SharedPreferences changed,String key){if("active_profile".equals(key)&&!playbackProfile.equals(prefs.getString("active_profile","Default"))){finish();return;}if(offline()&&(key==null||"parental_enabled".equals(key)||key.contains("hidden_items")))recheckOfflineAccess();if(key!=null&&(key.startsWith("receiver_history_")||key.equals("privacy_mode"))){refreshReceiverHistory();return;}if(key==null||key.equals("active_profile")||key.equals("auto_categories")||key.equals("parental_enabled")||key.equals("deduplicate_channels")||key.contains("favorites")||key.contains("hidden_items")||key.contains("channel_order_")){channelRevision++;handler.removeCallbacks(refreshChannels);if(live()&&!stopped)handler.postDelayed(refreshChannels,60);}if("epg_timezone".equals(key)){programmeBoundary=0;if(live()&&uiReady)updateProgramme();}}

    private int receiverHistoryGeneration;
    /**
     * Builds a copy of the current snapshot with fresh history off the main thread. The copy is
     * adopted only if no newer refresh started and the same snapshot is still current; otherwise
     * it is discarded.
     */
    private void refreshReceiverHistory(){if(!live()||!channelSnapshotReady()||catalogueWorker.isShutdown()||stopped)return;final ChannelSnapshot current=channels;final String scope=playbackScope,profile=playbackProfile;final int generation=++receiverHistoryGeneration;catalogueWorker.execute(()->{final ChannelSnapshot updated=current.withHistory(ChannelHistory.read(getApplicationContext(),scope,profile));runOnUiThread(()->{if(leaving||isDestroyed()||generation!=receiverHistoryGeneration||channels!=current||!channelSnapshotReady())return;channels=updated;if(channelOverlay!=null){installChannelGroups();fillChannels();}});});}

    private int offlineAccessGeneration;
    /**
     * completedItem is called only to see whether it throws. If it does, playback is stopped and
     * released, the user is told why and the activity finishes. A newer recheck supersedes an
     * older one through the generation.
     */
    private void recheckOfflineAccess(){if(leaving||playbackWorker.isShutdown())return;final int generation=++offlineAccessGeneration;final String downloadId=offlineId;playbackWorker.execute(()->{try{OfflineDownloads.completedItem(getApplicationContext(),downloadId);}catch(Exception unavailable){runOnUiThread(()->{if(leaving||isDestroyed()||generation!=offlineAccessGeneration)return;stopped=true;releasePlayback();PlaybackCapture.message(this,localize("أوقف التشغيل لأن التحميل أصبح مخفيًا أو غير متاح لهذا الملف الشخصي.","Playback stopped because this download is hidden or unavailable for this profile."));finish();});}});}

    /**
     * Uses the app's cached live list while the app's scope still matches this player's scope, and
     * otherwise falls back to the playlist captured at open. The list identity matters, because
     * the snapshot checks compare references.
     */
    private List<Core.Item> liveSource() {
        List<Core.Item> fresh = playbackScope.equals(app.scope) ? app.cache.get("live") : null;
        return fresh != null ? fresh : playbackPlaylist;
    }

    /**
     * The snapshot counts as current only if it was built from this very list object at this size,
     * for this channel revision and for the active profile. A new list, a resized list, a
     * preference revision or a profile change each forces a rebuild.
     */
    private boolean channelSnapshotReady() {
        List<Core.Item> source = liveSource();
        return channels != null && source == snapshotSource && source.size() == snapshotSize
                && channelRevision == snapshotRevision
                && snapshotProfile.equals(prefs.getString("active_profile", "Default"));
    }

    /**
     * With a ready snapshot the action runs at once. Otherwise it is parked and runs when the
     * build completes. Only one action is kept, so a newer request replaces an older one.
     */
    private void withChannels(Runnable action) {
        if (!live() || offline()) return;
        if (channelSnapshotReady()) { action.run(); return; }
        pendingChannelAction = action;
        status.setText(localize("تجهيز قائمة القنوات…", "Preparing channel list…"));
        showControls(true);
        requestChannelSnapshot();
    }

    /**
     * Returns immediately with no work when the snapshot is current, refreshing an open overlay
     * and running any parked action. An identical build already in flight is not restarted. A
     * build for different inputs cancels the old task and records the new inputs.
     */
    private void requestChannelSnapshot() {
        if (!live() || offline() || stopped || catalogueWorker.isShutdown()) return;
        if (channelSnapshotReady()) {
            if (channelOverlay != null) { installChannelGroups(); fillChannels(); }
            runPendingChannelAction();
            return;
        }
        final List<Core.Item> source = liveSource();
        final int sourceSize = source.size();
        final int revision = channelRevision;
        final String profile = prefs.getString("active_profile", "Default");
        // This guard makes repeated calls for the same source, size, revision and profile share
        // one running build.
        if (buildingChannels && source == buildingSource && sourceSize == buildingSize
                && revision == buildingRevision && profile.equals(buildingProfile)) return;
        // cancel(true) interrupts the worker; the build checks the interrupt flag while scanning
        // and after building, then returns without posting.
        if (snapshotTask != null) snapshotTask.cancel(true);
        final int generation = ++channelGeneration;
        buildingChannels = true; buildingSource = source; buildingSize = sourceSize;
        buildingRevision = revision; buildingProfile = profile;
        final boolean arabic = "ar".equals(Lang.code);
        final String allLabel = localize("كل القنوات", "All channels");
        final String scope = playbackScope;
        snapshotTask = catalogueWorker.submit(() -> {
            final ChannelSnapshot snapshot;
            try {
                ChannelPrefs.Snapshot settings = ChannelPrefs.snapshot(getApplicationContext(), scope);
                List<Core.Item> live = new ArrayList<>();
                for (Core.Item item : source) {
                    if (Thread.currentThread().isInterrupted()) return;
                    if (item != null && "live".equals(item.kind)) live.add(item);
                }
                // Only live entries from the source list reach ChannelPrefs.visible. Hidden items,
                // ordering and other channel preferences are read from a settings snapshot taken
                // once at the start of the build.
                snapshot = new ChannelSnapshot(ChannelPrefs.visible(settings, live), settings, arabic, allLabel,
                        ChannelHistory.read(getApplicationContext(), scope, profile));
                if (Thread.currentThread().isInterrupted()) return;
            } catch (Exception failed) {
                // On failure the building flag is cleared only if this is still the latest build,
                // so a newer build's state is left alone.
                runOnUiThread(() -> {
                    if (generation != channelGeneration) return;
                    buildingChannels = false;
                    if (uiReady) status.setText(localize("تعذر تجهيز قائمة القنوات؛ حاول مجددًا", "The channel list could not be prepared; try again"));
                }); return;
            }
            runOnUiThread(() -> {
                if (isDestroyed() || generation != channelGeneration) return;
                buildingChannels = false;
                // If preferences or the profile changed while the build ran, the result is thrown
                // away and a fresh build starts for the current inputs.
                if (revision != channelRevision || !profile.equals(prefs.getString("active_profile", "Default"))) {
                    requestChannelSnapshot(); return;
                }
                // These values are what channelSnapshotReady compares against on every later
                // request.
                channels = snapshot; snapshotSource = source; snapshotSize = sourceSize;
                snapshotRevision = revision; snapshotProfile = profile;
                if (channelOverlay != null) { installChannelGroups(); fillChannels(); }
                runPendingChannelAction();
            });
        });
    }

    /**
     * The slot is cleared before the action runs, so an action that parks a new one through
     * withChannels is not lost.
     */
    private void runPendingChannelAction(){Runnable action=pendingChannelAction;pendingChannelAction=null;if(action!=null&&!stopped&&!isFinishing())action.run();}
    /**
     * Unknown current ids count as position 0, and floorMod wraps at both ends. For example, with
     * 10 rows and the current channel at index 0, direction -1 gives index 9. An empty list does
     * nothing.
     */
    private void changeChannel(int direction){withChannels(()->{if(channels.rows.isEmpty())return;int index=channels.indexById.getOrDefault(item.id,0);tune(channels.rows.get(Math.floorMod(index+direction,channels.rows.size())));});}
    /**
     * The saved id must still exist in the current snapshot; a hidden or removed channel gives the
     * "no previous channel" message.
     */
    private void lastChannel(){withChannels(()->{String lastId=getSharedPreferences("player",MODE_PRIVATE).getString(lastKey(),"");Integer index=channels.indexById.get(lastId);if(index!=null)tune(channels.rows.get(index));else{status.setText(localize("لا توجد قناة سابقة محفوظة لهذا الاشتراك","No previous channel saved for this subscription"));showControls(true);}});}

    /**
     * The old item's resume point is saved first. The previous-channel key is updated only when
     * moving between two different live channels. All per-item state is reset, including the
     * fallback lists and the 16:9 default size. With the overlay open and a live target, the
     * overlay stays and its list is refreshed. Live targets start at once; other kinds look up
     * their resume position on the worker. That lookup is dropped if a newer tune or a profile
     * change happened meanwhile.
     */
    private void tune(Core.Item next){if(next==null||offline()||stopped)return;saveRecent();if(live()&&"live".equals(next.kind)&&!item.id.equals(next.id))getSharedPreferences("player",MODE_PRIVATE).edit().putString(lastKey(),item.id).apply();if(resolveTask!=null)resolveTask.cancel(true);item=next;app.playing=next;url=next.url;position=0;resume=true;retryCount=0;alternateIndex=0;attemptedStreamUrls.clear();videoWidth=16;videoHeight=9;programmeBoundary=0;channelTitle.setText(next.name);boolean keepSelector=channelOverlay!=null&&"live".equals(next.kind);if(keepSelector){releasePreview();highlighted=next;if(channelSearch!=null){InputMethodManager manager=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);if(manager!=null)manager.hideSoftInputFromWindow(channelSearch.getWindowToken(),0);channelSearch.clearFocus();}fillChannels();}else closeChannels();Glitch.screen(this);if(player!=null)player.stop();if(!keepSelector)showControls(true);if("live".equals(next.kind)){createEngine();resolveAndStart();}else{int generation=++loadGeneration;String profile=prefs.getString("active_profile","Default"),scope=playbackScope;boolean trackHistory=!prefs.getBoolean("privacy_mode",false);loading=true;status.setText(translate("loading"));resolveTask=playbackWorker.submit(()->{long startAt=trackHistory?recentPosition(next,scope,profile):0;runOnUiThread(()->{if(stopped||isDestroyed()||generation!=loadGeneration||item!=next||!profile.equals(prefs.getString("active_profile","Default")))return;position=startAt;createEngine();resolveAndStart();});});}}

    private void channelNumber(){EditText input=new EditText(this);input.setInputType(InputType.TYPE_CLASS_NUMBER);input.setHint(localize("رقم القناة","Channel number"));new Ui.DialogBuilder(this).setTitle(localize("الانتقال إلى قناة برقمها","Go to channel number")).setView(input).setPositiveButton(localize("انتقال","Go"),(dialog,which)->{try{goToNumber(Integer.parseInt(input.getText().toString()));}catch(Exception invalid){status.setText(localize("رقم قناة غير صالح","Invalid channel number"));}}).setNegativeButton(translate("cancel"),null).show();}

    /**
     * Channel numbers are 1-based positions in the snapshot rows, so 1 selects the first row. 0
     * and values beyond the row count show an error.
     */
    private void goToNumber(int number){withChannels(()->{if(number>0&&number<=channels.rows.size())tune(channels.rows.get(number-1));else{status.setText(localize("رقم قناة غير صالح","Invalid channel number"));showControls(true);}});}

    /**
     * Opens the channel browser only for live items with a built UI and no overlay already open.
     * Both control bars are hidden while it shows.
     */
    private void showChannels() {
        if (channelOverlay != null || !live() || !uiReady) return;
        handler.removeCallbacks(hide); controls = false; top.setVisibility(View.GONE); bottom.setVisibility(View.GONE);
        channelOverlay = new FrameLayout(this); channelOverlay.setId(R.id.receiver_overlay);
        channelOverlay.setBackgroundColor(Color.TRANSPARENT);
        receiverPanel = new LinearLayout(this); receiverPanel.setOrientation(LinearLayout.VERTICAL); receiverPanel.setPadding(dp(6), dp(8), dp(6), dp(8));
        // The panel is forced left-to-right so the groups column stays left of the channels column
        // in right-to-left locales too.
        receiverPanel.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        LinearLayout header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL); header.setBackgroundColor(0xBD08101D);
        Button close = add(header, "", this::closeChannels); Ui.centerSettingsIcon(close, "close");
        close.setContentDescription(translate("close")); close.setMinWidth(0); close.setLayoutParams(new LinearLayout.LayoutParams(dp(44), dp(44))); close.setPadding(0, 0, 0, 0);
        TextView title = Ui.text(this, localize("قائمة القنوات", "Channel list"), 13); title.setGravity(Gravity.CENTER);
        header.addView(title, new LinearLayout.LayoutParams(0, dp(44), 1));
        Button guide = add(header, localize("دليل", "Guide"), () -> EpgActivity.open(this, item));
        guide.setTextSize(11); guide.setMinWidth(0); guide.setLayoutParams(new LinearLayout.LayoutParams(dp(58), dp(44))); guide.setPadding(0, 0, 0, 0);
        receiverPanel.addView(header);
        channelSearch = new EditText(this); channelSearch.setId(R.id.receiver_search); channelSearch.setTextColor(Color.WHITE); channelSearch.setHintTextColor(0xFFC1CAD8); channelSearch.setTextSize(13); channelSearch.setSingleLine(true); channelSearch.setHint(localize("ابحث عن قناة أو تصنيف", "Search channels or groups")); channelSearch.setBackgroundColor(0xBD08101D); channelSearch.setPadding(dp(10), 0, dp(10), 0); channelSearch.setText(channelQuery); channelSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        receiverPanel.addView(channelSearch, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(44)));
        // Each keystroke stores the query and restarts a 180 ms timer, so filtering runs once
        // typing pauses.
        channelSearch.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int c,int d){}public void onTextChanged(CharSequence s,int a,int b,int c){channelQuery=s.toString();handler.removeCallbacks(channelSearchAction);handler.postDelayed(channelSearchAction,180);}public void afterTextChanged(Editable s){}});
        channelSearch.setOnEditorActionListener((view,action,event)->{if(action==EditorInfo.IME_ACTION_SEARCH){InputMethodManager manager=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);if(manager!=null)manager.hideSoftInputFromWindow(view.getWindowToken(),0);channelList.requestFocus();return true;}return false;});
        LinearLayout content = new LinearLayout(this); content.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        channelGroups = new ListView(this); channelGroups.setId(R.id.receiver_categories); channelGroups.setBackground(Ui.shape(0xB8081020,0x4495A8C4,1,10,this)); channelGroups.setSelector(Ui.card(this)); channelGroups.setChoiceMode(ListView.CHOICE_MODE_SINGLE); channelGroups.setDivider(new ColorDrawable(0x336E7D95)); channelGroups.setDividerHeight(dp(1));
        channelList = new ListView(this); channelList.setId(R.id.receiver_channels); channelList.setBackground(Ui.shape(0xB8081020,0x4495A8C4,1,10,this)); channelList.setSelector(Ui.card(this)); channelList.setDivider(new ColorDrawable(0x336E7D95)); channelList.setDividerHeight(dp(1));
        LinearLayout.LayoutParams groupLayout = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,1); groupLayout.setMargins(0,dp(4),dp(4),0); content.addView(channelGroups,groupLayout);
        LinearLayout.LayoutParams channelLayout = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,1.2f); channelLayout.setMargins(0,dp(4),0,0); content.addView(channelList,channelLayout); receiverPanel.addView(content,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));
        LinearLayout preview = new LinearLayout(this); preview.setGravity(Gravity.CENTER_VERTICAL); preview.setBackgroundColor(0xBD08101D);
        previewImage = new ImageView(this); previewImage.setScaleType(ImageView.ScaleType.FIT_CENTER); preview.addView(previewImage, new LinearLayout.LayoutParams(dp(60), dp(46)));
        previewInfo = Ui.text(this, "", 11); previewInfo.setMaxLines(3); previewInfo.setPadding(dp(8), 0, dp(8), 0); preview.addView(previewInfo, new LinearLayout.LayoutParams(0, dp(58), 1));
        receiverPanel.addView(preview); channelOverlay.addView(receiverPanel,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
        // Before the first layout the root is 0 wide, so the display metrics stand in for the
        // screen size.
        int screenWidth = root.getWidth() > 0 ? root.getWidth() : getResources().getDisplayMetrics().widthPixels;
        int screenHeight = root.getHeight() > 0 ? root.getHeight() : getResources().getDisplayMetrics().heightPixels;
        int overlayWidth = receiverWidth(screenWidth, screenHeight, dp(620));
        root.addView(channelOverlay, new FrameLayout.LayoutParams(overlayWidth, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.LEFT));
        root.requestApplyInsets();
        channelGroups.setAdapter(new TextRows(Collections.singletonList(translate("loading"))));
        // A click past the known keys is ignored, which covers the "loading" placeholder row.
        // Choosing a group turns off favourites-only and redraws the group list so the highlight
        // moves.
        channelGroups.setOnItemClickListener((parent, view, index, id) -> { if (index >= channelCategoryKeys.size()) return; channelGroup = channelCategoryKeys.get(index); favoritesOnly = false; channelGroups.setItemChecked(index, true); if (channelGroups.getAdapter() instanceof BaseAdapter) ((BaseAdapter) channelGroups.getAdapter()).notifyDataSetChanged(); fillChannels(); channelList.requestFocus(); });
        channelList.setOnItemClickListener((parent,view,index,id)->{if(index<0||index>=channelRows.size())return;activateReceiverChannel(channelRows.get(index));});
        channelList.setOnItemLongClickListener((parent,view,index,id)->{if(index<channelRows.size())channelActions(channelRows.get(index));return true;});
        channelList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?> parent,View view,int index,long id){if(index<channelRows.size())highlight(channelRows.get(index));}public void onNothingSelected(AdapterView<?> parent){}});
        // A current snapshot fills the lists at once. Otherwise the channel rows are emptied so
        // stale indices cannot be activated, and a build is requested.
        if (channelSnapshotReady()) { installChannelGroups(); fillChannels(); }
        else { channelRows = Collections.emptyList(); channelList.setAdapter(new TextRows(Collections.singletonList(translate("loading")))); requestChannelSnapshot(); }
        channelGroups.requestFocus(); receiverPanel.post(()->{if(receiverPanel!=null)Glitch.panel(this,receiverPanel);});}

    // Landscape screens get a side panel of at most 73% of the width; portrait screens use the full width.
    static int receiverWidth(int screenWidth, int screenHeight, int maximumWidth) {
        // For example, with a 1920×1080 screen and a maximum of 1240 px, the landscape width is
        // min(1240, round(1401.6)) = 1240. A 1080×1920 portrait screen gets 1080. A zero or
        // negative width still returns 1.
        int safeWidth = Math.max(1, screenWidth);
        int width = screenWidth > screenHeight
                ? Math.min(maximumWidth, Math.round(screenWidth * 0.73f))
                : screenWidth;
        return Math.max(1, Math.min(safeWidth, width));
    }

    /**
     * Choosing the channel already playing just closes the overlay, and on a television also hides
     * the controls. Another channel is tuned only when no filter result is pending, so a click is
     * never mapped onto rows about to be replaced.
     */
    private void activateReceiverChannel(Core.Item next) {
        if (next == null || channelOverlay == null || !live()) return;
        if (item != null && Objects.equals(item.id, next.id)) {
            closeChannels();
            UiModeManager manager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
            if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION
                    || (manager != null && manager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)) showControls(false);
        } else if (!receiverFiltering) tune(next);
    }

    /**
     * A group that no longer exists in the snapshot resets to all channels. If the group is
     * missing from the position map, row 2 is checked by default. Focus is given back to the
     * groups list only if it held focus before the adapter was replaced.
     */
    private void installChannelGroups() {
        if (channels == null || channelGroups == null || channelOverlay == null) return;
        boolean groupFocused = channelGroups.hasFocus();
        if (!channels.categoryPositions.containsKey(channelGroup)) channelGroup = "";
        channelCategoryKeys = channels.categoryKeys;
        channelGroups.setAdapter(new TextRows(channels.categoryLabels));
        int checked = channels.categoryPositions.getOrDefault(channelGroup, 2);
        channelGroups.setItemChecked(checked, true); channelGroups.setSelection(checked);
        if (groupFocused) channelGroups.requestFocus();
    }

    private boolean receiverFiltering;
    /**
     * The unfiltered view is taken synchronously. A selection matching the cached inputs is
     * reused. Any other filter runs on the catalogue worker, with receiverFiltering set until the
     * result is installed. That result is dropped if a newer filter started, the overlay was
     * reopened or the snapshot changed.
     */
    private void fillChannels() {
        if (channelList == null || channelOverlay == null) return;
        if (!channelSnapshotReady()) { requestChannelSnapshot(); return; }
        if (filterTask != null) filterTask.cancel(true);
        final int generation = ++filterGeneration;
        final FrameLayout expectedOverlay = channelOverlay;
        final ChannelSnapshot snapshot = channels;
        final String group = channelGroup, current = item.id, query = channelQuery;
        final String emptyLabel = localize("لا توجد قنوات في هذه القائمة", "No channels in this list");
        final boolean favorites = favoritesOnly;
        boolean allRows = group.isEmpty() && !favorites && query.trim().isEmpty();
        if (allRows) { installChannelSelection(snapshot, snapshot.selectRows(group, false, current, emptyLabel, query)); return; }
        if (cachedSelectionSnapshot == snapshot && cachedSelection != null
                && cachedSelectionFavorites == favorites
                && cachedSelectionGroup.equals(group) && cachedSelectionCurrent.equals(current)
                && cachedSelectionQuery.equals(query)) {
            installChannelSelection(snapshot, cachedSelection); return;
        }
        receiverFiltering = true;
        filterTask = catalogueWorker.submit(() -> {
            ChannelSelection selection = snapshot.selectRows(group, favorites, current, emptyLabel, query);
            if (Thread.currentThread().isInterrupted()) return;
            runOnUiThread(() -> {
                if (isDestroyed() || generation != filterGeneration
                        || channelOverlay != expectedOverlay || channels != snapshot) return;
                cachedSelectionSnapshot = snapshot; cachedSelection = selection;
                cachedSelectionGroup = group; cachedSelectionCurrent = current; cachedSelectionQuery = query; cachedSelectionFavorites = favorites;
                installChannelSelection(snapshot, selection);
            });
        });
    }

    /**
     * A selection made from an older snapshot is ignored. Focus returns to whichever list had it
     * before the adapter was swapped. The selected row is highlighted; an empty result clears the
     * preview and shows the empty label.
     */
    private void installChannelSelection(ChannelSnapshot snapshot, ChannelSelection selection) {
        if (channelList == null || channelOverlay == null || channels != snapshot) return;
        boolean listFocused = channelList.hasFocus(); boolean groupFocused = channelGroups != null && channelGroups.hasFocus();
        receiverFiltering = false;
        channelRows = selection.rows; final String emptyLabel = localize("لا توجد قنوات في هذه القائمة", "No channels in this list");
        channelList.setAdapter(channelRows.isEmpty() ? new TextRows(Collections.singletonList(emptyLabel)) : new ChannelRows(snapshot, selection));
        channelList.setEnabled(true); channelList.setSelection(selection.selected);
        if (listFocused) channelList.requestFocus(); else if (groupFocused) channelGroups.requestFocus();
        if (!channelRows.isEmpty()) highlight(channelRows.get(selection.selected));
        else { releasePreview(); highlighted = null; previewInfo.setText(emptyLabel); previewImage.setImageDrawable(null); }
    }

    /**
     * The guide entry opens directly. The other actions write channel preferences on the catalogue
     * worker, and are skipped if the profile or app scope changed after the menu opened.
     * channelRevision is then bumped so the overlay is rebuilt with the new favourite, order or
     * hidden state.
     */
    private void channelActions(Core.Item item){ChannelSnapshot snapshot=channels;boolean favorite=snapshot!=null&&snapshot.favoriteIds.contains(item.id);String[] labels={localize(favorite?"إزالة من المفضلة":"إضافة للمفضلة",favorite?"Remove favourite":"Add favourite"),localize("نقل لأعلى","Move up"),localize("نقل لأسفل","Move down"),localize("إخفاء القناة","Hide channel"),localize("دليل البرامج","Program guide")};choice(item.name,labels,action->{if(action==4){EpgActivity.open(this,item);return;}String profile=prefs.getString("active_profile","Default");String scope=playbackScope;catalogueWorker.execute(()->{if(!profile.equals(prefs.getString("active_profile","Default"))||!scope.equals(app.scope))return;if(action==0)ChannelPrefs.toggleFavorite(getApplicationContext(),app,item);else if(action==1||action==2)ChannelPrefs.move(getApplicationContext(),app,item,action==1?-1:1);else ChannelPrefs.hide(getApplicationContext(),app,item,true);runOnUiThread(()->{if(isDestroyed())return;channelRevision++;requestChannelSnapshot();});});});}

    private void highlight(Core.Item item){highlighted=item;handler.removeCallbacks(previewAction);handler.postDelayed(previewAction,400);}

    /**
     * A muted preview video plays only when the preview URL ends in m3u8, mp4, webm or mpd,
     * ignoring case and optionally followed by a query, such as ".../a.m3u8?x=1". Any other
     * preview is loaded as an image, and the logo is used when there is no preview. The setup
     * releases on any exception and fetches guide data for the row.
     */
    private void loadPreview(Core.Item item) {
        if (item == null || channelOverlay == null) return;
        releasePreview(); String preview = item.previewUrl == null ? "" : item.previewUrl;
        if (!preview.isEmpty() && preview.matches("(?i).*[.](m3u8|mp4|webm|mpd)([?].*)?")) {
            try { Core.url(preview); previewVideo = new PlayerView(this); previewVideo.setUseController(false);
                previewPlayer = new ExoPlayer.Builder(this).setMediaSourceFactory(new DefaultMediaSourceFactory(StreamPlayback.dataSources(this))).build();
                previewVideo.setPlayer(previewPlayer); previewPlayer.setVolume(0f);
                channelOverlay.addView(previewVideo,new FrameLayout.LayoutParams(dp(150),dp(84),Gravity.START|Gravity.BOTTOM));
                previewPlayer.setMediaItem(StreamPlayback.mediaItem(preview)); previewPlayer.prepare(); previewPlayer.play();
            } catch (Exception invalid) { releasePreview(); }
        } else Images.load(previewImage, preview.isEmpty() ? item.logo : preview, "live");
        updatePreviewText(item); requestGuide(item);
    }

    /**
     * Releases the preview player and detaches its view from whatever parent holds it, so the next
     * preview starts from nothing.
     */
    private void releasePreview(){if(previewPlayer!=null){previewPlayer.release();previewPlayer=null;}if(previewVideo!=null&&previewVideo.getParent() instanceof ViewGroup)((ViewGroup)previewVideo.getParent()).removeView(previewVideo);previewVideo=null;}

    private Future<?> liveAuthTask;
    private Core.Cancellation liveAuthCancellation;
    private int liveAuthGeneration;

    /**
     * Pending preview and search callbacks are removed first, so nothing fires into the removed
     * views. Clearing the overlay references makes later insets, filter and preview callbacks skip
     * the panel.
     */
    private void closeChannels(){handler.removeCallbacks(previewAction);handler.removeCallbacks(channelSearchAction);releasePreview();if(channelOverlay!=null){if(channelSearch!=null){InputMethodManager manager=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);if(manager!=null)manager.hideSoftInputFromWindow(channelSearch.getWindowToken(),0);}root.removeView(channelOverlay);channelOverlay=null;receiverPanel=null;channelSearch=null;highlighted=null;showControls(true);}}

    /**
     * Skips a channel whose fetch is running or finished less than 180 s ago. The -300000 default
     * makes a never-fetched id always pass, since now + 300000 exceeds 180000. On the first
     * request for an id, the stored cache is shown before the network fetch. guideGeneration
     * changes only in onDestroy, which voids all late results.
     */
    private void requestGuide(Core.Item target) {
        if (target == null || playbackAccount == null || !"live".equals(target.kind)
                || guideWorker.isShutdown() || leaving) return;
        final String id = target.id;
        if (guideLoading.contains(id) || SystemClock.elapsedRealtime()
                - guideFetched.getOrDefault(id, -300_000L) < 180_000) return;
        guideLoading.add(id);
        final Core.Account account = playbackAccount;
        final int generation = guideGeneration;
        final boolean readCache = !guideCache.containsKey(id);
        guideWorker.execute(() -> {
            if (readCache) {
                List<EpgProgram> cached;
                try { cached = EpgStore.cached(account, target); } catch (Exception failed) { cached = Collections.emptyList(); }
                final List<EpgProgram> immediate = cached;
                runOnUiThread(() -> {
                    if (leaving || isDestroyed() || generation != guideGeneration) return;
                    guideCache.put(id, immediate);
                    if (item != null && item.id.equals(id)) updateProgramme();
                    if (highlighted != null && highlighted.id.equals(id)) updatePreviewText(highlighted);
                });
            }
            List<EpgProgram> loaded;
            try { loaded = EpgStore.fetch(account, target); } catch (Exception failed) { loaded = Collections.emptyList(); }
            final List<EpgProgram> result = loaded;
            runOnUiThread(() -> {
                if (leaving || isDestroyed() || generation != guideGeneration) return;
                guideLoading.remove(id); guideCache.put(id, result);
                guideFetched.put(id, SystemClock.elapsedRealtime());
                if (item != null && item.id.equals(id)) updateProgramme();
                if (highlighted != null && highlighted.id.equals(id)) updatePreviewText(highlighted);
            });
        });
    }

    /**
     * Returns a short notice when no programmes are cached. The current programme is the last one
     * in the list covering now. The following programme is the earliest one starting after now,
     * even if the list is unsorted.
     */
    private String guideText(Core.Item target){
        List<EpgProgram> programs=guideCache.get(target.id);
        if(programs==null||programs.isEmpty())return localize("لم يوفّر المصدر بيانات البرنامج","The source has not supplied programme data");
        long now=System.currentTimeMillis();EpgProgram current=null,following=null;
        for(EpgProgram program:programs){if(program.startMs<=now&&program.endMs>now)current=program;else if(program.startMs>now&&(following==null||program.startMs<following.startMs))following=program;}
        StringBuilder text=new StringBuilder();
        if(current!=null)text.append(localize("الآن: ","Now: ")).append(current.title).append("  ").append(guideTime(current.startMs)).append(" – ").append(guideTime(current.endMs));
        if(following!=null)text.append(text.length()>0?"\n":"").append(localize("التالي: ","Next: ")).append(following.title).append("  ").append(guideTime(following.startMs));
        return text.toString();
    }

    /**
     * Uses the device's 12- or 24-hour format. An empty epg_timezone keeps the default time zone;
     * any other value is passed to TimeZone.getTimeZone.
     */
    private String guideTime(long timeMs){DateFormat format=android.text.format.DateFormat.getTimeFormat(this);String timeZone=prefs.getString("epg_timezone","");if(!timeZone.isEmpty())format.setTimeZone(TimeZone.getTimeZone(timeZone));return format.format(new Date(timeMs));}

    /**
     * Progress is per mille of the first programme covering now. For example, a 10:00 to 11:00
     * slot at 10:15 gives 15/60×1000 = 250. The divisor is at least 1, so a zero-length entry
     * cannot divide by zero.
     */
    private void updateProgramme(){if(!live()||programme==null)return;programme.setText(guideText(item));long now=System.currentTimeMillis();List<EpgProgram> programs=guideCache.get(item.id);int value=0;if(programs!=null)for(EpgProgram program:programs)if(program.startMs<=now&&program.endMs>now){value=(int)((now-program.startMs)*1000.0/Math.max(1,program.endMs-program.startMs));break;}programmeProgress.setProgress(value);}

    private void updatePreviewText(Core.Item target){if(previewInfo!=null)previewInfo.setText(target.name+"\n"+guideText(target));}

    private void immersive(){getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_STABLE);}
    /**
     * Before the UI exists only the flag is stored. Picture-in-picture and the open overlay always
     * force the bars hidden. Showing moves focus to video for live items or to Play otherwise, and
     * schedules auto-hide. Hiding cancels it and re-applies immersive mode.
     */
    private void showControls(boolean value){if(!uiReady){controls=value;return;}if(isInPictureInPictureMode()||channelOverlay!=null)value=false;controls=value;top.setVisibility(value?View.VISIBLE:View.GONE);bottom.setVisibility(value?View.VISIBLE:View.GONE);if(value){if(live())video.requestFocus();else play.requestFocus();scheduleHide();}else{handler.removeCallbacks(hide);if(channelOverlay==null)video.requestFocus();immersive();}}
    /**
     * Auto-hide after 4.5 s is armed only while the player is actually playing, not loading, and
     * no overlay is open, so paused or failed playback keeps its controls.
     */
    private void scheduleHide(){handler.removeCallbacks(hide);if(channelOverlay==null&&!loading&&player!=null&&player.isPlaying())handler.postDelayed(hide,4500);}

    /**
     * Back first closes the overlay, then hides the controls, and leaves the activity only when
     * neither is showing.
     */
    @Override public void onBackPressed(){if(!uiReady){finish();return;}if(channelOverlay!=null){closeChannels();return;}if(controls){showControls(false);return;}super.onBackPressed();}

    /**
     * After OK opens the overlay, tunes or reveals controls, its repeats and release are swallowed
     * until ACTION_UP, so the same press does not also activate the newly focused view. In the
     * overlay, OK activates the selected channel only when the list has focus. With no overlay, OK
     * opens channels for live items unless a control button is focused.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event){int keyCode=event.getKeyCode();if(playbackOkKey!=0&&playbackOkKey==keyCode){if(event.getAction()==KeyEvent.ACTION_UP)playbackOkKey=0;return true;}if(uiReady&&live()&&channelOverlay!=null&&receiverOk(keyCode)&&event.getAction()==KeyEvent.ACTION_DOWN&&event.getRepeatCount()==0&&channelList!=null&&channelList.isEnabled()&&channelList.hasFocus()){int position=channelList.getSelectedItemPosition();if(position>=0&&position<channelRows.size()){playbackOkKey=keyCode;activateReceiverChannel(channelRows.get(position));return true;}}if(uiReady&&channelOverlay==null&&receiverOk(keyCode)&&event.getAction()==KeyEvent.ACTION_DOWN&&event.getRepeatCount()==0){View focused=getCurrentFocus();if(live()&&(!controls||!(focused instanceof Button))){playbackOkKey=keyCode;showChannels();return true;}if(!live()&&!controls&&!(focused instanceof Button)){playbackOkKey=keyCode;showControls(true);return true;}}return super.dispatchKeyEvent(event);}

    /**
     * The keys that count as OK: D-pad centre, both Enter keys and gamepad A.
     */
    private static boolean receiverOk(int keyCode){return keyCode==KeyEvent.KEYCODE_DPAD_CENTER||keyCode==KeyEvent.KEYCODE_ENTER||keyCode==KeyEvent.KEYCODE_NUMPAD_ENTER||keyCode==KeyEvent.KEYCODE_BUTTON_A;}

    /**
     * Digit keys on live items build up to five digits and jump 1.2 s after the last press; a
     * sixth digit starts a new number. While the overlay is open, other keys go to the lists. With
     * the controls hidden, D-pad up and down change channel on live items, and left and right seek
     * on other items.
     */
    @Override public boolean onKeyDown(int keyCode,KeyEvent event){if(live()&&keyCode>=KeyEvent.KEYCODE_0&&keyCode<=KeyEvent.KEYCODE_9){if(digits.length()>=5)digits="";digits+=(keyCode-KeyEvent.KEYCODE_0);status.setText(localize("القناة ","Channel ")+digits);showControls(true);handler.removeCallbacks(numberAction);handler.postDelayed(numberAction,1200);return true;}if(channelOverlay!=null)return super.onKeyDown(keyCode,event);if(live()){if(keyCode==KeyEvent.KEYCODE_CHANNEL_UP){changeChannel(-1);return true;}if(!controls&&keyCode==KeyEvent.KEYCODE_DPAD_UP){changeChannel(-1);return true;}if(keyCode==KeyEvent.KEYCODE_CHANNEL_DOWN||(!controls&&keyCode==KeyEvent.KEYCODE_DPAD_DOWN)){changeChannel(1);return true;}if(keyCode==KeyEvent.KEYCODE_MENU){showChannels();return true;}if(keyCode==KeyEvent.KEYCODE_MEDIA_PREVIOUS){lastChannel();return true;}}if(!controls&&(keyCode==KeyEvent.KEYCODE_DPAD_CENTER||keyCode==KeyEvent.KEYCODE_ENTER)){showControls(true);return true;}if(!controls&&keyCode==KeyEvent.KEYCODE_DPAD_LEFT){seekBy(-seekStep());return true;}if(!controls&&keyCode==KeyEvent.KEYCODE_DPAD_RIGHT){seekBy(seekStep());return true;}if(keyCode==KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE){togglePlay();return true;}if(keyCode==KeyEvent.KEYCODE_MEDIA_PLAY){if(player!=null)player.play();return true;}if(keyCode==KeyEvent.KEYCODE_MEDIA_PAUSE){if(player!=null)player.pause();return true;}if(controls)scheduleHide();return super.onKeyDown(keyCode,event);}

    /**
     * A seek payload is seconds, clamped to ±600; for example "900" seeks forward 600 s, and a
     * non-numeric payload is ignored. Direction and select actions are replayed as synthetic key
     * down and up events, so they follow the same paths as a remote.
     */
    public void handleRemote(String action,String payload){if("play_pause".equals(action)){togglePlay();return;}if("play".equals(action)){if(player!=null)player.play();return;}if("pause".equals(action)){if(player!=null)player.pause();return;}if("seek".equals(action)){try{seekBy(Math.max(-600,Math.min(600,Long.parseLong(payload)))*1000L);}catch(Exception ignored){}return;}if("next".equals(action)){changeChannel(1);return;}if("previous".equals(action)){changeChannel(-1);return;}if("last_channel".equals(action)){lastChannel();return;}if("channels".equals(action)){showChannels();return;}if("volume_up".equals(action)||"volume_down".equals(action)){AudioManager audio=(AudioManager)getSystemService(AUDIO_SERVICE);audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,"volume_up".equals(action)?AudioManager.ADJUST_RAISE:AudioManager.ADJUST_LOWER,AudioManager.FLAG_SHOW_UI);return;}if("home".equals(action)){finish();return;}if("back".equals(action)){onBackPressed();return;}int keyCode=-1;if("up".equals(action))keyCode=KeyEvent.KEYCODE_DPAD_UP;else if("down".equals(action))keyCode=KeyEvent.KEYCODE_DPAD_DOWN;else if("left".equals(action))keyCode=KeyEvent.KEYCODE_DPAD_LEFT;else if("right".equals(action))keyCode=KeyEvent.KEYCODE_DPAD_RIGHT;else if("select".equals(action))keyCode=KeyEvent.KEYCODE_DPAD_CENTER;if(keyCode>=0){dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,keyCode));dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,keyCode));}}
    /**
     * Without a player, the last saved position is reported. A JSON failure returns whatever
     * fields were already set.
     */
    public JSONObject remoteState(){JSONObject state=new JSONObject();try{state.put("currentTitle",item==null?"":item.name);state.put("itemId",item==null?"":item.id);state.put("kind",item==null?"":item.kind);state.put("scope",app==null?"":app.scope);state.put("positionMs",player==null?position:Math.max(0,player.getCurrentPosition()));state.put("durationMs",duration());state.put("isPlaying",player!=null&&player.isPlaying());state.put("updatedAt",System.currentTimeMillis());}catch(JSONException ignored){}return state;}

    /**
     * Binds rows from one fixed snapshot and selection, so a redraw cannot mix rows from a newer
     * build.
     */
    private final class ChannelRows extends BaseAdapter {
        private final ChannelSelection selection;
        private final ChannelSnapshot snapshot;
        ChannelRows(ChannelSnapshot snapshot, ChannelSelection selection) { this.snapshot = snapshot; this.selection = selection; }
        public int getCount(){return selection.rows.size();} public Object getItem(int position){return selection.rows.get(position);} public long getItemId(int position){return position;}
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout row;
            TextView number,title; ImageView logo;
            // Reuses a row only when it carries the holder array set below, so views from other
            // adapters are rebuilt rather than mis-cast.
            if(convertView instanceof LinearLayout&&convertView.getTag()instanceof Object[]){
                row=(LinearLayout)convertView;Object[] hold=(Object[])row.getTag();number=(TextView)hold[0];logo=(ImageView)hold[1];title=(TextView)hold[2];
            } else {
                row=new LinearLayout(PlayerActivity.this);row.setGravity(Gravity.CENTER_VERTICAL);row.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);row.setPadding(dp(5),dp(4),dp(5),dp(4));
                number=Ui.text(PlayerActivity.this,"",11);number.setTextColor(0xFFC7D2E5);number.setGravity(Gravity.CENTER);row.addView(number,new LinearLayout.LayoutParams(dp(32),LinearLayout.LayoutParams.MATCH_PARENT));
                logo=new ImageView(PlayerActivity.this);logo.setScaleType(ImageView.ScaleType.FIT_CENTER);row.addView(logo,new LinearLayout.LayoutParams(dp(30),dp(30)));
                title=Ui.text(PlayerActivity.this,"",12);title.setPadding(dp(6),0,dp(3),0);title.setMaxLines(2);title.setEllipsize(TextUtils.TruncateAt.END);row.addView(title,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));
                row.setTag(new Object[]{number,logo,title});row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(54)));
            }
            Core.Item current=selection.rows.get(position);boolean playing=item!=null&&item.id.equals(current.id);
            // The number is the channel's position in the full snapshot plus one, padded to three
            // digits, so a filtered list keeps the same numbers. For example, index 6 shows "007".
            number.setText(String.format(Locale.US,"%03d",snapshot.indexById.getOrDefault(current.id,position)+1));
            // The channel now playing gets a marker, accent colour and border, and favourites get
            // a heart before the name.
            title.setText((playing?"▶ ":"")+(snapshot.favoriteIds.contains(current.id)?"♥ ":"")+current.name);title.setTextColor(playing?0xFFFFCE82:Color.WHITE);row.setBackground(Ui.shape(playing?0x60536785:Color.TRANSPARENT,playing?0xFFFFB64D:Color.TRANSPARENT,playing?2:0,6,PlayerActivity.this));
            Images.load(logo,current.logo,"live");row.setContentDescription(number.getText()+" "+current.name+(playing?localize("، تعمل الآن",", playing now"):""));return row;
        }
    }

    private int playbackOkKey;

    /**
     * Plain label rows, used for placeholders, empty results and the group list.
     */
    private class TextRows extends BaseAdapter {
        private final List<String> labels; TextRows(List<String> labels){this.labels=labels;}
        public int getCount(){return labels.size();} public Object getItem(int position){return labels.get(position);} public long getItemId(int position){return position;}
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view=convertView instanceof TextView?(TextView)convertView:Ui.text(PlayerActivity.this,"",12);
            // Rows are numbered and highlighted as groups only when this adapter is shown in the
            // groups list and holds the snapshot's own category label list, compared by reference.
            boolean category=parent==channelGroups&&channels!=null&&labels==channels.categoryLabels;
            boolean selected=category&&position<channelCategoryKeys.size()&&channelGroup.equals(channelCategoryKeys.get(position));
            view.setText((category?String.format(Locale.US,"%03d  ",position+1):"")+labels.get(position));view.setTextColor(selected?0xFFFFCE82:Color.WHITE);
            view.setBackground(Ui.shape(selected?0x60536785:Color.TRANSPARENT,selected?0xFFFFB64D:Color.TRANSPARENT,selected?2:0,6,PlayerActivity.this));
            view.setPadding(dp(7),dp(6),dp(7),dp(6));view.setMaxLines(2);view.setGravity(Gravity.CENTER_VERTICAL);view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(54)));return view;
        }
    }

    /**
     * Called both after onCreate's resolution and from onStart; only the later of the two finds
     * every condition true and starts playback. tick is removed before posting so it never runs
     * twice.
     */
    private void startPlaybackIfReady(){if(stopped||leaving||!playbackReady||!uiReady)return;if(player==null){createEngine();resolveAndStart();}handler.removeCallbacks(tick);handler.post(tick);if(live())requestChannelSnapshot();}
    /**
     * Bumping loadGeneration voids pending resolves and delayed reconnects. The position and play
     * state are saved before release, so onStart can resume from them.
     */
    private void releasePlayback(){loadGeneration++;if(resolveTask!=null)resolveTask.cancel(true);cancelLiveAuthentication();if(player!=null){position=Math.max(0,player.getCurrentPosition());resume=player.getPlayWhenReady();saveRecent();if(video!=null)video.setPlayer(null);player.release();player=null;}releasePreview();handler.removeCallbacks(tick);handler.removeCallbacks(hide);handler.removeCallbacks(previewAction);}
    @Override protected void onStart(){super.onStart();stopped=false;if(watchParty!=null)watchParty.onForeground();startPlaybackIfReady();}
    @Override protected void onResume(){super.onResume();if(watchParty!=null)watchParty.onForeground();}
    /**
     * Playback continues through onStop while in picture-in-picture, while screen-capture consent
     * is pending, or during a watch-share grace period. In the grace case recording still stops.
     * In every other case playback stops and is released.
     */
    @Override protected void onStop(){playbackOkKey=0;final boolean pictureInPicture=isInPictureInPictureMode()||PlaybackCapture.isConsentPending(this);if(watchParty!=null)watchParty.onBackground(pictureInPicture);final boolean brieflyExternal=watchParty!=null&&watchParty.hasExternalShareGrace();if(!leaving&&!isFinishing()&&(pictureInPicture||brieflyExternal)){if(!pictureInPicture)PlaybackCapture.stopRecording(this);}else{stopped=true;PlaybackCapture.stopRecording(this);releasePlayback();}super.onStop();}
    @Override protected void onActivityResult(int request,int result,Intent data){if(!PlaybackCapture.onActivityResult(this,request,result,data))super.onActivityResult(request,result,data);}
    @Override public void onRequestPermissionsResult(int request,String[] permissions,int[] results){if(!PlaybackCapture.onRequestPermissionsResult(this,request,permissions,results))super.onRequestPermissionsResult(request,permissions,results);}
    /**
     * Generations are bumped and tasks cancelled before the workers shut down, so results still in
     * flight are dropped. app.playing is cleared only when it still points at this activity's item
     * and the activity is not being recreated, leaving a newer selection in place.
     */
    @Override protected void onDestroy(){leaving=true;stopped=true;if(watchParty!=null)watchParty.destroy();PlaybackCapture.stopRecording(this);releasePlayback();if(prefs!=null)prefs.unregisterOnSharedPreferenceChangeListener(preferenceListener);channelGeneration++;filterGeneration++;guideGeneration++;offlineAccessGeneration++;if(snapshotTask!=null)snapshotTask.cancel(true);if(filterTask!=null)filterTask.cancel(true);handler.removeCallbacksAndMessages(null);playbackWorker.shutdownNow();liveAuthWorker.shutdownNow();catalogueWorker.shutdownNow();guideWorker.shutdownNow();historyWorker.shutdown();super.onDestroy();if(!isChangingConfigurations()&&app!=null&&(app.playing==item||app.playing==selectionAtOpen)){app.playing=null;app.playlist=Collections.emptyList();}playbackPlaylist=Collections.emptyList();nextEpisodes=Collections.emptyMap();channels=null;cachedSelectionSnapshot=null;cachedSelection=null;snapshotSource=null;buildingSource=null;attemptedStreamUrls.clear();}
    /**
     * An open overlay is closed and reopened so its width is recomputed for the new screen size.
     */
    @Override public void onConfigurationChanged(Configuration newConfiguration){super.onConfigurationChanged(newConfiguration);applyAspect();immersive();if(channelOverlay!=null){closeChannels();showChannels();}}
    @Override public void onPictureInPictureModeChanged(boolean active,Configuration newConfiguration){super.onPictureInPictureModeChanged(active,newConfiguration);showControls(!active);}
    /**
     * Without a player, the last saved position and play state are stored, so recreation resumes
     * where playback stopped.
     */
    @Override protected void onSaveInstanceState(Bundle state){state.putLong("position",player==null?position:player.getCurrentPosition());state.putBoolean("play",player==null?resume:player.getPlayWhenReady());state.putString("url",url);super.onSaveInstanceState(state);}
    /**
     * leaving is set before super.finish, so the following onStop releases playback instead of
     * keeping it alive for picture-in-picture.
     */
    @Override public void finish(){leaving=true;if(watchParty!=null)watchParty.close();PlaybackCapture.stopRecording(this);super.finish();overridePendingTransition(0,0);}
}
