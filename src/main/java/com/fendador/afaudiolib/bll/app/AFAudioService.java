/*
 * Runs audio playback as an Android service that takes commands from two sources, messages on the
 * AfApi inbound stream and intents delivered to onStartCommand (including those fired by
 * notification buttons), and forwards them to an AudioController. On Lollipop and later it keeps a
 * MediaSession whose metadata tracks the current channel and whose active flag follows play and
 * pause; session callbacks route back into the same play and pause methods. The notification is
 * rebuilt from scratch on each update, shows the channel name, and carries previous, play/pause,
 * next and close actions whose pending intents re-enter onStartCommand. Teardown hides the
 * notification, releases the session, pauses and stops, then destroys the controller.
 */
package com.fendador.afaudiolib.bll.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.fendador.afaudiolib.R;
import com.fendador.afaudiolib.api.AfApi;
import com.fendador.afaudiolib.bll.colleagues.AudioController;
import com.fendador.afaudiolib.bll.helpers.LG;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class AFAudioService extends Service
  implements AudioController.OnChannelChangedListener {

  public static final String TAG = "AFAudioService";
  public static final String PLAY =
    "com.fendador.afaudiolib.bll.app.AFAudioService.PLAY";
  public static final String PAUSE =
    "com.fendador.afaudiolib.bll.app.AFAudioService.PAUSE";
  public static final String PREV =
    "com.fendador.afaudiolib.bll.app.AFAudioService.PREV";
  public static final String NEXT =
    "com.fendador.afaudiolib.bll.app.AFAudioService.NEXT";
  public static final String STOP =
    "com.fendador.afaudiolib.bll.app.AFAudioService.STOP";
  public static final String CLOSE =
    "com.fendador.afaudiolib.bll.app.AFAudioService.CLOSE";
  /**
   * Request code used only for the close action's PendingIntent; every other action built by
   * pendingIntentBuilder uses request code 1.
   */
  public static final int CLOSE_FENDADOR_REQUEST = 1001;

  // to fetch instance of this service
  public static AFAudioService instance;

  // audio controller
  private AudioController mAudioController;

  // key for notification
  private final int NOTIFY_ID = TAG.hashCode();

  // app name for notification
  private String mAppTitle = null;
  /**
   * Replaced with a fresh RemoteViews on every buildNotification call; updateNotification may swap
   * it for the built notification's contentView before filling in channel and button state.
   */
  private RemoteViews mNotificationView;
  /**
   * Last notification built; updateNotification returns it even when a rebuild fails, so it can be
   * stale or still null.
   */
  private Notification mNotification;
  /**
   * Set in onCreate; while it is null buildNotification builds nothing and hideNotifcations skips
   * cancelling and stopForeground.
   */
  private NotificationManager mNotifyManager;

  // Android 5 stuff
  private MediaSession mMediaSession;
  /**
   * Recreated from mSessionToken on each updateMediaSession; the shared callback is registered on
   * it only while the notification is showing.
   */
  private MediaController mMediaController;
  private MediaController.TransportControls mTransportControls;
  /**
   * Taken from the session in setupMediaSession and attached to the media-style notification so
   * the system links the two.
   */
  private MediaSession.Token mSessionToken;
  /**
   * Created only on Lollipop and later, matching every place that registers it.
   */
  private MediaControllerCallback mMediaControllerCallback;

  /**
   * Disposed in onDestroy so no further API messages reach this service.
   */
  private Disposable mApiSubscription;

  /**
   * Static, so the value is shared by every instance in the process; it makes showNotifications
   * and hideNotifcations act once per show/hide cycle and gates controller callback registration.
   */
  private static boolean mIsNotificationShowing = false;
  /**
   * Static count of play calls in the process, only ever incremented; zero means audio has never
   * been started, so play uses startAudio once and restartAudio afterwards.
   */
  private static AtomicInteger mStartCount = new AtomicInteger(0);

  private static AfApi _api = null;
  /**
   * Lazily creates one AfApi per process; synchronized on the class so two first callers cannot
   * each create their own.
   */
  public static synchronized AfApi api() {
    if (_api == null)
      _api = new AfApi();
    return _api;
    }

  /**
   * Publishes itself through instance and registers as the controller's channel listener before
   * onCreate runs, so a channel change at any later point refreshes session metadata.
   */
  public AFAudioService() {
    super();
    instance = this; // for easy access
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      mMediaControllerCallback = new MediaControllerCallback();
      }
      mAudioController = new AudioController().addChannelChangedListener(this);
    }

  @Override
  public void onCreate(){
    super.onCreate();
    // The API receives the application context, not the service itself.
    api().setAppContext(getApplicationContext());
    // android 5 stuff
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // Runs before any notification is built so mSessionToken is already set when the media style
      // is attached.
      setupMediaSession();
    }

    mNotifyManager =
      (NotificationManager) getApplicationContext()
        .getSystemService(Context.NOTIFICATION_SERVICE);

    // now subscribe messages from the api
    mApiSubscription = api().inMsgs().asFlowable()
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(msg -> {
        // Messages are observed on the main thread, the same thread onStartCommand runs on, so the
        // two command paths run one after the other.
        if (msg instanceof AfApi.InitAudioSubsystemMsg) {
          mAudioController.initAudioSubsystem();
          }
        else if (msg instanceof AfApi.DestroyAudioSubsystemMsg) {
          // Runs the full teardown path directly, which also disposes this subscription.
          onDestroy();
          }
        else if (msg instanceof AfApi.StartAudioMsg) {
          // Pausing first means play finds audio stopped whenever pauseAudio stops it, so a start
          // message makes play call startAudio or restartAudio instead of leaving current playback
          // untouched.
          pause();
          play();
          }
        else if (msg instanceof AfApi.StopAudioMsg) {
          pause();
          }
        else if (msg instanceof AfApi.NextAudioMsg) {
          next();
          }
        else if (msg instanceof AfApi.PrevAudioMsg) {
          previous();
          }
        else if (msg instanceof AfApi.CloseAudioMsg) {
          close();
          }
        else if (msg instanceof AfApi.StartDiscoveryMsg) {
          mAudioController.startDiscovery();
          }
        else if (msg instanceof AfApi.StopDiscoveryMsg) {
          mAudioController.stopDiscovery();
          }
        else if (msg instanceof AfApi.SetChannelMsg) {
          // The only message with a payload; its channel number goes straight to the controller,
          // whose listener then refreshes session metadata.
          AfApi.SetChannelMsg channelMsg = (AfApi.SetChannelMsg) msg;
          mAudioController.setChannel(channelMsg.channel());
          }
        });
      }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent, which the system passes when it recreates a sticky service, carries no action
    // and is ignored, as is an empty action.
    String action = (null != intent) ? intent.getAction() : null;
    if (action != null && !action.isEmpty()) {
      boolean updateNotification = true;
      switch (action) {
        case PREV:
          previous();
          break;

        case NEXT:
          next();
          break;

        // Close hides the notification, so refreshing it afterwards would post it again.
        case CLOSE:
          close();
          updateNotification = false;
          break;

        // Stop has no separate behaviour and falls through to pause.
        case PAUSE:
        case STOP:
          pause();
          break;

        case PLAY:
          play();
          break;

        default:
          break;
        }

      if (updateNotification) {
        updateNotification();
        }
      }

    // Sticky: if the system kills the service it recreates it later and calls this method with a
    // null intent.
    return Service.START_STICKY;
  }

  @Override
  public void onDestroy() {
    LG.Debug(TAG, "AFAudioService onDestroy");
    // Disposed before teardown so no API message can reach the controller while it is being
    // destroyed.
    mApiSubscription.dispose();
    shutdownService();
    super.onDestroy();
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    // Removing the app's task tears down audio, session and notification and, through quit, stops
    // the service.
    shutdownService();
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind gets a new binder, but every binder hands back this same service.
    return new AFAudioBinder();
  }

  @Override
  public void onChannelChanged(int channelNum) {
    // Below Lollipop there is no session; a channel change is only visible when the notification
    // is next rebuilt.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

      updateMediaSession();
      }
    }

  // Binder so clients can access this Service
  public class AFAudioBinder extends Binder {
    public AFAudioService getService() {
      // Return this instance so clients can call public methods
      return AFAudioService.this;
      }
    }

  public AudioController getAudioController() {
    return mAudioController;
  }

  /**
   * Pauses only when the controller reports playing, but always deactivates the session, so
   * repeated calls leave audio paused and the session inactive.
   */
  public synchronized void pause(){
    if ( mAudioController.isAudioPlaying() ) {
      mAudioController.pauseAudio();
      }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      setMediaSessionActive(false);
      }
    }

  /**
   * Leaves audio alone if already playing; otherwise the first play in the process calls
   * startAudio and later ones restartAudio. Example: play, pause, play gives startAudio then
   * restartAudio with the count ending at 2. The counter grows on every call, playing or not.
   */
  public synchronized void play() {
    if ( !mAudioController.isAudioPlaying() ) {
      if ( mStartCount.get() == 0 ) {
        mAudioController.startAudio();
        }
      else {
        mAudioController.restartAudio();
        }
      }

    mStartCount.incrementAndGet();
    // The session is marked active only if the controller reports playing after the start, so a
    // start that did not begin playback leaves it inactive.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // set active based on AudioController status
      setMediaSessionActive(mAudioController.isAudioPlaying());
      }
    }

  /**
   * Pauses before stopSelf so audio and the session are idle when the service stops.
   */
  public synchronized void quit() {
    pause();
    stopSelf();
    }

  /**
   * Hides the notification, pauses, then tells API listeners the application should finish; this
   * method does not stop the service.
   */
  public synchronized void close() {
    hideNotifcations();
    pause();
    api().outMsgs().send(new AfApi.ApplicationFinishMsg());
    }

  /**
   * Returns the controller's result; channel changes reach session metadata through
   * onChannelChanged rather than here.
   */
  public synchronized boolean next() {
    return mAudioController.nextChannel();
  }

  public synchronized boolean previous() {
    return mAudioController.previousChannel();
  }

  /**
   * Acts only when no notification is showing and audio is playing; otherwise it does nothing, so
   * calling it before play shows nothing.
   */
  public void showNotifications() {
    if ( mIsNotificationShowing == false ) {
      try {
        if ( mAudioController.isAudioPlaying() ) {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            handleMediaCallback(true);
            }

          Notification note = updateNotification();
          // Uses the same id that buildNotification posts with, so the posted notification becomes
          // the foreground one rather than a second entry.
          startForeground(NOTIFY_ID, note);
          // Set only after startForeground succeeds; an exception leaves it false so a later call
          // tries again.
          mIsNotificationShowing = true;
          }
        }
      catch (RuntimeException re) {
        LG.Error(TAG, "RUNTIME EX", re);
        }
      catch (Exception e) {
        LG.Error(TAG, "RUNTIME EX", e);
        }
      }
    }

  /**
   * The flag is cleared first, so a failure below still leaves the service treating the
   * notification as hidden.
   */
  public void hideNotifcations() {
    if ( mIsNotificationShowing == true ) {
      mIsNotificationShowing = false;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        handleMediaCallback(false);
        }

      if (mNotifyManager != null) {
        try {
          mNotifyManager.cancel(NOTIFY_ID);
        }
        catch (Exception e) {
          LG.Error(TAG, "FAILED TO CANCEL NOTIFICATION", e);
          }

        // Drops foreground status and removes its notification; skipped along with the cancel when
        // mNotifyManager is null.
        stopForeground(true);
        }
      }
    }

  // used to create a channel in a new Android
  @RequiresApi(api = Build.VERSION_CODES.O)
  private String createNotificationChannel() {
    // The channel id is TAG, the same value buildNotification uses as its default; creating a
    // channel again with an existing id does not add a second one.
    String notificationChannel = TAG;
    String channelName = getString(R.string.app_name);
    int importance = NotificationManager.IMPORTANCE_HIGH;
    NotificationChannel notificationChannelDefault = new NotificationChannel(notificationChannel, channelName, importance);

    notificationChannelDefault.enableVibration(false);
    notificationChannelDefault.enableLights(true);

    notificationChannelDefault.setLightColor(ContextCompat.getColor(this, R.color.waio_blue));
    notificationChannelDefault.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    notificationChannelDefault.setShowBadge(true);
    // A null sound keeps this high-importance channel silent; vibration is already off.
    notificationChannelDefault.setSound(null, null);
    mNotifyManager.createNotificationChannel(notificationChannelDefault);
    return notificationChannel;
  }

  // shuts down the service and clears all active components
  private void shutdownService() {
      // Order: hide the notification, release the session, pause and stop through quit, destroy
      // the controller last. The first exception skips all remaining steps and is only logged.
      try {
        hideNotifcations();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          releaseMediaSession();
          }
        quit();
        mAudioController.onDestroy();
      } catch (Exception e) {
          LG.Error(TAG, "shutdownService() Exception", e);
      }
  }

  /********* handle android5+ media session ****/
  private synchronized MediaSession getMediaSession() {
    // Lazily created and synchronized, so callers always get the same session until it is
    // released.
    if ( mMediaSession == null ) {
      mMediaSession = new MediaSession(this, getString(R.string.app_name));
      }
    return mMediaSession;
    }

  /**
   * Handles play, pause and stop from media buttons and system controls; each refreshes the
   * notification so its play/pause icon and intent follow the new state.
   */
  public class MediaSessionCallback extends MediaSession.Callback {
    @Override
    public void onPlay() {
      play();
      updateNotification();
      }
    @Override
    public void onPause() {
      pause();
      updateNotification();
      }
    @Override
    public void onStop() {
      pause(); // stop for now
      updateNotification();
      }
    }

  private void setupMediaSession() {
    if ( mMediaSession == null ) { // Avoid duplication
      MediaSession session = getMediaSession();
      if ( null == session ) {
        // hopefully never
        return;
        }
      session.setCallback(new MediaSessionCallback());
      // Kept for the media controller built in updateMediaSession and for the notification's media
      // style.
      mSessionToken = session.getSessionToken();
      session.setFlags(MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS |
        MediaSession.FLAG_HANDLES_MEDIA_BUTTONS);
      // The session activity uses request code 1001114, distinct from the 1111 used for the
      // notification's content intent.
      Intent intent = new Intent(getApplicationContext(), AFAudioService.class);
      PendingIntent pi =
        PendingIntent.getActivity(getApplicationContext(), 1001114,
          intent, PendingIntent.FLAG_UPDATE_CURRENT);
      session.setSessionActivity(pi);
      // Builds the controller from the new token and publishes the initial channel metadata.
      updateMediaSession();
      }
    }

  /**
   * The controller callback is unregistered only while the notification is marked showing; the
   * session is released whenever one exists.
   */
  private void releaseMediaSession() {
    if ( null != mMediaController && mIsNotificationShowing ) {
      mMediaController.unregisterCallback(mMediaControllerCallback);
      }
    if (null != mMediaSession) {
      mMediaSession.release();
      }
    }

  /**
   * Rebuilds the controller on each call: the old one is unregistered first so the shared callback
   * is not left on two controllers, and it is re-registered only while the notification is
   * showing. Metadata is set last.
   */
  private void updateMediaSession() {
    MediaSession session = getMediaSession();
    if ( null == session ) {
      //hopefully never
      return;
      }
    if ( mMediaController != null ) {
      mMediaController.unregisterCallback(mMediaControllerCallback);
      }
    if (mSessionToken != null) {
      mMediaController = new MediaController(getApplicationContext(), mSessionToken);
      mTransportControls = mMediaController.getTransportControls();
      }
    if ( mMediaController != null && mIsNotificationShowing ) {
      mMediaController.registerCallback(mMediaControllerCallback);
      }
    session.setMetadata(getChannelMetaData());
    }

  /**
   * Does nothing until updateMediaSession has built a controller.
   */
  private void handleMediaCallback(boolean register) {
    if ( null != mMediaController ) {
      if (register) {
        mMediaController.registerCallback(mMediaControllerCallback);
        }
      else {
        mMediaController.unregisterCallback(mMediaControllerCallback);
        }
      }
    }

  /**
   * Marks the media session as active or inactive.
   *
   * @param isActive whether the session should be active
   */
  private void setMediaSessionActive(boolean isActive ) {
    MediaSession session = getMediaSession();
    if ( null == session ) {
      // shouldn't happen
      return;
      }
    // Play sets this from the controller's playing state; pause always sets it false.
    session.setActive(isActive);
    }

  /**
   * Media id is the channel number as decimal text, so channel 7 gives "7"; album is the app name
   * and artist is the notify_channel string formatted with the channel name.
   */
  private MediaMetadata getChannelMetaData() {
    return new MediaMetadata.Builder()
      .putString(MediaMetadata.METADATA_KEY_MEDIA_ID,
        Integer.toString(mAudioController.getCurrentChannel()))
      .putString(MediaMetadata.METADATA_KEY_ALBUM,
        getString(R.string.app_name))
      .putString(MediaMetadata.METADATA_KEY_ARTIST,
        getString(R.string.notify_channel, mAudioController.getCurrentChannelName()))
      .build();
    }

  /**
   * Every override only calls the base implementation, so registering it makes the controller
   * listen without changing any state here.
   */
  public class MediaControllerCallback extends MediaController.Callback {
    @Override
    public void onSessionDestroyed() {
      super.onSessionDestroyed();
      }
    @Override
    public void onSessionEvent(String event, Bundle extras) {
      super.onSessionEvent(event, extras);
      }
    @Override
    public void onPlaybackStateChanged(PlaybackState state) {
      super.onPlaybackStateChanged(state);
      }
    @Override
    public void onMetadataChanged(MediaMetadata metadata) {
      super.onMetadataChanged(metadata);
      }
    @Override
    public void onQueueChanged(List<MediaSession.QueueItem> queue) {
      super.onQueueChanged(queue);
      }
    @Override
    public void onQueueTitleChanged(CharSequence title) {
      super.onQueueTitleChanged(title);
      }
    @Override
    public void onExtrasChanged(Bundle extras) {
      super.onExtrasChanged(extras);
      }
    @Override
    public void onAudioInfoChanged(MediaController.PlaybackInfo info) {
      super.onAudioInfoChanged(info);
      }
    }
  /******* end android 5+ MediaSession stuff *******************/

  /**
   * This is basically building a notification from nothing for consistency.
   *
   * @return Notification Object
   */
  private Notification buildNotification() {
    // Without a notification manager nothing is built or posted and the previous mNotification,
    // possibly null, is returned.
    if (mNotifyManager != null) {
      try {
        // Content intent for tapping the notification body; assigned to the built notification
        // further down.
        Intent intent = new Intent(getApplicationContext(), AFAudioService.class);
        PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 1111,
          intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // now the remote view
        mNotificationView = new RemoteViews(getPackageName(), R.layout.player_notification_layout);
        // Default channel id; on Oreo and later it is replaced by the value
        // createNotificationChannel returns, which is the same id.
        String notificationChannel = TAG;

        // Android 5 and above use media style notifications
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          Notification.Builder builder;
          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this);
            } else {
              // Android 8 or higher needs a notification channel.
              notificationChannel = createNotificationChannel();
              builder = new Notification.Builder(this, notificationChannel);
              }
              builder.setGroup(getString(R.string.app_name))
                .setSmallIcon(R.drawable.note_icon)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                     .setOnlyAlertOnce(true)
                     .setVisibility(Notification.VISIBILITY_PUBLIC)
                     .setPriority(Notification.PRIORITY_MAX)
                     .setGroup(getString(R.string.app_name))
                     .setOngoing(true);
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Notification.DecoratedMediaCustomViewStyle mediaSt = new Notification.DecoratedMediaCustomViewStyle();
                // Indexes follow the order actions are added below: 0 previous, 1 play/pause, 2
                // next, 3 close, so play/pause and close show in compact view.
                mediaSt.setShowActionsInCompactView(1, 3);
                if (mSessionToken != null) {
                  mediaSt.setMediaSession(mSessionToken);
                  }
                // The same RemoteViews serves as both collapsed and expanded custom content.
                builder.setCustomContentView(mNotificationView)
                       .setCustomBigContentView(mNotificationView)
                       .setStyle(mediaSt);
                } else {
                  // Lollipop and Marshmallow use plain MediaStyle with the view set as the
                  // content.
                  Notification.MediaStyle ms = new Notification.MediaStyle().setShowActionsInCompactView(1, 3);
                  if (mSessionToken != null) {
                    ms.setMediaSession(mSessionToken);
                    }
                    builder.setStyle(ms)
                           .setContent(mNotificationView);
                    }

                    // Icon and label show the action a tap will take, pause while playing and play
                    // otherwise, matching the intent pauseIntentBuilder returns.
                    int img = mAudioController.isAudioPlaying() ? R.drawable.ic_small_pause : R.drawable.ic_small_play;
                    String pp = getString(mAudioController.isAudioPlaying() ? R.string.pause : R.string.play);
                    Notification.Action aPlay =
                      new Notification.Action.Builder(img, pp, pauseIntentBuilder()).build();
                    Notification.Action aPrev =
                      new Notification.Action.Builder(R.drawable.ic_small_previous, getString(R.string.previous), pendingIntentBuilder(PREV)).build();
                    Notification.Action aNext =
                      new Notification.Action.Builder(R.drawable.ic_small_next, getString(R.string.next), pendingIntentBuilder(NEXT)).build();
                    Notification.Action aClose =
                      new Notification.Action.Builder(R.drawable.ic_small_close, getString(R.string.close_app), pendingIntentBuilder(
                        CLOSE)).build();

                    // Adding actions in this order is what gives the compact view indexes 1 and 3
                    // their meaning.
                    builder
                      .addAction(aPrev)
                      .addAction(aPlay)
                      .addAction(aNext)
                      .addAction(aClose);
                    mNotification = builder.build();

                    if ( mAppTitle != null ) {
                      mNotificationView.setTextViewText(R.id.notification_title, mAppTitle);
                      }
              }
              else {
                // This is pre-Android 5 and uses older support stuff.
                mNotification = new NotificationCompat.Builder(this)
                  .setContent(mNotificationView)
                  .setSmallIcon(R.drawable.note_icon)
                  .setOnlyAlertOnce(true)
                  .setOngoing(true).build();
                if ( mAppTitle != null ) {
                  mNotificationView.setTextViewText(R.id.notification_title, mAppTitle);
                  }
                }

                // The content intent and view are set on the built object, which is posted
                // immediately, so every build also shows the notification.
                if ( mNotification != null ) {
                  mNotification.contentIntent = pi;
                  mNotification.contentView = mNotificationView;
                  mNotifyManager.notify(NOTIFY_ID, mNotification);
                  }
                }
        catch (Exception e) {
          LG.Error(TAG, "Failed to build notification", e);
          }
        }
        // Null when no build has ever succeeded.
        return mNotification;
    }

  /**
   * Stores the title so later rebuilds, which start from a fresh view, set it again; the current
   * view is changed only if one exists.
   */
  public void updateNotificationAppName(String appName) {
    if ( mNotificationView != null ) {
      mNotificationView.setTextViewText(R.id.notification_title, appName);
      mNotificationView.apply(this, null);
      }
    mAppTitle = appName;
  }

  /**
   * Always goes through buildNotification, which rebuilds and posts, then adjusts the view and
   * posts again; if the build yields nothing it returns early.
   */
  private Notification updateNotification() {
    if (buildNotification() == null || mNotificationView == null) {
      // nothing to update yet
      return mNotification;
    }

    try {

      // on N and above the built notification's contentView may be null
      if ( mNotification.contentView != null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N ) {
        mNotificationView = mNotification.contentView;
        }

      // play/pause toggle based on audio state
      if ( ! mAudioController.isAudioPlaying() ) {
        mNotificationView.setImageViewResource(R.id.play_button_small, R.drawable.ic_small_play);

        }
      else{
        mNotificationView.setImageViewResource(R.id.play_button_small, R.drawable.ic_small_pause);
        }

      // Android 5+ uses notification actions, so the in-view controls are hidden.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        mNotificationView.setViewVisibility(R.id.notification_title, View.VISIBLE);
        mNotificationView.setViewVisibility(R.id.play_button_small, View.GONE);
        mNotificationView.setViewVisibility(R.id.player_close, View.GONE);
        }
      else {
        mNotificationView.setViewVisibility(R.id.notification_title, View.VISIBLE);
        mNotificationView.setViewVisibility(R.id.play_button_small, View.VISIBLE);
        mNotificationView.setViewVisibility(R.id.player_close, View.VISIBLE);
        }

      // Click targets are reattached on each update because the play/pause intent depends on the
      // current playing state.
      mNotificationView.setOnClickPendingIntent(R.id.play_button_small, pauseIntentBuilder());
      mNotificationView.setOnClickPendingIntent(R.id.player_close, pendingIntentBuilder(CLOSE));
      // Shows the channel name formatted with notify_channel, the same text used for the session's
      // artist metadata.
      mNotificationView.setTextViewText(R.id.notification_channel, getString(R.string.notify_channel, mAudioController.getCurrentChannelName()));
      mNotificationView.setViewVisibility(R.id.notification_channel, View.VISIBLE);

      if ( mAppTitle != null ) {
        mNotificationView.setTextViewText(R.id.notification_title, mAppTitle);
        }

      mNotificationView.apply(this, null);

      // Reassigned because mNotificationView may be the view just created rather than the
      // notification's own.
      mNotification.contentView = mNotificationView;

      // keep the notification from being cleared while playing
      if ( getAudioController().isAudioPlaying() )
        mNotification.flags |= Notification.FLAG_NO_CLEAR;
      else
        mNotification.flags &= ~Notification.FLAG_NO_CLEAR;

      // Posting with the same id replaces the existing notification instead of adding another.
      mNotifyManager.notify(NOTIFY_ID, mNotification);
      } catch (NullPointerException e) {
        // Failures here are only logged and the notification as last built is still returned.
        LG.Error(TAG, "N or higher operating system contentView may be null", e);
      } catch (Exception e) {
        LG.Error(TAG, "Unknown error:", e);
      }
    return mNotification;
}

  /**
   * Same icon choice buildNotification makes for the play/pause action.
   */
  private int pauseButtonBuilder() {
    return mAudioController.isAudioPlaying() ? R.drawable.ic_small_pause : R.drawable.ic_small_play;
    }


  // pending intent for when the user presses a button on the notification
  private PendingIntent pendingIntentBuilder(String state) {
    // close has its own request code
    if ( state == CLOSE ) {
      // The close intent gets its own request code and the CLOSE action, so onStartCommand closes
      // without refreshing the notification.
      return PendingIntent.getService(this, CLOSE_FENDADOR_REQUEST, new Intent(this, AFAudioService.class).setAction(CLOSE), 0);
      }

    Intent intent = new Intent(this, AFAudioService.class);
    // handled in onStartCommand
    intent.setAction(state);
    // Every other action shares request code 1 with flags 0; the system still tells them apart by
    // action, since intents differing in action give distinct PendingIntents.
    return PendingIntent.getService(this, 1, intent, 0);
  }

  private PendingIntent pauseIntentBuilder() {
    // Chosen from the state at build time: pause while playing, play otherwise; each notification
    // update calls it again.
    return pendingIntentBuilder(mAudioController.isAudioPlaying() ? PAUSE : PLAY );
    }
}
