/*
 * Mutable description of a picture: a source address kept as text, two data identifiers and pixel
 * dimensions, where -1 marks an unknown size.
 */
package com.sellenia.knowledgebase.value;

import com.sellenia.document.DataID;

import java.net.MalformedURLException;
import java.net.URL;

public class Image {

	/**
	 * Held as the URL's external-form string rather than as a URL, so getImageSource parses it
	 * again on every call.
	 */
	private String imageSource;

	private DataID imageDataID;

	private DataID imagePostCardDataID;

	private int width;

	private int height;

	/**
	 * Shallow copy: the new image shares the same DataID objects with the original.
	 */
	public Image(Image image) {
		this.imageSource = image.imageSource;
		this.imageDataID = image.imageDataID;
		this.imagePostCardDataID = image.imagePostCardDataID;
		this.width = image.width;
		this.height = image.height;
	}

	public Image() {
		this.width = -1; // unknown
		this.height = -1; // unknown
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	/**
	 * Returns a new URL on each call. A source that fails to parse, including an unset one, yields
	 * null instead of an exception.
	 */
	public URL getImageSource() {
		try {
			URL url = new URL(imageSource);

			return url;
		} catch (MalformedURLException ex) {
			return null;
		}
	}

	/**
	 * Passing null clears the source.
	 */
	public void setImageSource(URL url) {
		if (url != null) {
			this.imageSource = url.toExternalForm();
		} else {
			this.imageSource = null;
		}
	}

	public DataID getImageDataID() {
		return imageDataID;
	}

	public void setImageDataID(DataID imageDataID) {
		this.imageDataID = imageDataID;
	}

	public DataID getImagePostCardDataID() {
		return imagePostCardDataID;
	}

	public void setImagePostCardDataID(DataID imagePostCardDataID) {
		this.imagePostCardDataID = imagePostCardDataID;
	}
}
