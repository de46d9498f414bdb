package com.dranotec.engine;

/*** Draws a cursor at the location of the mouse. */
public final class MouseCursor extends DrawableObject {

  private boolean visible2 = false;

  /***
   * Creates a new mouse cursor.
   */
  public MouseCursor() {
    super("mouse_cursor");
    forceShown = true;
    isHighlighted = true;
    location.set(0.0f, 0.0f, 1E09F);
  }

  /*** {@inheritDoc} */
  @Override
  public final void initialize() {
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
        location.set(l.start.getX(), l.start.getY());
      }
    }
    if (!event.isStopped()) super.handleEvent(event);
  }

  /*** {@inheritDoc} */
  @Override
  public final void step(final float delta) {

    /* Keep mouse cursor at constant pixel size. */
    final float s = 1.0f / DisplayManager.getScaleX();
    scale.set(s, s);

    super.step(delta);
  }

}
