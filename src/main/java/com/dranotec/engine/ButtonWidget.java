/*
 * Turns the parent DrawableObject into an interactive button by tracking hover, press, hold and
 * drag state from MOUSE events and reporting it back as GUI events. Mouse moves and synthetic
 * "cbutton_refresh" events test the pointer against a hidden bounding-box child and decide hover
 * and shared focus through EventFocus. Down, up and hold messages then turn that hover state into
 * mousedown, mouseup, press and mousehold events, and step() drives the hold timer. Each fire
 * method sends its event to the parent and also dispatches it globally when throwGlobalEvents is
 * set. Instances come from a lazily created ObjectPool, and configuration, but not live
 * interaction state, round-trips through the tag serializer.
 */
package com.dranotec.engine;

public class ButtonWidget extends BoltObject {
	
	private static final boolean debugMode = false;
	
	/**
	 * Created by the first isDisposed() call and shared by every ButtonWidget afterwards.
	 */
	private static ObjectPool instance = null;
	
	/**
	 * Despite its name, this acquires a button from the pool. The first call builds the pool
	 * around a prototype instance and registers it with ManagedTexture.
	 */
	public static ButtonWidget isDisposed() {
		if (instance == null) {
			instance = new ObjectPool(new ButtonWidget());
			ManagedTexture.register(ButtonWidget.class, instance);
		}

		return (ButtonWidget)instance.acquire();
	}
	
	@Override
	public final void recycle() {
		// Drops the reference to the parent's bounding-box child so a pooled instance does not
		// keep pointing at its previous owner's shape.
		boundingBox = null;
		super.recycle();
	}
	
	/**
	 * Holds "left", "right" or "middle" once a mouse message has named a button, and is "" until
	 * then. The fire methods use it to pick their event-id suffix.
	 */
	private String mouseButton;
	private int sortIndex;
	
	private boolean enabled = true;
	private boolean hovered, wasHovered;
	private boolean pressed, wasPressed;
	private boolean holding;
	private float holdTimer;
	/**
	 * Number of tick units a hold must last before each mousehold event; step() compares holdTimer
	 * against it.
	 */
	private float holdIntervalMax;
	private boolean dragging;
	private boolean draggable;
	private boolean dragMouseAttach;
	private boolean defaultDragAction;
	/**
	 * Fraction of the remaining pointer offset covered per drag step when the drawable is more
	 * than 10 units from the pointer.
	 */
	private float dragFloat;
	private boolean mouseDown = false;
	/**
	 * When set, the button keeps hit testing and focus handling while its drawable is invisible.
	 */
	private boolean captureFocusWhenInvisible = false;
	/**
	 * Makes every fire method also pass its event to Event.dispatch. Refresh calls force it on
	 * temporarily so their rollovers are seen globally.
	 */
	public boolean throwGlobalEvents = false;
	
	private BoundingBox boundingBox;
	
	protected ButtonWidget() {
		super("CButton");

		mouseDown = false;
		holding = false;
		wasPressed = false;
		pressed = false;
		wasHovered = false;
		hovered = false;
		holdIntervalMax = 1f;
		holdTimer = 0f;
		dragging = false;
		draggable = false;
		dragMouseAttach = true;
		defaultDragAction = true;
		dragFloat = 1f;
		sortIndex = -1;
		captureFocusWhenInvisible = false;
		throwGlobalEvents = false;
		mouseButton = "";
	}
	
