/*
 * Holds fixed int tables: each STYLEABLE_n array is an ordered list of int values, and each
 * STYLEABLE_n_INDEX_k constant holds the position k of one entry in the array with the same n, so
 * a caller reads STYLEABLE_n[STYLEABLE_n_INDEX_k]. The class only declares constants and computes
 * nothing. The sole link between an index constant and its array is the shared number in their
 * names. If entries are added to, removed from or reordered in an array, the index constants for
 * that array must be changed by hand to match.
 */
package app.resources;

/**
 * Styleable attribute sets and the indices of single attributes within them.
 */
public final class ResourceIds
{
  // Index constants: STYLEABLE_n_INDEX_k is the position of an attribute within STYLEABLE_n.

  public static final int STYLEABLE_58_INDEX_24 = 24;

  /**
   * STYLEABLE_40 has two entries, so 0 and 1 are its only valid positions. The same two values
   * also sit at positions 14 and 15 of STYLEABLE_39, so an index is meaningful only for the array
   * named in its own prefix.
   */
  public static final int STYLEABLE_40_INDEX_0 = 0;

  public static final int STYLEABLE_40_INDEX_1 = 1;

  /**
   * STYLEABLE_60 positions count from 0, so STYLEABLE_60[STYLEABLE_60_INDEX_2] reads 2130968652,
   * the third entry, and the highest constant, 27, reaches the last slot of its 28-entry array.
   */
  public static final int STYLEABLE_60_INDEX_0 = 0;

  /**
   * Each of these is a static final int with a constant initializer, so Java copies the number
   * into every class that uses it at compile time. A changed value here reaches those callers only
   * once they are recompiled.
   */
  public static final int STYLEABLE_60_INDEX_1 = 1;

  public static final int STYLEABLE_60_INDEX_2 = 2;

  public static final int STYLEABLE_60_INDEX_3 = 3;

  public static final int STYLEABLE_60_INDEX_4 = 4;

  public static final int STYLEABLE_60_INDEX_5 = 5;

  public static final int STYLEABLE_60_INDEX_6 = 6;

  /**
   * Constants for different arrays are declared interleaved. That order has no effect, because
   * every constant is an independent value and only its number matters.
   */
  public static final int STYLEABLE_30_INDEX_0 = 0;

  public static final int STYLEABLE_60_INDEX_7 = 7;

  public static final int STYLEABLE_30_INDEX_1 = 1;

  public static final int STYLEABLE_60_INDEX_8 = 8;

  public static final int STYLEABLE_30_INDEX_2 = 2;

  public static final int STYLEABLE_60_INDEX_9 = 9;

  public static final int STYLEABLE_30_INDEX_3 = 3;

  /**
   * STYLEABLE_60[11] is 2130968762. The entries before it, at positions 2 to 10, run from
   * 2130968652 to 2130968660 in steps of one.
   */
  public static final int STYLEABLE_60_INDEX_11 = 11;

  public static final int STYLEABLE_30_INDEX_4 = 4;

  /**
   * STYLEABLE_51 has a single entry, so 0 is its only in-range position; any other number raises
   * ArrayIndexOutOfBoundsException when used on that array.
   */
  public static final int STYLEABLE_51_INDEX_0 = 0;

  public static final int STYLEABLE_60_INDEX_12 = 12;

  public static final int STYLEABLE_30_INDEX_5 = 5;

  public static final int STYLEABLE_60_INDEX_13 = 13;

  public static final int STYLEABLE_30_INDEX_6 = 6;

  public static final int STYLEABLE_60_INDEX_14 = 14;

  public static final int STYLEABLE_30_INDEX_7 = 7;

  public static final int STYLEABLE_60_INDEX_15 = 15;

  public static final int STYLEABLE_30_INDEX_8 = 8;

  /**
   * STYLEABLE_54 has three entries, so positions 0 to 2 cover all of it. For example,
   * STYLEABLE_54[1] is 2130968794, the same value found at STYLEABLE_30[3].
   */
  public static final int STYLEABLE_54_INDEX_0 = 0;

  public static final int STYLEABLE_60_INDEX_16 = 16;

  public static final int STYLEABLE_30_INDEX_9 = 9;

