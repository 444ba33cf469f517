/*
 * Drives a home-screen music widget from a started service. firstTimeSetup builds one shared
 * RemoteViews and wires its buttons to PendingIntents that send an action string back to
 * onStartCommand, which dispatches to the play, previous, next, refresh and feed-tab handlers.
 * Media buttons act on the MediaPlayerService returned by MoroWidgetProvider, and the player's
 * observer callbacks switch the play, pause and progress views and refresh the track text. The
 * recent-activity feed is requested from DataAccess, and onDataReady stores the model, writes it
 * to a file and rebuilds up to eight rows. Every change edits the same remoteViews, and
 * updateAppWidget pushes it out; the player reference, feed URL, loading counter and noMusic and
 * feed-selection flags are static and shared by all instances.
 */
package com.zalralor.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.IBinder;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.RemoteViews;

import com.actionbarsherlock.R;
import com.zalralor.app_2474.Main;
import com.zalralor.app_2474.RecentActivity;
import com.zalralor.cache.DataAccess;
import com.zalralor.cache.ImageAccess;
import com.zalralor.constants.AppSections;
import com.zalralor.constants.IntentExtras;
import com.zalralor.constants.MediaPlayerStates;
import com.zalralor.events.OnDataReadyListener;
import com.zalralor.framework.AbstractService;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.ConfigurationManager;
import com.zalralor.helpers.FileSystemAccessor;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.Utils;
import com.zalralor.models.RecentActivityModel;
import com.zalralor.streaming.MediaPlayerObserver;
import com.zalralor.streaming.MediaPlayerService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Manages the updates of the music controller widgets. This includes the handling of media playback (media
 * buttons and connecting to the streaming/playing service) and building/refreshing the ACTIVITY area of the widget 
 * which comes from a web service and is parsed to a domain object.
 */
public class MoroWidgetUpdateService extends AbstractService implements MediaPlayerObserver, OnDataReadyListener{
	public static final String TAG = MoroWidgetUpdateService.class.getName();
	/**
	 * Static player reference, fetched again by updateMediaStreamer before each media action and
	 * set to null in onDestroy, so it is shared by every instance of the service.
	 */
	private static MediaPlayerService mediaPlayerService = null;
	/**
	 * Last player state acted on; starting at LOADING means the first PLAYING or PAUSED callback
	 * counts as a change and redraws the controls.
	 */
	private MediaPlayerStates currState = MediaPlayerStates.LOADING;
	/**
	 * Read from configuration on the first getRecentActivity call and then reused for the life of
	 * the process.
	 */
	private static String feedUrl = null;
	private Runnable activityUpdater;
	/**
	 * Gate for the button actions in onStartCommand, which run only while this is at most 2;
	 * stopLoading decrements it but never below zero.
	 */
	private static byte servicesLoading = 0;
	private ComponentName thisWidget;
	/**
	 * The single view tree that every method edits; changes reach the screen only when
	 * updateAppWidget runs.
	 */
	private RemoteViews remoteViews;
	/**
	 * Each action is set on a PendingIntent in firstTimeSetup and matched again in onStartCommand;
	 * an intent with any other action rebuilds the whole widget.
	 */
	private static final String ACTION_PLAY = "com.zalralor.app_2474.ACTION_PLAY";
	private static final String ACTION_NEXT = "com.zalralor.app_2474.ACTION_NEXT";
	private static final String ACTION_PREV = "com.zalralor.app_2474.ACTION_PREV";
	private static final String ACTION_REFRESH = "com.zalralor.app_2474.ACTION_REFRESH";
	private static final String ACTION_OFFICIALACTIVITY = "com.zalralor.app_2474.ACTION_OFFICIALACTIVITY";
	private static final String ACTION_USERACTIVITY = "com.zalralor.app_2474.ACTION_USERACTIVITY";

	/**
	 * Set when the configuration has no MUSIC section; it selects the feed-only layout and skips
	 * all player linking.
	 */
	private static boolean noMusic = false;
	//true = look at official feed, false = look at the user feed.
	private static boolean officialActivitySelected = false;
	/**
	 * Last model delivered to onDataReady; while it is null, buildRecentActivityContent leaves the
	 * row area empty.
	 */
	private RecentActivityModel activityDataModel;
	
