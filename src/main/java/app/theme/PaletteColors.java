/*
 * Builds 210 fixed Compose colors once, when the class initializes, each from a decimal literal
 * passed to ColorKt.Color, and exposes each through a static getter that returns the stored value
 * unchanged. Fields and getters pair only by number: getColorN reads colorN, and within this class
 * nothing ties a number to a role, so callers must know which index they need. The table repeats
 * whole runs of literals, such as a seven-value run that appears three times near the end.
 * Changing a literal therefore changes only that one slot, never its look-alikes. The class is
 * abstract and has no instance members, so it is used only through static calls.
 */
package app.theme;

import androidx.compose.ui.graphics.ColorKt;

/**
 * Palette color constants.
 */
public abstract class PaletteColors {
    /**
     * Each getter is a plain read of its private field, with no computation or caching of its own.
     * The fields are declared below the getters, but the JVM finishes the class's static
     * initialization before a getter call from another class proceeds. Such a caller therefore
     * gets the value ColorKt.Color produced, not the default zero of an unset long field.
     * getColor1 returns the same value as getColor133, because both fields use the same literal.
     */
    public static final long getColor1() {
        return color1;
    }

    /**
     * getColor2 shares its literal, 4294967295, with many other slots, for example getColor6,
     * getColor10, getColor14, getColor31, getColor66, getColor97, getColor101 and getColor195. All
     * of these return equal values, yet editing one of those fields leaves the others unchanged.
     */
    public static final long getColor2() {
        return color2;
    }

    /**
     * getColor3, getColor7, getColor11 and getColor15 return the same values as getColor109,
     * getColor113, getColor117 and getColor121, in that order. Each of those later fields repeats
     * the third literal of one block of four in slots 1 to 16.
     */
    public static final long getColor3() {
        return color3;
    }

    public static final long getColor4() {
        return color4;
    }

    public static final long getColor5() {
        return color5;
    }

    public static final long getColor6() {
        return color6;
    }

    public static final long getColor7() {
        return color7;
    }

    public static final long getColor8() {
        return color8;
    }

    public static final long getColor9() {
        return color9;
    }

    public static final long getColor10() {
        return color10;
    }

    public static final long getColor11() {
        return color11;
    }

    public static final long getColor12() {
        return color12;
    }

    public static final long getColor13() {
        return color13;
    }

    public static final long getColor14() {
        return color14;
    }

    public static final long getColor15() {
        return color15;
    }

    public static final long getColor16() {
        return color16;
    }

    public static final long getColor17() {
        return color17;
    }

    public static final long getColor18() {
        return color18;
    }

    public static final long getColor19() {
        return color19;
    }

    public static final long getColor20() {
        return color20;
    }

    /**
     * getColor21 returns the same value as getColor56 and getColor91, since all three fields use
     * 4292862699, the literal that opens each of the three long runs starting at those slots.
     */
    public static final long getColor21() {
        return color21;
    }

    /**
     * getColor22 returns the same value as getColor126, getColor129, getColor161 and getColor196,
     * which all share the literal 4282599246.
     */
    public static final long getColor22() {
        return color22;
    }

    public static final long getColor23() {
        return color23;
    }

    public static final long getColor24() {
        return color24;
    }

    public static final long getColor25() {
        return color25;
    }

    public static final long getColor26() {
        return color26;
    }

    public static final long getColor27() {
        return color27;
    }

    public static final long getColor28() {
        return color28;
    }

    public static final long getColor29() {
        return color29;
    }

    public static final long getColor30() {
        return color30;
    }

    public static final long getColor31() {
        return color31;
    }

    public static final long getColor32() {
        return color32;
    }

    public static final long getColor33() {
        return color33;
    }

    public static final long getColor34() {
        return color34;
    }

    /**
     * getColor35 matches getColor70 and getColor105, the last slots of the three parallel runs.
     * The same literal, 4292993768, also backs getColor123, getColor125, getColor131, getColor158,
     * getColor166, getColor193 and getColor201.
     */
    public static final long getColor35() {
        return color35;
    }

