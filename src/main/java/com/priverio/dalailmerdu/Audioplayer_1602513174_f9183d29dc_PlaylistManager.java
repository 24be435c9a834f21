/*
 * Runs playlist loading, expansion and saving as queued background work and reports each outcome
 * through local broadcasts. onHandleIntent handles one LOAD, EXPAND or SAVE intent at a time on
 * the worker thread. A CANCEL intent is acted on earlier, in onStartCommand on the main thread, by
 * setting a flag and cancelling the current file worker or expander. The static loadedPlaylist
 * links the steps: a successful LOAD or EXPAND replaces it, EXPAND uses it as its template and
 * SAVE writes it, so a playlist must be loaded or set before EXPAND or SAVE can succeed. Every
 * status change is kept in a volatile field and also committed to private SharedPreferences, which
 * the static readStatus helpers read without starting or binding the service.
 */
package com.priverio.dalailmerdu;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * PlaylistManager
 * Extends IntentService
 * 
 * Loads, expands and saves playlists
 * Provides the Intent that must be used to do the loading
 * Provides a static method readStatus() for determining PlaylistManager's status
 *   without having to make it a started service
 *   
 */

public class Audioplayer_1602513174_f9183d29dc_PlaylistManager extends IntentService 
{
  // Prefix of the shared preferences name
  private static final String PACKAGE = "com.priverio.dalailmerdu.Audioplayer_1602513174_f9183d29dc";
  
  //
  // Methods for PlaylistManager Intents
  //
  
  public static String getActionPrefix()
  {
    // Request actions are built from this prefix as "action.LOAD", "action.EXPAND", "action.SAVE"
    // and "action.CANCEL", and result broadcasts as "broadcast.PLAYLIST_LOADED" and so on. Extra
    // keys use their own fixed "com.priverio.dalailmerdu.PlaylistManager.extra." names instead.
    return "com.priverio.dalailmerdu.Audioplayer_1602513174_f9183d29dc.PlaylistManager.";
  }
  
  // Most recently loaded or expanded playlist
  private static com.priverio.dalailmerdu.Playlist loadedPlaylist;

  /**
   * Lets other components in the same process install the playlist that later EXPAND and SAVE
   * intents work on. The field is static, so it is shared by every instance of the service and
   * keeps its value after the service stops.
   */
  static void setLoadedPlaylist(com.priverio.dalailmerdu.Playlist playlist)
  {
    loadedPlaylist = playlist;
  }
  
