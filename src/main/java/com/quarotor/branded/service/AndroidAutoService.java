package com.quarotor.branded.service;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

/**
 * Media browser service for Android Auto. It shows a root with an optional "Podcasts" folder and a
 * playable "Listen Live" item. Transport controls are forwarded as foreground-service intents to
 * PodcastService or StreamService.
 */
public class AndroidAutoService extends MediaBrowserServiceCompat {

    // the string ids for the Media Browser service
    private static final String ROOT_MEDIA_ID = "rootMediaId";
    /**
     * These ids share one namespace with playlist and podcast ids. A playlist or podcast using one
     * of these strings would be routed to the fixed menu entries instead.
     */
    private static final String LISTEN_LIVE_MEDIA_ID = "listenLiveMediaId";
    private static final String PODCASTS_MEDIA_ID = "podcastsMediaId";

    // the media session objects
    protected MediaSessionCompat mSession;
    protected MediaControllerCompat mController;
    private MediaSessionCompat.Token mSessionToken;

    // the custom media session actions
    public final static String CUSTOM_ACTION_JUMP_FORWARD = "jumpForward30";
    /**
     * onCustomAction compares against these exact strings. Any other action is ignored.
     */
    public final static String CUSTOM_ACTION_JUMP_BACKWARD = "jumpBack30";

    @Override
    public void onCreate() {
        super.onCreate();

        // setup the media session for the service
        setupMediaSession();
    }

    @SuppressLint("InlinedApi")
    private void setupMediaSession() {

        // Passed to the session as the media button receiver component.
        ComponentName componentName = new ComponentName(this.getPackageName(), MediaButtonIntentReceiver.class.getName());

        // newer devices require the pending intent to be immutable
        final int intentFlags;
        // FLAG_IMMUTABLE exists only from API 23. Newer platforms reject a PendingIntent that
        // declares no mutability.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            intentFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        } else {
            intentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        }