    public static final long getColor36() {
        return color36;
    }

    public static final long getColor37() {
        return color37;
    }

    public static final long getColor38() {
        return color38;
    }

    public static final long getColor39() {
        return color39;
    }

    public static final long getColor40() {
        return color40;
    }

    public static final long getColor41() {
        return color41;
    }

    public static final long getColor42() {
        return color42;
    }

    public static final long getColor43() {
        return color43;
    }

    public static final long getColor44() {
        return color44;
    }

    public static final long getColor45() {
        return color45;
    }

    public static final long getColor46() {
        return color46;
    }

    public static final long getColor47() {
        return color47;
    }

    public static final long getColor48() {
        return color48;
    }

    public static final long getColor49() {
        return color49;
    }

    public static final long getColor50() {
        return color50;
    }

    public static final long getColor51() {
        return color51;
    }

    public static final long getColor52() {
        return color52;
    }

    public static final long getColor53() {
        return color53;
    }

    public static final long getColor54() {
        return color54;
    }

    public static final long getColor55() {
        return color55;
    }

    /**
     * getColor56 through getColor70 track getColor21 through getColor35 slot for slot, except at
     * 57, 58 and 59, where the fields hold different literals.
     */
    public static final long getColor56() {
        return color56;
    }

    public static final long getColor57() {
        return color57;
    }

    public static final long getColor58() {
        return color58;
    }

    public static final long getColor59() {
        return color59;
    }

    public static final long getColor60() {
        return color60;
    }

    public static final long getColor61() {
        return color61;
    }

    public static final long getColor62() {
        return color62;
    }

    public static final long getColor63() {
        return color63;
    }

    public static final long getColor64() {
        return color64;
    }

    public static final long getColor65() {
        return color65;
    }

    public static final long getColor66() {
        return color66;
    }

    public static final long getColor67() {
        return color67;
    }

    public static final long getColor68() {
        return color68;
    }

    public static final long getColor69() {
        return color69;
    }

    public static final long getColor70() {
        return color70;
    }

    public static final long getColor71() {
        return color71;
    }

    public static final long getColor72() {
        return color72;
    }

    public static final long getColor73() {
        return color73;
    }

    public static final long getColor74() {
        return color74;
    }

    public static final long getColor75() {
        return color75;
    }

    public static final long getColor76() {
        return color76;
    }

    public static final long getColor77() {
        return color77;
    }

    public static final long getColor78() {
        return color78;
    }

    public static final long getColor79() {
        return color79;
    }

    public static final long getColor80() {
        return color80;
    }

    public static final long getColor81() {
        return color81;
    }

    public static final long getColor82() {
        return color82;
    }

    public static final long getColor83() {
        return color83;
    }

    public static final long getColor84() {
        return color84;
    }

    public static final long getColor85() {
        return color85;
    }

    public static final long getColor86() {
        return color86;
    }

    public static final long getColor87() {
        return color87;
    }

    public static final long getColor88() {
        return color88;
    }

    public static final long getColor89() {
        return color89;
    }

    public static final long getColor90() {
        return color90;
    }

    public static final long getColor91() {
        return color91;
    }

    public static final long getColor92() {
        return color92;
    }

    /**
     * getColor93 and getColor94 return equal values because their fields use the same literal.
     * getColor198 and getColor199 are another such adjacent pair.
     */
    public static final long getColor93() {
        return color93;
    }

    public static final long getColor94() {
        return color94;
    }

    public static final long getColor95() {
        return color95;
    }

    public static final long getColor96() {
        return color96;
    }

    public static final long getColor97() {
        return color97;
    }

    public static final long getColor98() {
        return color98;
    }

    public static final long getColor99() {
        return color99;
    }

    public static final long getColor100() {
        return color100;
    }

    public static final long getColor101() {
        return color101;
    }

    public static final long getColor102() {
        return color102;
    }

    public static final long getColor103() {
        return color103;
    }

