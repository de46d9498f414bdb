/*
 * Desktop implementation of the platform services: URLs open in the system browser through
 * java.awt.Desktop, Base64 goes through Apache Commons Codec, init does nothing, and the item and
 * name lists are always empty.
 */
package com.dranotec.platform.util;

import com.dranotec.drawable.ErrorInfo;
import com.dranotec.drawable.Message;
import com.dranotec.drawable.Severity;

import java.awt.Desktop;
import java.net.URI;
import java.util.ArrayList;

import org.apache.commons.codec.binary.Base64;

public final class DesktopPlatform extends Platform {

    @Override
    public final void init() {}

    /**
     * Open a user-specified URL with Desktop.browse().
     * 
     * @param url user-specified URL
     */
    @Override
    public final void openUrl(String url) {
    	try {
			Desktop.getDesktop().browse(URI.create(url));
		} catch (Exception e) {
			// A malformed URL or a desktop without browse support lands here and becomes an ERROR
			// message instead of an exception.
			ErrorInfo info = ErrorInfo.create("generic_warning");
			info.addDetail(ErrorInfo.describe(e));
			Message.send(new Message(null, Severity.ERROR, "generic_warning", info));
		}
	}

	@Override
	public final String encodeBase64(byte[] bytes) {
		return Base64.encodeBase64String(bytes);
	}

	@Override
	public final byte[] decodeBase64(String str) {
		return Base64.decodeBase64(str);
	}

	@Override
	public final ArrayList getItems() {
		return new ArrayList();
	}

	@Override
	public final String[] getNames() {
		return new String[0];
	}

}
