import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MidiPlayer
{
	/**
	 * Only slot 0 is used, whatever slot is passed; an open player there is closed first.
	 */
	public final void loadMidi(int slot, String midiPath) {
	        int t = 0;
	        if (players[t] != null && players[t].getState() != 0)
	        {
	            players[t].close();
	        }
	        for (int j = 0; j == 0;)
	        {
	            j = 1;
	            try {         
	                players[t] = Manager.createPlayer(this.getClass().getResourceAsStream(midiPath), "audio/midi");
	            }
	            catch(Exception e2)
	            {
	                System.out.println(new StringBuffer("e>").append(e2).toString());
	            }
	        }
	        try
	        {
	            players[t].realize();
	        }
	        catch(Exception e10)
	        {
	        }
	        ((Controllable)(players[t])).getControl("VolumeControl");
	}
	/**
	 * Tries until the player reports STARTED (400) and gives up at the first exception, such as
	 * from a closed player; Player rejects a loop count of 0, so 0 becomes -1, which loops forever.
	 */
	public final static void play(int state, int volume)
	{
		int t = 0;
		if (playingSlot != t)
		{
			try {
				players[t].prefetch();
			}
			catch(Exception e) {
			}	
		}
		while (players[t].getState() != 400)
		{
			try {
				players[t].prefetch();
				if (volume == 0)
				{
					volume = -1;
				}
				players[t].setLoopCount(volume);
				players[t].start();
				playingSlot = t;
			}
			catch(Exception e2)
			{
				System.out.println(new StringBuffer("2e>").append(e2).toString());
				break;
			}
		}
	}
	/**
	 * Repeats until the player reaches CLOSED (0).
	 */
	public static final void stop2() {
		int t = playingSlot;
		if (!(players[t]== null)) while(players[t].getState() != 0) {
			try
			{
				players[t].stop();
				players[t].deallocate();
				players[t].close();
			}
			catch(Exception e)
			{
			}
		}
	}

	/**
	 * state is ignored; true only while player 0 is STARTED.
	 */
	public static final boolean isPlaying(int state)
	{
		int t = 0;
		if (players[t]!= null)
		{
			if(players[t].getState() == 400)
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
