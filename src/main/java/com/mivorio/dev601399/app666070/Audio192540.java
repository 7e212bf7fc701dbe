package com.mivorio.dev601399.app666070;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * Track-info screen: started with an AudioItem, it fetches the item's info and shows it in the
 * track info dialog (2) after the progress dialog (3). A live stream's server status comes through
 * Audio192540$16, a file's tags through Audio192540$17; an item with nothing to fetch is shown by
 * Audio192540$18, and a failure is reported by Audio192540$19.
 */
public class Audio192540 extends MivorioActivity {

    /** The AudioItem whose info is shown. */
    public static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev601399.app666070.Audio192540.AUDIO_ITEM";

    private static final MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    String lastErrorMessage;
    String infoItemTitle;
    String infoArtist;
    String infoTitle;
    String infoAlbum;
    String infoComment;
    String infoItemDescription;
    boolean showingTrackInfo;

    private MetadataTask<?, ?> metadataTask;
    private View trackInfoView;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio192540_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio192540_main);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio192540_activity_title);
        AudioItem item = getIntent().getParcelableExtra(EXTRA_AUDIO_ITEM);
        if (item != null && savedInstanceState == null) {
            loadTrackInfo(item);
        }
    }

    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Shows the progress dialog and starts the fetch that suits the item.
     */
    private void loadTrackInfo(AudioItem item) {
        showDialog(3);
        if (item.type.isLiveStream()) {
            ShoutcastTask task = new ShoutcastTask(new Audio192540$16(this, item));
            metadataTask = task;
            task.execute(item.uri);
        } else if (item.isAsset()) {
            try {
                AssetLoadTask task = new AssetLoadTask(new Audio192540$17(this, item));
                metadataTask = task;
                task.execute(getAssets().openFd(item.uri));
            } catch (IOException e) {
                e.printStackTrace();
                new Handler().post(new Audio192540$19(this));
            }
        } else if (item.type == AudioItem.Type.FILE && item.uri != null) {
            TrackInfoTask task = new TrackInfoTask(new Audio192540$17(this, item));
            metadataTask = task;
            task.execute(item.uri);
        } else {
            new Handler().post(new Audio192540$18(this, item));
        }
    }

    /**
     * Shows a live stream's server status; a stream whose status could not be had is a failure.
     */
    static void access$2900(Audio192540 audio, AudioItem item, TrackResult trackResult) {
        audio.metadataTask = null;
        if (!(trackResult instanceof ShoutcastInfo)) {
            new Audio192540$19(audio).run();
            return;
        }
        ShoutcastInfo info = (ShoutcastInfo) trackResult;
        audio.removeDialog(3);
        access$4500(audio);
        access$4700(audio);
        String lineSep = System.getProperty("line.separator");
        audio.infoItemTitle = item.title;
        audio.infoTitle = info.getDescription();
        audio.infoComment = audio.getString(info.serverStatus != 0 ?
                R.string.metadata_status_online : R.string.metadata_status_offline)
                + lineSep + audio.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                + lineSep + audio.getString(R.string.metadata_peak_listeners, info.peakListeners)
                + lineSep + audio.getString(R.string.metadata_max_listeners, info.maxListeners)
                + lineSep + audio.getString(R.string.metadata_bitrate, info.bitrate);
        audio.infoItemDescription = item.description;
        access$4300(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    /**
     * Clears the info of the last track.
     */
    static void access$4500(Audio192540 audio) {
        audio.infoItemTitle = null;
        audio.infoArtist = null;
        audio.infoTitle = null;
        audio.infoAlbum = null;
        audio.infoComment = null;
        audio.infoItemDescription = null;
    }

    /**
     * Puts the info into the track info view, when the dialog has made one.
     */
    static void access$4300(Audio192540 audio) {
        View view = audio.trackInfoView;
        if (view == null) {
            return;
        }
        String title = audio.infoItemTitle;
        if (audio.infoTitle != null && audio.infoTitle.length() > 0 && !audio.infoTitle.equals(title)) {
            title = title != null ? title + System.getProperty("line.separator") + audio.infoTitle : audio.infoTitle;
        }
        ((TextView) view.findViewById(R.id.title_text)).setText(title != null && title.length() > 0 ?
                title : audio.getString(R.string.track_has_no_title));
        showSection(view, R.id.artist_heading, R.id.artist_line, R.id.artist_text, audio.infoArtist);
        showSection(view, R.id.album_heading, R.id.album_line, R.id.album_text, audio.infoAlbum);
        showSection(view, R.id.year_heading, R.id.year_line, R.id.year_text, null);
        showSection(view, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, audio.infoComment);
        showSection(view, R.id.description_heading, R.id.description_line, R.id.description_text, audio.infoItemDescription);
    }

    /**
     * Readies the track info view for a new track: scrolled back to the top.
     */
    static void access$4700(Audio192540 audio) {
        if (audio.trackInfoView != null) {
            audio.trackInfoView.findViewById(R.id.scrollview).scrollTo(0, 0);
        }
    }

    /**
     * Shows a heading, its line and its text, or hides all three when there is no text.
     */
    private static void showSection(View view, int headingId, int lineId, int textId, String text) {
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        view.findViewById(headingId).setVisibility(visibility);
        view.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) view.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            access$4300(this);
        }
    }
}
