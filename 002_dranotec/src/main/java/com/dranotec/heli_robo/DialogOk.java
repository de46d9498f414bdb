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

public final class DialogOk extends Dialog
{
   //============================================================================
   private TextWidget label;
   private DrawableObject okButton;
   private Event closeAction = null;
   private boolean fadeOnClose = true;
   //----------------------------------------------------------------------------

   public DialogOk(final String n)
   {
      super(n);

      label = new TextWidget("text", Asset.load("fnt/default_ui"));
      addChild(label);

      okButton = DrawableObject.obtain("ok_btn");
      okButton.graphics.setAsset(Asset.load("gfx/ui/ok_btn"));
      okButton.location.setPosition(0.0f, 0.0f);
      okButton.setBehavior(ButtonWidget.defaultStyle());
      addChild(okButton);
      buttons.add(okButton);
   }
   //----------------------------------------------------------------------------
   @Override
   public final void initialize()
   {
      if(disposed)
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
      findChild("text").location.setPosition(x, y);
   }
   //----------------------------------------------------------------------------
   private void setButtonPosition(final float x, final float y)
   {
      okButton.location.setPosition(x, y);
   }
   //----------------------------------------------------------------------------
   @Override
   public final void clearTriggers()
   {
      final ButtonWidget b = ((ButtonWidget)okButton.getChild("CButton"));
      b.reset();
   }
   //----------------------------------------------------------------------------
   private void exegesis()
   {
      clearTriggers();

      if(fadeOnClose)
      {
         this.color.setColor(1.0f, 1.0f, 1.0f, 0.0f);
      }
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
         if(e.message.equals("enter_press") || e.message.equals("escape_press"))
         {
            exegesis();
            e.stopPropagation();
         }
      }
      if(e.type == EventType.GUI)
      {
         if(e.source == okButton && e.message.equals("press"))
         {
            SoundInstance.play2(SoundInstance.create("button_press", Asset.load("snd/sfx/button_press")));

            clearTriggers();
            okButton.location.moveBy(0.0f, -64.0f);
            okButton.location.tweenTo(0.0f, 64.0f, 0.0f, 0.5f, Easing.ELASTICOUT);

            e.stopPropagation();
         }
      }
      if(e.type == EventType.GAME)
      {
         if(e.message.equals("reached_target_location") && e.source == okButton)
         {
            close();

            e.stopPropagation();
         }
      }
      super.handleEvent(e);
   }
   //----------------------------------------------------------------------------
   private static DialogOk obtainInstance(final String dataString)
   {
      TagDataReader i = null;
      i = new TagDataReader(dataString);

      if(!i.getHeader().equals("<DialogOk>"))
      {
         final ErrorInfo eI = ErrorInfo.forTag("data_cast_fail");
         eI.addDetail(i.getHeader() + " =/= <DialogOk>");
         Event.throwEventWithData(null, EventType.ERROR, "data_cast_fail", eI);
      }

      final DialogOk d = new DialogOk("obj");
      while(i.hasNext())
      {
         final String cmd = i.next();
         if(cmd.equals("base"))
         {
            parseDialog(i.next(), d);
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

      if(!i.getHeader().equals("<DialogOk>"))
      {
         final ErrorInfo eI = ErrorInfo.forTag("data_cast_fail");
         eI.addDetail(i.getHeader() + " =/= <DialogOk>");
         Event.throwEventWithData(null, EventType.ERROR, "data_cast_fail", eI);
      }

      final DialogOk dB = new DialogOk("obj");
      while(i.hasNext())
      {
         final String cmd = i.next();
         if(cmd.equals("base"))
         {
            parseDialog(i.next(), dB);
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
   public final Copyable copyTo(Copyable s)
   {
      if(s == null)
      {
         s = new DialogOk(new String(name));
      }

      final DialogOk c = (DialogOk)s;
      super.copyTo(s);


      return c;
   }
   //----------------------------------------------------------------------------
   @Override
   public final Copyable copy()
   {
      return copyTo(new DialogOk(name));
   }
   //----------------------------------------------------------------------------
   private static Dialog parseInstance(final String no)
   {
      final String dataString = no;
      TagDataReader i = null;
      i = new TagDataReader(no);

      if(!i.getHeader().equals("<DialogOk>"))
      {
         final ErrorInfo eI = ErrorInfo.forTag("data_cast_fail");
         eI.addDetail(i.getHeader() + " =/= <DialogOk>");
         Event.throwEventWithData(null, EventType.ERROR, "data_cast_fail", eI);
      }

      final DialogOk d = new DialogOk("obj");
      while(i.hasNext())
      {
         final String cmd = i.next();
         if(cmd.equals("base"))
         {
            parseDialog(i.next(), d);
         }
         else if(cmd.equals("deserialize_action"))
         {
            d.addDeserializeAction("<DialogOk>", i.next());
         }
      }

      return d;

   }
}