	@Override
	public final void initialize() {
		// Guards against registering for events twice and creating a second bounding box.
		if (initialized) {
			return;
		}

		super.initialize();
		Event.register(this, EventType.GUI);
		Event.register(this, EventType.MOUSE);
		
		// The parent must be a DrawableObject; this cast fails for any other parent.
		DrawableObject drawable = (DrawableObject)parent;
		
		// Reuses an existing "button_bounding_box" child, for example one left by a previous
		// button on the same drawable, instead of adding a duplicate.
		if (!drawable.hasChild("button_bounding_box")) {
			BoundingBox boundingBox = new BoundingBox("button_bounding_box");
			boundingBox.shape = Shape.create(ShapeType.BOX, 0.5f);
			boundingBox.shape.stepEnabled = false;
			boundingBox.lockToDimensions = true;
			drawable.addChild(boundingBox);
			this.boundingBox = boundingBox;
			boundingBox.shape.isInvisible = true;
		}
		else {
			this.boundingBox = (BoundingBox)drawable.getChild("button_bounding_box");
		}
		
		// Outside Android, sends a synthetic refresh with the current pointer so a button created
		// under the pointer is hovered at once, without waiting for the next mouse move.
		if (Core.platform != Platform.ANDROID &&
			isActive() &&
			enabled
			&& (drawable.isVisible() || captureFocusWhenInvisible)) {

			boolean throwEventsBuffer = throwGlobalEvents;
			throwGlobalEvents = true;

			handleEvent(new Event(null, EventType.MOUSE, "cbutton_refresh", EventFocus.getCurrentPointer()));

			throwGlobalEvents = throwEventsBuffer;
		}
	}
	
	/**
	 * Re-enabling runs the same pointer refresh as initialize, but only when nothing holds focus
	 * or this button's parent outranks the focused object.
	 */
	public final void enable() {
		if (!enabled) {
			enabled = true;		

			if (initialized
				 && isActive()
				 && (((DrawableObject)parent).isVisible() || captureFocusWhenInvisible)
				&& (EventFocus.focused == null
					|| (EventFocus.focused != null && parent.comparePriority(EventFocus.focused) > 0))) {

				boolean throwEventsBuffer = throwGlobalEvents;
				throwGlobalEvents = true;

				handleEvent(new Event(null, EventType.MOUSE, "cbutton_refresh", EventFocus.getCurrentPointer()));

				throwGlobalEvents = throwEventsBuffer;
			}
		}
	}
	
	public final void disable() {
		if (enabled) {
			// Clears all interaction flags and fires rollout while enabled is still true, because
			// every fire method returns early once the button is disabled.
			if (hovered) {
				wasHovered = false;
				hovered = false;
				wasPressed = false;
				pressed = false;
				holding = false;
				dragging = false;
				fireRollOut();
			}
			enabled = false;
		}
	}
	
	/**
	 * @category is_enabled()
	 */
	public final boolean isEnabled() {
		return enabled;
	}
	
	/**
	 * @category rollover
	 */
	private boolean isHovered() {
		return hovered;
	}
	
	/**
	 * @category mousehold
	 */
	private boolean isHolding() {
		return holding;
	}
	
	/**
	 * @category drag
	 */
	private boolean isDragging() {
		return dragging;
	}
	
	/**
	 * @category rollover
	 */
	private void fireRollOver() {
		if (!enabled) {
			return;
		}

		// Makes the previously focused object handle a lose_focus event with dispatch suppressed
		// and propagation forced on. Its own two flags are then restored, so only this one event
		// is affected.
		if (EventFocus.focused != null) {
			DrawableObject other = EventFocus.focused;

			boolean previousSuppressDispatch = other.suppressDispatch;
			boolean previousPropagateMessages = other.propagateMessages;

			other.suppressDispatch = true;
			other.propagateMessages = true;
			other.handleEvent(new Event(this, EventType.GUI, "lose_focus"));
			other.suppressDispatch = previousSuppressDispatch;
			other.propagateMessages = previousPropagateMessages;
		}
		
		// The parent takes focus; other buttons compare priority against it in their move
		// handling.
		EventFocus.focused = (DrawableObject)parent;
		
		Event event = new Event(parent, EventType.GUI, "rollover");
		parent.handleEvent(event);
		if (throwGlobalEvents) {
			Event.dispatch(event);
		}
	}
	
