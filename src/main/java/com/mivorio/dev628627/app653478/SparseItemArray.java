/*
 * Fixed-capacity array store for Items that allocates its array lazily. size tracks one past the
 * highest position ever given a non-null item. equals, hashCode and toString all work from size
 * and the backing array.
 */
package com.mivorio.dev628627.app653478;

import java.util.Arrays;

public final class SparseItemArray implements ItemStore {
  private Item[] values;
  private int size;
  private int capacity;

  public SparseItemArray() {
    this(10);
  }

  public SparseItemArray(int capacity) {
    this.capacity = capacity;
  }


  @Override
  public Item get(int position) {
    if (position >= 0 && position < size && values != null) {
      return values[position];
    }
    return null;
  }

  @Override
  public void put(int position, Item data) {
    // Positions outside 0..capacity-1 are silently ignored. Storing null never shrinks size: for
    // example, put(3, x) on an empty store makes size 4, and get(1) then returns null.
    if (position >= 0 && position < capacity) {
      if (values == null) {
        values = new Item[capacity];
      }

      values[position] = data;
      if (data != null) {
        if (position >= size) {
          size = position + 1;
        }
      }
    }
  }

  @Override
  public boolean equals(final Object object) {
    boolean result = false;
    if (object == this) {
      result = true;
    } else if (object == null) {
      result = false;
    } else if (!getClass().equals(object.getClass())) {
      result = false;
    } else {
      SparseItemArray other = (SparseItemArray) object;
      result = true
          && EqualsUtil.areEqual(this.size, other.size)
          && Arrays.equals(values, other.values)
      ;
    }
    return result;
  }

  @Override
  public int hashCode() {
    int result = 851;
    result = HashCodeUtil.hash(result + size, values);
    return result;
  }

  @Override
  public String toString() {
    String result = getClass().getName() + "{";
    // Lists every slot below size, including empty ones, which are shown as i:null.
    for (int i = 0; i < size; ++i) {
      if (i > 0) {
        result += ", ";
      }

      if (values[i] == null) {
        result += i + ":null";
      } else {
        result += i + ":" + values[i].toString();
      }
    }
    result += "}";
    return result;
  }
}
