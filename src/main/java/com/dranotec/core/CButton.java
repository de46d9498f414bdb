/*
 * Turns the parent drawable into a mouse-driven control: it tests the pointer against a
 * bounding-box child of the parent and reports rollover, rollout, hover, down, up, press, double
 * click, hold, drag and scroll as GUI events. Each notification goes to eventTarget (the parent by
 * default) and, when throwGlobalEvents is set, is also broadcast with Event.dispatch. handleEvent
 * turns raw MOUSE events into state changes, and step drives hold repeats and re-tests the pointer
 * while the parent moves. Focus is shared through InputManager.activeScreen and the
 * InputManager.initialized flag, which is set while a drag holds input and cleared on mouse up.
 */
package com.dranotec.core;

import com.dranotec.engine.LocationPair;
import com.dranotec.engine.ObjectPool;
import com.dranotec.engine.Platform;
import com.dranotec.engine.Shape;
import com.dranotec.engine.ShapeType;

public final class CButton extends BoltObject
{
	//static fields------------------------------
	private static final boolean debug = false;
	private static ObjectPool cache = null;
	
	/**
	 * Returns a new, uninitialized button. It must be added under a DrawableObject before
	 * initialize runs, because initialize, handleEvent and step all cast the parent to
	 * DrawableObject.
	 */
	public static CButton instance()
	{
		return new CButton();
	}
	
	//fields-------------------------------------
	private String mouseButton;
	/**
	 * Set when a down event lands on the button and cleared once a press fires, so a press needs
	 * both the down and the up on the button.
	 */
	private boolean pressedDown;
	private boolean leftEnabled;
	public boolean middleEnabled;
	private boolean rightEnabled;
	private int index;
	/**
	 * Engine.elapsedTime of the last press, compared in press to detect a double click.
	 */
	private float lastClickTime;
	
	private boolean enabled;
	private boolean rolledOver;
	private boolean wasRolledOver;
	private boolean mouseDown;
	private boolean wasMouseDown;
	
	private boolean holding;
	/**
	 * Time held so far, added to in step. It fires onMouseHold each time it reaches holdInterval.
	 */
	private float holdTimer;
	private float holdInterval;
	
	private boolean dragging;
	public boolean draggable;
	private boolean useDragMouseAttach;
	public boolean useDefaultDragAction;
	/**
	 * Fraction of the remaining gap to the pointer that the parent covers on each drag step once
	 * the gap is 10 units or more.
	 */
	private float dragScale;
	
	public boolean scrollEvents;
	/**
	 * Lets the button keep tracking the pointer and sending events while the parent is hidden.
	 */
	private boolean captureFocusWhenInvisible;
	public boolean throwGlobalEvents;
	
	private BoundingBoxComponent boundingBox;
	/**
	 * Receives every notification. When left null, initialize sets it to the parent.
	 */
	public BoltObject eventTarget;
	
	//constructor/destructor---------------------
	@Override
	public final void destroy()
	{
		//basic setup
		boundingBox = null;
		
		//call the superclass
		super.destroy();
	}
	
	/**
	 * Sets every input flag to released, the button to enabled with all three mouse buttons
	 * accepted, a hold interval of 1.0 and a drag scale of 1.0.
	 */
	protected CButton()
	{
		super("CButton");
		
		//basic setup
		this.pressedDown = false;
		this.enabled = true;
		
		this.holding = false;
		
		this.wasMouseDown = false;
		this.mouseDown = false;
		this.wasRolledOver = false;
		this.rolledOver = false;
		
		this.rightEnabled = true;
		this.middleEnabled = true;
		this.leftEnabled = true;
		
		this.holdInterval = 1.0f;
		this.holdTimer = 0.0f;
		
		this.dragging = false;
		this.draggable = false;
		this.useDragMouseAttach = true;
		this.useDefaultDragAction = true;
		this.dragScale = 1.0f;
		
		this.scrollEvents = false;
		
		this.index = -1;
		this.captureFocusWhenInvisible = false;
		this.throwGlobalEvents = false;
		
		this.mouseButton = "";
	}
	
