/*
 * Sends one file as a multipart/form-data POST through Volley and delivers the response as a
 * string. setFile must be called before the request runs. It records the part name, file, MIME
 * type and filename, and it creates the boundary that getBodyContentType and getBody both rely on.
 * getBody writes the part header, the raw file bytes and the closing delimiter into memory.
 * getHeaders adds any cookie map to Volley's default headers.
 */
package com.galsalio.sdk.network.http;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.galsalio.sdk.logging.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

@Deprecated
public class MultipartRequest2 extends StringRequest {

  public static final String TAG = "Galsalio.Net.MultipartRequest";
  public static final String IMAGE_MIME = "image/jpeg";
  public static final String AUDIO_MIME = "audio/ogg";

  public String tag;

  private String filename;
  private File file;
  private String name;
  private String mimeType;
  private String boundary;

  private static final String lineEnd = "\r\n";
  private static final String twoHyphens = "--";

  private Map<String, String> cookieHeader;

  public MultipartRequest2(String url, Response.Listener<String> listener,
      Response.ErrorListener errorListener) {

    super(Method.POST, url, listener, errorListener);

  }

  public void setFile(String partname, File partFile, String mime, String fileName) {
    this.name = partname;
    this.file = partFile;
    this.mimeType = mime;
    this.filename = fileName;

    // The boundary is the current time in milliseconds between two runs of five asterisks. It is
    // rebuilt on each setFile call, so the content type and the body only match when both are
    // produced after the last call.
    this.boundary = "*****" + Long.toString(System.currentTimeMillis()) + "*****";
  }

  public void setFile(String partname, File partFile, String mime) {
    // Uses the file's own name as the filename in the Content-Disposition header.
    setFile(partname, partFile, mime, partFile.getName());
  }

  public void setCookies(Map<String, String> header) {
    cookieHeader = header;
  }

  @Override
  public String getBodyContentType() {
    return "multipart/form-data; boundary=" + boundary;
  }

  @Override
  public byte[] getBody() throws AuthFailureError {

    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    // A write failure is raised as AuthFailureError because that is the only checked exception
    // this override may throw.
    if (!writeToStream(bos)) {
      throw new AuthFailureError("Could not write multipart body");
    }
    return bos.toByteArray();
  }

  private boolean writeToStream(OutputStream outputStream) {

    boolean sendSuccess = false;

    try {

      // Upload POST Data
      writeString(outputStream, twoHyphens + boundary + lineEnd);
      // The part header holds the disposition with name and filename, the content type and a
      // binary transfer encoding, and it ends with a blank line that separates the headers from
      // the file bytes.
      String sBuilder = "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + filename
          + "\"" + lineEnd + "Content-Type: " + mimeType + lineEnd
          + "Content-Transfer-Encoding: binary" + lineEnd
          + lineEnd;
      writeString(outputStream, sBuilder);

      writeFile(outputStream, file);
      sendSuccess = true;

      // The boundary followed by two hyphens is the closing delimiter that ends the multipart
      // body.
      writeString(outputStream, lineEnd + twoHyphens + boundary + twoHyphens + lineEnd);

    } catch (IOException e) {
      Log.e(TAG, "Could not write file to stream!");
      sendSuccess = false;
    }

    return sendSuccess;
  }

  private void writeString(OutputStream stream, String s) throws IOException {
    // ISO-8859-1 writes each character below 256 as one byte, so the header text goes out byte for
    // byte.
    stream.write(s.getBytes(Charset.forName("ISO-8859-1")));
  }

  private void writeFile(OutputStream outputStream, File f) throws IOException {

    FileInputStream fStream = null;

    try {

      fStream = new FileInputStream(f);

      int bytesRead;
      int maxBufferSize = 64 * 1024;
      byte[] buffer = new byte[maxBufferSize];

      // Read file
      bytesRead = fStream.read(buffer, 0, maxBufferSize);

      // read returns -1 at end of file, so the loop copies chunks of up to 64 KB until the file is
      // exhausted.
      while (bytesRead > 0) {

        outputStream.write(buffer, 0, bytesRead);

        bytesRead = fStream.read(buffer, 0, maxBufferSize);
      }

    } catch (IOException e) {
      // Rethrown so that writeToStream returns false. The finally block still closes the file and
      // ignores any error from close.
      throw e;
    } finally {

      try {
        if (fStream != null)
          fStream.close();
      } catch (IOException e) {
      }
    }
  }

  @Override
  public Map<String, String> getHeaders() throws AuthFailureError {

    // Copies the default headers into a new mutable map so the cookies can be merged in. A cookie
    // entry replaces a default header that has the same key.
    Map<String, String> params = new HashMap<String, String>(super.getHeaders());

    if (cookieHeader != null)
      params.putAll(cookieHeader);

    return params;
  }

  @Override
  protected Response<String> parseNetworkResponse(NetworkResponse response) {

    Log.d(TAG, "parseNetworkResponse - " + response.data);

    return super.parseNetworkResponse(response);
  }

}
