/*
 * Wraps one MIDI Player held in a static single-slot array. loadMidi closes any previous player,
 * then creates and realizes a new one from a resource; play prefetches and starts it with a loop
 * count; stop closes it; and isPlaying reports whether it is started. The slot and state arguments
 * are ignored, and playingSlot stays 0 in this code.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MidiPlayer
{
	public final void loadMidi(int slot, String midiPath) {
	        // Closing first releases the previous player before its slot is overwritten.
	        if (players[0] != null && players[0].getState() != Player.CLOSED)
	        {
	            players[0].close();
	        }
	        try {         
	            players[0] = Manager.createPlayer(this.getClass().getResourceAsStream(midiPath), "audio/midi");
	        }
	        catch(Exception e)
	        {
	            // On a creation failure the error is printed, and players[0] keeps its previous
	            // value.
	            System.out.println(new StringBuffer("e>").append(e).toString());
	        }
	        try
	        {
	            players[0].realize();
	        }
	        catch(Exception e)
	        {
	        }
	        players[0].getControl("VolumeControl");
	}
	/**
	 * Tries until the player reports STARTED and gives up at the first exception, such as from a
	 * closed player; Player rejects a loop count of 0, so 0 becomes -1, which loops forever.
	 */
	public final static void play(int state, int loopCount)
	{
		if (playingSlot != 0)
		{
			try {
				players[0].prefetch();
			}
			catch(Exception e) {
			}	
		}
		while (players[0].getState() != Player.STARTED)
		{
			try {
				players[0].prefetch();
				if (loopCount == 0)
				{
					loopCount = -1;
				}
				players[0].setLoopCount(loopCount);
				players[0].start();
				playingSlot = 0;
			}
			catch(Exception e)
			{
				System.out.println(new StringBuffer("2e>").append(e).toString());
				break;
			}
		}
	}
	/**
	 * Repeats until the player reaches CLOSED.
	 */
	public static final void stop() {
		// Does nothing before any player has been loaded.
		if (!(players[playingSlot]== null)) while(players[playingSlot].getState() != Player.CLOSED) {
			try
			{
				players[playingSlot].stop();
				players[playingSlot].deallocate();
				players[playingSlot].close();
			}
			catch(Exception e)
			{
			}
		}
	}

	public static final boolean isPlaying(int state)
	{
		// A null or unstarted player counts as not playing.
		if (players[0]!= null)
		{
			if(players[0].getState() == Player.STARTED)
			{
				return true;
			}
		}
		return false;
	}
		
	private static Player[] players=new Player[1];
	private static int playingSlot = 0;
	private static int soundVolume=99;

}