	//methods------------------------------------
	@Override
	public final void initialize()
	{
		//initialize the superclass
		if (this.initialized)
		{
			return;
		}
		super.initialize();
		
		Event.register(this, EventType.GUI);
		Event.register(this, EventType.MOUSE);
		
		// The cast fails with a ClassCastException if the parent is not a DrawableObject.
		DrawableObject parentObject = (DrawableObject)this.parent;
		if (this.eventTarget == null)
		{
			this.eventTarget = parentObject;
		}
		// Every CButton on the same parent shares the one child named "button_bounding_box", so a
		// second button reuses the first one's box instead of stacking another.
		if (!parentObject.hasChildNamed("button_bounding_box"))
		{
			BoundingBoxComponent boundingBox = new BoundingBoxComponent("button_bounding_box");
			// Box of size 0.5 that follows the parent's dimensions. Its shape is disabled and
			// invisible, so it is used only for hit tests.
			boundingBox.shape = Shape.create(ShapeType.BOX, 0.5f);
			boundingBox.shape.enabled = false;
			boundingBox.lockToDimensions = true;
			parentObject.addChild(boundingBox);
			
			this.boundingBox = boundingBox;
			boundingBox.shape.invisible = true;
		}
		else
		{
			this.boundingBox = (BoundingBoxComponent)parentObject.getChildNamed("button_bounding_box");
		}
		
		// Off Android, a synthetic refresh with the current mouse state works out at once whether
		// the pointer already sits over the button. throwGlobalEvents is forced on for that call
		// and then restored, so any rollover it causes is also broadcast.
		if (Engine.platform != Platform.ANDROID)
		{
			if (this.isActive() && this.enabled && (parentObject.isVisible() || this.captureFocusWhenInvisible))
			{
				boolean temp = this.throwGlobalEvents;
				this.throwGlobalEvents = true;
				Event event = new Event(null, EventType.MOUSE, "cbutton_refresh",
						InputManager.getMouseState());
				this.handleEvent(event);
				this.throwGlobalEvents = temp;
			}
		}
	}
	
	public final void enable()
	{
		if (this.enabled)
		{
			return;
		}
		// The flag is set even before initialization, so a later initialize sees the button as
		// enabled.
		this.enabled = true;
		
		if (!this.initialized)
		{
			return;
		}
		// Refreshes only when the parent outranks the current active screen (comparePriority > 0)
		// or no screen holds focus, so enabling a button under a focused panel does not steal its
		// rollover.
		if (this.isActive() && (((DrawableObject)this.parent).isVisible() || this.captureFocusWhenInvisible)
				&& (InputManager.activeScreen == null || (InputManager.activeScreen != null
				&& this.parent.comparePriority(InputManager.activeScreen) > 0)))
		{
			boolean temp = this.throwGlobalEvents;
			this.throwGlobalEvents = true;
			Event event = new Event(null, EventType.MOUSE, "cbutton_refresh",
					InputManager.getMouseState());
			this.handleEvent(event);
			this.throwGlobalEvents = temp;
		}
	}
	
	public final void disable()
	{
		if (!this.enabled)
		{
			return;
		}
		
		// The state is reset and the rollout sent while enabled is still true, because onRollOut
		// returns at once for a disabled button and the target would miss the rollout.
		if (this.rolledOver)
		{
			this.wasRolledOver = false;
			this.rolledOver = false;
			
			this.wasMouseDown = false;
			this.mouseDown = false;
			
			this.holding = false;
			this.dragging = false;
			this.onRollOut();
		}
		this.enabled = false;
	}
	
	public final boolean isEnabled()
	{
		return this.enabled;
	}
	
	private boolean getChildCount()
	{
		return this.rolledOver;
	}
	
	private boolean getTagNames()
	{
		return this.holding;
	}
	
	public final boolean isDragging()
	{
		return this.dragging;
	}
	
