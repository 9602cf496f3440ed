/*
 * Runs an audio playlist screen: tracks in a RecyclerView, playback through a bound AudioService,
 * downloads through a bound AudioCacheService, and a seek bar, time labels, title and buttons that
 * mirror the player. An expandable playlist comes from Audio378451_PlaylistManager through LOAD,
 * EXPAND and SAVE intents, which are answered by local broadcasts; otherwise onCreate builds it
 * from resource arrays. The activity and the service each hold a Playlist. isPlayingThisPlaylist
 * gates which service state reaches the UI, while syncServicePlaylist and playTrackAt hand the
 * list over. Bindings and three receivers start in onStart and end in onStop, and shuffle and
 * repeat modes persist in shared preferences.
 */
package com.obmeren.twicebdz;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own listener. View clicks come from the player controls, and item clicks and
 * context menus come from PlaylistAdapter rows. Each row's position is carried into every context
 * menu item as its item id.
 */
public class Audio378451 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
    /**
     * Background colour of the music controls, set from onToolbarSwatchReady when that gets a
     * colour other than -1.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved in
     * the instance state and compared with the no_track string to decide whether the title may be
     * overwritten or cleared.
     */
    private String statusText;

    // Constant switches; callers mostly ignore the result.
    private static boolean isProgressDebug()
    {
        return false;
    }

    /**
     * Returns false, so each setPlayWhenReady(isAutoStart()) call in the service connection passes
     * false.
     */
    private static boolean isAutoStart()
    {
        return false;
    }

    private static boolean isStateDebug()
    {
        return true;
    }

    private static boolean isNowPlayingDebug()
    {
        return true;
    }

    /**
     * Builds the share text for one item. A titled item becomes the title, then artist, album and
     * year in parentheses, comma-separated and each only when non-empty, then a space and the uri
     * when hasUrl is true. Example: title Song, artist Band, no album and year 1999 give "Song
     * (Band, 1999)" followed by the uri if it has one. An untitled item falls back to its uri
     * alone and a null item to an empty string. Every result is formatted through listening_to.
     */
    private String buildNowPlayingText(AudioItem audioitem)
    {
        String s = "";
        if(audioitem != null)
        {
            String title = audioitem.title;
            if(title == null || title.length() <= 0)
            {
                String url = audioitem.uri;
                if(url != null && url.length() > 0)
                    s = audioitem.uri;
            } else
            {
                String artist = audioitem.artist;
                String album = audioitem.album;
                String year = audioitem.year;
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;
                if(artist != null && artist.length() > 0)
                    hasArtist = true;
                else
                    hasArtist = false;
                if(album != null && album.length() > 0)
                    hasAlbum = true;
                else
                    hasAlbum = false;
                if(year != null && year.length() > 0)
                    hasYear = true;
                else
                    hasYear = false;
                // Parentheses are added only when at least one of artist, album or year is
                // present, so a bare title stays unchanged.
                if(hasArtist || hasAlbum || hasYear)
                {
                    String text = title + " (";
                    if(hasArtist)
                    {
                        text = text + artist;
                        if(hasAlbum)
                            text = text + ", " + album;
                        if(hasYear)
                            text = text + ", " + year;
                    }
                    else
                    if(hasAlbum)
                    {
                        text = text + album;
                        if(hasYear)
                            text = text + ", " + year;
                    } else
                    if(hasYear)
                        text = text + year;
                    title = text + ")";
                }
                if(audioitem.hasUrl())
                    s = (title.length() > 0 ? title + " " : title) + audioitem.uri;
                else
                    s = title;
            }
        }
        return getString(R.string.listening_to, s);
    }

    /**
     * requestCode is 1 ringtone, 2 notification or 3 alarm. Both it and trackIndex are
     * kept in the pending fields so the asynchronous answers can finish the job. Every ending puts
     * both fields back to -1: granted, declined or cancelled.
     */
    private void checkPermissionAndSet(int requestCode, int trackIndex)
    {
        // The pending fields are written first because the rationale dialog and the system
        // permission answer both finish the work later from these values, not from the arguments.
        pendingPermRequest = requestCode;
        pendingTrackIndex = trackIndex;
        // If storage permission is missing, the confirm dialog asks first when a rationale is due;
        // otherwise the system request goes out at once. Either way the answer lands in
        // onRequestPermissionsResult under the same request code 1, 2 or 3.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                showConfirmDialog(getString(R.string.file_save_permission_request), new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialoginterface, int k)
                    {
                        // Any other button clears the pending request just as a refusal does.
                        switch(k)
                        {
                        default:
                            pendingPermRequest = -1;
                            pendingTrackIndex = -1;
                            return;

                        case DialogInterface.BUTTON_POSITIVE:
                            // pendingPermRequest still holds requestCode here, so the system
                            // answer is routed back by the same 1, 2 or 3 code.
                            ActivityCompat.requestPermissions(Audio378451.this, new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                            }, pendingPermRequest);
                            return;

                        case DialogInterface.BUTTON_NEGATIVE: 
                            pendingPermRequest = -1;
                            pendingTrackIndex = -1;
                            return;
                        }
                    }

                }, new android.content.DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialoginterface)
                    {
                        pendingPermRequest = -1;
                        pendingTrackIndex = -1;
                    }

                });
            else
                ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, requestCode);
        } else
        {
            // With permission already held, the ringtone type is applied now. A requestCode
            // outside 1 to 3 matches no case and only clears the pending fields.
            switch(requestCode)
            {
            case 2:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            case 1:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            pendingPermRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks Audio378451_PlaylistManager to load the saved playlist file, passing l as the
     * MAX_AGE_MILLISECS extra; callers pass 86400000 (24 hours) or 0. PlaylistManagerReceiver
     * adopts the playlist on PLAYLIST_LOADED and starts expandPlaylist on PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long l)
    {
        Intent intent = new Intent("com.obmeren.twicebdz.Audio378451.PlaylistManager.action.LOAD", null, this, Audio378451_PlaylistManager.class);
        intent.putExtra("com.obmeren.twicebdz.PlaylistManager.extra.FILENAME", "Audio378451_playlist.json");
        intent.putExtra("com.obmeren.twicebdz.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
        startService(intent);
    }

    /**
     * Fills the track-info fields that onPrepareDialog reads for dialog 2. Artist, album and year
     * are always cleared here, so those sections stay hidden. Only the title, the status block in
     * trackInfoShoutcast and the item description can show.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata)
    {
        String s;
        // The empty singleton is compared by reference. Metadata that is that object is treated
        // like null: the title alone and no status block.
        if(metadata != null && metadata != TrackMetadata.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty stream title goes under the item title after a blank line, using the
            // platform line separator.
            if(metadata.getStreamTitle().length() > 0)
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getStreamTitle();
            else
                trackInfoTitle = item.title;
            // A non-zero status reads as online. The block has five lines: status, current and
            // unique listeners, peak, max, then bitrate.
            s = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator + getString(R.string.metadata_current_listeners, new Object[] {
                        Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)
                    })
                    + lineSeparator + getString(R.string.metadata_peak_listeners, new Object[] {
                        Integer.valueOf(metadata.peakListeners)
                    })
                    + lineSeparator + getString(R.string.metadata_max_listeners, new Object[] {
                        Integer.valueOf(metadata.maxListeners)
                    })
                    + lineSeparator + getString(R.string.metadata_bitrate, new Object[] {
                        Integer.valueOf(metadata.bitrate)
                    });
        } else
        {
            trackInfoTitle = item.title;
            s = "";
        }
        trackInfoShoutcast = s;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Finishes a metadata lookup. The two fields are cleared at once, so the progress dialog's
     * cancel listener and onSaveInstanceState no longer see a lookup in progress. The dialog swap
     * is posted to the main-thread handler.
     */
    private void showTrackInfo(AudioItem item, TrackMetadata metadata)
    {
        currentTask = null;
        pendingItem = null;
        if(handler != null)
            handler.post(new Runnable() {

                @Override
                public final void run()
                {
                    // The progress dialog is removed before dialog 2 is shown. removeDialog also
                    // drops it from the managed set, so the next showDialog(3) builds a new one.
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    // A fresh lookup starts the description at the top; only a restored dialog
                    // reuses a saved scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
    }

    /**
     * Applies the shuffle mode to the activity's playlist and the service's playlist, then redraws
     * the indicator and stores the mode under PLAYLIST_MODE. A non-empty message is shown as a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shufflemode, String message)
    {
        if(playlist != null)
        {
            playlist.shuffleMode = shufflemode;
            // Only SHUFFLE reorders the list; SEQUENTIAL sets the mode field alone.
            if(shufflemode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist;
        if(playerService != null)
            servicePlaylist = playerService.getPlaylist();
        else
            servicePlaylist = null;
        if(servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shufflemode;
            // The service's playlist is shuffled only when the activity has none or its order
            // differs from the activity's.
            if(Playlist.ShuffleMode.SHUFFLE == shufflemode && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(shufflemode);
        SharedPreferences sharedpreferences = getPrefs();
        if(sharedpreferences != null)
        {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                // Stored by enum name, which getShuffleMode reads back with valueOf; commit writes
                // synchronously before returning.
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Sequential shows the shuffle icon with the inactive tint. Shuffle keeps whatever drawable
     * the button has and only takes the active tint. Any other mode resets the icon to inactive
     * and returns early, and a missing button makes the call a no-op.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shufflemode)
    {
        int i = 0;
        ImageButton imagebutton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(imagebutton != null)
        {
            switch(shufflemode)
            {
            case SEQUENTIAL:
                imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                i = iconColorInactive;
                break;

            case SHUFFLE:
                i = this.iconColorActive;
                break;

            default:
                imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imagebutton.setColorFilter(iconColorInactive, PorterDuff.Mode.SRC_IN);
                return;
            }
            imagebutton.setColorFilter(i, PorterDuff.Mode.SRC_IN);
            return;
        } else
        {
            return;
        }
    }

    /**
     * Off shows the plain repeat icon in the inactive tint. One track shows the repeat-one icon
     * and all tracks the plain icon, both in the active tint. For these three cases, the
     * setColorFilter after the switch sets the final tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatmode)
    {
        int color = 0;
        ImageView imageview = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageview != null)
        {
            switch(repeatmode)
            {
            case OFF:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = iconColorInactive;
                break;

            case ONE_TRACK:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = iconColorActive;
                break;

            case ALL_TRACKS:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageview.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                color = iconColorActive;
                break;

            default:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageview.setColorFilter(iconColorInactive, PorterDuff.Mode.SRC_IN);
                return;
            }
            imageview.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            return;
        } else
        {
            return;
        }
    }

    /**
     * Unlike shuffle, repeat is pushed into the service through setRepeatMode and separately into
     * the activity's playlist field. The indicator, the REPEAT_MODE preference and an optional
     * toast follow.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String message)
    {
        if(playerService != null)
            playerService.setRepeatMode(repeatmode);
        if(playlist != null)
            playlist.repeatMode = repeatmode;
        updateRepeatIndicator(repeatmode);
        SharedPreferences sharedpreferences = getPrefs();
        if(sharedpreferences != null)
        {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Both buttons share one click listener, so each caller switches on the button constant. Back
     * or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, android.content.DialogInterface.OnClickListener onclicklistener, android.content.DialogInterface.OnCancelListener oncancellistener)
    {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    /**
     * Pause is shown only when playing holds and the service plays this
     * playlist, and play in every other case.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = true;
        if(!playing || !isPlayingThisPlaylist())
            showPause = false;
        // Views are found lazily and cached. onStop does not clear these two, unlike titleView and
        // seekBar.
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            if(showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            if(showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the path the service
     * maps it to exists on disk. CacheSyncTask calls this from its background pass.
     */
    private boolean isCachedFilePresent(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Dialog 3 uses this to choose between a network lookup for a live stream and an immediate
     * empty result when the URL equals lastBadHtml.
     */
    private boolean isNewHtml(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Records the pending request, then offers the system Manage Write Settings screen for this
     * package. Its return is handled in onActivityResult under request code 50, which resumes
     * through checkPermissionAndSet. Declining or cancelling clears the pending fields.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingPermRequest = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new android.content.DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialoginterface, int k)
            {
                switch(k)
                {
                default:
                    pendingPermRequest = -1;
                    pendingTrackIndex = -1;
                    return;

                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.obmeren.twicebdz"));
                    startActivityForResult(intent, 50);
                    return;

                case DialogInterface.BUTTON_NEGATIVE: 
                    pendingPermRequest = -1;
                    pendingTrackIndex = -1;
                    return;
                }
            }

        }, new android.content.DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialoginterface)
            {
                pendingPermRequest = -1;
                pendingTrackIndex = -1;
            }

        });
    }

    // Hands the loaded playlist to the player service, keeping the service's current track.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing without a bound service or a new playlist.
        if(playerService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = playerService.getPlaylist();
            if(servicePlaylist != null)
            {
                Playlist.emptyPlaylist();
                // matches compares against the activity's current playlist, which is not yet
                // replaced. If it matches, only the playback state is copied. If not, the service
                // must hold the same list as the new one, or the method returns and the service
                // keeps its own.
                if(!servicePlaylist.matches(playlist))
                {
                    if(!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    // The service's index is trusted only if its item there is the one playing.
                    // Otherwise the playing item is searched in the new list, first as an item and
                    // then by uri. Example: service index 4 while the playing item sits at
                    // position 7 of the new list gives 7.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), playerService.getCurrentItem()))
                    {
                        AudioItem current = playerService.getCurrentItem();
                        if(current != null)
                        {
                            index = newPlaylist.indexOf(current);
                            if(index == -1)
                                index = newPlaylist.indexOf(current.uri);
                        } else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index.
                    if(newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new playlist takes over the service's playback state.
                newPlaylist.playbackState = playerService.getState();
            }
            // Reached whenever the method did not return early. With no service playlist, the new
            // one is handed over with no index or state carried.
            playerService.setPlaylist(newPlaylist);
            // retryCount goes back to 0 every time the service receives a playlist, here and at
            // every other setPlaylist call.
            playerService.retryCount = 0;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the visible one instead of waiting behind it.
     */
    private void showToast(String message)
    {
        // Null or empty messages show nothing.
        if(message != null && message.length() > 0)
        {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null)
            {
                toast.setText(message);
                toast.show();
                return;
            }
        }
    }

    /**
     * activeColor is the active colour, or -1 to take it from the toolbar theme's swatch. Without a
     * toolbar_theme attribute, the active colour keeps its previous value and the inactive colour
     * equals it. With one, the inactive colour is the theme's contrast colour for the active one.
     */
    private void applyToolbarTheme(int activeColor)
    {
        int toolbarThemeId;
        if(activeColor == -1)
        {
            toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if(toolbarThemeId != 0)
            {
                activeColor = ThemeUtils.primaryTextColor(ThemeUtils.themedContext(this, toolbarThemeId));
                iconColorActive = activeColor;
            }
        } else
        {
            iconColorActive = activeColor;
        }
        // The inactive colour starts equal to the active one. It is replaced by the theme's
        // secondary colour only when a toolbar_theme attribute exists.
        iconColorInactive = iconColorActive;
        toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if(toolbarThemeId != 0)
            iconColorInactive = ThemeUtils.secondaryTextColor(ThemeUtils.themedContext(this, toolbarThemeId), iconColorActive);
        // Playback buttons and time labels take the active colour. The shuffle and repeat
        // indicators get the inactive one here; when the call comes from onToolbarSwatchReady,
        // they are re-tinted per mode right after.
        ImageView imageview = (ImageView)findViewById(R.id.play);
        if(imageview != null)
            imageview.setColorFilter(iconColorActive, PorterDuff.Mode.SRC_IN);
        imageview = (ImageView)findViewById(R.id.pause);
        if(imageview != null)
            imageview.setColorFilter(iconColorActive, PorterDuff.Mode.SRC_IN);
        TextView textview = (TextView)findViewById(R.id.track_title);
        if(textview != null)
            textview.setTextColor(iconColorActive);
        textview = (TextView)findViewById(R.id.time_current);
        if(textview != null)
            textview.setTextColor(iconColorActive);
        imageview = (ImageView)findViewById(R.id.prev);
        if(imageview != null)
            imageview.setColorFilter(iconColorActive, PorterDuff.Mode.SRC_IN);
        imageview = (ImageView)findViewById(R.id.next);
        if(imageview != null)
            imageview.setColorFilter(iconColorActive, PorterDuff.Mode.SRC_IN);
        imageview = (ImageView)findViewById(R.id.indicator_shuffle);
        if(imageview != null)
            imageview.setColorFilter(iconColorInactive, PorterDuff.Mode.SRC_IN);
        imageview = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageview != null)
            imageview.setColorFilter(iconColorInactive, PorterDuff.Mode.SRC_IN);
        textview = (TextView)findViewById(R.id.time_total);
        if(textview != null)
            textview.setTextColor(iconColorActive);
    }

    /**
     * Refusals are checked in this order: no mounted external storage, no playlist, no item at the
     * index, live stream, then type 1 while hasPhone() is false. Only a request that passes them
     * all starts SetRingtoneService.
     */
    private void setRingtoneFromItem(int trackIndex, int type)
    {
        if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {
                getRingtoneTypeName(type)
            }), Toast.LENGTH_LONG).show();
        } else
        if(playlist != null)
        {
            AudioItem audioitem = null;
            if(playlist.isValidIndex(trackIndex))
                audioitem = playlist.getItem(trackIndex);
            if(audioitem != null)
            {
                if(audioitem.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {
                        getRingtoneTypeName(type)
                    }), Toast.LENGTH_LONG).show();
                } else
                if(!hasPhone() && type == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else
                {
                    // The item travels as a parcelable, together with the playlist folder and the
                    // type. The service's answers are RINGTONE_SET or ERROR broadcasts, received
                    // by SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.obmeren.twicebdz.SetRingtoneService.AUDIO_ITEM", audioitem);
                    intent.putExtra("com.obmeren.twicebdz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.obmeren.twicebdz.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finds the total-time label once and caches it; a missing view makes this a no-op.
     */
    private void setTotalTimeText(String text)
    {
        if(totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * The activity's playlist and the adapter are read at the same index. Nothing is sent when the
     * adapter has no item there or the service is unbound. Starting the service as well as binding
     * lets it outlive the binding released in onStop.
     */
    private void playTrackAt(int index)
    {
        // The activity's cursor moves even when nothing is sent to the service.
        if(playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioitem = null;
        if(playlistadapter != null)
            audioitem = (AudioItem)playlistadapter.getItem(index);
        if(audioitem != null && playerService != null)
        {
            // The service gets the activity's playlist first, so TRACK_INDEX refers to the same
            // list. retryCount is reset and playWhenReady cleared before the PLAY intent.
            playerService.setPlaylist(playlist);
            playerService.retryCount = 0;
            playerService.setPlayWhenReady(false);
            Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
            intent.putExtra("com.obmeren.twicebdz.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView makes updateControls refresh the title from the service's
            // now-playing text, since it treats a null view as stale.
            titleView = null;
            // If unbound, the same intent is used to bind, and onServiceConnected then refreshes
            // the controls. If bound, they are refreshed now.
            if(!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else
            {
                updateControls();
            }
        }
    }

    private void setCurrentTimeText(String text)
    {
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their label strings; any other value throws
     * IllegalArgumentException. Callers pass only these three.
     */
    private String getRingtoneTypeName(int type)
    {
        int resId;
        switch(type)
        {
        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;

        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * statusText is stored before the view lookup, so the text survives in the instance state even
     * while the view is missing.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if(titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if(titleView != null)
            titleView.setText(text);
    }

    /**
     * Starts a full rebuild of the playlist from the resource arrays. A PlaylistExpander skeleton,
     * with the stored shuffle and repeat modes and this class as owner, is placed with
     * setLoadedPlaylist before the EXPAND intent goes out. The intent names the four arrays and
     * the file and asks for a save afterwards. PlaylistManagerReceiver stops the refresh animation
     * on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.obmeren.twicebdz.Audio378451.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio378451_PlaylistManager.class);
        Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
        playlistexpander.path = "Audio378451/playlist_844708_686881_378451";
        playlistexpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        playlistexpander.shuffleMode = getShuffleMode();
        playlistexpander.repeatMode = getRepeatMode();
        playlistexpander.ownerClassName = getClass().getName();
        Audio378451_PlaylistManager.setLoadedPlaylist(playlistexpander.build());
        intent.putExtra("com.obmeren.twicebdz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio378451_track_files);
        intent.putExtra("com.obmeren.twicebdz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio378451_track_titles);
        intent.putExtra("com.obmeren.twicebdz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio378451_track_descriptions);
        intent.putExtra("com.obmeren.twicebdz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio378451_track_types);
        intent.putExtra("com.obmeren.twicebdz.PlaylistManager.extra.FILENAME", "Audio378451_playlist.json");
        intent.putExtra("com.obmeren.twicebdz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Attaches the playlist to the list: a new PlaylistAdapter the first time, setPlaylist
     * afterwards. It then scrolls to the saved listIndex and settles any pending auto-play.
     */
    private void refreshPlaylistAdapter()
    {
        if(recyclerView != null)
        {
            if(recyclerView.getAdapter() == null)
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio378451));
            else
            {
                PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
                if(playlistadapter != null)
                    playlistadapter.setPlaylist(playlist);
            }
            SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
            if(sharedpreferences != null)
            {
                int i = sharedpreferences.getInt("listIndex", 0);
                if(layoutManager != null)
                    layoutManager.scrollToPosition(i);
            }
            if(playlist != null && playerService != null)
            {
                // Needs both a playlist and a bound service; otherwise autoPlayTrackIndex stays
                // set for onServiceConnected.
                if(autoPlayTrackIndex >= 0)
                {
                    boolean flag = playlist.isSameAs(playerService.getPlaylist());
                    // By precedence this reads as stopped, or paused on another playlist. Example:
                    // with the service paused on this same list, AutoPlayTrack 3 is not played,
                    // but the index is still consumed.
                    if(playerService.isStopped() || playerService.isPaused() && !flag)
                        playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                } else
                {
                    if(!autoPlayPending)
                        return;
                    boolean flag1 = playlist.isSameAs(playerService.getPlaylist());
                    if(playerService.isStopped() || playerService.isPaused() && !flag1)
                        playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Shuffle and repeat modes live in this named file. savePlaylistState uses the activity's own
     * getPreferences file for the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.obmeren.twicebdz.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences sharedpreferences = getPrefs();
        Playlist.RepeatMode repeatmode;
        // valueOf returns a constant or throws IllegalArgumentException for an unknown stored
        // name. It never returns null, so the fallbacks below run only when getPrefs yields null.
        if(sharedpreferences != null)
            repeatmode = Playlist.RepeatMode.valueOf(sharedpreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        else
            repeatmode = null;
        if(repeatmode == null)
        {
            if(playlist != null)
                return playlist.repeatMode;
            if(playerService != null)
                return playerService.getRepeatMode();
            repeatmode = Playlist.RepeatMode.OFF;
        }
        return repeatmode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences sharedpreferences = getPrefs();
        Playlist.ShuffleMode shufflemode;
        // As in getRepeatMode, a stored name that is not a ShuffleMode constant throws, and the
        // fallbacks apply only without preferences.
        if(sharedpreferences != null)
            shufflemode = Playlist.ShuffleMode.valueOf(sharedpreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        else
            shufflemode = null;
        if(shufflemode == null)
        {
            if(playlist != null)
                return playlist.shuffleMode;
            if(playerService != null)
                return playerService.getShuffleMode();
            shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shufflemode;
    }

    /**
     * Saves the first fully visible row (0 when there is none) as listIndex, plus the playlist's
     * playback state name and current index. In this class only listIndex is read back, by
     * refreshPlaylistAdapter.
     */
    private void savePlaylistState()
    {
        if(layoutManager != null)
        {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(i == RecyclerView.NO_POSITION)
                i = 0;
            SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
            if(sharedpreferences != null)
            {
                android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", i);
                    if(playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Gate for the service-driven UI. Control updates, seeking, prev/next routing and every
     * AudioServiceReceiver broadcast apply only when the bound service's playlist isSameAs this
     * activity's.
     */
    private boolean isPlayingThisPlaylist()
    {
        return playerService != null && playlist != null && playlist.isSameAs(playerService.getPlaylist());
    }

    /**
     * Before API 23 the WRITE_SETTINGS permission needs no runtime grant, so the answer is true.
     */
    private boolean canWriteSettings()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * True when the device reports a phone type other than PHONE_TYPE_NONE, and also when no
     * TelephonyManager is available. The ringtone entry is offered and accepted only when this is
     * true.
     */
    private boolean hasPhone()
    {
        TelephonyManager telephonymanager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if(telephonymanager == null)
            return true;
        return telephonymanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Without a menu item yet, startProgressWhenReady remembers the request. onCreateOptionsMenu starts
     * the animation once the item exists, and the flag survives recreation. With an item, the
     * animation starts now and the flag is cleared.
     */
    private void startRefreshAnimation()
    {
        boolean flag = true;
        if(refreshMenuItem != null)
        {
            // Expanding the refresh item's action view shows the progress.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            flag = false;
        }
        startProgressWhenReady = flag;
    }

    /**
     * Puts the seek bar at 0 and the current-time label at 0:00, caching the seek bar if it is not
     * yet found.
     */
    private void resetProgress()
    {
        if(seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Collapses the action view and clears the flag, so a later onCreateOptionsMenu does not
     * restart it.
     */
    private void stopRefreshAnimation()
    {
        if(refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    private void updateControls()
    {
        // Looked up anew on each call because onStop nulls it. Without a seek bar the whole method
        // does nothing, buttons included.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
            if(playerService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                // Before preparation only the progress is zeroed; duration and position are read
                // only from a prepared player.
                if(playerService.isPrepared())
                {
                    seekBar.setMax(playerService.getDuration());
                    // The title is refreshed from the service when the view is uncached, nothing
                    // has been shown, or it shows no_track. Any other text is left alone.
                    if(titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(playerService.getNowPlayingText());
                    int i = playerService.getPosition();
                    // A value of -1 from getPosition or getDuration means unknown and is shown as
                    // 0:00.
                    if(i != -1)
                    {
                        seekBar.setProgress(i);
                        setCurrentTimeText(TimeFormat.format(i));
                    } else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    i = playerService.getDuration();
                    if(i != -1)
                        setTotalTimeText(TimeFormat.format(i));
                    else
                        setTotalTimeText("0:00");
                    // Starts the once-a-second progressUpdater loop, which reposts itself while
                    // playing.
                    if(playerService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else
                {
                    seekBar.setProgress(0);
                }
                // A new listener is set on every call. User drags seek the service only while it
                // plays this playlist; the label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
                    {
                        if(fromUser && playerService != null)
                        {
                            if(isPlayingThisPlaylist())
                                playerService.seekTo(progress);
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekbar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekbar)
                    {
                    }

                });
                updatePlayPauseButtons(playerService.isPlaying());
            } else
            {
                // When the service is unbound or plays another playlist, every control is reset,
                // blinking stops and the rows are redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
    }

    /**
     * Hands the current playlist to the manager through setLoadedPlaylist, then asks it to write
     * the file. onStop and PLAYLIST_LOADED call this.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.obmeren.twicebdz.Audio378451.PlaylistManager.action.SAVE", null, this, Audio378451_PlaylistManager.class);
        intent.putExtra("com.obmeren.twicebdz.PlaylistManager.extra.FILENAME", "Audio378451_playlist.json");
        Audio378451_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking()
    {
        if(blinker != null)
            blinker.start();
    }

    /**
     * Needs the current-time label, and forces it visible so that stopping mid-blink does not
     * leave it hidden.
     */
    private void stopBlinking()
    {
        if(blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if(position < 0)
            return;
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id is the action and its item id is the row position, which
     * onContextItemSelected reads back. Track info needs an item, and ringtone also needs
     * ringtoneEnabled and hasPhone. The download entries (groups 11, 12, 13, 19 and 18) are
     * offered only for downloadable items that are not live streams.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if(playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioitem = playlist.getItem(position);
            if(audioitem != null)
            {
                menu.setHeaderTitle(audioitem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(ringtoneEnabled && hasPhone())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if(notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if(alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if(shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            if(audioitem != null && audioitem.isDownloadable() && !audioitem.type.isLiveStream())
            {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Request code 50 comes from requestWriteSettingsPermission. The decision rests on
        // canWriteSettings, not on resultCode. If the permission is granted and values are
        // pending, the storage check resumes; otherwise the pending request is dropped.
        if(requestCode == 50)
        {
            if(canWriteSettings())
            {
                if(pendingPermRequest != -1 && pendingTrackIndex != -1)
                    checkPermissionAndSet(pendingPermRequest, pendingTrackIndex);
            } else
            {
                pendingPermRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio378451_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onClick(View view)
    {
        if(view == null)
            return;
        int id = view.getId();
        if(id == R.id.play)
        {
            if(playerService != null)
            {
                // Play always hands the activity's playlist to the service and starts at its
                // current index, or 0 without a playlist, with PLAYER_TYPE 0.
                playerService.setPlaylist(playlist);
                playerService.retryCount = 0;
                Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                intent.putExtra("com.obmeren.twicebdz.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.obmeren.twicebdz.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else
        if(id == R.id.pause)
        {
            if(playerService != null)
                startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
        } else
        if(id == R.id.stop)
        {
            if(playerService != null)
                startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
        } else
        if(id == R.id.prev)
        {
            // When the service plays this list, the PREVIOUS action goes to it. Otherwise only the
            // activity's own cursor moves and the rows are redrawn, and with no playlist a toast
            // is shown.
            if(isPlayingThisPlaylist())
            {
                startService(new Intent(playerService.getPreviousAction(), null, this, playerService.getClass()));
                return;
            }
            if(playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
        if(id == R.id.next)
        {
            if(isPlayingThisPlaylist())
            {
                startService(new Intent(playerService.getNextAction(), null, this, playerService.getClass()));
                return;
            }
            if(playlist != null)
            {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
        if(id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between the two modes, reading the current one from preferences.
            if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else
        if(id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeatmode = getRepeatMode();
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the
            // new mode.
            switch(repeatmode)
            {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;

            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;

            default:
                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // Item id -1 carries no row, so it goes to the superclass.
        if(itemId == -1)
            return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        // Track info parks the item in pendingItem and shows dialog 3; onPrepareDialog starts the
        // lookup from it.
        if(groupId == 6)
        {
            if(playlist != null)
            {
                AudioItem audioitem = playlist.getItem(itemId);
                if(audioitem != null)
                {
                    audioitem.type.isLiveStream();
                    pendingItem = audioitem;
                    showDialog(3);
                }
            }
            return true;
        }
        Intent intent = null;
        int handled = 0;
        // Every path except item id -1 and an unknown group returns true. break and break outer
        // both end at the final return true.
        outer:
        switch(groupId)
        {
        // Ringtone, notification and alarm share one path. With WRITE_SETTINGS granted they go to
        // the storage-permission check; otherwise WRITE_SETTINGS is asked for first. Both routes
        // keep the row in pendingTrackIndex.
        case 1:
            if(ringtoneEnabled)
            {
                if(canWriteSettings())
                {
                    checkPermissionAndSet(1, itemId);
                    return true;
                }
                requestWriteSettingsPermission(1, itemId);
                return true;
            }
            break;

        case 2:
            if(notificationEnabled)
            {
                if(canWriteSettings())
                {
                    checkPermissionAndSet(2, itemId);
                    return true;
                }
                requestWriteSettingsPermission(2, itemId);
                return true;
            }
            break;

        case 3:
            if(alarmEnabled)
            {
                if(canWriteSettings())
                {
                    checkPermissionAndSet(3, itemId);
                    return true;
                }
                requestWriteSettingsPermission(3, itemId);
                return true;
            }
            break;

        case 4:
            if(shareEnabled)
            {
                if(playlist != null)
                {
                    AudioItem audioitem = playlist.getItem(itemId);
                    if(audioitem != null)
                    {
                        String s = buildNowPlayingText(audioitem);
                        // The share text falls back to listening_to with the app name when the
                        // built text is empty.
                        String text = s.length() == 0 ? getString(R.string.listening_to, AppInfo.getName(this, appNameResId)) : s;
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    } else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if(intent != null)
                {
                    startActivity(intent);
                    return true;
                }
            }
            break;

        default:
            Intent cacheIntent;
            switch(groupId)
            {
            case 11:
                if(playlist != null)
                {
                    AudioItem audioitem = playlist.getItem(itemId);
                    if(audioitem != null && audioitem.isDownloadable() && !audioitem.type.isLiveStream())
                    {
                        // Download-and-play builds a PLAY PendingIntent. It carries the row, the
                        // playlist id, the manager prefix, the title and a PendingIntent that
                        // reloads the playlist file. Each PendingIntent gets a fresh IdGenerator
                        // request code: with flags 0, an existing one with an equal intent and the
                        // same code would be reused with its old extras.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioitem.title;
                        Intent playIntent = new Intent("com.obmeren.twicebdz.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.obmeren.twicebdz.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.obmeren.twicebdz.extra.PLAYER_TYPE", 0);
                        if(currentPlaylist != null)
                            playIntent.putExtra("com.obmeren.twicebdz.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.obmeren.twicebdz.extra.PLAYLIST_MANAGER_PREFIX", Audio378451_PlaylistManager.getActionPrefix());
                        if(title != null && !title.isEmpty())
                            playIntent.putExtra("com.obmeren.twicebdz.extra.TITLE", title);
                        Intent loadIntent = Audio378451_PlaylistManager.createLoadIntent(this, "Audio378451_playlist.json");
                        playIntent.putExtra("com.obmeren.twicebdz.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if(playPendingIntent != null)
                        {
                            // With a cache service reference the PendingIntent is handed over
                            // directly; otherwise a DOWNLOAD intent with AUTOPLAY carries it.
                            if(cacheService != null)
                            {
                                cacheService.download(audioitem.uri, false, true, playPendingIntent);
                                break;
                            }
                            Intent downloadIntent = new Intent("com.example.twicebdz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.example.twicebdz.extra.FROM_URI", audioitem.uri);
                            downloadIntent.putExtra("com.example.twicebdz.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.example.twicebdz.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(downloadIntent);
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break outer;

            case 12:
                if(playlist != null)
                {
                    AudioItem audioitem = playlist.getItem(itemId);
                    if(audioitem != null && audioitem.isDownloadable() && !audioitem.type.isLiveStream())
                    {
                        // A plain download is a direct call when the service is bound, otherwise a
                        // DOWNLOAD intent with AUTOPLAY false.
                        if(cacheService != null)
                        {
                            cacheService.downloadFile(audioitem.uri);
                            return true;
                        }
                        cacheIntent = new Intent("com.example.twicebdz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.example.twicebdz.extra.FROM_URI", audioitem.uri);
                        cacheIntent.putExtra("com.example.twicebdz.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                        return true;
                    }
                }
                break outer;

            case 13:
                // Cancelling needs a bound cache service; there is no intent fallback.
                if(playlist != null && cacheService != null)
                {
                    AudioItem audioitem = playlist.getItem(itemId);
                    if(audioitem != null)
                    {
                        cacheService.cancelDownload(audioitem.uri);
                        return true;
                    }
                }
                break outer;

            case 14:
            case 15:
                playTrackAt(itemId);
                break;

            case 16:
                // Pause and stop act only on the row that is the current track of the playlist the
                // service is playing.
                if(playerService != null && playlist != null && playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    playerService.retryCount = 0;
                    playerService.setPlayWhenReady(false);
                    startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
                    return true;
                }
                break outer;

            case 17:
                if(playerService != null && playlist != null && playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    playerService.retryCount = 0;
                    playerService.setPlayWhenReady(false);
                    startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
                    return true;
                }
                break outer;

            case 18:
                if(playerService != null && playlist != null)
                {
                    // Resetting the position of the playing row also seeks the player to 0. For
                    // any other row only the stored position is reset, which needs the cache
                    // service. Rows are redrawn only when something was reset.
                    if(playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        playerService.retryCount = 0;
                        playerService.setPlayWhenReady(false);
                        playerService.seekTo(0);
                        if(cacheService != null)
                            cacheService.resetPosition(playlist.getEntry(itemId), 0);
                        handled = 1;
                    } else
                    if(cacheService != null)
                    {
                        cacheService.resetPosition(playlist.getEntry(itemId), 0);
                        handled = 1;
                    }
                    if(handled != 0)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break outer;

            case 19:
                if(playlist != null)
                {
                    AudioItem audioitem = playlist.getItem(itemId);
                    if(audioitem != null)
                    {
                        // Delete goes to the bound cache service, or as a DELETE intent when
                        // unbound.
                        if(cacheService != null)
                        {
                            cacheService.deleteCachedFile(audioitem.uri);
                            return true;
                        }
                        cacheIntent = new Intent("com.example.twicebdz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.example.twicebdz.extra.FROM_URI", audioitem.uri);
                        startService(cacheIntent);
                        return true;
                    }
                }
                break outer;

            default:
                return super.onContextItemSelected(item);
            }
            getEventName();
            getActivityTitleForAnalytics();
            return true;
        }
        return true;
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio378451_activity_title);
        // The music controls come from a ViewStub; an inflate that yields null hides the stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated layout keep its own id, so R.id.music_controls
            // still finds it in onToolbarSwatchReady.
            stub.setInflatedId(View.NO_ID);
            if(stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatButton != null)
            repeatButton.setOnClickListener(this);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks the app name id as not yet resolved.
        if(appNameResId == -1)
            appNameResId = AppInfo.getNameResId(this);
        boolean flag;
        if(bundle != null)
        {
            // flag becomes true when a track-info dialog was showing or a lookup was pending; it
            // picks the load age below.
            flag = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = flag;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if(pendingItem != null)
                flag = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if(statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else
        {
            flag = false;
        }
        Intent intent = getIntent();
        if(intent != null)
        {
            // AutoPlayTrack names a row to start once both the playlist and the service are
            // available; -1 means none.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // With the manager idle, an expandable playlist is loaded through the manager. A saved
        // file up to 86400000 ms (24 hours) old is accepted, or 0 is passed when a track-info
        // dialog or lookup is being restored. A non-expandable playlist is built here from the
        // resource arrays and shown at once.
        if(!Audio378451_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio378451_track_types, R.array.Audio378451_track_files);
            if(playlistExpandable)
            {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !flag ? 86400000L : 0L);
            } else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio378451/playlist_844708_686881_378451";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio378451_track_files,
                        R.array.Audio378451_track_titles, R.array.Audio378451_track_descriptions,
                        R.array.Audio378451_track_types);
                loaded.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistAdapter();
            }
        } else
        {
            // With the manager busy, expandability is recomputed only on a fresh start, because a
            // restored bundle already set it. The animation resumes if an expand is running.
            if(bundle == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio378451_track_types, R.array.Audio378451_track_files);
            if(Audio378451_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        // The volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // The display rotation at creation is kept in rotation.
        Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(defaultDisplay != null)
            rotation = defaultDisplay.getRotation();
        // Theme colours are applied now with -1; onToolbarSwatchReady applies the swatch colour
        // later.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch(id)
        {
        case 2:
            // The inflated view is kept so that onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll offset.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialoginterface, int k)
                {
                    showingTrackInfo = false;
                }

            }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialoginterface)
                {
                    showingTrackInfo = false;
                }

            }).create();

        case 3:
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialoginterface)
                {
                    // Cancelling the progress dialog cancels the running lookup, clears its item
                    // and removes the dialog.
                    if(currentTask != null)
                    {
                        currentTask.cancel(true);
                        currentTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }

            });
            return dialog;

        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is pinned to the action bar with its icon, or removed.
        if(shareMenuVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only while needRefreshAction is set. Its cached reference lets
        // startRefreshAnimation and stopRefreshAnimation reach it, and a start requested before
        // the menu existed runs here.
        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady)
                startRefreshAnimation();
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // A running lookup is cancelled and the service reference dropped; unbinding already
        // happened in onStop.
        if(currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        playerService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int i;
        // i is 1 when the item was handled here; 0 passes it to the superclass.
        switch(item.getItemId())
        {
        case R.id.goto_current_track:
            // This item always shows the no_current_track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            i = 1;
            break;

        case R.id.refresh:
            // Refresh saves the list position, then rebuilds the playlist from resources.
            savePlaylistState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            i = 1;
            break;

        // The repeat choices need a playlist; without one the item goes to the superclass.
        case R.id.repeat_mode_all:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                i = 1;
                break;
            }
            i = 0;
            break;

        case R.id.repeat_mode_off:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                i = 1;
                break;
            }
            i = 0;
            break;

        case R.id.repeat_mode_single:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                i = 1;
                break;
            }
            i = 0;
            break;

        case R.id.share:
            String s = "";
            // Share prefers the service's now-playing text when the player is prepared, skipping
            // no_track, plus the current item's uri. Otherwise it uses the activity's current item
            // through buildNowPlayingText.
            if(playerService != null && playerService.isPrepared())
            {
                String title = playerService.getNowPlayingText();
                if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    s = getString(R.string.listening_to, title);
                AudioItem audioitem = playerService.getCurrentItem();
                if(audioitem != null && audioitem.hasUrl())
                {
                    if(s.length() > 0)
                        s = s + " ";
                    s = s + audioitem.uri;
                }
            } else
            if(playlist != null && playlist.getCurrentIndex() != -1)
            {
                s = buildNowPlayingText(playlist.getCurrentItem());
            }
            String text = s.length() == 0 ? getString(R.string.listening_to, AppInfo.getName(this, appNameResId)) : s;
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            i = 1;
            break;

        // The shuffle choices apply the mode without a toast and still pass the item on to the
        // superclass.
        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            i = 0;
            break;

        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            i = 0;
            break;

        case R.id.stop:
            if(playerService != null)
                startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
            i = 1;
            break;

        default:
            i = 0;
            break;
        }
        if(i == 0)
        {
            if(super.onOptionsItemSelected(item))
                return true;
            return false;
        }
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The list position is saved on every pause so that refreshPlaylistAdapter can restore it.
        savePlaylistState();
        resumeFromRetain = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Each section (heading, line and text) is shown only when its text is non-empty and is
        // GONE otherwise.
        if(id == 2)
        {
            if(showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(titleText != null)
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if(artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if(artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if(artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if(artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if(albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if(albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if(albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if(albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if(yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if(yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if(yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if(yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if(shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if(shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if(descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved offset is applied in a post, so it runs after the content is
                        // laid out.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null)
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }

                            });
                        // The description is the last section filled, so the method returns here.
                        return;
                    }
                } else
                {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if(descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
                return;
            }
        } else
        if(id == 3)
        {
            // Dialog 3 starts the lookup for pendingItem, and each listener ends in showTrackInfo.
            // Live streams go through HtmlMetadataTask unless the URL equals lastBadHtml, in
            // which case empty metadata is shown. Assets go through AssetInfoTask and
            // everything else through StreamInfoTask.
            final AudioItem audioitem = pendingItem;
            if(audioitem != null)
            {
                if(audioitem.type.isLiveStream())
                {
                    if(isNewHtml(audioitem.uri))
                    {
                        pendingItem = audioitem;
                        MetadataListener listener = new MetadataListener() {

                            @Override
                            public void onShowMetadata(TrackMetadata metadata)
                            {
                                showTrackInfo(audioitem, metadata);
                            }

                            @Override
                            public void onShowMessage(String message)
                            {
                                showTrackInfo(audioitem, TrackMetadata.empty());
                            }

                        };
                        HtmlMetadataTask shoutcastTask = new HtmlMetadataTask(listener);
                        currentTask = shoutcastTask;
                        shoutcastTask.execute(new String[] {
                            audioitem.uri
                        });
                        return;
                    }
                    showTrackInfo(audioitem, TrackMetadata.empty());
                    return;
                }
                pendingItem = audioitem;
                MetadataListener listener = new MetadataListener() {

                    @Override
                    public void onShowMetadata(TrackMetadata metadata)
                    {
                        showTrackInfo(audioitem, metadata);
                    }

                    @Override
                    public void onShowMessage(String message)
                    {
                        showTrackInfo(audioitem, TrackMetadata.empty());
                    }

                };
                if(audioitem.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    currentTask = assetTask;
                    try
                    {
                        String url = audioitem.uri;
                        String folder = playlist.folder;
                        // Assets live under the playlist folder when it is non-empty: folder audio
                        // and uri a.mp3 open audio/a.mp3.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[] {
                            getAssets().openFd(path)
                        });
                        return;
                    }
                    catch(IOException ioexception)
                    {
                        // An asset that cannot be opened shows the dialog with the title and
                        // description only, as fillTrackInfo does for null metadata.
                        ioexception.printStackTrace();
                        currentTask = null;
                        pendingItem = null;
                        if(handler != null)
                            handler.post(new Runnable() {

                                @Override
                                public final void run()
                                {
                                    removeDialog(3);
                                    fillTrackInfo(audioitem, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }

                            });
                        return;
                    }
                }
                StreamInfoTask urlTask = new StreamInfoTask(listener);
                currentTask = urlTask;
                urlTask.execute(new String[] {
                    audioitem.uri
                });
                return;
            }
            // With no item to look up, the progress dialog is just removed.
            if(handler != null)
                handler.post(new Runnable() {

                    @Override
                    public final void run()
                    {
                        removeDialog(3);
                    }

                });
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entry that matches the stored shuffle mode.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if(subMenu != null)
            {
                MenuItem checked = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(checked != null)
                    checked.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if(subMenu != null)
            {
                Playlist.RepeatMode repeatmode = getRepeatMode();
                // Repeat defaults to the off entry unless ONE_TRACK or ALL_TRACKS is stored.
                int i = R.id.repeat_mode_off;
                switch(repeatmode)
                {
                case ONE_TRACK:
                    i = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    i = R.id.repeat_mode_all;
                    break;

                default:
                    break;
                }
                MenuItem checked = subMenu.findItem(i);
                if(checked != null)
                    checked.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results)
    {
        switch(requestCode)
        {
        case 1:
            // 0 is PackageManager.PERMISSION_GRANTED. The row comes from pendingTrackIndex, stored
            // when the request began.
            if(results.length > 0 && results[0] == 0)
                setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            if(results.length > 0 && results[0] == 0)
                setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            if(results.length > 0 && results[0] == 0)
                setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, results);
            break;
        }
        // The pending fields are cleared for every code, including ones passed to the superclass.
        pendingPermRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only an expandable playlist is refreshed on restart. EXPANDED status triggers a new
        // expand and SAVED a load that accepts files up to a day old; any other status leaves the
        // playlist alone.
        if(playlistExpandable)
        {
            AdHelper.onActivityRestart();
            PlaylistStatus playliststatus = Audio378451_PlaylistManager.readStatus(this);
            if(playliststatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if(playliststatus == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being retained across a configuration change; onPause resets
        // the flag.
        resumeFromRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        // The keys here pair with those read in onCreate, including the LastBad7Html spelling.
        if(pendingItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live only while the track-info dialog shows; otherwise the
        // last stored value is saved.
        if(showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if(view != null)
            {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // playerType is refreshed from preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBindRequested prevents a second bind while one is pending. The START intent is
        // only used to bind here; it is not started.
        if(!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent intent = new Intent("com.obmeren.twicebdz.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.obmeren.twicebdz.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache connection starts CacheSyncTask once it connects.
        if(!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // The receivers use LocalBroadcastManager, so only broadcasts from this process reach
        // them. Each is registered once and nulled in onStop.
        if(audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.obmeren.twicebdz.broadcast.STATE_CHANGED");
            filter.addAction("com.obmeren.twicebdz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obmeren.twicebdz.broadcast.POSITION_CHANGED");
            filter.addAction("com.obmeren.twicebdz.broadcast.TRACK_CHANGED");
            filter.addAction("com.obmeren.twicebdz.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if(ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.obmeren.twicebdz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obmeren.twicebdz.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if(playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.obmeren.twicebdz.Audio378451.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obmeren.twicebdz.Audio378451.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obmeren.twicebdz.Audio378451.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obmeren.twicebdz.Audio378451.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obmeren.twicebdz.Audio378451.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // Before the service connects, this leaves the controls in the no-track state;
        // onServiceConnected refreshes them.
        updateControls();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // An expandable playlist is written on stop unless a save is already running.
        if(playlistExpandable && !Audio378451_PlaylistManager.isSaving(this))
            savePlaylist();
        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Also unbinds when a bind was only requested, because bindService was already called.
        if(serviceBound || serviceBindRequested)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if(cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if(audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached views are cleared so the next updateControls and setTrackTitle look them up
        // again; playerService itself stays set.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int profileColor)
    {
        // primaryColor is the toolbar colour, with -1 meaning none. profileColor goes to
        // applyToolbarTheme, where -1 resolves from the theme.
        if(primaryColor != -1)
        {
            toolbarColor = primaryColor;
            LinearLayout linearlayout = (LinearLayout)findViewById(R.id.music_controls);
            if(linearlayout != null)
                linearlayout.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(profileColor);
        // The mode icons were tinted alike; show the current modes again.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    private static boolean unusedFlag = true;
    private static AndromoActivity.ParentResolver parentChecker = new AndromoActivity.ParentResolver();

    /**
     * Set from the binder in onServiceConnected. onServiceDisconnected and onStop leave it set;
     * only onDestroy clears it.
     */
    private AudioService playerService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache reconciliation, started by cacheConnection and cancelled in onStop.
     */
    private Audio378451.CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Track-info dialog state. fillTrackInfo fills it, the instance bundle saves and restores it,
     * and onPrepareDialog shows it; trackInfoScrollY is the description's scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up; non-null means a lookup is pending. It is saved so a
     * restored activity knows a lookup was running.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task. The progress dialog or onDestroy cancels it, and showTrackInfo
     * clears it.
     */
    MetadataTask currentTask;
    /**
     * Live-stream URL for which isNewHtml returns false; volatile, so a write on any thread is
     * visible to the others.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean resumeFromRetain;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation requested before the menu item existed; saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible; onPrepareDialog fills it only then.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheController pendingCallback;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    int appNameResId = -1;
    /**
     * -1 in both means no permission flow is in progress. During one, they hold the type code 1 to
     * 3 and the row while the grant dialogs are answered.
     */
    private int pendingPermRequest = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Replaced by applyToolbarTheme; these initial values are used only until it runs.
     */
    private int iconColorActive = -536870913;
    private int iconColorInactive = -536870913;
    /**
     * serviceBindRequested is set before bindService and serviceBound on connection. onStart binds
     * only when both are false, and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags decide which context menu actions are offered and accepted.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Whether the share action stays in the options menu.
     */
    private boolean shareMenuVisible = true;
    /**
     * The next visibility the blinker gives the current-time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so posted runnables run there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int rotation = -1;
    private int autoPlayTrackIndex = -1;

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder holds a reference to the service, read through serviceRef.
            playerService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            updateControls();
            isProgressDebug();
            // A paused player on this playlist makes the time label blink, as the Paused broadcast
            // would.
            if(playerService != null && isPlayingThisPlaylist() && playerService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();
            if(playlist != null && playerService != null)
            {
                Playlist servicePlaylist = playerService.getPlaylist();
                // A non-empty service playlist that isSameAs ours replaces the activity's object,
                // so both share one instance. An empty or missing one is replaced by ours. A
                // different non-empty one is left in place.
                if(servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if(playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        playerService.retryCount = 0;
                        playerService.setPlayWhenReady(isAutoStart());
                        isAutoStart();
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else
                {
                    playerService.setPlaylist(playlist);
                    playerService.retryCount = 0;
                    playerService.setPlayWhenReady(isAutoStart());
                }
                isAutoStart();
                // Unlike refreshPlaylistAdapter, auto-play here starts regardless of the service's
                // state; both places need a playlist first.
                if(autoPlayTrackIndex >= 0)
                {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else
                if(autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; playerService keeps pointing at the last instance.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            // The active cache file is set and this screen's cache file preloaded before the sync
            // task starts.
            cacheService.setActiveFile("audio_cache.dat");
            cacheService.preloadFile("Audio378451_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // activity must be set before execute, since doInBackground reads every field through
            // it.
            cacheSyncTask.activity = Audio378451.this;
            cacheSyncTask.execute();
            isAutoStart();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // pendingCallback is dropped with the connection.
            pendingCallback = null;
            isAutoStart();
        }
    };

    // Toggles the current-time label while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public final void run()
        {
            if(currentTimeView != null)
            {
                int i;
                // View.INVISIBLE keeps the label's space so the controls do not shift while it
                // blinks.
                if(blinkVisible)
                    i = View.VISIBLE;
                else
                    i = View.INVISIBLE;
                currentTimeView.setVisibility(i);
                // Flipping after each tick alternates visible and invisible.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Progress loop: it reads the position, updates the bar and the label, and reposts itself
     * after 1000 ms while the player is playing. It ends when playback stops, when the service
     * reference is null, or once onStop has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run()
        {
            if(playerService != null)
            {
                if(seekBar != null)
                {
                    int i = playerService.getPosition();
                    if(i != -1)
                    {
                        seekBar.setProgress(i);
                        setCurrentTimeText(TimeFormat.format(i));
                    } else
                    {
                        seekBar.setProgress(i);
                        setCurrentTimeText("0:00");
                    }
                    if(playerService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                    return;
                }
                isProgressDebug();
            }
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!"com.obmeren.twicebdz.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.obmeren.twicebdz.SetRingtoneService.ERROR".equals(action);
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.obmeren.twicebdz.Audio378451.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist is replaced. It is true when the service is bound
                // and has no playlist, or one that isSameAs the old activity playlist; the new
                // list is then pushed to it. Example: a bound service with no playlist gives true.
                boolean replacePlaylist = true;
                if(playerService == null || playerService.getPlaylist() != null && !playerService.getPlaylist().isSameAs(playlist))
                    replacePlaylist = false;
                // The modes are read from preferences before replacement and applied to the loaded
                // list, so the stored choices win over those in the file.
                Playlist.RepeatMode repeatmode = getRepeatMode();
                Playlist.ShuffleMode shufflemode = getShuffleMode();
                Playlist loaded = Audio378451_PlaylistManager.getLoadedPlaylist();
                if(loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    // Order: service sync, adapter, indicators, then a save of the loaded list.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    savePlaylist();
                    if(replacePlaylist)
                    {
                        playerService.setPlaylist(playlist);
                        playerService.retryCount = 0;
                    }
                    isStateDebug();
                    updateControls();
                    isProgressDebug();
                    if(playerService != null && isPlayingThisPlaylist() && playerService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                    isAutoStart();
                }
                return;
            }
            if("com.obmeren.twicebdz.Audio378451.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With no saved file to use, the playlist is rebuilt from resources.
                expandPlaylist();
                return;
            }
            if("com.obmeren.twicebdz.Audio378451.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean replacePlaylist = true;
                if(playerService == null || playerService.getPlaylist() != null && !playerService.getPlaylist().isSameAs(playlist))
                    replacePlaylist = false;
                Playlist.RepeatMode repeatmode = getRepeatMode();
                Playlist.ShuffleMode shufflemode = getShuffleMode();
                Playlist expanded = Audio378451_PlaylistManager.getLoadedPlaylist();
                if(expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    if(replacePlaylist)
                    {
                        playerService.setPlaylist(playlist);
                        playerService.retryCount = 0;
                    }
                    isAutoStart();
                }
                // The animation stops whether or not a playlist came back.
                stopRefreshAnimation();
                return;
            }
            // Saved needs no handling. For ERROR only ERROR_EXPANDING changes anything, by
            // stopping the animation.
            if(!"com.obmeren.twicebdz.Audio378451.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.obmeren.twicebdz.Audio378451.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.obmeren.twicebdz.PlaylistManager.extra.STATUS");
                if(status != null)
                {
                    switch(PlaylistStatus.valueOf(status))
                    {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;

                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        return;

                    default:
                        return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            isAutoStart();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts about another playlist are ignored, errors and titles included.
            if(!isPlayingThisPlaylist())
                return;
            if("com.obmeren.twicebdz.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.obmeren.twicebdz.extra.STATE");
                intent.getIntExtra("com.obmeren.twicebdz.extra.PLAYER_TYPE", 0);
                // Each state sets the buttons, the blinking and the progress. Playing goes through
                // updateControls, which also restarts the progress loop.
                switch(AudioService.PlaybackState.valueOf(state))
                {
                default:
                    break;

                case Preparing:
                    if(playerService != null)
                        setTrackTitle(playerService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if(seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;

                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    // Stopping clears the title unless it already reads no_track.
                    if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;

                case Playing:
                    isStateDebug();
                    updateControls();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;

                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;
                }
                // The rows are redrawn after each state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            if("com.obmeren.twicebdz.broadcast.POSITION_CHANGED".equals(action))
            {
                if(seekBar != null)
                {
                    // The seek position arrives in the intent; no service call is made.
                    int i = intent.getIntExtra("com.obmeren.twicebdz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(i);
                    setCurrentTimeText(TimeFormat.format(i));
                    return;
                }
                isProgressDebug();
                return;
            }
            if("com.obmeren.twicebdz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                isNowPlayingDebug();
                String text = intent.getStringExtra("com.obmeren.twicebdz.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text is blanked when the player is stopped
                // and the title shows something else.
                if(text != null && text.length() != 0)
                {
                    if(playerService != null && playerService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                } else
                {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED has no handling; ERROR puts its message in the title.
            if(!"com.obmeren.twicebdz.broadcast.TRACK_CHANGED".equals(action)
                    && "com.obmeren.twicebdz.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.obmeren.twicebdz.extra.ERROR_MESSAGE");
                if(message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Background pass that brings each playlist item's cache record in line with the disk and the
     * player. Available entries whose file is missing, or whose caching is off, become
     * unavailable. DOWNLOADED entries that are unavailable become available again when the file is
     * present and are otherwise reset to NONE. With a bound player, QUEUED entries may start
     * downloading and stale PLAYING or STREAMING marks become STOPPED. The result says whether
     * anything changed, and onPostExecute then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask
    {

        Audio378451 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if(currentPlaylist != null && activity.cacheService != null)
            {
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if(activity.playerService != null)
                {
                    boolean playingThis = activity.playlist.isSameAs(activity.playerService.getPlaylist());
                    // With another playlist playing, the current item is AudioItem.empty(), so
                    // same compares against that.
                    AudioItem current = playingThis ? activity.playerService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each step, so the cancel in onStop ends it
                    // early.
                    for(int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem audioitem = activity.playlist.getItem(i);
                        if(audioitem == null)
                            continue;
                        String url = audioitem.uri;
                        boolean same = audioitem.isSameTrack(current);
                        if(activity.cacheService.hasFile(url))
                        {
                            CacheItem cacheitem = activity.cacheService.getCacheItem(url);
                            if(cacheitem.available)
                            {
                                // Example: an available entry with caching disabled, or whose file
                                // is gone, is marked unavailable.
                                if(!(cacheEnabled && activity.isCachedFilePresent(cacheitem.fileName)))
                                {
                                    activity.cacheService.setAvailable(url, false);
                                    changed = true;
                                }
                            } else
                            if(cacheitem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if(cacheEnabled && activity.isCachedFilePresent(cacheitem.fileName))
                                    activity.cacheService.setAvailable(url, true);
                                else
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheitem.state;
                            // QUEUED entries start downloading only when auto-download is on and
                            // the item is downloadable and not live.
                            if(autoDownload && state == CacheItem.CacheState.QUEUED)
                            {
                                if(audioitem.isDownloadable() && !audioitem.type.isLiveStream())
                                    activity.cacheService.downloadFile(audioitem.uri);
                            } else
                            if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThis || !same))
                            {
                                // A PLAYING or STREAMING mark on anything but the current track of
                                // this playlist is reset to STOPPED.
                                activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track's state follows the player: STREAMING or PLAYING while
                        // playing, PAUSED while paused. In any other player state the row is left
                        // alone and changed is not set for it.
                        if(playingThis && same)
                        {
                            AudioCacheService service;
                            CacheItem.CacheState newState;
                            if(activity.playerService.isPlaying())
                            {
                                if(activity.playerService.isStreaming())
                                {
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.STREAMING;
                                } else
                                {
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else
                            {
                                if(!activity.playerService.isPaused())
                                    continue;
                                service = activity.cacheService;
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            service.setStatus(url, newState);
                            changed = true;
                        }
                    }
                } else
                {
                    // Without a player only availability is reconciled. A change is counted
                    // whenever an entry's flag or state was rewritten.
                    int size = activity.playlist.size();
                    changed = false;
                    for(int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem audioitem = activity.playlist.getItem(i);
                        if(audioitem == null)
                            continue;
                        String url = audioitem.uri;
                        if(activity.cacheService.hasFile(url))
                        {
                            CacheItem cacheitem = activity.cacheService.getCacheItem(url);
                            if(cacheitem.available)
                            {
                                if(cacheEnabled && activity.isCachedFilePresent(cacheitem.fileName))
                                    continue;
                                activity.cacheService.setAvailable(url, false);
                            } else
                            {
                                if(cacheitem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if(cacheEnabled && activity.isCachedFilePresent(cacheitem.fileName))
                                    activity.cacheService.setAvailable(url, true);
                                else
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            } else
            if(activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }
            // changed stays false when there is no playlist or no cache service.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object obj)
        {
            // Runs on the main thread. The rows are redrawn only when the pass changed something
            // and was not cancelled.
            Boolean result = (Boolean)obj;
            if(!isCancelled() && result && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
