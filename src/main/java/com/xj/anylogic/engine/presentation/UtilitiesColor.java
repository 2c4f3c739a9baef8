/*
 * Catalogs named colors as java.awt.Color constants, each under an upper-case name and a camelCase
 * alias bound to the same value, and converts between three encodings of one palette: packed ARGB
 * ints, camelCase names, and positions 0 to 139 in a fixed order. intColorConstantToString and
 * stringColorConstantToInt translate between ints and names, while indexToIntColorConstant and
 * getStandardColor walk the same index order, one yielding ints and the other Color objects. A few
 * stateless helpers blend, fade, scale or spread colors around the hue circle. During class
 * initialization each texture constant resolves its image files through findTextureUrl, which
 * reads a listing of texture resource names once and caches it in static fields; a static block
 * then registers every texture in a map by name. Static initializers run top to bottom, so the
 * lookup flags must stay declared above the textures, and the map above the block that fills it.
 */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.internal.support.EngineHelpers;

import java.awt.Color;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The {@code UtilitiesColor} class defines many common and default colors. Moreover, it offers some utility colors
 * methods. Colors in this class are represented by instances of the {@link java.awt.Color} class.
 */
public final class UtilitiesColor {

    /**
     * Standard "antique white" color.
     */
    public static final Color ANTIQUE_WHITE = new Color(0xfaebd7);
    /**
     * Each camelCase alias is assigned the upper-case field itself, so the two names refer to the
     * same Color instance and compare equal with == as well as equals. The single-int Color
     * constructor used above takes 0xRRGGBB and forces alpha to 255, so every color built that way
     * is fully opaque.
     */
    public static final Color antiqueWhite = ANTIQUE_WHITE;

    /**
     * Standard "aqua" color.
     */
    public static final Color AQUA = new Color(0x00ffff);
    /**
     * AQUA is built from the same 0x00ffff value as CYAN further down but is a separate instance:
     * AQUA.equals(CYAN) is true because Color.equals compares packed ARGB values, while AQUA ==
     * CYAN is false. The lookup tables below cover this value only under the name "cyan", so
     * "aqua" is not accepted by stringColorConstantToInt.
     */
    public static final Color aqua = AQUA;

    /**
     * Standard "aquamarine" color.
     */
    public static final Color AQUAMARINE = new Color(0x7fffd4);
    public static final Color aquamarine = AQUAMARINE;

    /**
     * Standard "azure" color.
     */
    public static final Color AZURE = new Color(0xf0ffff);
    public static final Color azure = AZURE;

    /**
     * Standard "beige" color.
     */
    public static final Color BEIGE = new Color(0xf5f5dc);
    public static final Color beige = BEIGE;

    /**
     * Standard "bisque" color.
     */
    public static final Color BISQUE = new Color(0xffe4c4);
    public static final Color bisque = BISQUE;

    /**
     * Standard "black" color.
     */
    public static final Color BLACK = new Color(0x000000);
    /**
     * With alpha forced to 255, getRGB() on black packs to 0xFF000000. Read as a signed int that
     * is -16777216, the value intColorConstantToString and the index tables use for black.
     */
    public static final Color black = BLACK;

    /**
     * Standard "blanched almond" color.
     */
    public static final Color BLANCHED_ALMOND = new Color(0xffebcd);
    public static final Color blanchedAlmond = BLANCHED_ALMOND;

    /**
     * Standard "blue" color.
     */
    public static final Color BLUE = new Color(0x0000ff);
    public static final Color blue = BLUE;

    /**
     * Standard "blue violet" color.
     */
    public static final Color BLUE_VIOLET = new Color(0x8a2be2);
    public static final Color blueViolet = BLUE_VIOLET;

    /**
     * Standard "brown" color.
     */
    public static final Color BROWN = new Color(0xa52a2a);
    public static final Color brown = BROWN;

    /**
     * Standard "burly wood" color.
     */
    public static final Color BURLY_WOOD = new Color(0xdeb887);
    public static final Color burlyWood = BURLY_WOOD;

    /**
     * Standard "cadet blue" color.
     */
    public static final Color CADET_BLUE = new Color(0x5f9ea0);
    public static final Color cadetBlue = CADET_BLUE;

    /**
     * Standard "chartreuse" color.
     */
    public static final Color CHARTREUSE = new Color(0x7fff00);
    public static final Color chartreuse = CHARTREUSE;

    /**
     * Standard "chocolate" color.
     */
    public static final Color CHOCOLATE = new Color(0xd2691e);
    public static final Color chocolate = CHOCOLATE;

    /**
     * Standard "coral" color.
     */
    public static final Color CORAL = new Color(0xff7f50);
    public static final Color coral = CORAL;

    /**
     * Standard "cornflower blue" color.
     */
    public static final Color CORNFLOWER_BLUE = new Color(0x6495ed);
    public static final Color cornflowerBlue = CORNFLOWER_BLUE;

    /**
     * Standard "cornsilk" color.
     */
    public static final Color CORNSILK = new Color(0xfff8dc);
    public static final Color cornsilk = CORNSILK;

    /**
     * Standard "crimson" color.
     */
    public static final Color CRIMSON = new Color(0xdc143c);
    public static final Color crimson = CRIMSON;

    /**
     * Standard "cyan" color.
     */
    public static final Color CYAN = new Color(0x00ffff);
    /**
     * The value 0x00ffff becomes ARGB 0xFF00FFFF, which is -16711681 as a signed int.
     * intColorConstantToString maps that value to "cyan", and getStandardColor returns CYAN, not
     * AQUA, at index 86.
     */
    public static final Color cyan = CYAN;

    /**
     * Standard "dark blue" color.
     */
    public static final Color DARK_BLUE = new Color(0x00008b);
    public static final Color darkBlue = DARK_BLUE;

    /**
     * Standard "dark cyan" color.
     */
    public static final Color DARK_CYAN = new Color(0x008b8b);
    public static final Color darkCyan = DARK_CYAN;

    /**
     * Standard "dark goldenrod" color.
     */
    public static final Color DARK_GOLDENROD = new Color(0xb8860b);
    public static final Color darkGoldenRod = DARK_GOLDENROD;

    /**
     * Standard "dark gray" color.
     */
    public static final Color DARK_GRAY = new Color(0x404040);
    /**
     * DARK_GRAY comes second in the standard index order, right after black, and packs to
     * -12566464 in the int tables.
     */
    public static final Color darkGray = DARK_GRAY;

    /**
     * Standard "dark green" color.
     */
    public static final Color DARK_GREEN = new Color(0x006400);
    public static final Color darkGreen = DARK_GREEN;

    /**
     * Standard "dark khaki" color.
     */
    public static final Color DARK_KHAKI = new Color(0xbdb76b);
    public static final Color darkKhaki = DARK_KHAKI;

    /**
     * Standard "dark magenta" color.
     */
    public static final Color DARK_MAGENTA = new Color(0x8b008b);
    public static final Color darkMagenta = DARK_MAGENTA;

    /**
     * Standard "dark olive green" color.
     */
    public static final Color DARK_OLIVE_GREEN = new Color(0x556b2f);
    public static final Color darkOliveGreen = DARK_OLIVE_GREEN;

    /**
     * Standard "dark orange" color.
     */
    public static final Color DARK_ORANGE = new Color(0xff8c00);
    public static final Color darkOrange = DARK_ORANGE;

    /**
     * Standard "dark orchid" color.
     */
    public static final Color DARK_ORCHID = new Color(0x9932cc);
    public static final Color darkOrchid = DARK_ORCHID;

    /**
     * Standard "dark red" color.
     */
    public static final Color DARK_RED = new Color(0x8b0000);
    public static final Color darkRed = DARK_RED;

    /**
     * Standard "dark salmon" color.
     */
    public static final Color DARK_SALMON = new Color(0xe9967a);
    public static final Color darkSalmon = DARK_SALMON;

    /**
     * Standard "dark sea green" color.
     */
    public static final Color DARK_SEA_GREEN = new Color(0x8fbc8f);
    public static final Color darkSeaGreen = DARK_SEA_GREEN;

    /**
     * Standard "dark slate blue" color.
     */
    public static final Color DARK_SLATE_BLUE = new Color(0x483d8b);
    public static final Color darkSlateBlue = DARK_SLATE_BLUE;

    /**
     * Standard "dark slate gray" color.
     */
    public static final Color DARK_SLATE_GRAY = new Color(0x2f4f4f);
    public static final Color darkSlateGray = DARK_SLATE_GRAY;

    /**
     * Standard "dark turquoise" color.
     */
    public static final Color DARK_TURQUOISE = new Color(0x00ced1);
    public static final Color darkTurquoise = DARK_TURQUOISE;

    /**
     * Standard "dark violet" color.
     */
    public static final Color DARK_VIOLET = new Color(0x9400d3);
    public static final Color darkViolet = DARK_VIOLET;

    /**
     * Standard "deep pink" color.
     */
    public static final Color DEEP_PINK = new Color(0xff1493);
    public static final Color deepPink = DEEP_PINK;

    /**
     * Standard "deep sky blue" color.
     */
    public static final Color DEEP_SKY_BLUE = new Color(0x00bfff);
    public static final Color deepSkyBlue = DEEP_SKY_BLUE;

    /**
     * Standard "dim gray" color.
     */
    public static final Color DIM_GRAY = new Color(0x696969);
    public static final Color dimGray = DIM_GRAY;

    /**
     * Standard "dodger blue" color.
     */
    public static final Color DODGER_BLUE = new Color(0x1e90ff);
    public static final Color dodgerBlue = DODGER_BLUE;