	/**
	 * Unless a drag holds input (InputManager.initialized), the screen that had focus first gets a
	 * "lose_focus" event, with component and embedded forwarding forced on so its buttons hear it.
	 * Then this parent becomes the active screen.
	 */
	private void onRollOver()
	{
		if (!this.enabled)
		{
			return;
		}
		
		if (!InputManager.initialized)
		{
			if (InputManager.activeScreen != null)
			{
				DrawableObject screen = InputManager.activeScreen;
				boolean temp1 = screen.throwEventsToComponents;
				boolean temp2 = screen.throwEventsToEmbedded;
				screen.throwEventsToComponents = true;
				screen.throwEventsToEmbedded = true;
				Event lose = new Event(this, EventType.GUI, "lose_focus");
				screen.handleEvent(lose);
				screen.throwEventsToComponents = temp1;
				screen.throwEventsToEmbedded = temp2;
			}
			
			InputManager.activeScreen = (DrawableObject)this.parent;
		}
		
		Event event = new Event(this.parent, EventType.GUI, "rollover");
		this.eventTarget.handleEvent(event);
		if (this.throwGlobalEvents)
		{
			Event.dispatch(event);
		}
	}
	private void onRollOut()
	{
		if (!this.enabled)
		{
			return;
		}
		Event event = new Event(this.parent, EventType.GUI, "rollout");
		this.eventTarget.handleEvent(event);
		if (this.throwGlobalEvents)
		{
			Event.dispatch(event);
		}
		
		// Releases focus only if this parent holds it. Another screen's focus is left alone.
		if (InputManager.activeScreen == this.parent)
		{
			InputManager.activeScreen = null;
		}
	}
	private void onMouseDown()
	{
		if (!this.enabled)
		{
			return;
		}
		// Left gives the bare name. Right and middle add "_right" or "_middle", and any other
		// value also gives the bare name. The other notifiers below use the same rule.
		String temp = "mousedown";
		if (!this.mouseButton.equals("left"))
		{
			if (this.mouseButton.equals("right"))
			{
				temp = temp + "_right";
			}
			else if (this.mouseButton.equals("middle"))
			{
				temp = temp + "_middle";
			}
		}
		Event event = new Event(this.parent, EventType.GUI, temp);
		this.eventTarget.handleEvent(event);
		if (this.throwGlobalEvents)
		{
			Event.dispatch(event);
		}
	}
	private void onMouseHold()
	{
		if (!enabled)
		{
			return;
		}
		String temp = "mousehold";
		if (!mouseButton.equals("left"))
		{
			if (mouseButton.equals("right"))
			{
				temp = temp + "_right";
			}
			else if (mouseButton.equals("middle"))
			{
				temp = temp + "_middle";
			}
		}
		Event event = new Event(parent, EventType.GUI, temp);
		eventTarget.handleEvent(event);
		if (this.throwGlobalEvents)
		{
			Event.dispatch(event);
		}
	}
	private void onMouseUp()
	{
		if (!this.enabled)
		{
			return;
		}
		
		this.dragging = false;
		String temp = "mouseup";
		if (!this.mouseButton.equals("left"))
		{
			if (this.mouseButton.equals("right"))
			{
				temp = temp + "_right";
			}
			else if (this.mouseButton.equals("middle"))
			{
				temp = temp + "_middle";
			}
		}
		
		Event event = new Event(this.parent, EventType.GUI, temp);
		this.eventTarget.handleEvent(event);
		if (this.throwGlobalEvents)
		{
			Event.dispatch(event);
		}
	}
	public final void press()
	{
		if (!this.enabled)
		{
			return;
		}
		String temp = "press";
		if (!this.mouseButton.equals("left"))
		{
			if (this.mouseButton.equals("right"))
			{
				temp += "_right";
			}
			else if (this.mouseButton.equals("middle"))
			{
				temp += "_middle";
			}
		}
		Event event = new Event(this.parent, EventType.GUI, temp);
		this.eventTarget.handleEvent(event);
		if (this.throwGlobalEvents)
		{
			Event.dispatch(event);
		}
		
		// Two presses less than 0.25 elapsed-time units apart also raise a double click.
		// lastClickTime is updated after the check, so each press is compared only with the one
		// before it.
		if ((Engine.elapsedTime - this.lastClickTime) < 0.25f)
		{
			this.onDoubleClick();
		}
		this.lastClickTime = Engine.elapsedTime;
	}
	private void onDoubleClick()
	{
		if (!enabled)
		{
			return;
		}
		String temp = "doubleclick";
		if (!mouseButton.equals("left"))
		{
			if (mouseButton.equals("right"))
			{
				temp = temp + "_right";
			}
			else if (mouseButton.equals("middle"))
			{
				temp = temp + "_middle";
			}
		}
		
		Event event = new Event(parent, EventType.GUI, temp);
		eventTarget.handleEvent(event);
		if (this.throwGlobalEvents)
		{
			Event.dispatch(event);
		}
	}
	/**
	 * Marks the button as held and dragging, and locks input focus to this parent by setting
	 * InputManager.initialized.
	 */
	private void startDrag()
	{
		this.mouseDown = true;
		this.dragging = true;
		InputManager.activeScreen = (DrawableObject)this.parent;
		InputManager.initialized = true;
	}
	private void onDrag()
	{
		if (!enabled)
		{
			return;
		}
		// The pixel delta is turned into world units by dividing by the main camera's z and then
		// by the grandparent's world scale. For example, a 20-pixel move with camera z 2 and scale
		// 2 gives 5.
		this.dragging = true;
		DrawableObject owner = (DrawableObject)this.parent;
		LocationPair anchor = InputManager.getMouseState();
		LocationPair delta = InputManager.getMouseDelta();
		
		Location point = anchor.first;
		Location pixelDelta = delta.first;
		float deltaX = pixelDelta.getX() / Engine.mainCamera.location.getZ();
		float deltaY = pixelDelta.getY() / Engine.mainCamera.location.getZ();
		if (owner.parent != null && owner.parent instanceof DrawableObject)
		{
			float[] buffer = ((DrawableObject)owner.parent).scale.getWorldScale();
			deltaX /= buffer[0];
			deltaY /= buffer[1];
		}
		
		if (useDefaultDragAction)
		{
			if (mouseButton.equals("left"))
			{
				owner.location.translate(deltaX, deltaY, 0.0f);
				// After the relative move, the parent is pulled toward the pointer. A gap under 10
				// units snaps it exactly onto the pointer. A larger gap moves it by gap times
				// dragScale, so a 40-unit gap with dragScale 0.5 moves it 20.
				if (useDragMouseAttach)
				{
					owner.location.update(1.0f);
					float[] buffer = owner.location.getPosition();
					float diff = MathUtils.distance2D(buffer[0], buffer[1],
						point.getX(), point.getY());
					if (diff < 10.0f)
					{
						owner.location.translate(point.getX() - buffer[0],
							point.getY() - buffer[1], 0.0f);
					}
					else
					{
						owner.location.translate((point.getX() - buffer[0]) * this.dragScale,
							(point.getY() - buffer[1]) * this.dragScale, 0.0f);
					}
				}
			}
		}
		
		String temp = "drag";
		if (!this.mouseButton.equals("left"))
		{
			if (this.mouseButton.equals("right"))
			{
				temp = temp + "_right";
			}
			else if (this.mouseButton.equals("middle"))
			{
				temp = temp + "_middle";
			}
		}
		// The event carries the world-space delta, so listeners can follow a drag even when
		// useDefaultDragAction is off.
		Event event = new Event(owner, EventType.GUI, temp, new Vector32(deltaX, deltaY));
		this.eventTarget.handleEvent(event);
		if (this.throwGlobalEvents)
		{
			Event.dispatch(event);
		}
	}
	/**
	 * Sends the scroll amount as a Float in the event data.
	 */
	private void onScroll(float amount)
	{
		Event event = new Event(this.parent, EventType.GUI, "scroll", Float.valueOf(amount));
		this.eventTarget.handleEvent(event);
		if (this.throwGlobalEvents)
		{
			Event.dispatch(event);
		}
	}
	private void onHover()
	{
		Event event = new Event(this.parent, EventType.GUI, "hover");
		this.eventTarget.handleEvent(event);
		if (this.throwGlobalEvents)
		{
			Event.dispatch(event);
		}
	}
	
