/*
 * Shows a frame-rate readout in an embedded text label, kept on its own very deep layer and pinned
 * to a corner of camera 9999. Each step pushes 1/frameDelta into a 60-slot ring buffer with a
 * running sum. Each draw averages that buffer, recolors the label and rewrites its text. When
 * Scene.enabled, the record methods fill 300-slot ring buffers for step, draw and physics times,
 * which the label also shows. Keyboard events toggle the readout, and while it is visible they
 * drive debug shortcuts.
 */
package com.dranotec.core;

import java.util.ArrayList;

public final class FpsCounter extends DrawableObject {
	
	/**
	 * Gates the resolution shortcuts in handleEvent.
	 */
	private static boolean debugKeys = true;
	
	private int frameSamples;
	private int historyLength;
	
	private TextLabel label;
	
	/**
	 * Ring buffer of per-frame fps values. frameTimeSum always equals the sum of its slots, so
	 * averaging costs no loop.
	 */
	private float[] frameTimes;
	private int frameIndex;
	private float frameTimeSum;
	
	private long[] stepTimes;
	private int stepIndex;
	private long stepSum;
	
	private long[] drawTimes;
	private int drawIndex;
	private long drawSum;
	
	private long[] physicsTimes;
	private int physicsIndex;
	private long physicsSum;
	private int physicsChecks;
	private int physicsResolutions;
	
	public FpsCounter(Asset font) {
		super( "fps_counter" );
		frameSamples = 60;
		historyLength = 300;
		
		label = new TextLabel( "text", font );
		label.setAlignment( HorizontalAlign.LEFT, VerticalAlign.TOP );
		embed( label );
		
		frameTimes = new float[ frameSamples ];
		frameIndex = 0;
		frameTimeSum = 0;
		
		// The timing buffers exist only if Scene.enabled is true at construction, so the record
		// methods need that too.
		if ( Scene.enabled ) {
			stepTimes = new long[ historyLength ];
			stepIndex = 0;
			stepSum = 0;
			
			drawTimes = new long[ historyLength ];
			drawIndex = 0;
			drawSum = 0;
			
			physicsTimes = new long[ historyLength ];
			physicsIndex = 0;
			physicsSum = 0;
			physicsChecks = 0;
			physicsResolutions = 0;
		}
		
		isEnabled = true;
		persistsBetweenScenes = true;
		
		// This depth is the key initialize and onLoad use in findLayer to reach this counter's
		// layer.
		location.set( 0, 0, 10000000000f );
	}
	
	@Override
	public final void initialize() {
		if ( initialized ) return;
		super.initialize();
		
		// Routes the layer to camera 9999 so the readout ignores the game camera.
		Engine.stage.findLayer( 10000000000f ).cameraId = 9999;
		Stage stage = Engine.getCamera( 9999 );
		// Half the camera size moves the origin to the view's edge, which matches the label's
		// LEFT/TOP alignment. step repeats this so a resize keeps it in place.
		location.set( -stage.getWidth() / 2f, -stage.getHeight() / 2f );
		
		Event.register( this, EventType.KEYBOARD );
	}
	
	@Override
	public final void onLoad() {
		super.onLoad();
		// Reapplied on each load because the counter persists between scenes.
		Engine.stage.findLayer( 10000000000f ).cameraId = 9999;
	}
	
	/**
	 * Subtracts the slot's old value before overwriting it, so stepSum stays the sum of the last
	 * 300 records.
	 */
	public final void recordStep( long time ) {
		stepSum -= stepTimes[ stepIndex ];
		stepSum += time;
		stepTimes[ stepIndex ] = time;
		if ( ++stepIndex == historyLength ) stepIndex = 0;
	}
	public final void recordDraw( long time ) {
		drawSum -= drawTimes[ drawIndex ];
		drawSum += time;
		drawTimes[ drawIndex ] = time;
		if ( ++drawIndex == historyLength ) drawIndex = 0;
	}
	public final void recordPhysics( long time, int checks, int resolutions ) {
		physicsSum -= physicsTimes[ physicsIndex ];
		physicsSum += time;
		physicsTimes[ physicsIndex ] = time;
		if ( ++physicsIndex == historyLength ) physicsIndex = 0;
		
		// Checks and resolutions hold only the latest values and are not averaged.
		physicsChecks = checks;
		physicsResolutions = resolutions;
	}
	
