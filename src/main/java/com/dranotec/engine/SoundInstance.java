/*
 * Wraps one libGDX Sound or Music asset item with its own volume, pitch, looping flag and playback
 * state, and keeps started instances in a static registry keyed by a unique name. create builds an
 * unregistered instance, play2 starts and registers it, and the pause, resume and stop routines
 * act on it, with stop removing it. Heard volume is instance volume times the category volume
 * times the master volume, and the static setters push new products to every registered instance.
 * init creates the shared registry and must run first; updateVolumes is meant to run each frame to
 * advance fades, push changed volumes and purge stopped or expired instances.
 */
package com.dranotec.engine;

import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public final class SoundInstance {
	/**
	 * When false, play2 tries the base name and the suffixes _1 to _8, then returns without
	 * playing or registering.
	 */
	public static boolean unlimitedRetries = false;
	// master volume coupling
	private static float masterVolume;
	private static float musicVolume;
	private static float sfxVolume;
	/**
	 * Raw map from registered name to instance, created by init, so its values are cast at each
	 * use.
	 */
	private static HashMap instances;
	
	// name management
	private String name;

	public float pitch = 1.0f;
	private boolean looping;
	
	/**
	 * The instance's own level in [0,1] before category and master scaling; its tween drives
	 * fades.
	 */
	private CValue volume = new CValue("volume", 1.0f, null);
	private float lastVolume;
	/**
	 * While set, updateVolumes pushes the effective volume to the backend each step, clearing it
	 * once no fade is running.
	 */
	private boolean volumeDirty = false;
	
	private SoundType type;
	private PlaybackState playback;
	private Asset asset;
	/**
	 * -1 means not started. For SFX it holds the id from Sound.play or loop; for Music it is set
	 * to 0 as a started marker.
	 */
	private long soundId = -1;
	private float startTime;
	/**
	 * Expected length, which updateVolumes uses to expire instances that do not loop.
	 */
	private float duration;
	
	private boolean initialized = false;

	/**
	 * Returns null after dispatching an error event if the asset is neither MUSIC nor SFX, or is
	 * stale; the result is only registered once play2 runs.
	 */
	public static SoundInstance create(String instanceName, Asset asset) {
		// error / null and other sanity checks
		if (asset.getType() != AssetType.MUSIC &&
				asset.getType() != AssetType.SFX) {
			Event.dispatch(new Event(null, EventType.ERROR, "bad_sound_asset_type",
					ErrorInfo.forTag("bad_sound_asset_type")));
			return null;
		}
		if (asset.isStale()) {
			Event.dispatch(new Event(null, EventType.ERROR, "bad_sound_asset", 
					ErrorInfo.forTag("bad_sound_asset")));
			return null;
		}
		
		SoundInstance s = new SoundInstance();
		s.name = instanceName;
		if (asset.getType() == AssetType.SFX) s.type = SoundType.SFX;
		else s.type = SoundType.MUSIC;
		
		s.asset = asset;
		// Item 1, when present, is the length as a Float; otherwise MUSIC defaults to 120 and SFX
		// to 5.0.
		if (asset.getItemCount() > 1) s.duration = (Float)asset.getItem(1);
		else if (s.type == SoundType.MUSIC) s.duration = 120;
		else s.duration = 5.0f;
		
		if (s.type == SoundType.MUSIC) s.looping = true;
		else s.looping = false;
		return s;
	}
	
	// Do not call the constructor, use factory methods!
	private SoundInstance() { }

	// accessors
	private String getName() { return name; }
	
	private Tween getInterpolator() { 
		if (volume.tween == null) volume.tween = new Tween();
		return volume.tween;
	}
	
	private float getVolume() { return volume.getValue(); }
	/**
	 * Example: volume 0.5, musicVolume 0.8 and masterVolume 1.0 give 0.4 for a MUSIC instance.
	 */
	private float getEffectiveVolume() {
		if (type == SoundType.MUSIC) {
			return volume.getValue() * musicVolume * masterVolume;
		}
		return volume.getValue() * sfxVolume * masterVolume;
	}
	
	private void setVolume2(float v) { 
		if (v < 0) v = 0;
		if (v > 1) v = 1;
		// An unchanged value returns early, so it does not set the dirty flag or cause a push.
		if (v == volume.getValue()) return;
		volumeDirty = true;
		volume.setValue(v);
	}
	
	public final void fadeTo(float v, float duration, Easing easing) {
		if (v < 0) v = 0;
		if (v > 1) v = 1;
		// Marked dirty unconditionally; the tween only advances when updateVolumes calls
		// volume.step.
		volumeDirty = true;
		volume.tweenTo(v, duration, easing);
	}

	// static functions
	
	public static void init() {
		masterVolume = 1.0f;
		musicVolume = 1.0f;
		sfxVolume = 1.0f;
		// Replaces the registry and the paused-looping list before applying saved settings.
		instances = new HashMap();
		loopingSfx = new ArrayList();
		loadSettings();
	}
	
	public static void loadSettings() {
		if (Core.settings != null) {
			// All three properties must be present numeric strings, or Float.parseFloat throws.
			masterVolume = Float.parseFloat((String)Core.settings.getProperty("master_volume"));
			sfxVolume = Float.parseFloat((String)Core.settings.getProperty("sfx_volume"));
			musicVolume = Float.parseFloat((String)Core.settings.getProperty("music_volume"));
			// Re-applying through the setters pushes the loaded levels to any instances already
			// registered.
			setMasterVolume(masterVolume);
			setSfxVolume(sfxVolume);
			setMusicVolume(musicVolume);
		} else {
			if (Log.logging || Core.platform == Platform.DESKTOP) {
				Log.log(LogLevel.MAJOR,
					"No settings file detected. Using default sound settings.");
			}
			masterVolume = 1.0f;
			musicVolume = 1.0f;
			sfxVolume = 1.0f;
		}
	}

	// set global master volume
	public static void setMasterVolume(float v) {
		masterVolume = v;
		float sfxV = masterVolume * sfxVolume;
		float musV = masterVolume * musicVolume;
		// SFX volume is set per sound id; a Music stream has one volume. Example: master 0.5, sfx
		// 0.8 and instance volume 1 give 0.4.
		for (SoundInstance s : (Collection<SoundInstance>) instances.values()) {
			if (s.type == SoundType.SFX) ((Sound)s.asset.getItem(0)).
													setVolume(s.soundId, s.volume.getValue() * sfxV);
			else ((Music)s.asset.getItem(0)).setVolume(s.volume.getValue() * musV);
		}
	}
	private static void setSfxVolume(float v) {
		sfxVolume = v;
		float sfxV = masterVolume * sfxVolume;
		for (SoundInstance s : (Collection<SoundInstance>) instances.values()) {
			if (s.type == SoundType.SFX) ((Sound)s.asset.getItem(0)).
													setVolume(s.soundId, s.volume.getValue() * sfxV);
		}
	}
	private static void setMusicVolume(float v) {
		musicVolume = v;
		float musV = masterVolume * musicVolume;
		for (SoundInstance s : (Collection<SoundInstance>) instances.values()) {
			if (s.type == SoundType.MUSIC)
				((Music)s.asset.getItem(0)).setVolume(s.volume.getValue() * musV);
		}
	}

	// by-name instance management
	public static SoundInstance get(String name) {
		// Returns null when nothing is registered under the name, which may carry a suffix added
		// by play2.
		return (SoundInstance) instances.get(name);
	}
	
	private static boolean isPlaying(String name) {
		SoundInstance s = (SoundInstance) instances.get(name);
		if (s == null) return false;
		if (s.playback == PlaybackState.PLAYING) return true;
		else return false;
	}

	private static void playByName(String name) {
		SoundInstance s = (SoundInstance) instances.get(name);
		if (s != null) play2(s);
	}

	public static void play2(SoundInstance s) {
		if (s == null) {
			Log.log("Warning: attempt to play null sound.");
			return;
		}
		// An instance can only be played once; any started id rejects a replay.
		if (s.soundId != -1) {
			System.err.println("Warning: can't play a sound that's already been used!");
			return;
		}
		
		// find a free name by appending a counter
		String name = s.name;
		int n = 1;
		while (true) {
			// Example: with "shot" and "shot_1" registered, the instance is stored as "shot_2".
			if (!instances.containsKey(name)) break;
			name = s.name + "_" + n;
			n += 1;
			if (!unlimitedRetries && n == 10) return;
		}
		
		// The instance keeps the registered key so that stop2 and the purge can remove the right
		// entry.
		s.name = name;
		s.startTime = Core.elapsedTime;
		s.playback = PlaybackState.PLAYING;
		// set volumes appropriately
		if (s.type == SoundType.SFX) {
			// some optimization
			if (masterVolume == 0 || sfxVolume == 0) return;
			if (s.looping == false) {
				s.soundId = ((Sound)s.asset.getItem(0)).play(
						s.volume.getValue() * masterVolume * sfxVolume,
						s.pitch, 0);
			} else {
				s.soundId = ((Sound)s.asset.getItem(0)).loop(
						s.volume.getValue() * masterVolume * sfxVolume,
						s.pitch, 0);
			}
		} else {
			s.soundId = 0;
			((Music)s.asset.getItem(0)).setVolume(
					s.volume.getValue() * masterVolume * musicVolume);
			((Music)s.asset.getItem(0)).setLooping(s.looping);
			((Music)s.asset.getItem(0)).play();
		}		

		// Registration happens only after the backend has started, under the unique name.
		instances.put(name, s);
	}

	private static void pauseByName(String name) {
		SoundInstance s = (SoundInstance) instances.get(name);
		if (s != null) pause2(s);
	}

	private static void pause2(SoundInstance s) {
		if (s == null) {
			Log.log("Warning: attempt to pause null sound.");
			return;
		}
		if (s.soundId == -1) {
			System.err.println("Warning: can't pause a sound that hasn't been started!");
			return;
		}
		
		s.playback = PlaybackState.PAUSED;
		
		// The no-argument Sound.pause and resume act on every playing instance of that Sound, not
		// just this id.
		if (s.type == SoundType.SFX) {
			((Sound)s.asset.getItem(0)).pause();
		} else {
			((Music)s.asset.getItem(0)).pause();
		}
	}

	private static void resumeByName(String name) {
		SoundInstance s = (SoundInstance) instances.get(name);
		if (s != null) resume2(s);
	}

	private static void resume2(SoundInstance s) {
		if (s == null) {
			Log.log("Warning: attempt to resume null sound.");
			return;
		}
		if (s.soundId == -1) {
			System.err.println("Warning: can't resume a sound that hasn't been started!");
			return;
		}
		
		s.playback = PlaybackState.PLAYING;
		
		if (s.type == SoundType.SFX) {
			((Sound)s.asset.getItem(0)).resume();
		} else {
			((Music)s.asset.getItem(0)).play();
		}
	}

	public static void stopByName(String name) {
		SoundInstance s = (SoundInstance) instances.get(name);
		if (s != null) stop2(s);
	}

	private static void stop2(SoundInstance s) {
		if (s == null) {
			Log.log("Warning: attempt to stop null sound.");
			return;
		}
		if (s.soundId == -1) {
			System.err.println("Warning: can't stop a sound that hasn't been started!");
			return;
		}
		
		s.playback = PlaybackState.STOPPED;
		
		if (s.type == SoundType.SFX) {
			((Sound)s.asset.getItem(0)).stop(s.soundId);
		} else {
			((Music)s.asset.getItem(0)).stop();
		}
		// Removing from the registry here is why callers that iterate the registry must iterate a
		// copy.
		instances.remove(s.name);
	}

	public static void stopAll() {
		// Copies the values because stop2 removes entries, which would break iteration over the
		// live map.
		ArrayList copy = new ArrayList(instances.values());
		Iterator it = copy.iterator();
		SoundInstance s;
		while (it.hasNext()) { s = (SoundInstance) it.next();
								stop2(s); }
	}
	
	/**
	 * Looping SFX paused by pauseLooping and waiting for resumeLooping.
	 */
	private static ArrayList loopingSfx;
	
	public static void pauseLooping() {
		for (SoundInstance s : (Collection<SoundInstance>) instances.values()) {
			// Only looping SFX that are currently PLAYING are paused and remembered.
			if (s.type == SoundType.SFX && s.looping == true &&
						s.playback == PlaybackState.PLAYING) {
				pause2(s);
				loopingSfx.add(s);
			}
		}
	}
	
	public static void resumeLooping() {
		Iterator it = loopingSfx.iterator();
		SoundInstance s;
		while (it.hasNext()) { s = (SoundInstance) it.next();
								resume2(s); }
		// Clearing means a second call does nothing until pauseLooping runs again.
		loopingSfx.clear();
	}
	
	public static void pauseAll() {
		for (SoundInstance s : (Collection<SoundInstance>) instances.values()) {
			if (s.playback == PlaybackState.PLAYING) pause2(s); }
	}
	
	public static void resumeAll() {
		// Resumes every registered instance whatever its state, including ones that were never
		// paused.
		for (SoundInstance s : (Collection<SoundInstance>) instances.values()) { resume2(s); }
	}

	public static void updateVolumes(float timeStep) {
		ArrayList purge = new ArrayList();
		for (SoundInstance s : (Collection<SoundInstance>) instances.values()) {
			// Captured before stepping, so the step that finishes a fade still pushes the final
			// level before the flag is cleared.
			boolean finished = true;
			if (s.volume.tween != null && !s.volume.tween.isFinished())
				finished = false;
			
			s.volume.step(timeStep);
			if (s.volumeDirty) {
				// Instances that have not started get no backend call, but keep the flag.
				if (s.soundId != -1) {
					if (s.type == SoundType.SFX) {
						((Sound)s.asset.getItem(0)).setVolume(s.soundId, s.getEffectiveVolume());
					} else {
						((Music)s.asset.getItem(0)).setVolume(s.getEffectiveVolume());
					}
				}
				if (finished) s.volumeDirty = false;
			}
			// A non-looping instance expires after startTime + duration * (1 + pitch). Example:
			// start 10, duration 5, pitch 1 expires after 20. Entries are collected first because
			// the live map is being iterated.
			if (s.playback == PlaybackState.STOPPED ||
				(Core.elapsedTime > s.startTime + s.duration + s.duration * s.pitch &&
				!s.looping)) {
				purge.add(s);
			}
		}
		
		Iterator it = purge.iterator();
		while (it.hasNext()) { SoundInstance s = (SoundInstance) it.next();
						   // Each purged instance is unregistered, marked STOPPED and stopped in
						   // the backend.
						   instances.remove(s.name); 
						   s.playback = PlaybackState.STOPPED;
						   if (s.type == SoundType.SFX) ((Sound)s.asset.getItem(0)).stop(s.soundId);
						   else ((Music)s.asset.getItem(0)).stop();
		}
	}
}
