/*
 * Plays an animated logo intro: after a short delay seven letter drawables slide in one at a time
 * while fading from black to white, each with a sound, and once the last one arrives they are
 * replaced by a full-logo animation and then a static image. step counts down the delays and
 * launches the letters, while handleEvent reacts to GAME events about arrivals and stopped
 * animations. After the full logo appears, a game_preload GAME event is dispatched once following
 * gameDelay. initialize registers the scene for GAME events, which handleEvent depends on.
 */
package com.dranotec.core;

public final class UntiedLogoScene extends DrawableObject
{
	private static final boolean DEBUG = false;

	private static boolean debug;

	private DrawableObject background;
	private DrawableObject[] letters;
	/**
	 * Used as the sound pitch of the letter with the same index, so it needs at least
	 * letters.length entries.
	 */
	private float[] letterScales = new float[] {1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f};
	private boolean fullLogoShown = false;

	/**
	 * Countdown, in the units of lastStep, from showing the full logo to the preload request.
	 */
	private float gameDelay;

	private float firstLetterDelay;
	private boolean started;
	private float letterDuration = 0.75f;
	private EasingType letterEasing = EasingType.ELASTICOUT;
	/**
	 * A quarter of letterDuration, 0.1875 with 0.75, so a new letter starts every 0.1875 while
	 * each slide takes 0.75, and several overlap.
	 */
	private float letterTimer = letterDuration / 4.0f;
	private float letterInterval = letterTimer;
	/**
	 * Index of the letter started most recently; it keeps counting past letters.length, which just
	 * starts nothing more.
	 */
	private int letterIndex = 0;

	private Asset letterSound;
	private Asset voopSound;

	private UntiedLogoScene(String name)
	{
		super(name);

		started = false;
		firstLetterDelay = 0.25f;

		gameDelay = 1.4f;

		background = DrawableObject.createDrawable("bg");
		background.graphics.addSprite(Asset.load("gfx/pixel"));
		// A single pixel sprite stretched to 1920 by 1080, black, at z -300.
		background.scale.setScale(1920.0f, 1080.0f);
		background.color.setColor(0.0f, 0.0f, 0.0f, 1.0f);
		background.location.setPosition(0.0f, 0.0f, -300.0f);
		this.embed(background);

		letters = new DrawableObject[7];
		for (int i = 0; i < 7; i += 1)
		{
			DrawableObject letter = DrawableObject.createDrawable("letter");
			// Each letter starts offset at (60, 120) and black; step later moves it to the origin
			// and tweens its color to white.
			letter.location.setXY(60.0f, 120.0f);
			letter.color.setColor(0.0f, 0.0f, 0.0f, 1.0f);
			this.embed(letter);
			letters[i] = letter;
		}

		// Array order fixes the reveal order, and index 6, games_static, is the letter whose
		// arrival triggers the full logo.
		letters[0].graphics.addSprite(Asset.load("gfx/utglogo/untied/U"));
		letters[1].graphics.addSprite(Asset.load("gfx/utglogo/untied/N"));
		letters[2].graphics.addSprite(Asset.load("gfx/utglogo/untied/T"));
		letters[3].graphics.addSprite(Asset.load("gfx/utglogo/untied/I"));
		letters[4].graphics.addSprite(Asset.load("gfx/utglogo/untied/E"));
		letters[5].graphics.addSprite(Asset.load("gfx/utglogo/untied/D"));
		letters[6].graphics.addSprite(Asset.load("gfx/utglogo/games_static"));
		
		letterSound = Asset.load("snd/sfx/untied_letter");
		voopSound = Asset.load("snd/sfx/voop");
	}

	@Override
	public final void initialize()
	{
		if (initialized)
		{
			return;
		}

		super.initialize();
		if (Display.getOrientation() == Orientation.PORTRAIT)
		{
			// The background height is divided by the scene scale, 1920 / 0.5625 ≈ 3413.3, so once
			// scaled it still spans 1920.
			scale.setScale(0.5625f, 0.5625f);
			background.scale.setScale(1920.0f, 1920.0f / scale.getScaleY());
		}
		
		Event.register(this, EventType.GAME);
	}

