package dev.pridefen.shared.net;

/**
 * Where the relay lives. Written the way people write an address:
 * {@code host} (default port), {@code host:port}, optionally {@code tls://host:port}.
 */
public record RelayAddress(String host, int port, boolean tls) {

  /**
   * The official relay's own port; a bare host without a port gets DEFAULT_PORT instead.
   */
  public static final String OFFICIAL = "relay01.example:3719";
  public static final int DEFAULT_PORT = 25599;

  private static final int CONNECT_TIMEOUT_MS = 6000;

  public static RelayAddress parse(String text) {
    String t = text == null ? "" : text.trim();
    boolean tls = t.startsWith("tls://");
    if (tls) t = t.substring("tls://".length());
    try {
      // The dummy scheme lets URI split host and port, including bracketed IPv6. Returns null for
      // blank, hostless or unparsable input.
      java.net.URI uri = new java.net.URI("relay://" + t);
      if (uri.getHost() == null) return null;
      // URI reports a missing port as -1, so port 0 or none both fall back to DEFAULT_PORT.
      int port = uri.getPort() > 0 ? uri.getPort() : DEFAULT_PORT;
      return new RelayAddress(uri.getHost(), port, tls);
    } catch (java.net.URISyntaxException e) {
      return null;
    }
  }

  public java.net.Socket dial() throws java.io.IOException {
    java.net.Socket raw = new java.net.Socket();
    try {
      raw.setTcpNoDelay(true);
      raw.connect(new java.net.InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
      if (!tls) return raw;

      javax.net.ssl.SSLSocket ssl = (javax.net.ssl.SSLSocket)
          ((javax.net.ssl.SSLSocketFactory) javax.net.ssl.SSLSocketFactory.getDefault())
              .createSocket(raw, host, port, true);
      javax.net.ssl.SSLParameters params = ssl.getSSLParameters();
      // Turns on hostname checking against the certificate, which the default factory does not do
      // by itself.
      params.setEndpointIdentificationAlgorithm("HTTPS");
      ssl.setSSLParameters(params);
      ssl.startHandshake();
      return ssl;
    } catch (java.io.IOException e) {
      raw.close();
      throw e;
    }
  }

  @Override
  public String toString() {
    return (tls ? "tls://" : "") + host + ":" + port;
  }
}
