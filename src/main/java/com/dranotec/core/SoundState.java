package com.dranotec.core;

/** The state of a SoundPlayer. */
public enum SoundState 
{
   /** The SoundPlayer is playing its sound. */
   PLAYING, 
   /** The SoundPlayer is paused. */
   PAUSED,
   /** The SoundPlayer is stopped. */
   STOPPED
}