  public static final int STYLEABLE_54_INDEX_1 = 1;

  public static final int STYLEABLE_60_INDEX_17 = 17;

  public static final int STYLEABLE_30_INDEX_10 = 10;

  public static final int STYLEABLE_54_INDEX_2 = 2;

  public static final int STYLEABLE_60_INDEX_18 = 18;

  public static final int STYLEABLE_30_INDEX_11 = 11;

  public static final int STYLEABLE_60_INDEX_19 = 19;

  public static final int STYLEABLE_30_INDEX_12 = 12;

  public static final int STYLEABLE_60_INDEX_20 = 20;

  public static final int STYLEABLE_60_INDEX_21 = 21;

  /**
   * STYLEABLE_31 holds one entry, so this 0 is both its first and its last position.
   */
  public static final int STYLEABLE_31_INDEX_0 = 0;

  /**
   * STYLEABLE_57 has three entries, covered by positions 0 to 2. Its first value, 16842754, is
   * also the first entry of STYLEABLE_43.
   */
  public static final int STYLEABLE_57_INDEX_0 = 0;

  public static final int STYLEABLE_60_INDEX_22 = 22;

  public static final int STYLEABLE_57_INDEX_1 = 1;

  public static final int STYLEABLE_60_INDEX_23 = 23;

  public static final int STYLEABLE_57_INDEX_2 = 2;

  /**
   * The constants for STYLEABLE_60 and STYLEABLE_58 at position 24 share the number 24 but read
   * different values: STYLEABLE_60[24] is 2130969020, while STYLEABLE_58[24] is 2130969151.
   */
  public static final int STYLEABLE_60_INDEX_24 = 24;

  public static final int STYLEABLE_60_INDEX_25 = 25;

  /**
   * A position cannot be worked out from the gap between values. In STYLEABLE_58, 2130969149 minus
   * the first entry 2130969126 gives 23, yet 2130969149 sits at position 22 because the list steps
   * from 2130969147 straight to 2130969149.
   */
  public static final int STYLEABLE_58_INDEX_0 = 0;

  public static final int STYLEABLE_60_INDEX_26 = 26;

  /**
   * STYLEABLE_35 has three entries, so its positions stop at 2.
   */
  public static final int STYLEABLE_35_INDEX_0 = 0;

  public static final int STYLEABLE_58_INDEX_1 = 1;

  public static final int STYLEABLE_60_INDEX_27 = 27;

  public static final int STYLEABLE_35_INDEX_1 = 1;

  public static final int STYLEABLE_58_INDEX_2 = 2;

  public static final int STYLEABLE_35_INDEX_2 = 2;

  public static final int STYLEABLE_58_INDEX_3 = 3;

  /**
   * STYLEABLE_61 has three entries, covered by positions 0 to 2. Its first value, 16842804, also
   * opens STYLEABLE_12, STYLEABLE_13 and STYLEABLE_20.
   */
  public static final int STYLEABLE_61_INDEX_0 = 0;

  public static final int STYLEABLE_58_INDEX_4 = 4;

  public static final int STYLEABLE_61_INDEX_1 = 1;

  public static final int STYLEABLE_58_INDEX_5 = 5;

  public static final int STYLEABLE_61_INDEX_2 = 2;

  public static final int STYLEABLE_58_INDEX_6 = 6;

  /**
   * STYLEABLE_9 has two entries, so 0 and 1 are its only positions.
   */
  public static final int STYLEABLE_9_INDEX_0 = 0;

  public static final int STYLEABLE_58_INDEX_7 = 7;

  public static final int STYLEABLE_9_INDEX_1 = 1;

  /**
   * STYLEABLE_39 has 16 entries, and its constants give each position from 0 to 15.
   * STYLEABLE_39[4] is 2130968635, the value that STYLEABLE_30 keeps at position 0.
   */
  public static final int STYLEABLE_39_INDEX_0 = 0;

  public static final int STYLEABLE_58_INDEX_8 = 8;

  public static final int STYLEABLE_39_INDEX_1 = 1;

  public static final int STYLEABLE_58_INDEX_9 = 9;

