/*
 * Shows a text box and a single OK button as a dialog. It closes when the button is pressed or
 * when the enter or escape key goes down. Closing presses the button's CButton component, sets the
 * colour's alpha to zero when flashOnClose is set, and sends the stored callback message. Three
 * static readers each parse tagged text whose root tag should be FileTag into a new instance.
 * clone and copyInto let the constructor build the children and then copy only the base state.
 */
package com.dranotec.princess;

import com.dranotec.engine.Assets;
import com.dranotec.engine.ButtonComponent;
import com.dranotec.drawable.Copyable;
import com.dranotec.drawable.ErrorInfo;
import com.dranotec.drawable.Message;
import com.dranotec.drawable.Severity;
import com.dranotec.drawable.TagReader;
import com.dranotec.engine.TextBox;
import com.dranotec.engine.gui.Button;

/** Dialog with a single OK button */
public final class DialogOk extends Dialog {
  private TextBox label;
  private Button okButton;
  /**
   * Message sent on close; while it is null, closing sends nothing.
   */
  private Message callback = null;
  private boolean flashOnClose = true;
  
  @Override
  public final void update() {
    // While paused, the whole base update is skipped for this dialog.
    if (paused) return; 
    super.update();
  }

  private void setCallback(Message callback) {
    this.callback = callback; 
  }

  /**
   * Relies on the label having been added under the child name "text" in the constructor.
   */
  private void setTextPosition(float x, float y) {
    findChild("text").location.set(x, y);
  }
  
  private void setButtonPosition(float x, float y) {
    okButton.location.set(x, y);
  }
  // ================================================================ Events ==
  @Override
  public final void markEmbedded() { ((ButtonComponent)okButton.getComponent("CButton")).press(); }
  
  private void resetTransforms() {
    markEmbedded();
    
    // RGB is reset to white along with the zero alpha, so a tinted dialog ends as (1, 1, 1, 0).
    if(flashOnClose) {
      color.set(1.0f, 1.0f, 1.0f, 0);
    }

    // Sent after the colour change, so the callback's handler runs with the dialog already at
    // alpha zero.
    if(callback != null) Message.send(callback);
  }

  @Override
  public final void handleMessage(Message message) {
    if(message.type == Severity.KEYBOARD) {
      // Reacts to the key-down actions, while DialogYesNo waits for the key release.
      if(message.action.equals("enter_press")||message.action.equals("escape_press")){
        resetTransforms();
        message.consume();
      }
    }

    if (message.type == Severity.GUI) {
      if(message.source == okButton && message.action.equals("press")){
        resetTransforms();
        message.consume();
      } 
    }
    
    // Reached even after consume(), so the base dialog still receives every message, including the
    // ones handled above.
    super.handleMessage(message);
  }
  // ================================================================ Meta ==
  private DialogOk(String name) { 
    super(name);

    // The child name "text" is what setTextPosition looks up.
    label = new TextBox("text", Assets.load("fnt/default_ui"));
    addChild(label);
    
    okButton = new Button("ok_btn", Assets.load("fnt/default_ui")); 
    okButton.textSize = 30;
    okButton.setText("OK");
    okButton.location.set(0, 100);
    addChild(okButton);
    buttons.add(okButton);
  }
  public static final String FileTag = "<DialogOk>";

  private static DialogOk loadNamed(String filename) {
    DialogOk returnValue = null;

    TagReader reader = new TagReader(filename);

    // A wrong root tag only sends a data_cast_fail error message with a null source. Parsing goes
    // on and a dialog is still returned.
    if(!reader.getTag().equals(FileTag)) {
      ErrorInfo info = ErrorInfo.create("data_cast_fail");
      info.setMessage(reader.getTag() + " =/=" + " <DialogOk>");
      Message.send(null, Severity.ERROR, "data_cast_fail", info);
    }

    // Each instance built here is named "obj", whatever the data holds.
    returnValue = new DialogOk("obj");

    // Read tags and pass on the important packets of data they contain
    String tag;
    while(reader.hasNext()) {
      tag = reader.next();

      // The value after a "base" tag feeds the inherited Dialog state. The value after
      // "deserialize_action" is stored as the property keyed by the root tag string. Other tags
      // are ignored.
      if(tag.equals("base")) {
        Dialog.deserializeInto(reader.next(), returnValue);
      }
      else if(tag.equals("deserialize_action")) {
        returnValue.setProperty("<DialogOk>", reader.next());
      }
    }
    
    return returnValue;
  }
  /**
   * Parses exactly as loadNamed and returns the newly built dialog.
   */
  private static DialogOk fillFromData(String data, DialogOk returnValue) {
    TagReader reader = new TagReader(data);

    if(!reader.getTag().equals(FileTag)) {
      ErrorInfo info = ErrorInfo.create("data_cast_fail");
      info.setMessage(reader.getTag() + " =/=" + " <DialogOk>");
      Message.send(null, Severity.ERROR, "data_cast_fail", info);
    }

    returnValue = new DialogOk("obj");

    // Read tags and pass on the important packets of data they contain
    String tag;
    while(reader.hasNext()) {
      tag = reader.next();

      if(tag.equals("base")) {
        Dialog.deserializeInto(reader.next(), returnValue);
      }
      else if(tag.equals("deserialize_action")) {
        returnValue.setProperty("<DialogOk>", reader.next());
      }
    }
    
    return returnValue;
  }

  /**
   * Same parsing as loadNamed, with the result returned as a Dialog.
   */
  private static Dialog createNamed(String data) {
    DialogOk returnValue = null;

    TagReader reader = new TagReader(data);

    if(!reader.getTag().equals(FileTag)) {
      ErrorInfo info = ErrorInfo.create("data_cast_fail");
      info.setMessage(reader.getTag() + " =/=" + " <DialogOk>");
      Message.send(null, Severity.ERROR, "data_cast_fail", info);
    }

    returnValue = new DialogOk("obj");

    // Read tags and pass on the important packets of data they contain
    String tag;
    while(reader.hasNext()) {
      tag = reader.next();

      if(tag.equals("base")) {
        Dialog.deserializeInto(reader.next(), returnValue);
      }
      else if(tag.equals("deserialize_action")) {
        returnValue.setProperty("<DialogOk>", reader.next());
      }
    }
    
    return returnValue;
  }
  
  @Override
  public final Copyable clone() {
    DialogOk returnValue = new DialogOk(name);
    return copyInto(returnValue);
  }

  @Override
  public final Copyable copyInto(Copyable node) {
    // A null target gets a fresh dialog whose constructor already builds the label and the OK
    // button, so super.copyInto only has to copy base state. A non-null target of another type
    // fails the cast with a ClassCastException.
    if(node == null) node = new DialogOk(new String(name));
    DialogOk ret   = (DialogOk)node;
    
    super.copyInto(node);
    return ret;
  }
}
