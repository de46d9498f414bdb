/*
 * Plays a startup logo: after a short delay, seven letter sprites slide from an offset to the
 * origin one after another over a black backdrop, each fading from black to white and playing a
 * sound. step drives the start delay and the per-letter timer. handleEvent reacts to GAME events
 * from the embedded objects: when the last letter reports arrival, the letters are swapped for an
 * animated full logo, and when that animation stops it is swapped for a static one. Once the full
 * logo is up, step counts down an exit timer and dispatches "game_preload".
 */
package com.dranotec.engine;

// logo scene
public final class LogoScene extends DrawableObject
{
	// constants
	private static final boolean DEBUG = false;

	// member variables
	public static boolean shown = false;
	private DrawableObject background;
	private DrawableObject[] letters;
	/**
	 * Each entry becomes the pitch of the sound for the letter with the same index, so at 1.0
	 * every letter plays at unchanged pitch.
	 */
	private float[] letterVolumes = new float[] { 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f };
	private boolean fullLogoShowing = false;
	// logo timings
	private float exitTimer;
	private float startDelay;
	private boolean animStarted;
	private float animDuration = 0.75f;
	private Easing animEasing = Easing.ELASTICOUT;
	/**
	 * This depends on animDuration being initialized above it, which gives 0.75 / 4 = 0.1875 s
	 * between letter starts, so letter 6 begins 1.125 s after letter 0.
	 */
	private float letterTimer = animDuration / 4.0f;
	private float letterInterval = letterTimer;
	private int letterIndex = 0;
	private Asset letterSound;
	private Asset voopSound;

	// constructors
	public LogoScene(String name)
	{
		super(name);
		animStarted = false;
		startDelay = 0.25f;
		exitTimer = 1.4f;

		// background object
		background = DrawableObject.obtain("bg");
		background.graphics.linkObject(Asset.load("gfx/pixel"));
		background.scale.set(1920.0f, 1080.0f);
		background.color.setRgba(0.0f, 0.0f, 0.0f, 1.0f);
		background.location.set(0.0f, 0.0f, -300.0f);
		addEmbedded(background);

		// letter objects
		letters = new DrawableObject[7];
		for(int i = 0; i < 7; ++i)
		{
			DrawableObject letter;
			letter = DrawableObject.obtain("letter");
			// Every letter starts offset by (60, 120) and fully black, and step tweens it to the
			// origin and to white.
			letter.location.set(60.0f, 120.0f);
			letter.color.setRgba(0.0f, 0.0f, 0.0f, 1.0f);
			addEmbedded(letter);
			letters[i] = letter;
		}

		// load graphics
		letters[0].graphics.linkObject(Asset.load("gfx/utglogo/untied/U"));
		letters[1].graphics.linkObject(Asset.load("gfx/utglogo/untied/N"));
		letters[2].graphics.linkObject(Asset.load("gfx/utglogo/untied/T"));
		letters[3].graphics.linkObject(Asset.load("gfx/utglogo/untied/I"));
		letters[4].graphics.linkObject(Asset.load("gfx/utglogo/untied/E"));
		letters[5].graphics.linkObject(Asset.load("gfx/utglogo/untied/D"));
		letters[6].graphics.linkObject(Asset.load("gfx/utglogo/games_static"));
		letterSound = Asset.load("snd/sfx/untied_letter");
		voopSound = Asset.load("snd/sfx/voop");
	}

	// initialize
	@Override
	public final void initialize()
	{
		if(disposed)
			return;
		super.initialize();
		// shown is static, so it stays true for any later instance.
		shown = true;

		// for portrait mode
		if(DisplayManager.getOrientation() == Orientation.PORTRAIT)
		{
			// 0.5625 is 1080 / 1920; the backdrop height is divided by it, for example 1920 /
			// 0.5625 ≈ 3413.3.
			scale.set(0.5625f, 0.5625f);
			background.scale.set(1920.0f, 1920.0f / scale.getX());
		}

		// register game events
		Event.register(this, EventType.GAME);
	}
	// destroy
	@Override
	public final void dispose()
	{
		// unlink graphics
		Asset.unload("gfx/utglogo/untied/U");
		Asset.unload("gfx/utglogo/untied/N");
		Asset.unload("gfx/utglogo/untied/T");
		Asset.unload("gfx/utglogo/untied/I");
		Asset.unload("gfx/utglogo/untied/E");
		Asset.unload("gfx/utglogo/untied/D");
		Asset.unload("gfx/utglogo/games_static");
		Asset.unload("gfx/utglogo/full_static");
		super.dispose();
	}

