/*
 * Passes a media load result for one fixed item back to the player; on error only codes -3 and -1
 * store the message, and other codes are ignored.
 */
package com.priverio.dalailmerdu;

final class Audioplayer_1602512919_6a577019ff$16
implements MediaLoader.MediaLoadListener
{
	final Audioplayer_1602512919_6a577019ff audioplayer;
	final AudioItem item;

	Audioplayer_1602512919_6a577019ff$16(Audioplayer_1602512919_6a577019ff audioplayer, AudioItem item)
	{
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void onMediaLoaded(MediaResult mediaResult)
	{
		audioplayer.onMediaLoaded(item, mediaResult);
	}

	@Override
	public final void onError(String errorMessage, int errorCode)
	{
		if (errorCode == -3 || errorCode == -1)
		{
			audioplayer.errorMessage = errorMessage;
		}
	}
}
