/*
 * Declares an empty final resource class that has no members.
 */
package com.dalvavio.vikram.cached_video_player;

public final class R$layout {
}
