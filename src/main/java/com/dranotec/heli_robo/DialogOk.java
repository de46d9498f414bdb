/*
 * Shows a message with a single OK button and closes when the player confirms. Enter or Escape
 * releases go through postButtonAction, which disables the button, closes when fadeOnClose is set
 * and then dispatches closeAction. A click instead plays a sound and bounces the button, and the
 * dialog closes only when the button later reports reached_target_location. The static parsers
 * read tagged data whose root must be <DialogOk>, fill a new dialog named "obj" and pass base and
 * action payloads on to Dialog.
 */
package com.dranotec.heli_robo;

import com.dranotec.core.CButton;
import com.dranotec.core.Asset;
import com.dranotec.core.Copyable;
import com.dranotec.core.DrawableObject;
import com.dranotec.core.EasingType;
import com.dranotec.core.ErrorInfo;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.SoundPlayer;
import com.dranotec.core.TagDataReader;
import com.dranotec.core.TextLabel;
import com.dranotec.demonshymn.Dialog;

public final class DialogOk extends Dialog
{
   //============================================================================
   private TextLabel label;
   /**
    * Compared by identity with each event's source in handleEvent, so GUI and GAME events from
    * other objects are left to the base handler.
    */
   private DrawableObject okButton;
   /**
    * Stays null unless set; when null, confirming only disables the button and closes.
    */
   private Event closeAction = null;
   /**
    * Read only by postButtonAction, the keyboard path; when false, Enter or Escape disables the
    * button and dispatches closeAction but leaves the dialog open.
    */
   private boolean fadeOnClose = true;
   //----------------------------------------------------------------------------

