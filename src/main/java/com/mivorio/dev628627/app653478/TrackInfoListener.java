/*
 * Receives MetadataTask results for one AudioItem: metadata is passed to the radio's
 * showTrackInfo, and failures may record the failing url on the radio.
 */
package com.mivorio.dev628627.app653478;

final class TrackInfoListener implements MetadataTask.Listener {
    final Radio185958 radio;
    final AudioItem item;

    TrackInfoListener(Radio185958 radio,AudioItem item){
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata data) {
        radio.showTrackInfo(item, data);
    }

    @Override
    public final void onError(String url,int status) {
        // Only these failure codes keep the url on the radio.
        switch (status) {
            case MetadataTask.ERROR_FORMAT:
            case MetadataTask.ERROR_CONNECTION:
                // The url is stored as given, replacing any earlier value.
                radio.lastBad7Html = url;
                break;
        }
    }
}
