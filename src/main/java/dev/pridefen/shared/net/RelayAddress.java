package dev.pridefen.shared.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Where the relay lives. Written the way people write an address:
 * {@code host} (default port), {@code host:port}, optionally {@code tls://host:port}.
 */
public record RelayAddress(String host, int port, boolean tls) {

  public static final String OFFICIAL = "relay01.example:3719";
  public static final int DEFAULT_PORT = 25599;

  private static final int CONNECT_TIMEOUT_MS = 6000;

  public static RelayAddress parse(String text) {
    // Null or blank text leaves no host, so parse returns null through either the host check or
    // the syntax catch.
    String t = text == null ? "" : text.trim();
    boolean tls = t.startsWith("tls://");
    if (tls) t = t.substring("tls://".length());
    try {
      URI uri = new URI("relay://" + t);
      if (uri.getHost() == null) return null;
      // URI reports -1 for an absent port: "example.org" becomes port 25599, and "example.org:80"
      // keeps 80.
      int port = uri.getPort() > 0 ? uri.getPort() : DEFAULT_PORT;
      return new RelayAddress(uri.getHost(), port, tls);
    } catch (URISyntaxException e) {
      return null;
    }
  }

  public Socket dial() throws IOException {
    Socket raw = new Socket();
    try {
      raw.setTcpNoDelay(true);
      // The timeout makes an unreachable host fail after six seconds rather than the operating
      // system's own limit.
      raw.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
      if (!tls) return raw;

      SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
          .createSocket(raw, host, port, true);
      SSLParameters params = ssl.getSSLParameters();
      // The "HTTPS" algorithm makes the handshake check the certificate against host, not just its
      // chain.
      params.setEndpointIdentificationAlgorithm("HTTPS");
      ssl.setSSLParameters(params);
      ssl.startHandshake();
      return ssl;
    } catch (IOException e) {
      // Covers both the connect and the handshake, so a half-opened socket is not leaked.
      raw.close();
      throw e;
    }
  }

  @Override
  public String toString() {
    // The output uses the same form that parse accepts.
    return (tls ? "tls://" : "") + host + ":" + port;
  }
}
