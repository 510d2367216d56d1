package com.mivorio.dev628627.app653478;

/**
 * An entry held by an ItemStore.
 */
public class Item {
}
