/*
 * Position-indexed storage contract: read and write an Item at an integer position.
 */
package com.mivorio.dev628627.app653478;

public interface ItemStore {
  Item get(int position);

  void put(int position, Item data);
}
