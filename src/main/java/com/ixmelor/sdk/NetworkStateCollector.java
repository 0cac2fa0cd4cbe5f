/*
 * Takes a snapshot of the device's connectivity into public fields and starts session
 * initialisation from that snapshot. updateNetworkState fills the type, subtype, local IPv4
 * address, fast-network flag and carrier name. startSession copies those values into a
 * SessionInitTask and queues it. StatsDispatcher also reads the same fields for every stats event.
 * updateNetworkState must therefore run before either use, because these fields are null until it
 * does.
 */
package com.ixmelor.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.ixmelor.cproxy.CProxyJNI;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class NetworkStateCollector {
  private static final String TAG = NetworkStateCollector.class.getSimpleName();
    /**
     * Fixed at construction and passed unchanged into every SessionInitTask.
     */
    private Context context;
    private String clientKey;
    private String appVersion;
    private String packageName;

    /**
     * Written only by updateNetworkState and read directly by other classes, so readers see
     * whatever the last update stored.
     */
    public NetworkType networkType;
    public NetworkSubtype networkSubtype;
    public String networkOperator;
    public boolean isFastNetwork;
    public String clientIp;

    /**
     * Created on the first startSession and then reused. Because it has one thread, queued session
     * inits run one at a time in the order they were submitted.
     */
    private ExecutorService executor;

    public NetworkStateCollector(
        Context context,
        String clientKey,
        String appVersion,
        String packageName) {
      this.context = context;
      this.clientKey = clientKey;
      this.appVersion = appVersion;
      this.packageName = packageName;
    }

    public final void updateNetworkState() {
      // With no active network the type and subtype are UNKNOWN.
      NetworkInfo active = ConnectivityUtil.getActiveNetworkInfo(this.context);
      this.networkType = NetworkType.fromType(active == null ? -1 : active.getType());
      this.networkSubtype = NetworkSubtype.fromCode(active == null ? TelephonyManager.NETWORK_TYPE_UNKNOWN : active.getSubtype());
      // The address comes from the network interfaces rather than from ConnectivityManager, so it
      // can be non-empty even when no network is active.
      this.clientIp = readLocalIp();
      boolean isFast;
      NetworkInfo info;
      // Any network that is disconnected or of another type counts as not fast.
      if((info = active) != null && info.isConnected()) {
        int type = info.getType();
        int subType = info.getSubtype();
        // Wi-Fi counts as fast whatever its subtype.
        if(type == ConnectivityManager.TYPE_WIFI) {
          isFast = true;
        } else if(type == ConnectivityManager.TYPE_MOBILE) {
          // On mobile, speed is chosen by radio technology. GPRS, EDGE, CDMA, 1xRTT and iDEN are
          // slow, and the UMTS, EVDO, HSPA, eHRPD and LTE families are fast. For example, an LTE
          // connection gives true and an EDGE connection gives false.
          switch(subType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
              isFast = false;
              break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
              isFast = false;
              break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
              isFast = true;
              break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
              isFast = false;
              break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
              isFast = true;
              break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
              isFast = true;
              break;
            case TelephonyManager.NETWORK_TYPE_1xRTT:
              isFast = false;
              break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
              isFast = true;
              break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
              isFast = true;
              break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
              isFast = true;
              break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
              isFast = false;
              break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
              isFast = true;
              break;
            case TelephonyManager.NETWORK_TYPE_LTE:
              isFast = true;
              break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
              isFast = true;
              break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
              isFast = true;
              break;
            // Any subtype not listed above, including unknown or newer ones, falls back to not
            // fast.
            default:
              isFast = false;
          }
        } else {
          isFast = false;
        }
      } else {
        isFast = false;
      }
      this.isFastNetwork = isFast;
      // readOperatorName already stores the name in the field when it succeeds. This assignment
      // also covers the failure case, which stores "".
      this.networkOperator = readOperatorName(this.context);
    }

    /**
     * Synchronized so that concurrent callers cannot create two executors. The network values are
     * read when the task is built, so a later updateNetworkState does not change a task that is
     * already queued. The Future resolves to the PortalConfig returned by SessionInitTask.call,
     * which may be null.
     */
    public final synchronized Future startSession(CProxyJNI proxy, InitStatsTask statsTask) {
      if (this.executor == null) {
        this.executor = Executors.newSingleThreadExecutor();
      }

      SdkConfig.refresh();
      return this.executor.submit(
          new SessionInitTask(
              proxy,
              statsTask,
              this.clientKey,
              this.appVersion,
              this.packageName,
              SdkConfig.getOs(),
              DeviceInfo.getDeviceId(),
              DeviceInfo.getDeviceModel(),
              DeviceInfo.getSdkVersion(),
              this.networkType,
              this.networkSubtype,
              this.networkOperator,
              this.isFastNetwork,
              this.clientIp));
    }

    /**
     * This uses a Java only a solution to figure out the right local IP without
     * any dependency to Android. Only non-loopback IPv4 addresses are returned.
     *
     * @return Returns "" in case there is an exception or when an IP is not
     * found. Returns the IP in String format in case one is found.
     */
    private static String readLocalIp() {
      try {
        // The first matching address wins, in whatever order the platform lists interfaces and
        // addresses. On a device with several interfaces the result depends on that order.
        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
          NetworkInterface intf = en.nextElement();
          for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
            InetAddress inetAddress = enumIpAddr.nextElement();
            if (!(inetAddress.isLoopbackAddress())) {
              String host = inetAddress.getHostAddress();
              // IPv4 is recognised only by the absence of a colon in the text form. A dotted
              // address passes, and any address containing colons is skipped.
              boolean isIPv4 = host.indexOf(':') < 0;
              if (isIPv4) {
                return host;
              }
            }
          }
        }
      } catch (Throwable t) {
        // Catching Throwable means any failure while enumerating gives "", not just socket errors.
        return "";
      }
      return "";
    }

    /**
     * Reads the carrier name given by Android.
     */
    private String readOperatorName(Context context) {
      try {
        // If the telephony service is unavailable, the cast result is null and the call throws.
        // That is caught, and "" is returned.
        this.networkOperator = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
        return this.networkOperator;
      } catch (Throwable t) {
        return "";
      }
    }
}
