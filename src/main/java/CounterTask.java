import java.util.TimerTask;

final class CounterTask extends TimerTask {

	private final PuzzleGameCanvas owner;
	
	CounterTask(PuzzleGameCanvas owner) {
		this.owner = owner;
	}
	
	// Cycles the step tick through 0..5 and advances the tile animation every 8 frames
	public final void run() {
		
		if (owner.stepTick < 5)
			owner.stepTick = owner.stepTick + 1;
		else
			owner.stepTick = 0;
		owner.frameCounter += 1;
		// tileAnimationDue is incremented rather than set, so periods that pass before it is read
		// add up.
		if (owner.frameCounter == 8) {
			owner.tileAnimationDue++;
			owner.frameCounter = 0;
		}
	} 
	
}
