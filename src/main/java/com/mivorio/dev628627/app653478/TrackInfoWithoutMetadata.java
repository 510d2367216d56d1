/*
 * Runnable that shows the track info dialog for an AudioItem when no metadata is available. It
 * clears the progress dialog, uses only the item's title and description, and blanks every other
 * track-info field.
 */
package com.mivorio.dev628627.app653478;

final class TrackInfoWithoutMetadata implements Runnable {
    final Radio185958 radio;
    final AudioItem item;

    TrackInfoWithoutMetadata(Radio185958 radio,AudioItem item){
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(Radio185958.DIALOG_PROGRESS);
        radio.hideProgressIndicator();
        radio.refreshPlaylistView();

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.updatePlaybackUi();

        radio.showingTrackInfo = true;
        radio.showDialog(Radio185958.DIALOG_TRACK_INFO);

        // The event label tells this path apart from the MediaMetadata one.
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