    /**
     * Special predefined color whose value is {@code null}.
     */
    public static final Color CONTROL_DEFAULT = null;
    /**
     * controlDefault is its own null literal rather than a reference to CONTROL_DEFAULT, but both
     * hold null, so any code that reads either one must handle null. No lookup table here returns
     * this value, and there is no name for it.
     */
    public static final Color controlDefault = null;

    /**
     * Standard "feldspar" color.
     */
    public static final Color FELDSPAR = new Color(0xd19275);
    public static final Color feldspar = FELDSPAR;

    /**
     * Standard "fire brick" color.
     */
    public static final Color FIRE_BRICK = new Color(0xb22222);
    public static final Color fireBrick = FIRE_BRICK;

    /**
     * Standard "floral white" color.
     */
    public static final Color FLORAL_WHITE = new Color(0xfffaf0);
    public static final Color floralWhite = FLORAL_WHITE;

    /**
     * Standard "forest green" color.
     */
    public static final Color FOREST_GREEN = new Color(0x228b22);
    public static final Color forestGreen = FOREST_GREEN;

    /**
     * Standard "fuchsia" color.
     */
    public static final Color FUCHSIA = new Color(0xff00ff);
    /**
     * FUCHSIA and MAGENTA share 0xff00ff, so they are equal but distinct instances. The name
     * tables use only "magenta" (ARGB -65281), so stringColorConstantToInt("fuchsia") returns
     * null.
     */
    public static final Color fuchsia = FUCHSIA;

    /**
     * Standard "gainsboro" color.
     */
    public static final Color GAINSBORO = new Color(0xdcdcdc);
    public static final Color gainsboro = GAINSBORO;

    /**
     * Standard "ghost white" color.
     */
    public static final Color GHOST_WHITE = new Color(0xf8f8ff);
    public static final Color ghostWhite = GHOST_WHITE;

    /**
     * Standard "gold" color.
     */
    public static final Color GOLD = new Color(0xffd700);
    public static final Color gold = GOLD;

    /**
     * Standard "golden rod" color.
     */
    public static final Color GOLDEN_ROD = new Color(0xdaa520);
    public static final Color goldenRod = GOLDEN_ROD;

    /**
     * Standard "gray" color.
     */
    public static final Color GRAY = new Color(0x808080);
    public static final Color gray = GRAY;

    /**
     * Standard "green" color.
     */
    public static final Color GREEN = new Color(0x008000);
    public static final Color green = GREEN;

    /**
     * Standard "green yellow" color.
     */
    public static final Color GREEN_YELLOW = new Color(0xadff2f);
    public static final Color greenYellow = GREEN_YELLOW;

    /**
     * Standard "honey dew" color.
     */
    public static final Color HONEY_DEW = new Color(0xf0fff0);
    public static final Color honeyDew = HONEY_DEW;

    /**
     * Standard "hot pink" color.
     */
    public static final Color HOT_PINK = new Color(0xff69b4);
    public static final Color hotPink = HOT_PINK;

    /**
     * Standard "indian red" color.
     */
    public static final Color INDIAN_RED = new Color(0xcd5c5c);
    public static final Color indianRed = INDIAN_RED;

    /**
     * Standard "indigo" color.
     */
    public static final Color INDIGO = new Color(0x4b0082);
    public static final Color indigo = INDIGO;

    /**
     * Standard "ivory" color.
     */
    public static final Color IVORY = new Color(0xfffff0);
    public static final Color ivory = IVORY;

    /**
     * Standard "khaki" color.
     */
    public static final Color KHAKI = new Color(0xf0e68c);
    public static final Color khaki = KHAKI;

    /**
     * Standard "lavender" color.
     */
    public static final Color LAVENDER = new Color(0xe6e6fa);
    public static final Color lavender = LAVENDER;

    /**
     * Standard "lavender blush" color.
     */
    public static final Color LAVENDER_BLUSH = new Color(0xfff0f5);
    public static final Color lavenderBlush = LAVENDER_BLUSH;

    /**
     * Standard "lawn green" color.
     */
    public static final java.awt.Color LAWN_GREEN = new java.awt.Color(0x7cfc00);
    /**
     * The fully qualified java.awt.Color here is the same type as the imported Color, so this
     * constant behaves exactly like its neighbours.
     */
    public static final Color lawnGreen = LAWN_GREEN;

    /**
     * Standard "lemon chiffon" color.
     */
    public static final Color LEMON_CHIFFON = new Color(0xfffacd);
    public static final Color lemonChiffon = LEMON_CHIFFON;

    /**
     * Standard "light blue" color.
     */
    public static final Color LIGHT_BLUE = new Color(0xadd8e6);
    public static final Color lightBlue = LIGHT_BLUE;

    /**
     * Standard "light coral" color.
     */
    public static final Color LIGHT_CORAL = new Color(0xf08080);
    public static final Color lightCoral = LIGHT_CORAL;

    /**
     * Standard "light cyan" color.
     */
    public static final Color LIGHT_CYAN = new Color(0xe0ffff);
    public static final Color lightCyan = LIGHT_CYAN;

    /**
     * Standard "light goldenrod yellow" color.
     */
    public static final Color LIGHT_GOLDEN_ROD_YELLOW = new Color(0xfafad2);
    public static final Color lightGoldenRodYellow = LIGHT_GOLDEN_ROD_YELLOW;

    /**
     * Standard "light grey" color.
     */
    public static final Color LIGHT_GREY = new Color(0xd3d3d3);
    public static final Color lightGrey = LIGHT_GREY;

    /**
     * Standard "light green" color.
     */
    public static final Color LIGHT_GREEN = new Color(0x90ee90);
    public static final Color lightGreen = LIGHT_GREEN;

    /**
     * Standard "light pink" color.
     */
    public static final Color LIGHT_PINK = new Color(0xffb6c1);
    public static final Color lightPink = LIGHT_PINK;

    /**
     * Standard "light salmon" color.
     */
    public static final Color LIGHT_SALMON = new Color(0xffa07a);
    public static final Color lightSalmon = LIGHT_SALMON;

    /**
     * Standard "light sea green" color.
     */
    public static final Color LIGHT_SEA_GREEN = new Color(0x20b2aa);
    public static final Color lightSeaGreen = LIGHT_SEA_GREEN;

    /**
     * Standard "light sky blue" color.
     */
    public static final Color LIGHT_SKY_BLUE = new Color(0x87cefa);
    public static final Color lightSkyBlue = LIGHT_SKY_BLUE;

    /**
     * Standard "light slate blue" color.
     */
    public static final Color LIGHT_SLATE_BLUE = new Color(0x8470ff);
    public static final Color lightSlateBlue = LIGHT_SLATE_BLUE;

    /**
     * Standard "light slate gray" color.
     */
    public static final Color LIGHT_SLATE_GRAY = new Color(0x778899);
    public static final Color lightSlateGray = LIGHT_SLATE_GRAY;

    /**
     * Standard "light steelblue" color.
     */
    public static final Color LIGHT_STEEL_BLUE = new Color(0xb0c4de);
    public static final Color lightSteelBlue = LIGHT_STEEL_BLUE;

    /**
     * Standard "light yellow" color.
     */
    public static final Color LIGHT_YELLOW = new Color(0xffffe0);
    public static final Color lightYellow = LIGHT_YELLOW;

    /**
     * Standard "lime" color.
     */
    public static final Color LIME = new Color(0x00ff00);
    public static final Color lime = LIME;

    /**
     * Standard "lime green" color.
     */
    public static final Color LIME_GREEN = new Color(0x32cd32);
    public static final Color limeGreen = LIME_GREEN;

    /**
     * Standard "linen" color.
     */
    public static final Color LINEN = new Color(0xfaf0e6);
    public static final Color linen = LINEN;

    /**
     * Standard "magenta" color.
     */
    public static final Color MAGENTA = new Color(0xff00ff);
    /**
     * MAGENTA is the instance getStandardColor returns at index 124, and the one whose packed
     * value -65281 (0xFFFF00FF) intColorConstantToString names "magenta".
     */
    public static final Color magenta = MAGENTA;

    /**
     * Standard "maroon" color.
     */
    public static final Color MAROON = new Color(0x800000);
    public static final Color maroon = MAROON;

    /**
     * Standard "medium aquamarine" color.
     */
    public static final java.awt.Color MEDIUM_AQUA_MARINE = new java.awt.Color(0x66cdaa);
    /**
     * The name string used in the tables is "mediumAquaMarine", spelled exactly like this alias,
     * so the table names match the camelCase fields.
     */
    public static final Color mediumAquaMarine = MEDIUM_AQUA_MARINE;

    /**
     * Standard "medium blue" color.
     */
    public static final Color MEDIUM_BLUE = new Color(0x0000cd);
    public static final Color mediumBlue = MEDIUM_BLUE;

    /**
     * Standard "medium orchid" color.
     */
    public static final Color MEDIUM_ORCHID = new Color(0xba55d3);
    public static final Color mediumOrchid = MEDIUM_ORCHID;

    /**
     * Standard "medium purple" color.
     */
    public static final Color MEDIUM_PURPLE = new Color(0x9370d8);
    public static final Color mediumPurple = MEDIUM_PURPLE;

    /**
     * Standard "medium sea green" color.
     */
    public static final Color MEDIUM_SEAGREEN = new Color(0x3cb371);
    public static final Color mediumSeaGreen = MEDIUM_SEAGREEN;

    /**
     * Standard "medium slate blue" color.
     */
    public static final Color MEDIUM_SLATEBLUE = new Color(0x7b68ee);
    public static final Color mediumSlateBlue = MEDIUM_SLATEBLUE;

    /**
     * Standard "medium spring green" color.
     */
    public static final Color MEDIUM_SPRINGGREEN = new Color(0x00fa9a);
    public static final Color mediumSpringGreen = MEDIUM_SPRINGGREEN;

