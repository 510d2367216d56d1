package com.mivorio.dev628627.app653478;

import android.os.AsyncTask;

/**
 * The base of the tasks that fetch what the track info dialog shows (MetadataTask, AssetInfoTask,
 * RemoteInfoTask), so the radio screen can hold and cancel whichever one is running.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
