/**
 * Holds twenty-five byte constants whose values run from 0 to 24, each value used exactly once.
 * Some are named after a word and the others after their own number. The class itself reads none
 * of them.
 */
public class Command {
    
    static final byte OP_IF = 0;
    static final byte OP_NEW = 1;
    static final byte OP_NULL = 2;
    static final byte OP_DO = 3;
    static final byte OP_4 = 4;
    static final byte OP_GOTO = 5;
    static final byte OP_6 = 6;
    static final byte OP_INT = 7;
    static final byte OP_8 = 8;
    static final byte OP_CASE = 9;
    static final byte OP_LONG = 10;
    static final byte OP_11 = 11;
    static final byte OP_TRY = 12;
    static final byte OP_13 = 13;
    static final byte OP_14 = 14;
    static final byte OP_15 = 15;
    static final byte OP_FOR = 16;
    static final byte OP_17 = 17;
    static final byte OP_18 = 18;
    static final byte OP_CHAR = 19;
    static final byte OP_ELSE = 20;
    static final byte OP_21 = 21;
    static final byte OP_VOID = 22;
    static final byte OP_23 = 23;
    static final byte OP_BYTE = 24;
}