   public DialogOk(final String n)
   {
      super(n);

      label = new TextLabel("text", Asset.load("fnt/default_ui"));
      embed(label);

      okButton = DrawableObject.obtain("ok_btn");
      okButton.graphics.setAsset(Asset.load("gfx/ui/ok_btn"));
      okButton.location.set(0.0f, 0.0f);
      // disableButtons later finds this child by the name "CButton", so it relies on the child
      // carrying that name.
      okButton.addChild(CButton.instance());
      embed(okButton);
      buttons.add(okButton);
   }
   //----------------------------------------------------------------------------
   @Override
   public final void initialize()
   {
      // Repeated calls return here, so Dialog's setup runs once per instance.
      if(initialized)
      {
         return;
      }
      super.initialize();
   }
   //----------------------------------------------------------------------------
   private void setCloseAction(final Event e)
   {
      closeAction = e;
   }
   //----------------------------------------------------------------------------
   private void setTextPosition(final float x, final float y)
   {
      // Finds the label through the embedded name "text" given in the constructor, which is the
      // same object held in label.
      findEmbedded("text").location.set(x, y);
   }
   //----------------------------------------------------------------------------
   private void setButtonPosition(final float x, final float y)
   {
      okButton.location.set(x, y);
   }
   //----------------------------------------------------------------------------
   @Override
   public final void disableButtons()
   {
      final CButton b = ((CButton)okButton.getChildNamed("CButton"));
      b.disable();
   }
   //----------------------------------------------------------------------------
   private void postButtonAction()
   {
      disableButtons();

      if(fadeOnClose)
      {
         close();
      }
      // Dispatched after close(), so handlers of closeAction run with the dialog already closing.
      if(closeAction != null)
      {
         Event.dispatch(closeAction);
      }
   }
   //----------------------------------------------------------------------------
   @Override
   public final void handleEvent(final Event e)
   {
      if(e.type == EventType.KEYBOARD)
      {
         // Only key releases count, and both keys confirm because there is no other choice.
         if(e.message.equals("enter_up") || e.message.equals("escape_up"))
         {
            postButtonAction();
            e.cancel();
         }
      }
      if(e.type == EventType.GUI)
      {
         if(e.source == okButton && e.message.equals("press"))
         {
            SoundPlayer.play2(SoundPlayer.create("button_press", Asset.load("snd/sfx/button_press")));

            disableButtons();
            // translate lifts the button 64 units at once and moveBy carries it back by the same
            // 64 with elastic easing, so it ends where it began; a button at y 0 jumps to -64 and
            // springs back to 0.
            okButton.location.translate(0.0f, -64.0f);
            okButton.location.moveBy(0.0f, 64.0f, 0.0f, 0.5f, EasingType.ELASTICOUT);

            e.cancel();
         }
      }
      if(e.type == EventType.GAME)
      {
         // The end of that bounce is what closes the dialog; this path calls close() directly and
         // does not dispatch closeAction.
         if(e.message.equals("reached_target_location") && e.source == okButton)
         {
            close();

            e.cancel();
         }
      }
      // Every event, cancelled or not, still reaches Dialog.handleEvent.
      super.handleEvent(e);
   }
   //----------------------------------------------------------------------------
   private static DialogOk obtainInstance(final String dataString)
   {
      TagDataReader i = null;
      i = new TagDataReader(dataString);

      // A wrong root tag posts a data_cast_fail ERROR event noting the tag found, for example
      // "<Foo> =/= <DialogOk>", and parsing still goes on.
      if(!i.getRootTag().equals("<DialogOk>"))
      {
         final ErrorInfo eI = ErrorInfo.forKey("data_cast_fail");
         eI.addNote(i.getRootTag() + " =/= <DialogOk>");
         Event.postWithData(null, EventType.ERROR, "data_cast_fail", eI);
      }

      final DialogOk d = new DialogOk("obj");
      // Tokens are read as command then payload: "base" hands the next token to Dialog.deserialize
      // and "deserialize_action" stores it under <DialogOk>; any other token is consumed on its
      // own.
      while(i.hasNext())
      {
         final String cmd = i.next();
         if(cmd.equals("base"))
         {
            Dialog.deserialize(i.next(), d);
         }
         else if(cmd.equals("deserialize_action"))
         {
            d.addDeserializeAction("<DialogOk>", i.next());
         }
      }

      return d;

   }
   //----------------------------------------------------------------------------
   private static DialogOk deserializeInto(final String dataString, final DialogOk d)
   {
      TagDataReader i = null;
      i = new TagDataReader(dataString);

      if(!i.getRootTag().equals("<DialogOk>"))
      {
         final ErrorInfo eI = ErrorInfo.forKey("data_cast_fail");
         eI.addNote(i.getRootTag() + " =/= <DialogOk>");
         Event.postWithData(null, EventType.ERROR, "data_cast_fail", eI);
      }

      final DialogOk dB = new DialogOk("obj");
      while(i.hasNext())
      {
         final String cmd = i.next();
         if(cmd.equals("base"))
         {
            Dialog.deserialize(i.next(), dB);
         }
         else if(cmd.equals("deserialize_action"))
         {
            dB.addDeserializeAction("<DialogOk>", i.next());
         }
      }

      return dB;

   }
   //----------------------------------------------------------------------------
   @Override
   public final Copyable copyInto(Copyable s)
   {
      // With no target a fresh dialog is built under a copied name string, so its label and button
      // come from its own constructor.
      if(s == null)
      {
         s = new DialogOk(new String(name));
      }

      final DialogOk c = (DialogOk)s;
      // Only Dialog's state is copied here; closeAction and fadeOnClose keep the target's own
      // values.
      super.copyInto(s);


      return c;
   }
   //----------------------------------------------------------------------------
   @Override
   public final Copyable copy()
   {
      return copyInto(new DialogOk(name));
   }
   //----------------------------------------------------------------------------
   private static Dialog parseInstance(final String no)
   {
      final String dataString = no;
      TagDataReader i = null;
      i = new TagDataReader(no);

      if(!i.getRootTag().equals("<DialogOk>"))
      {
         final ErrorInfo eI = ErrorInfo.forKey("data_cast_fail");
         eI.addNote(i.getRootTag() + " =/= <DialogOk>");
         Event.postWithData(null, EventType.ERROR, "data_cast_fail", eI);
      }

      final DialogOk d = new DialogOk("obj");
      while(i.hasNext())
      {
         final String cmd = i.next();
         if(cmd.equals("base"))
         {
            Dialog.deserialize(i.next(), d);
         }
         else if(cmd.equals("deserialize_action"))
         {
            d.addDeserializeAction("<DialogOk>", i.next());
         }
      }

      return d;

   }
}