    /**
     * Standard "medium turquoise" color.
     */
    public static final Color MEDIUM_TURQUOISE = new Color(0x48d1cc);
    public static final Color mediumTurquoise = MEDIUM_TURQUOISE;

    /**
     * Standard "medium violet red" color.
     */
    public static final Color MEDIUM_VIOLETRED = new Color(0xc71585);
    public static final Color mediumVioletRed = MEDIUM_VIOLETRED;

    /**
     * Standard "midnight blue" color.
     */
    public static final Color MIDNIGHT_BLUE = new Color(0x191970);
    public static final Color midnightBlue = MIDNIGHT_BLUE;

    /**
     * Standard "mint cream" color.
     */
    public static final Color MINT_CREAM = new Color(0xf5fffa);
    public static final Color mintCream = MINT_CREAM;

    /**
     * Standard "misty rose" color.
     */
    public static final Color MISTY_ROSE = new Color(0xffe4e1);
    public static final Color mistyRose = MISTY_ROSE;

    /**
     * Standard "moccasin" color.
     */
    public static final Color MOCCASIN = new Color(0xffe4b5);
    public static final Color moccasin = MOCCASIN;

    /**
     * Standard "navajo white" color.
     */
    public static final Color NAVAJO_WHITE = new Color(0xffdead);
    public static final Color navajoWhite = NAVAJO_WHITE;

    /**
     * Standard "navy" color.
     */
    public static final Color NAVY = new Color(0x000080);
    public static final Color navy = NAVY;

    /**
     * Standard "old lace" color.
     */
    public static final Color OLD_LACE = new Color(0xfdf5e6);
    public static final Color oldLace = OLD_LACE;

    /**
     * Standard "olive" color.
     */
    public static final Color OLIVE = new Color(0x808000);
    public static final Color olive = OLIVE;

    /**
     * Standard "olive drab" color.
     */
    public static final Color OLIVE_DRAB = new Color(0x6b8e23);
    public static final Color oliveDrab = OLIVE_DRAB;

    /**
     * Standard "orange" color.
     */
    public static final Color ORANGE = new Color(0xffa500);
    public static final Color orange = ORANGE;

    /**
     * Standard "orange red" color.
     */
    public static final Color ORANGE_RED = new Color(0xff4500);
    public static final Color orangeRed = ORANGE_RED;

    /**
     * Standard "orchid" color.
     */
    public static final Color ORCHID = new Color(0xda70d6);
    public static final Color orchid = ORCHID;

    /**
     * Standard "pale goldenrod" color.
     */
    public static final Color PALE_GOLDEN_ROD = new Color(0xeee8aa);
    public static final Color paleGoldenRod = PALE_GOLDEN_ROD;

    /**
     * Standard "pale green" color.
     */
    public static final Color PALE_GREEN = new Color(0x98fb98);
    public static final Color paleGreen = PALE_GREEN;

    /**
     * Standard "pale turquoise" color.
     */
    public static final Color PALE_TURQUOISE = new Color(0xafeeee);
    public static final Color paleTurquoise = PALE_TURQUOISE;

    /**
     * Standard "pale violet red" color.
     */
    public static final Color PALE_VIOLET_RED = new Color(0xd87093);
    public static final Color paleVioletRed = PALE_VIOLET_RED;

    /**
     * Standard "papaya whip" color.
     */
    public static final Color PAPAYA_WHIP = new Color(0xffefd5);
    public static final Color papayaWhip = PAPAYA_WHIP;

    /**
     * Standard "peach puff" color.
     */
    public static final Color PEACH_PUFF = new Color(0xffdab9);
    public static final Color peachPuff = PEACH_PUFF;

    /**
     * Standard "peru" color.
     */
    public static final Color PERU = new Color(0xcd853f);
    public static final Color peru = PERU;

    /**
     * Standard "pink" color.
     */
    public static final Color PINK = new Color(0xffc0cb);
    public static final Color pink = PINK;

    /**
     * Standard "plum" color.
     */
    public static final Color PLUM = new Color(0xdda0dd);
    public static final Color plum = PLUM;

    /**
     * Standard "powder blue" color.
     */
    public static final Color POWDER_BLUE = new Color(0xb0e0e6);
    public static final Color powderBlue = POWDER_BLUE;

    /**
     * Standard "purple" color.
     */
    public static final Color PURPLE = new Color(0x800080);
    public static final Color purple = PURPLE;

    /**
     * Standard "red" color.
     */
    public static final Color RED = new Color(0xff0000);
    /**
     * Worked example of the packing the tables rely on: 0xff0000 with forced alpha gives
     * 0xFFFF0000, which is -65536 as a signed int. That value is case -65536 -> "red" in
     * intColorConstantToString and index 9 in indexToIntColorConstant.
     */
    public static final Color red = RED;

    /**
     * Standard "rosy brown" color.
     */
    public static final Color ROSY_BROWN = new Color(0xbc8f8f);
    public static final Color rosyBrown = ROSY_BROWN;

    /**
     * Standard "royal blue" color.
     */
    public static final Color ROYAL_BLUE = new Color(0x4169e1);
    public static final Color royalBlue = ROYAL_BLUE;

    /**
     * Standard "saddle brown" color.
     */
    public static final Color SADDLE_BROWN = new Color(0x8b4513);
    public static final Color saddleBrown = SADDLE_BROWN;

    /**
     * Standard "salmon" color.
     */
    public static final Color SALMON = new Color(0xfa8072);
    public static final Color salmon = SALMON;

    /**
     * Standard "sandy brown" color.
     */
    public static final Color SANDY_BROWN = new Color(0xf4a460);
    public static final Color sandyBrown = SANDY_BROWN;

    /**
     * Standard "sea green" color.
     */
    public static final Color SEA_GREEN = new Color(0x2e8b57);
    public static final Color seaGreen = SEA_GREEN;

    /**
     * Standard "sea shell" color.
     */
    public static final Color SEA_SHELL = new Color(0xfff5ee);
    public static final Color seaShell = SEA_SHELL;

    /**
     * Standard "sienna" color.
     */
    public static final Color SIENNA = new Color(0xa0522d);
    public static final Color sienna = SIENNA;

    /**
     * Standard "silver" color.
     */
    public static final Color SILVER = new Color(0xc0c0c0);
    public static final Color silver = SILVER;

    /**
     * Standard "sky blue" color.
     */
    public static final Color SKY_BLUE = new Color(0x87ceeb);
    public static final Color skyBlue = SKY_BLUE;

    /**
     * Standard "slate blue" color.
     */
    public static final Color SLATE_BLUE = new Color(0x6a5acd);
    public static final Color slateBlue = SLATE_BLUE;

    /**
     * Standard "slate gray" color.
     */
    public static final Color SLATE_GRAY = new Color(0x708090);
    public static final Color slateGray = SLATE_GRAY;

    /**
     * Standard "snow" color.
     */
    public static final Color SNOW = new Color(0xfffafa);
    public static final Color snow = SNOW;

    /**
     * Standard "spring green" color.
     */
    public static final Color SPRING_GREEN = new Color(0x00ff7f);
    public static final Color springGreen = SPRING_GREEN;

    /**
     * Standard "steel blue" color.
     */
    public static final Color STEEL_BLUE = new Color(0x4682b4);
    public static final Color steelBlue = STEEL_BLUE;

    /**
     * Standard "tan" color.
     */
    public static final Color TAN = new Color(0xd2b48c);
    public static final Color tan = TAN;

    /**
     * Standard "teal" color.
     */
    public static final Color TEAL = new Color(0x008080);
    public static final Color teal = TEAL;

    /**
     * Standard "thistle" color.
     */
    public static final Color THISTLE = new Color(0xd8bfd8);
    public static final Color thistle = THISTLE;

    /**
     * Standard "tomato" color.
     */
    public static final Color TOMATO = new Color(0xff6347);
    public static final Color tomato = TOMATO;

    /**
     * Standard "transparent" (invisible) color.
     */
    public static final Color TRANSPARENT = new Color(0, 0, 0, 0);
    /**
     * The four-argument constructor sets alpha to 0, so getRGB() returns 0. No table has a case
     * for 0, so intColorConstantToString(0) returns null and this color has no index.
     */
    public static final Color transparent = TRANSPARENT;

    /**
     * Standard "turquoise" color.
     */
    public static final Color TURQUOISE = new Color(0x40e0d0);
    public static final Color turquoise = TURQUOISE;

    /**
     * Standard "violet" color.
     */
    public static final Color VIOLET = new Color(0xee82ee);
    public static final Color violet = VIOLET;

    /**
     * Standard "violet red" color.
     */
    public static final Color VIOLET_RED = new Color(0xd02090);
    public static final Color violetRed = VIOLET_RED;

    /**
     * Standard "wheat" color.
     */
    public static final Color WHEAT = new Color(0xf5deb3);
    public static final Color wheat = WHEAT;

    /**
     * Standard "white" color.
     */
    public static final Color WHITE = new Color(0xffffff);
    /**
     * All four channels are 255, so the packed value is 0xFFFFFFFF, i.e. -1, the last and largest
     * case in intColorConstantToString.
     */
    public static final Color white = WHITE;

    /**
     * Standard "white smoke" color.
     */
    public static final Color WHITE_SMOKE = new Color(0xf5f5f5);
    public static final Color whiteSmoke = WHITE_SMOKE;

    /**
     * Standard "yellow" color.
     */
    public static final Color YELLOW = new Color(0xffff00);
    public static final Color yellow = YELLOW;

    /**
     * Standard "yellow green" color.
     */
    public static final Color YELLOW_GREEN = new Color(0x9acd32);
    public static final Color yellowGreen = YELLOW_GREEN;

    /**
     * The number of standard colors available through {@link #getStandardColor(int)}.
     */
    public static final int MAX_COLORS = 140;