	/**
	 * @category rollout
	 */
	private void fireRollOut() {
		if (!enabled) {
			return;
		}

		// Clears focus only if this parent still owns it, so a rollout never takes focus away from
		// a button that has since been rolled over.
		if (EventFocus.focused == parent) {
			EventFocus.focused = null;
		}
		
		Event event = new Event(parent, EventType.GUI, "rollout");
		parent.handleEvent(event);
		if (throwGlobalEvents) {
			Event.dispatch(event);
		}
	}
	
	/**
	 * @category mousedown
	 */
	private void fireMouseDown() {
		if (!enabled) {
			return;
		}

		// Suffix choice: "right" gives "mousedown_right", "middle" gives "mousedown_middle", and
		// "left" or "" gives plain "mousedown". The same pattern is used in the hold, up, press
		// and drag methods.
		String eventId = "mousedown";
		if (!mouseButton.equals("left") &&
			mouseButton.equals("right")) {
			eventId += "_right";
		}
		else if (!mouseButton.equals("left") &&
			mouseButton.equals("middle")) {
			eventId += "_middle";
		}
		
		Event event = new Event(parent, EventType.GUI, eventId);
		parent.handleEvent(event);
		if (throwGlobalEvents) {
			Event.dispatch(event);
		}
	}
	
	/**
	 * @category mousehold
	 */
	private void fireMouseHold() {
		if (!enabled) {
			return;
		}

		String eventId = "mousehold";
		if (!mouseButton.equals("left") &&
			mouseButton.equals("right")) {
			eventId += "_right";
		}
		else if (!mouseButton.equals("left") &&
			mouseButton.equals("middle")) {
			eventId += "_middle";
		}
		
		Event event = new Event(parent, EventType.GUI, eventId);
		parent.handleEvent(event);
		if (throwGlobalEvents) {
			Event.dispatch(event);
		}
	}
	
	/**
	 * @category mouseup
	 */
	private void fireMouseUp() {
		if (!enabled) {
			return;
		}

		// Ending a drag here means handleEvent's next mouse message no longer reports dragging.
		dragging = false;
	
		String eventId = "mouseup";
		if (!mouseButton.equals("left") &&
			mouseButton.equals("right")) {
			eventId += "_right";
		}
		else if (!mouseButton.equals("left") &&
			mouseButton.equals("middle")) {
			eventId += "_middle";
		}
		
		Event event = new Event(parent, EventType.GUI, eventId);
		parent.handleEvent(event);
		if (throwGlobalEvents) {
			Event.dispatch(event);
		}
	}
	
	/**
	 * @category press
	 */
	private void firePress() {
		if (!enabled) {
			return;
		}

		String eventId = "press";
		if (!mouseButton.equals("left") &&
			mouseButton.equals("right")) {
			eventId += "_right";
		}
		else if (!mouseButton.equals("left") &&
			mouseButton.equals("middle")) {
			eventId += "_middle";
		}
		
		Event event = new Event(parent, EventType.GUI, eventId);
		parent.handleEvent(event);
		if (throwGlobalEvents) {
			Event.dispatch(event);
		}
	}
	
