package com.dranotec.princess;

import com.dranotec.engine.Application;
import com.dranotec.engine.Assets;
import com.dranotec.drawable.Element;
import com.dranotec.engine.Game;
import com.dranotec.engine.Platform;
import com.dranotec.drawable.TagReader;
import com.dranotec.princess.boss.BatEnemy;
import com.dranotec.princess.boss.PrincessBoss;
import com.dranotec.princess.boss.PrincessBoss2;
import com.dranotec.princess.boss.Zombie;
import com.dranotec.princess.collectibles.Coin;
import com.dranotec.princess.collectibles.Heart;
import com.dranotec.princess.collectibles.Rock;
import com.dranotec.princess.collectibles.Shutter;
import com.dranotec.princess.collectibles.Spikes;

public final class PrincessApp extends Application {
  @Override
  public final boolean init() {
    if(Game.platform == Platform.DESKTOP) {
      Element os = (Element)Assets.load("dat/u_config").getChild(0);
      userPath = (String)os.getAttribute("u_path");
    }
    version = 1.01f;
    return true;
  }

  @Override
  public final boolean isValid(Element element) {
    if (element == null) 
      return false; 
    return true;
  }

  @Override
  public final Assets getAssets() { return null; }

  // ======================================================= meta stuff ======
  @Override
  public final Element createElement(String data) {
    TagReader reader = new TagReader(data);
    String tag       = reader.getTag();
    Element e        = null;

    if(tag.equals("<Actor>")) {
      e = Enemy.removeChildNamed(data);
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
    
    return e;
  }
}