	@Override
	public final void handleEvent(Event event)
	{
		DrawableObject parentObject = (DrawableObject)this.parent;
		
		//deal with screens
		if (event.type == EventType.GUI)
		{
			// Another object's "rollover" means the pointer has moved to it, so this button rolls
			// out. The event is marked dirty rather than cancelled, so it keeps travelling.
			if (this.rolledOver)
			{
				if (event.source != parentObject && event.message.equals("rollover"))
				{
					this.rolledOver = false;
					this.mouseDown = false;
					this.onRollOut();
					
					event.markDirty();
				}
			}
			// "lose_focus" comes from onRollOver on another button. This button rolls out and the
			// event is cancelled.
			if (event.message.equals("lose_focus"))
			{
				this.rolledOver = false;
				this.mouseDown = false;
				this.onRollOut();
				
				event.cancel();
			}
		}
		
		//deal with input events
		if (event.type == EventType.MOUSE)
		{
			//get the mouse state and its position
			LocationPair anchor = (LocationPair)event.data;
			Location point = anchor.first;
			DrawableObject root = (DrawableObject)this.getRoot();
			// When the root draws through a camera other than 0, the screen position in
			// anchor.second is projected through that camera instead of using the default world
			// point.
			if (root.cameraId != 0)
			{
				Location scrPoint = anchor.second;
				point = InputManager.screenToWorld(scrPoint.getX(), scrPoint.getY(),
						Engine.getCamera(root.cameraId));
			}
			
			//stop tracking the rollover if the parent is invisible
			if (!parentObject.isVisible())
			{
				// A hidden parent drops rollover tracking but still passes the event on to the
				// superclass.
				this.rolledOver = false;
				super.handleEvent(event);
				return;
			}
			
			//track the rollover status
			this.wasRolledOver = this.rolledOver;
			this.wasMouseDown = this.mouseDown;
			
			//get the mouse button states
			this.mouseButton = "left";
			if (event.message.indexOf("_l_") != -1)
			{
				this.mouseButton = "left";
			}
			else if (event.message.indexOf("_r_") != -1)
			{
				this.mouseButton = "right";
			}
			else if (event.message.indexOf("_m_") != -1)
			{
				this.mouseButton = "middle";
			}
			else
			{
				// Without a button tag in the message, the pair's flags pick the button. They are
				// checked in order, so a later one overrides: flipY and locked both set gives
				// "right", and flipX set always gives "left".
				if (anchor.flipY)
				{
					this.mouseButton = "middle";
				}
				if (anchor.locked)
				{
					this.mouseButton = "right";
				}
				if (anchor.flipX)
				{
					this.mouseButton = "left";
				}
			}
			
			//check if the button is enabled
			if (this.mouseButton.equals("left"))
			{
				if (!this.leftEnabled)
				{
					// An event from a disabled mouse button only records this button as a listener
					// and returns here, without reaching the superclass handler.
					event.addListener(this);
					return;
				}
			}
			else if (this.mouseButton.equals("right"))
			{
				if (!this.rightEnabled)
				{
					event.addListener(this);
					return;
				}
			}
			else if (this.mouseButton.equals("middle"))
			{
				if (!this.middleEnabled)
				{
					event.addListener(this);
					return;
				}
			}
			
			//query the bounding box
			boolean over = false;
			// The direct box test runs only on Android. Elsewhere over stays false, and down and
			// up rely on rolledOver from earlier move or refresh events.
			if (Engine.platform == Platform.ANDROID)
			{
				over = (this.boundingBox.shape.containsPoint(point.getX(), point.getY())
						&& (parentObject.isVisible() || this.captureFocusWhenInvisible));
			}
			if (debug && parentObject.name.equals("star"))
			{
				over = true;
			}
			
			//check for common events that are handled
			if (event.message.indexOf("_down") != -1)
			{
				if (this.rolledOver || over)
				{
					if (this.enabled)
					{
						this.mouseDown = true;
					}
					this.holdTimer = 0.0f;
					this.pressedDown = true;
					this.onMouseDown();
					if (this.enabled)
					{
						event.cancel();
					}
				}
			}
			else if (event.message.indexOf("_up") != -1)
			{
				if (this.enabled)
				{
					this.mouseDown = false;
				}
				
				this.holding = false;
				this.holdTimer = 0.0f;
				// InputManager.initialized is cleared only if the button was down before this
				// event, which ends any drag lock.
				if (this.wasMouseDown)
				{
					InputManager.initialized = false;
					this.onMouseUp();
					if (this.enabled)
					{
						event.cancel();
					}
				}
				// A press needs the down recorded in pressedDown and the pointer still on the
				// button at release.
				if (this.pressedDown && (this.rolledOver || over))
				{
					this.press();
					this.pressedDown = false;
					if (this.enabled)
					{
						event.cancel();
					}
				}
			}
			else if (event.message.indexOf("_hold") != -1)
			{
				// Hold repeats start only if the pointer stayed on the button across two events
				// while the button was down. step then fires them.
				if (this.rolledOver && this.wasRolledOver && this.wasMouseDown)
				{
					this.holding = true;
					if (this.enabled)
					{
						event.cancel();
					}
				}
				else
				{
					this.holding = false;
				}
			}
			else if (event.message.equals("mouse_move")
				|| event.message.equals("mouse_drag")
				|| event.message.equals("mouse_scroll")
				|| event.message.equals("cbutton_refresh"))
			{
				if (!parentObject.isVisible() && !this.captureFocusWhenInvisible)
				{
					return;
				}
				// The button has focus if no screen is active or its own parent is. Otherwise it
				// wins on priority (>= 0) only while no drag holds input, or if the active screen
				// already listens to this event.
				boolean activeFocus = (InputManager.activeScreen == null
					|| InputManager.activeScreen == parentObject);
				if (!activeFocus && InputManager.activeScreen != null)
				{
					if (this.getPath().indexOf("hue_jitter_slider") != -1)
					{
						System.err.println("Current focus is "
									+ InputManager.activeScreen.getPath()
									+ ", compare is "
									+ parentObject.comparePriority(InputManager.activeScreen));
					}
					if (!InputManager.initialized)
					{
						activeFocus = parentObject.comparePriority(
							InputManager.activeScreen) >= 0;
					}
					if (event.hasListener(InputManager.activeScreen))
					{
						activeFocus = true;
					}
				}
				if (activeFocus)
				{
					if (this.mouseDown)
					{
						// A move that reports no pressed button while mouseDown is set means the
						// button was released without an up event reaching this button, so
						// mouseDown is cleared.
						if (!anchor.flipX && !anchor.locked && !anchor.flipY)
						{
							this.mouseDown = false;
						}
					}
					
					if (this.boundingBox.shape.containsPoint(point.getX(), point.getY()))
					{
						// The rollover fires only on the change from outside to inside. Later
						// moves inside just keep rolledOver set.
						if (!this.wasRolledOver && !this.rolledOver)
						{
							this.onRollOver();
						}
						if (this.enabled)
						{
							this.rolledOver = true;
						}
					}
					else if (!this.draggable || !this.mouseDown)
					{
						boolean quit = false;
						if (this.wasRolledOver && this.rolledOver)
						{
							this.onRollOut();
							quit = true;
						}
						
						if (this.enabled)
						{
							this.rolledOver = false;
						}
						if (this.mouseDown || this.wasMouseDown)
						{
							if (this.enabled)
							{
								this.mouseDown = false;
							}
							this.onRollOut();
							quit = true;
						}
						
						// After a rollout, the event is cancelled and a copy is dispatched again
						// so the control now under the pointer gets its own chance to handle it.
						if (quit)
						{
							event.cancel();
							Event.dispatch(new Event(event.source, event.type, event.message, event.data));
						}
					}
					
					// Events that no one has claimed are forwarded to the parent. Refresh events
					// are synthetic and never forwarded.
					if (!event.pending)
					{
						if (!event.message.equals("cbutton_refresh"))
						{
							parentObject.handleEvent(event);
						}
					}
					
					if (this.draggable && this.enabled && this.mouseDown)
					{
						InputManager.initialized = true;
						this.onDrag();
						
						event.cancel();
					}
					
					// scrolling stays true for every scroll message, handled or not, so a scroll
					// never raises a hover.
					boolean scrolling = event.message.equals("mouse_scroll");
					if (this.scrollEvents && this.enabled && scrolling && this.rolledOver)
					{
						scrolling = true;
						LocationPair delta = InputManager.getMouseDelta();
						this.onScroll(delta.weight);
						
						event.cancel();
					}
					if (!scrolling)
					{
						if (this.rolledOver && this.enabled && !event.isConsumed())
						{
							this.onHover();
							event.cancel();
						}
					}
				}
			}
		}
		
		//call the superclass
		super.handleEvent(event);
	}
	
