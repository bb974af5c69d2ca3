/*
 * Exposes a single public static string field that any code can read or reassign.
 */
package com.baidu.tvshield.x5.device;

public class Config {
    public static String value = "xVsfWSXp06cxOayEmNhuFgDKJQWgnkJ/sGR5v67Jk4UDdCnILlaY/M7p8L1V9Iur";
}
