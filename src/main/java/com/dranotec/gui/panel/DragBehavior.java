package com.dranotec.gui.panel;

import com.dranotec.core.BoltObject;
import com.dranotec.core.CButton;
import com.dranotec.core.DrawableObject;

public final class DragBehavior extends BoltObject {
	public CButton button;
	
	public DragBehavior(DrawableObject target, Object arg1, Object arg2, Object arg3) {
		super("DragBehavior");
		button = CButton.instance();
		button.eventTarget = target;
	}
	
	@Override
	public final void initialize() {
		if (initialized)
			return;
		super.initialize();
		parent.addChild(button);
	}
	
	public final void show() {
		button.enable();
	}
	
	public final void hide() {
		button.disable();
	}
	
	public final boolean isShown() {
		return button.isEnabled();
	}
}
