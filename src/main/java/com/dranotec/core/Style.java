package com.dranotec.core;

public final class Style {
}
