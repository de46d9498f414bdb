/*
 * Game component that reads startup settings and turns tagged object data into game objects. On
 * desktop, init stores the "u_path" attribute of the first item in the "dat/u_config" asset as
 * serverUrl. loadObject reads the data's root tag and hands the whole data string to the matching
 * class factory.
 */
package com.dranotec.princess;

import com.dranotec.core.Component;
import com.dranotec.core.Asset;
import com.dranotec.core.BoltObject;
import com.dranotec.core.Engine;
import com.dranotec.engine.Platform;
import com.dranotec.core.TagDataReader;
import com.dranotec.princess.boss.BatEnemy;
import com.dranotec.princess.boss.PrincessBoss;
import com.dranotec.princess.boss.PrincessBoss2;
import com.dranotec.princess.boss.Zombie;
import com.dranotec.heli_robo.objects.Coin;
import com.dranotec.heli_robo.objects.Heart;
import com.dranotec.heli_robo.objects.Rock;
import com.dranotec.heli_robo.objects.Shutter;
import com.dranotec.heli_robo.objects.Spikes;
import com.dranotec.actor.Actor;

public final class PrincessApp extends Component {
  @Override
  public final boolean init() {
    // The config asset is read only on the desktop platform, so serverUrl is left untouched
    // elsewhere.
    if(Engine.platform == Platform.DESKTOP) {
      BoltObject os = (BoltObject)Asset.load("dat/u_config").getItem(0);
      serverUrl = (String)os.getAttribute("u_path");
    }
    // Set on every platform, and init reports success unconditionally.
    gameVersion = 1.01f;
    return true;
  }

  @Override
  public final boolean validate(BoltObject element) {
    if (element == null) 
      return false; 
    return true;
  }

  @Override
  public final Asset getAsset() { return null; }

  // ======================================================= meta stuff ======
  @Override
  public final BoltObject loadObject(String data) {
    TagDataReader reader = new TagDataReader(data);
    String tag       = reader.getRootTag();
    BoltObject e     = null;

    // Dispatch is by exact root-tag text. "<Princess>" maps to PrincessBoss, while
    // "<PrincessBoss>" maps to PrincessBoss2.
    if(tag.equals("<Actor>")) {
      e = Actor.load(data, null);
    }
    else if(tag.equals("<Bat>")) {
      e = BatEnemy.createNamed(data);
    }
    else if(tag.equals("<Zombie>")) {
      e = Zombie.createNamed(data);
    }
    else if(tag.equals("<Rock>")) {
      e = Rock.createNamed(data);
    }
    else if(tag.equals("<Spikes>")) {
      e = Spikes.createNamed(data);
    }
    else if(tag.equals("<Coin>")) {
      e = Coin.createNamed(data);
    }
    else if(tag.equals("<Heart>")) {
      e = Heart.createNamed(data);
    }
    else if(tag.equals("<Shutter>")) {
      e = Shutter.createNamed(data);
    }
    else if(tag.equals("<Princess>")) {
      e = PrincessBoss.createNamed(data);
    }
    else if(tag.equals("<PrincessBoss>")) {
      e = PrincessBoss2.createNamed(data);
    }
    
    // Null for any root tag not listed above.
    return e;
  }
}