	public void onCreate() {
		super.onCreate();
		
		// Both private fields start as null, so setup runs once when each new instance is created.
		if (remoteViews == null && thisWidget == null) {
			thisWidget = new ComponentName(MoroWidgetUpdateService.this, MoroWidgetProvider.class);
			firstTimeSetup();
		}
	}

	/**
	 * TODO: Replace this with lazy loading at some point.
	 * @return true if the service existed and started successfully and false if it's null and then the media streamer
	 * failed to load.
	 */
	private boolean updateMediaStreamer(){
		// Asks the provider for the player on every call instead of keeping an earlier result; a
		// false return is what guards each later use of mediaPlayerService.
		MoroWidgetUpdateService.mediaPlayerService = MoroWidgetProvider.getMediaStreamer(getApplicationContext());
		return MoroWidgetUpdateService.mediaPlayerService !=null;
	}
	
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	/**
	 * Every recognised action is gated on servicesLoading. A refresh shows the Loading row right
	 * away, and the real rows follow when onDataReady runs. With START_STICKY the system may
	 * restart the service with a null intent, and the null check then does nothing.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		if (intent!=null) {
			String action = intent.getAction();
			if (ACTION_PLAY.equals(action)) {
				if (MoroWidgetUpdateService.servicesLoading <= 2) {
					playButton();
				}
			} else if (ACTION_NEXT.equals(action)) {
				if (MoroWidgetUpdateService.servicesLoading <= 2) {
					nextButton();
				}
			} else if (ACTION_PREV.equals(action)) {
				if (MoroWidgetUpdateService.servicesLoading <= 2) {
					prevButton();
				}
			}else if (ACTION_REFRESH.equals(action)) {
				if (MoroWidgetUpdateService.servicesLoading <= 2) {
					loadingRecentActivity(true);
					getRecentActivity();
				}
			}else if (ACTION_OFFICIALACTIVITY.equals(action)){
				if (MoroWidgetUpdateService.servicesLoading<= 2){
					officialActivityButton();
				}
			}else if (ACTION_USERACTIVITY.equals(action)){
				if (MoroWidgetUpdateService.servicesLoading<= 2){
					userActivityButton();
				}
			}else{
				// Any intent without one of the six actions rebuilds the layout, wiring and feed
				// from scratch.
				firstTimeSetup();
			}
		}
		return START_STICKY;
	}
	
	
	/**
	 * Call this to signal that one of the services has stopped loading and needs to be refreshed or used.
	 */
	public void stopLoading(){
		// Decrements only when the counter is above zero, so repeated calls leave it at 0.
		if (MoroWidgetUpdateService.servicesLoading != 0){
			MoroWidgetUpdateService.servicesLoading--;
		}
		if (MoroWidgetUpdateService.servicesLoading <= 0){
		}
	}

	public void onDestroy() {
		super.onDestroy();
		// Drops any pending updater, clears the shared player reference and unregisters the
		// observer so that callbacks stop reaching this instance.
		handler.removeCallbacks(activityUpdater);
		if (mediaPlayerService != null){
			MoroWidgetUpdateService.mediaPlayerService = null;
		}
		MediaPlayerService.unRegisterObserver(this);
	}
	
