package com.dranotec.gui.panel;

public enum ButtonType {
	OK
}
