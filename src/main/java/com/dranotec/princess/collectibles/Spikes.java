/*
 * Spikes is an Enemy pinned at depth 100 that handles "actor_cbb_collision" game messages by
 * treating the sender as an Enemy. If markEmbedded() returns false, the sender's velocity is
 * replaced with (0, -1600). When doesContactDamage is set, setFixedWidth is called with
 * contactDamageValue and an impale sound plays. The message is consumed either way, and all other
 * messages go to Enemy.
 */
package com.dranotec.princess.collectibles;

import com.dranotec.drawable.Assets;
import com.dranotec.drawable.Copyable;
import com.dranotec.drawable.Message;
import com.dranotec.drawable.Severity;
import com.dranotec.drawable.SoundPlayer;
import com.dranotec.drawable.TagReader;
import com.dranotec.drawable.ErrorInfo;
import com.dranotec.princess.Enemy;

public final class Spikes extends Enemy {
  private Spikes(final String n) {
    super(n);
    // All constructors route through here, so factory-built and cloned spikes all start with this
    // alliance value.
    alliance = 89;
  }

  @Override
  public final void update() {
    // A disposed instance skips both the base update and the depth reset.
    if (disposed) return;
    super.update();
    location.set(location.getX(), location.getY(), 100.0f);
  }

  @Override
  public final void handleMessage(final Message msg) {
    if ((msg.severity == Severity.GAME) &&
        (msg.sender != null) &&
        (msg.type.equals("actor_cbb_collision"))) {
      // A sender that is not an Enemy makes this cast throw ClassCastException.
      final Enemy en = (Enemy)msg.sender;
      if (!en.markEmbedded()) {
        // The sender's velocity is overwritten, not added to, so any prior motion is discarded.
        en.location.velocity.set(0.0f, -1600.0f);
        if (doesContactDamage) {
          en.setFixedWidth(contactDamageValue);
          SoundPlayer.play(SoundPlayer.load("spike_impale", Assets.load("sound/spike_impale")));
        }
      }
      // The message is consumed even when markEmbedded() returned true, so the base class never
      // sees these collisions.
      msg.consume();
    }
    if (!msg.isConsumed()) {
      super.handleMessage(msg);
    }
  }

  /**
   * A mismatched tag posts an error but still returns a Spikes named "obj". "base" and
   * "deserialize_action" each take the next token, and other tokens are skipped.
   */
  public static com.dranotec.princess.collectibles.Spikes createNamed(final String name) {
    com.dranotec.princess.collectibles.Spikes spikes = null;
    final TagReader reader = new TagReader(name);
    if (!reader.getTag().equals("<Spikes>")) {
      final ErrorInfo info = ErrorInfo.create("data_cast_fail");
      info.setMessage(new StringBuilder().append(reader.getTag()).append(" =/= <Spikes>").toString());
      Message.post(null, Severity.ERROR, "data_cast_fail", info);
    }
    spikes = new Spikes("obj");
    while (reader.hasNext()) {
      final String cmd = reader.next();
      if (cmd.equals("base")) {
        com.dranotec.princess.Enemy.readInto(reader.next(), spikes);
      } else if (cmd.equals("deserialize_action")) {
        spikes.deserialize("<Spikes>", reader.next());
      }
    }
    return spikes;
  }

  private static com.dranotec.princess.collectibles.Spikes readInto(final String name, final com.dranotec.princess.collectibles.Spikes obj) {
    com.dranotec.princess.collectibles.Spikes spikes = null;
    final TagReader reader = new TagReader(name);
    if (!reader.getTag().equals("<Spikes>")) {
      final ErrorInfo info = ErrorInfo.create("data_cast_fail");
      info.setMessage(new StringBuilder().append(reader.getTag()).append(" =/= <Spikes>").toString());
      Message.post(null, Severity.ERROR, "data_cast_fail", info);
    }
    spikes = new Spikes("obj");
    while (reader.hasNext()) {
      final String cmd = reader.next();
      if (cmd.equals("base")) {
        com.dranotec.princess.Enemy.readInto(reader.next(), spikes);
      } else if (cmd.equals("deserialize_action")) {
        spikes.deserialize("<Spikes>", reader.next());
      }
    }
    return spikes;
  }

  @Override
  public final Copyable clone() {
    // Clone keeps the name and copies inherited state through copyInto.
    return copyInto(new Spikes(name));
  }

  @Override
  public final Copyable copyInto(Copyable obj) {
    if (obj == null) {
      // A null target gets a new Spikes with a separate copy of the name.
      obj = new Spikes(new String(name));
    }
    final Spikes copy = (Spikes)obj;
    super.copyInto(obj);
    return copy;
  }

  /**
   * This delegates to createNamed.
   */
  private static Enemy createEnemy(final String name) {
    return createNamed(name);
  }
} // end class Spikes
