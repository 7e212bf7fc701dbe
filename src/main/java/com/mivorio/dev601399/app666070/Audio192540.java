/*
 * Fetches info about the AudioItem passed in the intent and shows it in dialog 2, with dialog 3 as
 * the progress dialog while the fetch runs. loadTrackInfo picks a task by item kind, and each
 * result path ends by removing dialog 3. A successful path fills the info fields, refreshes the
 * view and shows dialog 2. Those fields, metadataTask and trackInfoView are state shared by the
 * static helpers and the nested classes. The fields must be set before showDialog(2), because
 * onPrepareDialog reads them.
 */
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
import android.widget.Toast;

import java.io.IOException;

/**
 * Track-info screen: started with an AudioItem, it fetches the item's info and shows it in the
 * track info dialog (2) after the progress dialog (3). A live stream's server status comes through
 * StreamStatusCallback, a file's tags through TrackTagsListener; an item with nothing to fetch is
 * shown by EmptyTrackInfoRunnable, and a failure is reported by TrackInfoFailedRunnable.
 */
public class Audio192540 extends MivorioActivity {

    /** The AudioItem whose info is shown. */
    public static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev601399.app666070.Audio192540.AUDIO_ITEM";

    private static final MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Set by StreamStatusCallback.onError only for codes -1 and -3; any other code leaves it
     * unchanged.
     */
    String lastErrorMessage;
    /**
     * The section texts read by updateTrackInfoView; a null or empty value hides its section.
     */
    String infoItemTitle;
    String infoArtist;
    String infoTitle;
    String infoAlbum;
    String infoComment;
    String infoItemDescription;
    /**
     * True from when a handler asks for dialog 2 until the user presses OK or cancels it.
     */
    boolean showingTrackInfo;