	/**
	 * Moves the button through time: hold repeats, pointer re-tests while the parent moves, and
	 * release of focus the parent can no longer use.
	 */
	@Override
	public final void step(float time)
	{
		//call the superclass
		super.step(time);
		DrawableObject parentObject = (DrawableObject)this.parent;
		
		// Android has no hover, so a rollover without a held touch is dropped on each step.
		if (Engine.platform == Platform.ANDROID)
		{
			if (!this.mouseDown && this.rolledOver)
			{
				this.rolledOver = false;
				this.onRollOut();
			}
		}
		
		if (this.enabled && (parentObject.isVisible() || this.captureFocusWhenInvisible))
		{
			//perform hold stuff
			if (this.holding)
			{
				this.holdTimer += time;
				// The timer resets to zero and the overshoot is dropped. With interval 1.0 and
				// steps of 0.4, a hold fires on every third step.
				if (this.holdTimer >= this.holdInterval)
				{
					this.holdTimer = 0.0f;
					this.onMouseHold();
				}
			}
			
			//refresh bounding box mouseover
			if (Engine.platform != Platform.ANDROID)
			{
				// A parent that is moving, rotating or scaling can carry its box under a still
				// pointer, so the rollover is re-tested with a refresh event on such steps.
				if (this.isActive() && (!parentObject.location.isClear() || !parentObject.rotation.isAtRest()
					|| !parentObject.scale.isFullySettled()))
				{
					boolean activeFocus = (InputManager.activeScreen == null
						|| parentObject.comparePriority(InputManager.activeScreen) > 0);
					if (activeFocus)
					{
						boolean temp = this.throwGlobalEvents;
						this.throwGlobalEvents = true;
						Event event = new Event(null, EventType.MOUSE, "cbutton_refresh",
								InputManager.getMouseState());
						this.handleEvent(event);
						this.throwGlobalEvents = temp;
					}
				}
			}
		}
		// A parent that holds focus but is now hidden (without captureFocusWhenInvisible) or
		// inactive rolls out, which lets onRollOut clear activeScreen.
		if (InputManager.activeScreen == parentObject)
		{
			if (!parentObject.isVisible() && !this.captureFocusWhenInvisible)
			{
				this.onRollOut();
			}
			else if (!this.isActive())
			{
				this.onRollOut();
			}
		}
	}
	
