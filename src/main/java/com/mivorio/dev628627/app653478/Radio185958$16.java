package com.mivorio.dev628627.app653478;

final class Radio185958$16 implements MediaMetadataCallback {
    final Radio185958 radio;
    final AudioItem item;

    Radio185958$16(Radio185958 r_radio,AudioItem r_item){
        radio = r_radio;
        item = r_item;
    }

    @Override
    public final void onMetadata(final MediaMetadata metadata) {
        radio.removeDialog(3);
        radio.hideProgressIndicator();
        radio.trackInfoTitle = item.title;
        // Null metadata still shows the dialog, with blank artist, album and year.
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

        // Cleared so a Shoutcast value from an earlier track doesn't appear.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        // Fields are set first so the UI update and dialog 2 read this track's values.
        radio.updatePlaybackUi();
        radio.showingTrackInfo = true;
        radio.refreshPlaylistView();
        radio.showDialog(2);

        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