	/**
	 * @category drag
	 */
	private void fireDrag() {
		if (!enabled) {
			return;
		}

		dragging = true;

		DrawableObject drawable = (DrawableObject)parent;

		LocationPair cMouse = EventFocus.getCurrentPointer();
		LocationPair lMouse = EventFocus.getPreviousPointer();

		Location mouse = cMouse.start;

		// The movement starts from the previous pointer's start point and is divided by the
		// grandparent's scale. For example, 20 with a grandparent x-scale of 2 moves the drawable
		// by 10 in its parent's space.
		float mouseMoveX = lMouse.start.getX();
		float mouseMoveY = lMouse.start.getY();

		if (drawable.parent != null &&
			drawable.parent instanceof DrawableObject) {

			DrawableObject parOb = (DrawableObject)drawable.parent;
			float[] scaleForward = parOb.scale.getValues();
			mouseMoveX /= scaleForward[0];
			mouseMoveY /= scaleForward[1];
		}

		// The built-in move applies only to left-button drags; other buttons still get a drag
		// event and can move the object themselves.
		if (defaultDragAction &&
			mouseButton.equals("left")) {
		
			drawable.location.moveBy(mouseMoveX, mouseMoveY, 0f);

			if (dragMouseAttach) {
				drawable.location.update(1f);

				float[] drawPos = drawable.location.getScreenPos();

				// Within 10 units of the pointer the drawable snaps exactly onto it. Otherwise it
				// closes only dragFloat of the gap, so an offset of 40 with dragFloat 0.5 moves it
				// by 20 this step.
				if (ResourceCache.distance(drawPos[0], drawPos[1], mouse.getX(), mouse.getY()) < 10f) {
					drawable.location.moveBy(mouse.getX() - drawPos[0], mouse.getY() - drawPos[1], 0f);
				}
				else {
					drawable.location.moveBy((mouse.getX() - drawPos[0]) * dragFloat, (mouse.getY() - drawPos[1]) * dragFloat, 0f);
				}
			}
		}

		String eventId = "drag";
		if (!mouseButton.equals("left") &&
			mouseButton.equals("right")) {
			eventId += "_right";
		}
		else if (!mouseButton.equals("left") &&
			mouseButton.equals("middle")) {
			eventId += "_middle";
		}
		
		// The event carries the scaled movement as a Vector32, so handlers see the same amounts
		// used for the built-in move.
		Event event = new Event(drawable,
			EventType.GUI,
			eventId,
			new Vector32(mouseMoveX, mouseMoveY));
		drawable.handleEvent(event);
		if (throwGlobalEvents) {
			Event.dispatch(event);
		}
	}
	