  public static final int STYLEABLE_39_INDEX_2 = 2;

  public static final int STYLEABLE_58_INDEX_10 = 10;

  public static final int STYLEABLE_39_INDEX_3 = 3;

  public static final int STYLEABLE_58_INDEX_11 = 11;

  public static final int STYLEABLE_39_INDEX_4 = 4;

  public static final int STYLEABLE_58_INDEX_12 = 12;

  public static final int STYLEABLE_39_INDEX_5 = 5;

  public static final int STYLEABLE_58_INDEX_13 = 13;

  public static final int STYLEABLE_39_INDEX_6 = 6;

  public static final int STYLEABLE_58_INDEX_14 = 14;

  public static final int STYLEABLE_39_INDEX_7 = 7;

  public static final int STYLEABLE_58_INDEX_15 = 15;

  public static final int STYLEABLE_39_INDEX_8 = 8;

  public static final int STYLEABLE_58_INDEX_16 = 16;

  /**
   * STYLEABLE_17 has four entries, covered by positions 0 to 3.
   */
  public static final int STYLEABLE_17_INDEX_0 = 0;

  public static final int STYLEABLE_39_INDEX_9 = 9;

  public static final int STYLEABLE_58_INDEX_17 = 17;

  public static final int STYLEABLE_17_INDEX_1 = 1;

  public static final int STYLEABLE_39_INDEX_10 = 10;

  public static final int STYLEABLE_58_INDEX_18 = 18;

  public static final int STYLEABLE_17_INDEX_2 = 2;

  public static final int STYLEABLE_39_INDEX_11 = 11;

  public static final int STYLEABLE_58_INDEX_19 = 19;

  public static final int STYLEABLE_17_INDEX_3 = 3;

  public static final int STYLEABLE_39_INDEX_12 = 12;

  public static final int STYLEABLE_58_INDEX_20 = 20;

  public static final int STYLEABLE_39_INDEX_13 = 13;

  public static final int STYLEABLE_58_INDEX_21 = 21;

  public static final int STYLEABLE_39_INDEX_14 = 14;

  public static final int STYLEABLE_58_INDEX_22 = 22;

  /**
   * Position 15 is the last slot of STYLEABLE_39 and reads 2130969099, which is STYLEABLE_40[1].
   */
  public static final int STYLEABLE_39_INDEX_15 = 15;

  public static final int STYLEABLE_58_INDEX_23 = 23;

  /**
   * Marking an array final fixes only the reference; the element slots stay writable. Every reader
   * shares this one array, so a write to it would be seen by all of them. STYLEABLE_1 has 29
   * entries, and no index constant in this class names it.
   */
  public static final int[] STYLEABLE_1 = new int[] {
    2130968631,
    2130968633,
    2130968634,
    2130968747,
    2130968748,
    2130968749,
    2130968750,
    2130968751,
    2130968752,
    2130968767,
    2130968780,
    2130968781,
    2130968794,
    2130968850,
    2130968855,
    2130968860,
    2130968861,
    2130968863,
    2130968876,
    2130968889,
    2130968987,
    2130969004,
    2130969026,
    2130969040,
    2130969041,
    2130969110,
    2130969113,
    2130969189,
    2130969199
  };

  /**
   * STYLEABLE_2 holds one value, which is also the first entry of STYLEABLE_27 and STYLEABLE_37.
   * The same value may appear in several arrays, at equal or differing positions.
   */
  public static final int[] STYLEABLE_2 = new int[] {
    16842931
  };

  /**
   * STYLEABLE_3 holds a single value, which also opens STYLEABLE_19.
   */
  public static final int[] STYLEABLE_3 = new int[] {
    16843071
  };

  /**
   * STYLEABLE_4 has six entries. Its first two, 2130968631 and 2130968633, are also positions 0
   * and 1 of STYLEABLE_1.
   */
  public static final int[] STYLEABLE_4 = new int[] {
    2130968631,
    2130968633,
    2130968722,
    2130968850,
    2130969113,
    2130969199
  };

  public static final int[] STYLEABLE_5 = new int[] {
    2130968804,
    2130968877
  };

