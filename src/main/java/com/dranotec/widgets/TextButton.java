/*
 * Builds a button with a centered text label over a grey background at depth -1, with a box
 * bounding component and a button widget child for pointer input. After initialize registers it
 * for GUI events, rollover and rollout events whose source is the button itself switch the
 * background between a normal color and a lighter hover color. Its size is the background's scale,
 * and setText resizes it to fit the label unless the position lock is set. Serialization writes
 * the background color and the base block, three static readers parse that format into a newly
 * created button, and copyTo re-finds the parts by name and copies both colors.
 */
package com.dranotec.widgets;

import com.dranotec.engine.Asset;
import com.dranotec.engine.AnimatedColor;
import com.dranotec.engine.BoundingBox;
import com.dranotec.engine.ButtonWidget;
import com.dranotec.engine.Copyable;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.ErrorInfo;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.HorizontalAlign;
import com.dranotec.engine.Shape;
import com.dranotec.engine.ShapeType;
import com.dranotec.engine.TagDataReader;
import com.dranotec.engine.TagDataWriter;
import com.dranotec.engine.TextWidget;
import com.dranotec.engine.VerticalAlign;

public final class TextButton extends DrawableObject {
  /* Base stuff */
  // Private
  private DrawableObject background;
  private TextWidget label;
  private ButtonWidget pointer;
  /**
   * normalColor is the resting background color and hoverColor the rollover one;
   * setBackgroundColor recomputes both together.
   */
  private AnimatedColor normalColor;
  private AnimatedColor hoverColor;
  private float timer;
  private boolean positionLocked;

  // Constructor
  private TextButton(String name, Asset asset) {
    super(name);
    background = DrawableObject.obtain("bg");
    // A single-pixel graphic that the background's scale stretches to the button's size.
    background.graphics.linkObject(Asset.load("gfx/pixel"));
    background.color.setRgba(169, 169, 169, 1.0f);
    background.location.set(0, 0, -1.0f);
    // Embedded under the name "bg", which copyTo uses to find it again.
    addEmbedded(background);

    label = new TextWidget("text", null);
    label.setAlignment(HorizontalAlign.CENTER, VerticalAlign.CENTER);
    addEmbedded(label);

    /* Set up bounding box */
    BoundingBox bb = new BoundingBox("button_bounding_box");
    bb.setShape(Shape.create(ShapeType.BOX, 0.5f));
    bb.lockToDimensions = true;
    addChild(bb);

    /* Set up button widget */
    pointer = ButtonWidget.newInstance();
    addChild(pointer);

    // The normal color matches the background color set above, and the hover color is lighter.
    normalColor = new AnimatedColor(169, 169, 169, 1.0f);
    hoverColor = new AnimatedColor(200, 200, 200, 1.0f);
    timer = 0.0f;
    positionLocked = false;
  }

  @Override
  public final void initialize() {
    // The initialized guard ensures the GUI registration below happens only once per button.
    if (initialized) return;
    super.initialize();
    Event.register(this, EventType.GUI);
  }

  /* Drawing */
  private void setBackgroundColor(float r, float g, float b, float a) {
    normalColor.setRgba(r, g, b, a);
    background.color.setRgba(r, g, b, a);

    // The hover color is each channel times 1.18, with red, green and blue raised to at least
    // 0.25: normal (0.1, 0.5, 0.8) gives hover (0.25, 0.59, 0.944), while alpha is unchanged.
    hoverColor.setRgba(r*1.18f, g*1.18f, b*1.18f, a);
    if (hoverColor.red < 0.25f) {
      hoverColor.red = 0.25f;
    }

    if (hoverColor.green < 0.25f) {
      hoverColor.green = 0.25f;
    }

    if (hoverColor.blue < 0.25f) {
      hoverColor.blue = 0.25f;
    }
  }

  private void setLabelColor(float r, float g, float b, float a) {
    label.color.setRgba(r, g, b, a);
  }

  @Override
  public final float getBoundsWidth() {
    // Bounds come from the background because setSize resizes it and not the label.
    return background.getBoundsWidth();
  }

  @Override
  public final float getBoundsHeight() {
    return background.getBoundsHeight();
  }

  @Override
  public final void setSize(float width, float height) {
    // While the lock is set, every resize is ignored, including those from setText and copyTo,
    // until unlockPosition clears it.
    if (positionLocked) return;

    width += 0.0f;
    height += 0.0f;
    super.setSize(width, height);
    // The background's scale is the requested size, so the bounds reported above follow it.
    background.scale.set(width, height);
  }

  private void moveTo(float x, float y) {
    background.scale.set(x, y);
    // Setting the lock stops later setSize calls from changing the background.
    positionLocked = true;
  }
  
  private void unlockPosition() {
    positionLocked = false;
  }

  private void setText(String text) {
    label.obtainInstance(text);
    // After the new text, the button is sized to the label's bounds so it grows or shrinks to fit.
    setSize(label.getBoundsWidth(), label.getBoundsHeight());
  }

