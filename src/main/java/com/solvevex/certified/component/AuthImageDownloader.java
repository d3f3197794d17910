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
 * Image downloader that sends the given cookie with every request, including each redirect hop.
 */
public class AuthImageDownloader extends BaseImageDownloader {
  private static final int MAX_REDIRECT_COUNT = 5;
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
    HttpURLConnection conn = connectTo(imageUri);
    int redirectCount = 0;
    // Redirects are followed here, up to five 3xx hops, so each hop carries the Cookie header.
    // After the fifth, the last response's stream is returned whatever its code.
    while (conn.getResponseCode() / 100 == 3 && redirectCount < MAX_REDIRECT_COUNT) {
      conn = connectTo(conn.getHeaderField("Location"));
      redirectCount++;
    }
    BufferedInputStream input = new BufferedInputStream(conn.getInputStream(), 32 * 1024);
    return input;
  }

  private HttpURLConnection connectTo(String url) throws IOException {
    // Encodes characters outside this set but keeps URL delimiters and existing % escapes, so
    // already-encoded URLs are not encoded twice.
    url = Uri.encode(url, "@#&=*+-_.,:!?()/~'%");
    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
    conn.setRequestProperty("Cookie", cookie);
    conn.setConnectTimeout(connectTimeout);
    conn.setReadTimeout(readTimeout);
    conn.connect();
    return conn;
  }
}
