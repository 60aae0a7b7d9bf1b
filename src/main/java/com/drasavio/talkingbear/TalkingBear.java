/*
 * Runs the whole talking-bear app on libGDX: a menu, a help screen and a game screen where a bear
 * records the player's voice, plays it back at a higher pitch and switches between stand, talk,
 * dance, sport and eat animations. create loads every texture, font and sound, builds the stage
 * groups and calls rebuildScreen, which rebuilds the stage from the screen field; click listeners
 * change screen or mode and then call rebuildScreen or setMode. render acts and draws the stage
 * each frame and, on the game screen, advances the pet animation through updateGame and drawPet. A
 * daemon audio thread started from startGame loops on its own. It reads the volatile mode, screen
 * and soundEnabled fields written on the render thread and posts label changes back to that
 * thread. startGame relies on its order: the HUD exists before setMode shows the prompt, and the
 * audio devices exist before the thread uses them.
 */
package com.drasavio.talkingbear;

import bridge.PlatformBridge;
import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.audio.AudioDevice;
import com.badlogic.gdx.audio.AudioRecorder;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.FPSLogger;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.viewport.StretchViewport;

/**
 * Acts as both application listener and input processor; create registers it with the input
 * system, and its touch methods pass events on to the stage, which is how the buttons'
 * ClickListeners receive clicks.
 */
public class TalkingBear implements ApplicationListener, InputProcessor {

    /* Animation state of the pet currently shown */
    Layout layout;

    Preferences prefs;
    GL20 gl;
    OrthographicCamera camera;
    Input input;
    SpriteBatch batch;
    Stage stage;
    Thread thread;

    /* Scale used for supporting multiple screen resolutions */
    float scale;
    float deltaTime;
    float elapsedTime;
    float gameTime;

    int pixelWidth;
    int pixelHeight;
    int buttonWidth;
    int buttonHeight;
    int largeSize;
    int smallSize;

    /* Counters reset when a game starts */
    int eatScore;
    int danceScore;
    int sportScore;
    int talkScore;
    int trainScore;
    int playScore;

    /* Main menu button layout */
    int menuItemWidth;
    int menuItemHeight;
    int menuSpacing;
    int menuItemX;
    int menuItemY;
    int menuStartX;
    int menuStartY;

    /**
     * Raw pointer coordinates copied from the input at the start of every render; as libGDX input
     * coordinates they are measured from the top-left, unlike the stage's bottom-up layout.
     */
    int touchX;
    int touchY;

    /* Vertical offset for text that needs to be centered */
    int labelOffsetY;
    int randomIndex;
    /**
     * Shared by tickEatSound and tickSportSound and not reset by setMode, so switching between eat
     * and sport carries on with the same count.
     */
    int soundTick;

    /* Recorded and resampled audio */
    short[] recordBuffer;
    short[] playBuffer;

    String helpLabel;
    String levelLabel;
    String levelsLabel;
    String menuLabel;
    String nextLabel;
    String optionsText;
    String playText;
    String playerLabel;
    String scoreLabel;
    String scoresLabel;
    String speechText;
    String totalText;
    String clickedName;
    /**
     * Written on the render thread by menu clicks and returnToMenu; the audio thread reads it on
     * every pass and records only while it equals "game".
     */
    volatile String screen;
    String language;
    String achievementsText;
    String creditsText;
    String cutsText;
    String namePrompt;
    String exitText;

    TextureRegion region;
    TextureRegion rightRegion;

    /* Last texture created by loadTexture */
    Texture loadedTexture;
    Texture buttonBackground;
    Texture menuBackground;
    Texture danceBackground;
    Texture eatBackground;
    Texture sportBackground;
    Texture standBackground;
    Texture talkBackground;
    Texture optionsBackground;
    Texture buttonAnimSheet;
    Texture authorButton;
    Texture exitButton;
    Texture helpButton;
    Texture menuButton;
    Texture musicButton;
    Texture pauseButton;
    Texture soundButton;

    /* Sprite sheet of the pet currently shown */
    Texture currentPet;

    /* Sprite sheets for the animation frames of the pet */
    Texture danceTexture;
    Texture eatTexture;
    Texture sportTexture;
    Texture standTexture;
    Texture talkTexture;

    Texture tableTexture;
    Texture titleTexture;
    Texture flagsTexture;

    AudioDevice speakerDevice;
    AudioDevice auxDevice;
    AudioRecorder recorder;

    Actor mainImage;
    Image buttonImage;
    Image soundIcon;

    Group backgroundGroup;
    Group buttonGroup;
    Group textGroup;
    Group menuGroup;
    Group layoutGroup;

    Label.LabelStyle headerStyle;
    Label.LabelStyle bodyStyle;
    Label.LabelStyle smallStyle;

    Label itemLabel;
    Label playerLabelView;
    Label promptLabel;
    Label levelLabelView;
    Label scoreLabelView;

    BitmapFont titleFont;
    BitmapFont bodyFont;
    BitmapFont smallFont;

    Music music;
    Sound clickSound;
    Sound enterSound;
    Sound eatSound;
    Sound sportSound;
    Sound splashSound;

    boolean pokiEnabled;
    boolean overlayOpen;
    boolean musicPlaying;

    /* Used to detect when a finger has been lifted or mouse released */
    boolean touchHeld;

    Array animFrames = new Array();
    Array speechList = new Array();
    Array<String> menuTitles = new Array<>();
    Array<String> introLines = new Array<>();
    Layout spareLayout = new Layout();
    Layout tempLayout = new Layout();
    Vector2 zeroPoint = new Vector2(0, 0);

    /* Absolute position of the current touch / drag in pixels */
    Vector2 touchPosition = new Vector2();

