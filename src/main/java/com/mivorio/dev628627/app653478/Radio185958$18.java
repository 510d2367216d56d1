package com.mivorio.dev628627.app653478;

import android.widget.Toast;

final class Radio185958$18 implements Runnable {
    final Radio185958 radio;

    Radio185958$18(Radio185958 r_radio) {
        radio = r_radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Only dialog 3 is removed; no track info dialog follows. 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