  /* Events */
  @Override
  public final void handleEvent(Event event) {
    if (event.type == EventType.GUI) {
      if (event.source == this) {
        if (event.message.equals("rollover")) {
          // The hover color is applied only when the pointer widget reports priority, but rollout
          // always restores the normal color, so the button cannot stay highlighted.
          if (pointer.getPriorityFromAncestor()) {
            background.color.setRgba(hoverColor.red, hoverColor.green, hoverColor.blue, hoverColor.alpha);
          }
        } else if (event.message.equals("rollout")) {
          background.color.setRgba(normalColor.red, normalColor.green, normalColor.blue, normalColor.alpha);
        }
      }
    }

    // Stopped events are not passed to the base handler.
    if (!event.isStopped()) {
      super.handleEvent(event);
    }
  }

  /* Serialization and parsing */
  @Override
  public final void serialize(TagDataWriter writer) {
    writer.openTag("TextButton");
    // Write order is actions, bg_color, then the base block.
    serializeActions(writer, "<TextButton>");

    // Only the current background color is stored; on read, setBackgroundColor derives the hover
    // color from it again.
    writer.writeKey("bg_color");
    background.color.serialize(writer);

    // Base
    writer.writeKey("base");
    super.serialize(writer);
    writer.closeTag();
  }

  private static TextButton deserialize(String data) {
    TagDataReader reader = new TagDataReader(data);
    TextButton created = null;
    // A wrong header posts an error event, but reading still continues.
    if (!(reader.getHeader().equals("<TextButton>"))) {
      ErrorInfo error = ErrorInfo.forTag("data_cast_fail");
      error.addDetail(reader.getHeader() + " =/= <TextButton>");
      Event.throwEventWithData(null, EventType.ERROR, "data_cast_fail", error);
    }

    // Read
    created = new TextButton("obj", null);
    while (reader.hasNext()) {
      String key = reader.next();
      if (key.equals("bg_color")) {
        // Restoring the color through setBackgroundColor sets the normal color, the live
        // background color and the hover color together.
        AnimatedColor col = AnimatedColor.deserialize(reader.next());
        created.setBackgroundColor(col.red, col.green, col.blue, col.alpha);
      } else if (key.equals("base")) {
        // The base entry is a nested block parsed into the same button.
        DrawableObject.parse(reader.next(), created);
      } else if (key.equals("deserialize_action")) {
        created.addDeserializeAction("<TextButton>", reader.next());
      }
    }

    return created;
  }

  private static TextButton deserializeInto(String data, TextButton target) {
    TagDataReader reader = new TagDataReader(data);
    TextButton created = null;
    // The header check and key handling match deserialize.
    if (!(reader.getHeader().equals("<TextButton>"))) {
      ErrorInfo error = ErrorInfo.forTag("data_cast_fail");
      error.addDetail(reader.getHeader() + " =/= <TextButton>");
      Event.throwEventWithData(null, EventType.ERROR, "data_cast_fail", error);
    }

    // Read
    created = new TextButton("obj", null);
    while (reader.hasNext()) {
      String key = reader.next();
      if (key.equals("bg_color")) {
        AnimatedColor col = AnimatedColor.deserialize(reader.next());
        created.setBackgroundColor(col.red, col.green, col.blue, col.alpha);
      } else if (key.equals("base")) {
        DrawableObject.parse(reader.next(), created);
      } else if (key.equals("deserialize_action")) {
        created.addDeserializeAction("<TextButton>", reader.next());
      }
    }

    return created;
  }

  /* Copying */
  @Override
  public final Copyable copy() {
    return copyTo(null);
  }

  @Override
  public final Copyable copyTo(Copyable destination) {
    if (destination == null) destination = new TextButton("obj", null);
    // The base copy runs first so the children and embedded objects exist in the destination
    // before they are looked up by name.
    super.copyTo(destination);

    TextButton created = (TextButton)destination;
    created.pointer = (ButtonWidget)created.getChild("cbutton");
    created.background = (DrawableObject)created.findEmbedded("bg");
    created.label = (TextWidget)created.findEmbedded("text");
    // The color values are copied into the destination's own AnimatedColor objects, so later
    // changes to one button leave the other unchanged.
    created.normalColor.setRgba(normalColor.red, normalColor.green, normalColor.blue, normalColor.alpha);
    created.hoverColor.setRgba(hoverColor.red, hoverColor.green, hoverColor.blue, hoverColor.alpha);
    // Reapplying the size from the copied background goes through setSize, so a destination with
    // its lock set keeps its current size.
    created.setSize(created.background.getBoundsWidth(), created.background.getBoundsHeight());

    return created;
  }

  /**
   * Reads the same format as deserialize and returns the new button typed as a DrawableObject.
   */
  private static DrawableObject parseInstance(String source) {
    TagDataReader reader = new TagDataReader(source);
    TextButton created = null;
    if (!(reader.getHeader().equals("<TextButton>"))) {
      ErrorInfo error = ErrorInfo.forTag("data_cast_fail");
      error.addDetail(reader.getHeader() + " =/= <TextButton>");
      Event.throwEventWithData(null, EventType.ERROR, "data_cast_fail", error);
    }

    // Read
    created = new TextButton("obj", null);
    while (reader.hasNext()) {
      String key = reader.next();
      if (key.equals("bg_color")) {
        AnimatedColor col = AnimatedColor.deserialize(reader.next());
        created.setBackgroundColor(col.red, col.green, col.blue, col.alpha);
      } else if (key.equals("base")) {
        DrawableObject.parse(reader.next(), created);
      } else if (key.equals("deserialize_action")) {
        created.addDeserializeAction("<TextButton>", reader.next());
      }
    }

    return created;
  }
};
