/*
 * Decides whether a web request can be answered from a copy in the APK. The last path segment of
 * the URL is looked up among the file names under assets/site, the extension gives the MIME type,
 * and buildResponse streams the asset. The name list is filled on the first lookup and kept after
 * that. A failed listing returns empty without storing anything, so the next call tries again.
 */
package com.pelnetra.dailybrief.util;

import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;

import com.pelnetra.dailybrief.App;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The site's static files that the app holds copies of, in its assets under site/, found by file
 * name.
 */
public class AssetCache {

  private static final String       DIRECTORY          = "site";
  private static final List<String> ALLOWED_EXTENSIONS =
      Arrays.asList("css", "js", "png", "jpg", "gif", "woff2");
  private static final AssetCache   INSTANCE           = new AssetCache();

  /** The stored file names, read from the assets once: they don't change while the app runs. */
  private List<String> storedNames;

  public static AssetCache getInstance() {
    return INSTANCE;
  }

  private static String getFileName(String url) {
    String path = Uri.parse(url).getPath();
    return path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
  }

  /**
   * The extension of the URL's path in lower case, without query or fragment; empty if none.
   */
  public String getExtension(String url) {
    String name = getFileName(url);
    int dot = name.lastIndexOf('.');
    // lastIndexOf takes the final dot, so "app.min.JS" gives "js".
    return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
  }

  public List<String> getAllowedExtensions() {
    return ALLOWED_EXTENSIONS;
  }

  /**
   * The asset path of the stored copy of the URL's file, or empty where there is none.
   */
  public String getAssetPath(String url) {
    String name = getFileName(url);
    try {
      if (storedNames == null) {
        storedNames = Arrays.asList(App.getContext().getAssets().list(DIRECTORY));
      }
    } catch (IOException e) {
      return "";
    }
    // Directories in the URL play no part, so any path ending in a stored name matches it; an
    // empty name never does.
    return !name.isEmpty() && storedNames.contains(name) ? DIRECTORY + "/" + name : "";
  }

  /**
   * The MIME type of the extension, or empty where it is unknown.
   */
  public String getMimeType(String extension) {
    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    return mimeType == null ? "" : mimeType;
  }

  public static WebResourceResponse buildResponse(String path, String mimeType, String encoding)
      throws IOException {
    // Throws IOException where the asset path can't be opened.
    return new WebResourceResponse(mimeType, encoding, App.getContext().getAssets().open(path));
  }
}