  public static final int[] STYLEABLE_6 = new int[] {
    16842994,
    2130968667,
    2130968668,
    2130968977,
    2130968978,
    2130969001,
    2130969071,
    2130969072
  };

  public static final int[] STYLEABLE_7 = new int[] {
    16842964,
    16843919,
    16844096,
    2130968794,
    2130968805,
    2130968972
  };

  public static final int[] STYLEABLE_8 = new int[] {
    2130969088,
    2130969089,
    2130969094,
    2130969095
  };

  public static final int[] STYLEABLE_9 = new int[] {
    2130968970,
    2130968971
  };

  public static final int[] STYLEABLE_10 = new int[] {
    16843033,
    2130969085,
    2130969187,
    2130969188
  };

  public static final int[] STYLEABLE_11 = new int[] {
    16843074,
    2130969184,
    2130969185,
    2130969186
  };

  public static final int[] STYLEABLE_12 = new int[] {
    16842804,
    16843117,
    16843118,
    16843119,
    16843120,
    16843666,
    16843667
  };

  public static final int[] STYLEABLE_13 = new int[] {
    16842804,
    2130968626,
    2130968627,
    2130968628,
    2130968629,
    2130968630,
    2130968824,
    2130968834,
    2130968898,
    2130968973,
    2130969152
  };

  /**
   * STYLEABLE_14 is the longest array here, with 121 entries. Its two smaller values come first
   * and the rest rise in ascending order, so any entry inserted in the middle would shift every
   * later position by one.
   */
  public static final int[] STYLEABLE_14 = new int[] {
    16842839,
    16842926,
    2130968576,
    2130968577,
    2130968578,
    2130968579,
    2130968580,
    2130968581,
    2130968582,
    2130968583,
    2130968584,
    2130968585,
    2130968586,
    2130968587,
    2130968588,
    2130968590,
    2130968591,
    2130968592,
    2130968593,
    2130968594,
    2130968595,
    2130968596,
    2130968597,
    2130968598,
    2130968599,
    2130968600,
    2130968601,
    2130968602,
    2130968603,
    2130968604,
    2130968605,
    2130968606,
    2130968609,
    2130968611,
    2130968612,
    2130968613,
    2130968614,
    2130968625,
    2130968647,
    2130968661,
    2130968662,
    2130968663,
    2130968664,
    2130968665,
    2130968670,
    2130968671,
    2130968690,
    2130968695,
    2130968728,
    2130968729,
    2130968730,
    2130968731,
    2130968732,
    2130968733,
    2130968734,
    2130968735,
    2130968736,
    2130968739,
    2130968759,
    2130968771,
    2130968776,
    2130968777,
    2130968782,
    2130968784,
    2130968787,
    2130968788,
    2130968790,
    2130968791,
    2130968793,
    2130968860,
    2130968875,
    2130968975,
    2130968976,
    2130968979,
    2130968980,
    2130968981,
    2130968982,
    2130968983,
    2130968984,
    2130968985,
    2130969016,
    2130969017,
    2130969018,
    2130969025,
    2130969027,
    2130969044,
    2130969045,
    2130969046,
    2130969047,
    2130969058,
    2130969061,
    2130969063,
    2130969064,
    2130969082,
    2130969083,
    2130969122,
    2130969163,
    2130969164,
    2130969165,
    2130969166,
    2130969168,
    2130969169,
    2130969170,
    2130969171,
    2130969174,
    2130969175,
    2130969201,
    2130969202,
    2130969203,
    2130969204,
    2130969223,
    2130969226,
    2130969227,
    2130969228,
    2130969229,
    2130969230,
    2130969231,
    2130969232,
    2130969233,
    2130969234,
    2130969235
  };

  public static final int[] STYLEABLE_15 = new int[] {
    2130968635,
    2130968813,
    2130968814,
    2130968815,
    2130968816,
    2130968856
  };

  public static final int[] STYLEABLE_16 = new int[] {
    2130968794,
    2130968883,
    2130968885,
    2130968887,
    2130968888,
    2130968892,
    2130968893,
    2130968894,
    2130968897,
    2130968999
  };

  public static final int[] STYLEABLE_17 = new int[] {
    2130968641,
    2130968642,
    2130968644,
    2130968645
  };

