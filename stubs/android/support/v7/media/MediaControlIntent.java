/*
 * Stand-in for MediaControlIntent of the media-router support library (com.android.support:mediarouter-v7,
 * which no registry here serves): the category and the action that the app uses.
 */
package android.support.v7.media;

public final class MediaControlIntent {
	public static final String CATEGORY_REMOTE_PLAYBACK = "android.media.intent.category.REMOTE_PLAYBACK";
	public static final String ACTION_PLAY = "android.media.intent.action.PLAY";
}
