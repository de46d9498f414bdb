/*
 * Asks a yes-or-no question with two buttons and dispatches the event set for the chosen answer.
 * An Enter release takes the yes path and an Escape release the no path at once; clicking a button
 * plays a sound and starts a bounce, and the answer is acted on only when that button later
 * reports reached_target_location. yesActions hides and closes the dialog only when fadeOnYes is
 * set and then dispatches yesAction, while noActions always hides, dispatches noAction first and
 * closes last. The static parsers expect the root header <DialogYesNo> and fill a new dialog named
 * "obj".
 */
package com.dranotec.heli_robo;

import com.dranotec.engine.ButtonWidget;
import com.dranotec.engine.Asset;
import com.dranotec.engine.Copyable;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Easing;
import com.dranotec.engine.ErrorInfo;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.SoundInstance;
import com.dranotec.engine.TagDataReader;
import com.dranotec.engine.TextWidget;

public final class DialogYesNo2 extends Dialog
{
   //============================================================================
   private TextWidget label;
   private DrawableObject yesButton;
   private DrawableObject noButton;
   /**
    * Null by default, in which case choosing yes only runs the hide and close steps.
    */
   private Event yesAction = null;
   private Event noAction = null;
   /**
    * Public, so callers can keep the dialog open after a yes; the no path ignores it.
    */
   public boolean fadeOnYes = true;
   //----------------------------------------------------------------------------

   public DialogYesNo2(final String n)
   {
      super(n);

      label = new TextWidget("text", Asset.load("fnt/default_ui"));
      label.location.setPosition(0.0f, 0.0f);
      addChild(label);

      yesButton = DrawableObject.obtain("yes_btn");
      yesButton.graphics.setAsset(Asset.load("gfx/ui/yes_btn"));
      // Yes sits 300 units right and no 300 units left of the label at 0, so the buttons are 600
      // apart.
      yesButton.location.setPosition(300.0f, 0.0f);
      yesButton.setBehavior(ButtonWidget.defaultStyle());
      addChild(yesButton);
      // Both buttons are registered in the inherited buttons list.
      buttons.add(yesButton);

      noButton = DrawableObject.obtain("no_btn");
      noButton.graphics.setAsset(Asset.load("gfx/ui/no_btn"));
      noButton.location.setPosition(-300.0f, 0.0f);
      noButton.setBehavior(ButtonWidget.defaultStyle());
      addChild(noButton);
      buttons.add(noButton);
   }
   //----------------------------------------------------------------------------
   @Override
   public final void initialize()
   {
      // A disposed dialog returns here and never reaches Dialog's setup.
      if(disposed)
      {
         return;
      }
      super.initialize();
   }
   //----------------------------------------------------------------------------
   public final void setYesAction(final Event a)
   {
      yesAction = a;
   }
   //----------------------------------------------------------------------------
   public final void setNoAction(final Event a)
   {
      noAction = a;
   }