	private void updateLabel() {
		// Empty slots count as zero, so startup reads low: after 30 frames at 60 fps the sum is
		// 1800, and 1800/60 shows 30.
		int fps = Math.round( ((float)frameTimeSum) / ((float)frameSamples) );
		// Bands: 20 or less is red, 21–45 orange, 46–57 yellow, above 57 green.
		if ( fps <= 20 ) {
			label.color.setColor( 1f, 0f, 0f, 1f );
		}
		else if ( fps <= 45 ) {
			label.color.setColor( 1f, 0.5f, 0f, 1f );
		}
		else if ( fps <= 57 ) {
			label.color.setColor( 1f, 1f, 0f, 1f );
		}
		else {
			label.color.setColor( 0f, 1f, 0f, 1f );
		}
			
		if ( Scene.enabled ) {
			String text =
				"FPS: " + fps +
				"\nStep: " + (int)( Math.round( stepSum / historyLength ) / 1000 ) +
				"\nDraw: " + (int)( Math.round( drawSum / historyLength ) / 1000 ) +
				"\nSprites in batch: " + Engine.batch.maxSpritesInBatch +
				"\nRender calls: " + Engine.batch.totalRenderCalls +
				"\nTexture swaps: " + Engine.batch.textureSwaps;
			// The physics line appears only once any physics time has been recorded in the window.
			if ( physicsSum != 0 ) {
				text += "\nPhysics: " + (int)( Math.round( physicsSum / historyLength ) / 1000 ) +
						" (" + physicsChecks + " checks, " + physicsResolutions + " resolutions)";
			}
			label.setText( text );
		}
		else {
			label.setText( "FPS: " + fps );
		}
	};

	@Override
	public final void handleEvent( Event event ) {
		if ( event.type == EventType.KEYBOARD ) {
			
			if (  event.message.equals( "grave_up" ) ) {
				// The visibility toggle works even when hidden. Every other key below needs the
				// readout visible.
				invisible = !invisible;
				event.cancel();
			}
			
			if ( !invisible ) {
				if ( event.message.equals( "tab_down" ) ) {
					// Time runs at 3x while tab is held. step forces it back to 1 whenever hidden,
					// so hiding mid-hold does not leave the game fast.
					Engine.timeScale = 3f;
					event.cancel();
				}
				else if ( event.message.equals( "tab_up" ) ) {
					Engine.timeScale = 1f;
					event.cancel();
				}
				else if ( event.message.equals( "p_up" ) ) {
					Engine.stage.printDebugInfo();
					Log.log( "Printing all loaded assets." );
					for ( String name : (ArrayList<String>) Asset.listNames() ) {
						Log.log( "Asset: " + name );
					}
					CollisionRegistry.printDebugInfo();
					event.cancel();
				}
				else if ( event.message.equals( "u_up" ) ) {
					// The volume keys do not cancel, so other listeners also get these events.
					SoundPlayer.setMasterVolume( 0 );
				}
				else if ( event.message.equals( "i_up" ) ) {
					SoundPlayer.setMasterVolume( 1 );
					SoundPlayer.setMusicVolume( 1 );
					SoundPlayer.setSfxVolume( 1 );
				}
				
				if ( debugKeys ) {
					if ( event.message.equals( "num_1_up" ) ) {
						Display.setResolution( 960, 540, false );
						event.cancel();
					}
					else if ( event.message.equals( "num_2_up" ) ) {
						Display.setResolution( 1280, 720, false );
						event.cancel();
					}
					else if ( event.message.equals( "num_3_up" ) ) {
						Display.setResolution( 1920, 1080, false );
						event.cancel();
					}
					else if ( event.message.equals( "num_4_up" ) ) {
						Display.setResolution( Display.getDesktopWidth(), Display.getDesktopHeight(), true );
						event.cancel();
					}
				}
			}
			
		}
	}
	
	@Override
	public final void step( float delta ) {
		// Skips a zero delta, where 1/0 would put Infinity into the running sum.
		if ( Engine.frameDelta == 0 ) return;
		
		float fps = 1f / Engine.frameDelta;
		frameTimeSum -= frameTimes[ frameIndex ];
		frameTimeSum += fps;
		frameTimes[ frameIndex ] = fps;
		if ( ++frameIndex == frameSamples ) frameIndex = 0;
		
		if ( invisible ) {
			if ( Engine.timeScale != 1 ) Engine.timeScale = 1;
		}
		
		Stage stage = Engine.getCamera( 9999 );
		location.set( -stage.getWidth() / 2f, -stage.getHeight() / 2f );
	}
	
	@Override
	public final void draw( Stage view ) {
		// The label is refreshed first so super.draw renders current text.
		updateLabel();
		super.draw( view );
	}
	
}