  static com.priverio.dalailmerdu.Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }

  // Workers and local broadcast manager
  private volatile com.priverio.dalailmerdu.Playlist.PlaylistFile loader;
  /**
   * loader and expander hold the workers of the current request. They are created on the worker
   * thread and read on the main thread by onStartCommand and onDestroy to cancel them, and
   * volatile makes the latest reference visible across those threads.
   */
  private volatile com.priverio.dalailmerdu.Playlist.PlaylistExpander expander;
  /**
   * Set by a CANCEL intent and never reset within an instance, so every later LOAD or EXPAND
   * handled by the same instance ends as cancelled. A new service instance starts with false.
   */
  private volatile boolean cancelled;
  /**
   * Set in onCreate, so it exists before the first intent reaches onHandleIntent. Every broadcast
   * goes through it and stays inside the app's process.
   */
  private LocalBroadcastManager broadcastManager;

  // Status
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audioplayer_1602513174_f9183d29dc_PlaylistManager() 
  {
    // The name is given to the IntentService's worker thread.
    super("Audioplayer_1602513174_f9183d29dc_PlaylistManager");
  }

  @Override
  public void onCreate() 
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() 
  {
    // While the status is SAVING, the file worker is not marked CANCELLED, so destroying the
    // service leaves a save alone. A read, or a write under any other status, is cancelled through
    // its state field. A pending or running expander is cancelled as well.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isReading() || loader.isWriting()))
    {
      loader.state = Playlist.PlaylistFile.State.CANCELLED;
    }
    
    if ((expander != null) && (expander.isPending() || expander.isRunning())) 
    {
      expander.cancel();
    }
    
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int m, int n) 
  {
    // This runs on the main thread when the intent is delivered, before it waits in the worker
    // queue, so a CANCEL can reach a LOAD or EXPAND that is already running in onHandleIntent.
    // That handler checks the flag and the workers' cancel states once the work returns.
    if ((intent != null) && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) 
    {
      cancelled = true;
      
      if (loader != null) loader.state = Playlist.PlaylistFile.State.CANCELLED;
      if (expander != null) expander.cancel();
      
      stopSelf();
    }
    
    // The superclass still queues the CANCEL intent, and its branch in onHandleIntent does
    // nothing.
    return super.onStartCommand(intent, m, n);
  }

  @Override
  protected void onHandleIntent(Intent intent) 
  {
    if (intent != null) 
    {
      final String action = intent.getAction();
      
      if ((getActionPrefix() + "action.LOAD").equals(action))
      {
        final String filename;
        final long maxAgeInMillisecs;
        
        // LOADING is published before the filename is checked, so readStatus reports it briefly
        // even for a request that ends in ERROR_LOADING at once.
        setStatus(PlaylistStatus.LOADING);

        filename = intent.getStringExtra("com.priverio.dalailmerdu.PlaylistManager.extra.FILENAME");
        // By default, a playlist saved more than 24 hours ago is treated as stale
        maxAgeInMillisecs = intent.getLongExtra("com.priverio.dalailmerdu.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); 
        
        if ((filename != null) && !"".equals(filename))
        {
          final Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
          
          // Cancellation wins over a result, so a playlist read during a CANCEL is dropped. A read
          // that was cancelled without failing returns null with the status still at LOADING, and
          // the status becomes CANCELLED_LOADING here.
          if ((cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist != null)
          {
            final Intent broadcast = new Intent();
            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Only a successful load replaces the shared playlist. A stale, missing or failed file
            // leaves the previous playlist in place for EXPAND and SAVE.
            loadedPlaylist = playlist;
            broadcast.putExtra("com.priverio.dalailmerdu.PlaylistManager.extra.FILENAME", filename);
            broadcast.putExtra("com.priverio.dalailmerdu.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(broadcast);
          }
          else
          {
            // Status has already been set by loadPlaylist()
            
            final Intent broadcast = new Intent();
            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The status here is STALE, NOT_FOUND or ERROR_LOADING.
            broadcast.putExtra("com.priverio.dalailmerdu.PlaylistManager.extra.STATUS", status.name());
            broadcast.putExtra("com.priverio.dalailmerdu.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(broadcast);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if ((getActionPrefix() + "action.EXPAND").equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        
        // The shared playlist is copied into a local once, so the template stays the same for the
        // whole expansion even if setLoadedPlaylist replaces it in the meantime.
        final Playlist templatePlaylist = loadedPlaylist;
        
        if (templatePlaylist != null)
        {
          final String playlistId = templatePlaylist.id;
          boolean saveAfterExpanding = false;
          final Playlist expandedPlaylist;
          final Resources resources;
          final int frId;
          final int trId;
          final int drId;
          final int ttId;
          final String filename;
          
          // Each ID defaults to 0 when absent. All four must name string-array resources, because
          // Resources.getStringArray throws Resources.NotFoundException for an unknown ID.
          frId = intent.getIntExtra("com.priverio.dalailmerdu.PlaylistManager.extra.FILES_RES_ID", 0);
          trId = intent.getIntExtra("com.priverio.dalailmerdu.PlaylistManager.extra.TITLES_RES_ID", 0);
          drId = intent.getIntExtra("com.priverio.dalailmerdu.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          ttId = intent.getIntExtra("com.priverio.dalailmerdu.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          filename = intent.getStringExtra("com.priverio.dalailmerdu.PlaylistManager.extra.FILENAME");
          
          // A null or empty filename turns off saving after expanding.
          if ((filename != null) && !"".equals(filename))
          {
            saveAfterExpanding = intent.getBooleanExtra("com.priverio.dalailmerdu.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          }
          
          // A CANCEL received before this request started skips expansion entirely, and no file is
          // saved.
          if (cancelled)
          {
            expandedPlaylist = null;
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, templatePlaylist.id);
            return;
          }
          else if (templatePlaylist != null && (resources = getResources()) != null)
          {
            this.expander = new Playlist.PlaylistExpander(templatePlaylist.id, templatePlaylist.title);
  
            if (this.expander != null)
            {
              final String[] fileArray = resources.getStringArray(frId);
              final String[] titleArray = resources.getStringArray(trId);
              final String[] descriptionArray = resources.getStringArray(drId);
              final String[] trackTypeArray = resources.getStringArray(ttId);
                  
              // The template's description, asset folder, creator, info, location and play,
              // shuffle and repeat modes carry over. The tracks come from the four arrays, which
              // addTracks takes in the order files, titles, descriptions, track types.
              this.expander.description = templatePlaylist.description;
              this.expander.assetFolder = templatePlaylist.assetFolder;
              this.expander.creator = templatePlaylist.creator;
              this.expander.info = templatePlaylist.info;
              this.expander.location = templatePlaylist.location;
              this.expander.playMode = templatePlaylist.playMode;
              this.expander.shuffleMode = templatePlaylist.shuffleMode;
              this.expander.repeatMode = templatePlaylist.repeatMode;
              
              expandedPlaylist = this.expander.addTracks(fileArray, titleArray, descriptionArray, 
                  trackTypeArray).build();
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else
          {
            expandedPlaylist = null;
          }
          
          // Cancellation is checked before the result, so a CANCEL during addTracks or build
          // reports CANCELLED_EXPANDING even if a playlist was built.
          if (this.expander != null && this.expander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            
            // Notify AudioService
            AudioService.onPlaylistExpanded(expandedPlaylist);
            
            final Intent broadcast = new Intent();
            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the template as the shared playlist, so a later SAVE
            // or EXPAND works on it.
            loadedPlaylist = expandedPlaylist;
            broadcast.putExtra("com.priverio.dalailmerdu.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            broadcastManager.sendBroadcast(broadcast);
            
            // Saving runs after the EXPANDED broadcast, so receivers get PLAYLIST_EXPANDED first
            // and then PLAYLIST_SAVED or an ERROR broadcast with status ERROR_SAVING. The stored
            // status moves from EXPANDED through SAVING.
            if (saveAfterExpanding)
            {
              savePlaylist(expandedPlaylist, filename);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          // With no playlist loaded or set there is no template, so EXPAND fails at once, and the
          // error broadcast carries neither a filename nor an ID.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ((getActionPrefix() + "action.SAVE").equals(action))
      { 
        // SAVING is set here and again inside savePlaylist. A null shared playlist or a missing
        // filename ends in ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(loadedPlaylist, intent.getStringExtra("com.priverio.dalailmerdu.PlaylistManager.extra.FILENAME"));
      }
      else if ((getActionPrefix() + "action.CANCEL").equals(action))
      {
        // Do not set CANCELLED_LOADING or CANCELLED_EXPANDING - depends
        // whether cancelled during loading or expanding

        // Cancellation is handled by onStartCommand()
      }
    }
  }

  /**
   * Reads the file through a new PlaylistFile and returns the built playlist. It returns null with
   * the status set to STALE, NOT_FOUND or ERROR_LOADING when the load fails. A cancelled read also
   * returns null, but the status is left for the caller to set.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeInMillisecs)
  {
    Playlist playlist;
    
    loader = new Playlist.PlaylistFile();
    
    if (loader != null)
    {
      try
      {
        // The time is taken before the read, so the time the read takes is not added to the
        // playlist's age.
        final long now = System.currentTimeMillis();
        
        loader.read(this, filename);
        
        if ((loader.isCancelled() || loader.hasFailed()))
        {
          if (loader.hasFailed())
          {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          playlist = null;
        }
        else
        {
          // With the default limit of 86,400,000 ms, a file stamped 25 hours ago has an age of
          // 90,000,000 ms and is STALE, while one stamped 23 hours ago has an age of 82,800,000 ms
          // and loads. A timestamp in the future gives a negative age and also counts as STALE.
          final long age = now - loader.timestamp;
          
          // A maxAgeInMillisecs of 0 or less disables the age check
          if (maxAgeInMillisecs > 0 && (age < 0 || age > maxAgeInMillisecs))
          {
            setStatus(PlaylistStatus.STALE);

            playlist = null;
          }
          else
          {
            // AudioService is told about the playlist here, before the caller checks for
            // cancellation.
            playlist = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            
            // Notify AudioService
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      }
      catch (FileNotFoundException e)
      {
        // FileNotFoundException is a subclass of IOException, so it must be caught first to report
        // NOT_FOUND rather than ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
        playlist = null;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
        playlist = null;
      }
    }
    else
    {
      playlist = null;
    }
    
    return playlist;
  }
  
  /**
   * Writes the playlist through a new PlaylistFile and broadcasts PLAYLIST_SAVED. A null playlist,
   * a null or empty filename, or an IOException each falls through to ERROR_SAVING and an error
   * broadcast that carries the filename.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if (playlist != null && filename != null && !"".equals(filename))
    {
      setStatus(PlaylistStatus.SAVING);
      
      // Replacing loader makes this write the worker that CANCEL and onDestroy see. onDestroy
      // leaves it alone while the status is SAVING, but a CANCEL intent still marks it CANCELLED.
      loader = new Playlist.PlaylistFile(playlist);
      
      if (loader == null)
      {
        return;
      }

      try
      {
        loader.write(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        // Later on, fall through to broadcastError()
      }
    }
      
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  //
  // Status Methods
  //
  
  private void setStatus(PlaylistStatus newStatus)
  {
    // The volatile field feeds this instance's broadcasts. The preference copy feeds readStatus in
    // other components and keeps its value after the service stops.
    status = newStatus;
    
    // Store status in a sharedPreferences object, which can be read by readStatus()
    saveStatus("STATUS", newStatus);
  }

/**
 * saveStatus()
 * key is "STATUS".
 * value is the status.name() of status which is about to be set.
 */

  private void saveStatus(final String key, PlaylistStatus status)
  {
    final SharedPreferences prefs;
    
    // readStatus must open this same file name, and "STATUS" is the only key ever written, since
    // setStatus is the only caller.
    prefs = getSharedPreferences(PACKAGE + ".PlaylistManager", MODE_PRIVATE);
      
    if (prefs != null)
    {
      final SharedPreferences.Editor editor = prefs.edit();
      
      if (editor != null)
      {
        editor.putString(key, status.name());
        // commit writes synchronously, so the new status is stored before setStatus returns and
        // the next step runs.
        editor.commit();
      }
    }
  }

/**
 * readStatus()
 * Returns the status last stored to sharedPreferences() by
 * the saveStatus() method.
 */
  
  static PlaylistStatus readStatus(final ContextWrapper context)
  {
    PlaylistStatus result;
    final SharedPreferences prefs;
    final String statusId = "STATUS";
    
    result = PlaylistStatus.UNKNOWN;
    // Mode 0 is MODE_PRIVATE, the same file mode saveStatus uses.
    prefs = context.getSharedPreferences(PACKAGE + ".PlaylistManager", 0);
    
    // Until a status has been stored, the key is absent and UNKNOWN is returned.
    if (prefs != null && prefs.contains(statusId))
    {
      final String statusName = prefs.getString(statusId, PlaylistStatus.UNKNOWN.name());
      // The stored string is the enum constant's name(), so valueOf maps it back to the constant.
      result = PlaylistStatus.valueOf(statusName);
    }
    
    return result;
  }
  
/**
 * isExpanding()
 * Indicates whether the local playlist is in the middle of being expanded.
 */

  static boolean isExpanding(final ContextWrapper context)
  {
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  }

/**
 * isLoadingOrExpanding()
 * Indicates whether the local playlist is in the middle of being loaded or expanded.
 */

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status;
    
    status = readStatus(context);
    
    // Like the other helpers, this reads the last stored status, not whether a worker thread is
    // running right now.
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

/**
 * isSavingOrExpanding()
 * Indicates whether the local playlist is in the middle of being saved or expanded.
 */

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status;
    
    status = readStatus(context);
    
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  //
  // Intent factories
  //
  
  /** 
   * createLoadIntent() 
   * 
   * Returns an Intent that makes this service load the given file,
   * without any limit on the playlist's age.
   */
  
  static Intent createLoadIntent(Context context, String fileName)
  {
    // The explicit component targets this service, so starting it with this intent delivers a LOAD
    // to onHandleIntent.
    final Intent intent = new Intent(getActionPrefix() + "action.LOAD",
        null, context, Audioplayer_1602513174_f9183d29dc_PlaylistManager.class);
    
    intent.putExtra("com.priverio.dalailmerdu.PlaylistManager.extra.FILENAME", fileName);
    // A limit of 0 turns off the staleness check in loadPlaylist, so a file of any age loads.
    // Without this extra, the 24-hour default would apply.
    intent.putExtra("com.priverio.dalailmerdu.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

    return intent;
  }

  
  // Broadcasts
  
  private void broadcastSaved(String filename)
  {
    Intent broadcast;
    
    broadcast = new Intent();
    
    // Concatenating the parts gives the same action string as the single "broadcast." literals
    // used in onHandleIntent.
    broadcast.setAction(getActionPrefix() + "broadcast" + ".PLAYLIST_SAVED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.priverio.dalailmerdu.PlaylistManager.extra.FILENAME", filename);
    
    broadcastManager.sendBroadcast(broadcast);
  }
  
  private void broadcastError(String fileName, String playlistId)
  {
    Intent broadcast;
    
    broadcast = new Intent();
    
    broadcast.setAction(getActionPrefix() + "broadcast" + ".ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // The current status goes into every error broadcast, so receivers can tell the cancelled and
    // error cases apart. The filename and playlist ID are added only when they are known.
    broadcast.putExtra("com.priverio.dalailmerdu.PlaylistManager.extra.STATUS", status.name());
      
    if (fileName != null)
    {
      broadcast.putExtra("com.priverio.dalailmerdu.PlaylistManager.extra.FILENAME", fileName);
    }
    
    if (playlistId != null)
    {
      broadcast.putExtra("com.priverio.dalailmerdu.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    
    broadcastManager.sendBroadcast(broadcast);
  }
}
