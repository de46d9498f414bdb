package com.dranotec.gui.panel;

import com.dranotec.core.Asset;
import com.dranotec.core.BoltObject;

public final class ButtonSkin extends BoltObject {
	/**
	 * The border width of the button skin
	 */
	private float borderWidth;
	
	/**
	 * The background opacity of the button
	 */
	public float opacity;
	
	/** The default texture */
	public Asset normalTexture;
	/** Texture for the rollover state */
	public Asset hoverTexture;
	/** Texture for the mousedown state */
	public Asset pressedTexture; 
	/** Texture for disabled buttons */
	public Asset disabledTexture; 
	/** Texture for focused buttons */
	public Asset focusTexture;
	/** Texture for selected buttons */
	public Asset selectedTexture;
	/** Texture for checked buttons */
	public Asset checkedTexture;
	/** Texture of the button icon, if any */
	public Asset iconTexture;
	/** Overlay texture of the button, if any */
	public Asset overlayTexture;
	/**
	 * Starts false and every texture starts null, since the constructor sets none of them.
	 */
	public boolean enabled;
	
	/**
	 * Private, so only code inside this class can create a skin; the path goes straight to the
	 * BoltObject constructor.
	 */
	private ButtonSkin(String path) {
		super(path);
	}
	
	
}