   //----------------------------------------------------------------------------
   private void yesActions()
   {
      // Runs before any hiding or dispatching, as it also does when a button is pressed.
      clearTriggers();

      if(fadeOnYes)
      {
         // Alpha goes to 0 before close(), so the dialog is invisible at once.
         this.color.setColor(1.0f, 1.0f, 1.0f, 0.0f);
         close();
      }

      // Dispatched after close(), the reverse of the order in noActions.
      if(yesAction != null)
      {
         Event.dispatch(yesAction);
      }
   }
   //----------------------------------------------------------------------------
   private void noActions()
   {
      clearTriggers();

      // Unlike yesActions, the no path always hides and closes, and noAction is dispatched while
      // the dialog is still open.
      this.color.setColor(1.0f, 1.0f, 1.0f, 0.0f);
      if(noAction != null)
      {
         Event.dispatch(noAction);
      }
      close();
   }
   //----------------------------------------------------------------------------
   @Override
   public final void handleEvent(final Event e)
   {
      if(e.type == EventType.KEYBOARD)
      {
         // Only key releases count; Enter and Escape answer without any button animation.
         if(e.message.equals("enter_up"))
         {
            yesActions();
            e.stopPropagation();
         }
         else if(e.message.equals("escape_up"))
         {
            noActions();
            e.stopPropagation();
         }
      }
      if(e.type == EventType.GUI)
      {
         // A press does not answer yet; it only starts the bounce whose end the GAME branch waits
         // for.
         if(e.source == yesButton && e.message.equals("press"))
         {
            SoundInstance.play2(SoundInstance.create("button_press", Asset.load("snd/sfx/button_press")));

            clearTriggers();
            // Lifts the button by 64 at once and starts an ELASTICOUT tween; the answer waits for
            // reached_target_location from this button.
            yesButton.location.moveBy(0.0f, -64.0f);
            yesButton.location.tweenTo(0.0f, 64.0f, 0.0f, 0.5f, Easing.ELASTICOUT);

            e.stopPropagation();
         }

         if(e.source == noButton && e.message.equals("press"))
         {
            SoundInstance.play2(SoundInstance.create("button_press", Asset.load("snd/sfx/button_press")));

            clearTriggers();
            noButton.location.moveBy(0.0f, -64.0f);
            noButton.location.tweenTo(0.0f, 64.0f, 0.0f, 0.5f, Easing.ELASTICOUT);

            e.stopPropagation();
         }
      }
      if(e.type == EventType.GAME)
      {
         // The source picks the answer; a reached_target_location from any other object falls
         // through unhandled here.
         if(e.message.equals("reached_target_location"))
         {
            if(e.source == yesButton)
            {
               yesActions();
               e.stopPropagation();
            }
            else if(e.source == noButton)
            {
               noActions();
               e.stopPropagation();
            }
         }
      }
      // Every event also reaches Dialog.handleEvent, whether handled here or not.
      super.handleEvent(e);
   }
   //----------------------------------------------------------------------------
   private static DialogYesNo2 obtainInstance(final String dataString)
   {
      TagDataReader i = null;
      i = new TagDataReader(dataString);

      // The header checked is <DialogYesNo>, without the 2, so data for this class must carry that
      // root; a mismatch posts a data_cast_fail ERROR event and parsing goes on.
      if(!i.getHeader().equals("<DialogYesNo>"))
      {
         final ErrorInfo eI = ErrorInfo.forTag("data_cast_fail");
         eI.addDetail(i.getHeader() + " =/= <DialogYesNo>");
         Event.throwEventWithData(null, EventType.ERROR, "data_cast_fail", eI);
      }

      final DialogYesNo2 d = new DialogYesNo2("obj");
      // Command tokens are followed by payloads: "base" goes to parseDialog and
      // "deserialize_action" is stored under <DialogYesNo>; unknown tokens are consumed on their
      // own.
      while(i.hasNext())
      {
         final String cmd = i.next();
         if(cmd.equals("base"))
         {
            parseDialog(i.next(), d);
         }
         else if(cmd.equals("deserialize_action"))
         {
            d.addDeserializeAction("<DialogYesNo>", i.next());
         }
      }

      return d;

   }
   //----------------------------------------------------------------------------
   private static DialogYesNo2 deserializeInto(final String dataString, final DialogYesNo2 d)
   {
      TagDataReader i = null;
      i = new TagDataReader(dataString);

      if(!i.getHeader().equals("<DialogYesNo>"))
      {
         final ErrorInfo eI = ErrorInfo.forTag("data_cast_fail");
         eI.addDetail(i.getHeader() + " =/= <DialogYesNo>");
         Event.throwEventWithData(null, EventType.ERROR, "data_cast_fail", eI);
      }

      final DialogYesNo2 dB = new DialogYesNo2("obj");
      while(i.hasNext())
      {
         final String cmd = i.next();
         if(cmd.equals("base"))
         {
            parseDialog(i.next(), dB);
         }
         else if(cmd.equals("deserialize_action"))
         {
            dB.addDeserializeAction("<DialogYesNo>", i.next());
         }
      }

      return dB;

   }
   //----------------------------------------------------------------------------
   @Override
   public final Copyable copyTo(Copyable s)
   {
      if(s == null)
      {
         // With no target a new dialog is built under a copied name, and its constructor supplies
         // the label and both buttons.
         s = new DialogYesNo2(new String(name));
      }

      final DialogYesNo2 c = (DialogYesNo2)s;
      // Only Dialog's state is copied; yesAction, noAction and fadeOnYes keep the target's values.
      super.copyTo(s);


      return c;
   }
   //----------------------------------------------------------------------------
   @Override
   public final Copyable copy()
   {
      return copyTo(new DialogYesNo2(name));
   }
   //----------------------------------------------------------------------------
   private static Dialog parseInstance(final String no)
   {
      final String dataString = no;
      TagDataReader i = null;
      i = new TagDataReader(no);

      if(!i.getHeader().equals("<DialogYesNo>"))
      {
         final ErrorInfo eI = ErrorInfo.forTag("data_cast_fail");
         eI.addDetail(i.getHeader() + " =/= <DialogYesNo>");
         Event.throwEventWithData(null, EventType.ERROR, "data_cast_fail", eI);
      }

      final DialogYesNo2 d = new DialogYesNo2("obj");
      while(i.hasNext())
      {
         final String cmd = i.next();
         if(cmd.equals("base"))
         {
            parseDialog(i.next(), d);
         }
         else if(cmd.equals("deserialize_action"))
         {
            d.addDeserializeAction("<DialogYesNo>", i.next());
         }
      }

      return d;

   }
}