    /**
     * Not instantiable; use the predefined static constants instead.
     */
    private UtilitiesColor() {
        // Throwing here, not just keeping the constructor private, also stops reflective
        // instantiation; the class is used only through its static members.
        throw new UnsupportedOperationException();
    }

    /**
     * Convert {@code Color} static value (ARGB) to {@code String} value.
     *
     * @param v Color static value.
     * @return {@code String} value if color is a constant {@code null} in other case.
     */
    public static final String intColorConstantToString(int v) {
        // The cases are sorted by ascending signed value, from black at -16777216 up to white at
        // -1. A match requires the full ARGB value with alpha 255: a bare RGB such as 0xff0000
        // (16711680) or a half-transparent red matches no case and yields null.
        switch (v) {
            // Black's ARGB is 0xFF000000, the smallest value any opaque color can have as a signed
            // int, which is why it heads the sorted list.
            case -16777216:
                return "black";

            case -16777088:
                return "navy";

            case -16777077:
                return "darkBlue";

            case -16777011:
                return "mediumBlue";

            case -16776961:
                return "blue";

            case -16751616:
                return "darkGreen";

            case -16744448:
                return "green";

            case -16744320:
                return "teal";

            case -16741493:
                return "darkCyan";

            case -16728065:
                return "deepSkyBlue";

            case -16724271:
                return "darkTurquoise";

            case -16713062:
                return "mediumSpringGreen";

            case -16711936:
                return "lime";

            case -16711809:
                return "springGreen";

            // The case that AQUA would also hit; the returned name is always "cyan", so
            // round-tripping AQUA's value through a name gives the CYAN spelling.
            case -16711681:
                return "cyan";

            case -15132304:
                return "midnightBlue";

            case -14774017:
                return "dodgerBlue";

            case -14634326:
                return "lightSeaGreen";

            case -14513374:
                return "forestGreen";

            case -13726889:
                return "seaGreen";

            case -13676721:
                return "darkSlateGray";

            case -13447886:
                return "limeGreen";

            case -12799119:
                return "mediumSeaGreen";

            case -12566464:
                return "darkGray";

            case -12525360:
                return "turquoise";

            case -12490271:
                return "royalBlue";

            case -12156236:
                return "steelBlue";

            case -12042869:
                return "darkSlateBlue";

            case -12004916:
                return "mediumTurquoise";

            case -11861886:
                return "indigo";

            case -11179217:
                return "darkOliveGreen";

            case -10510688:
                return "cadetBlue";

            case -10185235:
                return "cornflowerBlue";

            case -10039894:
                return "mediumAquaMarine";

            case -9868951:
                return "dimGray";

            case -9807155:
                return "slateBlue";

            case -9728477:
                return "oliveDrab";

            case -9404272:
                return "slateGray";

            case -8943463:
                return "lightSlateGray";

            case -8689426:
                return "mediumSlateBlue";

            case -8586240:
                return "lawnGreen";

            case -8388864:
                return "chartreuse";

            case -8388652:
                return "aquamarine";

            case -8388608:
                return "maroon";

            case -8388480:
                return "purple";

            case -8355840:
                return "olive";

            case -8355712:
                return "gray";

            case -8097537:
                return "lightSlateBlue";

            case -7876885:
                return "skyBlue";

            case -7876870:
                return "lightSkyBlue";

            case -7722014:
                return "blueViolet";

            case -7667712:
                return "darkRed";

            case -7667573:
                return "darkMagenta";

            case -7650029:
                return "saddleBrown";

            case -7357297:
                return "darkSeaGreen";

            case -7278960:
                return "lightGreen";

            case -7114536:
                return "mediumPurple";

            case -7077677:
                return "darkViolet";

            case -6751336:
                return "paleGreen";

            case -6737204:
                return "darkOrchid";

            case -6632142:
                return "yellowGreen";

            case -6270419:
                return "sienna";

            case -5952982:
                return "brown";

            case -5383962:
                return "lightBlue";

            case -5374161:
                return "greenYellow";

            case -5247250:
                return "paleTurquoise";

            case -5192482:
                return "lightSteelBlue";

            case -5185306:
                return "powderBlue";

            case -5103070:
                return "fireBrick";

            case -4684277:
                return "darkGoldenRod";

            case -4565549:
                return "mediumOrchid";

            case -4419697:
                return "rosyBrown";

            case -4343957:
                return "darkKhaki";

            case -4144960:
                return "silver";

            case -3730043:
                return "mediumVioletRed";

            case -3318692:
                return "indianRed";

            case -3308225:
                return "peru";

            case -3137392:
                return "violetRed";

            case -3042699:
                return "feldspar";

            case -2987746:
                return "chocolate";

            case -2968436:
                return "tan";

            case -2894893:
                return "lightGrey";

            case -2592621:
                return "paleVioletRed";

            case -2572328:
                return "thistle";

            case -2461482:
                return "orchid";

            case -2448096:
                return "goldenRod";

            case -2354116:
                return "crimson";

            case -2302756:
                return "gainsboro";

            case -2252579:
                return "plum";

            case -2180985:
                return "burlyWood";

            case -2031617:
                return "lightCyan";

            case -1644806:
                return "lavender";

            case -1468806:
                return "darkSalmon";

            case -1146130:
                return "violet";

            case -1120086:
                return "paleGoldenRod";

            case -1015680:
                return "lightCoral";

            case -989556:
                return "khaki";

            case -983056:
                return "honeyDew";

            case -983041:
                return "azure";

            case -744352:
                return "sandyBrown";

            case -663885:
                return "wheat";

            case -657956:
                return "beige";

            case -657931:
                return "whiteSmoke";

            case -655366:
                return "mintCream";

            case -460545:
                return "ghostWhite";

            case -360334:
                return "salmon";

            case -332841:
                return "antiqueWhite";

            case -331546:
                return "linen";

            case -329006:
                return "lightGoldenRodYellow";

            case -133658:
                return "oldLace";

            // For example RED.getRGB() is -65536 and lands here, so
            // intColorConstantToString(RED.getRGB()) returns "red", and
            // stringColorConstantToInt("red") gives back -65536.
            case -65536:
                return "red";

            // Shared by MAGENTA and FUCHSIA since both pack to 0xFFFF00FF; only the "magenta"
            // spelling comes back.
            case -65281:
                return "magenta";

            case -60269:
                return "deepPink";

            case -47872:
                return "orangeRed";

            case -40121:
                return "tomato";

            case -38476:
                return "hotPink";

            case -32944:
                return "coral";

            case -29696:
                return "darkOrange";

            case -24454:
                return "lightSalmon";

            case -23296:
                return "orange";

            case -18751:
                return "lightPink";

            case -16181:
                return "pink";

            case -10496:
                return "gold";

            case -9543:
                return "peachPuff";

            case -8531:
                return "navajoWhite";

            case -6987:
                return "moccasin";

            case -6972:
                return "bisque";

            case -6943:
                return "mistyRose";

            case -5171:
                return "blanchedAlmond";

            case -4139:
                return "papayaWhip";

            case -3851:
                return "lavenderBlush";

            case -2578:
                return "seaShell";

            case -1828:
                return "cornsilk";

            case -1331:
                return "lemonChiffon";

            case -1296:
                return "floralWhite";

            case -1286:
                return "snow";

            case -256:
                return "yellow";

            case -32:
                return "lightYellow";

            case -16:
                return "ivory";

            // -1 is 0xFFFFFFFF, opaque white; no value above it can have alpha 255, so this is the
            // upper end of the sorted cases.
            case -1:
                return "white";

            // Any value not listed, including every color with alpha other than 255 and opaque
            // colors outside the palette, falls through to the null return below.
            default:
                break;
        }

        // Returning null rather than throwing means callers must check the result before using it
        // as a name.
        return null;
    }