  public static final int[] STYLEABLE_18 = new int[] {
    2130968619
  };

  public static final int[] STYLEABLE_19 = new int[] {
    16843071,
    16843072,
    2130968681,
    2130968682,
    2130968683,
    2130968684,
    2130968685,
    2130968686,
    2130968753,
    2130968754,
    2130968755,
    2130968756,
    2130968757
  };

  /**
   * STYLEABLE_20 has 34 entries. The first five are the smaller 168… values, and the 213… values
   * follow them.
   */
  public static final int[] STYLEABLE_20 = new int[] {
    16842804,
    16842923,
    16843039,
    16843087,
    16843237,
    2130968692,
    2130968693,
    2130968694,
    2130968696,
    2130968697,
    2130968698,
    2130968700,
    2130968701,
    2130968702,
    2130968703,
    2130968704,
    2130968705,
    2130968710,
    2130968711,
    2130968712,
    2130968715,
    2130968716,
    2130968717,
    2130968718,
    2130968719,
    2130968720,
    2130968721,
    2130968854,
    2130968864,
    2130968869,
    2130969049,
    2130969068,
    2130969176,
    2130969178
  };

  public static final int[] STYLEABLE_21 = new int[] {
    2130968691,
    2130968706,
    2130968707,
    2130968708,
    2130969073,
    2130969075
  };

  public static final int[] STYLEABLE_22 = new int[] {
    2130968725,
    2130968726,
    2130968758,
    2130968806,
    2130968807,
    2130968808,
    2130968809,
    2130968810,
    2130968811,
    2130968812,
    2130969053,
    2130969055,
    2130969097,
    2130969189,
    2130969190,
    2130969200
  };

  public static final int[] STYLEABLE_23 = new int[] {
    2130968908,
    2130968909
  };

  public static final int[] STYLEABLE_24 = new int[] {
    16843173,
    16843551,
    2130968620
  };

  public static final int[] STYLEABLE_25 = new int[] {
    16843015,
    2130968672,
    2130968673
  };

  public static final int[] STYLEABLE_26 = new int[] {
    2130968896,
    2130969096
  };

  public static final int[] STYLEABLE_27 = new int[] {
    16842931,
    2130968905,
    2130968906,
    2130968907,
    2130968954,
    2130968964,
    2130968965
  };

  public static final int[] STYLEABLE_28 = new int[] {
    2130968650,
    2130968651
  };

  public static final int[] STYLEABLE_29 = new int[] {
    2130968623,
    2130968624,
    2130968637,
    2130968727,
    2130968785,
    2130968846,
    2130969081,
    2130969180
  };

  /**
   * STYLEABLE_30 has 13 entries, and constants exist for each position from 0 to 12. For example,
   * STYLEABLE_30[12] reads 2130969219.
   */
  public static final int[] STYLEABLE_30 = new int[] {
    2130968635,
    2130968636,
    2130968646,
    2130968794,
    2130968817,
    2130968818,
    2130968854,
    2130968862,
    2130968996,
    2130969039,
    2130969049,
    2130969068,
    2130969219
  };

  public static final int[] STYLEABLE_31 = new int[] {
    2130968640
  };

  public static final int[] STYLEABLE_32 = new int[] {
    2130968890,
    2130968974
  };

  public static final int[] STYLEABLE_33 = new int[] {
    2130968835,
    2130968836,
    2130968837,
    2130968838,
    2130968839,
    2130968840
  };

  public static final int[] STYLEABLE_34 = new int[] {
    16844082,
    16844083,
    16844095,
    16844143,
    16844144,
    2130968833,
    2130968841,
    2130968842,
    2130968843,
    2130969209
  };

  public static final int[] STYLEABLE_35 = new int[] {
    16843017,
    16843264,
    2130968844
  };

  public static final int[] STYLEABLE_36 = new int[] {
    16842927,
    16842948,
    16843046,
    16843047,
    16843048,
    2130968781,
    2130968783,
    2130968998,
    2130969067
  };

  public static final int[] STYLEABLE_37 = new int[] {
    16842931,
    16842996,
    16842997,
    16843137
  };

