package com.dranotec.engine;

/** When attached to a DrawableObject, will throw events 'became_visible' and 'became_invisible' when the object becomes or is no longer visible. */
public final class VisibilityListener extends BoltObject {

  /** True if the attached object was visible during the previous frame. */
  private boolean wasVisible;

  private boolean hasChecked;

  public VisibilityListener() {
    super( "CVisibilityListener" );
    // Starting as visible means an object already visible on its first step raises no
    // 'became_visible' event.
    wasVisible = true;
    hasChecked = false;
  }

  @Override
  public void step( float time ) {
    super.step( time );
    // The parent must be a DrawableObject, or this cast fails.
    boolean isVisible = ((DrawableObject)parent).isVisible();
    Event event = null;
    if( !wasVisible && isVisible ) {
      event = new Event( parent, EventType.GAME, "became_visible" );
    }
    else
    if( wasVisible && !isVisible ) {
      event = new Event( parent, EventType.GAME, "became_invisible" );
    }
    if( event != null ) {
      parent.handleEvent( event );
      event.isStopped();
    }
    wasVisible = isVisible;
  }

}