    /**
     * Converts a color constant name to its <code>int</code> (ARGB) value.
     *
     * @param v color constant name.
     * @return ARGB value if the name is a color constant, <code>null</code>
     * in other case.
     */
    public static final Integer stringColorConstantToInt(String v) {
        // Each test calls equals on the literal, so a null argument never throws: every test is
        // false and the method returns null. The match is exact and case-sensitive, so
        // "AntiqueWhite" or " red" also return null. The names are checked in alphabetical order,
        // one comparison each, so the cost grows with a name's position in the list.
        if ("antiqueWhite".equals(v)) {
            return -332841;
        }

        if ("aquamarine".equals(v)) {
            return -8388652;
        }

        if ("azure".equals(v)) {
            return -983041;
        }

        if ("beige".equals(v)) {
            return -657956;
        }

        if ("bisque".equals(v)) {
            return -6972;
        }

        if ("black".equals(v)) {
            return -16777216;
        }

        if ("blanchedAlmond".equals(v)) {
            return -5171;
        }

        if ("blue".equals(v)) {
            return -16776961;
        }

        if ("blueViolet".equals(v)) {
            return -7722014;
        }

        if ("brown".equals(v)) {
            return -5952982;
        }

        if ("burlyWood".equals(v)) {
            return -2180985;
        }

        if ("cadetBlue".equals(v)) {
            return -10510688;
        }

        if ("chartreuse".equals(v)) {
            return -8388864;
        }

        if ("chocolate".equals(v)) {
            return -2987746;
        }

        if ("coral".equals(v)) {
            return -32944;
        }

        if ("cornflowerBlue".equals(v)) {
            return -10185235;
        }

        if ("cornsilk".equals(v)) {
            return -1828;
        }

        if ("crimson".equals(v)) {
            return -2354116;
        }

        // "cyan" is the only spelling accepted for 0x00ffff; there is no branch for "aqua", so
        // that name returns null even though an AQUA field exists.
        if ("cyan".equals(v)) {
            return -16711681;
        }

        if ("darkBlue".equals(v)) {
            return -16777077;
        }

        if ("darkCyan".equals(v)) {
            return -16741493;
        }

        if ("darkGoldenRod".equals(v)) {
            return -4684277;
        }

        if ("darkGray".equals(v)) {
            return -12566464;
        }

        if ("darkGreen".equals(v)) {
            return -16751616;
        }

        if ("darkKhaki".equals(v)) {
            return -4343957;
        }

        if ("darkMagenta".equals(v)) {
            return -7667573;
        }

        if ("darkOliveGreen".equals(v)) {
            return -11179217;
        }

        if ("darkOrange".equals(v)) {
            return -29696;
        }

        if ("darkOrchid".equals(v)) {
            return -6737204;
        }

        if ("darkRed".equals(v)) {
            return -7667712;
        }

        if ("darkSalmon".equals(v)) {
            return -1468806;
        }

        if ("darkSeaGreen".equals(v)) {
            return -7357297;
        }

        if ("darkSlateBlue".equals(v)) {
            return -12042869;
        }

        if ("darkSlateGray".equals(v)) {
            return -13676721;
        }

        if ("darkTurquoise".equals(v)) {
            return -16724271;
        }

        if ("darkViolet".equals(v)) {
            return -7077677;
        }

        if ("deepPink".equals(v)) {
            return -60269;
        }

        if ("deepSkyBlue".equals(v)) {
            return -16728065;
        }

        if ("dimGray".equals(v)) {
            return -9868951;
        }

        if ("dodgerBlue".equals(v)) {
            return -14774017;
        }

        if ("feldspar".equals(v)) {
            return -3042699;
        }

        if ("fireBrick".equals(v)) {
            return -5103070;
        }

        if ("floralWhite".equals(v)) {
            return -1296;
        }

        if ("forestGreen".equals(v)) {
            return -14513374;
        }

        if ("gainsboro".equals(v)) {
            return -2302756;
        }

        if ("ghostWhite".equals(v)) {
            return -460545;
        }

        if ("gold".equals(v)) {
            return -10496;
        }

        if ("goldenRod".equals(v)) {
            return -2448096;
        }

        if ("gray".equals(v)) {
            return -8355712;
        }

        if ("green".equals(v)) {
            return -16744448;
        }

        if ("greenYellow".equals(v)) {
            return -5374161;
        }

        if ("honeyDew".equals(v)) {
            return -983056;
        }

        if ("hotPink".equals(v)) {
            return -38476;
        }

        if ("indianRed".equals(v)) {
            return -3318692;
        }

        if ("indigo".equals(v)) {
            return -11861886;
        }

        if ("ivory".equals(v)) {
            return -16;
        }

        if ("khaki".equals(v)) {
            return -989556;
        }

        if ("lavender".equals(v)) {
            return -1644806;
        }

        if ("lavenderBlush".equals(v)) {
            return -3851;
        }

        if ("lawnGreen".equals(v)) {
            return -8586240;
        }

        if ("lemonChiffon".equals(v)) {
            return -1331;
        }

        if ("lightBlue".equals(v)) {
            return -5383962;
        }

        if ("lightCoral".equals(v)) {
            return -1015680;
        }

        if ("lightCyan".equals(v)) {
            return -2031617;
        }

        if ("lightGoldenRodYellow".equals(v)) {
            return -329006;
        }

        if ("lightGrey".equals(v)) {
            return -2894893;
        }

        if ("lightGreen".equals(v)) {
            return -7278960;
        }

        if ("lightPink".equals(v)) {
            return -18751;
        }

        if ("lightSalmon".equals(v)) {
            return -24454;
        }

        if ("lightSeaGreen".equals(v)) {
            return -14634326;
        }

        if ("lightSkyBlue".equals(v)) {
            return -7876870;
        }

        if ("lightSlateBlue".equals(v)) {
            return -8097537;
        }

        if ("lightSlateGray".equals(v)) {
            return -8943463;
        }

        if ("lightSteelBlue".equals(v)) {
            return -5192482;
        }

        if ("lightYellow".equals(v)) {
            return -32;
        }

        if ("lime".equals(v)) {
            return -16711936;
        }

        if ("limeGreen".equals(v)) {
            return -13447886;
        }

        if ("linen".equals(v)) {
            return -331546;
        }

        // Only "magenta" is accepted for 0xff00ff; "fuchsia" has no branch and yields null.
        if ("magenta".equals(v)) {
            return -65281;
        }

        if ("maroon".equals(v)) {
            return -8388608;
        }

        if ("mediumAquaMarine".equals(v)) {
            return -10039894;
        }

        if ("mediumBlue".equals(v)) {
            return -16777011;
        }

        if ("mediumOrchid".equals(v)) {
            return -4565549;
        }

        if ("mediumPurple".equals(v)) {
            return -7114536;
        }

        if ("mediumSeaGreen".equals(v)) {
            return -12799119;
        }

        if ("mediumSlateBlue".equals(v)) {
            return -8689426;
        }

        if ("mediumSpringGreen".equals(v)) {
            return -16713062;
        }

        if ("mediumTurquoise".equals(v)) {
            return -12004916;
        }

        if ("mediumVioletRed".equals(v)) {
            return -3730043;
        }

        if ("midnightBlue".equals(v)) {
            return -15132304;
        }

        if ("mintCream".equals(v)) {
            return -655366;
        }

        if ("mistyRose".equals(v)) {
            return -6943;
        }

        if ("moccasin".equals(v)) {
            return -6987;
        }

        if ("navajoWhite".equals(v)) {
            return -8531;
        }

        if ("navy".equals(v)) {
            return -16777088;
        }

        if ("oldLace".equals(v)) {
            return -133658;
        }

        if ("olive".equals(v)) {
            return -8355840;
        }

        if ("oliveDrab".equals(v)) {
            return -9728477;
        }

        if ("orange".equals(v)) {
            return -23296;
        }

        if ("orangeRed".equals(v)) {
            return -47872;
        }

        if ("orchid".equals(v)) {
            return -2461482;
        }

        if ("paleGoldenRod".equals(v)) {
            return -1120086;
        }

        if ("paleGreen".equals(v)) {
            return -6751336;
        }

        if ("paleTurquoise".equals(v)) {
            return -5247250;
        }

        if ("paleVioletRed".equals(v)) {
            return -2592621;
        }

        if ("papayaWhip".equals(v)) {
            return -4139;
        }

        if ("peachPuff".equals(v)) {
            return -9543;
        }

        if ("peru".equals(v)) {
            return -3308225;
        }

        if ("pink".equals(v)) {
            return -16181;
        }

        if ("plum".equals(v)) {
            return -2252579;
        }

        if ("powderBlue".equals(v)) {
            return -5185306;
        }

        if ("purple".equals(v)) {
            return -8388480;
        }

        // Returns the same -65536 that intColorConstantToString turns back into "red", so the two
        // methods are inverses for this name.
        if ("red".equals(v)) {
            return -65536;
        }

        if ("rosyBrown".equals(v)) {
            return -4419697;
        }

        if ("royalBlue".equals(v)) {
            return -12490271;
        }

        if ("saddleBrown".equals(v)) {
            return -7650029;
        }

        if ("salmon".equals(v)) {
            return -360334;
        }

        if ("sandyBrown".equals(v)) {
            return -744352;
        }

        if ("seaGreen".equals(v)) {
            return -13726889;
        }

        if ("seaShell".equals(v)) {
            return -2578;
        }

        if ("sienna".equals(v)) {
            return -6270419;
        }

        if ("silver".equals(v)) {
            return -4144960;
        }

        if ("skyBlue".equals(v)) {
            return -7876885;
        }

        if ("slateBlue".equals(v)) {
            return -9807155;
        }

        if ("slateGray".equals(v)) {
            return -9404272;
        }

        if ("snow".equals(v)) {
            return -1286;
        }

        if ("springGreen".equals(v)) {
            return -16711809;
        }

        if ("steelBlue".equals(v)) {
            return -12156236;
        }

        if ("tan".equals(v)) {
            return -2968436;
        }

        if ("teal".equals(v)) {
            return -16744320;
        }

        if ("thistle".equals(v)) {
            return -2572328;
        }

        if ("tomato".equals(v)) {
            return -40121;
        }

        if ("turquoise".equals(v)) {
            return -12525360;
        }

        if ("violet".equals(v)) {
            return -1146130;
        }

        if ("violetRed".equals(v)) {
            return -3137392;
        }

        if ("wheat".equals(v)) {
            return -663885;
        }

        // -1 is the packed ARGB of opaque white, the value intColorConstantToString maps back to
        // "white".
        if ("white".equals(v)) {
            return -1;
        }

        if ("whiteSmoke".equals(v)) {
            return -657931;
        }

        if ("yellow".equals(v)) {
            return -256;
        }

        if ("yellowGreen".equals(v)) {
            return -6632142;
        }

        // Unknown names, null, "aqua", "fuchsia", "transparent" and "controlDefault" all end here;
        // the boxed Integer lets null signal absence, so unboxing the result without a check
        // throws NullPointerException for such inputs.
        return null;
    }