    FPSLogger fpsLogger = new FPSLogger();
    int gameWidth = 480;

    /* Reference canvas height (all sizes are scaled against this value) */
    int referenceHeight = 800;

    int buttonIndex = 0;

    /* Sample rate of microphone recording */
    int sampleRate = 22050;

    /* Saved voice recordings */
    Array<short[]> recordings = new Array<>();

    float degToRad = 0.017453292f;
    float radToDeg = 57.29578f;
    /**
     * When true, create forces platform to "android" and screen and mode changes are reported
     * through callback.notifyState.
     */
    boolean callbacksEnabled = true;
    /**
     * Toggled by the sound button on the render thread and read by the audio thread; while false
     * the thread neither records nor plays and playSound stays silent.
     */
    volatile boolean soundEnabled = true;
    boolean helpShown = false;
    String prefsName = "talkingbear";

    /* The name of the platform used to only render the title on some platforms */
    String platform = "android";

    /* The audio thread reads mode, screen and soundEnabled while the render thread sets them */
    volatile String mode = "record";

    private PlatformBridge callback;

    /**
     * Constructor for our main game.
     * 
     * @param callback Object for platform callback routines.
     */
    public TalkingBear(PlatformBridge callback) {

        // Whenever callbacksEnabled is true, notifyState is called on this bridge without a null
        // check, so it must be non-null in that case.
        this.callback = callback;

    }

    public void loadLanguage() {
        // A stored "lang" preference wins over the defaults. prefs must already be set, and create
        // calls this after loadStrings, so the value chosen here is the one that remains after
        // startup.
        if (prefs.contains("lang")) {
            language = prefs.getString("lang");
        } else {
            // Default to Russian
            language = "ru";

            // English when platform callbacks or Poki are enabled
            if (callbacksEnabled || pokiEnabled)
                language = "en";
        }
    }

    /**
     * Loads an image from the images dir with linear filtering and repeat
     * wrapping.
     * 
     * @param fileName Name of the file inside the images dir.
     * @return libgdx Texture object.
     */
    public Texture loadTexture(String fileName) {
        // Each call overwrites loadedTexture, so the field refers only to the most recent load;
        // callers keep their own reference from the return value.
        loadedTexture = new Texture(Gdx.files.internal("images/" + fileName));
        loadedTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        loadedTexture.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
        return loadedTexture;
    }

    /**
     * Loads a OGG music file from the assets dir and returns the corresponding
     * Music object.
     * 
     * @param fileName Path to the file.
     * @return libgdx Music object.
     */
    public Music loadMusic(String fileName) {
        // Paths are relative to the internal assets root, unlike loadTexture, which adds the
        // "images/" prefix.
        return Gdx.audio.newMusic(Gdx.files.getFileHandle(fileName, Files.FileType.Internal));
    }

    /**
     * Loads a WAV sound file from the assets dir and returns the corresponding
     * Sound object.
     * 
     * @param fileName Path to the file.
     * @return libgdx Sound object.
     */
    public Sound loadSound(String fileName) {
        return Gdx.audio.newSound(Gdx.files.getFileHandle(fileName, Files.FileType.Internal));
    }

    public void playSound(Sound sound) {
        if (soundEnabled) {
            // Every effect played through here is muted while soundEnabled is false; the dance
            // music is started and stopped separately by setMode and the sound button.
            sound.play();
        }
    }

    /**
     * Plays the eating sound once every 100 ticks.
     */
    public void tickEatSound() {

        // With soundTick starting at 0, the first 101 calls only count it up to 101 and the 102nd
        // call plays the sound and resets it, so the effect repeats once every 102 calls.
        if (soundTick > 100) {
            soundTick = 0;
            playSound(eatSound);
        } else {
            soundTick++;
        }
    }

    /**
     * Plays the training sound once every 100 ticks.
     */
    public void tickSportSound() {

        if (soundTick > 100) {
            soundTick = 0;
            playSound(sportSound);
        } else {
            soundTick++;
        }
    }

    /**
     * Reset all score counters
     */
    public void resetCounters() {
        // startGame calls this, so each new game begins with zero counters and an empty
        // speechText.
        eatScore = 0;
        danceScore = 0;
        sportScore = 0;
        talkScore = 0;
        trainScore = 0;
        playScore = 0;
        speechText = "";
    }

