package com.solvevex.certified.component;

import android.content.Context;
import android.net.Uri;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Image downloader that sends the given cookie with every request to the image's own host,
 * including each redirect hop that stays on it.
 */
public class AuthImageDownloader extends BaseImageDownloader {
  private String cookie;

  public AuthImageDownloader(Context context, String cookie) {
    super(context);
    this.cookie = cookie;
  }

  public AuthImageDownloader(Context context, int connectTimeout, int readTimeout, String cookie) {
    super(context, connectTimeout, readTimeout);
    this.cookie = cookie;
  }

  @Override
  protected InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException {
    String host = Uri.parse(imageUri).getHost();
    HttpURLConnection conn = connectTo(imageUri, host);
    int redirectCount = 0;
    // Redirects are followed here, not by the connection, up to five 3xx hops; only a hop on the
    // image's own host carries the Cookie header. After the fifth, the last response's stream is
    // returned whatever its code.
    while (conn.getResponseCode() / 100 == 3 && redirectCount < MAX_REDIRECT_COUNT) {
      conn = connectTo(conn.getHeaderField("Location"), host);
      redirectCount++;
    }
    return new BufferedInputStream(conn.getInputStream(), BUFFER_SIZE);
  }

  private HttpURLConnection connectTo(String url, String host) throws IOException {
    // Encodes characters outside this set but keeps URL delimiters and existing % escapes, so
    // already-encoded URLs are not encoded twice.
    url = Uri.encode(url, ALLOWED_URI_CHARS);
    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
    if (conn.getURL().getHost().equalsIgnoreCase(host)) {
      conn.setRequestProperty("Cookie", cookie);
    }
    conn.setInstanceFollowRedirects(false);
    conn.setConnectTimeout(connectTimeout);
    conn.setReadTimeout(readTimeout);
    conn.connect();
    return conn;
  }
}
