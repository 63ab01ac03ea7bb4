/*
 * Player events arrive here and are ignored; playerUpdate has an empty body.
 */
package game.audio;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

final class PlaybackListener implements PlayerListener {

	public final void playerUpdate(Player player, String event, Object eventData) {
	}
}
