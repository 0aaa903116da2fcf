package com.zenreVex.persibantheme;

import android.os.AsyncTask;

/**
 * A background lookup of a track's info; a screen keeps the running one to cancel it.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