    /**
     * Returns the ARGB value of the standard color with the given index, see {@link #getStandardColor(int)}.
     *
     * @param idx Color index
     * @return Color static value if the index is valid, <code>null</code>
     * in other case.
     */
    public static final Integer indexToIntColorConstant(int idx) {
        // Index for index, the value returned here is the one intColorConstantToString names as
        // the same color that getStandardColor returns. For example index 9 gives -65536, which is
        // "red", and getStandardColor(9) is RED. Valid indexes run from 0 to 139, which is
        // MAX_COLORS - 1.
        switch (idx) {
            // The order starts with a gray ramp from black (0) to white (8), then runs through
            // reds, oranges, yellows, greens, cyans, blues, purples and pinks, ending with
            // lightPink at 139.
            case 0:
                return -16777216;
            case 1:
                return -12566464;
            case 2:
                return -9868951;
            case 3:
                return -8355712;
            case 4:
                return -4144960;
            case 5:
                return -2894893;
            case 6:
                return -2302756;
            case 7:
                return -657931;
            // Index 8 returns -1, i.e. opaque white, the last step of the gray ramp that begins at
            // black.
            case 8:
                return -1;
            // Index 9 starts the red group with -65536, the packed value of RED.
            case 9:
                return -65536;
            case 10:
                return -7667712;
            case 11:
                return -8388608;
            case 12:
                return -5103070;
            case 13:
                return -5952982;
            case 14:
                return -3318692;
            case 15:
                return -1015680;
            case 16:
                return -4419697;
            case 17:
                return -1286;
            case 18:
                return -6943;
            case 19:
                return -360334;
            case 20:
                return -40121;
            case 21:
                return -1468806;
            case 22:
                return -32944;
            case 23:
                return -47872;
            case 24:
                return -24454;
            case 25:
                return -3042699;
            case 26:
                return -6270419;
            case 27:
                return -2578;
            case 28:
                return -7650029;
            case 29:
                return -2987746;
            case 30:
                return -744352;
            case 31:
                return -9543;
            case 32:
                return -3308225;
            case 33:
                return -331546;
            case 34:
                return -6972;
            case 35:
                return -29696;
            case 36:
                return -2180985;
            case 37:
                return -2968436;
            case 38:
                return -332841;
            case 39:
                return -8531;
            case 40:
                return -5171;
            case 41:
                return -4139;
            case 42:
                return -6987;
            case 43:
                return -23296;
            case 44:
                return -663885;
            case 45:
                return -133658;
            case 46:
                return -1296;
            case 47:
                return -4684277;
            case 48:
                return -2448096;
            case 49:
                return -1828;
            case 50:
                return -10496;
            case 51:
                return -989556;
            case 52:
                return -1331;
            case 53:
                return -1120086;
            case 54:
                return -4343957;
            case 55:
                return -256;
            case 56:
                return -8355840;
            case 57:
                return -329006;
            case 58:
                return -32;
            case 59:
                return -657956;
            case 60:
                return -16;
            case 61:
                return -9728477;
            case 62:
                return -6632142;
            case 63:
                return -11179217;
            case 64:
                return -5374161;
            case 65:
                return -8388864;
            case 66:
                return -8586240;
            case 67:
                return -16711936;
            case 68:
                return -16744448;
            case 69:
                return -16751616;
            case 70:
                return -13447886;
            case 71:
                return -14513374;
            case 72:
                return -7278960;
            case 73:
                return -6751336;
            case 74:
                return -7357297;
            case 75:
                return -983056;
            case 76:
                return -13726889;
            case 77:
                return -12799119;
            case 78:
                return -16711809;
            case 79:
                return -655366;
            case 80:
                return -16713062;
            case 81:
                return -10039894;
            case 82:
                return -8388652;
            case 83:
                return -12525360;
            case 84:
                return -14634326;
            case 85:
                return -12004916;
            case 86:
                return -16711681;
            case 87:
                return -16741493;
            case 88:
                return -16744320;
            case 89:
                return -13676721;
            case 90:
                return -5247250;
            case 91:
                return -2031617;
            case 92:
                return -983041;
            case 93:
                return -16724271;
            case 94:
                return -10510688;
            case 95:
                return -5185306;
            case 96:
                return -5383962;
            case 97:
                return -16728065;
            case 98:
                return -7876885;
            case 99:
                return -7876870;
            case 100:
                return -12156236;
            case 101:
                return -14774017;
            case 102:
                return -8943463;
            case 103:
                return -9404272;
            case 104:
                return -5192482;
            case 105:
                return -10185235;
            case 106:
                return -12490271;
            case 107:
                return -16776961;
            case 108:
                return -16777011;
            case 109:
                return -16777077;
            case 110:
                return -16777088;
            case 111:
                return -15132304;
            case 112:
                return -1644806;
            case 113:
                return -460545;
            case 114:
                return -9807155;
            case 115:
                return -8097537;
            case 116:
                return -12042869;
            case 117:
                return -8689426;
            case 118:
                return -7114536;
            case 119:
                return -7722014;
            case 120:
                return -11861886;
            case 121:
                return -6737204;
            case 122:
                return -7077677;
            case 123:
                return -4565549;
            case 124:
                return -65281;
            case 125:
                return -7667573;
            case 126:
                return -8388480;
            case 127:
                return -1146130;
            case 128:
                return -2252579;
            case 129:
                return -2572328;
            case 130:
                return -2461482;
            case 131:
                return -3137392;
            case 132:
                return -3730043;
            case 133:
                return -60269;
            case 134:
                return -38476;
            case 135:
                return -2592621;
            case 136:
                return -3851;
            case 137:
                return -2354116;
            case 138:
                return -16181;
            case 139:
                return -18751;
            // Negative indexes and any index of MAX_COLORS (140) or more fall through here.
            default:
                break;
        }

        // Null for an out-of-range index; callers iterating 0 to MAX_COLORS - 1 never see it.
        return null;
    }

    /**
     * Returns the shared Color constant at position idx of the standard order, the same instance
     * the upper-case field holds, so callers may compare results with ==. It follows the same
     * order as indexToIntColorConstant: getStandardColor(i).getRGB() gives the int that method
     * returns for i, for example -16777216 for index 0 (BLACK).
     */
    public static final Color getStandardColor(int idx) {
        // Only 140 of the constants are reachable here; AQUA, FUCHSIA, TRANSPARENT and
        // CONTROL_DEFAULT have no index.
        switch (idx) {
            case 0:
                return BLACK;
            case 1:
                return DARK_GRAY;
            case 2:
                return DIM_GRAY;
            case 3:
                return GRAY;
            case 4:
                return SILVER;
            case 5:
                return LIGHT_GREY;
            case 6:
                return GAINSBORO;
            case 7:
                return WHITE_SMOKE;
            case 8:
                return WHITE;
            case 9:
                return RED;
            case 10:
                return DARK_RED;
            case 11:
                return MAROON;
            case 12:
                return FIRE_BRICK;
            case 13:
                return BROWN;
            case 14:
                return INDIAN_RED;
            case 15:
                return LIGHT_CORAL;
            case 16:
                return ROSY_BROWN;
            case 17:
                return SNOW;
            case 18:
                return MISTY_ROSE;
            case 19:
                return SALMON;
            case 20:
                return TOMATO;
            case 21:
                return DARK_SALMON;
            case 22:
                return CORAL;
            case 23:
                return ORANGE_RED;
            case 24:
                return LIGHT_SALMON;
            case 25:
                return FELDSPAR;
            case 26:
                return SIENNA;
            case 27:
                return SEA_SHELL;
            case 28:
                return SADDLE_BROWN;
            case 29:
                return CHOCOLATE;
            case 30:
                return SANDY_BROWN;
            case 31:
                return PEACH_PUFF;
            case 32:
                return PERU;
            case 33:
                return LINEN;
            case 34:
                return BISQUE;
            case 35:
                return DARK_ORANGE;
            case 36:
                return BURLY_WOOD;
            case 37:
                return TAN;
            case 38:
                return ANTIQUE_WHITE;
            case 39:
                return NAVAJO_WHITE;
            case 40:
                return BLANCHED_ALMOND;
            case 41:
                return PAPAYA_WHIP;
            case 42:
                return MOCCASIN;
            case 43:
                return ORANGE;
            case 44:
                return WHEAT;
            case 45:
                return OLD_LACE;
            case 46:
                return FLORAL_WHITE;
            case 47:
                return DARK_GOLDENROD;
            case 48:
                return GOLDEN_ROD;
            case 49:
                return CORNSILK;
            case 50:
                return GOLD;
            case 51:
                return KHAKI;
            case 52:
                return LEMON_CHIFFON;
            case 53:
                return PALE_GOLDEN_ROD;
            case 54:
                return DARK_KHAKI;
            case 55:
                return YELLOW;
            case 56:
                return OLIVE;
            case 57:
                return LIGHT_GOLDEN_ROD_YELLOW;
            case 58:
                return LIGHT_YELLOW;
            case 59:
                return BEIGE;
            case 60:
                return IVORY;
            case 61:
                return OLIVE_DRAB;
            case 62:
                return YELLOW_GREEN;
            case 63:
                return DARK_OLIVE_GREEN;
            case 64:
                return GREEN_YELLOW;
            case 65:
                return CHARTREUSE;
            case 66:
                return LAWN_GREEN;
            case 67:
                return LIME;
            case 68:
                return GREEN;
            case 69:
                return DARK_GREEN;
            case 70:
                return LIME_GREEN;
            case 71:
                return FOREST_GREEN;
            case 72:
                return LIGHT_GREEN;
            case 73:
                return PALE_GREEN;
            case 74:
                return DARK_SEA_GREEN;
            case 75:
                return HONEY_DEW;
            case 76:
                return SEA_GREEN;
            case 77:
                return MEDIUM_SEAGREEN;
            case 78:
                return SPRING_GREEN;
            case 79:
                return MINT_CREAM;
            case 80:
                return MEDIUM_SPRINGGREEN;
            case 81:
                return MEDIUM_AQUA_MARINE;
            case 82:
                return AQUAMARINE;
            case 83:
                return TURQUOISE;
            case 84:
                return LIGHT_SEA_GREEN;
            case 85:
                return MEDIUM_TURQUOISE;
            case 86:
                // Index 86 yields CYAN, so AQUA never appears in a sequence built from this
                // method.
                return CYAN;
            case 87:
                return DARK_CYAN;
            case 88:
                return TEAL;
            case 89:
                return DARK_SLATE_GRAY;
            case 90:
                return PALE_TURQUOISE;
            case 91:
                return LIGHT_CYAN;
            case 92:
                return AZURE;
            case 93:
                return DARK_TURQUOISE;
            case 94:
                return CADET_BLUE;
            case 95:
                return POWDER_BLUE;
            case 96:
                return LIGHT_BLUE;
            case 97:
                return DEEP_SKY_BLUE;
            case 98:
                return SKY_BLUE;
            case 99:
                return LIGHT_SKY_BLUE;
            case 100:
                return STEEL_BLUE;
            case 101:
                return DODGER_BLUE;
            case 102:
                return LIGHT_SLATE_GRAY;
            case 103:
                return SLATE_GRAY;
            case 104:
                return LIGHT_STEEL_BLUE;
            case 105:
                return CORNFLOWER_BLUE;
            case 106:
                return ROYAL_BLUE;
            case 107:
                return BLUE;
            case 108:
                return MEDIUM_BLUE;
            case 109:
                return DARK_BLUE;
            case 110:
                return NAVY;
            case 111:
                return MIDNIGHT_BLUE;
            case 112:
                return LAVENDER;
            case 113:
                return GHOST_WHITE;
            case 114:
                return SLATE_BLUE;
            case 115:
                return LIGHT_SLATE_BLUE;
            case 116:
                return DARK_SLATE_BLUE;
            case 117:
                return MEDIUM_SLATEBLUE;
            case 118:
                return MEDIUM_PURPLE;
            case 119:
                return BLUE_VIOLET;
            case 120:
                return INDIGO;
            case 121:
                return DARK_ORCHID;
            case 122:
                return DARK_VIOLET;
            case 123:
                return MEDIUM_ORCHID;
            case 124:
                // Index 124 yields MAGENTA rather than FUCHSIA, matching the "magenta" name in the
                // string tables.
                return MAGENTA;
            case 125:
                return DARK_MAGENTA;
            case 126:
                return PURPLE;
            case 127:
                return VIOLET;
            case 128:
                return PLUM;
            case 129:
                return THISTLE;
            case 130:
                return ORCHID;
            case 131:
                return VIOLET_RED;
            case 132:
                return MEDIUM_VIOLETRED;
            case 133:
                return DEEP_PINK;
            case 134:
                return HOT_PINK;
            case 135:
                return PALE_VIOLET_RED;
            case 136:
                return LAVENDER_BLUSH;
            case 137:
                return CRIMSON;
            case 138:
                return PINK;
            case 139:
                return LIGHT_PINK;
            // Indexes outside 0..139 reach this break and the null return below.
            default:
                break;
        }

        // Callers that cycle through colors should wrap their counter modulo MAX_COLORS before
        // calling, since any index past 139 yields null.
        return null;
    }

