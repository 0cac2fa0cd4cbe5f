package com.ixmelor.sdk;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AuthHeaders {

  public static final String TAG = AuthHeaders.class.getSimpleName();

  public static String sessionAuthorization() {
    // Session and stats requests are signed with separate key pairs.
    return hmacAuthorization("YOUR_SESSION_KEY_ID", "YOUR_SESSION_SECRET");
  }

  public static String statsAuthorization() {
    return hmacAuthorization("YOUR_STATS_KEY_ID", "YOUR_STATS_SECRET");
  }

  /**
   * Produces "IXMELOR keyId:signature:time". The signature is the Base64 HMAC-SHA1 of "keyId:time",
   * where time is in seconds from ServerClock. The server can therefore check the signature
   * against the time in the header.
   */
  private static String hmacAuthorization(String keyId, String secret) {
    long time = ServerClock.nowMillis() / 1000L;
    String signature;
    try {
      String toSign = keyId + ":" + time;
      SecretKeySpec key = new SecretKeySpec(secret.getBytes(), "HmacSHA1");
      Mac mac = Mac.getInstance("HmacSHA1");
      mac.init(key);
      signature = new String(Base64.encode(mac.doFinal(toSign.getBytes()), Base64.NO_WRAP));
    } catch (NoSuchAlgorithmException e) {
      // Returns an empty string if signing fails, so the request is still sent, just without valid
      // credentials.
      return "";
    } catch (InvalidKeyException e) {
      return "";
    }
    return new StringBuilder().append("IXMELOR ").append(keyId).append(":").append(signature).append(":").append(time).toString();
  }
}