  public static final int[] STYLEABLE_38 = new int[] {
    16843436,
    16843437
  };

  /**
   * STYLEABLE_39 is ascending. Its last two entries, 2130969098 and 2130969099, repeat as the
   * whole of STYLEABLE_40.
   */
  public static final int[] STYLEABLE_39 = new int[] {
    16843191,
    16843192,
    16843193,
    16843194,
    2130968635,
    2130968636,
    2130968761,
    2130968863,
    2130968865,
    2130968866,
    2130968867,
    2130968870,
    2130968871,
    2130969049,
    2130969098,
    2130969099
  };

  /**
   * STYLEABLE_40 contains only the two values that end STYLEABLE_39, and here they sit at
   * positions 0 and 1.
   */
  public static final int[] STYLEABLE_40 = new int[] {
    2130969098,
    2130969099
  };

  /**
   * STYLEABLE_41 has 32 entries. It opens with the two values of STYLEABLE_28, and its position 16
   * holds 2130969078, which is STYLEABLE_53[0].
   */
  public static final int[] STYLEABLE_41 = new int[] {
    2130968650,
    2130968651,
    2130968699,
    2130968709,
    2130968713,
    2130968728,
    2130968729,
    2130968735,
    2130968736,
    2130968738,
    2130968793,
    2130968832,
    2130968991,
    2130968992,
    2130969005,
    2130969054,
    2130969078,
    2130969148,
    2130969153,
    2130969154,
    2130969155,
    2130969156,
    2130969157,
    2130969158,
    2130969159,
    2130969160,
    2130969161,
    2130969162,
    2130969167,
    2130969172,
    2130969173,
    2130969177
  };

  public static final int[] STYLEABLE_42 = new int[] {
    16842766,
    16842960,
    16843156,
    16843230,
    16843231,
    16843232
  };

  public static final int[] STYLEABLE_43 = new int[] {
    16842754,
    16842766,
    16842960,
    16843014,
    16843156,
    16843230,
    16843231,
    16843233,
    16843234,
    16843235,
    16843236,
    16843237,
    16843375,
    2130968589,
    2130968607,
    2130968608,
    2130968621,
    2130968746,
    2130968870,
    2130968871,
    2130969007,
    2130969066,
    2130969205
  };

  public static final int[] STYLEABLE_44 = new int[] {
    16842926,
    16843052,
    16843053,
    16843054,
    16843055,
    16843056,
    16843057,
    2130969038,
    2130969108
  };

  public static final int[] STYLEABLE_45 = new int[] {
    16842964,
    16842973,
    16843039,
    2130968794,
    2130968849,
    2130968883,
    2130968884,
    2130968886,
    2130968888,
    2130968891,
    2130968894,
    2130968999
  };

  public static final int[] STYLEABLE_46 = new int[] {
    16843126,
    16843465,
    2130969011
  };

  public static final int[] STYLEABLE_47 = new int[] {
    2130969087
  };

  public static final int[] STYLEABLE_48 = new int[] {
    2130969012,
    2130969015
  };

  public static final int[] STYLEABLE_49 = new int[] {
    16842948,
    16842993,
    2130968819,
    2130968820,
    2130968821,
    2130968822,
    2130968823,
    2130968904,
    2130969048,
    2130969080,
    2130969086
  };

  public static final int[] STYLEABLE_50 = new int[] {
    2130968879
  };

  public static final int[] STYLEABLE_51 = new int[] {
    2130968643
  };

  public static final int[] STYLEABLE_52 = new int[] {
    16842970,
    16843039,
    16843296,
    16843364,
    2130968715,
    2130968742,
    2130968768,
    2130968847,
    2130968872,
    2130968903,
    2130969042,
    2130969043,
    2130969056,
    2130969057,
    2130969109,
    2130969114,
    2130969224
  };

  public static final int[] STYLEABLE_53 = new int[] {
    2130969078,
    2130969079
  };

  /**
   * STYLEABLE_54 has three entries, and its constants cover positions 0 to 2.
   */
  public static final int[] STYLEABLE_54 = new int[] {
    16843039,
    2130968794,
    2130968993
  };

