package com.dranotec.widgets;

import com.dranotec.engine.Asset;
import com.dranotec.engine.BoundingBox;
import com.dranotec.engine.ButtonWidget;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Event;
import com.dranotec.engine.Line;
import com.dranotec.engine.Polygon;
import com.dranotec.engine.Shape;
import com.dranotec.engine.ShapeType;

public final class CheckBox extends DrawableObject {
  /* Base stuff */
  // Private
  private ButtonWidget pointer;
  private Polygon outline = Polygon.obtainNamed("outside");
  private Polygon checkMark;
  private DrawableObject background;
  private boolean checked;

  // Constructor
  private CheckBox(String name) {
    super(name);

    /* Build the box and check mark */
    outline.color.setRgba(0.25f, 0.25f, 0.25f, 1.0f);
    outline.setLineThickness(2.0f, true);
    outline.addShape(Line.create(-0.5f, -0.5f, 0.5f, -0.5f));
    outline.addShape(Line.create(0.5f, -0.5f, 0.5f, 0.5f));
    outline.addShape(Line.create(0.5f, 0.5f, -0.5f, 0.5f));
    outline.addShape(Line.create(-0.5f, 0.5f, -0.5f, -0.5f));
    this.addEmbedded(outline);

    checkMark = Polygon.obtainNamed("check");
    checkMark.color.setRgba(255, 0, 0, 1.0f);
    checkMark.setLineThickness(2.0f, true);
    checkMark.addShape(Line.create(-0.5f, -0.5f, 0.5f, 0.5f));
    checkMark.addShape(Line.create(0.5f, -0.5f, -0.5f, 0.5f));
    checkMark.location.set(0.0f, 0.0f, -1.0f);
    this.addEmbedded(checkMark);

    /* Background (black square) */
    background = DrawableObject.obtain("bg");
    background.graphics.linkObject(Asset.load("gfx/pixel"));
    background.color.setRgba(0.0f, 0.0f, 0.0f, 1.0f);
    background.location.set(0, 0, -2.0f);
    addEmbedded(background);
    scale.set(16.0f, 16.0f);

    /* Set up bounding box */
    BoundingBox bb = new BoundingBox("button_bounding_box");
    bb.setShape(Shape.create(ShapeType.BOX, 0.5f));
    addChild(bb);

    /* Set up button widget */
    pointer = ButtonWidget.newInstance();
    addChild(pointer);
    
    /* Initialize members */
    this.setChecked(false);
  }

  @Override
  public final void initialize() {
    if (initialized) return;
    super.initialize();
  }

  private boolean isChecked() {
    return checked;
  }
  
  // Internal
  private void setChecked(boolean checked) {
    this.checked = checked;
    checkMark.isInvisible = !checked;
  }
  
  /* Events */
  @Override
  public final void handleEvent(Event event) {
    if (event.source == this) {
      if (event.message.equals("press")) {
        this.setChecked(!this.checked);
      }
    }
    
    if (!event.isStopped()) {
    super.handleEvent(event);
    }
  }
};
