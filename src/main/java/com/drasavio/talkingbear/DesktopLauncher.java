package com.drasavio.talkingbear;

import bridge.PlatformBridge;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;

/**
 * Desktop start of the game in a 480x800 window. The desktop has no platform to tell of the game's
 * state, so this launcher stands in for the platform's callback (PlatformBridge) and only logs each
 * notifyState call.
 */
public class DesktopLauncher implements PlatformBridge {

    public static void main(String[] args) {
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setTitle("Talking Bear");
        config.setWindowedMode(480, 800);
        new Lwjgl3Application(new TalkingBear(new DesktopLauncher()), config);
    }

    @Override
    public void notifyState(boolean state) {
        Gdx.app.log("PlatformBridge", "notifyState(" + state + ")");
    }

}
