package com.drasavio.talkingbear;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the game in a real 480x800 window (under Xvfb) with the PulseAudio stand-in from stubs/ as its
 * microphone and speaker, and clicks through it as a user would. One application serves the whole
 * run; each test starts from the menu.
 */
class TalkingBearTest {

    static final List<Boolean> states = new CopyOnWriteArrayList<>();
    static final TalkingBear bear = new TalkingBear(states::add);
    static Thread app;

    @BeforeAll
    static void start() throws Exception {
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setWindowedMode(480, 800);
        app = new Thread(() -> new Lwjgl3Application(bear, config));
        app.setDaemon(true);
        app.start();
        while (Gdx.app == null) {
            assertTrue(app.isAlive(), "the application failed to start");
            Thread.sleep(10);
        }
        onRender(() -> null);
    }

    @BeforeEach
    void fromMenu() throws Exception {
        onRender(() -> {
            if (!bear.screen.equals("menu"))
                bear.returnToMenu();
            bear.soundEnabled = true;
        });
        states.clear();
    }

    /** Runs the action on the render thread, between two frames, and waits for it. */
    static <T> T onRender(Callable<T> action) throws Exception {
        FutureTask<T> task = new FutureTask<>(action);
        Gdx.app.postRunnable(task);
        try {
            return task.get(20, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof Error)
                throw (Error) e.getCause();
            throw e;
        }
    }

    static void onRender(Runnable action) throws Exception {
        onRender(() -> {
            action.run();
            return null;
        });
    }

    /** A user's click on the middle of the actor, as the backend hands it to the game. */
    static void click(Actor actor) {
        Vector2 point = bear.stage.stageToScreenCoordinates(
                actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2)));
        bear.touchDown((int) point.x, (int) point.y, 0, 0);
        bear.touchUp((int) point.x, (int) point.y, 0, 0);
    }

    static void click(String name) {
        Actor actor = bear.stage.getRoot().findActor(name);
        assertNotNull(actor, name);
        click(actor);
    }

    static TextureRegion region(Image image) {
        return ((TextureRegionDrawable) image.getDrawable()).getRegion();
    }

    /** The first image of the group that shows the texture, or null. */
    static Image showing(Group group, Texture texture) {
        for (Actor actor : group.getChildren())
            if (actor instanceof Image && region((Image) actor).getTexture() == texture)
                return (Image) actor;
        return null;
    }

    static List<String> labels(Group group) {
        List<String> texts = new ArrayList<>();
        for (Actor actor : group.getChildren())
            if (actor instanceof Label)
                texts.add(((Label) actor).getText().toString());
        return texts;
    }

    @Test
    void startShowsMenuWithTitleAndButtons() throws Exception {
        onRender(() -> {
            assertEquals(480, Gdx.graphics.getWidth());
            assertEquals(800, Gdx.graphics.getHeight());
            assertEquals("menu", bear.screen);
            assertNotNull(showing(bear.backgroundGroup, bear.menuBackground));
            TextureRegion title = region(showing(bear.menuGroup, bear.titleTexture));
            assertEquals(0, title.getRegionY());
            assertEquals(128, title.getRegionHeight());
            assertNotNull(bear.stage.getRoot().findActor("menu0"));
            assertNotNull(bear.stage.getRoot().findActor("menu1"));
            assertEquals(List.of("PLAY", "HELP"), labels(bear.menuGroup));
        });
    }

}