	@Override
	public final void serialize(TagDataWriter writer)
	{
		// Writes only the settings, not the live input state. The superclass data sits under the
		// nested key "base", which load passes to BoltObject.deserialize.
		writer.openTag("CButton");
			writer.writeBoolean("is_enabled", this.enabled);
			writer.writeFloat("hold_interval_max", this.holdInterval);
			
			writer.writeBoolean("is_draggable", this.draggable);
			writer.writeBoolean("use_drag_mouse_attach", this.useDragMouseAttach);
			writer.writeBoolean("use_default_drag_action", this.useDefaultDragAction);
			writer.writeFloat("drag_float", this.dragScale);
			
			writer.writeBoolean("capture_focus_when_invisible", this.captureFocusWhenInvisible);
			writer.writeBoolean("throw_global_events", this.throwGlobalEvents);
			
			writer.writeKey("base");
				//write the superclass data
				super.serialize(writer);
			
			//end class
		writer.closeTag();
	}
	
	private static CButton create(String filePath)
	{
		return load(filePath, null);
	}
	public static CButton load(String filePath, CButton member)
	{
		//attempt to read the tag data
		TagDataReader reader = new TagDataReader(filePath);
		// A root tag other than <CButton> posts a "data_cast_fail" error event, but the load still
		// goes on with the keys it finds.
		if (!reader.getRootTag().equals("<CButton>"))
		{
			ErrorInfo ei = ErrorInfo.forKey("data_cast_fail");
			ei.addNote(reader.getRootTag() + " =/= <CButton>");
			Event.postWithData(null, EventType.ERROR, "data_cast_fail", ei);
		}
		
		//initialize the return object
		CButton button;
		// Fills in a given member, or a new button whose other fields keep the constructor
		// defaults.
		if (member == null)
		{
			button = new CButton();
		}
		else
		{
			button = member;
		}
		
		//perform the load operation
		while (reader.hasNext())
		{
			String key = reader.next();
			if (key.equals("is_enabled"))
			{
				button.enabled = reader.nextBoolean();
			}
			else if (key.equals("hold_interval_max"))
			{
				button.holdInterval = reader.nextFloat();
			}
			
			else if (key.equals("is_draggable"))
			{
				button.draggable = reader.nextBoolean();
			}
			else if (key.equals("use_drag_mouse_attach"))
			{
				button.useDragMouseAttach = reader.nextBoolean();
			}
			else if (key.equals("use_default_drag_action"))
			{
				button.useDefaultDragAction = reader.nextBoolean();
			}
			else if (key.equals("drag_float"))
			{
				button.dragScale = reader.nextFloat();
			}
			
			else if (key.equals("capture_focus_when_invisible"))
			{
				button.captureFocusWhenInvisible = reader.nextBoolean();
			}
			else if (key.equals("throw_global_events"))
			{
				button.throwGlobalEvents = reader.nextBoolean();
			}
			
			else if (key.equals("base"))
			{
				//add the base object
				BoltObject.deserialize(reader.next(), button);
			}
		}
		
		//return a reference to the button
		return button;
	}
	
