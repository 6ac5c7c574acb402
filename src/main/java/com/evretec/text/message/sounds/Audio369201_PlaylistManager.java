/*
 * Runs playlist load, expand and save requests one at a time on a background worker, and handles
 * cancel requests as soon as they arrive. Every status change is written to private shared
 * preferences, so other components can ask through the static is...() helpers whether a load,
 * expand or save is in progress. Each outcome is announced with a local broadcast. A load stores
 * its result in the static currentPlaylist, and a later expand or save works on that same
 * playlist. A cancel sets flags and loader or builder state that the worker checks after its load
 * or build returns.
 */
package com.evretec.text.message.sounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The loader, builder, status and cancelled fields are volatile because onStartCommand and
 * onDestroy write them on the main thread while onHandleIntent reads them on the worker thread.
 */
public class Audio369201_PlaylistManager extends IntentService
{

	/**
	 * readStatus and saveStatus both use this single key inside the PREFERENCES_NAME file, so only
	 * the latest status is kept.
	 */
	private static final String STATUS_KEY = "STATUS";
	private static final String PREFERENCES_NAME =
			"com.evretec.text.message.sounds.Audio369201.PlaylistManager";

	static public final String ACTION_LOAD =
			"com.evretec.text.message.sounds.Audio369201.PlaylistManager.action.LOAD";
	static public final String ACTION_EXPAND =
			"com.evretec.text.message.sounds.Audio369201.PlaylistManager.action.EXPAND";
	static public final String ACTION_SAVE =
			"com.evretec.text.message.sounds.Audio369201.PlaylistManager.action.SAVE";
	static public final String ACTION_CANCEL =
			"com.evretec.text.message.sounds.Audio369201.PlaylistManager.action.CANCEL";

	static public final String BROADCAST_ERROR =
			"com.evretec.text.message.sounds.Audio369201.PlaylistManager.broadcast.ERROR";
	static public final String BROADCAST_PLAYLIST_SAVED =
			"com.evretec.text.message.sounds.Audio369201.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static public final String BROADCAST_PLAYLIST_LOADED =
			"com.evretec.text.message.sounds.Audio369201.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static public final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.evretec.text.message.sounds.Audio369201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static public final String BROADCAST_PLAYLIST_EXPANDED =
			"com.evretec.text.message.sounds.Audio369201.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	static public final String EXTRA_STATUS =
			"com.evretec.text.message.sounds.PlaylistManager.extra.STATUS";
	static public final String EXTRA_FILES_RES_ID =
			"com.evretec.text.message.sounds.PlaylistManager.extra.FILES_RES_ID";
	static public final String EXTRA_TITLES_RES_ID =
			"com.evretec.text.message.sounds.PlaylistManager.extra.TITLES_RES_ID";
	static public final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.evretec.text.message.sounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static public final String EXTRA_TRACK_TYPES_RES_ID =
			"com.evretec.text.message.sounds.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static public final String EXTRA_FILENAME = 
			"com.evretec.text.message.sounds.PlaylistManager.extra.FILENAME";
	static public final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.evretec.text.message.sounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static public final String EXTRA_PLAYLIST_ID =
			"com.evretec.text.message.sounds.PlaylistManager.extra.PLAYLIST_ID";
	static public final String EXTRA_MAX_AGE_MILLISECS =
			"com.evretec.text.message.sounds.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * A zero maximum age turns off the staleness test in loadPlaylist, because that test only
	 * applies when maxAge is greater than 0.
	 */
	private static final long NO_AGE_CHECK = 0L;
	/**
	 * This field is static, so it outlives any one service instance and stays readable through
	 * getCurrentPlaylist after the service stops.
	 */
	static private Playlist currentPlaylist;
	private LocalBroadcastManager localBroadcastManager;
	private volatile Playlist.Builder playlistBuilder;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only onStartCommand sets this flag. Load and expand requests check it after a load or before
	 * a build.
	 */
	private volatile boolean cancelled;