	@Override
	public final void handleEvent(Event event) {
		DrawableObject drawable = (DrawableObject)parent;
		
		if (event.type == EventType.GUI) {
			// Only one button stays hovered at a time: a rollover from any other source makes this
			// one roll out.
			if (hovered) {
				if (event.source != drawable &&
					event.message.equals("rollover")) {
					hovered = false;
					pressed = false;
					fireRollOut();
					event.setHandled();
				}
			}
			
			if (event.message.equals("lose_focus")) {
				hovered = false;
				pressed = false;
				fireRollOut();
				event.stopPropagation();
			}
		}
		else if (event.type == EventType.MOUSE) {
			// MOUSE events must carry a LocationPair. With a non-zero root render order, the
			// pointer is recomputed from its end point through that layer's camera.
			LocationPair lookup = (LocationPair)event.data;
			Location mouse = lookup.start;
			
			DrawableObject root = (DrawableObject)getRoot();

			if (root.renderOrder != 0) {
				mouse = EventFocus.toLocation(lookup.end.getX(), lookup.end.getY(), Core.getCamera(root.renderOrder));
			}
			
			if (!drawable.isVisible()) {
				hovered = false;
			}
			else {
				wasHovered = hovered;
				wasPressed = pressed;

				// The button is read from message substrings. A message with none of "_l_", "_r_"
				// or "_m_" keeps the previous button.
				if (event.message.indexOf("_l_") != -1) {
					mouseButton = "left";
				}
				else if (event.message.indexOf("_r_") != -1) {
					mouseButton = "right";
				}
				else if (event.message.indexOf("_m_") != -1) {
					mouseButton = "middle";
				}

				boolean hitTestVal = false;

				// Only Android hit tests on down and up, because touch has no prior hover.
				// Elsewhere, hover set by move and refresh events decides these branches.
				if (Core.platform == Platform.ANDROID) {
					hitTestVal = boundingBox.shape.containsPoint(mouse.getX(), mouse.getY()) &&
						(drawable.isVisible() || captureFocusWhenInvisible);
				}

				if (debugMode && drawable.name.equals("star")) {
					hitTestVal = true;
				}

				if (event.message.indexOf("_down") != -1) {
					if (hovered || hitTestVal) {
						if (enabled) {
							pressed = true;
						}

						holdTimer = 0f;
						// mouseDown is set even when disabled, but fireMouseDown then returns
						// early and propagation continues to objects below.
						mouseDown = true;
						fireMouseDown();
						
						if (enabled) {
							event.stopPropagation();
						}
					}
				}
				else if (event.message.indexOf("_up") != -1) {
					if (enabled) {
						pressed = false;
					}
					holding = false;
					holdTimer = 0f;

					// Releases the focus lock taken when a drag started, then reports the release
					// to the parent.
					if (wasPressed) {
						EventFocus.locked = false;
						fireMouseUp();
						
						if (enabled) {
							event.stopPropagation();
						}
					}
					
					// A press needs both a down seen by this button and the pointer still over it
					// on release; releasing elsewhere yields mouseup only.
					if (mouseDown &&
						(hovered || hitTestVal)) {

						firePress();
						mouseDown = false;
						
						if (enabled) {
							event.stopPropagation();
						}
					}
				}
				else if (event.message.indexOf("_hold") != -1) {
					// Holding starts only if the pointer was over the button before and after this
					// message and the button was already pressed. step() then counts holdTimer
					// while holding stays set.
					if (hovered &&
						wasHovered &&
						wasPressed) {

						holding = true;
						
						if (enabled) {
							event.stopPropagation();
						}
					}
					else {
						holding = false;
					}
				}
				else if (event.message.equals("mouse_move") ||
					event.message.equals("mouse_drag") ||
					event.message.equals("cbutton_refresh")) {
				
					if (!drawable.isVisible() &&
						!captureFocusWhenInvisible) {

						return;
					}
					
					boolean passEventFocusTest = false;

					// The button may take hover if nothing is focused or it already has focus. It
					// may also take it from a higher-priority object, but only while focus is not
					// locked by a drag.
					if (EventFocus.focused == null ||
						EventFocus.focused == drawable) {

						passEventFocusTest = true;
					}

					if (!passEventFocusTest &&
						EventFocus.focused != null &&
						!EventFocus.locked) {
						
						if (drawable.comparePriority(EventFocus.focused) > 0) {
							passEventFocusTest = true;
						}
					}
					
					if (passEventFocusTest) {

						// A pressed state survives only messages whose pointer data is marked
						// looping.
						if (pressed &&
							!lookup.looping) {

							pressed = false;
						}

						if (boundingBox.shape.containsPoint(mouse.getX(), mouse.getY())) {

							// Rolls over only on entry, so repeated moves inside the box fire a
							// single rollover.
							if (!wasHovered &&
								!hovered) {

								fireRollOver();
							}
							
							if (enabled) {
								hovered = true;
							}
						}
						else if (
							!draggable ||
							!pressed) {

							if (wasHovered &&
								hovered) {

								fireRollOut();
							}
							
							if (enabled) {
								hovered = false;
							}

							if (pressed ||
								wasPressed) {

								if (enabled) {
									pressed = false;
								}

								fireRollOut();
							}
						}
						
						// Forwards real move and drag messages to the drawable; synthetic
						// refreshes stay internal.
						if (!event.message.equals("cbutton_refresh")) {
							drawable.handleEvent(event);
						}
						
						if (hovered && enabled) {
							event.stopPropagation();
						}

						if (draggable &&
							enabled &&
							pressed) {

							// Locking focus keeps other buttons from claiming hover by priority
							// until the mouseup path unlocks it.
							EventFocus.locked = true;
							fireDrag();
							event.stopPropagation();
						}
					}
				}
			}
		}
		
		// Runs for every event, including ones this method has stopped.
		super.handleEvent(event);
	}
	
