package com.tellenia.android.sdk.adwhere;

//Un anuncio de una zona: su texto y la URL de su imagen
public class AdwhereAd {
	public String body;
	public String image;

	public AdwhereAd(String body, String image) {
		this.body = body;
		this.image = image;
	}
}