	public void firstTimeSetup() {
		// confMan is created lazily, and AppContext is set before the configuration is read.
		if (confMan == null) {
			AppContext.set(getApplicationContext());
			confMan = ConfigurationManager.getConfig(getApplicationContext());
		}
		
		//Some apps are not allowed to display any kind of streaming audio.
		MoroWidgetUpdateService.noMusic = !confMan.hasSection(AppSections.MUSIC);
		
		// The feed-only layout has no player, so the artist line shows the app name, and no
		// observer or media buttons are set up.
		if (MoroWidgetUpdateService.noMusic) { // The remote view is different if noMusic is set.
			remoteViews = new RemoteViews(context.getPackageName(), R.layout.morowidget_feedonly_provider);
			remoteViews.setTextViewText(R.id.artist_name, getString(R.string.app_name));
		} else {
			remoteViews = new RemoteViews(context.getPackageName(), R.layout.morowidget_provider);
			
				//Register observer so we can be aware of the state of media.
				MediaPlayerService.registerObserver(this);	
				//Get reference to current instance of mediastreamer.
				updateMediaStreamer();
				
				//Home button
				Intent homeIntent = new Intent(context, Main.class);
				// FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent
				// instead of keeping the old one.
				PendingIntent homePendingIntent = PendingIntent.getActivity(
						context.getApplicationContext(), 0, homeIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				remoteViews.setImageViewResource(R.id.logo,
						R.drawable.icon);
				remoteViews.setOnClickPendingIntent(R.id.logo,
						homePendingIntent);
				
				// Blanks artist and album, shows the loading text and the progress container; the
				// screen update is left to the updateAppWidget call at the end.
				makeControlsForLoadingState(false);
				
				//Play button control
				Intent playIntent = new Intent();
				playIntent.setAction(ACTION_PLAY);
				// These service PendingIntents all use request code 0 but carry different actions,
				// so the system keeps them apart. Play and pause share one intent, and playButton
				// decides which to do from the player's state.
				PendingIntent playPendingIntent = PendingIntent.getService(this,
						0, playIntent, 0);
				remoteViews.setOnClickPendingIntent(R.id.play_button,
						playPendingIntent);
				remoteViews.setOnClickPendingIntent(R.id.pause_button,
						playPendingIntent);
				
				// Previous button control
				Intent prevIntent = new Intent();
				prevIntent.setAction(ACTION_PREV);
				PendingIntent prevPendingIntent = PendingIntent.getService(
						this, 0, prevIntent, 0);
				remoteViews.setOnClickPendingIntent(R.id.prev_button,
						prevPendingIntent);

				// Next button control
				Intent nextIntent = new Intent();
				nextIntent.setAction(ACTION_NEXT);
				PendingIntent nextPendingIntent = PendingIntent.getService(this,
						0, nextIntent, 0);
				remoteViews.setOnClickPendingIntent(R.id.next_button,
						nextPendingIntent);

				
			
		}
		
		//Official activity button control 
		Intent officialActivityIntent = new Intent();
		officialActivityIntent.setAction(ACTION_OFFICIALACTIVITY);
		PendingIntent officialActivityPendingIntent = PendingIntent.getService(this,
				0, officialActivityIntent, 0);
		remoteViews.setOnClickPendingIntent(R.id.official_activity_button,
				officialActivityPendingIntent);
		
		// Both tab labels start out in normal weight; userActivityButton below then bolds the user
		// tab.
		SpannableString officialActivityText = new SpannableString(getString(R.string.official) + " " + getString(R.string.recent_activity));
		officialActivityText.setSpan(new StyleSpan(Typeface.NORMAL), 0, officialActivityText.length(), 0);
		remoteViews.setTextViewText(R.id.official_activity_button, officialActivityText);
		
		//User activity button control
		Intent userActivityIntent = new Intent();
		userActivityIntent.setAction(ACTION_USERACTIVITY);
		PendingIntent userActivityPendingIntent = PendingIntent.getService(this,
				0, userActivityIntent, 0);
		remoteViews.setOnClickPendingIntent(R.id.user_activity_button,
				userActivityPendingIntent);
		
		SpannableString userActivityText = new SpannableString(getString(R.string.user) + " " + getString(R.string.recent_activity));
		userActivityText.setSpan(new StyleSpan(Typeface.NORMAL), 0, userActivityText.length(), 0);
		remoteViews.setTextViewText(R.id.user_activity_button, userActivityText);
		
		//Refresh button control
		Intent refreshIntent = new Intent();
		refreshIntent.setAction(ACTION_REFRESH);
		PendingIntent refreshPendingIntent = PendingIntent.getService(this,
				0, refreshIntent, 0);
		remoteViews.setOnClickPendingIntent(R.id.refresh_button,
				refreshPendingIntent);
		
		//Initialize with user activity selected
		userActivityButton();
		
		// The feed result arrives later in onDataReady, or in onDataError on failure.
		getRecentActivity();
		updateAppWidget();
	}
	
	private void getRecentActivity() {
		if (feedUrl == null) {
			if (confMan == null) {
				AppContext.set(getApplicationContext());
				confMan = ConfigurationManager.getConfig(getApplicationContext());
			}
			feedUrl = confMan.getRecentActivityUrl();
		}
		// This service is passed as the listener, so onDataReady or onDataError is called back
		// with the result.
		DataAccess.getInstance().getData(feedUrl, true, AppSections.RECENT_ACTIVITY, this, 60000L);
	}
	
	private void buildRecentActivityContent(boolean refreshView){
			// Each rebuild counts as one finished load, which lowers the servicesLoading gate.
			stopLoading();
			
			// Picks the layout that matches the noMusic setting, the same choice firstTimeSetup
			// makes.
			if (remoteViews == null){
				if (MoroWidgetUpdateService.noMusic){
					remoteViews = new RemoteViews(context.getPackageName(), R.layout.morowidget_feedonly_provider);
				} else{
					remoteViews = new RemoteViews(context.getPackageName(), R.layout.morowidget_provider);
				}
			}
			//Must remove all views first to handle switching between users and official.
			remoteViews.removeAllViews(R.id.activity_wrapper);
			if (activityDataModel != null){
				ArrayList<HashMap<String, Object>> recents;
				// The static flag chooses the "official" or "users" list; the two tab runnables
				// set it just before calling this method.
				if (MoroWidgetUpdateService.officialActivitySelected){
					//TODO- pull these type constants from somewhere.
					recents = activityDataModel.getRecentActivity("official");
				} else{
					recents = activityDataModel.getRecentActivity("users");
				}

				// counter is the request code for each row's PendingIntent, which keeps rows with
				// the same target class apart. counter++ == 8 compares before incrementing, so
				// rows 1 to 8 are added and the loop stops after the eighth.
				int counter = 1;
				for (HashMap<String, Object> recent : recents) {
					// Create a new row element for each map entry in the
					// recentActivityList
					HashMap<String, Object> associatedContent = (HashMap<String, Object>) recent.get("associatedContent");
					String iconUrl = (String) recent.get("@1x");
					RemoteViews remoteRowViews = new RemoteViews(context.getPackageName(), R.layout.morowidget_row);

					//Take content from the summary if friendly title is blank.
					String title;
					// For a "comment" item the title is the message, or the summary when the
					// message is empty. For other items it is detailText, then titleText, then
					// summary. An item with no associatedContent always uses summary.
					if (associatedContent != null){
						if (((String)recent.get("type")).equals("comment")){
							if (Utils.isEmpty((String)associatedContent.get("message"))){
								title = (String)recent.get("summary");
							} else{
								title = (String) associatedContent.get("message");
							}
						} else{
							if (Utils.isEmpty((String) associatedContent.get("detailText"))) {
								title  = (String) recent.get("titleText");
								
							} else{
								title = (String) associatedContent.get("detailText");
							}
							if (Utils.isEmpty(title)){
								title = (String)recent.get("summary");
							}
						}
					} else{
						title = (String)recent.get("summary");
					}
					
					remoteRowViews.setTextViewText(R.id.activity_content, title);
					remoteRowViews.setTextColor(R.id.activity_content, Color.WHITE);
					
					HashMap<String, Object> creator = (HashMap<String, Object>) recent.get("creator");
					// The nickname view is changed only when a name is present; otherwise it keeps
					// the layout's default visibility.
					String nickname = "";
					if (creator != null){
						nickname = (String) creator.get("name");
					}

					if (!Utils.isEmpty(nickname)) {
						remoteRowViews.setTextViewText(R.id.nickname, nickname);
						remoteRowViews.setTextColor(R.id.nickname, Color.WHITE);
						remoteRowViews.setViewVisibility(R.id.nickname, View.VISIBLE);
					}
					if (!Utils.isEmpty(iconUrl)) {
						Bitmap bm = ImageAccess.getInstance().getImage(iconUrl, context);
						// RemoteViews calls setImageBitmap on the icon view by name when the
						// widget is applied.
						remoteRowViews.setBitmap(R.id.activity_icon, "setImageBitmap", bm);
					}

					// Linked items open the activity that LaunchActionHelper resolves from the
					// link. Unlinked items open RecentActivity with request code 0, so all of them
					// share one PendingIntent.
					if (associatedContent != null) {
						String contentUrl = (String) associatedContent.get("link");
						Intent i = LaunchActionHelper(contentUrl);
						PendingIntent pi = PendingIntent.getActivity(context, counter, i, PendingIntent.FLAG_UPDATE_CURRENT);
						remoteRowViews.setOnClickPendingIntent(R.id.activity_content, pi);
						remoteRowViews.setOnClickPendingIntent(R.id.activity_icon, pi);
					} else{
						Intent i = new Intent(context, RecentActivity.class);
						PendingIntent pi = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
						remoteRowViews.setOnClickPendingIntent(R.id.activity_content, pi);
						remoteRowViews.setOnClickPendingIntent(R.id.activity_icon, pi);
					}

					// Add the view that just created to the design
					remoteViews.addView(R.id.activity_wrapper, remoteRowViews);
					if (counter++ == 8){
						break;
					}
				}
			}
			if (refreshView){
				updateAppWidget();
			}
	}
	
	private void updateAppWidget() {
		try{
			// A NullPointerException here is swallowed, so this push can fail without any sign.
			AppWidgetManager.getInstance(getApplicationContext()).updateAppWidget(thisWidget, remoteViews);
		}catch (NullPointerException e){
			//The widget can't be updated right now; skip it.
		}
	}
	
	
	private void loadingRecentActivity(boolean refreshView){
			RemoteViews remoteRowViews;
			// Replaces all rows with a single row that shows the loading text.
			remoteViews.removeAllViews(R.id.activity_wrapper);
			remoteRowViews = new RemoteViews(context.getPackageName(), R.layout.morowidget_row);

			//TODO: Move this to be non-conditional text.
			remoteRowViews.setTextViewText(R.id.activity_content, getString(R.string.loading));
			remoteViews.addView(R.id.activity_wrapper, remoteRowViews);
		if (refreshView)
			updateAppWidget();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDataReady(Object data) {
		// A null result leaves the model null, so the rows are cleared. A non-null model is also
		// written to the "recent_activity" file.
		activityDataModel = (RecentActivityModel)data;
		if (activityDataModel != null){
            FileSystemAccessor.getInstance().putObjectToFile(context, "recent_activity", activityDataModel);
		}
		// Each delivery switches back to the user feed, so the rows built below always come from
		// "users".
		if (MoroWidgetUpdateService.officialActivitySelected){
			//Reset to the user feed.
			MoroWidgetUpdateService.officialActivitySelected = false;
		}
		//This call can return false if the media service is not loaded from a paused state. It will auto-load next time.
		if (!MoroWidgetUpdateService.noMusic){
			//Run updateMediaStreamer() here to link up the media streamer on app startup, update will
			//fail if we haven't created the controller... but that's ok because we will update the view
			//later, then update again the next time the caching music data service finishes running. 
			if (updateMediaStreamer()){
				// When the player is not playing, the widget is forced into the paused controls.
				// The handleProgressChanged call that follows only switches to PLAYING if
				// isPlaying has since become true.
				if (!MoroWidgetUpdateService.mediaPlayerService.isPlaying()){
					// Update on load if we are not currently playing.
					handleStateChanged(MediaPlayerStates.PAUSED);
					handleProgressChanged(mediaPlayerService.getProgress(),
							mediaPlayerService.getElapsedTime());
				}
			}
		}
		// Builds the rows from the new model and pushes the whole widget.
		buildRecentActivityContent(true);
	}

	@Override
	public void onDataError(Exception e, String type) {
		// Failures are only logged; the widget is not redrawn, so any Loading row shown before the
		// request stays.
		Logger.logd(TAG, e.getMessage());
	}
	
	@Override
	public void onDataError(Exception e) {
		Logger.logd(TAG, e.getMessage());
	}
		
	public void playButton(){
		// Does nothing when there is no player or the player reports airplane mode; otherwise it
		// toggles between pause and play.
		if (updateMediaStreamer() && !MoroWidgetUpdateService.mediaPlayerService.getAirplaneMode()){
			if (mediaPlayerService.isPlaying())
				pause();
			else
				play();
		}
	}
	
	public void prevButton(){
		if (updateMediaStreamer() && !MoroWidgetUpdateService.mediaPlayerService.getAirplaneMode()){
			// Shows the loading state before asking for the track; later state callbacks restore
			// the play or pause controls.
			makeControlsForLoadingState(true);
			mediaPlayerService.playPrevItem();
		}
	}
	
	public void nextButton(){
		if (updateMediaStreamer() && !MoroWidgetUpdateService.mediaPlayerService.getAirplaneMode()){
			makeControlsForLoadingState(true);
			mediaPlayerService.playNextItem();
		}
	}
	
	Runnable playMediaRunnable = new Runnable(){
		public void run() {
			// A paused player resumes where it stopped; from any other state it starts streaming
			// again.
			if (mediaPlayerService.getPlayerState() == MediaPlayerStates.PAUSED){
				mediaPlayerService.resume();
			} else{
				mediaPlayerService.startStreaming();
			}
		}
	};
	
	Runnable pauseMediaRunnable = new Runnable(){
		public void run() {
			mediaPlayerService.pause();
		}
	};
	
	private void pause(){
		// The controls are updated first, and the progress container is then shown and pushed. The
		// player call is posted to the handler, so it runs after this method returns.
		makeControlsForPausedState(false);
		makeLoadingControls(true);
		handler.postDelayed(pauseMediaRunnable, 0);
	}
	
	private void play(){
		makeControlsForPlayingState(false);
		makeLoadingControls(true);
		handler.postDelayed(playMediaRunnable, 0);
	}
	
	/**
	 * This method grabs the info from Now Playing.
	 * @param useEmptyStrings
	 * true = Empty Strings, or False = current track info
	 */
	private void updateTrackInfo(boolean useEmptyStrings, boolean refreshView){
		// Any exception is logged and the text is left unchanged; for example, a null current item
		// would throw a NullPointerException here.
		try {
			if (useEmptyStrings) {
				remoteViews.setTextViewText(R.id.artist_name, "");
				remoteViews.setTextViewText(R.id.track_title, "");
				remoteViews.setTextViewText(R.id.album_name, "");

				// This branch pushes through AppWidgetManager directly, so, unlike
				// updateAppWidget, a NullPointerException here reaches the catch below.
				if (refreshView)
					AppWidgetManager.getInstance(getApplicationContext())
							.updateAppWidget(thisWidget, remoteViews);
			} else if (updateMediaStreamer()) {
				remoteViews.setTextViewText(R.id.artist_name,
						mediaPlayerService.getCurrentPlayingItem().getValue("artist"));
				remoteViews.setTextViewText(R.id.track_title,
						mediaPlayerService.getCurrentPlayingItem().getValue("title"));
				remoteViews.setTextViewText(R.id.album_name,
						mediaPlayerService.getCurrentPlayingItem().getValue("album"));
	
				if (refreshView)
					updateAppWidget();
			} 
		}catch(Exception e){
			Logger.loge(TAG, e.getMessage());
		}
	}
	
	/**
	 * A fallback for the buttons: if the player is playing but no PLAYING state was handled, the
	 * widget is switched to it.
	 */
	@Override
	public void handleProgressChanged(int progressState, String time) {
		// Called if time is changed
				if (mediaPlayerService.isPlaying() && currState != MediaPlayerStates.PLAYING){
					//Backup for button state
					handleStateChanged(MediaPlayerStates.PLAYING);
				}
	}
	
	@Override
	public void handleStateChanged(){
		//handleStateChanged needs to be called with passing the state changed.
	}

	@Override
	public void handleStateChanged(MediaPlayerStates state) {
		// Every callback is logged, but the views change only when the state differs from
		// currState.
		Logger.loge(TAG, "handleStateChanged: " + state);
		
		if (currState != state) {
			currState = state;
			
			switch(state){
				case LOADING:
					break;
				case PLAYING:
					makeControlsForPlayingState(false);
					updateTrackInfo(false, true);
					break;
				case PAUSED:
					makeControlsForPausedState(false);
					updateTrackInfo(false, true);
					break;
				// A finished track lowers the loading counter and refreshes the text but leaves
				// the buttons as they are.
				case COMPLETED:
					stopLoading();
					updateTrackInfo(false, true);
					break;
				case DESTROYED:
					break;
				// The text is set without a push, and then the paused controls push once, so a
				// single update carries both changes.
				case IDLE:
					updateTrackInfo(false, false);
					makeControlsForPausedState(true);
					break;
				// Any state not listed above shows the playing controls and pushes them.
				default:
					makeControlsForPlayingState(true);
					break;
			}
		}
		
	}
	@Override
	public void handleProgressChanged() {
		//Method is not yet used
	}
	
	@Override
	public void handleProgressChanged(int progress) {
		//Method is not yet used
	}
	
	@Override
	public void handleAirplaneModeChanged(boolean isAirplaneMode) {
		// Pauses only when the player exists and the last handled state was PLAYING.
		if (updateMediaStreamer() && currState == MediaPlayerStates.PLAYING){
			pause();
		}
	}
	
	/**
	 * Posted through the handler so that the Loading row is pushed before the rebuild; neither
	 * runnable fetches the feed again, they only rebuild from the held model.
	 */
	Runnable loadOfficialActivity = new Runnable(){
		public void run() {
			MoroWidgetUpdateService.officialActivitySelected = true;
			buildRecentActivityContent(true);
		}
	};
	
	Runnable loadUserActivity = new Runnable(){
		public void run() {
			MoroWidgetUpdateService.officialActivitySelected = false;
			buildRecentActivityContent(true);
		}
	};
	
	/**
	 * Bolds the official label in white and shows the user label in normal weight with the
	 * 0xBDBDBDBD color. It then shows the Loading row, pushes it, and posts the official rebuild.
	 */
	private void officialActivityButton(){
		SpannableString officialActivityText = new SpannableString(getString(R.string.official) + " " + getString(R.string.recent_activity));
		officialActivityText.setSpan(new StyleSpan(Typeface.BOLD), 0, officialActivityText.length(), 0);
		
		SpannableString userActivityText = new SpannableString(getString(R.string.user) + " " + getString(R.string.recent_activity));
		userActivityText.setSpan(new StyleSpan(Typeface.NORMAL), 0, userActivityText.length(), 0);
		
		remoteViews.setTextViewText(R.id.user_activity_button, userActivityText);
		remoteViews.setTextViewText(R.id.official_activity_button, officialActivityText);
		remoteViews.setInt(R.id.official_activity_button, "setTextColor", Color.WHITE);
		remoteViews.setInt(R.id.user_activity_button, "setTextColor", 0xBDBDBDBD);
		
		loadingRecentActivity(false);
		updateAppWidget();
		handler.postDelayed(loadOfficialActivity, 0);
	}
	
	/**
	 * The mirror of officialActivityButton: the user tab is bolded and white, and the rows are
	 * rebuilt from the "users" list.
	 */
	private void userActivityButton(){
		SpannableString officialActivityText = new SpannableString(getString(R.string.official) + " " + getString(R.string.recent_activity));
		officialActivityText.setSpan(new StyleSpan(Typeface.NORMAL), 0, officialActivityText.length(), 0);
		
		SpannableString userActivityText = new SpannableString(getString(R.string.user) + " " + getString(R.string.recent_activity));
		userActivityText.setSpan(new StyleSpan(Typeface.BOLD), 0, userActivityText.length(), 0);
		
		remoteViews.setTextViewText(R.id.user_activity_button, userActivityText);
		remoteViews.setTextViewText(R.id.official_activity_button, officialActivityText);
		remoteViews.setInt(R.id.official_activity_button, "setTextColor", 0xBDBDBDBD);
		remoteViews.setInt(R.id.user_activity_button, "setTextColor", Color.WHITE);
		
		loadingRecentActivity(false);
		updateAppWidget();
		
		handler.postDelayed(loadUserActivity, 0);
	}
	
	private void makeLoadingControls(boolean refreshView){
		Logger.loge(TAG, "hidePlayPauseControls()");
			// Only shows the progress container; the play and pause visibility stays as the
			// callers set it.
			remoteViews.setViewVisibility(R.id.progress_container, View.VISIBLE);
		if (refreshView)
			updateAppWidget();
	}
	
	private void makeControlsForPlayingState(boolean refreshView){
		Logger.loge(TAG, "makeControlsForPlayingState()");
		// Each switch of the playing or paused controls also counts as a finished load for the
		// servicesLoading gate.
		stopLoading();
			remoteViews.setViewVisibility(R.id.progress_container, View.GONE);
			remoteViews.setViewVisibility(R.id.play_button, View.GONE);
			remoteViews.setViewVisibility(R.id.pause_button, View.VISIBLE);
		if (refreshView)
			updateAppWidget();
	}
	
	private void makeControlsForPausedState(boolean refreshView){
		Logger.loge(TAG, "makeControlsForPausedState()");
		stopLoading();
			remoteViews.setViewVisibility(R.id.progress_container, View.GONE);
			remoteViews.setViewVisibility(R.id.play_button, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.pause_button, View.GONE);
		if (refreshView)
			updateAppWidget();
	}
	
	private void makeControlsForLoadingState(boolean refreshView){
			remoteViews.setTextViewText(R.id.artist_name, "");
			remoteViews.setTextViewText(R.id.album_name, "");
			// The track line shows the loading text while the artist and album lines are blank,
			// until updateTrackInfo fills them in.
			remoteViews.setTextViewText(R.id.track_title, getString(R.string.loading));
			makeLoadingControls(false);
			if (refreshView)
				updateAppWidget();
	}
	
	public Intent LaunchActionHelper(String url) {
		Hashtable<String, String> sections = confMan.getControllerToSectionMap();
		Class<?> clazz;
		Intent launchIntent = new Intent(context, RecentActivity.class);
		try {
			if (url.contains("moro://")) {
				url = StringHelper.removeSpaces(url.substring(7));
				String[] parts = StringHelper.explode(url, "\\?");
				String controller = parts[0];
				String guid = null;
				String activityClass = null;
				if (ConfigurationManager.detailControllersToActivities.containsKey(controller)) {
					activityClass = ConfigurationManager.detailControllersToActivities.get(controller);
					if (parts.length > 1) {
						if (!Utils.isEmpty(parts[1])) {
							String[] params = StringHelper.explode(parts[1], "=");
							if (params.length > 1) {
								guid = params[1];
							}
						}
					}
				} else {
						activityClass = sections.get(controller);
						// if like/music/service translate to "none"
						if (activityClass.contains(AppSections.CATEGORIES)) {
							activityClass = AppSections.CATEGORIES;
						}
				} 
				
				if (!Utils.isEmpty(activityClass)) {
					try {
						// The class name is the package name plus "." plus activityClass. Only a
						// resolved class gets FLAG_ACTIVITY_NEW_TASK and the guid extra; if
						// loading the class fails, the RecentActivity intent is kept.
						clazz = Class.forName(StringHelper.build(context.getPackageName(), ".", activityClass));
					
						launchIntent = new Intent(context, clazz);
						launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						if (!Utils.isEmpty(guid)) {
							launchIntent.putExtra(IntentExtras.get("guid"), guid);
						}
					} catch (Exception e) {
						Logger.loge(TAG, "Error starting activity " + e.getMessage() + " " + e.toString());
					}
				}
			}
		} catch (Exception e) {
			Logger.logd(TAG, "Error starting activity " + e.getMessage());
		} 
		return launchIntent;
	}
}
