/**
 * Concrete MIDlet that builds GameSetup, then shows GameScreen first.
 */
public class kaeruten extends GmodeBoot {

			public final void initGame()
			{			
				new GameSetup();
				showScene(new GameScreen(this),0);				
			}
}
