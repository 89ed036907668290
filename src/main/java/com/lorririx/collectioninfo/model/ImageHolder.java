/*
 * Matches one element of the picture list, an object with a single imageUrl key.
 */
package com.lorririx.collectioninfo.model;

/**
 * 活动的一张图片(服务器上的文件名)
 */
public class ImageHolder {
	private String imageUrl;

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
}