    public void startAudioThread() {
        // The thread is created once per run and reused by later games; it never exits and simply
        // reacts to the current mode and screen on each pass.
        if (thread == null) {
            thread = new Thread(new Runnable() {
                @Override
                public void run() {

                    while (true) {

                        // 4 seconds of recording, only on the game screen
                        if (soundEnabled && mode.equals("record") && screen.equals("game")) {
                            // Fresh arrays are allocated on every pass, so each entry added to
                            // recordings is a separate array that later passes do not overwrite.
                            // At 22050 samples per second, four seconds is 88200 mono samples.
                            recordBuffer = new short[sampleRate * 4];
                            playBuffer = new short[sampleRate * 4];
                            // The label is drawn on the render thread, so it is changed there too.
                            Gdx.app.postRunnable(() -> promptLabel.setText("TALK TO ME"));
                            // The recorder was opened in mono, so asking for recordBuffer.length
                            // samples captures the full four seconds before the loop moves on.
                            recorder.read(recordBuffer, 0, recordBuffer.length);

                            // Resample by a factor of 1.5 to raise the pitch
                            int sampleIndex = 0;
                            // Stepping by 1.5 and truncating reads indices 0, 1, 3, 4, 6 and so
                            // on, dropping every third sample. The 88200 input samples give 58800
                            // output samples, so at the same rate the voice plays shorter and
                            // higher, and the zeros left in the rest of playBuffer follow as
                            // silence.
                            for (float i = 0; i < recordBuffer.length; i += 1.5f) {
                                playBuffer[sampleIndex++] = recordBuffer[(int) i];
                            }

                            // Play resampled audio
                            Gdx.app.postRunnable(() -> promptLabel.setText("LISTEN TO ME"));
                            // The samples are written at the same 22050 Hz rate the devices were
                            // opened with, which is what keeps the resampled pitch shift audible.
                            speakerDevice.writeSamples(playBuffer, 0, playBuffer.length);

                            // Save recording
                            recordings.add(playBuffer);
                        }

                        // Talk mode plays saved recordings one after another for as long as mode
                        // stays "talk"; unlike record mode it does not check the screen.
                        if (soundEnabled && mode.equals("talk")) {

                            // After at least one recording has been saved, play a random one
                            if (recordings.size > 0) {
                                // Math.random() is below 1, so the index lies between 0 and size −
                                // 1; with three recordings it is 0, 1 or 2. Assigning to
                                // recordBuffer only changes which array the field points at, and
                                // the stored recording is played as it is.
                                randomIndex = (int) (Math.random() * recordings.size);
                                recordBuffer = recordings.get(randomIndex);
                                speakerDevice.writeSamples(recordBuffer, 0, recordBuffer.length);
                            }

                        }

                    }
                }
            });

            // As a daemon thread, it lets the JVM exit without stopping this endless loop.
            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
     * Advances the animation by one frame every (delay + 1) calls, walking the
     * sprite sheet column by column and row by row.
     */
    public void advanceLayout(Layout layout, int delay) {
        // The frame moves on once every delay + 1 calls. With delay 4, tick climbs from 0 to 4
        // over four calls and the fifth call resets it and advances the frame.
        if (layout.tick < delay) {
            layout.tick++;
        } else {
            layout.tick = 0;

            // The last frame resets frame, column and row together. On a 7 × 2 sheet of 14 frames,
            // frames 0–6 are on row 0, frames 7–13 are on row 1, and the step after frame 13
            // returns to the top-left cell.
            if (layout.frame < layout.frameCount - 1) {

                if (layout.column < layout.columns - 1) {
                    layout.column++;
                } else {
                    layout.column = 0;

                    // Row only moves on while it is below rows − 1, so it stays inside the sheet
                    // even if frameCount were larger than columns × rows.
                    if (layout.row < layout.rows - 1) {
                        layout.row++;
                    }
                }

                layout.frame++;

            } else {
                layout.frame = 0;
                layout.column = 0;
                layout.row = 0;
            }
        }

    }

    /**
     * Handle input events
     */
    public void handleInput() {

        // Debug language switcher
        if (input.isKeyJustPressed(Input.Keys.GRAVE)) {
            // Only "en" and "ru" are swapped; any other value is left as it is before the strings
            // are reloaded.
            if (language.equals("en"))
                language = "ru";
            else if (language.equals("ru"))
                language = "en";
            loadStrings();
        }

        // Handle touch/click controls
        if (input.justTouched()) {
            // render reads touchX and touchY before updateGame runs, so the stored position
            // belongs to the press made in this frame.
            touchPosition.x = touchX;
            touchPosition.y = touchY;
            touchHeld = true;
        }

        // Handle touch/click release
        if (!input.isTouched() && touchHeld) {
            // touchHeld marks a press that has not ended yet; it is cleared on the first frame in
            // which no pointer is down.
            touchHeld = false;
        }
    }

    public void update2() {
    }

    public void drawPet() {

        // A delay of 4 advances the animation on every fifth render call, so at 60 frames per
        // second the bear animates at 12 frames per second.
        advanceLayout(layout, 4);

        // Animation frame based on the current sprite sheet
        if (currentPet == danceTexture) {
            // Each sheet is a grid of equal cells, and a cell's pixel origin is column × cell
            // width by row × cell height; the dance cell at column 2, row 1 starts at (614, 409).
            region = new TextureRegion(currentPet, layout.column * 307, layout.row * 409, 307, 409);
        }

        if (currentPet == eatTexture) {
            region = new TextureRegion(currentPet, layout.column * 252, layout.row * 397, 252, 397);
        }

        if (currentPet == sportTexture) {
            region = new TextureRegion(currentPet, layout.column * 330, layout.row * 417, 330, 417);
        }

        if (currentPet == standTexture) {
            region = new TextureRegion(currentPet, layout.column * 266, layout.row * 412, 266, 412);
        }

        if (currentPet == talkTexture) {
            region = new TextureRegion(currentPet, layout.column * 265, layout.row * 413, 265, 413);
        }

        // Eating sound
        if (currentPet == eatTexture) {
            // The eat and sport sounds are tied to rendering, so they pause whenever updateGame
            // skips drawPet.
            tickEatSound();
        }

        // Training sound
        if (currentPet == sportTexture) {
            tickSportSound();
        }

        // A new drawable is set on every call so the pet image always shows the cell chosen above.
        layout.image.setDrawable(new TextureRegionDrawable(new TextureRegion(region)));
    }

    public void drawEnd() {
    }

    public void updateGame() {

        handleInput();

        // While an overlay is open the animation and its sounds freeze, but handleInput still
        // tracks touches.
        if (!overlayOpen) {

            update2();

            // Draw the current pet state
            drawPet();

            // Draw the game
            drawGame();

        }

    }

    public void drawLevels() {
    }

    public void drawMenu() {
    }

    public void drawGame() {

    }

    /*
     * Return to menu
     */
    public void returnToMenu() {

        // PokiPlayStop pairs with the PokiPlayStart issued when the menu opens the game, so it is
        // sent only when leaving the game screen.
        if (screen.equals("game") && pokiEnabled)
            PokiPlayStop();

        overlayOpen = false;

        // The dance music stops with the game, as it does on leaving dance for another mode.
        music.stop();

        // Resetting mode makes the next game start in record mode; with screen set to "menu", the
        // audio thread neither records nor plays in the meantime.
        mode = "record";

        screen = "menu";

        rebuildScreen();

        // Fire callback
        if (callbacksEnabled) {
            // The bridge gets true on returning to the menu and on each mode change, and false
            // when the menu opens another screen.
            callback.notifyState(true);
        }
    }

    /**
     * Load the interface strings
     */
    public void loadStrings() {

        // Clearing first keeps repeated calls, such as those from the language key, from adding
        // the help lines twice.
        introLines.clear();

        language = "en";

        achievementsText = "ACHIEVEMENTS";

        creditsText = "CREDITS";

        cutsText = "Cuts";

        namePrompt = "enter your name";

        exitText = "EXIT";

        helpLabel = "HELP";

        levelLabel = "Level";

        levelsLabel = "LEVELS";

        menuLabel = "MENU";

        nextLabel = "NEXT";

        optionsText = "OPTIONS";

        playText = "PLAY";

        playerLabel = "Player";

        scoreLabel = "Score";

        scoresLabel = "SCORES";

        totalText = "Total";

        // Intro text displayed on the help screen
        introLines.add("Let's play with a talking bear.");
        introLines.add("Talk to him and he will repeat.");
        introLines.add("He remember all your words.");
        introLines.add("He can talk, eat, dance and train.");

    }

    public void setMode(String mode) {

        // Stopping first silences the music whenever dance mode is left; only the dance branch
        // starts it again, and only while sound is on.
        music.stop();

        // The parameter shadows the field, so each branch writes this.mode explicitly; a value
        // matching no branch changes nothing except stopping the music.
        if (mode.equals("record")) {

            setBackground(standBackground);
            setupPet(standTexture);
            this.mode = "record";
            // The prompt becomes visible again only when record mode is entered; the animation
            // buttons hide it before calling here.
            promptLabel.setVisible(true);
        }
        if (mode.equals("talk")) {

            setBackground(talkBackground);
            setupPet(talkTexture);
            this.mode = "talk";
        }

        if (mode.equals("dance")) {

            setBackground(danceBackground);
            setupPet(danceTexture);
            this.mode = "dance";
            if (soundEnabled) {
                music.play();
            }
        }
        if (mode.equals("sport")) {
            setBackground(sportBackground);
            setupPet(sportTexture);
            this.mode = "sport";
        }
        if (mode.equals("eat")) {
            setBackground(eatBackground);
            setupPet(eatTexture);
            // createTable must come after setupPet, which clears layoutGroup. Because it is added
            // later, the table is drawn over the lower part of the pet.
            createTable();
            this.mode = "eat";
        }

    }

    public void loadAudio() {

        // Dance music
        music = loadMusic("music.ogg");
        // Looping keeps the dance track repeating for as long as dance mode lasts; setMode and the
        // sound button start and stop it.
        music.setLooping(true);
        musicPlaying = music.isPlaying();

        // Load sound effects
        clickSound = loadSound("sounds/menuSelect.wav");
        enterSound = loadSound("sounds/menuEnter.wav");

        eatSound = loadSound("sounds/petEat.wav");
        sportSound = loadSound("sounds/petSport.wav");

        splashSound = loadSound("sounds/splash.wav");

    }

    public void setBackground(Texture texture) {

        // Clearing first keeps a single background actor. The 612 × 1024 region of the texture is
        // stretched over the whole screen.
        backgroundGroup.clear();

        region = new TextureRegion(texture, 0, 0, 612, 1024);
        mainImage = new Image(region);
        mainImage.setWidth(pixelWidth);
        mainImage.setHeight(pixelHeight);
        backgroundGroup.addActor(mainImage);
    }

    /**
     * Create animate buttons
     */
    public void createAnimButtons() {

        buttonIndex = 0;

        // The five buttons and their four gaps are centred as a row. At scale 1 on a 480 × 800
        // screen, the row is 5 × 58 − 8 = 282 wide and startAt = (480 − 282) / 2 = 99, giving x =
        // 99, 157, 215, 273 and 331 at y = 800 − 50 − 4 = 746.
        float margin = scale * 8;
        int startAt = (int) ((pixelWidth - (5 * (buttonWidth + margin) - margin)) / 2);

        for (int i = 0; i < 5; i++) {

            region = new TextureRegion(buttonAnimSheet, i * 64, 0, 64, 64);
            buttonImage = new Image(region);
            // The shared listener tells the buttons apart by this name; indices 0 to 4 map to
            // record, talk, dance, sport and eat, in the same order as the 64-pixel icons on the
            // sheet.
            buttonImage.setName("ani" + buttonIndex);
            buttonImage.setWidth(buttonWidth);
            buttonImage.setHeight(buttonHeight);
            buttonImage.setX(startAt + buttonIndex * (buttonWidth + margin));
            buttonImage.setY(pixelHeight - buttonHeight - scale * 4);
            buttonImage.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {

                    clickedName = event.getTarget().getName();

                    playSound(clickSound);
                    promptLabel.setVisible(false);

                    // This sets the outer mode field before setMode runs, so the audio thread sees
                    // the new mode as soon as the click is handled.
                    if (clickedName.equals("ani0")) {
                        mode = "record";
                    }

                    if (clickedName.equals("ani1")) {
                        mode = "talk";
                    }

                    if (clickedName.equals("ani2")) {
                        mode = "dance";
                    }

                    if (clickedName.equals("ani3")) {
                        mode = "sport";
                    }

                    if (clickedName.equals("ani4")) {
                        mode = "eat";
                    }

                    setMode(mode);

                    // If callbacks are enabled then fire the callback
                    if (callbacksEnabled) {
                        callback.notifyState(true);
                    }

                }
            });
            buttonGroup.addActor(buttonImage);

            // Increment button index
            buttonIndex++;

        }
    }

