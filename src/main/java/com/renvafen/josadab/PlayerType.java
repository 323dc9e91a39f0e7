package com.renvafen.josadab;

/**
 * How a track is played: streamed from its source, or from a downloaded copy.
 */
public enum PlayerType {
	STREAM,
	DOWNLOAD
}