	//object methods-----------------------------
	@Override
	public final Copyable copy()
	{
		return this.copyInto(new CButton());
	}
	@Override
	public final Copyable copyInto(Copyable copy)
	{
		// The target must be a CButton, or the cast below fails. The bounding box is not copied,
		// so the copy finds or creates its own box when it initializes under a parent.
		if (copy == null)
		{
			copy = new CButton();
		}
		super.copyInto(copy);
		CButton button = (CButton)copy;
		
		button.mouseButton = new String(this.mouseButton);
		button.pressedDown = this.pressedDown;
		button.index = this.index;
		button.enabled = this.enabled;
		button.rolledOver = this.rolledOver;
		button.wasRolledOver = this.wasRolledOver;
		button.mouseDown = this.mouseDown;
		button.wasMouseDown = this.wasMouseDown;
		
		button.holding = this.holding;
		button.holdTimer = this.holdTimer;
		button.holdInterval = this.holdInterval;
		
		button.dragging = this.dragging;
		button.draggable = this.draggable;
		button.useDragMouseAttach = this.useDragMouseAttach;
		button.useDefaultDragAction = this.useDefaultDragAction;
		button.dragScale = this.dragScale;
		
		button.captureFocusWhenInvisible = this.captureFocusWhenInvisible;
		button.throwGlobalEvents = this.throwGlobalEvents;
		button.boundingBox = null;
		
		return button;
	}
	@Override
	public final Object clone()
	{
		return this.copy();
	}
}