    public void createBackButton() {

        // The back button sits in the top-right corner. Its handler ignores clickedName and always
        // returns to the menu.
        region = new TextureRegion(menuButton, 0, 0, 64, 64);
        buttonImage = new Image(region);
        buttonImage.setWidth(buttonWidth);
        buttonImage.setHeight(buttonHeight);
        buttonImage.setX(pixelWidth - buttonImage.getWidth() - scale * 4);
        buttonImage.setY(pixelHeight - buttonHeight - scale * 4);
        buttonImage.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {

                clickedName = event.getTarget().getName();

                playSound(clickSound);

                returnToMenu();

            }
        });
        buttonGroup.addActor(buttonImage);
    }

    public void createSoundButton() {

        region = new TextureRegion(soundButton, 0, 0, 64, 64);

        // Sound toggle icon
        soundIcon = new Image(region);
        soundIcon.setWidth(buttonWidth);
        soundIcon.setHeight(buttonHeight);
        // The icon sits in the top-left corner, mirroring the back button on the right.
        soundIcon.setX(scale * 4);
        soundIcon.setY(pixelHeight - buttonHeight - scale * 4);
        buttonGroup.addActor(soundIcon);
        soundIcon.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {

                clickedName = event.getTarget().getName();

                // Add button sound
                playSound(clickSound);

                // Make sure nothing is going on elsewhere
                if (overlayOpen == false) {

                    // Toggle sound on / off
                    soundEnabled = !soundEnabled;
                    // Music resumes only in dance mode; turning sound on in any other mode, or off
                    // in any mode, stops it.
                    if (mode.equals("dance") && soundEnabled) {
                        music.play();
                    } else {
                        music.stop();
                    }

                    // Change the sound image
                    if (soundEnabled) {
                        // The sound sheet holds two 64-pixel icons side by side: the left one for
                        // sound on, the right one for sound off.
                        region = new TextureRegion(soundButton, 0, 0, 64, 64);
                    } else {
                        region = new TextureRegion(soundButton, 64, 0, 64, 64);
                    }
                    soundIcon.setDrawable(new TextureRegionDrawable(new TextureRegion(region)));
                }

            }

        });
    }

    public void createAudioDevices() {

        // Like the audio thread, the devices are made for the first game and kept until dispose.
        if (recorder != null)
            return;

        // All three devices use 22050 Hz mono, which matches the buffer sizes the audio thread
        // computes from sampleRate.
        speakerDevice = Gdx.audio.newAudioDevice(sampleRate, true);
        auxDevice = Gdx.audio.newAudioDevice(sampleRate, true);
        recorder = Gdx.audio.newAudioRecorder(sampleRate, true);
    }

    public void createMenuButtons() {

        buttonIndex = 0;
        // Sizes scale with the screen height. At scale 1 with two titles on a 480 × 800 screen,
        // menuStartX = (480 − 160) / 2 = 160 and menuStartY = (800 + 0 + 16) / 2 = 408, so item 0
        // sits at y = 456 and item 1 at y = 392, 64 apart.
        menuItemWidth = (int) (160 * scale);
        menuItemHeight = (int) (48 * scale);
        menuSpacing = (int) (16 * scale);

        menuStartX = (pixelWidth - menuItemWidth) / 2;
        menuStartY = (pixelHeight + (menuTitles.size - 2) * (menuItemHeight + menuSpacing) + menuSpacing) / 2;

        for (int i = 0; i < menuTitles.size; i++) {
            menuItemX = menuStartX;
            menuItemY = menuStartY - i * (menuItemHeight + menuSpacing) + menuItemHeight;

            // Only the left half of buttonBackground is used as the button face, stretched to the
            // menu item size.
            region = new TextureRegion(buttonBackground, 0, 0, buttonBackground.getWidth() / 2,
                    buttonBackground.getHeight());
            rightRegion = new TextureRegion(buttonBackground, buttonBackground.getWidth() / 2, 0,
                    buttonBackground.getWidth() / 2, buttonBackground.getHeight());

            buttonImage = new Image(region);
            buttonImage.setName("menu" + i);
            buttonImage.setWidth(menuItemWidth);
            buttonImage.setHeight(menuItemHeight);
            buttonImage.setPosition(menuItemX, menuItemY);
            buttonImage.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {

                    clickedName = event.getTarget().getName();

                    if (soundEnabled)
                        clickSound.play();

                    // Only the names menu0 and menu1 change the screen, to the game and to help;
                    // any other name redraws the current screen.
                    if (clickedName.equals("menu0"))
                        screen = "game";

                    if (clickedName.equals("menu1"))
                        screen = "info";

                    if (callbacksEnabled) {
                        callback.notifyState(false);
                    }

                    // Poki is told that play starts only when the game screen is entered;
                    // returnToMenu sends the matching stop.
                    if (screen.equals("game") && pokiEnabled) {
                        PokiPlayStart();
                    }

                    rebuildScreen();
                }
            });

            menuGroup.addActor(buttonImage);

            // Create title text
            itemLabel = new Label(menuTitles.get(i), new Label.LabelStyle(bodyFont, bodyFont.getColor()));
            itemLabel.setPosition(buttonImage.getX() + (buttonImage.getWidth() - itemLabel.getWidth()) / 2,
                    buttonImage.getY() + (buttonImage.getHeight() - itemLabel.getHeight()) / 2);
            // The label ignores touches, so a click on the text reaches the named button image
            // underneath, which the listener reads.
            itemLabel.setTouchable(Touchable.disabled);
            menuGroup.addActor(itemLabel);

        }
    }

    public void setupPet(Texture texture) {

        // Clearing the group removes the previous pet along with any table added in eat mode.
        layoutGroup.clear();

        currentPet = texture;

        layout = new Layout();

        // Character size and position
        layout.width = 350 * scale;
        layout.height = 550 * scale;
        // The pet is centred horizontally and raised 80 × scale above the bottom; at scale 1 on a
        // 480-wide screen, x = (480 − 350) / 2 = 65.
        layout.x = (pixelWidth - layout.width) / 2;
        layout.y = scale * 80;

        // Animation frame counts and sheet layout
        layout.frame = 0;
        layout.column = 0;
        layout.row = 0;
        // Callers pass one of the five pet sheets, matched by identity. Each entry here gives
        // frameCount = columns × rows, and the cell sizes used by drawPet must describe the same
        // grid.
        if (currentPet == danceTexture) {

            layout.frameCount = 10;
            layout.columns = 5;
            layout.rows = 2;
        }
        if (currentPet == eatTexture) {

            layout.frameCount = 16;
            layout.columns = 8;
            layout.rows = 2;
        }
        if (currentPet == sportTexture) {

            layout.frameCount = 10;
            layout.columns = 5;
            layout.rows = 2;
        }
        if (currentPet == standTexture) {

            layout.frameCount = 14;
            layout.columns = 7;
            layout.rows = 2;
        }
        if (currentPet == talkTexture) {

            layout.frameCount = 14;
            layout.columns = 7;
            layout.rows = 2;
        }

        // First animation frame
        if (currentPet == danceTexture)
            region = new TextureRegion(currentPet, 0, 0, 307, 409);

        if (currentPet == eatTexture)
            region = new TextureRegion(currentPet, 0, 0, 252, 397);

        if (currentPet == sportTexture)
            region = new TextureRegion(currentPet, 0, 0, 330, 417);

        if (currentPet == standTexture)
            region = new TextureRegion(currentPet, 0, 0, 266, 412);

        if (currentPet == talkTexture)
            region = new TextureRegion(currentPet, 0, 0, 265, 413);

        // Every sheet's cell is stretched into the same 350 × 550 scaled box, whatever the cell's
        // own proportions.
        layout.image = new Image(region);
        layout.image.setWidth(layout.width);
        layout.image.setHeight(layout.height);
        layout.image.setX(layout.x);
        layout.image.setY(layout.y);
        layoutGroup.addActor(layout.image);

    }

    public void rebuildScreen() {

        // Clearing the stage and every group first means each screen is built from nothing,
        // dropping the actors and listeners of the previous one.
        stage.clear();
        backgroundGroup.clear();
        buttonGroup.clear();
        menuGroup.clear();
        layoutGroup.clear();
        textGroup.clear();

        if (screen.equals("menu")) {
            setBackground(menuBackground);

            // The title image is added on every platform except "html".
            if (!platform.equals("html")) {
                createTitle();
            }
            createMenuButtons();
        } else if (screen.equals("game")) {
            startGame();
        } else {

            // Any screen other than menu and game gets the options background, and only "info"
            // adds the help text.
            setBackground(optionsBackground);

            if (screen.equals("info")) {
                createIntroText();
            }

            if (callbacksEnabled == true) {
                callback.notifyState(false);
            }
        }

        if (!screen.equals("menu")) {
            createBackButton();
        }

        // The groups are added in this order to set drawing order: background at the bottom, then
        // the pet, menu, buttons and text on top.
        stage.addActor(backgroundGroup);
        stage.addActor(layoutGroup);
        stage.addActor(menuGroup);
        stage.addActor(buttonGroup);
        stage.addActor(textGroup);

    }

    public void startGame() {

        // The HUD comes first because setMode in record mode shows promptLabel. The devices come
        // before the thread because the thread reads and writes through recorder and
        // speakerDevice.
        createHud();
        createSoundButton();
        createAnimButtons();
        resetCounters();
        createAudioDevices();
        setMode(mode);
        startAudioThread();

    }

    public void createTable() {

        mainImage = new Image(tableTexture);
        // The table is twice the screen width, shifted left by half a width so it overhangs both
        // edges equally; on a 480-wide screen it is 960 × 240 at x = −240.
        mainImage.setWidth(pixelWidth * 2);
        mainImage.setHeight(pixelWidth / 2);
        mainImage.setX(-pixelWidth / 2);
        mainImage.setY(0);
        layoutGroup.addActor(mainImage);
    }

    /**
     * Create HUD for the top of the screen with the level and score labels and
     * the talk prompt
     */
    public void createHud() {

        // Create player name label
        playerLabelView = new Label("", bodyStyle);
        playerLabelView.setX(scale * 12);
        playerLabelView.setY(pixelHeight - playerLabelView.getHeight());

        // Create level label
        levelLabelView = new Label(levelLabel + ": ", bodyStyle);
        levelLabelView.setX(scale * 8);
        levelLabelView.setY(pixelHeight - levelLabelView.getHeight());

        // Create score label
        scoreLabelView = new Label(scoreLabel + ": ", bodyStyle);
        scoreLabelView.setX(levelLabelView.getX() + scale * 140);
        scoreLabelView.setY(levelLabelView.getY());

        // Create prompt label
        promptLabel = new Label("TALK TO ME", bodyStyle);
        promptLabel.setX((pixelWidth - promptLabel.getWidth()) / 2);
        // The prompt sits two button rows below the top edge: at scale 1 on an 800-high screen, y
        // = 800 − (50 + 4) × 2 = 692.
        promptLabel.setY(pixelHeight - (buttonHeight + scale * 4) * 2);
        buttonGroup.addActor(promptLabel);

    }

    public void createIntroText() {

        // Create new text
        for (int i = 0; i < introLines.size; i++) {

            // Lines are spaced one line height apart, and labelOffsetY lifts the block by half its
            // total height. With four lines of height L, line i sits at 2L + (pixelHeight − h) / 2
            // − i × L.
            labelOffsetY = (int) ((introLines.size * bodyFont.getLineHeight()) / 2);

            itemLabel = new Label(introLines.get(i), bodyStyle);
            itemLabel.setX((pixelWidth - itemLabel.getWidth()) / 2);
            itemLabel.setY(
                    labelOffsetY + (pixelHeight - itemLabel.getHeight() - i * bodyFont.getLineHeight() * 2) / 2);
            itemLabel.setTouchable(Touchable.disabled);
            textGroup.addActor(itemLabel);
        }
    }

    public void createTitle() {

        int textureIndex = 0;
        if (language == "ru") {
            textureIndex = 1;
        }

        // The title sheet stacks 512 × 128 rows, and textureIndex picks the row. The image is
        // stretched to the screen width and placed against the top edge.
        region = new TextureRegion(titleTexture, 0, textureIndex * 128, 512, 128);
        mainImage = new Image(region);
        mainImage.setWidth(pixelWidth);
        mainImage.setHeight(128 * scale);
        mainImage.setPosition((pixelWidth - mainImage.getWidth()) / 2, pixelHeight - mainImage.getHeight());
        menuGroup.addActor(mainImage);
    }

    /**
     * These are implemented outside Java, and the shown code calls them only while pokiEnabled is
     * true.
     */
    public static native void PokiInit();

    public static native void PokiPlayStart();

    public static native void PokiPlayStop();

    @Override
    public void create() {

        if (pokiEnabled) {
            PokiInit();
        }

        // This must be set before the rebuildScreen call at the end of create, which reads it.
        screen = "menu";

        // Platform callbacks are only used on Android
        if (callbacksEnabled)
            platform = "android";

        if (platform.equals("html"))
            musicPlaying = false;

        // Update the pixelWidth and pixelHeight variables
        pixelWidth = Gdx.graphics.getWidth();
        pixelHeight = Gdx.graphics.getHeight();

        // Every size follows the height alone: an 1600-pixel-high screen gives scale 2 and 100 ×
        // 100 buttons whatever its width.
        scale = (float) pixelHeight / referenceHeight;

        buttonWidth = (int) (50 * scale);
        buttonHeight = (int) (50 * scale);
        largeSize = (int) (100 * scale);
        smallSize = (int) (32 * scale);

        gl = Gdx.graphics.getGL20();

        camera = new OrthographicCamera(pixelWidth, pixelHeight);
        // Centring the camera on the screen makes batch coordinates run from (0, 0) at the
        // bottom-left to the pixel size.
        camera.position.set(pixelWidth / 2, pixelHeight / 2, 0);
        camera.update();

        // Input handling
        input = Gdx.app.getInput();
        input.setInputProcessor(this);
        // Catching BACK keeps the platform from acting on it, so keyDown can use it to return to
        // the menu.
        input.setCatchKey(Input.Keys.BACK, true);

        // Load stored settings
        prefs = Gdx.app.getPreferences(prefsName);
        // The strings must be loaded before menuTitles is filled, because the list stores the
        // playText and helpLabel values as they are at this point.
        loadStrings();

        menuTitles.clear();
        menuTitles.add(playText);
        menuTitles.add(helpLabel);

        titleFont = new BitmapFont(Gdx.files.internal("font.fnt"), false);
        smallFont = new BitmapFont(Gdx.files.internal("font.fnt"), false);
        bodyFont = new BitmapFont(Gdx.files.internal("font.fnt"), false);

        // All three fonts load the same file and differ only in scale: 0.3, 0.2 and 0.45 times the
        // screen scale.
        titleFont.getData().setScale(scale * 0.3f);
        smallFont.getData().setScale(scale * 0.2f);
        bodyFont.getData().setScale(scale * 0.45f);

        headerStyle = new Label.LabelStyle(titleFont, titleFont.getColor());
        bodyStyle = new Label.LabelStyle(bodyFont, bodyFont.getColor());
        smallStyle = new Label.LabelStyle(smallFont, smallFont.getColor());

        spareLayout = new Layout();

        buttonBackground = loadTexture("buttonBG.png");
        menuBackground = loadTexture("bgMenu.png");
        danceBackground = loadTexture("bgPetDance.png");
        eatBackground = loadTexture("bgPetEat.png");
        sportBackground = loadTexture("bgPetSport.png");
        standBackground = loadTexture("bgPetStand.png");
        talkBackground = loadTexture("bgPetTalk.png");

        optionsBackground = loadTexture("bgOptions.png");

        buttonAnimSheet = loadTexture("ButtonAni.png");
        authorButton = loadTexture("ButtonAuthor.png");
        exitButton = loadTexture("ButtonExit.png");
        helpButton = loadTexture("ButtonHelp.png");
        menuButton = loadTexture("ButtonMenu.png");
        musicButton = loadTexture("ButtonMusic.png");
        pauseButton = loadTexture("ButtonPause.png");
        soundButton = loadTexture("ButtonSound.png");

        danceTexture = loadTexture("petDance.png");
        eatTexture = loadTexture("petEat.png");
        sportTexture = loadTexture("petSport.png");
        standTexture = loadTexture("petStand.png");
        talkTexture = loadTexture("petTalk.png");

        tableTexture = loadTexture("table.png");
        titleTexture = loadTexture("title.png");

        flagsTexture = loadTexture("flags.jpg");

        // Initialize graphics object and various groups
        batch = new SpriteBatch();
        // The world size equals the starting pixel size, so stage coordinates match the pixel
        // values used in layout; after a resize that same world is stretched to the window.
        stage = new Stage(new StretchViewport(pixelWidth, pixelHeight));
        backgroundGroup = new Group();
        buttonGroup = new Group();
        menuGroup = new Group();
        layoutGroup = new Group();
        textGroup = new Group();

        // This runs after loadStrings and before rebuildScreen, so createTitle on the first menu
        // sees the final language.
        loadLanguage();

        // Initialize music and sound effects
        loadAudio();

        // Start on the menu
        rebuildScreen();

    }

    @Override
    public void dispose() {

        // These release the fonts, textures and sounds loaded in create.
        titleFont.dispose();
        bodyFont.dispose();
        smallFont.dispose();
        menuBackground.dispose();
        danceBackground.dispose();
        eatBackground.dispose();
        sportBackground.dispose();
        standBackground.dispose();
        talkBackground.dispose();
        optionsBackground.dispose();
        buttonAnimSheet.dispose();
        authorButton.dispose();
        exitButton.dispose();
        helpButton.dispose();
        menuButton.dispose();
        musicButton.dispose();
        pauseButton.dispose();
        soundButton.dispose();
        // The pet and audio devices only exist once a game was started
        if (currentPet != null)
            currentPet.dispose();
        danceTexture.dispose();
        eatTexture.dispose();
        sportTexture.dispose();
        standTexture.dispose();
        talkTexture.dispose();
        tableTexture.dispose();
        titleTexture.dispose();
        flagsTexture.dispose();

        music.dispose();
        clickSound.dispose();
        enterSound.dispose();
        eatSound.dispose();
        sportSound.dispose();
        splashSound.dispose();

        if (recorder != null)
            recorder.dispose();
        if (speakerDevice != null)
            speakerDevice.dispose();
        if (auxDevice != null)
            auxDevice.dispose();

    }

    @Override
    public boolean keyDown(int keycode) {

        // Hardware back button acts identically to the software back button
        if (keycode == Input.Keys.BACK) {

            // On the menu, BACK does nothing here. Returning false leaves every key unmarked as
            // handled.
            if (!screen.equals("menu")) {

                returnToMenu();
            }

        }

        return false;
    }

    @Override
    public boolean keyTyped(char character) {
        return false;
    }

    @Override
    public boolean keyUp(int keycode) {
        return false;
    }

    @Override
    public boolean mouseMoved(int x, int y) {
        return false;
    }

    @Override
    public void pause() {
    }

    @Override
    public void render() {

        deltaTime = Gdx.graphics.getDeltaTime();

        // Increment time counters
        if (!overlayOpen) {
            // Both time counters stop while an overlay is open.
            elapsedTime += deltaTime;
            gameTime += deltaTime;
        }

        // Update touch / click controls
        touchX = input.getX();
        touchY = input.getY();

        gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        gl.glViewport(0, 0, Gdx.graphics.getBackBufferWidth(), Gdx.graphics.getBackBufferHeight());
        gl.glActiveTexture(GL20.GL_TEXTURE0);
        gl.glEnable(GL20.GL_TEXTURE_2D);
        camera.update();
        // Capping the step at 1/30 s keeps a long frame, such as 0.5 s after a stall, from
        // advancing stage actions by more than about 0.033 s.
        stage.act(Math.min(deltaTime, 1 / 30f));

        // The stage is drawn before the batch begins, so anything the batch draws appears over it.
        stage.draw();

        batch.getProjectionMatrix().set(camera.combined);
        batch.begin();
        batch.setColor(Color.WHITE);

        // Call functions to render program states
        if (screen == "menu") {

            drawMenu();

        } else if (screen == "levels") {

            drawLevels();

        } else if (screen == "game") {

            updateGame();

        } else if (screen == "end") {

            drawEnd();

        }

        batch.end();
    }

    /**
     * @param width
     * @param height
     */
    @Override
    public void resize(int width, int height) {

        // The batch projection follows the new window size, and the stage viewport is updated with
        // its camera centred.
        batch.getProjectionMatrix().setToOrtho2D(0, 0, width, height);
        stage.getViewport().update(width, height, true);

    }

    @Override
    public void resume() {
    }

    @Override
    public boolean scrolled(float x, float y) {
        return false;
    }

    /**
     * @param x The x coordinate without inversion
     * @param y The y coordinate without inversion
     * @param pointer The current finger number
     * @param button The current button number
     * @return
     */
    @Override
    public boolean touchDown(int x, int y, int pointer, int button) {

        // Forwarding is what delivers touches to the stage's listeners, because this object, not
        // the stage, is the registered processor; returning false reports the event as unhandled.
        stage.touchDown(x, y, pointer, button);

        return false;
    }

    @Override
    public boolean touchDragged(int x, int y, int pointer) {

        // Drags are passed on the same way, so a press that moves still reaches the stage's
        // listeners.
        stage.touchDragged(x, y, pointer);

        return false;
    }

    @Override
    public boolean touchUp(int x, int y, int pointer, int button) {

        // Releases must reach the stage too, since a ClickListener reports a click only when the
        // pointer is lifted.
        stage.touchUp(x, y, pointer, button);

        return false;
    }

}
