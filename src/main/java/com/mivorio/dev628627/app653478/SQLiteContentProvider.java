/*
 * Abstract ContentProvider base that holds a per-thread Boolean transaction flag.
 */
package com.mivorio.dev628627.app653478;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

}
