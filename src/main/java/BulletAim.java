public class BulletAim {
	
	int tableIndex;
	boolean found;
	SharpShooterCanvas canvas;
	int slope;
	
	int targetX;
	int targetY;
    int maxStep;
	int startX;
    int startY;
    
    int stepX;
    int stepY; 
    int speedScale;
    int ratio;
    
	public BulletAim(SharpShooterCanvas canvas) {
		this.canvas = canvas;
	}
	/**
	 * The target y is fixed at 146.
	 */
	public void aim(int x, int y, int targetX) {
		
		maxStep = 8; 
		startX = x;
		startY = y;
  
		this.targetX = targetX;
		targetY = 146;
		int subX = Math.abs(startX - targetX - 6);
		int subY = Math.abs(startY - targetY - 15);
		
		if (subX != 0) {
			// Slope in thousandths; subY 60 over subX 40 gives 1500.
			ratio = (subY * 1000) / subX; 
		
			
			// The first threshold above ratio picks the sinCosTable row. If none does, speed stays
			// 1000 and slope 0.
			for (int i = 0; i < canvas.tanTable.length; i++) {
				if (!found) {
					if (ratio < canvas.tanTable  [i]) {
						tableIndex = i;
						speedScale = canvas.sinCosTable[tableIndex][0];
						slope = canvas.sinCosTable[tableIndex][1];

						found = true;
					} else {
						speedScale = 1000;
						slope = 0;
					}
				}
			}
		} else {
			speedScale = 1000;
			slope = 0;
		}
		
		if (startX > targetX) {
			slope = -1 * slope; 
		}
	
		// With speedScale 1000 this gives 8. Only stepX is mirrored; stepY keeps its sign.
		stepY = (maxStep * speedScale) / 1000;
		stepX = (maxStep * slope) / 1000;
		// Cleared so the next call searches the thresholds again.
		found = false;
	}
	int getStepX() {
		return stepX;
	}

	int getStepY() {
		return stepY;
	}
}
