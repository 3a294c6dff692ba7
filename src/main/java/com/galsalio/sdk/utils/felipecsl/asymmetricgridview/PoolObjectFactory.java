package com.galsalio.sdk.utils.felipecsl.asymmetricgridview;

/**
 * Interface to allow clients greater control over objects that are created and retrieved from a pool.
 */
public interface PoolObjectFactory<T> {
  /**
   * Creates a new object to be retrieved from a pool.
   * @return A new ObjectType instance.
   */
  T createObject();
}
