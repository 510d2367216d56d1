package com.mivorio.dev628627.app653478;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
    final Radio185958 radio;

    TrackInfoErrorToast(Radio185958 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(Radio185958.DIALOG_PROGRESS);
        // Only the progress dialog is removed; no track info dialog follows.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
