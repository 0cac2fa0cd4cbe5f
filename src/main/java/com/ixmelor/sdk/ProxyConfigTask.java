/*
 * Builds a CProxySelector from a port, a mode and a host list. When the port gives a proxy, it
 * also installs the selector as the process default, unless a CProxySelector is already the
 * default. As a Callable it can run on an executor, and it returns the selector.
 */
package com.ixmelor.sdk;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Task to create an Android ProxySelector
 */
public class ProxyConfigTask implements Callable {

	public static final String TAG = ProxyConfigTask.class.getSimpleName();

	private int mode;
	private List hosts;
	private Proxy proxy;

    public ProxyConfigTask(int port, int mode, List hosts) {
    	this.proxy = createProxy(port);
    	this.mode = mode;
    	this.hosts = hosts;
    }

    public static Proxy createProxy(int port){
    	// Port 0 gives no proxy, so createSelector neither sets a local proxy nor installs the
    	// selector.
    	if(port == 0)
    		return null;
    	return new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("127.0.0.1", port));   	
    }

    public final CProxySelector createSelector() {
    	CProxySelector proxySelector = new CProxySelector(ProxySelector.getDefault(), mode, hosts);

    	// If a CProxySelector is already the default, the new one is neither given a proxy nor
    	// installed. Its select then returns direct for every URI.
    	if(proxy!=null && !(ProxySelector.getDefault() instanceof CProxySelector)) {
    		proxySelector.setLocalProxy(proxy);
    		ProxySelector.setDefault(proxySelector);
    	}
    	return proxySelector;
    }

	@Override
	public Object call() {
		return createSelector();
	}
}
