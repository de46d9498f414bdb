/*
 * Keeps a persistent drawable at the mouse position by updating its location on move and drag
 * events, and rescales it every step against the display scale.
 */
package com.dranotec.engine;

import com.dranotec.core.Display;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;

/*** Draws a cursor at the location of the mouse. */
public final class MouseCursor extends DrawableObject {

  private boolean visible2 = false;

  /***
   * Creates a new mouse cursor.
   */
  public MouseCursor() {
    super("mouse_cursor");
    persistsBetweenScenes = true;
    extraFlag = true;
    location.set(0.0f, 0.0f, 1E09F);
  }

  /*** {@inheritDoc} */
  @Override
  public final void initialize() {
    // Guards against registering for mouse events twice when initialize is called again.
    if (initialized) return;
    super.initialize();
    Event.register(this, EventType.MOUSE);
  }

  /*** {@inheritDoc} */
  @Override
  public final boolean isActive() {
    return true;
  }

  /*** {@inheritDoc} */
  @Override
  public final void handleEvent(final Event event) {
    if (event.type == EventType.MOUSE) {
      if (event.message.equals("mouse_move") ||
          event.message.equals("mouse_drag")) {
        LocationPair l = (LocationPair) event.data;
        location.set(l.first.getX(), l.first.getY());
      }
    }
    // Events that a handler has already consumed are not passed to the base class.
    if (!event.isConsumed()) super.handleEvent(event);
  }

  /*** {@inheritDoc} */
  @Override
  public final void step(final float delta) {

    /* Keep mouse cursor at constant pixel size. */
    final float s = 1.0f / Display.getScaleX();
    // Inverts the display scale; for example, a display x scale of 0.5 gives a scale of 2 on both
    // axes.
    scale.set(s, s);

    super.step(delta);
  }

}
