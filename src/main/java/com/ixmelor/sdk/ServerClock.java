package com.ixmelor.sdk;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The clock the SDK stamps its timings and signatures with, in milliseconds. It never returns the
 * same millisecond twice, so a span stamped at both ends (por, cp and t times) is always positive.
 */
public class ServerClock implements TimeSource {

  private static final AtomicLong last = new AtomicLong();

  @Override
  public long now() {
    return nowMillis();
  }

  public static long nowMillis() {
    // Two calls within wall-clock millisecond 1000 return 1000 and 1001; if the clock steps back,
    // values still rise from the last one. The counter is static, so all instances share it.
    return last.updateAndGet(previous -> Math.max(System.currentTimeMillis(), previous + 1));
  }
}
