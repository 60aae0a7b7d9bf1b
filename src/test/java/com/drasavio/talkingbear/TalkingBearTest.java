/*
 * Every test talks to the game in the same way. It posts its steps onto the render thread with
 * onRender and asserts inside them, and it reads the game's notifyState calls from the shared
 * states list. Sounds and audio devices are swapped for recording proxies, either through
 * reflection (playsOver, the final test) or by direct assignment. keepDevices puts the real
 * devices back, and the resize test restores the window size, so later tests see the same game.
 * The window-closing test ends the application, so it is ordered after all the others.
 */
package com.drasavio.talkingbear;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.audio.AudioDevice;
import com.badlogic.gdx.audio.AudioRecorder;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Graphics;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.BufferUtils;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWKeyCallback;

/**
 * Runs the game in a real 480x800 window (under Xvfb) with the PulseAudio stand-in from stubs/ as its
 * microphone and speaker, and clicks through it as a user would. One application serves the whole
 * run; each test starts from the menu.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TalkingBearTest {

    /**
     * Filled on whatever thread calls notifyState and read on the test thread, hence a concurrent
     * list; fromMenu empties it before each test.
     */
    static final List<Boolean> states = new CopyOnWriteArrayList<>();
    /**
     * The method reference serves as the game's PlatformBridge, so each notifyState(state) appends
     * state to states.
     */
    static final TalkingBear bear = new TalkingBear(states::add);
    static Thread app;

    @BeforeAll
    static void start() throws Exception {
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setWindowedMode(480, 800);
        // The Lwjgl3Application constructor runs the render loop and does not return until the
        // window closes, so it needs a thread of its own; app is later compared with
        // Thread.currentThread() to tell the render thread apart.
        app = new Thread(() -> new Lwjgl3Application(bear, config));
        // A daemon thread cannot keep the JVM alive if some test leaves the window open.
        app.setDaemon(true);
        app.start();
        // Gdx.app is set by the application constructor; if the thread dies before that, the
        // assertion fails instead of looping forever.
        while (Gdx.app == null) {
            assertTrue(app.isAlive(), "the application failed to start");
            Thread.sleep(10);
        }
        // An empty step returns only once the render loop runs posted tasks, so no test starts
        // before the loop is up.
        onRender(() -> {
        });
    }

    @BeforeEach
    void fromMenu() throws Exception {
        // Leaving the game or help screen notifies the platform, so states is cleared only after
        // this step, leaving just the test's own notifications.
        onRender(() -> {
            if (!bear.screen.equals("menu"))
                bear.returnToMenu();
            // A test may turn sound off; each test starts with it on.
            bear.soundEnabled = true;
        });
        states.clear();
    }

    /**
     * Unlike Runnable, a step may throw checked exceptions such as the reflection errors in
     * playsOver.
     */
    interface Step {
        void run() throws Exception;
    }

    /** Runs the step on the render thread, between two frames, and waits for it. */
    static void onRender(Step step) throws Exception {
        // Wrapping the step in a FutureTask gives the test thread something to wait on and carries
        // any throwable back to it.
        FutureTask<Void> task = new FutureTask<>(() -> {
            step.run();
            return null;
        });
        Gdx.app.postRunnable(task);
        try {
            // The 20-second limit turns a stuck render loop into a TimeoutException rather than a
            // hung test.
            task.get(20, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // Failed assertions are Errors, so they are rethrown unwrapped and show up as the
            // test's own failure; other exceptions stay wrapped in the ExecutionException.
            if (e.getCause() instanceof Error)
                throw (Error) e.getCause();
            throw e;
        }
    }

    /** A user's click on the middle of the actor, as the backend hands it to the game. */
    static void click(Actor actor) {
        // The actor's centre goes from its local space to stage space and then to screen space,
        // whose y axis points down, matching what touch events carry.
        Vector2 point = bear.stage.stageToScreenCoordinates(
                actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2)));
        // The game is handed the press and release directly, with pointer 0 and button 0; casting
        // to int drops any fraction of a pixel.
        bear.touchDown((int) point.x, (int) point.y, 0, 0);
        bear.touchUp((int) point.x, (int) point.y, 0, 0);
    }

    static void click(String name) {
        // findActor searches the whole stage tree by actor name, so buttons such as "menu0" or
        // "ani3" are found in any group.
        Actor actor = bear.stage.getRoot().findActor(name);
        assertNotNull(actor, name);
        click(actor);
    }

    /**
     * Assumes the image was built from a TextureRegionDrawable; any other drawable throws
     * ClassCastException.
     */
    static TextureRegion region(Image image) {
        return ((TextureRegionDrawable) image.getDrawable()).getRegion();
    }

    /** The first image of the group that shows the texture, or null. */
    static Image showing(Group group, Texture texture) {
        // Textures are compared by identity, so only the game's own texture objects match.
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

    /** Waits up to the given seconds for the condition, polling it on the test thread. */
    static void await(int seconds, BooleanSupplier condition) throws InterruptedException {
        // Multiplying by 1000L keeps the deadline in long arithmetic; the condition is polled
        // every 20 ms until it holds or the deadline passes.
        for (long end = System.currentTimeMillis() + seconds * 1000L; !condition.getAsBoolean();) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(20);
        }
    }

    /** A stand-in of the type that tells onCall of every call, then hands it on to real. */
    @SuppressWarnings("unchecked")
    static <T> T spy(Class<T> type, T real, BiConsumer<String, Object[]> onCall) {
        // The proxy implements only the given interface, so type must be an interface; onCall sees
        // each call before it is forwarded.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            onCall.accept(method.getName(), args);
            // With no real object, calls are only reported and return null, which lets a spied
            // speaker drop its playback at once.
            return real == null ? null : method.invoke(real, args);
        });
    }

    /** Once a game made them, keeps the microphone and speaker, and puts them back when closed. */
    static AutoCloseable keepDevices() {
        // Called after a game has opened, so these are the game's real devices, captured before
        // the test replaces them with spies.
        AudioRecorder microphone = bear.recorder;
        AudioDevice speaker = bear.speakerDevice;
        // Restoring runs on the render thread, like every other change to the game's fields, so
        // later tests get the real devices back.
        return () -> onRender(() -> {
            bear.recorder = microphone;
            bear.speakerDevice = speaker;
        });
    }

    /** Counts the plays of a sound effect while the pet is drawn the given number of frames. */
    static int playsOver(String sound, int frames) throws Exception {
        AtomicInteger plays = new AtomicInteger();
        // The sound is looked up by field name and replaced in place, so whatever code plays it
        // goes through the counting spy.
        Field field = TalkingBear.class.getDeclaredField(sound);
        Sound real = (Sound) field.get(bear);
        field.set(bear, spy(Sound.class, real, (method, args) -> {
            if (method.equals("play"))
                plays.incrementAndGet();
        }));
        // Resetting soundTick makes the count start from the same point every time: 101 frames
        // give no play and 102 give exactly one.
        bear.soundTick = 0;
        for (int i = 0; i < frames; i++)
            bear.drawPet();
        // The real sound goes back even when nothing was played.
        field.set(bear, real);
        return plays.get();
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
            // menu0 and menu1 are the PLAY and HELP buttons that the other tests click.
            assertNotNull(bear.stage.getRoot().findActor("menu0"));
            assertNotNull(bear.stage.getRoot().findActor("menu1"));
            assertEquals(List.of("PLAY", "HELP"), labels(bear.menuGroup));
        });
    }

    @Test
    void playOpensGameScreenAndStartsAudio() throws Exception {
        onRender(() -> {
            // A non-zero eatScore shows that opening a game resets it to 0.
            bear.eatScore = 3;
            click("menu0");
            assertEquals("game", bear.screen);
            assertNotNull(showing(bear.backgroundGroup, bear.standBackground));
            assertSame(bear.layout.image, showing(bear.layoutGroup, bear.standTexture));
            assertEquals("TALK TO ME", bear.promptLabel.getText().toString());
            assertEquals(4, bear.soundIcon.getX());
            for (int i = 0; i < 5; i++)
                assertNotNull(bear.stage.getRoot().findActor("ani" + i));
            Image back = showing(bear.buttonGroup, bear.menuButton);
            // Right edge 476 and top edge 796 put the back button 4 pixels in from the corner of
            // the 480x800 window.
            assertEquals(476, back.getX() + back.getWidth());
            assertEquals(796, back.getY() + back.getHeight());
            assertEquals(0, bear.eatScore);
            assertNotNull(bear.recorder);
            assertNotNull(bear.speakerDevice);
            assertNotNull(bear.auxDevice);
            assertTrue(bear.thread.isAlive());
        });
        // Opening the game is expected to notify exactly once, with false.
        assertEquals(List.of(false), states);
    }

    @Test
    void helpShowsIntroLinesCentred() throws Exception {
        onRender(() -> {
            click("menu1");
            assertEquals("info", bear.screen);
            assertNotNull(showing(bear.backgroundGroup, bear.optionsBackground));
            assertEquals(List.of("Let's play with a talking bear.", "Talk to him and he will repeat.",
                    "He remember all your words.", "He can talk, eat, dance and train."), labels(bear.textGroup));
            for (Actor line : bear.textGroup.getChildren())
                assertEquals(240, line.getX() + line.getWidth() / 2, 1);
            assertNotNull(showing(bear.buttonGroup, bear.menuButton));
        });
        // Only the values are checked, not how many times false was sent.
        assertEquals(Set.of(false), Set.copyOf(states));
    }

    @Test
    void backButtonAndBackKeyReturnToMenuInRecordMode() throws Exception {
        onRender(() -> {
            click("menu0");
            // Switching to dance mode starts the music, so returning to the menu can be shown to
            // stop it and reset the mode to record.
            click("ani2");
            click(showing(bear.buttonGroup, bear.menuButton));
            assertEquals("menu", bear.screen);
            assertEquals("record", bear.mode);
            assertFalse(bear.music.isPlaying());
            assertNotNull(showing(bear.backgroundGroup, bear.menuBackground));
            click("menu1");
            bear.keyDown(Input.Keys.BACK);
            assertEquals("menu", bear.screen);
        });
        // The exact order of notifications from the four clicks and the back key, from the first
        // false on opening the game to the last true on returning to the menu.
        assertEquals(List.of(false, true, true, false, false, true), states);
    }

    @Test
    void backKeyOnMenuDoesNothing() throws Exception {
        onRender(() -> {
            Actor play = bear.stage.getRoot().findActor("menu0");
            bear.keyDown(Input.Keys.BACK);
            // The same actor instance shows that the back key did not rebuild the menu.
            assertSame(play, bear.stage.getRoot().findActor("menu0"));
        });
        assertTrue(states.isEmpty());
    }

    @Test
    void menuStopsRecordingAndTheNextGameRecordsWithTheSameMicrophone() throws Exception {
        List<Long> reads = new CopyOnWriteArrayList<>();
        onRender(() -> click("menu0"));
        try (AutoCloseable devices = keepDevices()) {
            onRender(() -> {
                // The speaker takes the playback at once, so a next recording would start at once.
                bear.speakerDevice = spy(AudioDevice.class, null, (method, args) -> {
                });
                // Each read is timestamped with nanoTime, so reads can be compared with the moment
                // the game was left.
                bear.recorder = spy(AudioRecorder.class, bear.recorder, (method, args) -> reads.add(System.nanoTime()));
            });
            await(10, () -> !reads.isEmpty());
            onRender(() -> click(showing(bear.buttonGroup, bear.menuButton)));
            long left = System.nanoTime();
            // Any recording begun in the game ends within four seconds.
            Thread.sleep(5000);
            // Reads may still finish up to 50 ms (50,000,000 ns) after leaving; a later read means
            // recording went on while the menu was shown.
            assertTrue(reads.stream().allMatch(read -> read < left + 50_000_000), "recorded on the menu");
            long again = System.nanoTime();
            onRender(() -> {
                AudioRecorder spied = bear.recorder;
                click("menu0");
                // A second game must reuse the microphone from the first rather than open a new
                // one.
                assertSame(spied, bear.recorder);
            });
            // A read after "again" shows that recording has started again in the new game.
            await(10, () -> reads.get(reads.size() - 1) > again);
        }
    }

    @Test
    void recordsAgainAfterDancingAWhile() throws Exception {
        List<Long> reads = new CopyOnWriteArrayList<>();
        onRender(() -> click("menu0"));
        onRender(() -> click("ani2"));
        // Long enough for the idle audio thread to be compiled
        Thread.sleep(10000);
        try (AutoCloseable devices = keepDevices()) {
            onRender(() -> {
                bear.recorder = spy(AudioRecorder.class, bear.recorder, (method, args) -> reads.add(System.nanoTime()));
                // Back in record mode, a read through the spied recorder must follow within ten
                // seconds.
                click("ani0");
            });
            await(10, () -> !reads.isEmpty());
        }
    }

    @Test
    void recordsMicrophoneAndPlaysItBackEveryOneAndAHalfSamples() throws Exception {
        AtomicReference<short[]> heard = new AtomicReference<>();
        AtomicInteger savedAt = new AtomicInteger(-1);
        List<Object> played = new CopyOnWriteArrayList<>();
        List<String> prompts = new CopyOnWriteArrayList<>();
        // pactl prints the index of the loaded sine module; that index is used in the finally
        // block to unload it.
        Process load = new ProcessBuilder("pactl", "load-module", "module-sine", "sink=mic", "frequency=440").start();
        String tone = new String(load.getInputStream().readAllBytes()).trim();
        // A non-zero exit code means the audio server for this test is not running.
        assertEquals(0, load.waitFor(), "the audio stand-in from stubs/ is not running");
        onRender(() -> {
            click("menu0");
            // The replacement label logs every text it is given and marks any call made off the
            // render thread (app), so the prompt check below also proves thread confinement.
            bear.promptLabel = new Label("", bear.bodyStyle) {
                @Override
                public void setText(CharSequence text) {
                    super.setText(text);
                    prompts.add(text + (Thread.currentThread() == app ? "" : " off the render thread"));
                }
            };
        });
        try (AutoCloseable devices = keepDevices()) {
            onRender(() -> {
                bear.recorder = spy(AudioRecorder.class, bear.recorder, (method, args) -> {
                    // Only the first read's buffer is kept, together with the number of recordings
                    // at that moment, which is the index the resulting recording is expected to
                    // take.
                    if (heard.compareAndSet(null, (short[]) args[0]))
                        savedAt.set(bear.recordings.size);
                });
                bear.speakerDevice = spy(AudioDevice.class, bear.speakerDevice, (method, args) -> played.add(args[0]));
            });
            // Waits until the recording that follows that read has been saved to recordings.
            await(30, () -> savedAt.get() >= 0 && bear.recordings.size > savedAt.get());
            // Any prompt set off the render thread carries a suffix and would break this set.
            onRender(() -> assertEquals(Set.of("TALK TO ME", "LISTEN TO ME"), Set.copyOf(prompts)));
        } finally {
            new ProcessBuilder("pactl", "unload-module", tone).start().waitFor();
        }
        short[] recorded = heard.get();
        short[] saved = bear.recordings.get(savedAt.get());
        // Each read is expected to fill an 88200-sample buffer.
        assertEquals(88200, recorded.length);
        // contains uses the arrays' equals, which is identity, so the saved buffer object itself
        // must have been handed to the speaker.
        assertTrue(played.contains(saved));
        int loudest = 0;
        for (short sample : recorded)
            loudest = Math.max(loudest, Math.abs(sample));
        // Some sample above 1000 in magnitude shows that the sine tone, not silence, reached the
        // microphone.
        assertTrue(loudest > 1000, "the tone fed to the microphone was not recorded");
        for (int i = 0; i < saved.length; i++)
            assertEquals(i < 58800 ? recorded[i * 3 / 2] : 0, saved[i], "sample " + i);
    }

    @Test
    void talkPlaysSavedRecordingsAndNothingWithoutThem() throws Exception {
        // An empty buffer that the spy puts in recordings as the only one left after the first
        // talk.
        short[] saved = new short[2205];
        List<Object> talked = new CopyOnWriteArrayList<>();
        onRender(() -> click("menu0"));
        try (AutoCloseable devices = keepDevices()) {
            // Talking needs at least one saved recording, so the test waits for the game to record
            // one first.
            await(30, () -> bear.recordings.size > 0);
            onRender(() -> {
                click("ani1");
                assertNotNull(showing(bear.backgroundGroup, bear.talkBackground));
                assertSame(bear.talkTexture, bear.currentPet);
                // Runs on the audio thread: after the first saved recording it talks, only "saved" is
                // left; after that one, none.
                bear.speakerDevice = spy(AudioDevice.class, bear.speakerDevice, (method, args) -> {
                    // The check uses identity, so only buffers taken from recordings count as
                    // talking, not any other playback.
                    if (bear.recordings.contains((short[]) args[0], true)) {
                        talked.add(args[0]);
                        bear.recordings.clear();
                        if (talked.size() == 1)
                            bear.recordings.add(saved);
                    }
                });
            });
            // Two talks are expected: the first recording, then "saved".
            await(30, () -> talked.size() == 2);
            assertSame(saved, talked.get(1));
            // Half a second with no further talk shows that an empty recordings list plays
            // nothing, and the audio thread must still be alive afterwards.
            Thread.sleep(500);
            assertEquals(2, talked.size());
            assertTrue(bear.thread.isAlive());
        }
    }

    @Test
    void danceLoopsMusic() throws Exception {
        onRender(() -> {
            click("menu0");
            click("ani2");
            assertNotNull(showing(bear.backgroundGroup, bear.danceBackground));
            assertSame(bear.danceTexture, bear.currentPet);
            assertTrue(bear.music.isPlaying());
            // The dance music must be both playing and looping.
            assertTrue(bear.music.isLooping());
        });
    }

    @Test
    void sportPlaysItsSoundEvery102ndFrame() throws Exception {
        onRender(() -> {
            click("menu0");
            click("ani3");
            assertNotNull(showing(bear.backgroundGroup, bear.sportBackground));
            assertSame(bear.sportTexture, bear.currentPet);
            // The first play is expected on the 102nd frame after soundTick is reset.
            assertEquals(0, playsOver("sportSound", 101));
            assertEquals(1, playsOver("sportSound", 102));
        });
    }

    @Test
    void eatShowsTableInFrontAndPlaysItsSoundEvery102ndFrame() throws Exception {
        onRender(() -> {
            click("menu0");
            click("ani4");
            assertNotNull(showing(bear.backgroundGroup, bear.eatBackground));
            assertSame(bear.eatTexture, bear.currentPet);
            Image table = showing(bear.layoutGroup, bear.tableTexture);
            // Children drawn later in a scene2d Group appear on top, so a higher index means the
            // table is drawn in front of the pet.
            assertTrue(bear.layoutGroup.getChildren().indexOf(table, true)
                    > bear.layoutGroup.getChildren().indexOf(bear.layout.image, true));
            assertEquals(0, playsOver("eatSound", 101));
            assertEquals(1, playsOver("eatSound", 102));
        });
    }

    @Test
    void effectsAreSilentWithSoundOff() throws Exception {
        onRender(() -> {
            click("menu0");
            // Sound is turned off before the eat and sport modes open, so neither effect may play
            // over 102 frames.
            bear.soundEnabled = false;
            click("ani4");
            assertEquals(0, playsOver("eatSound", 102));
            click("ani3");
            assertEquals(0, playsOver("sportSound", 102));
        });
    }

    @Test
    void petStepsOneCellEveryFiveFramesWithItsSheetsFrameSize() throws Exception {
        // Cell width and height of each mode's sheet, in the order of buttons ani0 to ani4.
        int[][] frameSizes = { { 266, 412 }, { 265, 413 }, { 307, 409 }, { 330, 417 }, { 252, 397 } };
        onRender(() -> {
            click("menu0");
            for (int i = 0; i < 5; i++) {
                click("ani" + i);
                // Five frames are expected to move the pet one cell along the top row, so the
                // region's x equals one cell width, such as 266 for ani0.
                for (int frame = 0; frame < 5; frame++)
                    bear.drawPet();
                TextureRegion cell = region(bear.layout.image);
                assertSame(bear.currentPet, cell.getTexture());
                assertEquals(frameSizes[i][0], cell.getRegionX());
                assertEquals(0, cell.getRegionY());
                assertEquals(frameSizes[i][0], cell.getRegionWidth());
                assertEquals(frameSizes[i][1], cell.getRegionHeight());
            }
        });
    }

    @Test
    void advanceLayoutWalksRowsAndWrapsAfterLastCell() {
        Layout layout = new Layout();
        layout.frameCount = 10;
        layout.columns = 5;
        layout.rows = 2;
        List<String> cells = new ArrayList<>();
        for (int call = 0; call < 50; call++) {
            // As the assertions below pin down, the frame advances on every fifth call: calls 1 to
            // 4 stay on frame 0 and call 5 reaches frame 1. With 5 columns, frame 5 is column 0 of
            // row 1, and after frame 9 the sheet wraps to 0 on call 50.
            bear.advanceLayout(layout, 4);
            cells.add(layout.frame + " " + layout.column + " " + layout.row);
        }
        // frame, column and row after calls 4, 5, 25, 45 and 50
        assertEquals(List.of("0 0 0", "1 1 0", "5 0 1", "9 4 1", "0 0 0"),
                List.of(cells.get(3), cells.get(4), cells.get(24), cells.get(44), cells.get(49)));
    }

    @Test
    void modeButtonsClickHidePromptSetModeAndNotify() throws Exception {
        List<String> clicks = new CopyOnWriteArrayList<>();
        onRender(() -> {
            click("menu0");
            // The spy only logs method names, so each click sound shows up as "play".
            bear.clickSound = spy(Sound.class, bear.clickSound, (method, args) -> clicks.add(method));
            click("ani2");
            assertEquals("dance", bear.mode);
            assertFalse(bear.promptLabel.isVisible());
            click("ani0");
            assertEquals("record", bear.mode);
            assertTrue(bear.promptLabel.isVisible());
        });
        assertEquals(List.of("play", "play"), clicks);
        // Opening the game gives false, and each mode button gives true.
        assertEquals(List.of(false, true, true), states);
    }

    @Test
    void setModeStopsMusicLeavingDanceAndShowsTableOnlyInEat() throws Exception {
        onRender(() -> {
            click("menu0");
            click("ani2");
            click("ani4");
            // Leaving dance for eat must stop the music.
            assertFalse(bear.music.isPlaying());
            assertNotNull(showing(bear.layoutGroup, bear.tableTexture));
            click("ani1");
            assertNull(showing(bear.layoutGroup, bear.tableTexture));
            bear.soundEnabled = false;
            click("ani2");
            // With sound off, entering dance must not start the music.
            assertFalse(bear.music.isPlaying());
        });
    }

    @Test
    void soundButtonTogglesSoundIconAndMusic() throws Exception {
        onRender(() -> {
            click("menu0");
            click("ani2");
            click(bear.soundIcon);
            assertFalse(bear.soundEnabled);
            // The sound icon shows the cell at x 64 while sound is off and the one at x 0 while it
            // is on.
            assertEquals(64, region(bear.soundIcon).getRegionX());
            assertFalse(bear.music.isPlaying());
            click(bear.soundIcon);
            assertTrue(bear.soundEnabled);
            assertEquals(0, region(bear.soundIcon).getRegionX());
            assertTrue(bear.music.isPlaying());
        });
    }

    @Test
    void languageKeyReloadsStrings() throws Exception {
        onRender(() -> {
            click("menu0");
            // Setting another language and clearing playText makes the reload visible: both must
            // come back as "en" and "PLAY".
            bear.language = "ru";
            bear.playText = null;
            long window = ((Lwjgl3Graphics) Gdx.graphics).getWindow().getWindowHandle();
            // glfwSetKeyCallback returns the callback it replaces, so setting null and then
            // restoring it reads the window's key callback without changing it.
            GLFWKeyCallback keys = GLFW.glfwSetKeyCallback(window, null);
            GLFW.glfwSetKeyCallback(window, keys);
            // Invoking the callback directly feeds a press and release of the grave-accent key
            // through the same path as a real key.
            keys.invoke(window, GLFW.GLFW_KEY_GRAVE_ACCENT, 0, GLFW.GLFW_PRESS, 0);
            keys.invoke(window, GLFW.GLFW_KEY_GRAVE_ACCENT, 0, GLFW.GLFW_RELEASE, 0);
        });
        // A separate task lets a frame run between the key and the check, so a queued key event
        // has been handled by then.
        onRender(() -> {
            assertEquals("en", bear.language);
            assertEquals("PLAY", bear.playText);
        });
    }

    @Test
    void resizeMakesStageFollowTheWindow() throws Exception {
        try {
            onRender(() -> Gdx.graphics.setWindowedMode(400, 700));
            // The viewport's screen width changes only once the resize has reached the game, so
            // the test waits for it.
            await(10, () -> bear.stage.getViewport().getScreenWidth() == 400);
            onRender(() -> {
                assertEquals(700, bear.stage.getViewport().getScreenHeight());
                IntBuffer viewport = BufferUtils.newIntBuffer(16);
                Gdx.gl.glGetIntegerv(GL20.GL_VIEWPORT, viewport);
                // The GL viewport must cover the whole 400x700 window, starting at its origin.
                assertEquals(List.of(0, 0, 400, 700), List.of(viewport.get(0), viewport.get(1), viewport.get(2), viewport.get(3)));
            });
        } finally {
            // The old size is restored, because other tests depend on the 480x800 layout, such as
            // the back button's corner at 476 and 796.
            onRender(() -> Gdx.graphics.setWindowedMode(480, 800));
            await(10, () -> bear.stage.getViewport().getScreenWidth() == 480);
        }
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void closingTheWindowDisposesEverything() throws Exception {
        List<String> disposed = Collections.synchronizedList(new ArrayList<>());
        // The nine audio fields whose dispose calls are counted.
        List<String> audio = List.of("music", "clickSound", "enterSound", "eatSound", "sportSound", "splashSound",
                "recorder", "speakerDevice", "auxDevice");
        onRender(() -> {
            click("menu0");
            for (String name : audio) {
                Field field = TalkingBear.class.getDeclaredField(name);
                // Each field keeps its real object behind a spy that records dispose by field
                // name, so disposal still happens.
                field.set(bear, spy((Class<Object>) field.getType(), field.get(bear), (method, args) -> {
                    if (method.equals("dispose"))
                        disposed.add(name);
                }));
            }
            ((Lwjgl3Graphics) Gdx.graphics).getWindow().closeWindow();
        });
        // Closing the window ends the render loop, so the application thread should finish within
        // 20 seconds.
        app.join(20000);
        assertFalse(app.isAlive());
        assertEquals(Set.copyOf(audio), Set.copyOf(disposed));
        // A disposed libGDX texture has its GL handle set to 0, so a handle of 0 shows that each
        // font's texture was released.
        assertEquals(0, bear.bodyFont.getRegion().getTexture().getTextureObjectHandle());
        assertEquals(0, bear.titleFont.getRegion().getTexture().getTextureObjectHandle());
        assertEquals(0, bear.smallFont.getRegion().getTexture().getTextureObjectHandle());
        for (Field field : TalkingBear.class.getDeclaredFields())
            // dispose leaves buttonBackground, as written
            if (field.getType() == Texture.class && !field.getName().equals("buttonBackground"))
                assertEquals(0, ((Texture) field.get(bear)).getTextureObjectHandle(), field.getName());
    }

}
