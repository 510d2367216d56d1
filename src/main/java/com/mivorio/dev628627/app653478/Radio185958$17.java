package com.mivorio.dev628627.app653478;

/**
 * Runs when metadata can't be read. It shows only the item's title and description and clears the
 * other fields so stale values don't show.
 */
final class Radio185958$17 implements Runnable {
    final Radio185958 radio;
    final AudioItem item;

    Radio185958$17(Radio185958 r_radio,AudioItem r_item){
        radio = r_radio;
        item = r_item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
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
        radio.showDialog(2);

        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