    /**
     * Interpolates one 0-255 channel between colorOne and colorTwo. blendFactor is clamped, so a
     * result can never leave the range spanned by the two inputs, which keeps it valid for the
     * Color constructor.
     */
    private static int lerpInt(double blendFactor, int colorOne, int colorTwo) {
        // A factor of 0 or less returns the first channel unchanged, so blending with -0.5 behaves
        // like 0.
        if (blendFactor <= 0.0) {
            return colorOne;
        }

        // A factor of 1 or more returns the second channel unchanged, so overshooting cannot
        // produce values outside 0-255.
        if (blendFactor >= 1.0) {
            return colorTwo;
        }

        // The cast truncates toward zero rather than rounding. For example, factor 0.5 between 0
        // and 255 gives 127.5 -> 127, and between 255 and 0 gives 0.5 * -255 + 255 = 127.5 -> 127.
        // A NaN factor passes both clamps, makes the expression NaN and casts to 0.
        return (int) (blendFactor * (colorTwo - colorOne) + colorOne);
    }

    /**
     * Blends two colors channel by channel, alpha included, with blendFactor 0 giving colorOne and
     * 1 giving colorTwo. Example: factor 0.25 from BLACK to WHITE gives 0.25 * 255 = 63.75 -> 63
     * for red, green and blue, and alpha stays 255, so the result is (63, 63, 63, 255). Both
     * colors must be non-null because their channel getters are called directly.
     */
    public static Color lerpColor(double blendFactor, Color colorOne, Color colorTwo) {
        int r = UtilitiesColor.lerpInt(blendFactor, colorOne.getRed(), colorTwo.getRed());
        int g = UtilitiesColor.lerpInt(blendFactor, colorOne.getGreen(), colorTwo.getGreen());
        int b = UtilitiesColor.lerpInt(blendFactor, colorOne.getBlue(), colorTwo.getBlue());
        // Alpha is interpolated as well, so blending toward TRANSPARENT fades a color out instead
        // of turning it black.
        int a = UtilitiesColor.lerpInt(blendFactor, colorOne.getAlpha(), colorTwo.getAlpha());

        // A new Color is created on every call; the shared constants are never modified.
        return new Color(r, g, b, a);
    }

    /**
     * Keeps the RGB channels and replaces alpha with 128, about half of the 255 maximum, whatever
     * the input's alpha was. So even TRANSPARENT comes back half-visible as (0, 0, 0, 128), and
     * RED becomes (255, 0, 0, 128).
     */
    public static Color semiTransparent(Color color) {
        return new Color(color.getRed(), color.getGreen(), color.getBlue(), 128);
    }

    /**
     * Scales each RGB channel by factor, truncating toward zero. Example: TAN is 0xd2b48c, i.e.
     * (210, 180, 140); factor 0.5 gives (105, 90, 70). The three-argument Color constructor makes
     * the result opaque, so any input alpha is dropped. A factor above 1 that pushes a channel
     * past 255, or any negative factor, makes that constructor throw IllegalArgumentException.
     */
    public static Color darker(Color color, double factor) {
        // The cast drops the fraction, so repeated calls with a factor below 1 drift to exactly 0
        // instead of stalling at small values.
        int r = (int) (color.getRed() * factor);
        int g = (int) (color.getGreen() * factor);
        int b = (int) (color.getBlue() * factor);

        // Unlike java.awt.Color.darker(), which uses a fixed factor and keeps alpha, this version
        // takes the factor from the caller and always returns an opaque color.
        return new Color(r, g, b);
    }

    /**
     * Spreads totalN colors evenly around the hue circle at full saturation and brightness, so i
     * and i + totalN give the same color. Example: i = 0 gives hue 0, pure red (255, 0, 0); i = 7
     * with totalN = 3 gives 7 % 3 = 1, hue 1/3, pure green. totalN must not be 0: the int
     * remainder then throws ArithmeticException.
     */
    public static Color spectrumColor(int i, int totalN) {
        // Casting to float before the division keeps the fraction; integer division would give 0
        // for every i. A negative i yields a negative remainder and hue, which getHSBColor wraps
        // by its fractional part, so i = -1 with totalN = 4 gives the same color as i = 3.
        return Color.getHSBColor((i % totalN) / (float) totalN, 1, 1);
    }

    /**
     * Starts true and is cleared by findTextureUrl once a listed texture cannot be located as a
     * resource. After that, every later lookup returns null without touching the class loader.
     * Being declared above the texture constants matters: if those were initialized first, this
     * field would still hold its default false, and every texture would get null URLs.
     */
    private static boolean texturesAvailable = true;
    /**
     * Null means the listing has not been read yet. It is created as an empty set before the read
     * is attempted, so a failed read is never retried and leaves the set empty or partly filled.
     */
    private static Set<String> textureResourceNames = null;

    /**
     * Resolves a texture path such as "large/grass.jpg" to a class-path URL, or null. A URL is
     * returned only if the full resource name appears in the listing and the class loader can find
     * it, and only while texturesAvailable is still true. The texture constants below call it
     * during class initialization, so the first call there triggers the one-time read of the
     * listing.
     */
    private static URL findTextureUrl(String fileName) {
        URL result = null;
        // Once texturesAvailable is false, the method skips both the listing and the class loader
        // and returns null immediately.
        if (texturesAvailable) {
            // Lazy one-time load: the set stays non-null from here on, so the listing is read at
            // most once per class load.
            if (textureResourceNames == null) {
                // Assigned before the read so that a failure below still leaves a usable empty set
                // rather than null, which keeps the contains check further down from throwing.
                textureResourceNames = new HashSet<>();
                try {
                    // The listing is a plain resource in this package with one resource name per
                    // line. If it is absent, getResourceAsStream returns null and the
                    // InputStreamReader constructor below throws NullPointerException, which the
                    // Throwable handler absorbs.
                    InputStream stream = UtilitiesColor.class.getClassLoader().getResourceAsStream(
                            "com/xj/anylogic/engine/presentation/textureFiles"
                    );
                    // LineNumberReader serves only as a line splitter here; its line count is not
                    // used. InputStreamReader decodes with the platform default charset.
                    LineNumberReader reader = new LineNumberReader(new InputStreamReader(stream));
                    try {
                        String line;
                        // Reads until end of stream, adding every non-blank line. Duplicate lines
                        // collapse in the set.
                        while ((line = reader.readLine()) != null) {
                            // Trimming drops surrounding spaces and stray carriage returns, so
                            // each entry compares equal to the exact resource names built below.
                            line = line.trim();
                            // Blank lines and lines made only of whitespace are skipped, so the
                            // empty string is never added.
                            if (line.length() > 0) {
                                textureResourceNames.add(line);
                            }
                        }
                    } finally {
                        // Closing the reader also closes the wrapped stream. The finally runs even
                        // if readLine throws, and the exception then goes on to the outer handler.
                        reader.close();
                    }
                } catch (Throwable e) {
                    // Any failure while reading goes to EngineHelpers.rethrowIfThreadDeath; if
                    // that call returns, the method continues with whatever names were read before
                    // the failure.
                    EngineHelpers.rethrowIfThreadDeath(e);
                }
            }
            // Listing entries must be full resource paths under this prefix. For example
            // "small/grass.png" is checked as "com/xj/anylogic/engine/textures/small/grass.png".
            String resourceName = "com/xj/anylogic/engine/textures/" + fileName;
            // A file missing from the listing just yields null without disabling anything, which
            // is how optional variants such as a missing normal or height map are skipped.
            if (textureResourceNames.contains(resourceName)) {
                // getResource returns null when no such resource exists on the class path, which
                // the next check treats as a sign that the texture files are not available at all.
                result = UtilitiesColor.class.getClassLoader().getResource(resourceName);
                // A file that is listed but cannot be found turns off texture lookups for the rest
                // of the class's life, not only for this file.
                if (result == null) {
                    texturesAvailable = false;
                }
            }
        }
        // Null unless every check passed; callers must treat a null URL as a missing image.
        return result;
    }