    public static final long getColor104() {
        return color104;
    }

    public static final long getColor105() {
        return color105;
    }

    public static final long getColor106() {
        return color106;
    }

    public static final long getColor107() {
        return color107;
    }

    public static final long getColor108() {
        return color108;
    }

    public static final long getColor109() {
        return color109;
    }

    public static final long getColor110() {
        return color110;
    }

    public static final long getColor111() {
        return color111;
    }

    public static final long getColor112() {
        return color112;
    }

    public static final long getColor113() {
        return color113;
    }

    public static final long getColor114() {
        return color114;
    }

    public static final long getColor115() {
        return color115;
    }

    public static final long getColor116() {
        return color116;
    }

    public static final long getColor117() {
        return color117;
    }

    public static final long getColor118() {
        return color118;
    }

    public static final long getColor119() {
        return color119;
    }

    public static final long getColor120() {
        return color120;
    }

    public static final long getColor121() {
        return color121;
    }

    public static final long getColor122() {
        return color122;
    }

    public static final long getColor123() {
        return color123;
    }

    public static final long getColor124() {
        return color124;
    }

    public static final long getColor125() {
        return color125;
    }

    public static final long getColor126() {
        return color126;
    }

    public static final long getColor127() {
        return color127;
    }

    public static final long getColor128() {
        return color128;
    }

    public static final long getColor129() {
        return color129;
    }

    public static final long getColor130() {
        return color130;
    }

    public static final long getColor131() {
        return color131;
    }

    public static final long getColor132() {
        return color132;
    }

    /**
     * getColor133 returns the same value as getColor1. It is the only slot after 16 that repeats
     * slot 1's literal.
     */
    public static final long getColor133() {
        return color133;
    }

    public static final long getColor134() {
        return color134;
    }

    public static final long getColor135() {
        return color135;
    }

    public static final long getColor136() {
        return color136;
    }

    public static final long getColor137() {
        return color137;
    }

    public static final long getColor138() {
        return color138;
    }

    public static final long getColor139() {
        return color139;
    }

    public static final long getColor140() {
        return color140;
    }

    public static final long getColor141() {
        return color141;
    }

    public static final long getColor142() {
        return color142;
    }

    public static final long getColor143() {
        return color143;
    }

    /**
     * getColor144, getColor148, getColor152 and getColor156 all return the value built from
     * 4278190080. That literal closes each of the four-slot groups from 141 to 156.
     */
    public static final long getColor144() {
        return color144;
    }

    public static final long getColor145() {
        return color145;
    }

    public static final long getColor146() {
        return color146;
    }

    public static final long getColor147() {
        return color147;
    }

    public static final long getColor148() {
        return color148;
    }

    public static final long getColor149() {
        return color149;
    }

    public static final long getColor150() {
        return color150;
    }

    public static final long getColor151() {
        return color151;
    }

    public static final long getColor152() {
        return color152;
    }

    public static final long getColor153() {
        return color153;
    }

    public static final long getColor154() {
        return color154;
    }

    public static final long getColor155() {
        return color155;
    }

    public static final long getColor156() {
        return color156;
    }

    public static final long getColor157() {
        return color157;
    }

    public static final long getColor158() {
        return color158;
    }

    public static final long getColor159() {
        return color159;
    }

    public static final long getColor160() {
        return color160;
    }

    public static final long getColor161() {
        return color161;
    }

    public static final long getColor162() {
        return color162;
    }

    public static final long getColor163() {
        return color163;
    }

    public static final long getColor164() {
        return color164;
    }

    public static final long getColor165() {
        return color165;
    }

    public static final long getColor166() {
        return color166;
    }

    public static final long getColor167() {
        return color167;
    }

    public static final long getColor168() {
        return color168;
    }

    public static final long getColor169() {
        return color169;
    }

    public static final long getColor170() {
        return color170;
    }

    public static final long getColor171() {
        return color171;
    }

    public static final long getColor172() {
        return color172;
    }

