// Stand-in for the ratio-layout library's datum mode: which side is given and which follows the ratio.
package net.soulwolf.widget.ratiolayout;

public enum RatioDatumMode {
    /** Whichever side the parent fixes (width when neither is exact). */
    DATUM_AUTO,
    /** Width is given; height = width * heightRatio / widthRatio. */
    DATUM_WIDTH,
    /** Height is given; width = height * widthRatio / heightRatio. */
    DATUM_HEIGHT
}