    /**
     * The fetch in progress, kept so that onDestroy or cancelling the progress dialog can stop it.
     */
    private MetadataTask<?, ?> metadataTask;
    /**
     * Null until onCreateDialog first builds dialog 2, so the scroll and update helpers do nothing
     * before then.
     */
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
        // A recreated activity (saved state present) does not start the fetch again.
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
        // Live streams are checked first, so a live-stream asset goes to ShoutcastTask; a FILE
        // item without a uri falls through to the empty case.
        if (item.type.isLiveStream()) {
            ShoutcastTask task = new ShoutcastTask(new StreamStatusCallback(this, item));
            metadataTask = task;
            task.execute(item.uri);
        } else if (item.isAsset()) {
            try {
                AssetLoadTask task = new AssetLoadTask(new TrackTagsListener(this, item));
                metadataTask = task;
                task.execute(getAssets().openFd(item.uri));
            } catch (IOException e) {
                e.printStackTrace();
                // Posted rather than run at once, so the failure is handled after loadTrackInfo
                // returns, like the async results.
                new Handler().post(new TrackInfoFailedRunnable(this));
            }
        } else if (item.type == AudioItem.Type.FILE && item.uri != null) {
            TrackInfoTask task = new TrackInfoTask(new TrackTagsListener(this, item));
            metadataTask = task;
            task.execute(item.uri);
        } else {
            // Also posted, so it runs on a later turn of the main looper, after showDialog(3) has
            // returned.
            new Handler().post(new EmptyTrackInfoRunnable(this, item));
        }
    }

    /**
     * Shows a live stream's server status; a stream whose status could not be had is a failure.
     */
    static void showStreamStatus(Audio192540 audio, AudioItem item, TrackResult trackResult) {
        // Cleared first, so cancelling dialog 3 later does not try to cancel a finished task.
        audio.metadataTask = null;
        // A null result also fails this check and ends as a failure.
        if (!(trackResult instanceof ShoutcastInfo)) {
            new TrackInfoFailedRunnable(audio).run();
            return;
        }
        ShoutcastInfo info = (ShoutcastInfo) trackResult;
        // removeDialog rather than dismiss, so the next fetch builds a fresh progress dialog.
        audio.removeDialog(3);
        clearTrackInfo(audio);
        scrollTrackInfoToTop(audio);
        String lineSep = System.getProperty("line.separator");
        audio.infoItemTitle = item.title;
        audio.infoTitle = info.getDescription();
        // A serverStatus of 0 gives the offline line and any other value the online line, followed
        // by the listener and bitrate lines.
        audio.infoComment = audio.getString(info.serverStatus != 0 ?
                R.string.metadata_status_online : R.string.metadata_status_offline)
                + lineSep + audio.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                + lineSep + audio.getString(R.string.metadata_peak_listeners, info.peakListeners)
                + lineSep + audio.getString(R.string.metadata_max_listeners, info.maxListeners)
                + lineSep + audio.getString(R.string.metadata_bitrate, info.bitrate);
        audio.infoItemDescription = item.description;
        // Fills an existing dialog view now; on the first show the view does not exist yet and is
        // filled by onPrepareDialog instead.
        updateTrackInfoView(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    /**
     * Clears the info of the last track.
     */
    static void clearTrackInfo(Audio192540 audio) {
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
    static void updateTrackInfoView(Audio192540 audio) {
        View view = audio.trackInfoView;
        if (view == null) {
            return;
        }
        String title = audio.infoItemTitle;
        // The tag title is added on its own line only when it differs from the item title: "Show"
        // and "Song" give "Show" then "Song", while "Show" and "Show" give "Show" once. With no
        // item title, the tag title stands alone.
        if (audio.infoTitle != null && audio.infoTitle.length() > 0 && !audio.infoTitle.equals(title)) {
            title = title != null ? title + System.getProperty("line.separator") + audio.infoTitle : audio.infoTitle;
        }
        ((TextView) view.findViewById(R.id.title_text)).setText(title != null && title.length() > 0 ?
                title : audio.getString(R.string.track_has_no_title));
        showSection(view, R.id.artist_heading, R.id.artist_line, R.id.artist_text, audio.infoArtist);
        showSection(view, R.id.album_heading, R.id.album_line, R.id.album_text, audio.infoAlbum);
        // Always passes null, so the year section is hidden on every track.
        showSection(view, R.id.year_heading, R.id.year_line, R.id.year_text, null);
        showSection(view, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, audio.infoComment);
        showSection(view, R.id.description_heading, R.id.description_line, R.id.description_text, audio.infoItemDescription);
    }

    /**
     * Readies the track info view for a new track: scrolled back to the top.
     */
    static void scrollTrackInfoToTop(Audio192540 audio) {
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
                // Inflated without a parent, and the view is kept so the helpers can update and
                // scroll it later.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag; dismissing by any other path
                                // leaves it set.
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
                        // Backing out of the progress dialog stops the fetch; the null check
                        // covers a fetch that has already finished.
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
        // Runs on every showDialog(2), including the first, right after onCreateDialog has created
        // trackInfoView.
        if (id == 2) {
            updateTrackInfoView(this);
        }
    }

    /**
     * Told a live stream's server status, or why it could not be had.
     */
    private static final class StreamStatusCallback implements ShoutcastTask.StatusCallback {
        final Audio192540 audio;
        final AudioItem item;

        StreamStatusCallback(Audio192540 audio, AudioItem audioItem) {
            this.audio = audio;
            this.item = audioItem;
        }

        @Override
        public final void onResult(TrackResult trackResult) {
            showStreamStatus(audio, item, trackResult);
        }

        @Override
        public final void onError(String message, int code) {
            // -1 and -3 share one branch, and other codes are ignored. onError neither removes
            // dialog 3 nor shows anything.
            switch (code) {
                case -3:
                case -1: {
                    audio.lastErrorMessage = message;
                    break;
                }
            }
        }
    }

    /**
     * Shows the tags read from an asset or a file.
     */
    private static final class TrackTagsListener implements TrackInfoListener {
        final Audio192540 audio;
        final AudioItem item;

        TrackTagsListener(Audio192540 audio, AudioItem audioItem) {
            this.audio = audio;
            this.item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            audio.removeDialog(3);
            clearTrackInfo(audio);
            audio.infoItemTitle = this.item.title;
            // A null result counts as empty tags, not as a failure, so the dialog still shows the
            // item's own title and description.
            if (trackInfo != null) {
                audio.infoArtist = trackInfo.artist;
                audio.infoTitle = trackInfo.title;
                audio.infoAlbum = trackInfo.album;
            } else {
                audio.infoArtist = "";
                audio.infoTitle = "";
                audio.infoAlbum = "";
            }
            // The Shoutcast section is only for streams, so it is emptied here to stay hidden.
            audio.infoComment = "";
            audio.infoItemDescription = this.item.description;
            updateTrackInfoView(audio);
            audio.showingTrackInfo = true;
            // Scrolls after the update, but still before showDialog, so the dialog opens at the
            // top.
            scrollTrackInfoToTop(audio);
            audio.showDialog(2);
        }
    }

    /**
     * Shows an item that has no info to fetch: its own title and description only.
     */
    private static final class EmptyTrackInfoRunnable implements Runnable {
        final Audio192540 audio;
        final AudioItem item;

        EmptyTrackInfoRunnable(Audio192540 audio, AudioItem audioItem) {
            this.audio = audio;
            this.item = audioItem;
        }

        @Override
        public final void run() {
            // Follows the same steps as a fetched result, but with every tag section empty.
            audio.removeDialog(3);
            clearTrackInfo(audio);
            scrollTrackInfoToTop(audio);
            audio.infoItemTitle = this.item.title;
            audio.infoArtist = "";
            audio.infoTitle = "";
            audio.infoAlbum = "";
            audio.infoComment = "";
            audio.infoItemDescription = this.item.description;
            updateTrackInfoView(audio);
            audio.showingTrackInfo = true;
            audio.showDialog(2);
        }
    }

    /**
     * Ends a fetch that failed: the progress dialog goes and a toast says so.
     */
    private static final class TrackInfoFailedRunnable implements Runnable {
        final Audio192540 audio;

        TrackInfoFailedRunnable(Audio192540 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            // Leaves the info fields and dialog 2 unchanged; only the progress dialog goes away.
            audio.removeDialog(3);
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
