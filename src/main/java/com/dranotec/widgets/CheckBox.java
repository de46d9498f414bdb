/*
 * Builds a clickable check box from an outline square, an X-shaped mark and a black background,
 * each embedded under its own name and placed at depth 0, -1 and -2. The widget is scaled to 16 by
 * 16, so the unit-sized shapes become 16 units wide, and it gets a box bounding component and a
 * button child for pointer input. A press event whose source is the box itself toggles the checked
 * flag, and the only visible effect is hiding or showing the mark. The state survives serialize
 * and deserialize under the CheckBox tag, and copyInto finds the embedded parts in the copy again
 * by name.
 */
package com.dranotec.widgets;

import com.dranotec.core.Asset;
import com.dranotec.core.BoundingBoxComponent;
import com.dranotec.core.CButton;
import com.dranotec.core.Copyable;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.ErrorInfo;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.TagDataWriter;
import com.dranotec.core.TagDataReader;
import com.dranotec.engine.Line;
import com.dranotec.engine.Polygon;
import com.dranotec.engine.Shape;
import com.dranotec.engine.ShapeType;

public final class CheckBox extends DrawableObject {
  /* Base stuff */
  // Private
  private CButton pointer;
  /**
   * The field initializer runs before the constructor body, so outline exists when the body
   * configures it; the name "outside" is how copyInto finds it again.
   */
  private Polygon outline = Polygon.obtainNamed("outside");
  private Polygon checkMark;
  private DrawableObject background;
  private boolean checked;

  // Constructor
  private CheckBox(String name) {
    super(name);

    /* Build the box and check mark */
    outline.color.setColor(0.25f, 0.25f, 0.25f, 1.0f);
    outline.setLineThickness(2.0f, true);
    // The four lines trace the unit square's edges from corner (-0.5, -0.5) counter-clockwise.
    outline.addShape(Line.create(-0.5f, -0.5f, 0.5f, -0.5f));
    outline.addShape(Line.create(0.5f, -0.5f, 0.5f, 0.5f));
    outline.addShape(Line.create(0.5f, 0.5f, -0.5f, 0.5f));
    outline.addShape(Line.create(-0.5f, 0.5f, -0.5f, -0.5f));
    this.embed(outline);

    checkMark = Polygon.obtainNamed("check");
    checkMark.color.setColor(255, 0, 0, 1.0f);
    checkMark.setLineThickness(2.0f, true);
    // The two diagonals of the same unit square cross to form the X.
    checkMark.addShape(Line.create(-0.5f, -0.5f, 0.5f, 0.5f));
    checkMark.addShape(Line.create(0.5f, -0.5f, -0.5f, 0.5f));
    checkMark.location.set(0.0f, 0.0f, -1.0f);
    this.embed(checkMark);

    /* Background (black square) */
    background = DrawableObject.obtain("bg");
    background.graphics.setAsset(Asset.load("gfx/pixel"));
    background.color.setColor(0.0f, 0.0f, 0.0f, 1.0f);
    background.location.set(0, 0, -2.0f);
    embed(background);
    // Scaling the widget rather than each shape keeps all the parts aligned.
    scale.set(16.0f, 16.0f);

    /* Set up bounding box */
    BoundingBoxComponent bb = new BoundingBoxComponent("button_bounding_box");
    bb.setShape(Shape.create(ShapeType.BOX, 0.5f));
    addChild(bb);

    /* Set up button widget */
    pointer = CButton.instance();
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
    // Visibility of the mark is the only thing tied to the flag.
    checkMark.invisible = !checked;
  }
  
  /* Events */
  @Override
  public final void handleEvent(Event event) {
    // Only presses sent by this box toggle it, and press events from other sources pass through
    // untouched.
    if (event.source == this) {
      if (event.message.equals("press")) {
        this.setChecked(!this.checked);
      }
    }
    
    // Unconsumed events continue to the base handler.
    if (!event.isConsumed()) {
    super.handleEvent(event);
    }
  }

  /* Serialization */
  @Override
  public final void serialize(TagDataWriter writer) {
    writer.openTag("CheckBox");
    // Any deserialize actions are written first, then checked, then the base block; the reader
    // below accepts keys in any order and ignores unknown ones.
    applyDeserializeAction(writer, "<CheckBox>");
    writer.writeBoolean("checked", checked);
    writer.writeKey("base");
    super.serialize(writer);
    writer.closeTag();
  }

  public static CheckBox deserialize(String path, CheckBox obj) {
    TagDataReader reader = new TagDataReader(path);
    // A mismatched root tag posts an error event, but reading still continues.
    if (!reader.getRootTag().equals("<CheckBox>")) {
      ErrorInfo error = ErrorInfo.forKey("data_cast_fail");
      error.addNote(reader.getRootTag() + " =/= <CheckBox>");
      Event.postWithData(null, EventType.ERROR, "data_cast_fail", error);
    }
    // Passing an existing box fills it in place instead of creating one.
    if (obj == null) {
      obj = new CheckBox("obj");
    }
    while (reader.hasNext()) {
      String tag = reader.next();
      if (tag.equals("checked")) {
        obj.setChecked(reader.nextBoolean());
      } else if (tag.equals("base")) {
        // The base entry is a nested block parsed into the same object.
        DrawableObject.parse(reader.next(), obj);
      } else if (tag.equals("deserialize_action")) {
        obj.addDeserializeAction("<CheckBox>", reader.next());
      }
    }
    return obj;
  }

  /* Copying */
  @Override
  public final Copyable copy() {
    return copyInto(null);
  }

  @Override
  public final Copyable copyInto(Copyable obj) {
    if (obj == null) {
      obj = new CheckBox("obj");
    }
    // The base copy runs first so the copy's children and embedded objects exist before they are
    // looked up by name.
    super.copyInto(obj);
    CheckBox box = (CheckBox) obj;
    box.pointer = (CButton) box.getChildNamed("CButton");
    box.outline = (Polygon) box.findEmbedded("outside");
    box.checkMark = (Polygon) box.findEmbedded("check");
    box.background = box.findEmbedded("bg");
    // This also sets the copy's mark visibility to match.
    box.setChecked(checked);
    return box;
  }
};
