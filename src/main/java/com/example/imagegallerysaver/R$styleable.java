/*
 * Holds eleven public static int arrays of attribute ids, one to twelve entries long, with no
 * methods. Each array lists its values in strictly rising order, which obtainStyledAttributes
 * expects. The arrays match, value for value, the same-named class in the two other packages here.
 */
package com.example.imagegallerysaver;

public final class R$styleable {
    public static final int[] attrIdsPairA = new int[] { 2130968613, 2130968615 };
    public static final int[] attrIdsSingle = new int[] { 2130968670 };
    public static final int[] attrIdsPairB = new int[] { 2130969144, 2130969177 };
    /**
     * The first value here also opens attrIdsAndroidPair.
     */
    public static final int[] attrIdsFive = new int[] { 16843173, 16843551, 16844359, 2130968667, 2130968938 };
    public static final int[] attrIdsSeven = new int[] { 2130968896, 2130968897, 2130968898, 2130968899, 2130968900, 2130968901, 2130968902 };
    public static final int[] attrIdsTen = new int[] { 16844082, 16844083, 16844095, 16844143, 16844144, 2130968894, 2130968903, 2130968904, 2130968905, 2130969294 };
    public static final int[] attrIdsTwelve = new int[] { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };
    public static final int[] attrIdsAndroidPair = new int[] { 16843173, 16844052 };
    public static final int[] attrIdsTriple = new int[] { 2130969136, 2130969168, 2130969169 };
    /**
     * The last four ids here are the same four that end attrIdsFiveB.
     */
    public static final int[] attrIdsSevenB = new int[] { 2130968745, 2130968872, 2130968873, 2130969192, 2130969193, 2130969194, 2130969195 };
    public static final int[] attrIdsFiveB = new int[] { 2130969118, 2130969192, 2130969193, 2130969194, 2130969195 };
}