    public static final long getColor173() {
        return color173;
    }

    public static final long getColor174() {
        return color174;
    }

    public static final long getColor175() {
        return color175;
    }

    /**
     * getColor176 returns the same value as getColor160, getColor180 and getColor197, which all
     * share the literal 4294638335.
     */
    public static final long getColor176() {
        return color176;
    }

    public static final long getColor177() {
        return color177;
    }

    public static final long getColor178() {
        return color178;
    }

    public static final long getColor179() {
        return color179;
    }

    public static final long getColor180() {
        return color180;
    }

    public static final long getColor181() {
        return color181;
    }

    public static final long getColor182() {
        return color182;
    }

    public static final long getColor183() {
        return color183;
    }

    public static final long getColor184() {
        return color184;
    }

    public static final long getColor185() {
        return color185;
    }

    public static final long getColor186() {
        return color186;
    }

    public static final long getColor187() {
        return color187;
    }

    public static final long getColor188() {
        return color188;
    }

    public static final long getColor189() {
        return color189;
    }

    public static final long getColor190() {
        return color190;
    }

    public static final long getColor191() {
        return color191;
    }

    public static final long getColor192() {
        return color192;
    }

    public static final long getColor193() {
        return color193;
    }

    public static final long getColor194() {
        return color194;
    }

    public static final long getColor195() {
        return color195;
    }

    public static final long getColor196() {
        return color196;
    }

    public static final long getColor197() {
        return color197;
    }

    public static final long getColor198() {
        return color198;
    }

    public static final long getColor199() {
        return color199;
    }

    /**
     * getColor200 and getColor202 both return the value built from 4278190080, like the closing
     * slot of each group between 141 and 191.
     */
    public static final long getColor200() {
        return color200;
    }

    public static final long getColor201() {
        return color201;
    }

    public static final long getColor202() {
        return color202;
    }

    public static final long getColor203() {
        return color203;
    }

    public static final long getColor204() {
        return color204;
    }

    public static final long getColor205() {
        return color205;
    }

    public static final long getColor206() {
        return color206;
    }

    public static final long getColor207() {
        return color207;
    }

    public static final long getColor208() {
        return color208;
    }

    public static final long getColor209() {
        return color209;
    }

    /**
     * The getters run without gaps from getColor1 to getColor210, and each returns the field with
     * its own number, so adding a slot means adding both a field and a matching getter.
     */
    public static final long getColor210() {
        return color210;
    }