	@Override
	public final void dispose()
	{
		// Releases the letter, games_static and full_static graphics by the same paths used to
		// load them.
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

	@Override
	public final void step(float lastStep)
	{
		super.step(lastStep);

		firstLetterDelay -= lastStep;
		// started makes the first letter launch exactly once; firstLetterDelay keeps falling
		// afterwards but no longer matters.
		if (firstLetterDelay <= 0.0f && !started)
		{
			started = true;
			letters[0].location.moveTo(0.0f, 0.0f, 0.0f, letterDuration, letterEasing);
			letters[0].color.tweenTo(1.0f, 1.0f, 1.0f, 1.0f, letterDuration, EasingType.EXPOOUT);
			SoundPlayer sfx = SoundPlayer.create("untied_letter", letterSound);
			sfx.pitch = letterScales[0];
			SoundPlayer.play2(sfx);
		}
		// Also runs on the step that set started, so letterTimer begins counting from the first
		// letter's launch.
		if (started)
		{
			if (fullLogoShown)
			{
				// once the full logo is shown, wait a bit,
				// then request the game preload
				gameDelay -= lastStep;
				// True only on the step where gameDelay crosses zero: 0.05 minus a step of 0.1
				// gives -0.05, and -0.05 + 0.1 > 0; on later steps the sum stays at or below zero,
				// so game_preload is sent once.
				if (gameDelay <= 0.0f && gameDelay + lastStep > 0.0f)
				{
					Event.dispatch(new Event(null,
						EventType.GAME,
						"game_preload"));
				}
			}
			else
			{
				letterTimer -= lastStep;
				if (letterTimer <= 0.0f)
				{
					// Adding the interval instead of resetting keeps any overshoot, so letter
					// spacing does not drift with uneven steps.
					letterTimer += letterInterval;
					letterIndex += 1;
					if (letterIndex < letters.length)
					{
						letters[letterIndex].location.moveTo(0.0f, 0.0f, 0.0f, letterDuration, letterEasing);
						letters[letterIndex].color.tweenTo(1.0f, 1.0f, 1.0f, 1.0f, letterDuration, EasingType.EXPOOUT);
						SoundPlayer sfx = SoundPlayer.create("untied_letter", letterSound);
						sfx.pitch = letterScales[letterIndex];
						SoundPlayer.play2(sfx);
					}
				}
			}
		}
	}

	@Override
	public final void handleEvent(Event evt)
	{
		super.handleEvent(evt);

		if (evt.type == EventType.GAME)
		{
			if (evt.message.equals("reached_target_location"))
			{
				// Only the arrival of the last-started letter swaps in the full animation;
				// arrivals of earlier letters are ignored.
				if (evt.source == letters[letters.length-1])
				{
					for (int i = 0; i < letters.length; i += 1)
					{
						this.removeEmbedded(letters[i]);
					}

					DrawableObject anim = DrawableObject.createDrawable("full_anim");
					anim.graphics.addSprite(Asset.load("gfx/utglogo/full"));
					this.embed(anim);

					SoundPlayer jingle = SoundPlayer.create("voop", voopSound);
					SoundPlayer.play2(jingle);

					fullLogoShown = true;
				}
			}
			else if (evt.message.equals("animation_stop"))
			{
				// Matched by name, so the stopped drawable named full_anim is replaced with the
				// static full logo.
				if (evt.source.name.equals("full_anim"))
				{
					this.removeEmbedded((DrawableObject)evt.source);

					DrawableObject staticImg = DrawableObject.createDrawable("full_static");
					staticImg.graphics.addSprite(Asset.load("gfx/utglogo/full_static"));
					this.embed(staticImg);
				}
			}
		}
	}
}
