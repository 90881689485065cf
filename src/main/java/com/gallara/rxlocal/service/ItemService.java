/*
 * Builds, without making any request, the URL of a product image: ITEM_IMAGE plus the token's
 * person ID and encrypted token, the ndc, and pixel sizes.
 */
package com.gallara.rxlocal.service;

import android.content.Context;
import android.net.Uri;
import android.util.DisplayMetrics;

import com.gallara.rxlocal.security.SecurityToken;

public class ItemService {
	
	// Default image size, scaled by the screen density when the URL is built
	private static int HEIGHT=216;
	private static int WIDTH=288;
	
	
	public static String getItemUrl(SecurityToken securityToken, String ndc, Context context) {
		return getItemUrl(securityToken, ndc, context, HEIGHT, WIDTH);
	}
		
	public static String getItemUrl(SecurityToken securityToken, String ndc, Context context, int height, int width) {
		
		DisplayMetrics met = context.getResources().getDisplayMetrics();
	 	
	 	Uri.Builder b = Uri.parse(RxLocalService.ITEM_IMAGE).buildUpon();
		b.appendQueryParameter("personID", securityToken.getPersonId());
		b.appendQueryParameter("securityToken", securityToken.getEncryptedToken());
		b.appendQueryParameter("ndc", ndc);
		
		// Sizes are scaled by screen density and truncated to int; the defaults 216 by 288 become
		// 324 by 432 at density 1.5 and 432 by 576 at 2.0.
		b.appendQueryParameter("height", Integer.toString((int)(height * 	met.density)));
		b.appendQueryParameter("width",  Integer.toString((int)(width * 	met.density)));
		
		return b.build().toString();
	}
	

}