    /**
     * Builds one named Texture from a base file name by looking up four images: a PNG under small/
     * and JPEGs under large/, normal/ and height/. The three colors and the tiling value are
     * passed through unchanged to the Texture constructor, and a null color argument is passed on
     * as null.
     */
    private static Texture createTexture(
            String name,
            String baseName,
            Color ambientColorValue,
            Color diffuseColorValue,
            Color specularColorValue,
            double tiling
    ) {
        // The four lookups run in this order, so if the listing is readable but a listed file
        // cannot be found, every later lookup in this and all later textures returns null.
        URL miniatureUrl = findTextureUrl("small/" + baseName + ".png");
        URL textureUrl = findTextureUrl("large/" + baseName + ".jpg");
        URL normalUrl = findTextureUrl("normal/" + baseName + ".jpg");
        URL heightUrl = findTextureUrl("height/" + baseName + ".jpg");

        // When only one of the small and large images exists, it stands in for the other, so a
        // Texture gets either both image URLs or neither. When both are missing, both stay null;
        // normalUrl and heightUrl have no fallback.
        if (miniatureUrl == null) {
            miniatureUrl = textureUrl;
        } else if (textureUrl == null) {
            // Reached only when a small image was found but no large one, so the small image is
            // reused in the large slot.
            textureUrl = miniatureUrl;
        }
        // normalUrl and heightUrl are passed exactly as found and may be null even when the two
        // image URLs are set.
        return new Texture(
                name, ambientColorValue, diffuseColorValue, specularColorValue, miniatureUrl, textureUrl, normalUrl,
                heightUrl, tiling
        );
    }

    /**
     * The texture constants are initialized in declaration order during class initialization, each
     * one calling createTexture and therefore findTextureUrl. They rely on the color constants and
     * lookup fields declared above, which are already assigned by then. Most use a tiling value of
     * 1/8; water and floor-wood use 1/4.
     */
    public static final Texture grassTexture = createTexture(
            "grassTexture", "grass", UtilitiesColor.darkGreen, UtilitiesColor.white, null, 1.0 / 8.0
    );

    public static final Texture tarmacTexture = createTexture(
            "tarmacTexture", "tarmac", UtilitiesColor.gray, UtilitiesColor.white, null, 1.0 / 8.0
    );

    public static final Texture sandTexture = createTexture(
            "sandTexture", "sand", UtilitiesColor.tan, UtilitiesColor.white, null, 1.0 / 8.0
    );

    /**
     * tan.darker() here is java.awt.Color's own darker(), which scales RGB by a fixed factor and
     * keeps alpha. It is not this class's two-argument darker.
     */
    public static final Texture gravelTexture = createTexture(
            "gravelTexture", "gravel", UtilitiesColor.tan.darker(), UtilitiesColor.white, null, 1.0 / 8.0
    );

    public static final Texture brickRedTexture = createTexture(
            "brickRedTexture", "brick-red", UtilitiesColor.feldspar, UtilitiesColor.white, null, 1.0 / 8.0
    );

    /**
     * This and several textures below pass a third, non-null color, where the textures above pass
     * null for it.
     */
    public static final Texture brickWhiteTexture = createTexture(
            "brickWhiteTexture", "brick-white", UtilitiesColor.gray, UtilitiesColor.white, UtilitiesColor.darkGray, 1.0 / 8.0
    );

    /**
     * Same pattern as gravel: the ambient color is derived at initialization with
     * java.awt.Color.darker(), so it is a new instance, not one of the shared constants.
     */
    public static final Texture concreteTexture = createTexture(
            "concreteTexture", "concrete", UtilitiesColor.silver.darker(), UtilitiesColor.white, null, 1.0 / 8.0
    );

    public static final Texture roofCeramicTexture = createTexture(
            "roofCeramicTexture", "roof-ceramic", UtilitiesColor.saddleBrown, UtilitiesColor.white, UtilitiesColor.feldspar, 1.0 / 8.0
    );

    public static final Texture roofMetalTexture = createTexture(
            "roofMetalTexture", "roof-metal", UtilitiesColor.silver, UtilitiesColor.white, UtilitiesColor.whiteSmoke, 1.0 / 8.0
    );

    /**
     * Water is one of the two textures that use a tiling value of 1/4 instead of the 1/8 used by
     * most textures here.
     */
    public static final Texture waterTexture = createTexture(
            "waterTexture", "water", UtilitiesColor.teal, UtilitiesColor.white, UtilitiesColor.lightCyan, 1.0 / 4.0
    );

    public static final Texture floorWoodTexture = createTexture(
            "floorWoodTexture", "floor-wood", UtilitiesColor.burlyWood, UtilitiesColor.white, UtilitiesColor.antiqueWhite, 1.0 / 4.0
    );

    public static final Texture floorMetalTexture = createTexture(
            "floorMetalTexture", "floor-metal", UtilitiesColor.gray, UtilitiesColor.white, UtilitiesColor.silver, 1.0 / 8.0
    );

    /**
     * The third color is darkKhaki darkened once by java.awt.Color.darker(), not a palette
     * constant.
     */
    public static final Texture floorLinoTexture = createTexture(
            "floorLinoTexture", "floor-lino", UtilitiesColor.tan, UtilitiesColor.white, UtilitiesColor.darkKhaki.darker(), 1.0 / 8.0
    );

    public static final Texture floorCarpetTexture = createTexture(
            "floorCarpetTexture", "floor-carpet", UtilitiesColor.gray, UtilitiesColor.white, null, 1.0 / 8.0
    );

    public static final Texture earthTexture = createTexture(
            "earthTexture", "earth", UtilitiesColor.tan.darker(), UtilitiesColor.white, null, 1.0 / 8.0
    );

    public static final Texture snowTexture = createTexture(
            "snowTexture", "snow", UtilitiesColor.silver, UtilitiesColor.white, UtilitiesColor.gainsboro, 1.0 / 8.0
    );

    /**
     * Package-private registry of the textures above, keyed by each texture's getName() value. It
     * must be declared before the static block below, or the block would call put on a field that
     * is still null.
     */
    static final Map<String, Texture> texturesByName = new HashMap<>();

    static {
        // Each put uses the name the Texture reports, so two textures reporting the same name
        // would leave only the later one in the map. Textures whose image URLs came back null are
        // still registered.
        UtilitiesColor.texturesByName.put(UtilitiesColor.grassTexture.getName(), UtilitiesColor.grassTexture);
        UtilitiesColor.texturesByName.put(UtilitiesColor.tarmacTexture.getName(), UtilitiesColor.tarmacTexture);
        UtilitiesColor.texturesByName.put(UtilitiesColor.sandTexture.getName(), UtilitiesColor.sandTexture);
        UtilitiesColor.texturesByName.put(UtilitiesColor.gravelTexture.getName(), UtilitiesColor.gravelTexture);
        UtilitiesColor.texturesByName.put(UtilitiesColor.brickRedTexture.getName(), UtilitiesColor.brickRedTexture);
        UtilitiesColor.texturesByName.put(UtilitiesColor.brickWhiteTexture.getName(), UtilitiesColor.brickWhiteTexture);
        UtilitiesColor.texturesByName.put(UtilitiesColor.concreteTexture.getName(), UtilitiesColor.concreteTexture);
        UtilitiesColor.texturesByName.put(UtilitiesColor.roofCeramicTexture.getName(), UtilitiesColor.roofCeramicTexture);
        UtilitiesColor.texturesByName.put(UtilitiesColor.roofMetalTexture.getName(), UtilitiesColor.roofMetalTexture);
        UtilitiesColor.texturesByName.put(UtilitiesColor.waterTexture.getName(), UtilitiesColor.waterTexture);
        UtilitiesColor.texturesByName.put(UtilitiesColor.floorWoodTexture.getName(), UtilitiesColor.floorWoodTexture);
        UtilitiesColor.texturesByName.put(UtilitiesColor.floorMetalTexture.getName(), UtilitiesColor.floorMetalTexture);
        UtilitiesColor.texturesByName.put(UtilitiesColor.floorLinoTexture.getName(), UtilitiesColor.floorLinoTexture);
        UtilitiesColor.texturesByName.put(UtilitiesColor.floorCarpetTexture.getName(), UtilitiesColor.floorCarpetTexture);
        UtilitiesColor.texturesByName.put(UtilitiesColor.earthTexture.getName(), UtilitiesColor.earthTexture);
        // After this last put the map holds every texture constant declared above. Nothing else in
        // this class adds to it, so lookups for other names return null.
        UtilitiesColor.texturesByName.put(UtilitiesColor.snowTexture.getName(), UtilitiesColor.snowTexture);
    }
}
