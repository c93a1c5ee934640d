/*
 * Wraps an Image as a knowledge-base value; copies share the same Image instance rather than
 * duplicating it.
 */
package com.sellenia.knowledgebase.value;

import com.sellenia.knowledgebase.Value;

public class ImageValue extends AbstractValue {

	private Image image;

	public ImageValue() {
	}

	public ImageValue(Image image) {
		this.image = image;
	}

	public Value createCopy() {
		return new ImageValue(this.image);
	}

	public Image getImage() {
		return image;
	}

	public String toString() {
		return "IMG " + image.getImageDataID();
	}

	/**
	 * Image does not override equals, so two values are equal only when they hold the same Image
	 * object. A non-ImageValue argument fails the cast and yields false.
	 */
	public boolean equals(Object o) {
		if (o == null)
			return false;

		try {
			ImageValue v = (ImageValue) o;

			return image.equals(v.image);
		} catch (ClassCastException e) {
			return false;
		}
	}
}