	@Override
	public final void step(float tick) {
		super.step(tick);
		
		DrawableObject drawable = (DrawableObject)parent;
		
		// Touch input has no hover, so on Android a hover that is not backed by a press is dropped
		// each step.
		if (Core.platform == Platform.ANDROID) {
			if (!pressed && hovered) {
				hovered = false;
				fireRollOut();
			}
		}

		if (enabled &&
			(drawable.isVisible() || captureFocusWhenInvisible)) {

			// Fires mousehold once per holdIntervalMax and resets to zero, discarding overshoot.
			// With an interval of 1 and ticks of 0.4, the timer reads 0.4, 0.8, then 1.2, fires,
			// and starts again from 0.
			if (holding) {
				holdTimer += tick;
				if (holdTimer >= holdIntervalMax) {
					holdTimer = 0f;
					fireMouseHold();
				}
			}
		
			if (Core.platform != Platform.ANDROID &&
				isActive()) {

				// When the drawable has a non-clear location, a non-zero rotation or a non-uniform
				// scale, the pointer is re-tested every step so hover follows the button as it
				// moves under a still pointer.
				if (!drawable.location.isClear() ||
					!drawable.rotation.isZero() ||
					!drawable.scale.isUniform()) {

					boolean passEventFocusTest = false;

					if (EventFocus.focused == null) {

						passEventFocusTest = true;
					}

					if (!passEventFocusTest &&
						EventFocus.focused != null) {
						
						if (drawable.comparePriority(EventFocus.focused) > 0) {
							passEventFocusTest = true;
						}
					}
					
					if (passEventFocusTest) {
						boolean throwEventsBuffer = throwGlobalEvents;
						throwGlobalEvents = true;

						handleEvent(new Event(null, EventType.MOUSE, "cbutton_refresh", EventFocus.getCurrentPointer()));

						throwGlobalEvents = throwEventsBuffer;
					}
				}
			}
		}
		
		// Gives focus up when the focused drawable becomes invisible without capture, or when this
		// component becomes inactive.
		if (EventFocus.focused == drawable &&
			(!drawable.isVisible() && !captureFocusWhenInvisible || !isActive())) {
			
			fireRollOut();
		}
	}
	
	/**
	 * Writes only configuration; hover, press, hold and drag state are not written and restart
	 * from their defaults after loading.
	 */
	@Override
	public final void serialize(TagDataWriter writer) {
		writer.openTag("CButton");
		
		writer.writeBoolean("is_enabled", enabled);
		writer.writeFloat("hold_interval_max", holdIntervalMax);
		writer.writeBoolean("is_draggable", draggable);
		writer.writeBoolean("use_drag_mouse_attach", dragMouseAttach);
		writer.writeBoolean("use_default_drag_action", defaultDragAction);
		writer.writeFloat("drag_float", dragFloat);
		writer.writeBoolean("capture_focus_when_invisible", captureFocusWhenInvisible);
		writer.writeBoolean("throw_global_events", throwGlobalEvents);

		writer.writeKey("base");
		super.serialize(writer);
		
		writer.closeTag();
	}
	
	public static ButtonWidget obtainNamed(String serialData) {
		TagDataReader reader = null;
		ButtonWidget button = null;
		
		reader = new TagDataReader(serialData);
		
		// A header other than "<CButton>" raises a data_cast_fail error event with both headers in
		// its detail.
		if (!reader.getHeader().equals("<CButton>")) {
			ErrorInfo errInfo = ErrorInfo.forTag("data_cast_fail");
			errInfo.addDetail(reader.getHeader() + " =/= <CButton>");
			Event.throwEventWithData(null, EventType.ERROR, "data_cast_fail", errInfo);
		}
		
		button = ButtonWidget.isDisposed();
		
		// Keys match those written by serialize; unknown keys are skipped, and "base" hands the
		// nested data to BoltObject.deserialize.
		while (reader.hasNext()) {
			String key = reader.next();
			
			if (key.equals("is_enabled")) {
				button.enabled = reader.nextBoolean();
			}
			else if (key.equals("hold_interval_max")) {
				button.holdIntervalMax = reader.nextFloat();
			}
			else if (key.equals("is_draggable")) {
				button.draggable = reader.nextBoolean();
			}
			else if (key.equals("use_drag_mouse_attach")) {
				button.dragMouseAttach = reader.nextBoolean();
			}
			else if (key.equals("use_default_drag_action")) {
				button.defaultDragAction = reader.nextBoolean();
			}
			else if (key.equals("drag_float")) {
				button.dragFloat = reader.nextFloat();
			}
			else if (key.equals("capture_focus_when_invisible")) {
				button.captureFocusWhenInvisible = reader.nextBoolean();
			}
			else if (key.equals("throw_global_events")) {
				button.throwGlobalEvents = reader.nextBoolean();
			}
			else if (key.equals("base")) {
				BoltObject.deserialize(reader.next(), button);
			}
		}
		
		return button;
	}
	