        // PendingIntent that broadcasts the media button action
        final Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);

        // Request code 0 with FLAG_UPDATE_CURRENT means any other broadcast PendingIntent with the
        // same action and code is updated rather than duplicated.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, intentFlags);

        // create the media session object
        if(BrandedApplication.getContext().getmSession() == null) {
            mSession = new MediaSessionCompat(this, "tsm media session", componentName, pendingIntent);
            BrandedApplication.getContext().setmSession(mSession);
        }else{
            mSession = BrandedApplication.getContext().getmSession();
        }

        // create the media session controller based on the session token from the media session
        mController = new MediaControllerCompat(this, mSession.getSessionToken());

        // set the media session flags
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        // have the media session active
        mSession.setActive(true);

        // set the media session session token
        mSessionToken = mSession.getSessionToken();
        // Browser clients connect through this token, and MediaBrowserServiceCompat accepts it
        // only once per service instance. It has to be set here in onCreate.
        setSessionToken(mSessionToken);

        // set the callback for managing operations
        mSession.setCallback(mMediaSessionCallback);
    }

    private MediaSessionCompat.Callback mMediaSessionCallback = new MediaSessionCompat.Callback() {

        // this handles callback for the "PLAY" media button
        @Override
        public void onPlay() {
            super.onPlay();
            System.out.println("PLAY");

            resumeAndroidAuto();

            // Only car UI mode is tracked here. Lock-screen presses are tracked in
            // onMediaButtonEvent.
            if(Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        // this handles the callback for the "PAUSE" media button
        @Override
        public void onPause() {
            super.onPause();
            System.out.println("PAUSE");

            stopAndroidAuto();

            if(Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "android auto", AndroidAutoService.this);
            }
        }

        // this handles the callback for the "STOP" media button
        @Override
        public void onStop() {
            super.onStop();
            System.out.println("STOP");

            // Stop is handled the same as pause and is logged as "pause".
            stopAndroidAuto();

            if(Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "android auto", AndroidAutoService.this);
            }
        }

        // this handles the callback for when a user selects a specific Item
        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            super.onPlayFromMediaId(mediaId, extras);
            System.out.println("PLAY FROM MEDIA ID: " + mediaId);

            playAndroidAuto(mediaId);

            if(Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        // handles the callback for when the user searches for something using voice
        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            super.onPlayFromSearch(query, extras);
            System.out.println("PLAY FROM SEARCH");

            // The spoken query is ignored. Search just resumes the current player.
            resumeAndroidAuto();

            if(Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        // this handles the callback for the custom forward/backward 30 second buttons
        @Override
        public void onCustomAction(@NonNull String action, Bundle extras) {
            super.onCustomAction(action, extras);

            // Jump actions always go to PodcastService, even when the live stream is the current
            // player.
            if (action.equals(CUSTOM_ACTION_JUMP_BACKWARD)) {
                Intent i = new Intent(AndroidAutoService.this, PodcastService.class);
                i.setAction("com.quarotor.k945.ACTION_PLAYER_BACKWARD");
                ContextCompat.startForegroundService(AndroidAutoService.this, i);
            }else if (action.equals(CUSTOM_ACTION_JUMP_FORWARD)) {
                Intent i = new Intent(AndroidAutoService.this, PodcastService.class);
                i.setAction("com.quarotor.k945.ACTION_PLAYER_FORWARD");
                ContextCompat.startForegroundService(AndroidAutoService.this, i);
            }
        }

        // handles the callback for when the lock screen media buttons are pressed
        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {

            if (mSession != null) {
                if (Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonEvent.getAction())) {
                    KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

                    // If the event is not a key down event, do nothing
                    if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
                        return false;
                    }

                    switch (event.getKeyCode()) {
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: {
                            // The toggle decides by isPlaying(), whatever the current player type.
                            if (BrandedApplication.getContext().isPlaying()) {
                                stopAndroidAuto();

                                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "lock screen", AndroidAutoService.this);
                            } else {
                                resumeAndroidAuto();

                                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "lock screen", AndroidAutoService.this);
                            }
                            return true;
                        }

                        // Stop, play and pause keys are not tracked in analytics, unlike
                        // play/pause.
                        case KeyEvent.KEYCODE_MEDIA_STOP: {
                            stopAndroidAuto();
                            return true;
                        }

                        case KeyEvent.KEYCODE_MEDIA_PLAY: {
                            resumeAndroidAuto();
                            return true;
                        }

                        case KeyEvent.KEYCODE_MEDIA_PAUSE: {
                            stopAndroidAuto();
                            return true;
                        }
                    }

                }

            }
            return false;
        }
    };

    // returns the root of the browse tree
    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // return the root tree id
        return new MediaBrowserServiceCompat.BrowserRoot(ROOT_MEDIA_ID, null);
    }

    // this creates the menu items, and submenu items to display in the
    // media session
    @Override
    public void onLoadChildren(@NonNull String parentId, final Result<List<MediaBrowserCompat.MediaItem>> result) {
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();

        Realm realm = Realm.getDefaultInstance();
        // Playlists are sorted by title, ascending, before being handed to the playlist branch.
        RealmResults<PodcastPlaylist> playlists = realm.where(PodcastPlaylist.class).findAll().sort("title", Sort.ASCENDING);

        // if the parent was root, then only add the podcasts, and listen live items
        if (parentId.equals(ROOT_MEDIA_ID)) {
            // The Podcasts folder appears only when at least one playlist exists. Listen Live is
            // always added. With zero playlists the root holds exactly one item.
            if(playlists.size() > 0) {
                // create the podcast items media item
                MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
                builder.setMediaId(PODCASTS_MEDIA_ID);
                builder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_podcasts));
                builder.setTitle("Podcasts");
                MediaDescriptionCompat description = builder.build();
                mediaItems.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
            }

            // create the listen live item
            MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
            builder.setMediaId(LISTEN_LIVE_MEDIA_ID);
            builder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_listen_live));
            builder.setTitle("Listen Live");
            MediaDescriptionCompat description = builder.build();
            mediaItems.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));

            // The realm is closed before sending because the root items hold only constant strings
            // and bitmaps, not Realm objects. The other two branches hand the open realm and the
            // result to PodcastService and do not close it here.
            realm.close();
            result.sendResult(mediaItems);
        } else if(parentId.equals(PODCASTS_MEDIA_ID)) {
            PodcastService.generateAndroidAutoPlaylistItems(result, realm, playlists, mediaItems, AndroidAutoService.this);
        }else{
            // Any parentId other than the two fixed ids is treated as a playlist id.
            PodcastService.generateAndroidAutoPodcastItems(result, realm, parentId, mediaItems, AndroidAutoService.this);
        }
    }

    // this manages the update of the play button state for the action bar
    protected void toggleMediaPlaybackState(boolean isPlaying) {
        // Position is always 0 and speed 1. Only STOP is offered while playing and only PLAY while
        // stopped, so one button is shown at a time.
        PlaybackStateCompat state = null;

        // create the playback state for the action bar
        if (isPlaying) {
            state = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_STOP)
                    .setState(PlaybackStateCompat.STATE_PLAYING, 0L, 1)
                    .build();
        } else {
            state = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PLAY)
                    .setState(PlaybackStateCompat.STATE_STOPPED, 0L, 1)
                    .build();
        }

        // set the playback state
        mSession.setPlaybackState(state);
    }

    // manages the playback of a selected item in android auto
    private void playAndroidAuto(String mediaId) {
        // Any id other than Listen Live is looked up as a podcastId. An unknown id plays nothing,
        // but the realm is still closed.
        if (mediaId.equals(LISTEN_LIVE_MEDIA_ID)) {
            System.out.println("SHOULD PLAY LISTEN LIVE");
            Intent i = new Intent(AndroidAutoService.this, StreamService.class);
            i.setAction("com.quarotor.k945.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(AndroidAutoService.this, i);
            toggleMediaPlaybackState(true);
        }else{
            Realm realm = Realm.getDefaultInstance();
            Podcast podcast = realm.where(Podcast.class).equalTo("podcastId", mediaId).findFirst();

            // now that we have the selected item for the android auto menu, play this item
            if (podcast != null) {
                // The URL is set first. Playback starts only if a selected podcast is available
                // afterwards.
                BrandedApplication.getContext().setSelectedPodcastURL(podcast.getPodcastURL());
                if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                    System.out.println("SHOULD PLAY PODCAST");

                    Intent i = new Intent(AndroidAutoService.this, PodcastService.class);
                    i.setAction("com.quarotor.k945.ACTION_PLAYER_PLAY_REMOTE");
                    ContextCompat.startForegroundService(AndroidAutoService.this, i);
                    toggleMediaPlaybackState(true);
                }
            }
            realm.close();
        }
    }

    // manages the "PLAY" action in android auto
    private void resumeAndroidAuto() {
        toggleMediaPlaybackState(true);
        // execute the correct player based on the current player type being either podcasts, or livelisten
        if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS) {
            Intent i = new Intent(AndroidAutoService.this, PodcastService.class);
            i.setAction("com.quarotor.k945.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(AndroidAutoService.this, i);
        } else {
            Intent i = new Intent(AndroidAutoService.this, StreamService.class);
            i.setAction("com.quarotor.k945.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(AndroidAutoService.this, i);
        }
    }

    // manages the "STOP" action in android auto
    private void stopAndroidAuto() {
        toggleMediaPlaybackState(false);

        // execute the correct player based on the current player type being either podcasts, or livelisten
        if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS) {
            if (BrandedApplication.getContext().isPodcastPlaying()) {
                Intent i = new Intent(AndroidAutoService.this, PodcastService.class);
                i.setAction("com.quarotor.k945.ACTION_PLAYER_STOP");
                ContextCompat.startForegroundService(AndroidAutoService.this, i);
            }
        } else if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.LISTENLIVE) {
            if (BrandedApplication.getContext().isPlaying()) {
                Intent i = new Intent(AndroidAutoService.this, StreamService.class);
                i.setAction("com.quarotor.k945.ACTION_PLAYER_STOP");
                ContextCompat.startForegroundService(AndroidAutoService.this, i);
            }
        }
    }

    // custom broadcast receiver for handling the lockscreen actions
    public static class MediaButtonIntentReceiver extends BroadcastReceiver {
        private KeyEvent event;

        @Override
        public void onReceive(Context context, Intent intent){
            // Other actions are ignored without aborting the broadcast.
            if(!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())){
                return;
            }

            event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

            if(event == null){
                return;
            }

            try{
                final int action = event.getAction();
                System.out.println(action);
            }
            catch(Exception e ){

            }

            // abortBroadcast only takes effect for ordered broadcasts, where it keeps
            // lower-priority receivers from getting this event.
            abortBroadcast();
        }
    }
}
