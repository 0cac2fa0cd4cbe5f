/*
 * Decides, per URI, whether Java networking should use one local HTTP proxy or connect directly,
 * and is installed as the process ProxySelector. While enabled is false, or before setLocalProxy
 * has supplied a proxy, select returns the direct list. The constructor compiles the wildcard host
 * strings into patterns. select matches a URI's lowercased host against those patterns, and the
 * mode decides whether a match means proxy or direct. select and setLocalProxy both lock the
 * instance, so the proxy list cannot be replaced while a selection is in progress.
 */
package com.ixmelor.sdk;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public class CProxySelector extends ProxySelector {

	private static final String TAG = CProxySelector.class.getSimpleName();

	private ProxySelector defaultSelector;
	/**
	 * Compiled host patterns. The list stays empty when mode is OFF, because the constructor skips
	 * compiling in that case.
	 */
	private List patterns;
	private int mode;
	/**
	 * localProxies holds at most one entry, which setLocalProxy replaces. directProxies holds only
	 * Proxy.NO_PROXY.
	 */
	private List localProxies, directProxies;
	private final String localProxyUri = "http://127.0.0.1:2";

	/**
	 * The init task, health checker and network receiver switch this flag. While it is false,
	 * select returns direct for every URI.
	 */
	public boolean enabled = false;

	public CProxySelector(ProxySelector defaultSelector, int mode, List hosts) {
		this.patterns = new ArrayList();
		this.localProxies = new ArrayList();
		this.directProxies = new ArrayList();

		if(defaultSelector == null) {
			this.defaultSelector = ProxySelector.getDefault();
		} else {
			this.defaultSelector = defaultSelector;
		}

		this.mode = mode;

		if(this.mode != ProxyMode.OFF) {
			for(int i = 0; i < hosts.size(); i++) {
				patterns.add(toHostPattern((String)hosts.get(i)));
			}
		}

		directProxies.add(Proxy.NO_PROXY);
	}

	public boolean hasLocalProxies() {
		if(BuildConfig.DEBUG) Log.d(TAG, "localProxies size: " + localProxies.size());
		if(localProxies.size() > 0) {
			return true;
		}

		return false;
	}

	public synchronized void setLocalProxy(Proxy proxy) {
		localProxies.clear();
		localProxies.add(proxy);
	}

	@Override
	public synchronized List select(URI uri) {
		if(!enabled) {
			return directProxies;
		}
		
		if(!hasLocalProxies()) {
			return directProxies;
		} else if (uri == null) {
			if (defaultSelector != null) {
				return defaultSelector.select(uri);
			} else {
				return null;
			}
		}
		
		String url=uri.toString();
		
		if(url!=null)
		{
			// Ixmelor's own hosts go direct unless the URL contains "probe" or "httpstest", so the
			// SDK's own traffic does not loop through its proxy.
			if((url.toLowerCase().contains("ixmelor.com") || url.toLowerCase().contains("ixmelor.net")) && !url.toLowerCase().contains("probe") && !url.toLowerCase().contains("httpstest"))
			{
				return new ArrayList(directProxies);
			}
		}


		if(url.equals(localProxyUri)) {
			return new ArrayList(localProxies);
		} else if (localProxies.isEmpty()) {
			if (defaultSelector != null) {
				return defaultSelector.select(uri);
			} else {
				return new ArrayList(directProxies);
			}
		} 
		else { // use specific hosts list

			// In EXCEPT mode, matching hosts go direct and all other hosts use the local proxy.
			// Any other mode that is not OFF does the reverse. OFF proxies every host. For
			// example, with pattern "*.cdn.org" in EXCEPT mode, "img.cdn.org" goes direct and
			// "api.site.com" is proxied.
			if(this.mode != ProxyMode.OFF) {
				String host = uri.getHost();
				if(host == null) {
					// A name such as one with "_" is no URI host, so it is read from the authority.
					host = uri.getAuthority().replaceFirst("^.*@", "").replaceFirst(":\\d*$", "");
				}
				final Iterator iter = patterns.iterator();
				
				while(iter.hasNext()) {
					final Pattern pattern = (Pattern) iter.next();
					if (pattern.matcher(host.toLowerCase()).matches()) {
						if(mode==ProxyMode.EXCEPT) {
							return new ArrayList(directProxies);
						} else {
							if(BuildConfig.DEBUG) Log.d(TAG, "Proxies returned for " + url + ": " + localProxies.get(0).toString());
							return new ArrayList(localProxies);
						}
					}
				}
				
				if(mode==ProxyMode.EXCEPT) {
					if(BuildConfig.DEBUG) Log.d(TAG, "Proxies returned for " + url + ": " + localProxies.get(0).toString());
					return new ArrayList(localProxies);
				} else {
					return new ArrayList(directProxies);
				}

			} else {
				if(BuildConfig.DEBUG) Log.d(TAG, "Proxies returned for " + url + ": " + localProxies.get(0).toString());
				return new ArrayList(localProxies);
			}
		}
	}

	@Override
	public void connectFailed(URI uri, SocketAddress address, IOException e) {
	}

	@SuppressLint("DefaultLocale")
	private static Pattern toHostPattern(String host) {
		final StringBuilder sb = new StringBuilder();
		sb.append("^");
		for (final char c : host.toLowerCase().toCharArray()) {
			if (c == '*') {
				sb.append("[a-zA-Z0-9-_\\.]+");
			} else if (c == '.') {
				sb.append("\\.");
			} else {
				sb.append(c);
			}
		}
		sb.append("$");
		return Pattern.compile(sb.toString());
	}

}
