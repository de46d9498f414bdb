package com.dranotec.core;

/** The kind of sound being used by a SoundPlayer: either a sound effect (SFX) or a longer MUSIC file. */
public enum SoundKind
{
   /** A MUSIC sound file. */
   MUSIC, 
   /** A sound effect file. */
   SFX
}
