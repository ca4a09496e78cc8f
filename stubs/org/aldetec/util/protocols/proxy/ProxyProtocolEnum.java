// Stand-in for the engine's ProxyProtocolEnum: the proxy kinds of a proxy URL ("proxy://host:port", "direct:").
package org.aldetec.util.protocols.proxy;

public enum ProxyProtocolEnum {
	NO_PROXY("direct"), PROXY_HTTP("proxy"), PROXY_SOCKS("proxysocks");

	private final String proxyString;

	ProxyProtocolEnum(String proxyString) {
		this.proxyString = proxyString;
	}

	public String getProxyString() {
		return proxyString;
	}

	@Override
	public String toString() {
		return proxyString;
	}

	public static ProxyProtocolEnum fromString(String s) {
		return fromString(s, null);
	}

	public static ProxyProtocolEnum fromString(String s, ProxyProtocolEnum defaultValue) {
		for (ProxyProtocolEnum p : values()) if (p.proxyString.equalsIgnoreCase(s)) return p;
		return defaultValue;
	}
}
