/*
 * Builds a Volley POST whose body is a browser-compatible multipart form carrying a single file
 * part, with optional extra headers merged in. setFile records the part name, the file and the
 * filename, and discards any entity already built. The entity is built lazily on the first
 * getBodyContentType or getBody call, which reads the whole file into memory. Later calls reuse
 * that entity, so the content type and the body share one boundary. setFile must therefore be
 * called before Volley asks for the body.
 */
package com.galsalio.sdk.network.http;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.galsalio.sdk.logging.DefaultLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;

/**
 * POST request sending a single file as multipart body.
 */
public class MultipartRequest extends StringRequest {
  public static final String TAG = DefaultLogger.makeLogTag(MultipartRequest.class);

  private MultipartEntity entity;
  private File file;
  private String filename;
  private String name;
  public String tag;
  private Map<String, String> cookieHeader;

  public MultipartRequest(String url, Response.Listener<String> listener,
      Response.ErrorListener errorListener) {
    super(Method.POST, url, listener, errorListener);
  }

  /**
   * Clearing the entity forces the next content-type or body call to rebuild it from the new file.
   */
  public void setFile(String name, File file, String filename) {
    this.name = name;
    this.file = file;
    this.filename = filename;
    this.entity = null;
  }

  public void setFile(String name, File file) {
    // Here the part's filename defaults to the file's own name.
    setFile(name, file, file.getName());
  }

  public void setCookies(Map<String, String> cmd) {
    cookieHeader = cmd;
  }

  @Override
  public String getBodyContentType() {
    generateEntity();
    // The entity is built first, so the returned multipart content type carries the same boundary
    // that getBody later writes.
    return entity.getContentType().getValue();
  }

  @Override
  public byte[] getBody() throws AuthFailureError {
    generateEntity();

    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    byte[] bytes;
    try {
      entity.writeTo(bos);
      bytes = bos.toByteArray();
    } catch (IOException e) {
      // If writing fails, the request sends an empty body instead of throwing.
      bytes = new byte[0];
    } finally {
      try {
        bos.close();
      } catch (Exception e) {
        DefaultLogger.e(TAG, e);
      }
    }

    return bytes;
  }

  private void generateEntity() {
    if (entity == null) {
      try {
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        writeFile(bao, file);
        byte[] data = bao.toByteArray();

        ByteArrayBody bab = new ByteArrayBody(data, filename);

        DefaultLogger.d(TAG, "posting data filename=" + filename + "  length=" + data.length);

        entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        entity.addPart(name, bab);
      } catch (IOException e) {
        DefaultLogger.e(TAG, e);
        // An unreadable file surfaces as an IllegalStateException from whichever of
        // getBodyContentType or getBody runs first.
        throw new IllegalStateException("Could not read file for upload: " + filename, e);
      }
    }
  }

  private void writeFile(OutputStream bos, File textfile) throws IOException {
    FileInputStream fi = null;
    try {
      fi = new FileInputStream(textfile);
      // Copies the file in 64 KiB chunks until read returns -1 at end of file.
      byte[] data = new byte[65536];
      int len;

      while ((len = fi.read(data, 0, data.length)) > 0) {
        bos.write(data, 0, len);
      }
    } finally {
      if (fi != null) {
        try {
          fi.close();
        } catch (IOException e) {
          DefaultLogger.e(TAG, e);
        }
      }
    }
  }

  @Override
  public Map<String, String> getHeaders() throws AuthFailureError {
    // The parent's headers are copied into a new map before the cookie entries are merged. A
    // cookie key replaces a parent header with the same name.
    Map<String, String> headers = new HashMap<String, String>(super.getHeaders());
    if (cookieHeader != null) {
      headers.putAll(cookieHeader);
    }
    return headers;
  }

  @Override
  protected Response<String> parseNetworkResponse(NetworkResponse response) {
    DefaultLogger.d(TAG, "parseNetworkResponse - " + response.data);
    return super.parseNetworkResponse(response);
  }
}
