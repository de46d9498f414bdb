package com.dranotec.core;

public enum AssetType {
   TEXTURE,
   SPRITE,
   FONT,
   SFX,
   MUSIC,
   DATA,
   OBJECT;
}