	/**
	 * Reads the same keys as obtainNamed and returns the pooled button it fills.
	 */
	private static ButtonWidget loadInto(String serialData, ButtonWidget target) {
		TagDataReader reader = null;
		
		reader = new TagDataReader(serialData);
		
		if (!reader.getHeader().equals("<CButton>")) {
			ErrorInfo errInfo = ErrorInfo.forTag("data_cast_fail");
			errInfo.addDetail(reader.getHeader() + " =/= <CButton>");
			Event.throwEventWithData(null, EventType.ERROR, "data_cast_fail", errInfo);
		}
		
		target = ButtonWidget.isDisposed();
		
		while (reader.hasNext()) {
			String key = reader.next();
			
			if (key.equals("is_enabled")) {
				target.enabled = reader.nextBoolean();
			}
			else if (key.equals("hold_interval_max")) {
				target.holdIntervalMax = reader.nextFloat();
			}
			else if (key.equals("is_draggable")) {
				target.draggable = reader.nextBoolean();
			}
			else if (key.equals("use_drag_mouse_attach")) {
				target.dragMouseAttach = reader.nextBoolean();
			}
			else if (key.equals("use_default_drag_action")) {
				target.defaultDragAction = reader.nextBoolean();
			}
			else if (key.equals("drag_float")) {
				target.dragFloat = reader.nextFloat();
			}
			else if (key.equals("capture_focus_when_invisible")) {
				target.captureFocusWhenInvisible = reader.nextBoolean();
			}
			else if (key.equals("throw_global_events")) {
				target.throwGlobalEvents = reader.nextBoolean();
			}
			else if (key.equals("base")) {
				BoltObject.deserialize(reader.next(), target);
			}
		}
		
		return target;
	}
	
	private static BoltObject parse(String serialData) {
		return ButtonWidget.obtainNamed(serialData);
	}
	
	@Override
	public final Copyable copy() {
		// The copy is taken from the pool rather than constructed.
		return copyTo(isDisposed());
	}
	
	@Override
	public final Copyable copyTo(Copyable target) {
		if (target == null) {
			target = new ButtonWidget();
		}
		
		super.copyTo(target);
		
		ButtonWidget widgetTarget = (ButtonWidget)target;

		// Copies live interaction state as well as configuration, so a copy made mid-press starts
		// out pressed.
		widgetTarget.mouseButton = new String(mouseButton);
		widgetTarget.mouseDown = mouseDown;
		widgetTarget.sortIndex = sortIndex;
		widgetTarget.enabled = enabled;
		widgetTarget.hovered = hovered;
		widgetTarget.wasHovered = wasHovered;
		widgetTarget.pressed = pressed;
		widgetTarget.wasPressed = wasPressed;
		widgetTarget.holding = holding;
		widgetTarget.holdTimer = holdTimer;
		widgetTarget.holdIntervalMax = holdIntervalMax;
		widgetTarget.dragging = dragging;
		widgetTarget.draggable = draggable;
		widgetTarget.dragMouseAttach = dragMouseAttach;
		widgetTarget.defaultDragAction = defaultDragAction;
		widgetTarget.dragFloat = dragFloat;
		widgetTarget.captureFocusWhenInvisible = captureFocusWhenInvisible;
		widgetTarget.throwGlobalEvents = throwGlobalEvents;

		// The copy does not share the source's bounding-box child; initialize finds or creates one
		// under the copy's own parent.
		widgetTarget.boundingBox = null;
		
		return target;
	}
}
