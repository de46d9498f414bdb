/*
 * Host services that each platform supplies: startup, URL opening, Base64 conversion, and item and
 * name lists.
 */
package com.dranotec.platform.util;

import java.util.ArrayList;

public abstract class Platform {

    public abstract void init();

    public abstract void openUrl(String url);

	public abstract String encodeBase64(byte[] bytes);
	public abstract byte[] decodeBase64(String str);

	public abstract ArrayList getItems();

	public abstract String[] getNames();

}
