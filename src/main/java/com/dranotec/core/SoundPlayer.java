package com.dranotec.core;

import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;

import com.dranotec.engine.Platform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A high-level interface for playing both sound effects and music. Each SoundPlayer keeps the
 * volume, state and playback handle of its Sound or Music, and played SoundPlayers are kept in
 * a table by name, so that they can be found, paused, resumed and stopped later on. You can
 * check whether or not a named sound is playing using {@link #isPlaying(String)}.
 */
public final class SoundPlayer
{
	/** The current master volume. */
	private static float masterVolume;
   /** The current music volume. */
	private static float musicVolume;
	/** The current sound effect volume. */
   private static float sfxVolume;
   
	// indicates whether the SoundPlayer class is initialized
	private static boolean initialized = false;
	
	// a table of all the sounds currently playing
	private static HashMap sounds;
	
	// a list of the sounds started since the last update
	// this list is used when checking whether a particular asset is playing
	private static ArrayList playingSounds;
	
	// a list of looping SFX paused by pauseLoopingSfx
	private static ArrayList loopingSfx;
	
	public static boolean unlimitedRetries = false;
	
	// basic properties
	private String name;
   /** The kind of the SoundPlayer (SFX or MUSIC). */
	private SoundKind kind;
	private SoundState state;
	private boolean looping;
	private TweenValue volume = new TweenValue("volume", 1.0f, null);
	private boolean volumeDirty = false;
	private Asset asset;
	/** The playback pitch passed to the sound when it is played. */
	public float pitch = 1.0f;
	
	// state information
	private long handle = -1;
	// the elapsed engine time at which playback started
	private float startTime;
	// the length of the sound in seconds
	private float duration;
	private boolean fading;
	private float fadeTime;
   
   /** Creates a SoundPlayer from a name and a music or sfx asset. */
   public static SoundPlayer create(String name, Asset asset)
   {
      if (asset.getType() != AssetType.MUSIC && asset.getType() != AssetType.SFX)
      {
         Event.dispatch(new Event(null, EventType.ERROR, "bad_sound_asset_type", ErrorInfo.forKey("bad_sound_asset_type")));
         return null;
      }
      if (asset.isNeedsReload())
      {
         Event.dispatch(new Event(null, EventType.ERROR, "bad_sound_asset", ErrorInfo.forKey("bad_sound_asset")));
         return null;
      }
      SoundPlayer soundPlayer = new SoundPlayer();
      soundPlayer.name = name;
      if (asset.getType() == AssetType.SFX)
      {
         soundPlayer.kind = SoundKind.SFX;
      }
      else
      {
         soundPlayer.kind = SoundKind.MUSIC;
      }
      soundPlayer.asset = asset;
      // get the duration of the sound asset in seconds from element 1 of asset
      if (asset.getItemCount() > 1)
      {
         soundPlayer.duration = (Float)asset.getItem(1);
      }
      else
      {
         // if duration not specified, and is music, set to default 2 minutes
         if (soundPlayer.kind == SoundKind.MUSIC)
         {
            soundPlayer.duration = 120.0f;
         }
         else
         {
            soundPlayer.duration = 5.0f;
         }
      }
      if (soundPlayer.kind == SoundKind.MUSIC)
      {
         soundPlayer.looping = true;
      }
      else
      {
         soundPlayer.looping = false;
      }
      return soundPlayer;
   }
   
   private SoundPlayer() {fading = false;}

   /** Returns the SoundPlayer's name. */
   public final String getName() {return name;}
   /** Returns the state of the SoundPlayer. */
   private SoundState getState() {return state;}
   /** Returns the tween of the SoundPlayer's volume, creating it if there is none. */
   private Tween getVolumeTween()
   {
      if (volume.tween == null)
      {
         volume.tween = new Tween();
      }
      return volume.tween;
   }

   /** Returns the SoundPlayer's volume, in the range [0.0...1.0]. */
   private float getVolume() {return volume.getValue();}
   /** Calculates and returns the SoundPlayer's actual volume. */
   private float computeVolume()
   {
      if (kind == SoundKind.MUSIC)
         return volume.getValue() * musicVolume * masterVolume;
      else
         return volume.getValue() * sfxVolume * masterVolume;
   }
   /** Sets the SoundPlayer's volume, in the range [0.0...1.0]. */
   public final void setVolume2(float volume2){
      if (volume2 < 0.0f) volume2 = 0.0f;
      if (volume2 > 1.0f) volume2 = 1.0f;
      if (volume2 == volume.getValue()) return;
      volumeDirty = true;
      volume.setValue(volume2);
   }

   /** Tweens the SoundPlayer's volume to targetValue over duration seconds, according to easingType. */
   public final void fadeTo(float targetValue, float duration, EasingType easingType)
   {
      if (targetValue < 0.0f) targetValue = 0.0f;
      if (targetValue > 1.0f) targetValue = 1.0f;
      volumeDirty = true;
      volume.tweenTo(targetValue, duration, easingType);
   }
   
   /** Initializes the SoundPlayer, reloading the music and sfx volumes from Engine.settings, and initializing the other static fields necessary for it to do its job. */
   public static void init()
   {
      masterVolume = 1.0f;
	   musicVolume = 1.0f;
      sfxVolume = 1.0f;
      sounds = new HashMap();
	    playingSounds = new ArrayList();
      loopingSfx = new ArrayList();
		reloadVolumes();
   }
   
   /** Reloads the SoundPlayer's master, music and sfx volume from Engine.settings. If Engine.settings is null, the default volumes are used. */
   public static void reloadVolumes()
   {
      if (Engine.settings != null)
      {
         masterVolume = java.lang.Float.parseFloat((String)Engine.settings.getAttribute("master_volume"));
			sfxVolume = java.lang.Float.parseFloat((String)Engine.settings.getAttribute("sfx_volume"));
	      musicVolume = java.lang.Float.parseFloat((String)Engine.settings.getAttribute("music_volume"));
			setMasterVolume(masterVolume);
	      setSfxVolume(sfxVolume);
	      setMusicVolume(musicVolume);
      }
      else
      {
         if (Log.echoEnabled || Engine.platform == Platform.DESKTOP)
         {
            Log.log(LogLevel.MAJOR, "No settings file detected. Using default sound settings.");
         }
			masterVolume = 1.0f;
			musicVolume = 1.0f;
			sfxVolume = 1.0f;
      }
   }
   
   /** Sets the master volume and updates the volume of all playing sounds. */
   public static void setMasterVolume(float inVolume)
   {
      masterVolume = inVolume;
		float volume2 = inVolume * sfxVolume;
      float masterVol = inVolume * musicVolume;
      for (Iterator iterator = sounds.values().iterator(); iterator.hasNext(); )
		{
			SoundPlayer sound = (SoundPlayer)iterator.next();
		   if (sound.kind == SoundKind.SFX)
			{
			   Sound sound2 = (Sound)sound.asset.getItem(0);
				sound2.setVolume(sound.handle, sound.volume.getValue() * volume2);
			}
			else
			{
			   Music music = (Music)sound.asset.getItem(0);
				music.setVolume(sound.volume.getValue() * masterVol);
			}
		}			
	}
   
   /** Sets the sfx volume and updates the volume of all playing sound effects. */
   public static void setSfxVolume(float inVolume)
   {
      sfxVolume = inVolume;
		float volume2 = masterVolume * inVolume;
      for (Iterator iterator = sounds.values().iterator(); iterator.hasNext(); )
		{
			SoundPlayer sound = (SoundPlayer)iterator.next();
		   if (sound.kind == SoundKind.SFX)
			{
			   Sound sound2 = (Sound)sound.asset.getItem(0);
				sound2.setVolume(sound.handle, sound.volume.getValue() * volume2);
			}
		}			
   }
   
   /** Sets the music volume and updates the volume of the music that's playing (if any). */
   public static void setMusicVolume(float inVolume)
   {
      musicVolume = inVolume;
		float volume2 = masterVolume * inVolume;
      for (Iterator iterator = sounds.values().iterator(); iterator.hasNext(); )
		{
			SoundPlayer sound = (SoundPlayer)iterator.next();
		   if (sound.kind == SoundKind.MUSIC)
			{
			   Music music = (Music)sound.asset.getItem(0);
				music.setVolume(sound.volume.getValue() * volume2);
			}
		}
   }
   
   /** If a SoundPlayer with the given name has been played, this method will return it. Otherwise, null is returned. Note that even a played SoundPlayer will not be returned if it has been stopped, or has run to completion. */
   public static SoundPlayer find(String name_)
   {
      return (SoundPlayer)sounds.get(name_);
   }
   
   /** If a sound has been played and assigned the given name, returns true if it is playing or false if it is paused. Returns false if no such sound is found. */
   public static boolean isPlaying(String name_)
   {
      SoundPlayer sound = (SoundPlayer)sounds.get((String)name_);
      if (sound == null) return false;
      if (sound.state == SoundState.PLAYING) return true;
      return false;
   }
   
   /** Finds a SoundPlayer by name and plays it. */
   private static void playByName(String name_)
   {
      SoundPlayer sound = (SoundPlayer)sounds.get((String)name_);
      if (sound != null)
         play2(sound);
   }
   
   /** Plays a SoundPlayer, registering it under its name, or under a numbered variant of it if the name is already taken. */
   public static void play2(SoundPlayer sound)
   {
      if (sound == null)
      {
			Log.log("Warning: attempt to play null sound.");
			return;
      }
      if (sound.handle != -1)
      {
         System.err.println("Warning: can't play a sound that's already been used!");
         return;
      }
      int digit = 1;
      String name_ = sound.name;
      boolean nameFree = false;
      do
      {
         if (!sounds.containsKey(name_))
         {
              sound.name = name_;
              nameFree = true;
              break;
         }
         name_ = new StringBuilder(String.valueOf(sound.name)).append("_").append(digit).toString();
         digit++;
       } while (unlimitedRetries || digit != 10);
      // no free name was found among the numbered variants
      if (!nameFree) return;
      sound.startTime = Engine.elapsedTime;
      sound.state = SoundState.PLAYING;
      if (sound.kind == SoundKind.SFX)
      {
			if (masterVolume == 0.0f) return;
			if (sfxVolume == 0.0f) return;
         if (sound.looping == false)
         {
				sound.handle = ((com.badlogic.gdx.audio.Sound)sound.asset.getItem(0)).play(sound.volume.getValue() * masterVolume * sfxVolume,
                                                                                       sound.pitch, 0.0f);
         }
         else
         {
				sound.handle = ((com.badlogic.gdx.audio.Sound)sound.asset.getItem(0)).loop(sound.volume.getValue() * masterVolume * sfxVolume,
                                                                                       sound.pitch, 0.0f);
         }
      }
      else
      {
         sound.handle = 0;
			((com.badlogic.gdx.audio.Music)sound.asset.getItem(0)).setVolume(sound.volume.getValue() * masterVolume * musicVolume);
			((com.badlogic.gdx.audio.Music)sound.asset.getItem(0)).setLooping(sound.looping);
			((com.badlogic.gdx.audio.Music)sound.asset.getItem(0)).play();
      }
      sounds.put(name_, sound);
      playingSounds.add(sound);
   }

   /** Finds a SoundPlayer by name and pauses it. */
   private static void pauseByName(String name_)
   {
      SoundPlayer sound = (SoundPlayer)sounds.get((String)name_);
      if (sound != null)
         pause2(sound);
   }
   
   /** Pauses a SoundPlayer. */
   private static void pause2(SoundPlayer sound)
   {
      if (sound == null)
      {
         Log.log("Warning: attempt to pause null sound.");
         return;
      }
      // a handle of -1 means the sound was never started
		if (sound.handle == -1)
		{
         System.err.println("Warning: can't pause a sound that hasn't been started!");
         return;
		}
      sound.state = SoundState.PAUSED;
      if (sound.kind == SoundKind.SFX)
      {
         ((com.badlogic.gdx.audio.Sound)sound.asset.getItem(0)).pause();
      }
      else
      {
         ((com.badlogic.gdx.audio.Music)sound.asset.getItem(0)).pause();
      }
   }

   /** Finds a SoundPlayer by name and resumes it. */
   private static void resumeByName(String name_)
   {
      SoundPlayer sound = (SoundPlayer)sounds.get((String)name_);
      if (sound != null)
         resume2(sound);
   }
   
   /** Resumes a SoundPlayer. */
   private static void resume2(SoundPlayer sound)
   {
      if (sound == null)
      {
			Log.log("Warning: attempt to resume null sound.");
			return;
      }
		// a handle of -1 means the sound was never started
		if (sound.handle == -1)
		{
         System.err.println("Warning: can't resume a sound that hasn't been started!");
         return;
		}
      sound.state = SoundState.PLAYING;
      if (sound.kind == SoundKind.SFX)
         ((com.badlogic.gdx.audio.Sound)sound.asset.getItem(0)).resume();
      else
         ((com.badlogic.gdx.audio.Music)sound.asset.getItem(0)).play();
   }
   
   /** Stops a SoundPlayer by name. After this method is called, it is no longer possible to get a reference to the SoundPlayer using {@link #find}. */
   public static void stopByName(String name_)
   {
      SoundPlayer sound = (SoundPlayer)sounds.get((String)name_);
      if (sound != null)
         stop2(sound);
   }
   
   /** Stops a SoundPlayer. After this method is called, it is no longer possible to get a reference to the SoundPlayer using {@link #find}. */
   private static void stop2(SoundPlayer sound)
   {
		if (sound == null)
		{
         Log.log("Warning: attempt to stop null sound.");
			return;
		}
		if (sound.handle == -1)
		{
         System.err.println("Warning: can't stop a sound that hasn't been started!");
			return;
		}
		sound.state = SoundState.STOPPED;
      if (sound.kind == SoundKind.SFX)
         ((com.badlogic.gdx.audio.Sound)sound.asset.getItem(0)).stop(sound.handle);
      else
         ((com.badlogic.gdx.audio.Music)sound.asset.getItem(0)).stop();
      sounds.remove(sound.name);
   }
  
   /** Stops all sounds. */
   public static void stopAll()
   {
      ArrayList tempSounds = new ArrayList(sounds.values());
      for (Iterator i = tempSounds.iterator(); i.hasNext(); )
      {
         SoundPlayer tempSound = (SoundPlayer)i.next();
         stop2(tempSound);
      }
   }
   
   /** Stops all playing looping sound effects. */
   private static void stopLoopingSfx()
   {
      ArrayList tempSounds = new ArrayList(sounds.values());
      for (Iterator i = tempSounds.iterator(); i.hasNext(); )
      {
         SoundPlayer tempSound = (SoundPlayer)i.next();
         if (tempSound.kind == SoundKind.SFX && tempSound.looping && tempSound.state == SoundState.PLAYING)
            stop2(tempSound);
      }
   }

   /** Pauses all playing looping sound effects. */
   public static void pauseLoopingSfx()
   {
      for (Iterator i = sounds.values().iterator(); i.hasNext(); )
		{
			SoundPlayer tempSound = (SoundPlayer)i.next();
         if (tempSound.kind == SoundKind.SFX && tempSound.looping && tempSound.state == SoundState.PLAYING)
         {
            pause2(tempSound);
            loopingSfx.add(tempSound);
         }
		} 
	}
   
   /** Resumes the looping sound effects paused by {@link #pauseLoopingSfx}. */
   public static void resumeLoopingSfx()
   {
      for (Iterator i = loopingSfx.iterator(); i.hasNext(); )
      {
         SoundPlayer tempSound = (SoundPlayer)i.next();
         resume2(tempSound);
      }
      loopingSfx.clear();
   }
   
   /** Pauses all sounds. */
   public static void pauseAll()
   {
      for (Iterator i = sounds.values().iterator(); i.hasNext(); )
		{
			SoundPlayer tempSound = (SoundPlayer)i.next();
         if (tempSound.state == SoundState.PLAYING)
            pause2(tempSound);
		}
   }
   
   /** Resumes all sounds. */
   public static void resumeAll()
   {
      for (Iterator i = sounds.values().iterator(); i.hasNext(); )
      {
			SoundPlayer tempSound = (SoundPlayer)i.next();
         resume2(tempSound);
      }
   }
	
	/** Returns true if a sound using the asset with the given name was started since the last update. */
	public static boolean isAssetPlaying(String name_)
	{
		for (Iterator i = playingSounds.iterator(); i.hasNext(); )
		{
			SoundPlayer temp = (SoundPlayer)i.next();
			if (temp.asset.getName().equals(name_))
			{
				return true;
			}
		}
		return false;
	}

   /** Updates the volume of all playing sounds and removes the ones that are stopped or have run to completion. */
   public static void update(float deltaTime)
   {
      playingSounds.clear();
      ArrayList temp = new ArrayList();
      for (Iterator i = sounds.values().iterator(); i.hasNext(); )
      {
         SoundPlayer sound = (SoundPlayer)i.next();
         boolean doneTweening = true;
         if (sound.volume.tween != null && !sound.volume.tween.isDone()) doneTweening = false;
         sound.volume.step(deltaTime);
         
         if (sound.volumeDirty)
         {
            if (sound.handle != -1)
            {
               if (sound.kind == SoundKind.SFX)
               {
                  Sound tempSound = (Sound)(sound.asset.getItem(0));
                  tempSound.setVolume(sound.handle, sound.computeVolume());
               }
               else
               {
                  Music tempSound = (Music)(sound.asset.getItem(0));
                  tempSound.setVolume(sound.computeVolume());
               }
            }
            if (doneTweening)
               sound.volumeDirty = false;
         }
			
			if (sound.pitch == 0.0f) sound.pitch = 0.5f;

		   if (sound.state == SoundState.STOPPED)
		   {
		      temp.add(sound);
		   }
		   else
		   {
         	if (Engine.elapsedTime > sound.startTime + sound.duration / sound.pitch)
			   {
            	if (sound.looping)
	            {
				   	continue;
					}
					else
					{
	               temp.add(sound);
					}
         	}
         }
      }
      for (Iterator i = temp.iterator(); i.hasNext(); )
      {
         SoundPlayer sound = (SoundPlayer)i.next();
         sounds.remove(sound.name);
         sound.state = SoundState.STOPPED;
         if (sound.kind == SoundKind.SFX)
         {
				((com.badlogic.gdx.audio.Sound)sound.asset.getItem(0)).stop(sound.handle);
         }
         else
         {
				((com.badlogic.gdx.audio.Music)sound.asset.getItem(0)).stop();
         }
      }
   }
}
