/*
 * Engine component that sets startup values and turns tagged data files into game objects. init
 * reads a server path on desktop, sets the simulation step to 1/20 s, reads a build number from
 * one of two text files and marks the build as a prototype. loadObject reads a file's root tag,
 * may start from a copy of a linked object, and passes both to the loader of the matching type.
 * validate accepts any non-null object.
 */
package com.dranotec.heli_robo;

import com.dranotec.core.Asset;
import com.dranotec.core.BoltObject;
import com.dranotec.core.ReleaseStage;
import com.dranotec.core.Engine;
import com.dranotec.core.DataFiles;
import com.dranotec.core.FileMode;
import com.dranotec.core.Log;
import com.dranotec.core.Component;
import com.dranotec.engine.Platform;
import com.dranotec.core.TagDataReader;
import com.dranotec.actor.Actor;
import com.dranotec.heli_robo.enemy.MissileBot;
import com.dranotec.heli_robo.enemy.PushBot;
import com.dranotec.heli_robo.enemy.ZapBot;
import com.dranotec.heli_robo.objects.Box;
import com.dranotec.heli_robo.objects.Coin;
import com.dranotec.heli_robo.objects.Electrap;
import com.dranotec.heli_robo.objects.Gate;
import com.dranotec.heli_robo.objects.Heart;
import com.dranotec.heli_robo.objects.Rock;
import com.dranotec.heli_robo.objects.SavePoint;
import com.dranotec.heli_robo.objects.Shutter;
import com.dranotec.heli_robo.objects.Spawner;
import com.dranotec.heli_robo.objects.Spikes;
import com.dranotec.heli_robo.objects.Switch;

public final class GameLoader extends Component {
    @Override
    public boolean init() {
        // Read u-config if we're on desktop
        if(Engine.platform == Platform.DESKTOP) {
            // Only the first item of dat/u_config is read, cast to BoltObject, and its u_path
            // attribute becomes the server URL; other platforms leave serverUrl as it was.
            serverUrl = (String) ((BoltObject) Asset.load("dat/u_config").getItem(0))
                .getAttribute("u_path");
        }

        // 20 updates per second, so each step is 0.05 seconds.
        timeStep = 1.0F/20.0F;

        // Load the build number
        try {
            // The first item of resources/build.txt must parse as an integer; a missing file, a
            // failed cast or a non-numeric value all fall through to the catch.
            buildNumber = Integer.parseInt((String)
                Asset.loadData("resources/build.txt", FileMode.INTERNAL)
                .getItem(0));
        }
        catch(Exception e1) {
            // Second attempt, at build.txt without the resources/ prefix; if this also fails the
            // build number becomes -1 and startup carries on.
            try {
                buildNumber = Integer.parseInt((String)
                    Asset.loadData("build.txt", FileMode.INTERNAL)
                    .getItem(0));
            }
            catch(Exception e2) {
                buildNumber = -1;
                Log.log("Unable to determine build number.");
            }
        }

        // Figure out build type
        releaseStage = ReleaseStage.PROTOTYPE;

        // Returns true even when the build number could not be read.
        return true;
    }

    @Override
    public boolean validate(BoltObject o) {
        return o != null;
    }

    @Override
    public BoltObject loadObject(String filename) {
        // The root tag chooses the branch below and is compared with its angle brackets, e.g.
        // "<Coin>".
        TagDataReader data = new TagDataReader(filename);
        String header = data.getRootTag();
        BoltObject bo = null;

        // See if this is meant to be object copy
        String link = DataFiles.findLinkTarget(filename);
        // When the file links to another asset, the first item of that asset is copied, lockLink
        // is called on the copy, and the copy is handed to the type's loader; otherwise every
        // loader receives null.
        if(link != null) {
            bo = (BoltObject) ((BoltObject) Asset.load(link).getItem(0)).copy();
            bo.lockLink();
        }

        // Construct the thing that corresponds to the loads
        if(header.equals("<Actor>")) {
            // Each branch casts the linked copy to its own type, so a link to an object of another
            // type throws ClassCastException; a null base casts without error.
            return Actor.load(filename, (Actor) bo);
        }
        else if(header.equals("<PushBot>")) {
            return PushBot.deserialize(filename, (PushBot) bo);
        }
        else if(header.equals("<MissileBot>")) {
            return MissileBot.deserialize(filename, (MissileBot) bo);
        }
        else if(header.equals("<ZapBot>")) {
            return ZapBot.deserialize(filename, (ZapBot) bo);
        }
        else if(header.equals("<Electrap>")) {
            return Electrap.deserializeElectrap(filename, (Electrap) bo);
        }
        else if(header.equals("<Gate>")) {
            return Gate.deserialize(filename, (Gate) bo);
        }
        else if(header.equals("<Switch>")) {
            return Switch.load(filename, (Switch) bo);
        }
        else if(header.equals("<Spawner>")) {
            return Spawner.load(filename, (Spawner) bo);
        }
        else if(header.equals("<SavePoint>")) {
            return SavePoint.deserialize(filename, (SavePoint) bo);
        }
        else if(header.equals("<Box>")) {
            return Box.deserializeBox(filename, (Box) bo);
        }
        else if(header.equals("<Rock>")) {
            return Rock.deserialize(filename, (Rock) bo);
        }
        else if(header.equals("<Spikes>")) {
            return Spikes.load(filename, (Spikes) bo);
        }
        else if(header.equals("<Coin>")) {
            return Coin.deserializeCoin(filename, (Coin) bo);
        }
        else if(header.equals("<Heart>")) {
            return Heart.deserialize(filename, (Heart) bo);
        }
        else if(header.equals("<Shutter>")) {
            return Shutter.load(filename, (Shutter) bo);
        }

        // Unknown root tags yield null, which validate treats as invalid.
        return null;
    }

    @Override
    public Asset getAsset() {
        return null;
    }
}