    /**
     * Each field is computed once, in declaration order, by ColorKt.Color, which reads alpha, red,
     * green and blue, one byte each, from the low 32 bits of its long argument. Every literal in
     * this table lies between 0 and 4294967295, so none sets bits above those 32. The stored long
     * is the packed Color value that the call returns, not the literal itself. Compare it with
     * other Color values, not with these numbers.
     */
    private static final long color1 = ColorKt.Color(4281950351L);
    private static final long color2 = ColorKt.Color(4294967295L);
    private static final long color3 = ColorKt.Color(4292076799L);
    private static final long color4 = ColorKt.Color(4278197304L);
    /**
     * Slots 5 to 16 keep the shape of slots 1 to 4. In each block of four, the second slot uses
     * 4294967295 (slots 2, 6, 10 and 14), while the other three literals differ from block to
     * block.
     */
    private static final long color5 = ColorKt.Color(4283719536L);
    private static final long color6 = ColorKt.Color(4294967295L);
    private static final long color7 = ColorKt.Color(4292338680L);
    private static final long color8 = ColorKt.Color(4279311403L);
    private static final long color9 = ColorKt.Color(4285290103L);
    private static final long color10 = ColorKt.Color(4294967295L);
    private static final long color11 = ColorKt.Color(4294302207L);
    private static final long color12 = ColorKt.Color(4280685617L);
    private static final long color13 = ColorKt.Color(4290386458L);
    private static final long color14 = ColorKt.Color(4294967295L);
    private static final long color15 = ColorKt.Color(4294957782L);
    private static final long color16 = ColorKt.Color(4282449922L);
    /**
     * Slots 17 to 20 alternate two literals, 4294507007 and 4279835680. Slots 52 to 55 repeat this
     * run exactly. Slots 87 to 89 begin it again, but slot 90 switches to 4278190080.
     */
    private static final long color17 = ColorKt.Color(4294507007L);
    private static final long color18 = ColorKt.Color(4279835680L);
    private static final long color19 = ColorKt.Color(4294507007L);
    private static final long color20 = ColorKt.Color(4279835680L);
    /**
     * Slots 21 to 35 form a fifteen-slot run. Slots 56 to 70 reuse its literal at the first
     * position and at positions five through fifteen. Slots 91 to 105 match it except at 92, 93,
     * 94, 97 and 98, so a change here has to be repeated by hand in each copy that should follow
     * it.
     */
    private static final long color21 = ColorKt.Color(4292862699L);
    private static final long color22 = ColorKt.Color(4282599246L);
    private static final long color23 = ColorKt.Color(4285757311L);
    private static final long color24 = ColorKt.Color(4291020495L);
    private static final long color25 = ColorKt.Color(4278190080L);
    private static final long color26 = ColorKt.Color(4281217077L);
    private static final long color27 = ColorKt.Color(4293914871L);
    private static final long color28 = ColorKt.Color(4288924158L);
    private static final long color29 = ColorKt.Color(4292401888L);
    private static final long color30 = ColorKt.Color(4294507007L);
    private static final long color31 = ColorKt.Color(4294967295L);
    private static final long color32 = ColorKt.Color(4294112250L);
    private static final long color33 = ColorKt.Color(4293717492L);
    private static final long color34 = ColorKt.Color(4293388526L);
    private static final long color35 = ColorKt.Color(4292993768L);
    /**
     * Slots 36 to 51 alternate: every odd slot from 37 to 51 uses 4294967295, and the even slots
     * hold eight separate literals. Of those, the literals at 36, 40, 44 and 48 come back at slots
     * 73, 77, 81 and 85.
     */
    private static final long color36 = ColorKt.Color(4279846001L);
    private static final long color37 = ColorKt.Color(4294967295L);
    private static final long color38 = ColorKt.Color(4283463591L);
    private static final long color39 = ColorKt.Color(4294967295L);
    private static final long color40 = ColorKt.Color(4281877588L);
    private static final long color41 = ColorKt.Color(4294967295L);
    private static final long color42 = ColorKt.Color(4285166983L);
    private static final long color43 = ColorKt.Color(4294967295L);
    private static final long color44 = ColorKt.Color(4283382618L);
    private static final long color45 = ColorKt.Color(4294967295L);
    private static final long color46 = ColorKt.Color(4286803086L);
    private static final long color47 = ColorKt.Color(4294967295L);
    private static final long color48 = ColorKt.Color(4287365129L);
    private static final long color49 = ColorKt.Color(4294967295L);
    private static final long color50 = ColorKt.Color(4292490286L);
    private static final long color51 = ColorKt.Color(4294967295L);
    private static final long color52 = ColorKt.Color(4294507007L);
    private static final long color53 = ColorKt.Color(4279835680L);
    private static final long color54 = ColorKt.Color(4294507007L);
    private static final long color55 = ColorKt.Color(4279835680L);
    /**
     * This run mirrors slots 21 to 35. Only slots 57, 58 and 59 differ, and slot 57's literal
     * reappears at slots 93 and 94.
     */
    private static final long color56 = ColorKt.Color(4292862699L);
    private static final long color57 = ColorKt.Color(4282336074L);
    private static final long color58 = ColorKt.Color(4284178279L);
    private static final long color59 = ColorKt.Color(4286020483L);
    private static final long color60 = ColorKt.Color(4278190080L);
    private static final long color61 = ColorKt.Color(4281217077L);
    private static final long color62 = ColorKt.Color(4293914871L);
    private static final long color63 = ColorKt.Color(4288924158L);
    private static final long color64 = ColorKt.Color(4292401888L);
    private static final long color65 = ColorKt.Color(4294507007L);
    private static final long color66 = ColorKt.Color(4294967295L);
    private static final long color67 = ColorKt.Color(4294112250L);
    private static final long color68 = ColorKt.Color(4293717492L);
    private static final long color69 = ColorKt.Color(4293388526L);
    private static final long color70 = ColorKt.Color(4292993768L);
    /**
     * The alternation of slots 36 to 51 restarts here, shifted so that 4294967295 falls on every
     * even slot from 72 to 86. The literals at 71, 75, 79 and 83 appear nowhere else in the table.
     */
    private static final long color71 = ColorKt.Color(4278199107L);
    private static final long color72 = ColorKt.Color(4294967295L);
    private static final long color73 = ColorKt.Color(4279846001L);
    private static final long color74 = ColorKt.Color(4294967295L);
    private static final long color75 = ColorKt.Color(4279706418L);
    private static final long color76 = ColorKt.Color(4294967295L);
    private static final long color77 = ColorKt.Color(4281877588L);
    private static final long color78 = ColorKt.Color(4294967295L);
    private static final long color79 = ColorKt.Color(4281146168L);
    private static final long color80 = ColorKt.Color(4294967295L);
    private static final long color81 = ColorKt.Color(4283382618L);
    private static final long color82 = ColorKt.Color(4294967295L);
    private static final long color83 = ColorKt.Color(4283301890L);
    private static final long color84 = ColorKt.Color(4294967295L);
    private static final long color85 = ColorKt.Color(4287365129L);
    private static final long color86 = ColorKt.Color(4294967295L);
    /**
     * Slots 87 to 105 begin like slots 52 to 70 but diverge. Slot 90 uses 4278190080 where slot 55
     * uses 4279835680, and slot 97 uses 4294967295 where slot 62 uses 4293914871.
     */
    private static final long color87 = ColorKt.Color(4294507007L);
    private static final long color88 = ColorKt.Color(4279835680L);
    private static final long color89 = ColorKt.Color(4294507007L);
    private static final long color90 = ColorKt.Color(4278190080L);
    private static final long color91 = ColorKt.Color(4292862699L);
    private static final long color92 = ColorKt.Color(4280296491L);
    private static final long color93 = ColorKt.Color(4282336074L);
    private static final long color94 = ColorKt.Color(4282336074L);
    private static final long color95 = ColorKt.Color(4278190080L);
    private static final long color96 = ColorKt.Color(4281217077L);
    private static final long color97 = ColorKt.Color(4294967295L);
    private static final long color98 = ColorKt.Color(4293127679L);
    private static final long color99 = ColorKt.Color(4292401888L);
    private static final long color100 = ColorKt.Color(4294507007L);
    private static final long color101 = ColorKt.Color(4294967295L);
    private static final long color102 = ColorKt.Color(4294112250L);
    private static final long color103 = ColorKt.Color(4293717492L);
    private static final long color104 = ColorKt.Color(4293388526L);
    private static final long color105 = ColorKt.Color(4292993768L);
    /**
     * Slots 106 to 121 start a stretch that shares little with the runs above. Within it, every
     * fourth slot from 109 to 121 repeats the third literal of a block in slots 1 to 16, and slot
     * 106 repeats the literal of slots 28 and 63.
     */
    private static final long color106 = ColorKt.Color(4288924158L);
    private static final long color107 = ColorKt.Color(4278202715L);
    private static final long color108 = ColorKt.Color(4280174710L);
    private static final long color109 = ColorKt.Color(4292076799L);
    private static final long color110 = ColorKt.Color(4290496475L);
    private static final long color111 = ColorKt.Color(4280693057L);
    private static final long color112 = ColorKt.Color(4282140504L);
    private static final long color113 = ColorKt.Color(4292338680L);
    private static final long color114 = ColorKt.Color(4292394467L);
    private static final long color115 = ColorKt.Color(4282132807L);
    private static final long color116 = ColorKt.Color(4283711326L);
    private static final long color117 = ColorKt.Color(4294302207L);
    private static final long color118 = ColorKt.Color(4294948011L);
    private static final long color119 = ColorKt.Color(4285071365L);
    private static final long color120 = ColorKt.Color(4287823882L);
    private static final long color121 = ColorKt.Color(4294957782L);
    /**
     * Slots 122 to 125 alternate 4279309336 and 4292993768. The same pair opens slots 157 to 159
     * and slots 192 to 194.
     */
    private static final long color122 = ColorKt.Color(4279309336L);
    private static final long color123 = ColorKt.Color(4292993768L);
    private static final long color124 = ColorKt.Color(4279309336L);
    private static final long color125 = ColorKt.Color(4292993768L);
    /**
     * Slots 126, 129, 161 and 196 share the literal of slot 22. Slot 127 repeats slot 24, and slot
     * 132 repeats slot 26.
     */
    private static final long color126 = ColorKt.Color(4282599246L);
    private static final long color127 = ColorKt.Color(4291020495L);
    private static final long color128 = ColorKt.Color(4287467929L);
    private static final long color129 = ColorKt.Color(4282599246L);
    private static final long color130 = ColorKt.Color(4278190080L);
    private static final long color131 = ColorKt.Color(4292993768L);
    private static final long color132 = ColorKt.Color(4281217077L);
    private static final long color133 = ColorKt.Color(4281950351L);
    private static final long color134 = ColorKt.Color(4279309336L);
    /**
     * Slots 134 to 140 hold a seven-literal run that slots 169 to 175 and 204 to 210 repeat in the
     * same order. Changing one copy leaves the other two as they are.
     */
    private static final long color135 = ColorKt.Color(4281809214L);
    private static final long color136 = ColorKt.Color(4278980115L);
    private static final long color137 = ColorKt.Color(4279835680L);
    private static final long color138 = ColorKt.Color(4280098852L);
    private static final long color139 = ColorKt.Color(4280756783L);
    private static final long color140 = ColorKt.Color(4281480506L);
    /**
     * Slots 141 to 156 form four groups of four, each closed by 4278190080. Slots 178, 182, 186
     * and 190 reuse the first literal of each group, from slots 141, 145, 149 and 153 in turn.
     */
    private static final long color141 = ColorKt.Color(4289383935L);
    private static final long color142 = ColorKt.Color(4278196015L);
    private static final long color143 = ColorKt.Color(4285371333L);
    private static final long color144 = ColorKt.Color(4278190080L);
    private static final long color145 = ColorKt.Color(4290825184L);
    private static final long color146 = ColorKt.Color(4278916901L);
    private static final long color147 = ColorKt.Color(4287009188L);
    private static final long color148 = ColorKt.Color(4278190080L);
    private static final long color149 = ColorKt.Color(4292723176L);
    private static final long color150 = ColorKt.Color(4280290859L);
    private static final long color151 = ColorKt.Color(4288776364L);
    private static final long color152 = ColorKt.Color(4278190080L);
    private static final long color153 = ColorKt.Color(4294949553L);
    private static final long color154 = ColorKt.Color(4281794561L);
    private static final long color155 = ColorKt.Color(4294923337L);
    private static final long color156 = ColorKt.Color(4278190080L);
    /**
     * Slots 157 to 159 repeat the alternating pair from slots 122 to 124.
     */
    private static final long color157 = ColorKt.Color(4279309336L);
    private static final long color158 = ColorKt.Color(4292993768L);
    private static final long color159 = ColorKt.Color(4279309336L);
    /**
     * In slots 160 to 168, slot 160 shares its literal with slots 176, 180 and 197, and slot 162
     * shares its literal with slots 198 and 199. Slot 167 repeats slot 139, and slots 165 and 166
     * repeat slots 130 and 131.
     */
    private static final long color160 = ColorKt.Color(4294638335L);
    private static final long color161 = ColorKt.Color(4282599246L);
    private static final long color162 = ColorKt.Color(4291283923L);
    private static final long color163 = ColorKt.Color(4288652203L);
    private static final long color164 = ColorKt.Color(4286546827L);
    private static final long color165 = ColorKt.Color(4278190080L);
    private static final long color166 = ColorKt.Color(4292993768L);
    private static final long color167 = ColorKt.Color(4280756783L);
    private static final long color168 = ColorKt.Color(4280240503L);
    /**
     * Second copy of the run in slots 134 to 140.
     */
    private static final long color169 = ColorKt.Color(4279309336L);
    private static final long color170 = ColorKt.Color(4281809214L);
    private static final long color171 = ColorKt.Color(4278980115L);
    private static final long color172 = ColorKt.Color(4279835680L);
    private static final long color173 = ColorKt.Color(4280098852L);
    private static final long color174 = ColorKt.Color(4280756783L);
    private static final long color175 = ColorKt.Color(4281480506L);
    /**
     * Slots 176 to 191 alternate a varying literal with 4278190080, which fills every odd slot
     * from 177 to 191. The even slots include the literals reused from slots 141, 145, 149 and
     * 153.
     */
    private static final long color176 = ColorKt.Color(4294638335L);
    private static final long color177 = ColorKt.Color(4278190080L);
    private static final long color178 = ColorKt.Color(4289383935L);
    private static final long color179 = ColorKt.Color(4278190080L);
    private static final long color180 = ColorKt.Color(4294638335L);
    private static final long color181 = ColorKt.Color(4278190080L);
    private static final long color182 = ColorKt.Color(4290825184L);
    private static final long color183 = ColorKt.Color(4278190080L);
    private static final long color184 = ColorKt.Color(4294965755L);
    private static final long color185 = ColorKt.Color(4278190080L);
    private static final long color186 = ColorKt.Color(4292723176L);
    private static final long color187 = ColorKt.Color(4278190080L);
    private static final long color188 = ColorKt.Color(4294965753L);
    private static final long color189 = ColorKt.Color(4278190080L);
    private static final long color190 = ColorKt.Color(4294949553L);
    private static final long color191 = ColorKt.Color(4278190080L);
    /**
     * Slots 192 to 194 repeat the alternating pair that also opens slots 122 and 157.
     */
    private static final long color192 = ColorKt.Color(4279309336L);
    private static final long color193 = ColorKt.Color(4292993768L);
    private static final long color194 = ColorKt.Color(4279309336L);
    /**
     * Slots 195 to 203 mix literals seen earlier: slot 196 matches slot 22, slot 197 matches slot
     * 160, and slots 200 and 202 use 4278190080. Slot 203's literal appears nowhere else in the
     * table.
     */
    private static final long color195 = ColorKt.Color(4294967295L);
    private static final long color196 = ColorKt.Color(4282599246L);
    private static final long color197 = ColorKt.Color(4294638335L);
    private static final long color198 = ColorKt.Color(4291283923L);
    private static final long color199 = ColorKt.Color(4291283923L);
    private static final long color200 = ColorKt.Color(4278190080L);
    private static final long color201 = ColorKt.Color(4292993768L);
    private static final long color202 = ColorKt.Color(4278190080L);
    private static final long color203 = ColorKt.Color(4278201168L);
    /**
     * Third and last copy of the run in slots 134 to 140. getColor204 through getColor210
     * therefore return the same values as getColor134 through getColor140 and getColor169 through
     * getColor175.
     */
    private static final long color204 = ColorKt.Color(4279309336L);
    private static final long color205 = ColorKt.Color(4281809214L);
    private static final long color206 = ColorKt.Color(4278980115L);
    private static final long color207 = ColorKt.Color(4279835680L);
    private static final long color208 = ColorKt.Color(4280098852L);
    private static final long color209 = ColorKt.Color(4280756783L);
    private static final long color210 = ColorKt.Color(4281480506L);
}
