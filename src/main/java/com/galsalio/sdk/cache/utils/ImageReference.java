package com.galsalio.sdk.cache.utils;

import android.content.ContentResolver;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Where an image comes from. type: 1 = file path, 2 = file descriptor, 3 = content stream,
 * 4 = byte array, 5 = drawable, 6 = resource id.
 */
public class ImageReference {

	public int type;
	public String path;
	public FileDescriptor descriptor;
	public ContentResolver resolver;
	public Uri streamUri;
	public byte[] byteArray;
	public Drawable drawable;
	public int resourceId;

	public ImageReference(String path) {
		this.type = 1;
		this.path = path;
	}

	public ImageReference(FileDescriptor descriptor) {
		this.type = 2;
		this.descriptor = descriptor;
	}

	public ImageReference(ContentResolver resolver, Uri streamUri) {
		this.type = 3;
		this.resolver = resolver;
		this.streamUri = streamUri;
	}

	public ImageReference(Drawable drawable) {
		this.type = 5;
		this.drawable = drawable;
	}

	public ImageReference(int resourceId) {
		this.type = 6;
		this.resourceId = resourceId;
	}

	/** A new stream of a content image (type 3). */
	public InputStream openInputStream() throws FileNotFoundException {
		return resolver.openInputStream(streamUri);
	}
}
