/*
 * Stores library objects in load order, so a symbol's id is its position in that order, and
 * advances their playing sprites once per frame. load reads linked_object entries from tag text,
 * and writeTo writes them back in the same form.
 */
package com.dranotec.core;

import java.util.ArrayList;

// Holds the drawable objects that symbols refer to by index.
public final class SymbolLibrary {

  private ArrayList objects;

  private float lastScale;

	public SymbolLibrary() {
		objects = new ArrayList();
		// Starting at -1 lets the first updateScale call run for any time value other than -1.
		lastScale = -1f;
	}
	
	private void addObject(DrawableObject object) {
    objects.add(object);
  }

	public final DrawableObject getObject(int index) {
		if (index >= 0 && index < objects.size()) {
			return (DrawableObject)objects.get(index);
		} else {
			return null;
		}
	}

	public final int getSize() {
		return objects.size();
	}
	
	// Updates every playing sprite in the library, once per new time value.
	public final void updateScale(float scale, float elapsedTime) {
    // Repeated calls with the same time value return early, so drawers that share this library
    // update its sprites once per frame, using the step of the first caller.
    if (elapsedTime == lastScale) {
      return;
    }
    
    lastScale = elapsedTime;
    
    DrawableObject object;

    for (int i = 0; i < objects.size(); i++) {
      object = (DrawableObject)objects.get(i);
      
      if (object.graphics.currentSprite.isPlaying()) {
        object.graphics.currentSprite.update(scale);
      }
    }
	}
  
  public static SymbolLibrary load(String xml) {
    TagDataReader reader = new TagDataReader(xml);

    // A wrong root tag posts an error event, but parsing still goes on.
    if (reader.getRootTag().equals("<SymbolLibrary>") == false) {
      ErrorInfo error = ErrorInfo.forKey("data_cast_fail");
      error.addNote(reader.getRootTag() + " =/= <SymbolLibrary>");
      Event.postWithData(null, EventType.ERROR, "data_cast_fail", error);
    }
    
    SymbolLibrary library = new SymbolLibrary();
    
    String key;
    while (reader.hasNext()) {
      key = reader.next();
      
      // Only linked_object keys are read; the token after each one goes to DataFiles.loadObject,
      // and other keys are skipped.
      if (key.equals("linked_object") == true) {
        library.addObject((DrawableObject)DataFiles.loadObject(reader.next()));
      }
    }
    
    return library;
  }
  
	private void writeTo(TagDataWriter writer) {
    writer.openTag("SymbolLibrary");
    
    DrawableObject sprite;
    for (int i = 0; i < objects.size(); i++) {
      writer.writeKey("linked_object");

      sprite = (DrawableObject)objects.get(i);

      sprite.serialize(writer);
    }
    writer.closeTag();
  }
}