	public Audio369201_PlaylistManager() {
		super("Audio369201_PlaylistManager");
	}


	/**
	 * The extra is set to NO_AGE_CHECK, so a request built here never reports STALE. Without that
	 * extra, onHandleIntent would fall back to a one-day limit.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD,
				null, context, Audio369201_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, NO_AGE_CHECK);
		return intent;
	}
	

	/**
	 * The new loader is stored in the field so that onStartCommand can mark it CANCELLED during
	 * the load. The method returns null on any failure. It leaves status at STALE, NOT_FOUND or
	 * ERROR_LOADING, or leaves it at LOADING if the loader was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist loaded = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {				
				// The time is read before loading starts, so the time spent reading the file does
				// not count toward the playlist's age.
				long currentTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled()
						&& playlistLoader.state != Playlist.PlaylistLoader.LoaderState.FAILED) {
					long playlistAge = currentTime - playlistLoader.savedTimeMillis;
					// Example: maxAge is 86,400,000 and the file was saved 90,000,000 ms ago, so
					// the age exceeds maxAge and the status is STALE. A saved time ahead of the
					// current clock gives a negative age, which is also treated as stale.
					if ((maxAge > 0) && ((playlistAge < 0) || (playlistAge > maxAge))) {
						updateStatus(PlaylistStatus.STALE);
					}
					else {
						loaded = new Playlist(playlistLoader, this);
						updateStatus(PlaylistStatus.FRESH);
						// AudioService is notified here, before onHandleIntent makes the playlist
						// current and sends the loaded broadcast.
						AudioService.onPlaylistLoaded(loaded);
					}
				}
				else if (playlistLoader.state == Playlist.PlaylistLoader.LoaderState.FAILED) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Status will be NOT_FOUND.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				// Status will be ERROR_LOADING.
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loaded;
	}

	
	/**
	 * Returns UNKNOWN when no status has been stored. Enum.valueOf throws IllegalArgumentException
	 * if the stored string is not the name of a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE);
		if ((preferences != null) && preferences.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(
					preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Returns PREFERENCES_NAME with a trailing period; the status itself is stored in the file
	 * named without the period.
	 */
	static public String getPreferencesName() {
		return PREFERENCES_NAME + '.';
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * A null playlist or a null or empty filename skips saving and goes straight to ERROR_SAVING
	 * with an error broadcast. An IOException during save ends the same way. Only a completed save
	 * sets SAVED and sends the saved broadcast.
	 */
	private void savePlaylistToFile(Playlist playlist, String filename) {
		boolean success = false;
		if (playlist != null
				&& filename != null
				&& !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					success = true;
					updateStatus(PlaylistStatus.SAVED);
					// Broadcast that we have saved a playlist.
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			else {
				return;
			}
		}
		if (!success) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}


	/**
	 * Every status change goes through here, so the in-memory field used in broadcasts matches the
	 * copy that readStatus returns.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(STATUS_KEY, newStatus);
	}


	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcast);
	}


	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = 
				getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on this worker thread, so a readStatus call made
				// after this returns sees the new value.
				editor.commit();
			}
		}
	}


	/**
	 * The error broadcast carries the current status name, so receivers can tell which step
	 * failed. Filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcast);
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}


	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}


	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {
		// A save that is under way is not interrupted. A loader is marked CANCELLED only when the
		// status is not SAVING and the loader is still pending or running.
		if (this.status != PlaylistStatus.SAVING) {
			if (playlistLoader != null
					&& (playlistLoader.state == Playlist.PlaylistLoader.LoaderState.PENDING
					|| playlistLoader.state == Playlist.PlaylistLoader.LoaderState.RUNNING)) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// A pending or running builder is cancelled whatever the status is.
		if (playlistBuilder != null
				&& (playlistBuilder.state == Playlist.Builder.BuilderMode.PENDING
				|| playlistBuilder.state == Playlist.Builder.BuilderMode.RUNNING)) {
			playlistBuilder.cancel();
		}

		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so isLoadingOrExpanding
				// returns true for the whole request.
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Default maximum age is 24 hours.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						DateUtils.DAY_IN_MILLIS);
				
				// A missing or empty filename gives ERROR_LOADING and an error broadcast without
				// creating a loader.
				if ((filename == null) || ("".equals(filename))) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
				// These checks run after the load returns because a cancel can arrive on the main
				// thread mid-load. The builder check also catches a builder left cancelled by an
				// earlier expand in this same instance.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
						|| (playlistBuilder != null && playlistBuilder.isCancelled())) {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} 
				else {
					if (loadedPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist changes only when a load succeeds; a failed or stale
						// load keeps the previous playlist.
						currentPlaylist = loadedPlaylist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						localBroadcastManager.sendBroadcast(broadcast);
					}
					else {
						// Report the status and filename of the playlist that was not loaded.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expanding rebuilds the current playlist under the same id and name, with the
				// tracks from four string-array resources added to it.
				updateStatus(PlaylistStatus.EXPANDING);
				// The current playlist is the one that gets expanded.
				boolean success = false;
				Playlist existingPlaylist = currentPlaylist;
				if (existingPlaylist != null) {
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = 
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = 
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving afterwards needs the extra set to true and a filename that is not
					// empty. A null filename passes this test, and savePlaylistToFile then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) 
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist playlist = null;
					boolean cancelReported = false;
					// If a cancel arrived before this request ran, the method reports
					// CANCELLED_EXPANDING without building, and cancelReported stops a second
					// report below.
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, existingPlaylist.id);
						cancelReported = true;
					}
					else {
						if (existingPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								playlistBuilder = 
										new Playlist.Builder(existingPlaylist.id, 
												existingPlaylist.name);
								if (playlistBuilder != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(
											descriptionsResId);
									String[] trackTypes= resources.getStringArray(trackTypesResId);
									// The existing playlist's index, shuffle mode, repeat mode and
									// position are copied, so the expanded playlist resumes where
									// the old one was.
									playlistBuilder.currentIndex = existingPlaylist.getCurrentIndex();
									playlistBuilder.shuffleMode = existingPlaylist.shuffleMode;
									playlistBuilder.repeatMode = existingPlaylist.repeatMode;
									playlistBuilder.playbackPosition = existingPlaylist.playbackPosition;
									playlist = playlistBuilder.addTracks(files, titles, 
											descriptions, trackTypes).build();
								}
							}
						}
					}
					// The builder can be cancelled from onStartCommand or onDestroy while build
					// runs. That case is reported as a cancellation, not as a success or an expand
					// error.
					if (!cancelReported && playlistBuilder != null && playlistBuilder.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, existingPlaylist.id);
					}
					else if (!cancelReported) {
						if (playlist != null) {	
							success = true;
						}
						if (success) {
							updateStatus(PlaylistStatus.EXPANDED);

							// A running player holding the same list takes the expanded one.
							AudioService.onPlaylistExpanded(playlist);
							
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces currentPlaylist, so a later save
								// request writes the expanded version.
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcastManager.sendBroadcast(broadcast);
							}
							
							// Should we save it?
							if (saveAfterExpanding) {
								// The save runs on this same worker thread, so the status goes
								// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
								savePlaylistToFile(playlist, filename);
							}
						}
						else {
							updateStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, existingPlaylist.id);
						}
					}
				}
				else {
					// With no current playlist there is nothing to expand, so the error broadcast
					// carries neither a filename nor an id.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is stored first; savePlaylistToFile stores it again only when the
				// playlist and filename are usable.
				updateStatus(PlaylistStatus.SAVING);
				savePlaylistToFile(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect while
		// the worker is busy instead of waiting behind the current request. stopSelf leads to
		// onDestroy, which cancels again whatever is still pending or running.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistBuilder != null) {
				playlistBuilder.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still passed to the superclass and queued, and it reaches
		// onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