  public static final int[] STYLEABLE_55 = new int[] {
    16842930,
    16843126,
    16843131,
    16843362,
    2130969026
  };

  public static final int[] STYLEABLE_56 = new int[] {
    16843044,
    16843045,
    16843074,
    2130969070,
    2130969084,
    2130969118,
    2130969119,
    2130969123,
    2130969181,
    2130969182,
    2130969183,
    2130969206,
    2130969207,
    2130969208
  };

  /**
   * STYLEABLE_57 has three entries. It shares its first value with STYLEABLE_43 and its second,
   * 16842994, with STYLEABLE_6[0] and STYLEABLE_65[1].
   */
  public static final int[] STYLEABLE_57 = new int[] {
    16842754,
    16842994,
    16843087
  };

  /**
   * STYLEABLE_58 has 25 ascending entries, and constants exist for each position from 0 to 24.
   * Inserting a value before 2130969149 would move that value to position 23, so the constants
   * from 22 upward would all need raising by one.
   */
  public static final int[] STYLEABLE_58 = new int[] {
    2130969126,
    2130969127,
    2130969128,
    2130969129,
    2130969130,
    2130969131,
    2130969132,
    2130969133,
    2130969134,
    2130969135,
    2130969136,
    2130969137,
    2130969138,
    2130969139,
    2130969140,
    2130969141,
    2130969142,
    2130969143,
    2130969144,
    2130969145,
    2130969146,
    2130969147,
    2130969149,
    2130969150,
    2130969151
  };

  public static final int[] STYLEABLE_59 = new int[] {
    16842901,
    16842902,
    16842903,
    16842904,
    16842906,
    16842907,
    16843105,
    16843106,
    16843107,
    16843108,
    16843692,
    2130968834,
    2130969152
  };

  /**
   * STYLEABLE_60 has 28 entries. Its first value, 16842906, is also STYLEABLE_59[4], so the same
   * number is found at different positions depending on which array is read.
   */
  public static final int[] STYLEABLE_60 = new int[] {
    16842906,
    16843088,
    2130968652,
    2130968653,
    2130968654,
    2130968655,
    2130968656,
    2130968657,
    2130968658,
    2130968659,
    2130968660,
    2130968762,
    2130968763,
    2130968764,
    2130968765,
    2130968802,
    2130968803,
    2130968851,
    2130968852,
    2130968853,
    2130968857,
    2130968858,
    2130968859,
    2130969019,
    2130969020,
    2130969021,
    2130969022,
    2130969023
  };

  /**
   * STYLEABLE_61 opens with 16842804 followed by two larger values, and its constants cover
   * positions 0 to 2.
   */
  public static final int[] STYLEABLE_61 = new int[] {
    16842804,
    2130968798,
    2130968799
  };

  /**
   * STYLEABLE_62 has 29 entries and, like STYLEABLE_1, is named by no index constant in this
   * class. Its values are read only through positions computed elsewhere.
   */
  public static final int[] STYLEABLE_62 = new int[] {
    16842927,
    16843072,
    2130968666,
    2130968723,
    2130968724,
    2130968747,
    2130968748,
    2130968749,
    2130968750,
    2130968751,
    2130968752,
    2130968987,
    2130968988,
    2130968994,
    2130969002,
    2130969003,
    2130969026,
    2130969110,
    2130969111,
    2130969112,
    2130969189,
    2130969191,
    2130969192,
    2130969193,
    2130969194,
    2130969195,
    2130969196,
    2130969197,
    2130969198
  };

  public static final int[] STYLEABLE_63 = new int[] {
    16842752,
    16842970,
    2130969013,
    2130969014,
    2130969179
  };

  /**
   * Positions 1 and 2 of STYLEABLE_64, 2130968635 and 2130968636, match STYLEABLE_30 at positions
   * 0 and 1 and STYLEABLE_39 at positions 4 and 5.
   */
  public static final int[] STYLEABLE_64 = new int[] {
    16842964,
    2130968635,
    2130968636
  };

  /**
   * STYLEABLE_65 has three entries; its middle value, 16842994, also opens STYLEABLE_6.
   */
  public static final int[] STYLEABLE_65 = new int[] {
    16842960,
    16842994,
    16842995
  };
}
