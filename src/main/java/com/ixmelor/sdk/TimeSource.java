/*
 * A clock abstraction that returns the current time as a long.
 */
package com.ixmelor.sdk;

public interface TimeSource {
  long now();
}
