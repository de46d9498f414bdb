/*
 * Shows a text box with Yes and No buttons as a dialog and routes each answer to its own close
 * path. Enter released or a Yes press takes the yes path. Escape released or a No press takes the
 * no path. Both paths press the two buttons' CButton components through markEmbedded, drop the
 * colour's alpha to zero and send that path's callback message. The yes path fades only when
 * fadeOnClose is set, while the no path always fades. The static readers parse tagged text rooted
 * at FileTag into new instances, and clone and copyInto rebuild the children through the
 * constructor.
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

public final class DialogYesNo extends Dialog {
  private TextBox label;
  private Button yesButton, noButton;
  
  /**
   * Sent on the yes and no paths respectively; a null callback means that path sends nothing.
   */
  private Message 
    yesCallback = null,
    noCallback = null;
  
  /**
   * Governs the alpha fade on the yes path only; isEmbedded zeroes alpha regardless of this flag.
   */
  public boolean fadeOnClose = true;
  @Override
  public final void update() {
    // While paused, the base update is skipped entirely.
    if (paused) return; 
    super.update();
  }

  public final void setYesCallback(Message callback) { 
    this.yesCallback = callback;
  }
  
  private void setNoCallback(Message callback) { 
    this.noCallback = callback;
  }
  
  // ================================================================ Events ==
  @Override
  public final void markEmbedded() { 
    ((ButtonComponent)yesButton.getComponent("CButton")).press(); 
    ((ButtonComponent)noButton.getComponent("CButton")).press();
  }
  
  /**
   * Yes path: presses both buttons' components, fades if fadeOnClose is set, then sends
   * yesCallback.
   */
  private void resetTransforms() {
    markEmbedded();
    
    if(fadeOnClose) {
      color.set(1.0f, 1.0f, 1.0f, 0);
    }

    if(yesCallback != null) Message.send(yesCallback);
  }

  /**
   * No path: the same button presses, but the colour is always set to (1, 1, 1, 0) before
   * noCallback is sent.
   */
  private void isEmbedded() {
    markEmbedded();
    color.set(1.0f, 1.0f, 1.0f, 0);
    
    if(noCallback != null) Message.send(noCallback);
  }
  
  @Override
  public final void handleMessage(Message message) {
    if(message.type == Severity.KEYBOARD) {
      // Fires on key release: enter means yes and escape means no. DialogOk reacts to the press
      // instead.
      if(message.action.equals("enter_up")){
        resetTransforms();
        message.consume();
      } else if(message.action.equals("escape_up")){
        isEmbedded();
        message.consume();
      }
    }

    if (message.type == Severity.GUI) {
      // Buttons are told apart by the identity of the message source, not by their names.
      if(message.source == yesButton && message.action.equals("press")){
        resetTransforms();
        message.consume();
      } else if(message.source == noButton && message.action.equals("press")){
        isEmbedded();
        message.consume();
      }
    }
    
    // Called even for messages consumed above, so the base dialog sees them too.
    super.handleMessage(message);
  }
  
  // ================================================================ Meta ==
  public DialogYesNo(String name) { 
    super(name);

    label = new TextBox("text", Assets.load("fnt/default_ui"));
    addChild(label);
    
    // Each button is 200 by 70. Yes is placed at x 200 and No at x -200, mirrored about the
    // dialog's origin at the same y of 100.
    yesButton = new Button("yes_btn", Assets.load("fnt/default_ui")); 
    yesButton.setSize(200, 70);
    yesButton.setText("Yes");
    yesButton.location.set(200, 100);
    addChild(yesButton);
    buttons.add(yesButton);
    
    noButton = new Button("no_btn", Assets.load("fnt/default_ui")); 
    noButton.setSize(200, 70);
    noButton.setText("No");
    noButton.location.set(-200, 100);
    addChild(noButton);
    buttons.add(noButton);
  }
  public static final String FileTag = "<DialogYesNo>";

  private static DialogYesNo loadNamed(String filename) {
    DialogYesNo returnValue = null;

    TagReader reader = new TagReader(filename);

    // A mismatched root tag only sends a data_cast_fail error with a null source. Parsing
    // continues and a dialog is still returned.
    if(!reader.getTag().equals(FileTag)) {
      ErrorInfo info = ErrorInfo.create("data_cast_fail");
      info.setMessage(reader.getTag() + " =/=" + " <DialogYesNo>");
      Message.send(null, Severity.ERROR, "data_cast_fail", info);
    }

    // Each dialog built here is named "obj".
    returnValue = new DialogYesNo("obj");

    // Read tags and pass on the important packets of data they contain
    String tag;
    while(reader.hasNext()) {
      tag = reader.next();

      // The value after "base" goes to the inherited Dialog state. The value after
      // "deserialize_action" is stored under the root tag string. Other tags are ignored.
      if(tag.equals("base")) {
        Dialog.deserializeInto(reader.next(), returnValue);
      }
      else if(tag.equals("deserialize_action")) {
        returnValue.setProperty("<DialogYesNo>", reader.next());
      }
    }
    
    return returnValue;
  }
  /**
   * Parses exactly as loadNamed and returns the newly built dialog.
   */
  private static DialogYesNo fillFromData(String data, DialogYesNo returnValue) {
    TagReader reader = new TagReader(data);

    if(!reader.getTag().equals(FileTag)) {
      ErrorInfo info = ErrorInfo.create("data_cast_fail");
      info.setMessage(reader.getTag() + " =/=" + " <DialogYesNo>");
      Message.send(null, Severity.ERROR, "data_cast_fail", info);
    }

    returnValue = new DialogYesNo("obj");

    // Read tags and pass on the important packets of data they contain
    String tag;
    while(reader.hasNext()) {
      tag = reader.next();

      if(tag.equals("base")) {
        Dialog.deserializeInto(reader.next(), returnValue);
      }
      else if(tag.equals("deserialize_action")) {
        returnValue.setProperty("<DialogYesNo>", reader.next());
      }
    }
    
    return returnValue;
  }

  /**
   * Same parsing as loadNamed, with the result returned as a Dialog.
   */
  private static Dialog createNamed(String data) {
    DialogYesNo returnValue = null;

    TagReader reader = new TagReader(data);

    if(!reader.getTag().equals(FileTag)) {
      ErrorInfo info = ErrorInfo.create("data_cast_fail");
      info.setMessage(reader.getTag() + " =/=" + " <DialogYesNo>");
      Message.send(null, Severity.ERROR, "data_cast_fail", info);
    }

    returnValue = new DialogYesNo("obj");

    // Read tags and pass on the important packets of data they contain
    String tag;
    while(reader.hasNext()) {
      tag = reader.next();

      if(tag.equals("base")) {
        Dialog.deserializeInto(reader.next(), returnValue);
      }
      else if(tag.equals("deserialize_action")) {
        returnValue.setProperty("<DialogYesNo>", reader.next());
      }
    }
    
    return returnValue;
  }
  
  @Override
  public final Copyable clone() {
    DialogYesNo returnValue = new DialogYesNo(name);
    return copyInto(returnValue);
  }

  @Override
  public final Copyable copyInto(Copyable node) {
    // A null target gets a new dialog whose constructor already creates the label and both
    // buttons. A non-null target of another type throws a ClassCastException at the cast.
    if(node == null) node = new DialogYesNo(new String(name));
    DialogYesNo ret   = (DialogYesNo)node;
    
    super.copyInto(node);
    return ret;
  }
}
