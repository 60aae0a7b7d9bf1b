package com.drasavio.talkingbear;

import com.badlogic.gdx.scenes.scene2d.ui.Image;

/**
 * Animation state of a pet sprite sheet: the current cell, the sheet's size in cells and where the
 * image is drawn.
 */
public class Layout {

    int tick;
    int frame;
    int frameCount;
    int column;
    int columns;
    int row;
    int rows;

    float x;
    float y;
    float width;
    float height;

    Image image;

}
