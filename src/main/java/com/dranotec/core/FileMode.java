package com.dranotec.core;

public enum FileMode {
   RELATIVE,
   ABSOLUTE,
   INTERNAL;
}