	// step
	@Override
	public final void step(float delta)
	{
		super.step(delta);
		// startDelay keeps falling below zero; only the animStarted flag stops the first letter
		// from starting again.
		startDelay -= delta;

		// animate
		if(startDelay <= 0.0f)
		{
			// start first letter animation
			if(!animStarted)
			{
				animStarted = true;
				letters[0].location.tweenTo(0.0f, 0.0f, 0.0f, animDuration, animEasing);
				letters[0].color.tweenRgbaWithEase(1.0f, 1.0f, 1.0f, 1.0f, animDuration, Easing.EXPOOUT);
				// play letter sound
				SoundInstance sound = SoundInstance.create("untied_letter",
						letterSound);
				sound.pitch = letterVolumes[0];
				SoundInstance.play2(sound);
			}
		}

		// run intro animation timers
		if(animStarted)
		{
			// full logo mode
			if(fullLogoShowing)
			{
				exitTimer -= delta;
				// This is true only on the frame the timer crosses zero. With 0.05 left and a
				// delta of 0.1, it becomes -0.05 and -0.05 + 0.1 > 0; on later frames the sum
				// stays negative, so game_preload is sent once.
				if(exitTimer <= 0.0f && exitTimer + delta > 0.0f)
				{
					Event.dispatch(new Event(null, EventType.GAME,
							"game_preload"));
					return;
				}
			}

			// short logo mode
			else
			{
				letterTimer -= delta;
				if(letterTimer <= 0.0f)
				{
					// Adding the interval instead of resetting to it keeps the overshoot, so the
					// average spacing stays 0.1875 s. After the last letter, the timer keeps
					// running with no effect.
					letterTimer += letterInterval;
					++letterIndex;
					if(letterIndex < letters.length)
					{
						letters[letterIndex].location.tweenTo(0.0f, 0.0f, 0.0f,
								animDuration, animEasing);
						letters[letterIndex].color.tweenRgbaWithEase(1.0f,
								1.0f, 1.0f, 1.0f, animDuration, Easing.EXPOOUT);
						// play letter sound
						SoundInstance sound = SoundInstance.create(
								"untied_letter", letterSound);
						sound.pitch = letterVolumes[letterIndex];
						SoundInstance.play2(sound);
					}
				}
			}
		}
	}

	// handle event
	@Override
	public final void handleEvent(Event event)
	{
		// parent
		super.handleEvent(event);

		// game events
		if(event.type == EventType.GAME)
		{
			// last letter targetLocation reached
			if(event.message.equals("reached_target_location"))
			{
				// Only the last letter's arrival, compared by identity, triggers the switch;
				// arrivals from other sources are ignored here.
				if(event.source == letters[letters.length - 1])
				{
					// remove letters
					for(int i = 0; i < letters.length; ++i)
						removeEmbedded(letters[i]);

					// setup animated object
					DrawableObject fullAnim;
					fullAnim = DrawableObject.obtain("full_anim");
					fullAnim.graphics.linkObject(Asset.load("gfx/utglogo/full"));
					addEmbedded(fullAnim);

					// play startup sound effect
					SoundInstance.play2(SoundInstance.create("voop",
							voopSound));
					// From here on, step counts down exitTimer instead of starting letters.
					fullLogoShowing = true;
				}
			}

			// animation stopped
			else if(event.message.equals("animation_stop"))
			{
				// full animation finished
				if(event.source.name.equals("full_anim"))
				{
					removeEmbedded((DrawableObject)event.source);

					// setup static object
					DrawableObject fullStatic;
					fullStatic = DrawableObject.obtain("full_static");
					fullStatic.graphics.linkObject(Asset.load("gfx/utglogo/full_static"));
					addEmbedded(fullStatic);
				}
			}
		}
	}
}
