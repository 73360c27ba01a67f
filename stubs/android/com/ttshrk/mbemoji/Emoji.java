/*
 * Stand-in for the carrier emoji library's Emoji class, which can't be had here: only its Mode
 * enum, which names the carrier whose emoji a mail body carries.
 */
package com.ttshrk.mbemoji;

public class Emoji {

	public enum Mode { DOCOMO, AU, SOFTBANK }
}
