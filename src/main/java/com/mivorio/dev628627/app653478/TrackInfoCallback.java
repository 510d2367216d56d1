/*
 * Handles the result of a metadata lookup for one AudioItem by clearing the progress dialog and
 * indicator, filling the radio's track-info fields, and opening the track info dialog. Title and
 * description always come from the item; artist, album and year come from the metadata, or are
 * blank when it is null.
 */
package com.mivorio.dev628627.app653478;

final class TrackInfoCallback implements MediaMetadataCallback {
    final Radio185958 radio;
    final AudioItem item;

    TrackInfoCallback(Radio185958 radio,AudioItem item){
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(final MediaMetadata metadata) {
        radio.removeDialog(Radio185958.DIALOG_PROGRESS);
        radio.hideProgressIndicator();
        radio.trackInfoTitle = item.title;
        if (metadata != null) {
            radio.trackInfoArtist = metadata.artist;
            radio.trackInfoAlbum = metadata.album;
            radio.trackInfoYear = metadata.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        // Shoutcast info is blank on this path.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        // Fields are set first so the UI update and the track info dialog read this track's values.
        radio.updatePlaybackUi();
        radio.showingTrackInfo = true;
        radio.refreshPlaylistView();
        radio.showDialog(Radio185958.DIALOG_TRACK_INFO);

        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
